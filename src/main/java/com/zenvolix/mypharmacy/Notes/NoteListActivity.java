/*
 * Shows the signed-in user's notes in a pull-to-refresh list, loaded page by page as JSON from the
 * app's server. The ShowType intent extra picks the endpoint: notes of one type, notes for one
 * contacter, or all notes. Pulling down clears the list and loads page one, and pulling up loads
 * the next page. OkHttp runs each request on a background thread; the callback turns the JSON into
 * row maps and passes them to mHandler, which appends them on the main thread and ends the refresh
 * animation. Tapping a row opens WebViewActivity on that note's detail page.
 */
package com.zenvolix.mypharmacy.Notes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.zenvolix.mypharmacy.MyApplication;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.WebViewActivity;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteListActivity extends AppCompatActivity {

    /**
     * One-based page number sent as the page parameter. It is shared by the refresh listeners and
     * the network callbacks: pull-down resets it to 1, pull-up increments it, and a failed or
     * empty pull-up load takes it back by one.
     */
    private int CurPage = 1;

    // PullToRefreshListView
    private PullToRefreshListView ListViewer;
    private View ListHeaderView;
    private SimpleAdapter ListSa;
    /**
     * Backing list for ListSa. Each map holds display values under the adapter keys and the raw
     * JSONObject under "dataInfo", which the click handler reads.
     */
    private List<Map<String, Object>> ListData;
    private MyApplication app;

    /**
     * With 1, ShowField is the note type to filter by. With 2, ShowField is the contacter id and
     * ShowField2 is only the title text. Any other value lists all notes.
     */
    private int ShowType = 0;
    private String ShowField = "";
    private String ShowField2 = "";

    /**
     * Replaced on each successful response, on OkHttp's callback thread.
     */
    private JSONArray dataList;

    /**
     * Created on the main thread, so handleMessage runs there and adapter changes stay off the
     * network thread. Code 1 carries a List of row maps to append; code 3 only stops the refresh
     * indicator.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Rows are appended, not replaced. Pull-down clears ListData first, so page one
                // replaces the old content while later pages accumulate.
                ListData.addAll((List<Map<String, Object>>) msg.obj);
                ListSa.notifyDataSetChanged();
                ListViewer.onRefreshComplete();
            } else if (msg.what == 3) {
                ListViewer.onRefreshComplete();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);

        ShowType = getIntent().getIntExtra("ShowType", 0);
        ShowField = getIntent().getStringExtra("ShowField");
        ShowField2 = getIntent().getStringExtra("ShowField2");

        app = (MyApplication) getApplication();

        InitList();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so returning from a detail page also puts the list back into its
        // refreshing state after 600 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ListViewer.setRefreshing(true);
            }
        }, 600);
    }

    public void BtnBack_Click(View view) {
        finish();
    }

    private void InitList() {
        // These keys pair by index with the view ids on the adapter line below, so both arrays
        // must keep the same order and length.
        String[] from = new String[]{"txtTitle", "txtDate", "txtType", "txtComment", "imgCommentPic", "imgVoice"};

        ListViewer = (PullToRefreshListView) findViewById(R.id.ListViewer);
        // 设置数据.
        ListData = new ArrayList<>();
        ListSa = new SimpleAdapter(this, ListData, R.layout.list_note, from, new int[]{R.id.txtTitle, R.id.txtDate, R.id.txtType, R.id.txtComment, R.id.imgCommentPic, R.id.imgVoice});
        ListViewer.setAdapter(ListSa);

        // Returning true means this binder handled the view. False lets SimpleAdapter's default
        // binding run: Strings become text, and an Integer on an ImageView is set as a drawable
        // resource.
        ListSa.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean result = false;

                if ((view instanceof ImageView) && (data instanceof URL)) {
                    ImageView iv = (ImageView) view;
                    // Clears any bitmap left from a recycled row while the new image loads.
                    iv.setImageBitmap(null);

                    ImageAware imageAware = new ImageViewAware(iv, false);
                    ImageLoader.getInstance().displayImage(data.toString(), imageAware);

                    result = true;
                } else if (view.getId() == R.id.imgVoice) {
                    if ((data == null) || (data.toString().length() == 0)) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }

                    result = true;
                }

                return result;
            }
        });

        ListViewer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The pull-to-refresh ListView counts its loading header as position 0, so
                    // ListData row i is clicked at position i + 1.
                    JSONObject dataInfo = (JSONObject) ListData.get(position - 1).get("dataInfo");
                    Intent intent = new Intent(getApplication(), WebViewActivity.class);
                    intent.putExtra("page_type", "工作日志");
                    intent.putExtra("page_title", dataInfo.getString("title"));
                    intent.putExtra("page_url", String.format("http://%s/HPNote/Details/%d", app.getServerURL(), dataInfo.getInt("id")));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 显示中文.
        ILoadingLayout startLabels = ListViewer.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示.
        startLabels.setRefreshingLabel("正在载入...");// 刷新时.
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示.

        ILoadingLayout endLabels = ListViewer.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示.
        endLabels.setRefreshingLabel("正在载入...");// 刷新时.
        endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示.

        // 刷新时允许滚动.
        ListViewer.setScrollingWhileRefreshingEnabled(true);

        // 刷新时显示加载视图.
        ListViewer.setShowViewWhileRefreshing(true);

        // 双向刷新.
        ListViewer.setMode(PullToRefreshBase.Mode.BOTH);

        // 设置下拉刷新监听器.
        ListViewer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // 下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared before reloading so page one replaces, rather than extends, the current
                // rows.
                ListData.clear();
                CurPage = 1;

                // 加载第一页.
                UpdateList(0);
            }

            // 上拉加载更多
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载下一页.
                CurPage++;
                // refresh_type 1 marks a load-more, so a failure or empty page undoes the
                // increment above.
                UpdateList(1);
            }
        });

    }

    /**
     * Whole calendar days from startDate to endDate. Both are truncated to midnight in the default
     * time zone, so only dates count, not times. For example, 23:00 on the 1st to 01:00 on the 3rd
     * gives 2. The result is negative when endDate is earlier.
     */
    public static int getGapCount(Date startDate, Date endDate) {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);

        return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * refresh_type is 0 for a first-page reload and 1 for loading the next page. The title is set
     * again on each load for the filtered modes.
     */
    private void UpdateList(final int refresh_type) {
        String requestUrl;

        switch (ShowType) {
            case 1:
                TextView txtPageTitle = (TextView) findViewById(R.id.txtPageTitle);
                txtPageTitle.setText(String.format("日志列表 [ %s ]", ShowField));

                requestUrl = String.format("http://%s/api/healthplan/INote/GetNotesListByType?appuserid=%s&notetype=%s&page=%d&size=%d",
                        app.getServerURL(), app.getUserID(), ShowField, CurPage, app.getPageSize());
                break;
            case 2:
                txtPageTitle = (TextView) findViewById(R.id.txtPageTitle);
                txtPageTitle.setText(String.format("日志列表 [ %s ]", ShowField2));

                // ShowField is sent as the contacter id, while ShowField2 only appears in the
                // title.
                requestUrl = String.format("http://%s/api/healthplan/INote/GetNotesListByContacter?appuserid=%s&contacterid=%s&page=%d&size=%d",
                        app.getServerURL(), app.getUserID(), ShowField, CurPage, app.getPageSize());
                break;
            default:
                requestUrl = String.format("http://%s/api/healthplan/INote/GetNotesList?appuserid=%s&page=%d&size=%d",
                        app.getServerURL(), app.getUserID(), CurPage, app.getPageSize());

                break;
        }

        // enqueue returns at once. Both callbacks run on OkHttp's worker thread, so UI changes go
        // through mHandler.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(requestUrl).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (refresh_type == 1) {
                    CurPage--;
                }
                // Message 3 ends the spinner without touching the rows.
                mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String htmlStr = response.body().string();
                    try {
                        // The body must be a JSON array of note objects. Each needs title,
                        // recorddate, notetype, textrecord, textrecordpic and voicerecord, or
                        // getString throws. That drops the whole page through onFailure.
                        dataList = new JSONArray(htmlStr);
                        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                        if (refresh_type == 1) {
                            // On an empty load-more page, CurPage goes back by one, so the next
                            // pull asks for the same page again instead of moving ever further
                            // past the end.
                            if (dataList.length() == 0) {
                                // 避免无数据后还一直上拉页码继续增大.
                                CurPage--;
                            }
                        }

                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject dataInfo = dataList.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("dataInfo", dataInfo);
                            map.put("txtTitle", String.format("%s", dataInfo.getString("title")));
                            // recorddate is read as year-month-day. parse only needs the date at
                            // the start of the string. If parsing fails, txtDate is never set and
                            // the adapter shows empty text.
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-M-d");
                            SimpleDateFormat sDateFormat1 = new SimpleDateFormat("M月d日");
                            SimpleDateFormat sDateFormat2 = new SimpleDateFormat("yyyy年M月");
                            SimpleDateFormat sDateFormat3 = new SimpleDateFormat("yyyy年");

                            try {
                                Date date = sDateFormat.parse(dataInfo.getString("recorddate"));
                                Date curDate = new Date(System.currentTimeMillis()); //获取当前系统的日期
                                int datediff = NoteListActivity.getGapCount(date, curDate);

                                // The display depends on the note's age. At 10 days it shows month
                                // and day; at 100 days it shows year and month; at 400 days it
                                // shows only the year. A future date gives a negative gap and
                                // shows month and day.
                                if (datediff <= 31) {
                                    // 31天内显示月日
                                    map.put("txtDate", String.format("%s", sDateFormat1.format(date)));
                                } else if (datediff <= 365) {
                                    map.put("txtDate", String.format("%s", sDateFormat2.format(date)));
                                } else {
                                    map.put("txtDate", String.format("%s", sDateFormat3.format(date)));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            map.put("txtType", String.format("%s %s", dataInfo.getString("recorddate"), dataInfo.getString("notetype")));
                            map.put("txtComment", String.format("%s", dataInfo.getString("textrecord")));

                            // textrecordpic is a pipe-separated list of paths. Only the first is
                            // shown, appended to the upload host, and loaded by the ViewBinder
                            // because it is a URL.
                            String strrecordpic = String.format("%s", dataInfo.getString("textrecordpic"));
                            if (!strrecordpic.isEmpty()) {
                                String[] imgArray = strrecordpic.split("\\|");
                                URL imgurl = new URL(String.format("http://%s%s", app.getUploadURL(), imgArray[0]));
                                map.put("imgCommentPic", imgurl);
                            } else {
                                // A resource id is an Integer, not a URL, so the ViewBinder
                                // returns false and SimpleAdapter's default binding sets this
                                // drawable.
                                map.put("imgCommentPic", R.drawable.appicon_square);
                            }

                            String strrecordvoice = String.format("%s", dataInfo.getString("voicerecord"));
                            String[] voiceArray = strrecordvoice.split("\\|");
                            if ((!strrecordvoice.isEmpty()) && (voiceArray.length > 0)) {
                                map.put("imgVoice", R.drawable.voice);
                            }

                            rows.add(map);
                        }

                        // Sends the finished page to the main thread; ListData is never touched
                        // from this thread.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = rows;
                        mHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reuses the failure path: the spinner stops and a load-more increment is
                        // undone. The exception argument is null.
                        onFailure(request, null);
                    }
                } else {
                    // A non-success body is never read, so it is closed here before the failure
                    // path runs.
                    response.body().close();
                    onFailure(request, null);
                }
            }
        });
    }
}

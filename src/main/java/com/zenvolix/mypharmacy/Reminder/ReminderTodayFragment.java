/*
 * Lists today's medicine reminders for the current user in a pull-to-refresh list. A pull-down
 * clears the rows, resets the page counter and calls UpdateList. UpdateList fetches the day's
 * entries with OkHttp on a worker thread, turns the JSON array into row maps and posts them to
 * mHandler. On the main thread, mHandler appends the rows, shows or hides the no-data panel and
 * ends the refresh animation. dataList is shared: each response replaces it, and the item click
 * listener reads it to open that medicine's detail page in WebViewActivity.
 */
package com.zenvolix.mypharmacy.Reminder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderTodayFragment extends Fragment {
      /**
       * Bundle keys that newInstance writes and onCreate reads back, so the two values survive the
       * fragment being re-created.
       */
      private static final String ARG_PARAM1 = "param1";
      private static final String ARG_PARAM2 = "param2";

      private OnFragmentInteractionListener mListener;

      private String mParam1;
      private String mParam2;
      private View RootView;
      public PullToRefreshListView ListViewer;
      /**
       * Backing list held by ListSa; it is cleared on pull-down and filled only from mHandler, so
       * the adapter sees changes on one thread.
       */
      private List<Map<String, Object>> ListData;
      private SimpleAdapter ListSa;
      private MyApplication app;
      /**
       * Page counter: reset to 1 on pull-down, raised on pull-up, and lowered again when a pull-up
       * returns an empty array.
       */
      private int CurPage = 1;
      /**
       * Last parsed response; list positions index into it with an offset of one (see the click
       * listener).
       */
      private JSONArray dataList;

    /**
     * Parses server timestamps with no zone or fraction; a time part of 08:30:00 later prints as
     * "08:30".
     */
    private SimpleDateFormat formatterOrg = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats the ShowDate query value as a day only, in the device's time zone.
     */
    private SimpleDateFormat formatterNew = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, normally
     * the main thread, so every view change below runs there.
     */
    final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what==1){
                ListData.addAll((List<Map<String, Object>>) msg.obj);
                // Tests the latest response, not ListData, so an empty answer shows the no-data
                // panel even if rows were appended before.
                if(dataList.length()>0)
                    RootView.findViewById(R.id.layoutNoData).setVisibility(View.GONE);
                else
                    RootView.findViewById(R.id.layoutNoData).setVisibility(View.VISIBLE);
                ListSa.notifyDataSetChanged();
                ListViewer.onRefreshComplete();
            }
            else if(msg.what==2){
                // Message 2 is sent on any network, HTTP or parse failure; it stops the spinner
                // and adds no rows.
                ListViewer.onRefreshComplete();
            }
        }
    };

    public ReminderTodayFragment() {
    }

    public static ReminderTodayFragment newInstance(String param1, String param2) {
        ReminderTodayFragment fragment = new ReminderTodayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RootView = inflater.inflate(R.layout.fragment_reminder_today, container, false);

        app = (MyApplication)getActivity().getApplication();
        InitList(RootView);

        return RootView;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Puts the list into its refreshing state, which drives the pull-down listener, so the
        // data loads each time the fragment starts.
        ListViewer.setRefreshing(true);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; any other host fails
            // here with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private void InitList(View v){

        // Keys pair by index with the view ids passed to the adapter below, so both arrays must
        // keep the same order.
        String [] from={"txtMedUser","txtMedname","imgUser","txtUseTime","txtRepeatTimes"};

        ListViewer = (PullToRefreshListView)v.findViewById(R.id.ListViewer);
        ListData = new ArrayList<Map<String, Object>>();
        ListSa=new SimpleAdapter(getContext(),ListData,
                R.layout.list_reminder,from,
                new int[] {R.id.txtMedUser, R.id.txtMedname,R.id.imgUser,R.id.txtUseTime,R.id.txtRepeatTimes});
        ListViewer.setAdapter(ListSa);

        ListSa.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only URL values are loaded through ImageLoader; rows store imgUser as a drawable
                // resource id, so this returns false and SimpleAdapter binds the image itself.
                if( (view instanceof ImageView) & (data instanceof URL) ) {
                    ImageView iv = (ImageView) view;
                    // Clears the bitmap first so a recycled row does not show its previous image
                    // while the new one loads.
                    iv.setImageBitmap(null);
                    ImageAware imageAware = new ImageViewAware(iv, false);
                    ImageLoader.getInstance().displayImage(data.toString(), imageAware);
                    return true;
                }
                return false;
            }
        });

        ListViewer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try{
                    // The pull-to-refresh list counts its loading header as row 0, so list
                    // position 1 maps to dataList index 0.
                    JSONObject dataInfo = dataList.getJSONObject(position-1);

                    Intent intent = new Intent(getContext(),WebViewActivity.class);
                    intent.putExtra("page_title",dataInfo.getString("Medname"));
                    // Uri.encode keeps spaces and non-ASCII medicine names intact in the query
                    // string.
                    intent.putExtra("page_url", String.format("http://%s/MYMedicine/DetailsByName?name=%s", app.getServerURL(), Uri.encode(dataInfo.getString("Medname"))));
                    startActivity(intent);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ILoadingLayout startLabels = ListViewer.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = ListViewer.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示

        ListViewer.setScrollingWhileRefreshingEnabled(true); // 列表正在刷新时允许滚动

        ListViewer.setShowViewWhileRefreshing(true); // 刷新期间始终显示LoadingView

        // Only pulling from the top is allowed, so refreshes normally arrive through
        // onPullDownToRefresh.
        ListViewer.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 只允许下拉刷新

        ListViewer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                ListData.clear();
                CurPage = 1;
                // Type 0 marks a full reload; the callback only rolls back CurPage for type 1.
                UpdateList(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                CurPage++;
                // Type 1 lets the response callback undo this increment when the page comes back
                // empty.
                UpdateList(1);
            }
        });
    }

    private void UpdateList(final int refresh_type){
        Date now = new Date();
        // Builds the query from the server host, user id and today's date; only the date changes
        // between calls on the same day.
        String requestUrl = String.format("http://%s/api/MyPharmacy/IUseMedicine/GetUseMedicineByUserDate?UserID=%s&ShowDate=%s",
                app.getServerURL(),
                app.getUserID(),
                formatterNew.format(now)
        );

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();

        Call call = mOkHttpClient.newCall(request);

        // Callbacks run on an OkHttp worker thread, which is why results travel to the views only
        // as Handler messages.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String htmlStr =  response.body().string();
                    try {
                        // dataList is replaced before the rows are posted, so a click after this
                        // already indexes the new array.
                        dataList = new JSONArray(htmlStr);
                        // Example: after a pull-up CurPage is 3; an empty array sets it back to 2.
                        if(refresh_type==1 && dataList.length()==0) CurPage = CurPage-1;

                        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                        JSONObject dataInfo;
                        Map<String, Object> map;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                        for (int i=0;i<dataList.length();i++){
                            dataInfo = dataList.getJSONObject(i);
                            map = new HashMap<String, Object>();

                            map.put("txtMedUser", dataInfo.getString("MedUser"));
                            map.put("txtMedname", dataInfo.getString("Medname"));

                            int RepeatTimes = dataInfo.getInt("RepeatTimes");
                            String strRepeatTimes = "";
                            // Reads Time1 through TimeN; RepeatTimes 2 with times 08:00:00 and
                            // 20:00:00 gives "08:00 20:00 " (trailing space), and 0 or less gives
                            // "".
                            for(int k=1;k<=RepeatTimes;k++) {
                                Date usedate = formatterOrg.parse(dataInfo.getString(String.format("Time%d",k)));
                                String strTimes = String.format("%s ",formatter.format(usedate));
                                strRepeatTimes = strRepeatTimes +strTimes;
                            }
                            map.put("txtUseTime", strRepeatTimes);
                            map.put("txtRepeatTimes", String.format("每日重复%s次",dataInfo.getString("RepeatTimes")));

                            // A resource id rather than a URL, so the view binder falls through to
                            // the default image binding.
                            map.put("imgUser", R.drawable.icon02);
                            rows.add(map);
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = rows;
                        mHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(request, null);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        onFailure(request, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(request, null);
                    }
                } else {
                    // Closing the body of a non-2xx response releases the connection before the
                    // failure path runs.
                    response.body().close();
                    onFailure(request, null);
                }
            }
        });
    }
}

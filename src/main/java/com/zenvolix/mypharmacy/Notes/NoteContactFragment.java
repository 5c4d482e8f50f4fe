/*
 * Shows a list of contacts fetched page by page from the server, with pull-to-refresh at both ends
 * of the list. Pulling down clears the rows and reloads page 1, and pulling up asks for the next
 * page. UpdateList runs the request on an OkHttp background thread, turns the JSON array into
 * adapter rows, filters them by mParam1 and hands them to mHandler. mHandler appends the rows on
 * the main thread and ends the refresh animation. Tapping a row opens NoteListActivity for that
 * contact.
 */
package com.zenvolix.mypharmacy.Notes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NoteContactFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link NoteContactFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NoteContactFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Replaced by each successful response. Only read inside the callback that parsed it.
     */
    private JSONArray dataList;
    private View RootView;
    private OnFragmentInteractionListener mListener;
    /**
     * Page number sent in the next request. It is reset to 1 on pull-down, raised on pull-up, and
     * lowered again when that pull-up fails or returns an empty page, so the next pull-up asks for
     * the same page.
     */
    private int CurPage = 1;
    /**
     * Backing list shared with ListSa. It is only mutated on the main thread: cleared on pull-down
     * and appended in mHandler.
     */
    private List<Map<String, Object>> ListData;
    private SimpleAdapter ListSa;
    private PullToRefreshListView ListViewer;
    private String mParam1;
    private String mParam2;
    private MyApplication app;
    /**
     * Runs on the main thread and receives results from the network callback. what == 1 carries
     * the filtered rows to append. what == 3 means failure, so it only stops the refresh
     * indicator.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ListData.addAll((List<Map<String, Object>>) msg.obj);
                ListSa.notifyDataSetChanged();
                ListViewer.onRefreshComplete();
            } else if (msg.what == 3) {
                ListViewer.onRefreshComplete();
            }
        }
    };

    public NoteContactFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NoteContactFragment.
     */
    public static NoteContactFragment newInstance(String param1, String param2) {
        // Parameters travel in the arguments Bundle, so onCreate reads them back when the fragment
        // is recreated. mParam1 later selects which contacts UpdateList keeps.
        NoteContactFragment fragment = new NoteContactFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RootView = inflater.inflate(R.layout.fragment_note_contact, container, false);
        // app provides the server URL, upload URL and user ID used to build every request, so it
        // must be set before any refresh can run.
        app = (MyApplication) getActivity().getApplication();
        InitList(RootView);
        return RootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Delayed by 300 ms so the list view is laid out before it is put into its refreshing
        // state.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ListViewer.setRefreshing(true);
            }
        }, 300);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity without the listener interface fails here at attach time rather than
            // later.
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

    private void InitList(View v) {
        // The keys in from line up by index with the view IDs passed to the adapter: txtName,
        // imgMark, imgUser.
        String[] from = new String[]{"txtName", "imgMark", "imgUser"};

        ListViewer = (PullToRefreshListView) v.findViewById(R.id.ListViewer);
        ListData = new ArrayList<Map<String, Object>>();

        ListSa = new SimpleAdapter(getContext(), ListData, R.layout.list_generic, from, new int[]{R.id.txtName, R.id.imgMark, R.id.imgUser});
        ListViewer.setAdapter(ListSa);

        // An ImageView whose value is a URL gets the placeholder icon and then loads the image
        // asynchronously. Returning false for every other case leaves binding to SimpleAdapter,
        // which sets drawable resource IDs (Integer values) and text directly.
        ListSa.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) && (data instanceof URL)) {
                    ImageView iv = (ImageView) view;
                    iv.setImageResource(R.drawable.profileicon);

                    ImageAware imageAware = new ImageViewAware(iv, false);
                    ImageLoader.getInstance().displayImage(data.toString(), imageAware);

                    return true;
                } else
                    return false;
            }
        });

        ListViewer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    Intent intent = new Intent(getActivity(), NoteListActivity.class);
                    // Subtracting 1 maps the clicked position back to the index in ListData. The
                    // row map keeps the raw JSON object under "dataInfo" for exactly this lookup.
                    JSONObject dataInfo = (JSONObject) ListData.get(position - 1).get("dataInfo");
                    intent.putExtra("ShowType", 2);
                    intent.putExtra("ShowField", dataInfo.getString("id"));
                    intent.putExtra("ShowField2", dataInfo.getString("name"));
                    startActivity(intent);

                } catch (JSONException e) {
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
        endLabels.setReleaseLabel("放开加载...");

        ListViewer.setScrollingWhileRefreshingEnabled(true);
        ListViewer.setShowViewWhileRefreshing(true);
        // BOTH enables the two OnRefreshListener2 callbacks below: pull-down starts a fresh load
        // and pull-up loads more.
        ListViewer.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing before the request means the list holds only page 1 once the response
                // arrives.
                ListData.clear();
                CurPage = 1;
                UpdateList(0);
            }

            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                CurPage++;
                // The argument 1 marks a load-more request, so a failure or an empty result can
                // roll CurPage back.
                UpdateList(1);

            }
        });
    }

    private void UpdateList(final int refresh_type) {
        String requestUrl = String.format("http://%s/api/healthplan/IContacter/GetContacterList?appuserid=%s&page=%d&size=100", app.getServerURL(), app.getUserID(), CurPage);

        OkHttpClient mOkHttpClient = new OkHttpClient();
        final Request request = new Request.Builder().url(requestUrl).build();
        final Call call = mOkHttpClient.newCall(request);
        // The callbacks run off the main thread. They touch only CurPage and local data, and they
        // send a Message so the adapter is changed on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Undoes the CurPage++ from pull-up so a retry asks for the same page.
                if (refresh_type == 1)
                    CurPage--;
                mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String htmlStr = response.body().string();

                    Log.w(app.getString(R.string.debug_words), htmlStr);
                    try {
                        dataList = new JSONArray(htmlStr);
                        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

                        // An empty pull-up page means there is nothing further. Stepping CurPage
                        // back keeps the next pull-up on the same page number.
                        if((refresh_type == 1) && (dataList.length() == 0))
                            CurPage--;

                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject dataInfo = dataList.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("dataInfo", dataInfo);
                            map.put("txtName", String.format("%s", dataInfo.getString("name")));
                            if("".equals(dataInfo.getString("pic")))
                                map.put("imgUser", R.drawable.profileicon);
                            else
                            {
                                URL imgurl = new URL(String.format("http://%s%s", app.getUploadURL(), dataInfo.getString("pic")));
                                map.put("imgUser", imgurl);
                            }
                            if(dataInfo.getInt("IsImportant")==1)
                                map.put("imgMark", R.drawable.contacter_im);

                            // mParam1 "2" keeps only contacts with IsImportant 1, and "1" keeps
                            // every contact. Any other value adds no rows, so the list stays
                            // empty.
                            if("2".equals(mParam1) && dataInfo.getInt("IsImportant")==1)
                                rows.add(map);
                            else if("1".equals(mParam1))
                                rows.add(map);
                        }

                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = rows;
                        mHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error goes down the failure path, which rolls back the page and
                        // stops the refresh. Rows built before the error are dropped.
                        onFailure(request, null);
                    }
                } else {
                    // The body is closed because it is not read on this path. A non-2xx status is
                    // then handled as a failure.
                    response.body().close();
                    onFailure(request, null);
                }
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Shows a pull-to-refresh list of articles fetched page by page from the app server, with a
 * carousel of article cover images above it. onCreateView builds the list and the carousel, then
 * puts the list into its refreshing state; a pull down resets to page 1, reloads the list and
 * refetches the carousel, and a pull up asks for the next page. Each request runs on an OkHttp
 * worker thread and hands its result to mHandler, which changes the adapter data and the carousel
 * on the main thread. Tapping a row or a carousel slide opens WebViewActivity on the article's
 * details page, built from the server address and the article id.
 */
package com.zenvolix.mypharmacy.News;

import android.app.Activity;
import android.content.Context;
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
import com.zenvolix.mypharmacy.ImageCycleView;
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
 * {@link NewsOthersFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link NewsOthersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewsOthersFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments bundle in onCreate when one is present.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set from the host activity in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    private MyApplication app;
    private ImageCycleView mImageCycleView;
    /**
     * Pull-to-refresh wrapper around the article ListView, set to mode BOTH so pulling from either
     * end starts a load.
     */
    private PullToRefreshListView ListViewer;
    /**
     * Last page of articles parsed in UpdateList; each response overwrites it on the worker
     * thread.
     */
    private JSONArray dataList;
    /**
     * Carousel article array from UpdateTopAds; each slide's value holds an index into this array,
     * which the slide click listener uses to find the article.
     */
    private JSONArray dataAdsList;
    private SimpleAdapter ListSa;
    /**
     * Backing list of the SimpleAdapter; each map keeps the source JSONObject under dataInfo plus
     * the display keys named in InitList. It is changed only on the main thread: cleared on pull
     * down and appended in mHandler.
     */
    private List<Map<String, Object>> ListData;
    /**
     * One-based page number sent with the list request; pull up increments it before the request
     * and UpdateList rolls it back if the page fails or comes back empty.
     */
    private int CurPage = 1;
    private List<ImageCycleView.ImageInfo> listImageAds = new ArrayList<ImageCycleView.ImageInfo>();//顶部滚动图片
    /**
     * Slide views handed to the carousel together with listImageAds; ShowTopAds appends to both.
     */
    private List<ImageView> listImageAdViews;
    private View RootView;

    /**
     * Code 1 carries the rows of a loaded page to append. Code 2 means dataAdsList was replaced and
     * the slides must be rebuilt. Code 3 means a page did not load.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The cast holds because UpdateList posts code 1 only with a List of row maps;
                // notifyDataSetChanged must follow addAll for the new rows to appear.
                ListData.addAll((List<Map<String, Object>>) msg.obj);
                ListSa.notifyDataSetChanged();
                ListViewer.onRefreshComplete();
            }else if (msg.what==2){
                // Both lists are cleared first because ShowTopAds appends to them and would
                // otherwise repeat the previous slides.
                listImageAds.clear();
                listImageAdViews.clear();
                ShowTopAds();
            }else if (msg.what==3){
                ListViewer.onRefreshComplete();
            }
        }
    };

    public NewsOthersFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewsOthersFragment.
     */
    public static NewsOthersFragment newInstance(String param1, String param2) {
        // Parameters go into the arguments bundle so the framework can restore them when it
        // recreates the fragment.
        NewsOthersFragment fragment = new NewsOthersFragment();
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
        RootView=inflater.inflate(R.layout.fragment_news_others, container, false);

        //获取全局变量
        app = (MyApplication) getActivity().getApplication();

        InitList();//初始化列表
        InitTopAdsView();//初始化顶部图片轮播

        // Both Init methods must run before this: the loads it leads to put their results into
        // ListData, ListSa and listImageAdViews, which those methods create. Entering the
        // refreshing state hands off to the refresh listener so the first data loads without a
        // user pull.
        ListViewer.setRefreshing(true);

        return RootView;
    }

    /**
     * Forwards to the host activity only while attached; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time, with the activity
        // named in the message.
        try {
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //初始化滚动图片
    private void InitTopAdsView(){
        //顶部滚动图片
        mImageCycleView = (ImageCycleView) RootView.findViewById(R.id.icv_topView);
        mImageCycleView.setAutoCycle(false);
        mImageCycleView.setTvBackgroud(0);
        listImageAds = new ArrayList<ImageCycleView.ImageInfo>();
        listImageAdViews=new ArrayList<ImageView>();

        // The slide's value is the string form of its index in dataAdsList, set in ShowTopAds, and
        // is parsed back here to pick the article. A missing title or id raises JSONException,
        // which is printed and the tap ignored.
        mImageCycleView.setOnPageClickListener(new ImageCycleView.OnPageClickListener() {
            @Override
            public void onClick(View imageView, ImageCycleView.ImageInfo imageInfo) {
                try {
                    int index = Integer.parseInt(imageInfo.value.toString());
                    JSONObject dataInfo = dataAdsList.getJSONObject(index);

                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("page_type", "健康资讯");
                    intent.putExtra("page_title", dataInfo.getString("title"));
                    intent.putExtra("page_url", String.format("http://%s/MYArticle/Details/%d", app.getServerURL(), dataInfo.getInt("id")));
                    startActivity(intent);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    //初始化列表
    private void InitList(){
        //初始化列表内容
        String[] from = new String[]{"txtTitle", "txtDescription", "imgCover","imgMark"};
        ListViewer = (PullToRefreshListView)RootView.findViewById(R.id.ListViewer);
        ListData = new ArrayList<Map<String, Object>>();
        // The from keys and the view ids are matched by position: txtTitle to R.id.txtTitle and so
        // on through imgMark.
        ListSa = new SimpleAdapter(getContext(),
                ListData,
                R.layout.list_news_others,
                from,
                new int[]{R.id.txtTitle, R.id.txtDescription, R.id.imgCover, R.id.imgMark});

        ListViewer.setAdapter(ListSa);

        // Handles only an ImageView given a URL, loading it through ImageLoader; returning false
        // for anything else lets SimpleAdapter bind it itself, which covers the text fields and
        // Integer drawable ids such as the default cover.
        ListSa.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                boolean result = false;
                try {
                    if ((view instanceof ImageView) && (data instanceof URL)) {
                        ImageView iv = (ImageView) view;

                        // List rows are recycled, so the old bitmap is cleared first; otherwise a
                        // reused ImageView would show the previous row's image until the new one
                        // loads.
                        iv.setImageBitmap(null);
                        ImageAware imageAware = new ImageViewAware(iv, false);
                        ImageLoader.getInstance().displayImage(data.toString(), imageAware);
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

        });

        ListViewer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The pull-to-refresh list puts its loading header at position 0, so row
                    // positions are one ahead of indexes into ListData.
                    JSONObject dataInfo = (JSONObject) ListData.get(position - 1).get("dataInfo");

                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("page_type", "健康资讯");
                    intent.putExtra("page_title", dataInfo.getString("title"));
                    intent.putExtra("page_url", String.format("http://%s/MYArticle/Details/%d", app.getServerURL(), dataInfo.getInt("id")));
                    startActivity(intent);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        // Separate labels for the two loading layouts: the first proxy is the pull-down header,
        // the second the pull-up footer.
        ILoadingLayout startLabels = ListViewer.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels = ListViewer.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开加载...");

        ListViewer.setScrollingWhileRefreshingEnabled(true);
        ListViewer.setShowViewWhileRefreshing(true);
        ListViewer.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing here empties the list at once on the main thread; the new rows arrive
                // later through mHandler code 1.
                ListData.clear();
                // The page must be reset before UpdateList and UpdateTopAds, which both read
                // CurPage into their request URLs.
                CurPage=1;
                UpdateList(0);
                UpdateTopAds();//更新头部图片广告
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: on page 3 a pull up asks for page 4; if it comes back empty CurPage
                // returns to 3, and the next pull up asks for page 4 again.
                CurPage++;
                UpdateList(1);
            }
        });

    }

    /**
     * Runs on the main thread from mHandler code 2 after dataAdsList has been replaced. Articles
     * with an empty cover_pic get no slide, so slide positions can differ from array indexes; each
     * slide's value keeps the array index for the click listener.
     */
    private void ShowTopAds(){
        //加载顶部推广图片
        try {

            for(int i=0;i<dataAdsList.length();i++){
                JSONObject dataInfo=dataAdsList.getJSONObject(i);

                if (!dataInfo.getString("cover_pic").equals("")) {
                    String imgUrl = String.format("http://%s%s", app.getUploadURL(), dataInfo.getString("cover_pic"));
                    listImageAds.add(new ImageCycleView.ImageInfo(imgUrl, dataInfo.getString("title"), String.format("%d", i)));
                }
            }
            // The view loop runs once per slide: position 0 takes the last slide and each later
            // position i takes slide i-1. With slides A, B, C the views come out as C, A, B.
            for (int i = 0; i < listImageAds.size(); i++) {
                ImageCycleView.ImageInfo imageInfo=null;
                if (i==0){
                    //最前面放置最后一条数据，适合循环滚动
                    imageInfo=listImageAds.get(listImageAds.size()-1);
                }else if (i==listImageAds.size()+1){
                    //最后面放置第一条数据，适合循环滚动
                    imageInfo=listImageAds.get(0);
                }else{
                    imageInfo=listImageAds.get(i-1);
                }

                // Slides built above carry a String URL, loaded asynchronously; any other image
                // value is parsed as a drawable resource id.
                if (imageInfo.image instanceof String) {
                    ImageView imageView = new ImageView(RootView.getContext());
                    ImageAware imageAware = new ImageViewAware(imageView, false);
                    ImageLoader.getInstance().displayImage(imageInfo.image.toString(), imageAware);
                    listImageAdViews.add(imageView);
                } else {
                    ImageView imageView = new ImageView(RootView.getContext());
                    imageView.setImageResource(Integer.parseInt(imageInfo.image.toString()));
                    listImageAdViews.add(imageView);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // 设置轮播图片的视图，及相关的信息列表。含下标指示器图标、描述文字。
        mImageCycleView.loadData(listImageAds,listImageAdViews);
    }

    /**
     * refresh_type 0 is a pull down and 1 a pull up; only a pull up changes CurPage on failure or
     * an empty page. The request asks for page CurPage with app.getPageSize() items and expects a
     * JSON array of article objects in the body.
     */
    private void UpdateList(final int refresh_type){
        //调用接口获取数据
        String requestUrl=String.format("http://%s/api/mypharmacy/IArticle/GetArticlesByCategory?typeid=1&category=全部&page=%d&size=%d", app.getServerURL(),CurPage,app.getPageSize());
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(requestUrl).build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the request off the main thread, and both callbacks run there too, so
        // neither may touch the views directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // the page did not load: a pull-up stays on the previous page
                if (refresh_type == 1) {
                    CurPage--;
                }
                // Code 3 only ends the refresh indicator; rows already in ListData stay.
                mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String htmlStr = response.body().string();

                    try {
                        dataList = new JSONArray(htmlStr);
                        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

                        // no more items: stay on the previous page
                        if (refresh_type == 1 && dataList.length() == 0) {
                            CurPage--;
                        }

                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject dataInfo = dataList.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("dataInfo", dataInfo);
                            map.put("txtTitle", String.format("%s", dataInfo.getString("title")));
                            map.put("txtDescription", String.format("%s", dataInfo.getString("summary")));

                            if (dataInfo.getString("cover_pic").equals("")) {
                                map.put("imgCover", R.drawable.appicon_square);
                            } else {
                                URL imgurl = new URL(String.format("http://%s%s", app.getUploadURL(), dataInfo.getString("cover_pic")));
                                map.put("imgCover", imgurl);
                            }
                            // is_recommend takes precedence over is_hot; with neither equal to 1
                            // the map gets no imgMark key.
                            if (dataInfo.getInt("is_recommend") == 1) {
                                map.put("imgMark", R.drawable.news_recommend);
                            } else if (dataInfo.getInt("is_hot") == 1) {
                                map.put("imgMark", R.drawable.news_hot);
                            }

                            rows.add(map);
                        }

                        // onResponse runs on an OkHttp worker thread. Adding the rows, the adapter
                        // refresh and refresh-complete must happen on the main thread, so the work
                        // is posted through mHandler.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = rows;
                        mHandler.sendMessage(msg);

                    } catch (JSONException e) {
                        // A body that is not an article array, or an item missing title, summary,
                        // cover_pic or is_recommend, lands here and is handled as a failed load.
                        Log.w(app.getString(R.string.debug_words), String.format("Error:%s", e.getMessage()));
                        e.printStackTrace();
                        onFailure(request, null);
                    }

                } else {
                    // The body is closed because it is not read on this path; the unsuccessful
                    // status is then treated like a network failure.
                    response.body().close();
                    onFailure(request, null);
                }
            }
        });

    }

    /**
     * Fetches the carousel articles from the same endpoint as the list with a fixed size of 5,
     * using CurPage, which pull down has just set to 1. A failed request, an unsuccessful status
     * or an unparsable body leaves the current carousel unchanged.
     */
    private void UpdateTopAds(){
        //调用接口获取数据
        try {

            String requestUrl = String.format("http://%s/api/mypharmacy/IArticle/GetArticlesByCategory?typeid=1&category=全部&page=%d&size=%d", app.getServerURL(), CurPage, 5);
            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(requestUrl).build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String htmlStr = response.body().string();

                        try {
                            // Assigned on the worker thread; mHandler code 2 then reads it on the
                            // main thread to rebuild the slides.
                            dataAdsList = new JSONArray(htmlStr);

                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);

                        } catch (JSONException e) {
                            Log.w(app.getString(R.string.debug_words), String.format("Error:%s", e.getMessage()));
                            e.printStackTrace();
                        }

                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scales density-independent pixels by the display density and adds 0.5 before truncating,
     * which rounds positive values to the nearest pixel. Example: 3 dp at density 1.5 is 4.5, plus
     * 0.5 gives 5 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

/*
 * Shows the signed-in user's current prescription pickup details and the medicines on it.
 * onCreateView sets up the list, then UpdateData asynchronously fetches the user's first
 * prescription into dataList. A what=1 message on mHandler fills the pickup-window text and calls
 * UpdateWaitData, which fetches that prescription's medicine lines. Those lines come back as a
 * what=2 message that appends them to the list, grows the ListView to full height and hides the
 * loading bar. The network callbacks only parse and post messages, while views and ListData are
 * changed inside mHandler. The host activity must implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
package com.zenvolix.mypharmacy.Order;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
 * {@link OrderCurrentFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link OrderCurrentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OrderCurrentFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private MyApplication app;//填写的全局变量

    private View RootView;
    private ProgressBar loadingBar;//加载指示条

    private OnFragmentInteractionListener mListener;
    private int CurPage = 1;

    private ListView ListViewer;
    private List<Map<String, Object>> ListData;//列表绑定数据集
    private SimpleAdapter ListSa;//数据适配器
    /**
     * User prescription list; only element 0 is ever read.
     */
    private JSONArray dataList;//数据集
    /**
     * Medicine lines of the prescription in dataList element 0.
     */
    private JSONArray dataPrescriptionList;//等待服药信息

    public OrderCurrentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OrderCurrentFragment.
     */
    public static OrderCurrentFragment newInstance(String param1, String param2) {
        OrderCurrentFragment fragment = new OrderCurrentFragment();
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
        RootView = inflater.inflate(R.layout.fragment_order_current, container, false);
        // Must be set before UpdateData, which builds its URL from it.
        app = (MyApplication) getActivity().getApplication();

        loadingBar = (ProgressBar) RootView.findViewById(R.id.LoadingBar);
        loadingBar.setIndeterminate(false);

        // Must run before UpdateData, since the what=2 handler writes into ListData and ListSa.
        InitList(RootView);

        //填充数据
        UpdateData();

        return RootView;
    }

    @Override
    public void onStart() {
        super.onStart();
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
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name so a host lacking the interface fails on attach.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /*
    *更新排队等候信息
     */
    private void UpdateWaitData() throws JSONException {
        // Hidden again only by the what=2 handler, which both the success and the failure paths
        // reach.
        loadingBar.setVisibility(View.VISIBLE);

        // Element 0 is the single prescription that UpdateData requested with size=1.
        JSONObject dataInfo = dataList.getJSONObject(0);

        // OprescriptionNum and CityId are read as ints and HospID as a string; a missing or
        // non-numeric field throws JSONException to the caller.
        String requestUrl = String.format("http://%s/api/MyPharmacy/IPrescription/GetPrescriptionById?OprescriptionNum=%s&CityId=%s&HospID=%s", app.getServerURL(), dataInfo.getInt("OprescriptionNum"), dataInfo.getInt("CityId"), dataInfo.getString("HospID"));
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Posts an empty list as what=2 so the loading bar is still hidden; JSON errors
                // and unsuccessful responses also come here, with a null exception.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = new ArrayList<Map<String, Object>>();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {

                    // string() reads the whole body and closes it.
                    String htmlStr = response.body().string();
                    try {
                        // Expects a top-level JSON array whose items have Omedname,
                        // Omedspecification and Omedamount; a missing field throws and falls to
                        // onFailure.
                        dataPrescriptionList = new JSONArray(htmlStr);
                        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

                        for (int i = 0; i < dataPrescriptionList.length(); i++) {
                            JSONObject dataInfo = dataPrescriptionList.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();

                            // Keys match the from array in InitList, so each value lands in the
                            // TextView with the same id.
                            map.put("txtTitle", String.format("%s", dataInfo.getString("Omedname")));
                            map.put("txtDescription", String.format("规格：%s", dataInfo.getString("Omedspecification")));
                            map.put("txtQuality", String.format("数量：%s", dataInfo.getString("Omedamount")));

                            rows.add(map);
                        }

                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = rows;
                        mHandler.sendMessage(msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(request, null);
                    }
                } else {
                    // The body is closed by hand here because string() is never called on this
                    // path.
                    response.body().close();
                    onFailure(request, null);
                }
            }
        });
    }

    /*
*初始化列表
 */
    private void InitList(View v) {
        // Paired by position: txtTitle to R.id.txtTitle, txtQuality to R.id.txtQuality and
        // txtDescription to R.id.txtDescription.
        String[] from = {"txtTitle", "txtQuality", "txtDescription"};
        int[] to = {R.id.txtTitle, R.id.txtQuality, R.id.txtDescription};
        ListViewer = (ListView) v.findViewById(R.id.ListViewer);

        //填写绑定数据
        ListData = new ArrayList<Map<String, Object>>();

        //创建适配器
        ListSa = new SimpleAdapter(this.getContext(), ListData, R.layout.listprescriptioninfo_item, from, to);

        //绑定数据
        ListViewer.setAdapter(ListSa);
        //设置绑定数据
        ListSa.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only URL values are loaded through ImageLoader; returning false leaves binding
                // to SimpleAdapter's default, which is what happens for the String values built in
                // UpdateWaitData.
                if ((view instanceof ImageView) & (data instanceof URL)) {
                    ImageView iv = (ImageView) view;

                    // Clears any earlier bitmap on a reused row before the new load starts.
                    iv.setImageBitmap(null);
                    ImageAware imageAware = new ImageViewAware(iv, false);

                    ImageLoader.getInstance().displayImage(data.toString(), imageAware);

                    return true;
                } else
                    return false;
            }
        });
    }

    /*
*更新相关信息
 */
    private void UpdateData() {
        // page=1&size=1 asks for just the first prescription of the user.
        String requestUrl = String.format("http://%s/api/MyPharmacy/IPrescription/GetUserPrescriptionList?user_id=%s&page=1&size=1", app.getServerURL(), app.getUserID());
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();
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
                        dataList = new JSONArray(htmlStr);

                        // An empty array sends nothing, so UpdateWaitData is never called.
                        if (dataList.length() > 0) {
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.body().close();
                }
            }
        });

    }

    /**
     * Created with no looper argument, so it runs on the thread that constructs the fragment;
     * messages posted from the OkHttp callbacks are handled there.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what=1 means dataList holds at least one entry.
            if (msg.what == 1) {
                try {
                    JSONObject dataInfo = dataList.getJSONObject(0);
                    ((TextView) RootView.findViewById(R.id.txtWaitTime)).setText("等待取药");
                    ((TextView) RootView.findViewById(R.id.txtRoomType)).setText(dataInfo.getString("delivergatetype"));
                    ((TextView) RootView.findViewById(R.id.txtRoomPos)).setText(dataInfo.getString("delivergateaddr"));
                    ((TextView) RootView.findViewById(R.id.txtRoomNo)).setText(dataInfo.getString("delivergate"));

                    ((TextView) RootView.findViewById(R.id.txtSuggestion)).setText("请注意取药窗口处的信息大屏提醒。");
                    ((TextView) RootView.findViewById(R.id.txtQueue)).setText("在您之前还有 1 位客人在等候取药。");
                    // Chains the second request only after the pickup fields are filled.
                    UpdateWaitData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 2) {
                // msg.obj is a List of row maps on both UpdateWaitData paths; rows are appended,
                // so another what=2 message would add to the existing rows.
                ListData.addAll((List<Map<String, Object>>) msg.obj);
                ListSa.notifyDataSetChanged();

                // Runs after the data change so the measured rows include the new ones.
                setListViewHeightBasedOnChildren(ListViewer);

                TextView txtWaitTime = (TextView) RootView.findViewById(R.id.txtWaitTime);
                // Focusable in touch mode is needed for requestFocus to take effect on a touch
                // screen.
                txtWaitTime.setFocusable(true);
                txtWaitTime.setFocusableInTouchMode(true);
                txtWaitTime.requestFocus();

                loadingBar.setVisibility(View.GONE);
            }
        }
    };


    /**
     * 重新计算ListView的高度
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter, the height is left as it was.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes an UNSPECIFIED spec for width and height, so each row reports
            // its natural size.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds a divider between each pair of rows, e.g. three 120 px rows with 2 px dividers give
        // 360 + 2 × 2 = 364 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}

/*
 * Edits one note's comment text, comment images and voice recordings, and saves the note to the
 * backend. In mode "4" it fetches the note with OkHttp on a background thread, stores the fields,
 * and sends message 1 so that mHandler draws them on the main thread. The comment and voice
 * editors run as separate activities, and their results replace the same fields. Saving runs on a
 * worker thread: it first uploads files not yet on the server, swapping each list entry for the
 * returned path, then posts the whole form and reports back through message 2 or 3.
 */
package com.zenvolix.mypharmacy.Notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.zenvolix.mypharmacy.MyApplication;
import com.zenvolix.mypharmacy.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志编辑：标题、日期、类型、备注(文字和图片)、语音，保存到后台。
 * param1 为 "4" 时载入 param4 所指的日志。
 */
public class AddNoteFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    private String mParam1;
    private String mParam2;
    private String mParam3;
    /**
     * Note id, used in the load URL, as the id field on save, and in the note: URI sent to the
     * host after a save.
     */
    private String mParam4;

    private OnFragmentInteractionListener mListener;
    private MyApplication app;
    private View RootView;

    /**
     * Title, date and type sent on save are read from this object as loaded, so for a note that
     * was never loaded they go out as empty strings.
     */
    private JSONObject dataNote = new JSONObject();//当前日志
    private String Comment = "";//备注
    /**
     * Entries are either server paths containing /upload/, or local file paths and URIs that
     * saving uploads and then replaces in place.
     */
    private ArrayList<String> ArrayCommentImage = new ArrayList<String>();//备注图片
    private ArrayList<String> ArrayVoice = new ArrayList<String>();//语音
    private int VoiceTime = 0;//语音长度(秒)

    /**
     * Background threads never touch views; they send a code here instead: 1 draws a loaded note,
     * 2 confirms a save and tells the host, 3 reports a failed save.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ShowNote();
            } else if (msg.what == 2) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("保存成功！")
                        .setPositiveButton("确定", null)
                        .show();
                // mListener is cleared in onDetach, so a save that finishes after detach skips the
                // notification.
                if (mListener != null) {
                    mListener.onFragmentInteraction(Uri.parse(String.format("note:%s", mParam4)));
                }
            } else if (msg.what == 3) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("保存失败，请检查输入参数和网络！")
                        .setPositiveButton("确定", null)
                        .show();
            }
        }
    };

    public AddNoteFragment() {
        // Required empty public constructor
    }

    /**
     * The four strings go into the arguments bundle, which is kept when the system recreates the
     * fragment through the empty constructor.
     */
    public static AddNoteFragment newInstance(String param1, String param2, String param3, String param4) {
        AddNoteFragment fragment = new AddNoteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        args.putString(ARG_PARAM4, param4);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            mParam3 = getArguments().getString(ARG_PARAM3);
            mParam4 = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RootView = inflater.inflate(R.layout.fragment_add_note, container, false);
        app = (MyApplication) getActivity().getApplication();

        RootView.findViewById(R.id.txtComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotesEditCommentActivity.class);
                intent.putExtra("Comment", Comment);
                intent.putExtra("ArrayCommentImage", ArrayCommentImage);
                startActivityForResult(intent, 1);
            }
        });
        RootView.findViewById(R.id.BtnVoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NoteEditVoiceActivity.class);
                intent.putExtra("ArrayVoice", ArrayVoice);
                intent.putExtra("VoiceTime", VoiceTime);
                startActivityForResult(intent, 2);
            }
        });
        RootView.findViewById(R.id.BtnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveNote();
            }
        });

        // The view is returned before the response arrives; the fields fill in later through
        // message 1.
        if ("4".equals(mParam1)) {
            LoadNote();
        }
        return RootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /*
     *备注和语音编辑页以结果码 2 返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editors report a change with result code 2; a cancel or any other code leaves the
        // current values untouched.
        if (resultCode != 2 || data == null) {
            return;
        }
        if (requestCode == 1) {
            Comment = data.getStringExtra("Comment");
            ArrayCommentImage = data.getStringArrayListExtra("ArrayCommentImage");
            ShowComment();
        } else if (requestCode == 2) {
            ArrayVoice = data.getStringArrayListExtra("ArrayVoice");
            VoiceTime = data.getIntExtra("VoiceTime", 0);
            ShowVoice();
        }
    }

    /**
     * Splits on a literal |, the separator SaveNote joins with: "a|b" gives [a, b]. An empty
     * string gives an empty list, where split alone would give one blank entry.
     */
    private static ArrayList<String> SplitList(String joined) {
        ArrayList<String> list = new ArrayList<String>();
        if (!joined.isEmpty()) {
            list.addAll(Arrays.asList(joined.split("\\|")));
        }
        return list;
    }

    private void LoadNote() {
        String requestUrl = String.format("http://%s/api/healthplan/INote/GetNoteById?id=%s", app.getServerURL(), mParam4);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(requestUrl).build();
        Call call = mOkHttpClient.newCall(request);
        // Callbacks run on an OkHttp thread, which is why results go through mHandler. A failed
        // request or a non-success status leaves the form as it is and sends no message.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        dataNote = new JSONObject(response.body().string());
                        // getString needs all three keys; if one is missing, the JSONException
                        // skips message 1, though fields set before it keep their new values.
                        // voicetime is optional and defaults to 0.
                        Comment = dataNote.getString("textrecord");
                        ArrayCommentImage = SplitList(dataNote.getString("textrecordpic"));
                        ArrayVoice = SplitList(dataNote.getString("voicerecord"));
                        VoiceTime = dataNote.optInt("voicetime", 0);

                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void ShowNote() {
        ((TextView) RootView.findViewById(R.id.txtTitle)).setText(dataNote.optString("title"));
        ((TextView) RootView.findViewById(R.id.txtDate)).setText(dataNote.optString("recorddate"));
        ((TextView) RootView.findViewById(R.id.txtType)).setText(dataNote.optString("notetype"));
        ShowComment();
        ShowVoice();
    }

    private void ShowComment() {
        ((TextView) RootView.findViewById(R.id.txtComment)).setText(Comment);

        LinearLayout AreaCommentPic = (LinearLayout) RootView.findViewById(R.id.AreaCommentPic);
        AreaCommentPic.removeAllViews();
        // Images are drawn as squares of 80 dp converted to pixels, and the area is emptied first
        // so repeated calls do not stack thumbnails.
        int size = NotesEditCommentActivity.dip2px(getActivity(), 80);
        for (String img : ArrayCommentImage) {
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setPadding(5, 5, 5, 5);
            AreaCommentPic.addView(iv, new LinearLayout.LayoutParams(size, size));
            String imgUrl = img.contains("/upload/") ? String.format("http://%s%s", app.getUploadURL(), img) : img;
            ImageLoader.getInstance().displayImage(imgUrl, new ImageViewAware(iv, false));
        }
    }

    private void ShowVoice() {
        ((Button) RootView.findViewById(R.id.BtnVoice)).setText(ArrayVoice.isEmpty() ? "点击录音" : String.format("%d秒", VoiceTime));
    }

    /*
     *先上传新的图片和录音，再保存日志
     */
    private void SaveNote() {
        // execute() blocks, so the whole save runs off the main thread and reports back through
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // Uploads come first so the lists hold only server paths when they are joined
                    // below. Each entry is replaced as soon as its upload succeeds, so after a
                    // failure a retry skips files already sent.
                    UploadNew(ArrayCommentImage);
                    UploadNew(ArrayVoice);

                    // The lists are joined with |, the form that SplitList reads back when the
                    // note is loaded.
                    RequestBody formBody = new FormEncodingBuilder()
                            .add("id", mParam4)
                            .add("appuserid", app.getUserID())
                            .add("title", dataNote.optString("title"))
                            .add("recorddate", dataNote.optString("recorddate"))
                            .add("notetype", dataNote.optString("notetype"))
                            .add("textrecord", Comment)
                            .add("textrecordpic", TextUtils.join("|", ArrayCommentImage))
                            .add("voicerecord", TextUtils.join("|", ArrayVoice))
                            .add("voicetime", String.valueOf(VoiceTime))
                            .build();
                    Request request = new Request.Builder()
                            .url(String.format("http://%s/api/healthplan/INote/PostNote", app.getServerURL()))
                            .post(formBody)
                            .build();
                    Response response = new OkHttpClient().newCall(request).execute();
                    msg.what = response.isSuccessful() ? 2 : 3;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, a failed upload included, ends the save with message 3.
                    msg.what = 3;
                }
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    //上传列表中还不在后台的文件(不是 /upload/ 路径)，并换成后台给出的路径
    private void UploadNew(ArrayList<String> files) throws IOException, JSONException {
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            // Entries already holding a server path are kept and not sent again.
            if (file.contains("/upload/")) {
                continue;
            }
            Uri uri = Uri.parse(file);
            // A plain path has no scheme and is opened as a file; a URI with a scheme, such as
            // content:, goes through the content resolver.
            InputStream in = uri.getScheme() == null ? new FileInputStream(file)
                    : getActivity().getContentResolver().openInputStream(uri);
            // The whole file is read into memory before the request is built.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();

            RequestBody body = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("file", uri.getLastPathSegment(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), bytes.toByteArray()))
                    .build();
            Request request = new Request.Builder()
                    .url(String.format("http://%s/api/healthplan/IUpload/PostFile", app.getServerURL()))
                    .post(body)
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                // A non-success status throws, which SaveNote turns into message 3, stopping
                // before the note is posted.
                throw new IOException(String.format("upload failed: %d", response.code()));
            }
            // The response's path field replaces the local entry, so ShowComment and later saves
            // treat it as a server file.
            files.set(i, new JSONObject(response.body().string()).getString("path"));
        }
    }
}

/*
 * Adds a family member by phone number, after checking a verification code. BtnGetVerifyCode
 * accepts an 11-character number and stores it in mobile. It then starts a 60-second countdown
 * thread and requests a code, which is kept in VerifyCode. BtnSave_Click checks the typed code and
 * number against those values and looks up the member's user ID by phone; on success mHandler
 * calls CreateNewFriend to post the link. Network callbacks and the countdown report only through
 * mHandler message codes (1 found, 2 lookup rejected, 3 code request done, 4 added, 5 failed, 9
 * tick), so dialogs and button changes run on the main thread.
 */
package com.zenvolix.mypharmacy.Setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvolix.mypharmacy.MyApplication;
import com.zenvolix.mypharmacy.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class FamilyAddActivity extends AppCompatActivity {

    private MyApplication app;
    /**
     * Set by the phone lookup on a worker thread before message 1 is sent; CreateNewFriend reads
     * it afterwards.
     */
    private int SonID;
    /**
     * The number the last code was requested for; saving requires the phone field to still equal
     * it exactly.
     */
    private String mobile;
    /**
     * Code returned by the server; "0" marks a failed request.
     */
    private String VerifyCode;
    /**
     * Seconds left before another code may be requested; ThreadShow lowers it, and the handler and
     * BtnGetVerifyCode reset it to 60.
     */
    private int countVerifyCode=60;
    private Thread pVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_add);
        app = (MyApplication)getApplication();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止倒计时线程
        if (pVerifyCode != null) {
            // Interrupting wakes Thread.sleep with an exception, so ThreadShow returns and posts
            // no more ticks.
            pVerifyCode.interrupt();
        }
    }

    public void BtnBack_Click(View view){
        finish();
    }

    public void BtnSave_Click(View view){
        String inputVerifyCode = ((EditText)findViewById(R.id.txtVerifyCode)).getText().toString();

        String FamilyName = ((EditText)findViewById(R.id.txtName)).getText().toString().trim();
        if(FamilyName.isEmpty()){
            new AlertDialog.Builder(FamilyAddActivity.this)
                    .setMessage("请输入就好友姓名！")
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        // The second test blocks the failure marker: after a failed request, typing "0" passes the
        // first comparison but is still rejected.
        if(!inputVerifyCode.equals(VerifyCode)||VerifyCode.equals("0")){
            new AlertDialog.Builder(FamilyAddActivity.this)
                    .setMessage("验证码错误！")
                    .setPositiveButton("确定", null)
                    .show();
        }else{
            // Editing the number after requesting a code blocks saving until a code is requested
            // for the new number.
            if(!mobile.equals(((EditText)findViewById(R.id.txtTel)).getText().toString())){
                new AlertDialog.Builder(FamilyAddActivity.this)
                        .setMessage("当前手机号与验证码所发送的手机不一致！")
                        .setPositiveButton("确定", null)
                        .show();
                return;
            }

            // The current user's ID goes in the path and the member's phone in the Tel query.
            String requestUrl = String.format("http://%s/api/MyPharmacy/IUser/GetUserByTel/%s?Tel=%s",
                    app.getServerURL(),
                    app.getUserID(),
                    mobile
            );

            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .build();

            Call call = mOkHttpClient.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Message msg = new Message();
                    msg.what = 5;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String htmlStr =  response.body().string();
                        try {
                            JSONObject dataInfo = new JSONObject(htmlStr);
                            SonID = dataInfo.getInt("ID");
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A body that is not valid JSON or lacks ID falls to onFailure, giving
                            // message 5; a non-2xx answer gives message 2 instead.
                            onFailure(request, null);
                        }
                    }else{
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what==1){
                CreateNewFriend();
            }else if(msg.what==2){
                new AlertDialog.Builder(FamilyAddActivity.this)
                        .setMessage("此好友手机未在示例平台注册，请重新核实后再试！")
                        .setPositiveButton("确定", null)
                        .show();
            }else  if(msg.what==3){
                // The button is enabled as soon as the code request finishes, but the next
                // countdown tick disables it again until the count reaches zero.
                findViewById(R.id.BtnRequestCode).setEnabled(true);
                if(VerifyCode.equals("0"))
                    new AlertDialog.Builder(FamilyAddActivity.this)
                            .setMessage("获取验证码失败！")
                            .setPositiveButton("确定", null)
                            .show();
            }else  if(msg.what==4){
                // On success, the dialog's OK button closes the activity.
                new AlertDialog.Builder(FamilyAddActivity.this)
                        .setMessage("添加成功！")
                        .setPositiveButton("确定",                         new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                             finish();
                            }
                        }).show();
            }else  if(msg.what==5){
                new AlertDialog.Builder(FamilyAddActivity.this)
                        .setMessage("添加好友失败，请检查输入参数和网络！")
                        .setPositiveButton("确定", null)
                        .show();
            }else  if(msg.what==9){
                // At zero the button and its label are restored and the counter returns to 60 for
                // the next request.
                if(countVerifyCode==0){
                    findViewById(R.id.BtnRequestCode).setEnabled(true);
                    ((Button)findViewById(R.id.BtnRequestCode)).setText("获取验证码");
                    countVerifyCode=60;
                    mHandler.removeCallbacks(pVerifyCode);
                }else{
                    findViewById(R.id.BtnRequestCode).setEnabled(false);
                    ((Button)findViewById(R.id.BtnRequestCode)).setText(String.format("%d秒后重新请求",countVerifyCode));
                }
            }
        }
    };

    /**
     * Only called from message 1, after SonID has been set; it links the current user to that ID,
     * with the trimmed-less name upper-cased as the relation.
     */
    public void CreateNewFriend(){
        String requestUrl = String.format("http://%s/api/MyPharmacy/IFamily/PostFamily",
                app.getServerURL()
        );

        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormEncodingBuilder()
                .add("fatherid", app.getUserID())
                .add("sonid", String.format("%d",SonID))
                .add("relation", ((EditText)findViewById(R.id.txtName)).getText().toString().toUpperCase())
                .build();

        Request request = new Request.Builder()
                .url(requestUrl)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Message msg = new Message();
                msg.what = 5;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read only to consume it; any 2xx response counts as success.
                    response.body().string();
                    try {

                        Message msg = new Message();
                        msg.what = 4;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Message msg = new Message();
                    msg.what = 5;
                    mHandler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Each second it lowers the counter and posts tick 9. It stops after the tick that carries 0
     * (60 ticks from a fresh start) or when sleep is interrupted.
     */
    class ThreadShow implements Runnable {
        @Override
        public void run() {
            while (true){
                int remaining;
                try {
                    Thread.sleep(1000);
                    countVerifyCode-=1;
                    // the handler may reset the counter once it gets the message, so test the value sent
                    remaining = countVerifyCode;
                    Message msg = new Message();
                    msg.what = 9;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Tests the local copy, so the thread still stops even if the handler has already
                // reset the shared counter.
                if (remaining == 0) {
                    return;
                }
            }
        }
    }

    public void BtnGetVerifyCode(View view){
        String tel = ((EditText)findViewById(R.id.txtTel)).getText().toString();
        // An all-space entry is rejected as empty, while the length check counts raw characters,
        // spaces included.
        if(tel.trim().isEmpty()){
            new AlertDialog.Builder(FamilyAddActivity.this)
                    .setMessage("手机号不能为空！")
                    .setPositiveButton("确定", null)
                    .show();
        }else if(tel.length()!=11){
            new AlertDialog.Builder(FamilyAddActivity.this)
                    .setMessage("手机号码位数不正确！")
                    .setPositiveButton("确定", null)
                    .show();
        }else{
            // Stored before the request, so the save check compares against this number whether or
            // not the code arrives.
            mobile = tel;
            findViewById(R.id.BtnRequestCode).setEnabled(false);
            // Resetting before starting the thread makes a new countdown begin at 60.
            countVerifyCode=60;
            pVerifyCode=new Thread(new ThreadShow()); //实例化线程
            pVerifyCode.start();
            String requestUrl = String.format("http://%s/api/mypharmacy/IUser/GetVerCode?mobile=%s",
                    app.getServerURL(),
                    mobile
            );

            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .build();

            Call call = mOkHttpClient.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // no code was sent: "0" stands for that, as it does in the server's answer
                    VerifyCode = "0";
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String htmlStr =  response.body().string();
                        try {
                            JSONObject dataInfo = new JSONObject(htmlStr);
                            // VerifyCode is set on the worker thread before message 3 is sent, so
                            // the handler's "0" check sees the new value.
                            VerifyCode = dataInfo.getString("code");
                            Message msg = new Message();
                            msg.what = 3;
                            mHandler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(request, null);
                        }
                    } else {
                        // Closes the unread body of a non-2xx response, then reports it as a
                        // failed request, message 3 with code "0".
                        response.body().close();
                        onFailure(request, null);
                    }
                }
            });
        }
    }
}

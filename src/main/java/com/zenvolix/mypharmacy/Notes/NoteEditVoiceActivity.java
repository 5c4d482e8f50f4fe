/*
 * Lets the user record, play back or delete a single voice clip for a note, and returns it to the
 * caller. The clip list and duration come in as Intent extras and go back through BtnOK_Click with
 * result code 2. Holding BtnStartRecord records to a new file under external storage, while MyTask
 * counts seconds on the main thread. On release, only a recording longer than five ticks replaces
 * the clip. BtnRecordLine plays the clip from a local path or from the upload server, and a long
 * press deletes it after confirmation.
 */
package com.zenvolix.mypharmacy.Notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zenvolix.mypharmacy.MyApplication;
import com.zenvolix.mypharmacy.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NoteEditVoiceActivity extends AppCompatActivity {
    /**
     * Holds at most one entry in practice: StopRecord clears the list before adding, and deletion
     * clears it.
     */
    private ArrayList<String> ArrayVoice;
    private Vibrator vibrator;
    /**
     * Duration shown on the playback button and returned to the caller. It is updated only when a
     * new recording is kept.
     */
    private int VoiceTime;
    private MyApplication app;
    private ListView listVoice;
    private boolean isRecording;
    private MediaRecorder mr;
    private MediaPlayer mediaPlayer;
    private String RecordFile;
    /**
     * Elapsed seconds of the current recording. It is reset by StartRecord and incremented by
     * MyTask.
     */
    private int time;
    private Handler mHandler = new Handler();
    /**
     * With repeat index -1 the pattern plays once: a 100 ms wait, then a 100 ms vibration.
     */
    private long[] pattern = {100, 100};
    private MyTask m;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit_voice);

        app = (MyApplication)getApplication();

        // The extra is copied into a new list, so the caller's list is not changed here.
        if (getIntent().getStringArrayListExtra("ArrayVoice") == null)
            ArrayVoice = new ArrayList<String>();
        else
            ArrayVoice = new ArrayList<String>(getIntent().getStringArrayListExtra("ArrayVoice"));
        VoiceTime = getIntent().getIntExtra("VoiceTime", 0);

        if(ArrayVoice.size()>0)
        {
            findViewById(R.id.BtnRecordLine).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.BtnRecordLine)).setText(String.format("%d秒", VoiceTime));
        }

        listVoice = (ListView) findViewById(R.id.listVoice);

        findViewById(R.id.BtnRecordLine).setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                // vibrator is assigned near the end of onCreate. That is in time, because this
                // listener only runs after onCreate returns.
                vibrator.vibrate(pattern, -1);

                new AlertDialog.Builder(NoteEditVoiceActivity.this).setTitle("确认").setMessage("确定删除语音么？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.BtnRecordLine).setVisibility(View.GONE);
                        ArrayVoice.clear();
                    }
                }).setNegativeButton("否", null).show();

                return true;
            }
        });

        findViewById(R.id.BtnRecordLine).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try
                {
                    findViewById(R.id.BtnRecordLine).setEnabled(false);
                    mediaPlayer = new MediaPlayer();
                    ((Button)v).setText("加载中......");

                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.reset();
                    }

                    // Paths containing "storage" are treated as local files. Anything else is a
                    // server-relative path appended to the upload URL.
                    if(ArrayVoice.get(0).contains("storage"))
                        mediaPlayer.setDataSource(ArrayVoice.get(0));
                    else
                        mediaPlayer.setDataSource(String.format("http://%s%s",app.getUploadURL(),ArrayVoice.get(0)));
                    // prepareAsync prepares off the main thread, so playback starts in onPrepared.
                    // The button stays disabled until completion or error re-enables it.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                        public void onPrepared(MediaPlayer arg0) {
                            ((Button)findViewById(R.id.BtnRecordLine)).setText("播放中......");
                            mediaPlayer.start();
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                        public void onCompletion(MediaPlayer arg0) {
                            findViewById(R.id.BtnRecordLine).setEnabled(true);
                            ((Button)findViewById(R.id.BtnRecordLine)).setText(String.format("%d秒", VoiceTime));

                            mediaPlayer.pause();
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                    });

                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                        public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                            findViewById(R.id.BtnRecordLine).setEnabled(true);
                            ((Button)findViewById(R.id.BtnRecordLine)).setText(String.format("%d秒", VoiceTime));
                            mediaPlayer.release();
                            return false;
                        }
                    });
                    mediaPlayer.prepareAsync();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    findViewById(R.id.BtnRecordLine).setEnabled(true);
                    ((Button)v).setText(String.format("%d秒", VoiceTime));
                    mediaPlayer.release();
                }
            }
        });

        findViewById(R.id.BtnStartRecord).setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Button btn = (Button)v;

                // Release stops and press starts. Returning false lets other touch handling on the
                // button continue.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    btn.setBackgroundResource(R.color.colorMainApp);
                    btn.setText("按下录音");
                    StopRecord(v);
                }
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setBackgroundResource(R.color.colorGreenMainApp);
                    btn.setText("松开停止");
                    StartRecord(v);
                }

                return false;
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // One recorder is reused for every take, with reset at each start, and released in
        // onDestroy.
        mr = new MediaRecorder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mr.release();
    }


    private void ConfirmRemoveImg(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (data != null) {
                    try {
                        data.getData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback is only stopped if it is still running. After completion the player has already
        // been released in onCompletion.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    public void BtnBack_Click(View view){
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        finish();
    }

    public void BtnOK_Click(View view){
        Intent intent = new Intent();
        // Hands back the clip path or paths and the duration. The caller must recognise result
        // code 2.
        intent.putExtra("ArrayVoice", ArrayVoice);
        intent.putExtra("VoiceTime", VoiceTime);
        this.setResult(2, intent);
        finish();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest. At density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, which is 5 px.
        // At density 2.0, 10 dp gives 20.5, which truncates to 20.
        return (int) (dpValue * scale + 0.5f);
    }

    public void StartRecord(View view){
        try
        {
            time = 0;
            // MediaRecorder requires this order: reset, then audio source, then output format,
            // then encoder and output file, then prepare and start.
            mr.reset();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            File destDir = new File(Environment.getExternalStorageDirectory()+"/HealthPlan");
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // The timestamp gives each take its own file name, voice_<millis>.mp4, inside the
            // HealthPlan directory.
            RecordFile = String.format("%s/%s",(Environment.getExternalStorageDirectory()+"/HealthPlan"), "voice_"+System.currentTimeMillis()+".mp4");
            File file = new File(RecordFile);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
            isRecording = true;
            m = new MyTask();
            // The first tick runs straight away, making time 1 at the start of recording.
            mHandler.post(m);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void StopRecord(View view){
        isRecording = false;
        try {
            //按下太短或未能开始录音时 stop 会抛出异常
            mr.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Stops the once-a-second updates. isRecording being false also stops MyTask from posting
        // itself again.
        mHandler.removeCallbacks(m);
        // Because the first tick happens immediately, time > 5 needs about five seconds of
        // holding. Shorter takes are ignored and the file they wrote is not kept in ArrayVoice.
        if(time > 5) {
            ArrayVoice.clear();
            VoiceTime = time;

            findViewById(R.id.BtnRecordLine).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.BtnRecordLine)).setText(String.format("%d秒", VoiceTime));
            ArrayVoice.add(RecordFile);
        }
    }

    // Ticks once a second on the UI thread while recording and shows the elapsed time
    private class MyTask extends Thread
    {
        /**
         * Each run reposts itself one second later while isRecording is true, which forms the
         * timer loop. Once recording stops, no further post is made.
         */
        public void run()
        {
            if (isRecording)
            {
                mHandler.postDelayed(this, 1000);
                time++;
                ((Button)findViewById(R.id.BtnStartRecord)).setText(String.format("松开停止 (%d秒)", time));
            }
        }
    };
}

/*
 * Exercises the voice editor with Robolectric's shadowed looper and media player. open starts it
 * with one old recording of 9 seconds. record simulates holding the record button by advancing the
 * main looper's clock. ok presses OK and returns the result intent. The tests check that only
 * recordings longer than five seconds replace the old one, and that a tap plays the recording
 * while a confirmed long press deletes it.
 */
package com.zenvolix.mypharmacy.Notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zenvolix.mypharmacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NoteEditVoiceActivityTest {

    /**
     * The extras hold a list with one server-relative recording path and that recording's length
     * in seconds.
     */
    private static NoteEditVoiceActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditVoiceActivity.class)
                .putExtra("ArrayVoice", new ArrayList<String>(Collections.singletonList("/upload/old.mp4")))
                .putExtra("VoiceTime", 9);
        return Robolectric.buildActivity(NoteEditVoiceActivity.class, intent).setup().get();
    }

    /** Holds the record button down for the given seconds. */
    private static void record(NoteEditVoiceActivity activity, int seconds) {
        View button = activity.findViewById(R.id.BtnStartRecord);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idles half a second short of the full span so the counter reaches the given seconds
        // without passing it: for 6 it advances 5500 ms, and the label must already read 6
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L - 500));
        assertEquals(String.format("松开停止 (%d秒)", seconds), ((Button) button).getText().toString());
        // Releasing ends the recording; the tests then read back the length the activity kept.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Intent ok(NoteEditVoiceActivity activity) {
        // The OK handler is called directly with a null view; result code 2 is what the activity
        // sets when OK is pressed.
        activity.BtnOK_Click(null);
        assertEquals(2, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void aRecordingOverFiveSecondsReplacesTheOldOneAndIsReturned() {
        NoteEditVoiceActivity activity = open();
        Button line = (Button) activity.findViewById(R.id.BtnRecordLine);
        // The record line starts from the VoiceTime extra.
        assertEquals("9秒", line.getText().toString());

        record(activity, 6);
        assertEquals("6秒", line.getText().toString());
        Intent result = ok(activity);
        assertEquals(6, result.getIntExtra("VoiceTime", 0));
        ArrayList<String> voice = result.getStringArrayListExtra("ArrayVoice");
        assertEquals(1, voice.size());
        // Only the shape of the new path is checked: a HealthPlan directory, a voice_ prefix and
        // an .mp4 suffix.
        assertTrue(voice.get(0), voice.get(0).endsWith(".mp4") && voice.get(0).contains("/HealthPlan/voice_"));
    }

    @Test
    public void aRecordingOfFiveSecondsOrLessKeepsTheOldOne() {
        NoteEditVoiceActivity activity = open();
        // Five seconds is the boundary, so the old path and its 9 seconds come back unchanged.
        record(activity, 5);
        Intent result = ok(activity);
        assertEquals(9, result.getIntExtra("VoiceTime", 0));
        assertEquals(Arrays.asList("/upload/old.mp4"), result.getStringArrayListExtra("ArrayVoice"));
    }

    @Test
    public void aTapPlaysItAndALongPressDeletesItAfterYes() {
        NoteEditVoiceActivity activity = open();
        Button line = (Button) activity.findViewById(R.id.BtnRecordLine);
        // The old relative path is resolved against the local server on port 8080.
        String url = "http://localhost:8080/upload/old.mp4";
        // Registering a 3000 ms duration for that URL lets the shadow player accept the source and
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));

        line.performClick();
        // mediaPlayer is read by reflection after the click has created it, and the looper is
        // idled before the player's state is checked.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // A long press asks for confirmation; the positive button removes the recording, which
        // hides the line and empties the returned list.
        line.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, line.getVisibility());
        assertTrue(ok(activity).getStringArrayListExtra("ArrayVoice").isEmpty());
    }
}

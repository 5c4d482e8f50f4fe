/*
 * Tests editing a single note that is loaded by id from the canned backend. setUp answers the note
 * fetch, the picture upload and the note post, starts the activity with NoteID 3 and idles until
 * the title shows. editComment plays the comment editor's side of the exchange and supplies bytes
 * for the picked picture's URI. save presses Save and waits for the result dialog. On save a new
 * local picture is uploaded first and its returned server path is added to the posted note; when
 * the upload fails, no note is posted.
 */
package com.zenvolix.mypharmacy.Notes;

import static com.zenvolix.mypharmacy.TestBackend.dialogMessage;
import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.TestBackend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SingleEditNoteActivityTest {
    private static final String PICKED = "content://media/external/images/media/7";
    @Rule
    public final TestBackend backend = new TestBackend();
    private SingleEditNoteActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        // The loaded note has one existing picture path and a voicetime of 12, which the page
        // shows and passes on to both editors.
        backend
                .answer("/api/healthplan/INote/GetNoteById?id=3", "{\"id\":3,\"title\":\"复诊\",\"recorddate\":\"2026-12-1\",\"notetype\":\"就医\","
                        + "\"textrecord\":\"旧备注\",\"textrecordpic\":\"/upload/1.png\",\"voicerecord\":\"/upload/3.mp4\",\"voicetime\":12}")
                .answer("/api/healthplan/IUpload/PostFile", "{\"path\":\"/upload/new.png\"}")
                .answer("/api/healthplan/INote/PostNote", "{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleEditNoteActivity.class).putExtra("NoteID", 3);
        activity = Robolectric.buildActivity(SingleEditNoteActivity.class, intent).setup().get();
        page = activity.getWindow().getDecorView();
        idleUntil(() -> "复诊".equals(text(page, R.id.txtTitle)));
    }

    /** Taps the comment, and the comment editor answers with a new text and a picked picture. */
    private void editComment() {
        page.findViewById(R.id.txtComment).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NotesEditCommentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("旧备注", editor.getStringExtra("Comment"));
        assertEquals(Arrays.asList("/upload/1.png"), editor.getStringArrayListExtra("ArrayCommentImage"));
        // Result code 2 reports a confirmed edit; the returned list keeps the old path and appends
        // PICKED.
        shadowOf(activity).receiveResult(editor, 2, new Intent().putExtra("Comment", "新备注")
                .putExtra("ArrayCommentImage", new ArrayList<String>(Arrays.asList("/upload/1.png", PICKED))));
        // The content resolver returns these bytes for PICKED, so the upload reads the text
        // picture, which the first test later finds in the upload body.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse(PICKED), new ByteArrayInputStream("picture".getBytes()));
    }

    private void save(final String expectedMessage) throws Exception {
        page.findViewById(R.id.BtnSave).performClick();
        // Save goes through network calls, so the looper is idled until a dialog appears instead
        // of being checked right after the click.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(expectedMessage, dialogMessage());
    }

    @Test
    public void loadsTheNoteTakesTheEditorsResultAndSavesItWithTheUploadedPicture() throws Exception {
        assertEquals("2026-12-1", text(page, R.id.txtDate));
        assertEquals("就医", text(page, R.id.txtType));
        assertEquals("12秒", text(page, R.id.BtnVoice));
        // One picture view per path: one from the loaded note, and two once the editor has added
        // PICKED.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.AreaCommentPic)).getChildCount());

        editComment();
        assertEquals("新备注", text(page, R.id.txtComment));
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.AreaCommentPic)).getChildCount());

        // The voice editor receives the loaded 12 seconds; no result comes back from it, so the
        // saved voice fields stay as loaded.
        page.findViewById(R.id.BtnVoice).performClick();
        Intent voice = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NoteEditVoiceActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals(12, voice.getIntExtra("VoiceTime", 0));

        save("保存成功！");
        // The upload body carries the registered bytes, and the upload's /upload/new.png answer is
        // appended after the existing path in textrecordpic.
        RecordedRequest upload = backend.requestsTo("PostFile").get(0);
        assertTrue(upload.getBody().readUtf8().contains("picture"));
        // The note is posted form-encoded, so the body is decoded before it is compared with the
        // expected fields in their order.
        String note = URLDecoder.decode(backend.requestsTo("PostNote").get(0).getBody().readUtf8(), "UTF-8");
        assertEquals("id=3&appuserid=1&title=复诊&recorddate=2026-12-1&notetype=就医&textrecord=新备注"
                + "&textrecordpic=/upload/1.png|/upload/new.png&voicerecord=/upload/3.mp4&voicetime=12", note);
    }

    @Test
    public void aFailedSaveIsTold() throws Exception {
        backend.answer("/api/healthplan/INote/PostNote", 500, "");
        save("保存失败，请检查输入参数和网络！");

        // Clearing the first failure dialog makes the next save wait for a fresh one.
        ShadowAlertDialog.reset();
        editComment();
        backend.answer("/api/healthplan/IUpload/PostFile", 500, "");
        save("保存失败，请检查输入参数和网络！");
        // Still one PostNote: with the upload failing, the second save stops before posting the
        // note.
        assertEquals(1, backend.requestsTo("PostNote").size());
    }
}

/*
 * Tests the comment editor, whose picture grid holds one view per picture plus a trailing add
 * button while there are fewer than nine pictures. open passes the old comment and picture list.
 * pick clicks the last grid cell and answers the started ACTION_PICK with a content URI.
 * removeFirst clicks the first picture and presses a dialog button. The tests check the grid's
 * child counts through adds and removals, and the comment and picture list returned on OK.
 */
package com.zenvolix.mypharmacy.Notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridLayout;

import com.zenvolix.mypharmacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotesEditCommentActivityTest {

    private static NotesEditCommentActivity open(String... images) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesEditCommentActivity.class)
                .putExtra("Comment", "旧备注")
                .putExtra("ArrayCommentImage", new ArrayList<String>(Arrays.asList(images)));
        return Robolectric.buildActivity(NotesEditCommentActivity.class, intent).setup().get();
    }

    private static void pick(NotesEditCommentActivity activity, String uri) {
        GridLayout pictures = (GridLayout) activity.findViewById(R.id.AreaUploadPic);
        // While fewer than nine pictures are shown the last child is the add button, so clicking
        // it starts the picker.
        pictures.getChildAt(pictures.getChildCount() - 1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A RESULT_OK with a data URI adds the picture, and the URI string itself becomes its list
        // entry.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private static void removeFirst(GridLayout pictures, int button) {
        pictures.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the dialog's click handler run before the child count is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsAPickedPictureRemovesATappedOneAfterYesAndReturnsThem() {
        NotesEditCommentActivity activity = open("/upload/1.png", "/upload/2.png");
        GridLayout pictures = (GridLayout) activity.findViewById(R.id.AreaUploadPic);
        assertEquals("旧备注", ((EditText) activity.findViewById(R.id.txtComment)).getText().toString());
        // Two pictures plus the add button.
        assertEquals(3, pictures.getChildCount());

        pick(activity, "content://media/external/images/media/7");
        assertEquals(4, pictures.getChildCount());

        // The negative button keeps the picture, so the count is unchanged.
        removeFirst(pictures, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, pictures.getChildCount());
        // The positive button removes /upload/1.png, leaving /upload/2.png and the picked URI in
        // that order.
        removeFirst(pictures, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, pictures.getChildCount());

        ((EditText) activity.findViewById(R.id.txtComment)).setText("新备注");
        activity.BtnOK_Click(null);
        // Result code 2 marks a confirmed edit; the returned list keeps the remaining server path
        // first and the new local URI after it.
        assertEquals(2, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("新备注", result.getStringExtra("Comment"));
        assertEquals(Arrays.asList("/upload/2.png", "content://media/external/images/media/7"), result.getStringArrayListExtra("ArrayCommentImage"));
    }

    @Test
    public void theAddButtonGoesAtNinePictures() {
        // Seven pictures plus one picked make eight, with the add button as the ninth child.
        NotesEditCommentActivity activity = open("1", "2", "3", "4", "5", "6", "7");
        GridLayout pictures = (GridLayout) activity.findViewById(R.id.AreaUploadPic);
        pick(activity, "content://media/external/images/media/8");
        assertEquals(9, pictures.getChildCount());
        pick(activity, "content://media/external/images/media/9");
        // The ninth picture takes the add button's place, so the count stays at nine and the last
        // child is that picture, tagged with its URI.
        assertEquals(9, pictures.getChildCount());
        assertEquals("content://media/external/images/media/9", pictures.getChildAt(8).getTag());
        removeFirst(pictures, DialogInterface.BUTTON_POSITIVE);
        // Removing one picture leaves eight and brings the add button back, so the count is still
        // nine.
        assertEquals(9, pictures.getChildCount());
    }
}

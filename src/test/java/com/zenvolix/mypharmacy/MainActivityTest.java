/*
 * Robolectric test that starts MainActivity against a TestBackend answering "/" with an empty JSON
 * array and checks that the news fragment is shown first. It then clicks each tab button and
 * checks which fragment fills the container or which activity is started.
 */
package com.zenvolix.mypharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.zenvolix.mypharmacy.News.NewsOthersFragment;
import com.zenvolix.mypharmacy.Notes.NoteContactFragment;
import com.zenvolix.mypharmacy.Notes.NoteListActivity;
import com.zenvolix.mypharmacy.Order.OrderCurrentFragment;
import com.zenvolix.mypharmacy.Reminder.ReminderTodayFragment;
import com.zenvolix.mypharmacy.Setting.FamilyAddActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestBackend backend = new TestBackend();

    /**
     * Returns whatever fragment currently fills the container that MainActivity swaps.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentViewer);
    }

    @Test
    public void startsWithNewsAndOpensEachScreen() throws Exception {
        backend.answer("/", "[]");
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity) instanceof NewsOthersFragment);

        activity.findViewById(R.id.BtnContacts).performClick();
        // Replacements are committed asynchronously, so each check waits on the main looper
        // instead of asserting right after the click.
        TestBackend.idleUntil(() -> shown(activity) instanceof NoteContactFragment);
        assertEquals("1", shown(activity).getArguments().getString("param1"));
        activity.findViewById(R.id.BtnImportant).performClick();
        // Both tabs use NoteContactFragment, so the wait is for the first argument to change to
        // "2".
        TestBackend.idleUntil(() -> "2".equals(shown(activity).getArguments().getString("param1")));

        activity.findViewById(R.id.BtnOrder).performClick();
        TestBackend.idleUntil(() -> shown(activity) instanceof OrderCurrentFragment);
        activity.findViewById(R.id.BtnReminder).performClick();
        TestBackend.idleUntil(() -> shown(activity) instanceof ReminderTodayFragment);

        activity.findViewById(R.id.BtnNotes).performClick();
        // getNextStartedActivity hands back recorded intents one at a time, so each assertion sees
        // the intent from the click just before it.
        assertEquals(NoteListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.BtnFamilyAdd).performClick();
        assertEquals(FamilyAddActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

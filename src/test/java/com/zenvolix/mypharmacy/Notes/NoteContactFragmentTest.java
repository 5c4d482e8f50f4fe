/*
 * Drives the contacts tab inside MainActivity against a canned backend. setUp serves a page of two
 * contacts and starts the activity. open taps a bottom button and idles until the pull-to-refresh
 * list is attached with the expected row count. The tests then read the row views, and the intent
 * that tapping a row starts, from the list open returns.
 */
package com.zenvolix.mypharmacy.Notes;

import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.imageOf;
import static com.zenvolix.mypharmacy.TestBackend.row;
import static com.zenvolix.mypharmacy.TestBackend.rows;
import static com.zenvolix.mypharmacy.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenvolix.mypharmacy.MainActivity;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.TestBackend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteContactFragmentTest {
    @Rule
    public final TestBackend backend = new TestBackend();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The two contacts differ in both fields the rows render: the first has an empty pic and
        // IsImportant 0, the second a picture path and IsImportant 1.
        backend
                .answer("/", "[]")
                .answer("/api/healthplan/IContacter/GetContacterList?appuserid=1&page=1&",
                        "[{\"id\":4,\"name\":\"张三\",\"pic\":\"\",\"IsImportant\":0},"
                                + "{\"id\":5,\"name\":\"李四\",\"pic\":\"/upload/5.png\",\"IsImportant\":1}]");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Waits until the list exists and is attached, the view with id icv_topView is gone, and the
     * adapter holds exactly the given count, so the list returned is the one the tapped button
     * brought up.
     */
    private PullToRefreshListView open(int button, final int rows) throws Exception {
        activity.findViewById(button).performClick();
        idleUntil(() -> {
            PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
            return list != null && list.getParent() != null && activity.findViewById(R.id.icv_topView) == null && rows(list) == rows;
        });
        return (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
    }

    @Test
    public void listsAllOrOnlyImportantContactsAndATapOpensTheNotesAboutThatOne() throws Exception {
        PullToRefreshListView list = open(R.id.BtnContacts, 2);
        View first = row(list.getRefreshableView(), 0);
        assertEquals("张三", text(first, R.id.txtName));
        // An empty pic falls back to the profileicon drawable, and IsImportant 0 leaves imgMark
        // with no drawable at all.
        assertEquals(R.drawable.profileicon, imageOf(first, R.id.imgUser));
        assertNull(((ImageView) first.findViewById(R.id.imgMark)).getDrawable());
        assertEquals(R.drawable.contacter_im, imageOf(row(list.getRefreshableView(), 1), R.id.imgMark));

        list = open(R.id.BtnImportant, 1);
        assertEquals("李四", text(row(list.getRefreshableView(), 0), R.id.txtName));
        // Tapping 李四 must start NoteListActivity in ShowType 2, with the contact id 5 as a string
        // in ShowField and the name in ShowField2.
        TestBackend.tapRow(list, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("ShowType", 0));
        assertEquals("5", intent.getStringExtra("ShowField"));
        assertEquals("李四", intent.getStringExtra("ShowField2"));
    }

    @Test
    public void aFailedLoadEndsTheRefresh() throws Exception {
        // This 500 for the whole contacter path is registered after setUp's more specific answer,
        // and the test relies on the later answer taking precedence.
        backend.answer("/api/healthplan/IContacter/", 500, "");
        final PullToRefreshListView list = open(R.id.BtnContacts, 0);
        // Waiting for a recorded contacter request before checking isRefreshing keeps the check
        // from passing before the load has started.
        idleUntil(() -> !backend.requestsTo("Contacter").isEmpty() && !list.isRefreshing());
    }
}

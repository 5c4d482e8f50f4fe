/*
 * Tests the note list activity against canned JSON notes. note builds one note object, and daysAgo
 * gives dates that fall into different date bands. open starts the activity with the ShowType,
 * ShowField and ShowField2 extras and idles until the list shows the expected number of rows.
 * ShowType 0, 1 and 2 select the all-notes, by-type and by-contact requests, each checked against
 * its exact query. A separate test pins getGapCount to whole calendar days.
 */
package com.zenvolix.mypharmacy.Notes;

import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.imageOf;
import static com.zenvolix.mypharmacy.TestBackend.row;
import static com.zenvolix.mypharmacy.TestBackend.rows;
import static com.zenvolix.mypharmacy.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.TestBackend;
import com.zenvolix.mypharmacy.WebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NoteListActivityTest {
    @Rule
    public final TestBackend backend = new TestBackend();

    @Before
    public void setUp() throws Exception {
        // Every test starts from an empty-array answer at the root path and registers its own list
        // answers after it.
        backend.answer("/", "[]");
    }

    /**
     * Dates count back from the moment the test runs, so the expected labels are built with the
     * same formats at run time rather than being fixed strings.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /**
     * recorddate uses yyyy-M-d with no zero padding, and textrecordpic holds picture paths joined
     * by a pipe.
     */
    private static String note(int id, Date date, String pics, String voice) {
        return String.format("{\"id\":%d,\"title\":\"日志%d\",\"recorddate\":\"%s\",\"notetype\":\"用药\",\"textrecord\":\"备注%d\",\"textrecordpic\":\"%s\",\"voicerecord\":\"%s\"}",
                id, id, new SimpleDateFormat("yyyy-M-d").format(date), id, pics, voice);
    }

    private NoteListActivity open(int showType, String field, String field2, final int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteListActivity.class)
                .putExtra("ShowType", showType).putExtra("ShowField", field).putExtra("ShowField2", field2);
        final NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class, intent).setup().get();
        idleUntil(() -> rows(list(activity)) == rows);
        return activity;
    }

    private static PullToRefreshListView list(NoteListActivity activity) {
        return (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
    }

    @Test
    public void listsAllNotesWithDateBandsPictureAndVoiceAndOpensATappedOne() throws Exception {
        // The expected formats show the three bands: a note 3 days old is labelled by month and
        // day, one 100 days old by year and month, and one 400 days old by the year alone.
        Date recent = daysAgo(3), thisYear = daysAgo(100), older = daysAgo(400);
        backend.answer("/api/healthplan/INote/GetNotesList?appuserid=1&page=1&size=10", "["
                + note(1, recent, "/upload/1a.png|/upload/1b.png", "/upload/1.mp4") + ","
                + note(2, thisYear, "", "") + "," + note(3, older, "", "") + "]");
        NoteListActivity activity = open(0, null, null, 3);

        View first = row(list(activity).getRefreshableView(), 0);
        assertEquals(new SimpleDateFormat("M月d日").format(recent), text(first, R.id.txtDate));
        assertEquals("日志1", text(first, R.id.txtTitle));
        assertEquals(new SimpleDateFormat("yyyy-M-d").format(recent) + " 用药", text(first, R.id.txtType));
        assertEquals("备注1", text(first, R.id.txtComment));
        // Only the first note has a voice path, so its voice icon is VISIBLE while the second
        // note's is INVISIBLE and still keeps its space.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgVoice).getVisibility());
        assertEquals(R.drawable.voice, imageOf(first, R.id.imgVoice));
        View second = row(list(activity).getRefreshableView(), 1);
        assertEquals(new SimpleDateFormat("yyyy年M月").format(thisYear), text(second, R.id.txtDate));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.imgVoice).getVisibility());
        // A note with no pictures shows the appicon_square placeholder.
        assertEquals(R.drawable.appicon_square, imageOf(second, R.id.imgCommentPic));
        assertEquals(new SimpleDateFormat("yyyy年").format(older), text(row(list(activity).getRefreshableView(), 2), R.id.txtDate));

        // Tapping a row opens the note's details page on the same server, with the note id in the
        // path and the note title as the page title.
        TestBackend.tapRow(list(activity), 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("日志2", intent.getStringExtra("page_title"));
        assertEquals("http://localhost:" + backend.server.getPort() + "/HPNote/Details/2", intent.getStringExtra("page_url"));
    }

    @Test
    public void byTypeAndByContactEachAskForTheirOwnList() throws Exception {
        // The note type is sent in the query percent-encoded as UTF-8.
        backend.answer("/api/healthplan/INote/GetNotesListByType?appuserid=1&notetype=%E7%94%A8%E8%8D%AF&page=1&size=10", "[" + note(1, daysAgo(1), "", "") + "]");
        NoteListActivity byType = open(1, "用药", null, 1);
        // By type, the bracketed page title uses ShowField; by contact it uses ShowField2, so the
        // name appears rather than the id.
        assertEquals("日志列表 [ 用药 ]", text(byType.getWindow().getDecorView(), R.id.txtPageTitle));

        backend.answer("/api/healthplan/INote/GetNotesListByContacter?appuserid=1&contacterid=5&page=1&size=10",
                "[" + note(2, daysAgo(1), "", "") + "," + note(3, daysAgo(1), "", "") + "]");
        NoteListActivity byContact = open(2, "5", "李四", 2);
        assertEquals("日志列表 [ 李四 ]", text(byContact.getWindow().getDecorView(), R.id.txtPageTitle));
    }

    @Test
    public void aFailedLoadEndsTheRefresh() throws Exception {
        // This 500 at the root path replaces setUp's empty-array answer, so the list request
        // fails.
        backend.answer("/", 500, "");
        final NoteListActivity activity = open(0, null, null, 0);
        // Waiting for a recorded notes request before checking isRefreshing keeps the check from
        // passing before the load has started.
        idleUntil(() -> !backend.requestsTo("Notes").isEmpty() && !list(activity).isRefreshing());
    }

    @Test
    public void gapCountCountsCalendarDaysNotHours() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // 00:10 and 23:50 on the same day are almost a full day apart yet give 0, while 20 minutes
        // across midnight give 1.
        assertEquals(0, NoteListActivity.getGapCount(format.parse("2026-03-01 00:10"), format.parse("2026-03-01 23:50")));
        assertEquals(1, NoteListActivity.getGapCount(format.parse("2026-03-01 23:50"), format.parse("2026-03-02 00:10")));
        // 2025-12-18 to 2026-12-18 is 365 days, so the next date gives 366, even though its later
        // time of day is earlier.
        assertEquals(366, NoteListActivity.getGapCount(format.parse("2025-12-18 12:00"), format.parse("2026-12-19 08:00")));
    }
}

/*
 * Tests today's medicine reminders in MainActivity, which asks the TODAY path with the current
 * date appended. open clicks the reminder button and waits until the no-data panel exists and a
 * TODAY request has been recorded, then until the list stops refreshing. The tests cover a served
 * list, an empty list shown through the no-data panel, and a failed load that still ends the
 * refresh.
 */
package com.zenvolix.mypharmacy.Reminder;

import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.row;
import static com.zenvolix.mypharmacy.TestBackend.rows;
import static com.zenvolix.mypharmacy.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenvolix.mypharmacy.MainActivity;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.TestBackend;
import com.zenvolix.mypharmacy.WebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReminderTodayFragmentTest {
    /**
     * The date is not part of this prefix; a test that serves data appends the formatted date when
     * registering its answer.
     */
    private static final String TODAY = "/api/MyPharmacy/IUseMedicine/GetUseMedicineByUserDate?UserID=1&ShowDate=";
    @Rule
    public final TestBackend backend = new TestBackend();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend.answer("/", "[]");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private PullToRefreshListView open() throws Exception {
        activity.findViewById(R.id.BtnReminder).performClick();
        // Waiting for a recorded request first keeps the refresh check below from passing before
        // the load has started.
        idleUntil(() -> activity.findViewById(R.id.layoutNoData) != null && !backend.requestsTo(TODAY).isEmpty());
        final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
        idleUntil(() -> !list.isRefreshing());
        return list;
    }

    @Test
    public void listsTodaysMedicinesWithTheirTimesAndOpensATappedOne() throws Exception {
        // Formatted as yyyy-MM-dd so the answer matches this run's request.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The first medicine repeats twice, with Time1 and Time2; the second repeats once and has
        // only Time1, all as date-time strings for today.
        backend.answer(TODAY + today, "[{\"MedUser\":\"妈妈\",\"Medname\":\"阿司匹林\",\"RepeatTimes\":2,"
                + "\"Time1\":\"" + today + "T08:00:00\",\"Time2\":\"" + today + "T20:30:00\"},"
                + "{\"MedUser\":\"我\",\"Medname\":\"维生素C\",\"RepeatTimes\":1,\"Time1\":\"" + today + "T12:00:00\"}]");
        PullToRefreshListView list = open();

        assertEquals(2, rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutNoData).getVisibility());
        View first = row(list.getRefreshableView(), 0);
        assertEquals("妈妈", text(first, R.id.txtMedUser));
        assertEquals("阿司匹林", text(first, R.id.txtMedname));
        // Only the HH:mm of each time is shown, each followed by a space: 08:00 and 20:30 give
        // "08:00 20:30 ".
        assertEquals("08:00 20:30 ", text(first, R.id.txtUseTime));
        assertEquals("每日重复2次", text(first, R.id.txtRepeatTimes));

        TestBackend.tapRow(list, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("维生素C", intent.getStringExtra("page_title"));
        // Tapping a row opens the medicine details by name on the same server, with the name
        // percent-encoded as UTF-8.
        assertEquals("http://localhost:" + backend.server.getPort() + "/MYMedicine/DetailsByName?name=%E7%BB%B4%E7%94%9F%E7%B4%A0C", intent.getStringExtra("page_url"));
    }

    @Test
    public void noMedicinesTodayShowsTheNoDataPanel() throws Exception {
        // With only setUp's empty array served, the list has no rows and the no-data panel is
        // VISIBLE.
        PullToRefreshListView list = open();
        assertEquals(0, rows(list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoData).getVisibility());
    }

    @Test
    public void aFailedLoadEndsTheRefresh() throws Exception {
        backend.answer(TODAY, 500, "");
        // open's final wait is the whole check: after the 500 the refresh must still end.
        open();
    }
}

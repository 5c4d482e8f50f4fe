package com.zenvolix.mypharmacy;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start with Robolectric as its host: starts MainActivity with the app's own settings, runs the main
 * looper until health news has loaded from the backend, and prints what that screen shows. Not a test:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
        ViewGroup slides = (ViewGroup) activity.findViewById(R.id.icv_topView);
        final ViewPager pager = (ViewPager) slides.getChildAt(0);
        TextView slideTitle = (TextView) ((ViewGroup) slides.getChildAt(1)).getChildAt(0);

        try {
            TestBackend.idleUntil(() -> TestBackend.rows(list) > 0 && pager.getAdapter() != null);
        } catch (AssertionError timedOut) {
            throw new AssertionError("Nothing loaded from the backend at http://"
                    + ((MyApplication) activity.getApplication()).getServerURL() + "; is it running?");
        }

        System.out.println("Health news, slides:");
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            System.out.println("  " + slideTitle.getText());
        }
        System.out.println("Health news, articles:");
        for (int i = 0; i < TestBackend.rows(list); i++) {
            View row = TestBackend.row(list.getRefreshableView(), i);
            System.out.println("  " + TestBackend.text(row, R.id.txtTitle) + " - " + TestBackend.text(row, R.id.txtDescription));
        }
    }
}

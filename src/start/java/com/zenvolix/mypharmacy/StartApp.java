package com.zenvolix.mypharmacy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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
        PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
        ListAdapter rows = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        ViewGroup slides = (ViewGroup) activity.findViewById(R.id.icv_topView);
        ViewPager pager = (ViewPager) slides.getChildAt(0);
        TextView slideTitle = (TextView) ((ViewGroup) slides.getChildAt(1)).getChildAt(0);

        for (long end = System.currentTimeMillis() + 15000; rows.getCount() == 0 || pager.getAdapter() == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nothing loaded from the backend at http://"
                        + ((MyApplication) activity.getApplication()).getServerURL() + "; is it running?");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("Health news, slides:");
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            System.out.println("  " + slideTitle.getText());
        }
        System.out.println("Health news, articles:");
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list.getRefreshableView());
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtTitle)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.txtDescription)).getText());
        }
    }
}

/*
 * Robolectric tests for the news screen that MainActivity opens first, fed canned article lists by
 * TestBackend. Setup answers article pages 1 to 3 (two, one and no articles, ten per page) and a
 * five-item list of three articles, two with covers, that fills the slides. The tests check row
 * contents, paging on pull-up, the URLs that tapped rows and slides open, slide order and titles,
 * and how an empty or failed page is handled.
 */
package com.zenvolix.mypharmacy.News;

import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.imageOf;
import static com.zenvolix.mypharmacy.TestBackend.rows;
import static com.zenvolix.mypharmacy.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenvolix.mypharmacy.ImageCycleView;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewsOthersFragmentTest {
    /**
     * The category value is given already percent-encoded; the answers differ only in the page and
     * size that follow.
     */
    private static final String LIST = "/api/mypharmacy/IArticle/GetArticlesByCategory?typeid=1&category=%E5%85%A8%E9%83%A8&page=";
    @Rule
    public final TestBackend backend = new TestBackend();
    private MainActivity activity;
    private PullToRefreshListView list;

    /**
     * id sets the title 文章<id> and the summary 摘要<id>; recommend and hot are 0 or 1 flags, and an
     * empty cover leaves the app icon in the row.
     */
    private static String article(int id, String cover, int recommend, int hot) {
        return String.format("{\"id\":%d,\"title\":\"文章%d\",\"summary\":\"摘要%d\",\"cover_pic\":\"%s\",\"is_recommend\":%d,\"is_hot\":%d}",
                id, id, id, cover, recommend, hot);
    }

    @Before
    public void setUp() throws Exception {
        backend
                .answer(LIST + "1&size=10", "[" + article(1, "", 1, 0) + "," + article(2, "/upload/2.png", 0, 1) + "]")
                .answer(LIST + "2&size=10", "[" + article(3, "", 0, 0) + "]")
                .answer(LIST + "3&size=10", "[]")
                .answer(LIST + "1&size=5", "[" + article(11, "/upload/11.png", 0, 0) + "," + article(12, "", 0, 0) + ","
                        + article(13, "/upload/13.png", 0, 0) + "]");
        activity = Robolectric.setupActivity(MainActivity.class);
        list = (PullToRefreshListView) activity.findViewById(R.id.ListViewer);
        idleUntil(() -> rows(list) == 2);
    }

    /**
     * Consumes the next started intent, checks that it targets WebViewActivity, and returns its
     * page_url extra.
     */
    private String openedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("page_url");
    }

    @Test
    public void loadsPagesAndSlidesAndOpensTappedArticles() throws Exception {
        View first = TestBackend.row(list.getRefreshableView(), 0);
        assertEquals("文章1", text(first, R.id.txtTitle));
        assertEquals("摘要1", text(first, R.id.txtDescription));
        // Article 1 has no cover, so its row falls back to the app icon, and its recommend flag
        // picks the recommend mark; article 2 is the hot one.
        assertEquals(R.drawable.appicon_square, imageOf(first, R.id.imgCover));
        assertEquals(R.drawable.news_recommend, imageOf(first, R.id.imgMark));
        View second = TestBackend.row(list.getRefreshableView(), 1);
        assertEquals(R.drawable.news_hot, imageOf(second, R.id.imgMark));

        TestBackend.pullUp(list);
        // Pulling up asks for page 2, whose single article makes three rows.
        idleUntil(() -> rows(list) == 3);
        TestBackend.tapRow(list, 0);
        assertEquals("http://localhost:" + backend.server.getPort() + "/MYArticle/Details/1", openedUrl());
        TestBackend.tapRow(list, 2);
        assertEquals("http://localhost:" + backend.server.getPort() + "/MYArticle/Details/3", openedUrl());

        // two ads have a cover: page 0 shows the last of them (13), page 1 the first (11)
        ImageCycleView slides = (ImageCycleView) activity.findViewById(R.id.icv_topView);
        final ViewPager pager = (ViewPager) slides.getChildAt(0);
        // The slide list comes from its own request, so the wait also needs both pages added as
        // pager children.
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View page = pager.getChildAt(i);
            // Pager children need not follow adapter order, so each page's position is read from
            // its layout params through reflection.
            int position = ReflectionHelpers.getField(page.getLayoutParams(), "position");
            page.performClick();
            assertEquals(true, openedUrl().endsWith(position == 0 ? "/Details/13" : "/Details/11"));
        }
        TextView title = (TextView) ((ViewGroup) slides.getChildAt(1)).getChildAt(0);
        // Page 0 is current after loading, so the title shows article 13; setCurrentItem fires the
        // page listener, and the title moves to 11.
        assertEquals("文章13", title.getText().toString());
        pager.setCurrentItem(1, false);
        assertEquals("文章11", title.getText().toString());
    }

    @Test
    public void aTappedArticleOpensTheWebPageWithItsTitleAndUrl() {
        TestBackend.tapRow(list, 1);
        // The activity is built from the exact intent the tap started, so this checks that the
        // extras reach the title view and the WebView.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("文章2", text(page.getWindow().getDecorView(), R.id.txtPageTitle));
        assertEquals("http://localhost:" + backend.server.getPort() + "/MYArticle/Details/2",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyNextPageKeepsThePage() throws Exception {
        TestBackend.pullUp(list);
        idleUntil(() -> rows(list) == 3);
        TestBackend.pullUp(list);
        idleUntil(() -> !list.isRefreshing());
        TestBackend.pullUp(list);
        // Page 3 is empty, so the next pull asks for page 3 again; two such requests with still
        // three rows show that the empty page added nothing and did not advance paging.
        idleUntil(() -> backend.requestsTo("page=3&size=10").size() == 2 && !list.isRefreshing());
        assertEquals(3, rows(list));
    }

    @Test
    public void aFailedPageEndsTheRefreshAndIsAskedForAgain() throws Exception {
        // Re-registers page 2 with status 500, so the first pull fails; the test passes once the
        // refresh ends and a second pull requests page 2 again.
        backend.answer(LIST + "2&size=10", 500, "");
        TestBackend.pullUp(list);
        idleUntil(() -> !list.isRefreshing());
        TestBackend.pullUp(list);
        idleUntil(() -> backend.requestsTo("page=2&size=10").size() == 2 && !list.isRefreshing());
    }
}

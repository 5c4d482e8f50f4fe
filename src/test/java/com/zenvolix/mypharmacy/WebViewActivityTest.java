package com.zenvolix.mypharmacy;

import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().answer("/", "[]").answer("/api/mypharmacy/IArticle/GetArticlesByCategory",
                "[{\"id\":42,\"title\":\"冬季养生\",\"summary\":\"\",\"cover_pic\":\"\",\"is_recommend\":0,\"is_hot\":0}]");
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void aTappedArticleOpensWithItsTitleAndPage() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.ListViewer);
        idleUntil(() -> rows(list) == 1);
        TestBackend.tapRow(list, 0);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("冬季养生", TestBackend.text(page.getWindow().getDecorView(), R.id.txtPageTitle));
        assertEquals("http://localhost:" + backend.server.getPort() + "/MYArticle/Details/42",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}

package com.zenvolix.mypharmacy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A MockWebServer, set as the app's backend for each test, that answers by path prefix and records what the app asked. */
public class TestBackend extends Dispatcher implements TestRule {
    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());
    private final Map<String, MockResponse> answers = Collections.synchronizedMap(new LinkedHashMap<String, MockResponse>());

    @Override
    public Statement apply(final Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                server.setDispatcher(TestBackend.this);
                server.start();
                String host = "localhost:" + server.getPort();
                RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                        .putString("ServerURL", host).putString("UploadURL", host).commit();
                try {
                    test.evaluate();
                } finally {
                    server.shutdown();
                }
            }
        };
    }

    /** Answers requests whose path starts with pathPrefix (query included, case ignored); the latest answer set wins. */
    public TestBackend answer(String pathPrefix, int code, String body) {
        answers.remove(pathPrefix.toLowerCase());
        answers.put(pathPrefix.toLowerCase(), new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    public TestBackend answer(String pathPrefix, String body) {
        return answer(pathPrefix, 200, body);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath().toLowerCase();
        MockResponse found = new MockResponse().setResponseCode(404);
        synchronized (answers) {
            for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                if (path.startsWith(answer.getKey())) {
                    found = answer.getValue();
                }
            }
        }
        return found;
    }

    /** The requests so far whose path contains part. */
    public List<RecordedRequest> requestsTo(String part) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (request.getPath().toLowerCase().contains(part.toLowerCase())) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** Runs the main looper (its clock too) until done is true, as the app's handlers get OkHttp's answers. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The view of row index (the pull-to-refresh header aside), as the list's adapter makes it. */
    public static View row(ListView list, int index) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter.getView(index, null, list);
    }

    public static int rows(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** Taps row index, which the list shows after its loading header. */
    public static void tapRow(PullToRefreshListView list, int index) {
        list.getRefreshableView().performItemClick(null, index + 1, 0);
    }

    /** What a pull up to the list's end does: the list refreshes from its end. */
    @SuppressWarnings("unchecked")
    public static void pullUp(PullToRefreshListView list) {
        ReflectionHelpers.setField(list, "mCurrentMode", PullToRefreshBase.Mode.PULL_FROM_END);
        ReflectionHelpers.setField(list, "mState", PullToRefreshBase.State.REFRESHING);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) ReflectionHelpers.getField(list, "mOnRefreshListener2")).onPullUpToRefresh(list);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable resource that the image view id shows. */
    public static int imageOf(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

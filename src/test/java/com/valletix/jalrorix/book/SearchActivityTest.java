/*
 * Tests SearchActivity against a mock server fed with queued responses: a search started by the
 * intent's scanned code, text searches typed into the toolbar's field, a failed search, and paging
 * through the pull-up listener. Responses are used in order, so each test enqueues the next answer
 * just before the action that requests it and reads that request back with takeRequest.
 */
package com.valletix.jalrorix.book;

import static com.valletix.jalrorix.book.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorix.util.http.HttpClientHolder;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.valletix.jalrorix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jalrorix.booksdk.BookManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The store's search, opened as the grade list opens it after a scan, then searched by text. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        ShelfTestSupport.configure(app, server);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /**
     * Builds one section whose items carry the given ids, titles "Book <id>" and a grade; only the
     * first item has no leading comma.
     */
    static String sections(String... ids) {
        StringBuilder items = new StringBuilder();
        for (String id : ids) {
            items.append(items.length() == 0 ? "" : ",").append("{\"bookid\":\"").append(id)
                    .append("\",\"bookname\":\"Book ").append(id).append("\",\"grade\":\"一年级\"}");
        }
        return "{\"sections\":[{\"sectionname\":\"人教版\",\"section\":[{\"item\":[" + items + "]}]}]}";
    }

    @Test
    public void searchesByCodeThenByText() throws Exception {
        server.enqueue(new MockResponse().setBody(sections("s1", "s2")));
        // A query with type 2 makes the opening search a code search, sent to search_scnamicode
        // with the query as the code.
        Intent intent = new Intent(app, SearchActivity.class).putExtra("booktype", 0).putExtra("query", "9787107")
                .putExtra("type", 2).putExtra("hot_search", "英语");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("/api/app/search_scnamicode?scnamicode=9787107", server.takeRequest().getPath());
        // Paging is off after the code search and on after a text search.
        assertFalse(((SwipyRefreshLayout) activity.findViewById(R.id.swipyrefreshlayout)).isEnabled());
        // Search results are stored in BookManager, so s2 can be found afterwards.
        assertNotNull(BookManager.getInstance().findBook(app, "s2"));

        server.enqueue(new MockResponse().setBody(sections("s3")));
        EditText search = findEdit(activity.findViewById(R.id.toolbar));
        search.setText("英语");
        // The IME search action starts a text search: the typed words go out URL-encoded as UTF-8,
        // with the intent's booktype 0 and page 1.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("/api/app/search_textbooks?key_words=%E8%8B%B1%E8%AF%AD&booktype=0&cur_page=1", server.takeRequest().getPath());
        assertTrue(((SwipyRefreshLayout) activity.findViewById(R.id.swipyrefreshlayout)).isEnabled());

        server.enqueue(new MockResponse().setResponseCode(500));
        search.setText("数学");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final TextView empty = activity.findViewById(R.id.empty_view);
        // A 500 empties the list, shows the empty view and a toast.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("加载失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    /** A next page that failed to load is asked for again on the next pull-up, not skipped. */
    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        server.enqueue(new MockResponse().setBody(sections("s1")));
        // With only a query, the opening search is a text search for page 1.
        Intent intent = new Intent(app, SearchActivity.class).putExtra("query", "英语");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        server.takeRequest();
        // The pull listener is read from SwipyRefreshLayout's private field so the test can call
        // it directly in place of a drag.
        java.lang.reflect.Field field = SwipyRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipyRefreshLayout.OnRefreshListener pull = (SwipyRefreshLayout.OnRefreshListener)
                field.get(activity.findViewById(R.id.swipyrefreshlayout));

        server.enqueue(new MockResponse().setResponseCode(500));
        // BOTTOM asks for the next page; after page 1 that is page 2.
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> "加载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // The failed request was for page 2, and the retry below asks for page 2 again, appending
        // s2 after s1.
        assertTrue(server.takeRequest().getPath().endsWith("&cur_page=2"));

        server.enqueue(new MockResponse().setBody(sections("s2")));
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(server.takeRequest().getPath().endsWith("&cur_page=2"));
    }

    /**
     * Depth-first walk returning the first EditText under the view, or null if there is none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

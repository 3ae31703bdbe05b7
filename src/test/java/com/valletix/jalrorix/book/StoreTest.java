/*
 * Drives the store screens under Robolectric against a MockWebServer whose dispatcher answers one
 * grade-list path and one book-list path and returns 404 for anything else. setUp starts the
 * server, calls AppStartTest.restart and then ShelfTestSupport.configure, which points the app and
 * the book reader at the server. The one test never lets a screen launch the next itself. It takes
 * the intent each screen started, builds the next activity from it, waits for that screen's
 * progress view to go, and compares the row texts the texts helper collects. tearDown clears the
 * base-URL system property, so no later test sees this server's address.
 */
package com.valletix.jalrorix.book;

import static com.valletix.jalrorix.book.ShelfTestSupport.laidOut;
import static com.valletix.jalrorix.book.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.AppStartTest;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.web.BaseWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jalrorix.booksdk.BookManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The store, from the grade list the page's "tape" command opens, through a publisher to its books. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // Matching is on the whole path including its query string, so only vdir=g1&page=1 gets
        // books; the first grade item in the grade-list body carries path g1 and page 1.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/api/app/tape/gradeList/schoolbook")) {
                    // Two publishers, pep and fltrp, with fltrp listed under recommend. The first
                    // grade names both, pep first, yet the publisher assertion below expects
                    // fltrp's title 外研版 ahead of pep's 人教版. The second section's only grade names
                    // just pep.
                    return new MockResponse().setBody("{\"banner_image\":{\"text\":\"春季新书\"},\"serch_hotwords\":[\"英语\"],"
                            + "\"publisher\":{\"pep\":{\"title\":\"人教版\",\"subtitle\":\"PEP\"},\"fltrp\":{\"title\":\"外研版\",\"subtitle\":\"FLTRP\"}},"
                            + "\"recommend\":{\"publisher\":[\"fltrp\"]},\"sections\":["
                            + "{\"sectionname\":\"小学\",\"section\":[{\"item\":[{\"itemname\":\"一年级\",\"path\":\"g1\",\"page\":\"1\",\"publisher\":[\"pep\",\"fltrp\"]}]}]},"
                            + "{\"sectionname\":\"初中\",\"section\":[{\"item\":[{\"itemname\":\"七年级\",\"path\":\"g7\",\"page\":\"1\",\"publisher\":[\"pep\"]}]}]}]}");
                }
                if (path.equals("/api/app/tape/bookList?vdir=g1&page=1")) {
                    // Two sections, one holding k1 and the other k2 and k3; only the 外研版 section
                    // is shown later, while k1 is checked for in the book store.
                    return new MockResponse().setBody("{\"sections\":["
                            + "{\"sectionname\":\"人教版\",\"section\":[{\"item\":[{\"bookid\":\"k1\",\"bookname\":\"人教一上\"}]}]},"
                            + "{\"sectionname\":\"外研版\",\"section\":[{\"item\":[{\"bookid\":\"k2\",\"bookname\":\"外研一上\"},{\"bookid\":\"k3\",\"bookname\":\"外研一下\"}]}]}]}");
                }
                // Every other request, including any load of the book page, gets a 404; the test
                // checks only the intent that opens the page, never what it loads.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        AppStartTest.restart(app);
        ShelfTestSupport.configure(app, server);
    }

    @After
    public void tearDown() throws Exception {
        // configure sets this property process-wide, so it must be cleared here or the next test
        // would start with a dead server's address.
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** The texts of a list's rows, one entry per row (its first text, "" for none). */
    private static List<String> texts(RecyclerView list, int... ids) {
        // The list must be measured and laid out before RecyclerView creates child rows; only the
        // rows created by then are read, so the 4000-pixel height bounds how many come back.
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = "";
            for (int id : ids) {
                View view = list.getChildAt(i).findViewById(id);
                // Ids are tried in the order given and a hidden or missing view is skipped. A row
                // where none of them is a visible TextView yields "", as the third grade row does.
                if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                    text = ((TextView) view).getText().toString();
                    break;
                }
            }
            rows.add(text);
        }
        return rows;
    }

    @Test
    public void gradeThenPublisherThenItsBooks() throws Exception {
        // The dispatcher's only grade-list path ends in schoolbook, so this type extra is what
        // gets the screen a response.
        Intent intent = new Intent(app, GradeListActivity.class).putExtra("type", "schoolbook");
        Activity grades = Robolectric.buildActivity(GradeListActivity.class, intent).setup().get();
        final RecyclerView gradeList = grades.findViewById(R.id.recyclerview);
        // waitFor idles the main looper between polls, so the response handled off the main thread
        // can post its results and hide the progress view.
        waitFor(() -> grades.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Rows in order: banner text, section header, a row with none of the three texts visible,
        // section header, grade name.
        assertEquals("[春季新书, 小学, , 初中, 七年级]", texts(gradeList, R.id.grade_banner_text, R.id.section_name, R.id.grade_name).toString());
        assertEquals("英语", ((TextView) grades.findViewById(R.id.search_text)).getText().toString());

        // Laid out again so that child 2, the textless row, exists for the click;
        // getNextStartedActivity returns the intent without Robolectric launching anything.
        laidOut(gradeList).getChildAt(2).performClick();
        Intent publisherIntent = shadowOf(grades).getNextStartedActivity();
        assertEquals(PublisherActivity.class.getName(), publisherIntent.getComponent().getClassName());
        Activity publishers = Robolectric.buildActivity(PublisherActivity.class, publisherIntent).setup().get();
        RecyclerView publisherList = ShelfTestSupport.content(publishers);
        // The third row has no visible publisher_name, so it contributes "".
        assertEquals("[外研版, 人教版, ]", texts(publisherList, R.id.publisher_name).toString());

        // Row 0 is fltrp's row, which is why the started intent carries 外研版 as its section.
        laidOut(publisherList).getChildAt(0).performClick();
        Intent booksIntent = shadowOf(publishers).getNextStartedActivity();
        assertEquals("外研版", booksIntent.getStringExtra("section"));
        BookListActivity2 books = Robolectric.buildActivity(BookListActivity2.class, booksIntent).setup().get();
        final RecyclerView bookList = books.findViewById(R.id.recyclerview);
        waitFor(() -> books.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // Only the chosen section's header and its two books show, though the response held both
        // sections.
        assertEquals("[外研版, 外研一上, 外研一下]", texts(bookList, R.id.section_name, R.id.book_title).toString());
        // k1 belongs to the unshown section, yet findBook still finds it, so the screen saves
        // books from the whole response.
        assertTrue(BookManager.getInstance().findBook(app, "k1") != null);

        // Row 1 is k2 because row 0 is the section header. The page opens only after further work,
        // hence the polling, and the one-element array carries the intent out of the lambda
        // because captured locals must be effectively final.
        laidOut(bookList).getChildAt(1).performClick();
        final Intent[] page = new Intent[1];
        waitFor(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(BaseWebViewActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals("k2", page[0].getStringExtra("bookId"));
        // startsWith lets more query parameters follow bookid; the URL itself is the failure
        // message.
        assertTrue(page[0].getStringExtra("url"), page[0].getStringExtra("url").startsWith(server.url("/book?bookid=k2").toString()));

        grades.findViewById(R.id.search_text).performClick();
        Intent search = shadowOf(grades).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen gets book type 0 and the first hot word from the grade-list body.
        assertEquals(0, search.getIntExtra("booktype", -1));
        assertEquals("英语", search.getStringExtra("hot_search"));

        // a scanned barcode searches for its number
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // With CAMERA already granted, the click starts the scanner at once instead of asking for
        // the permission.
        grades.findViewById(R.id.scanner).performClick();
        Intent scan = shadowOf(grades).getNextStartedActivity();
        // receiveResult hands back an EAN_13 scan result to the grade screen as if the scanner had
        // returned it.
        shadowOf(grades).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "9787107").putExtra("result_format", "EAN_13"));
        // The scanned number becomes the query of the search the grade screen starts next.
        assertEquals("9787107", shadowOf(grades).getNextStartedActivity().getStringExtra("query"));
    }
}

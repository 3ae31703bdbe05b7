/*
 * Checks BookManager's stored book records, its signed and cached book-info request, the demo book
 * from the assets, and the first build of its database when two threads reach it at once. The
 * book-info call goes to a MockWebServer set up through BookTestSupport.configure, and the demo
 * book opens ClickReadActivity from an Intent captured from a bare caller activity.
 */
package jalrorix.booksdk;

import static jalrorix.booksdk.BookTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.jalrorix.util.FileNameUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jalrorix.booksdk.bean.Book2;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class BookManagerTest {
    private Application app;
    private MockWebServer server;
    private BookManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        BookTestSupport.configure(app, server);
        manager = BookManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A bean with ids and a name only, its download field left at the default; publishId may be
     * null.
     */
    private static Book2 book(String id, String publishId) {
        Book2 book = new Book2();
        book.bookid = id;
        book.publish_bookid = publishId;
        book.bookname = "Book " + id;
        return book;
    }

    @Test
    public void bookRecordsKeepTheirDownloadMark() {
        // findBook finds b1 by its publish id here, and by its book id further down.
        manager.saveBooks(app, Arrays.asList(book("b1", "p1"), book("b2", null)));
        Book2 found = manager.findBook(app, "p1");
        assertEquals("b1", found.bookid);
        found.download = 1;
        manager.updateBook(app, found);

        // the server's list again: rows are replaced, the mark stays
        manager.saveBooks(app, Arrays.asList(book("b1", "p1"), book("b2", null)));
        // Two rows, not four, so the second saveBooks replaced the rows; the download mark set
        // before it survives, and saveBook's rename below keeps it as well.
        assertEquals(2, manager.loadAllBooks(app).size());
        assertEquals("b1", manager.loadBooksByDownload(app, 1).get(0).bookid);
        Book2 renamed = book("b1", "p1");
        renamed.bookname = "New name";
        manager.saveBook(app, renamed);
        assertEquals("New name", manager.findBook(app, "b1").bookname);
        assertEquals(1, manager.findBook(app, "b1").download);
        // An unknown id gives null.
        assertNull(manager.findBook(app, "b9"));
    }

    @Test
    public void bookInfoComesSignedFromTheServerAndStaysCached() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"sections\":[{\"sectionname\":\"s\",\"section\":[{\"itemname\":\"i\","
                + "\"item\":[{\"bookid\":\"b3\",\"bookname\":\"Three\",\"catalogueurl\":\"http://c/b3.zip\"}]}]}]}"));
        // fetchBookItem digs the single item out of the sections, section and item nesting.
        assertEquals("Three", manager.fetchBookItem(app, "b3").bookname);
        // The sign is the MD5 of the appid and bookid query with the secret appended directly, no
        // separator; the path shows the query order bookid, appid, sign.
        String sign = FileNameUtils.md5("appid=" + BookTestSupport.APP_ID + "&bookid=b3" + BookTestSupport.SECRET);
        assertEquals("/api/app/bookurl?bookid=b3&appid=app1&sign=" + sign, server.takeRequest().getPath());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the second call has to be answered from the cache, so the server
        // still counts one request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("http://c/b3.zip", manager.fetchBookItem(app, "b3").catalogueurl);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void demoBookOpensFromTheAssets() throws Exception {
        assertEquals("tape1a_0", manager.loadDemoBook(app).bookid);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        manager.openDemoBook(caller);
        ActivityController<ClickReadActivity> controller = Robolectric.buildActivity(ClickReadActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        ClickReadActivity reader = controller.get();
        final TextView pageNumber = reader.findViewById(R.id.page_number_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1/2".equals(pageNumber.getText().toString());
            }
        });
        assertEquals(2, manager.loadBookJson("tape1a_0").bookaudio.bookitem.size());
        controller.pause().stop().destroy();
    }

    /** The service's INIT_BOOK and the shelf both start with the downloaded books; on first use they come together. */
    @Test
    public void firstUseFromTwoThreadsBuildsTheDatabaseOnce() throws Exception {
        // another connection holds the write lock, so that both readers get as far as creating the tables
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jalrorix_books.db"), null);
        // The write lock stays held until endTransaction below, which only runs once both threads
        // are seen stuck.
        other.beginTransactionNonExclusive();
        // Both threads add to it, hence synchronized; catching Throwable brings a thread's failure
        // to the assertion instead of losing it with the thread.
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        final Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            threads[i] = new Thread(() -> {
                try {
                    manager.loadBooksByDownload(app, 1);
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[i].start();
        }
        // Releasing only once both threads wait means neither can finish the build before the
        // other arrives, so the two really meet.
        waitFor(() -> creating(threads[0]) + creating(threads[1]) == 2);
        other.endTransaction();
        other.close();
        threads[0].join();
        threads[1].join();
        // Comparing the printed list with [] puts any caught errors in the failure message.
        assertEquals("[]", errors.toString());
    }

    /** 1 while the thread waits to create the tables, or waits for the thread that does. */
    private static int creating(Thread thread) {
        // Arrays.toString prints the frames as [top, next, ...], so startsWith below tests the top
        // frame.
        String stack = Arrays.toString(thread.getStackTrace());
        // && binds first: a thread counts if any frame is in beginTransaction, or if it is BLOCKED
        // on a monitor with getDaoSession as its top frame.
        return stack.contains("SQLiteDatabase.beginTransaction") || thread.getState() == Thread.State.BLOCKED
                && stack.startsWith("[jalrorix.booksdk.BookManager.getDaoSession") ? 1 : 0;
    }
}

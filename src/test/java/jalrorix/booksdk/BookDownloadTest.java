/*
 * Drives BookManager's download of book b2 against a MockWebServer and checks the result three
 * ways: the state numbers on DownloadEvents from the default EventBus, the requests the server
 * records, and BookManager's status, book.json and file queries. Each test enqueues one or two
 * canned responses, calls start(), then blocks in waitForState until the wanted state number has
 * been seen.
 */
package jalrorix.booksdk;

import static jalrorix.booksdk.BookTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jalrorix.booksdk.event.DownloadEvent;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Book downloads as the bookshelf starts, stops and deletes them through BookManager. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
    private Application app;
    private MockWebServer server;
    private byte[] zip;
    /**
     * Every state number posted so far, repeats included, in arrival order; both the subscriber
     * and the waiting test thread hold this list's lock, since events may be posted off the test
     * thread.
     */
    private final List<Integer> states = new ArrayList<>();

    /**
     * Records each event's state under the list's lock, for waitForState and the order check.
     */
    @Subscribe
    public void onDownload(DownloadEvent event) {
        synchronized (states) {
            states.add(event.downloadInfo.state);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        BookTestSupport.configure(app, server);
        zip = BookTestSupport.bookZip(app, BookTestSupport.bookJson("http://v/v.mp4"));
        // The default bus outlives this test instance, so registration is undone in tearDown to
        // keep stale subscribers from collecting later events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    /**
     * Polls through BookTestSupport.waitFor, which also runs the main looper, until the state has
     * been seen, failing after waitFor's ten-second limit.
     */
    private void waitForState(final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (states) {
                    return states.contains(state);
                }
            }
        });
    }

    private void start() {
        BookManager.getInstance().startDownload("b2", server.url("/books/b2.zip").toString(), "Book Two");
    }

    @Test
    public void downloadUnpacksTheBookAndDeleteRemovesIt() throws Exception {
        BookManager manager = BookManager.getInstance();
        assertEquals(0, manager.getBookStatus("b2"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        start();
        waitForState(4);
        // The LinkedHashSet drops repeats but keeps first-seen order, so this requires exactly 1,
        // 2, 3, 4 in that order, however often each was posted.
        assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<>(new java.util.LinkedHashSet<>(states)));
        RecordedRequest request = server.takeRequest();
        assertEquals("/books/b2.zip", request.getPath());
        // Even with no partial file the client sends a Range header, from byte 0.
        assertEquals("bytes=0-", request.getHeader("RANGE"));
        assertEquals(7, manager.loadBookJson("b2").bookpage.size());
        // After finishing, the status reads 2 while the events ended at 4; the two sets of numbers
        // differ.
        assertEquals(2, manager.getBookStatus("b2"));
        assertEquals(1, manager.listDownloadedBookIds().size());

        assertTrue(manager.deleteBook("b2"));
        assertFalse(manager.getBookJsonFile("b2").exists());
        assertEquals(0, manager.getBookStatus("b2"));
    }

    @Test
    public void stoppedDownloadGoesOnWhereItStopped() throws Exception {
        // At 128 bytes per 100 ms the body arrives slowly enough for the stop to land
        // mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)).throttleBody(128, 100, TimeUnit.MILLISECONDS));
        start();
        waitForState(2);
        assertEquals(1, BookManager.getInstance().getBookStatus("b2"));
        BookManager.getInstance().stopDownload("b2");
        waitForState(0);
        assertEquals(4, BookManager.getInstance().getBookStatus("b2"));
        // Received bytes stay in a file named after the download file's path plus .tmp, which must
        // be neither empty nor complete.
        File part = new File(BookManager.getInstance().getDownloadFile("b2").getPath() + ".tmp");
        long done = part.length();
        assertTrue(done > 0 && done < zip.length);

        // Drains the first request so that the later takeRequest returns the resumed one.
        server.takeRequest();
        // A 206 carrying only the bytes after done; the book unpacks only if the client joins them
        // to the kept part.
        server.enqueue(new MockResponse().setResponseCode(206)
                .setBody(new Buffer().write(Arrays.copyOfRange(zip, (int) done, zip.length))));
        start();
        waitForState(4);
        assertEquals("bytes=" + done + "-", server.takeRequest().getHeader("RANGE"));
        assertEquals(7, BookManager.getInstance().loadBookJson("b2").bookpage.size());
    }

    @Test
    public void serverIgnoringTheRangeStartsTheFileAgain() throws Exception {
        // Seeds a .tmp with the zip's first 1000 bytes, so the client asks for bytes=1000- but the
        // server sends the whole file with a plain 200.
        File part = new File(BookManager.getInstance().getDownloadFile("b2").getPath() + ".tmp");
        part.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(part);
        out.write(Arrays.copyOf(zip, 1000));
        out.close();
        // a plain 200 with the whole file
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        start();
        waitForState(4);
        assertEquals("bytes=1000-", server.takeRequest().getHeader("RANGE"));
        assertEquals(7, BookManager.getInstance().loadBookJson("b2").bookpage.size());
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // A 404 leads to event state 5, status 6 and no book.json.
        server.enqueue(new MockResponse().setResponseCode(404));
        start();
        waitForState(5);
        assertEquals(6, BookManager.getInstance().getBookStatus("b2"));
        assertFalse(BookManager.getInstance().getBookJsonFile("b2").exists());
    }
}

/*
 * Exercises BookMainActivity, the shelf, against a mock server whose dispatcher answers by path:
 * ordered books, recommendations per content type, tokens and zip downloads, logging each token
 * request body and each download path. Setup restarts the router for this test's Application,
 * points the app at the server and stores a logged-in user. Tests read the shelf through rows()
 * and row(), which lay out the RecyclerView and read its attached children, and answer dialogs
 * through confirm().
 */
package com.valletix.jalrorix.book;

import static com.valletix.jalrorix.book.ShelfTestSupport.dialogMessage;
import static com.valletix.jalrorix.book.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveren.flippedjxb.SdkTestSupport;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.sevenheaven.segmentcontrol.SegmentControl;
import com.valletix.jalrorix.AppStartTest;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.web.HideWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jalrorix.booksdk.BookManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The bookshelf, opened as the page's "mybook" command opens it. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
    /**
     * The only token the server hands out, always for o1.
     */
    private static final String FORGED = "000000000000000000o1" + "9999999999" + "000000000000" + "0123456789abcdef0123456789abcdef";
    private Application app;
    private MockWebServer server;
    /**
     * Body of each token request, in arrival order.
     */
    private final List<String> tokenRequests = new ArrayList<>();
    /**
     * Path of each zip download, in arrival order; the update test expects o2 twice.
     */
    private final List<String> downloads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // Answers by path, so the order in which the shelf sends its requests does not matter.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/api/app/my_orderbooks")) {
                    // o1 and o2 are charged and of type 0; o3 is free and of type 1; o1 is
                    // modified a day after o2.
                    return new MockResponse().setBody(sections(book("o1", true, 0, "2020-01-02 00:00:00"),
                            book("o2", true, 0, "2020-01-01 00:00:00"), book("o3", false, 1, "2020-01-01 00:00:00")));
                }
                if (path.equals("/api/app/book_recom?content_type=schoolbook")) {
                    return new MockResponse().setBody(sections(book("r1", false, 0, "2020-01-01 00:00:00"),
                            book("r2", false, 0, "2020-01-01 00:00:00")));
                }
                if (path.equals("/api/app/book_recom?content_type=referencebook")) {
                    return new MockResponse().setBody("{\"sections\":[]}");
                }
                if (path.equals("/api/app/book_token")) {
                    tokenRequests.add(request.getBody().readUtf8());
                    return new MockResponse().setBody("{\"token\":[{\"object_id\":\"o1\",\"access_token\":\"" + FORGED + "\"}]}");
                }
                if (path.startsWith("/books/")) {
                    downloads.add(path);
                    return new MockResponse().setBody(new Buffer().write(zip()));
                }
                // Any other path gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // ARouter is process-wide, so it is restarted for this Application before any screen uses
        // it.
        AppStartTest.restart(app);
        ShelfTestSupport.configure(app, server);
        PrefUtils.putLong(app, "user_id", 7);
        PrefUtils.putString(app, "sessionid", "session7");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    private String book(String id, boolean charge, int type, String modified) {
        // Each item has an empty sdk_id and a download URL on this server, served by the
        // dispatcher's /books/ route.
        return "{\"bookid\":\"" + id + "\",\"bookname\":\"Book " + id + "\",\"charge\":" + charge + ",\"booktype\":" + type
                + ",\"sdk_id\":\"\",\"modifytime\":\"" + modified + "\",\"downloadurl\":\"" + server.url("/books/" + id + ".zip") + "\"}";
    }

    private static String sections(String... books) {
        // All items go into one section with one item list.
        return "{\"sections\":[{\"sectionname\":\"s\",\"section\":[{\"item\":[" + String.join(",", books) + "]}]}]}";
    }

    private static byte[] zip() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(bytes);
            out.putNextEntry(new ZipEntry("book.json"));
            out.write("{}".getBytes("UTF-8"));
            // Closing writes the zip's central directory, so the bytes are read only after it.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // Rethrown unchecked so zip() can be called from dispatch, which throws no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    /** Each row as its title and status tag ("标题|状态"), in order. */
    private static List<String> rows(BookMainActivity activity) {
        // Only attached children are read, so rows scrolled out of view are missing; a row with a
        // section_name is a header, and one whose title is hidden is listed as "+".
        RecyclerView list = ShelfTestSupport.laidOut((RecyclerView) activity.findViewById(R.id.recyclerview));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView section = row.findViewById(R.id.section_name);
            if (section != null) {
                rows.add("# " + section.getText());
            } else if (row.findViewById(R.id.book_title).getVisibility() != View.VISIBLE) {
                rows.add("+");
            } else {
                TextView tag = row.findViewById(R.id.book_tag_flag);
                rows.add(((TextView) row.findViewById(R.id.book_title)).getText() + "|" + tag.getText());
            }
        }
        return rows;
    }

    private static View row(BookMainActivity activity, String title) {
        RecyclerView list = ShelfTestSupport.laidOut((RecyclerView) activity.findViewById(R.id.recyclerview));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.book_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Reached when no attached row has that title, which fails the test.
        throw new AssertionError("no row " + title);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shelfShowsOrderedAndRecommendedBooksWithTheirStates() throws Exception {
        // a recommended book downloaded before stands on the shelf, not among the recommendations
        jalrorix.booksdk.bean.Book2 downloaded = ShelfTestSupport.book(app, "r2", "", null, false);
        // download = 1 puts the recommended r2 on the shelf.
        downloaded.download = 1;
        BookManager.getInstance().updateBook(app, downloaded);
        Intent intent = new Intent(app, BookMainActivity.class).putExtra("ctype", "schoolbook");
        final BookMainActivity activity = Robolectric.buildActivity(BookMainActivity.class, intent).setup().get();
        // r1 comes only from the recommendations, so this waits until they have arrived.
        waitFor(() -> rows(activity).contains("Book r1|免费"));
        // o3 is missing from this tab; o1, the only book given a token, is tagged differently from
        // o2, which got none.
        assertEquals("[# 我的课本, +, Book o1|已过期, Book r2|免费, Book o2|未订购, # 为你推荐, Book r1|免费]", rows(activity).toString());
        // A single token request names the charged books o1 and o2 but not the free o3.
        assertEquals(1, tokenRequests.size());
        assertTrue(tokenRequests.get(0), tokenRequests.get(0).contains("\"object_id\":\"o1\"")
                && tokenRequests.get(0).contains("\"object_id\":\"o2\"") && !tokenRequests.get(0).contains("o3"));

        // Clicking the second segment shows the type-1 book o3 under the second header.
        SegmentControl tabs = activity.findViewById(R.id.segment_control);
        ((ViewGroup) tabs).getChildAt(1).performClick();
        assertEquals("[# 我的教辅, +, Book o3|免费]", rows(activity).toString());

        // a user not logged in reads no tokens: the charged books show as not ordered
        PrefUtils.putLong(app, "user_id", -1);
        // With user id -1 this new activity sends no token, so o1 shows as not ordered.
        BookMainActivity guest = Robolectric.buildActivity(BookMainActivity.class).setup().get();
        assertTrue(rows(guest).toString(), rows(guest).contains("Book o1|未订购"));
    }

    @Test
    public void bookIsDownloadedOpenedUpdatedAndDeleted() throws Exception {
        ActivityController<BookMainActivity> controller = Robolectric.buildActivity(BookMainActivity.class,
                new Intent(app, BookMainActivity.class)).setup();
        final BookMainActivity activity = controller.get();
        waitFor(() -> rows(activity).contains("Book r1|免费"));
        // Tapping a book not yet downloaded first asks about mobile data.
        row(activity, "Book o2").performClick();
        assertTrue(dialogMessage().startsWith("您当前使用的是移动网络数据流量"));
        confirm();
        // Status 2 follows a finished download; the update step waits for it again, and deletion
        // brings it back to 0.
        waitFor(() -> BookManager.getInstance().getBookStatus("o2") == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(activity, "Book o2").findViewById(R.id.book_download_progress).getVisibility());

        Thread.sleep(600);
        row(activity, "Book o2").performClick();
        final Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent page = started[0];
        assertEquals(HideWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("o2", page.getStringExtra("bookId"));
        // The book page URL is built on the test server's base URL.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(server.url("/book?bookid=o2").toString()));

        // a copy older than the server's shows the update flag; a tap downloads it again
        File time = new File(new File(new File(new File(app.getFilesDir(), "store"), "books"), "o2"), FileNameUtils.md5("time.txt"));
        FileOutputStream out = new FileOutputStream(time);
        out.write("2019-12-31 00:00:00".getBytes("UTF-8"));
        out.close();
        controller.pause().resume();
        // The flag is read after a pause and resume of the same activity.
        assertEquals(View.VISIBLE, row(activity, "Book o2").findViewById(R.id.book_flag).getVisibility());
        Thread.sleep(600);
        row(activity, "Book o2").performClick();
        assertEquals(app.getString(R.string.update_book_message), dialogMessage());
        confirm();
        // The update removes the old time file and downloads the zip a second time, so the status
        // returns to 2.
        waitFor(() -> !time.exists() && BookManager.getInstance().getBookStatus("o2") == 2);
        assertEquals("[/books/o2.zip, /books/o2.zip]", downloads.toString());

        // in edit mode the delete button removes the files; the ordered book stays on the shelf
        shadowOf(activity).clickMenuItem(0x3e2);
        // The menu item clicked above by its id puts the shelf in edit mode, where the row shows
        // its delete button.
        View delete = row(activity, "Book o2").findViewById(R.id.book_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals("确定要删除这本书？", dialogMessage());
        confirm();
        waitFor(() -> BookManager.getInstance().getBookStatus("o2") == 0);
        // Once its files are gone, the ordered o2 stays on the shelf with the not-ordered tag.
        assertTrue(rows(activity).contains("Book o2|未订购"));
    }

    @Test
    public void aTapOnAnETextbookWhileItDownloadsPausesIt() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        try {
            // book.xml holds big text and the route sends 4096 bytes every 50 ms, so the download
            // lasts long enough for the second tap to land during it.
            byte[] zip = SdkTestSupport.zip(Charset.forName("UTF-8"), "book.xml", SdkTestSupport.bigText());
            sdk.routes.put("/api/v1/offline/data", r -> SdkTestSupport.body(zip).throttleBody(4096, 50, TimeUnit.MILLISECONDS));
            jalrorix.booksdk.bean.Book2 book = ShelfTestSupport.book(app, "e1", "waiyansdk", "1001_A", false);
            // Marked downloaded so e1 stands on the shelf before the SDK holds its file.
            book.download = 1;
            BookManager.getInstance().updateBook(app, book);
            final BookMainActivity activity = Robolectric.buildActivity(BookMainActivity.class).setup().get();
            waitFor(() -> rows(activity).contains("Book e1|免费"));
            row(activity, "Book e1").performClick();
            // Confirming the first tap's dialog starts the SDK download.
            confirm();
            waitFor(() -> Flippedjxb.getBookState(app, "1001_A") == FileState.DOWNLOADLOADING);
            row(activity, "Book e1").performClick();
            // The second tap during the download pauses it.
            waitFor(() -> Flippedjxb.getBookState(app, "1001_A") == FileState.PAUSEDOWNLOAD);
        } finally {
            // SdkTestSupport's own server is shut down even when an assertion fails.
            sdk.server.shutdown();
        }
    }
}

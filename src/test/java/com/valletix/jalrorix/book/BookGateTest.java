/*
 * Checks where CheckTokenActivity sends each kind of book. Each test stores a book through
 * ShelfTestSupport, opens the gate with the intent a web page's book command builds, and reads
 * either the next started activity or the dialog it shows. A mock server answers the token checks,
 * and this test, registered on the default EventBus, collects the EmptyEvent posted when a refusal
 * is confirmed. Setup and teardown pair the server's start with its shutdown and the registration
 * with its removal.
 */
package com.valletix.jalrorix.book;

import static com.valletix.jalrorix.book.ShelfTestSupport.dialogMessage;
import static com.valletix.jalrorix.book.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.galveren.flippedjxb.SdkTestSupport;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.ienglish.book.activity.BookContentActivity;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.event.EmptyEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jalrorix.booksdk.BookActivity;
import jalrorix.booksdk.ClickReadActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The book gate, opened with the intent the web pages' book commands build. */
@RunWith(RobolectricTestRunner.class)
public class BookGateTest {
    private Application app;
    private MockWebServer server;
    /**
     * Filled by onEvent for each EmptyEvent posted while this instance is registered; the refusal
     * test expects exactly one.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        ShelfTestSupport.configure(app, server);
        // Registered before any gate opens so no event of this test is missed; the default bus is
        // process-wide, so tearDown has to unregister.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Cleared so a later test does not send requests to this closed server.
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    @Subscribe
    public void onEvent(EmptyEvent event) {
        events.add(event);
    }

    /** What AbsWebViewActivity.startCheckToken sends. */
    private Intent gate(String bookId, boolean clickRead, boolean experience, String productType) {
        return new Intent(app, CheckTokenActivity.class).putExtra("bookId", bookId).putExtra("clickRead", clickRead)
                .putExtra("experience", experience).putExtra("evaluation", false)
                .putExtra("product_type", productType).putExtra("simple", false);
    }

    /**
     * Idling runs the work the gate posted; the gate must have finished itself, and the result is
     * the screen it started, or null if it started none.
     */
    private Intent opened(Intent intent) {
        Activity gate = Robolectric.buildActivity(CheckTokenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void readerBookOpensClickReadOrTapeInExperienceMode() {
        ShelfTestSupport.book(app, "b1", "jalrorixsdk", "p1", true);

        // With clickRead and experience set, a book of the reader's own SDK opens
        // ClickReadActivity keyed by its book id b1, not by its product id p1.
        Intent clickRead = opened(gate("b1", true, true, "A"));
        assertEquals(ClickReadActivity.class.getName(), clickRead.getComponent().getClassName());
        assertEquals("b1", clickRead.getStringExtra("book_id"));
        assertTrue(clickRead.getBooleanExtra("experience_mode", false));

        // Only clickRead differs here, and BookActivity is started instead.
        Intent tape = opened(gate("b1", false, true, "A"));
        assertEquals(BookActivity.class.getName(), tape.getComponent().getClassName());
        assertEquals("b1", tape.getStringExtra("book_id"));
    }

    @Test
    public void bookWithoutSdkShowsTheSplashThenClickRead() {
        ShelfTestSupport.book(app, "b2", "", "p2", false);

        // An empty SDK id sends the gate to the splash screen first.
        Intent splash = opened(gate("b2", true, true, "A"));
        assertEquals(RenjiaoSplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(RenjiaoSplashActivity.class, splash).setup().get();
        // Back on the splash starts nothing; the book opens only after two seconds of looper time,
        // keyed by the product id p2, with the splash finishing.
        shown.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent book = shadowOf(app).getNextStartedActivity();
        assertEquals(ClickReadActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("p2", book.getStringExtra("book_id"));
        assertTrue(book.getBooleanExtra("experience_mode", false));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void eTextbookOpensThroughTheSdkOrOffersTheDownload() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        try {
            File unzipped = new File(sdk.savePath, "1001");
            unzipped.mkdirs();
            new FileOutputStream(new File(unzipped, "book.xml")).close();
            DownloadInfo info = new DownloadInfo();
            // The record's name joins the number 1001, the SDK token and the book file type; with
            // state UNZIPSUCCESS and a book.xml in its folder it stands for an unpacked
            // e-textbook. e1's product id 1001_A starts with that number, while e2's 1002_A has no
            // record.
            info.setFileName("1001%" + SdkConfig.getInstance().getToken() + "#" + FileType.BOOK.value());
            info.setValue(SdkConfig.getInstance().getAppId());
            info.setFileSavePath(unzipped.getPath());
            info.setFileState(FileState.UNZIPSUCCESS.value());
            com.iss.access.DbAccess.create(DBManager.getDaoConfig(app)).saveOrUpdate(info);
            ShelfTestSupport.book(app, "e1", "waiyansdk", "1001_A", true);
            ShelfTestSupport.book(app, "e2", "waiyansdk", "1002_A", true);

            // With experience off, the stored e-textbook opens BookContentActivity by its product
            // id in FULL mode.
            Intent book = opened(gate("e1", true, false, "A"));
            assertEquals(BookContentActivity.class.getName(), book.getComponent().getClassName());
            assertEquals("1001_A", book.getStringExtra("bookID"));
            assertEquals("FULL", book.getStringExtra("type"));

            // Built without opened(), because here the gate stays open showing the download prompt
            // instead of finishing.
            Robolectric.buildActivity(CheckTokenActivity.class, gate("e2", true, false, "A")).setup();
            waitFor(() -> "请下载后再使用".equals(dialogMessage()));
        } finally {
            // SdkTestSupport runs its own server, shut down here even when an assertion fails.
            sdk.server.shutdown();
        }
    }

    @Test
    public void downloadedBookWithoutAValidTokenIsRefused() throws Exception {
        // A logged-in user and session are stored before the token check.
        PrefUtils.putLong(app, "user_id", 7);
        PrefUtils.putString(app, "sessionid", "session7");
        ShelfTestSupport.book(app, "b3", "", "p3", true);
        ShelfTestSupport.unpack(app, "b3", "{}");
        String forged = "000000000000000000b3" + "9999999999" + "000000000000" + "0123456789abcdef0123456789abcdef";
        // The token entry comes with errcode 1 and an errmsg, and the gate shows that errmsg as
        // its dialog message.
        server.enqueue(new MockResponse().setBody("{\"token\":[{\"object_id\":\"b3\",\"access_token\":\"" + forged
                + "\",\"errcode\":1,\"errmsg\":\"未购买此书\"}]}"));

        Activity shown = Robolectric.buildActivity(CheckTokenActivity.class, gate("b3", true, false, null)).setup().get();
        waitFor(() -> "未购买此书".equals(dialogMessage()));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/app/book_token", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("\"object_id\":\"b3\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the gate, posts exactly one EmptyEvent and starts no
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
        assertEquals(1, events.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the refused token is kept, checked again next time and refused again; a failed check too
        server.enqueue(new MockResponse().setResponseCode(500));
        // This open takes the 500 queued above; a request count of 2 shows the server was asked
        // again, and the failure has its own message.
        Robolectric.buildActivity(CheckTokenActivity.class, gate("b3", false, false, null)).setup();
        waitFor(() -> "检测授权信息失败".equals(dialogMessage()));
        assertEquals(2, server.getRequestCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        // a downloaded book of the reader's own SDK is checked as well
        ShelfTestSupport.book(app, "b5", "jalrorixsdk", "p5", true);
        ShelfTestSupport.unpack(app, "b5", "{}");
        // This entry has no access_token at all.
        server.enqueue(new MockResponse().setBody("{\"token\":[{\"object_id\":\"b5\",\"errcode\":1,\"errmsg\":\"未购买此书\"}]}"));
        Robolectric.buildActivity(CheckTokenActivity.class, gate("b5", false, false, null)).setup();
        waitFor(() -> "未购买此书".equals(dialogMessage()));
        // The second check's request was never taken, so this take consumes it and the next one is
        // the third request, for b5.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"object_id\":\"b5\""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmRefusesABookThatIsNotDownloaded() throws Exception {
        ShelfTestSupport.book(app, "b4", "", "p4", false);
        Intent alarm = new Intent(app, CheckTokenActivity.class).putExtra("bookId", "b4").putExtra("mode", "连续播放")
                .putExtra("section", "Unit 1").putExtra("clock", true);

        // The alarm intent carries mode, section and clock; for a book not downloaded the refusal
        // shows right after setup, with no wait and no server response queued.
        Robolectric.buildActivity(CheckTokenActivity.class, alarm).setup();
        assertEquals("检测书本未下载，定时闹钟无法播放，请下载书本后重试", dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

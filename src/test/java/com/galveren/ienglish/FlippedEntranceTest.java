/*
 * Exercises the Flippedjxb entrance on top of BookFixture: the open calls for books, tapes and
 * videos, and then the user, sync, download-record and deletion calls. Listener callbacks append
 * to a shared thread-safe list, so results that arrive asynchronously can be awaited. Their order
 * can also be compared as a single string.
 */
package com.galveren.ienglish;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.ienglish.BookFixture.BOOK;
import static com.galveren.ienglish.BookFixture.M1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.Listener.IUser;
import com.galveren.ienglish.Listener.OpenListener;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.galveren.ienglish.recorde.ListenTapeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlippedEntranceTest {

    private BookFixture book;
    /**
     * A CopyOnWriteArrayList, since callbacks append to it while the test thread polls it inside
     * await.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final IFlipped flipped = Flippedjxb.getService(IFlipped.class);

    private final OpenListener opened = new OpenListener() {
        @Override
        public void onSuccess() {
            events.add("opened");
        }

        @Override
        public void onError(int code, String msg) {
            events.add(String.valueOf(code));
        }
    };

    @Before
    public void setUp() throws Exception {
        book = new BookFixture();
    }

    @After
    public void tearDown() throws Exception {
        book.sdk.server.shutdown();
    }

    private FlippedjxbUser user() {
        return book.api.getUser(book.sdk.app);
    }

    @Test
    public void openCallsStartTheirScreenOrSayWhatStopsThem() throws Exception {
        Activity host = BookFixture.host();
        // Each call is refused with its own code: 9005 for a null host, 9006 for an empty book id,
        // and 9007 for a book not yet installed; none of them starts a screen.
        flipped.openBook(null, BOOK, opened);
        flipped.openBook(host, "", opened);
        flipped.openBook(host, BOOK, opened);
        assertEquals("[9005, 9006, 9007]", events.toString());
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        // A tape opens for a book that was never installed, and the module name travels as the
        // moduleName extra.
        flipped.openTape(host, "1001_B", M1, null, opened);
        Intent tape = shadowOf(host).getNextStartedActivity();
        assertEquals(ListenTapeActivity.class.getName(), tape.getComponent().getClassName());
        assertEquals(M1, tape.getStringExtra("moduleName"));

        book.installBook();
        // Once the book is installed, it opens even with READ_PHONE_STATE denied; together, the
        // two calls yield opened followed by 9013 twice.
        shadowOf(book.sdk.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        flipped.openBook(host, BOOK, opened);
        flipped.openVideo(host, "1001_C", null, null, opened);
        assertEquals("[9005, 9006, 9007, opened, 9013, 9013]", events.toString());
    }

    @Test
    public void theUserStateSyncAndDeletionGoThroughTheEntrance() throws Exception {
        // Passing the current third-party id, t1, keeps the saved user u1; a different id, t2,
        // replaces the third id and clears the user id.
        Flippedjxb.setUserID("t1");
        assertEquals("u1", user().getUserID());
        Flippedjxb.setUserID("t2");
        assertEquals("t2", user().getThirdID());
        assertEquals("", user().getUserID());
        // After logout, syncBookInfo throws IllegalArgumentException instead of reporting through
        // a callback.
        Flippedjxb.getService(IUser.class).loginOut();
        try {
            Flippedjxb.syncBookInfo(book.sdk.app, BOOK);
            fail("synced without a user");
        } catch (IllegalArgumentException e) {
            assertEquals("userID is null", e.getMessage());
        }
        Flippedjxb.getService(IUser.class).loginByPhoneAndUserID("u1", "t1");
        Flippedjxb.syncBookInfo(book.sdk.app, BOOK);
        // A sync sets the pay state to WAITEAUTH at once and sends exactly one request, the first
        // this test's server receives.
        assertEquals(PayState.WAITEAUTH, book.api.getPayState(book.sdk.app, BOOK));
        await(() -> book.sdk.server.getRequestCount() == 1);

        // An old database at the legacy external path, holding an empty downloadInfo table with
        // the old columns; syncing must report onSuccess and no error message.
        File oldDb = new File(Environment.getExternalStorageDirectory(), "flippednse/db/xutils_ienglish_db");
        oldDb.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
        old.execSQL("CREATE TABLE downloadInfo (id INTEGER PRIMARY KEY, fileName TEXT, type TEXT, bookId TEXT,"
                + " targetPath TEXT, unZipState TEXT)");
        old.close();
        flipped.syncDownloadInfo(book.sdk.app, new SynDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onSuccess() {
                events.add("synced");
            }

            @Override
            public void onError(String message) {
                events.add(message);
            }
        });
        await(() -> !events.isEmpty());
        assertEquals("[synced]", events.toString());

        book.installBook();
        // The fixture's download record puts the book in the UNZIPSUCCESS state; deletion removes
        // the unit files and sets the state back to UNDOWNLOAD.
        assertEquals(FileState.UNZIPSUCCESS, Flippedjxb.getBookState(book.sdk.app, BOOK));
        File unit = new File(book.bookDir, BookFixture.unitEntry(M1, "text/1.xml"));
        assertTrue(unit.exists());
        flipped.DeleteFlippedResource(book.sdk.app, BOOK, new DeleteSingleFileListener() {
            @Override
            public void onSuccess() {
                events.add("deleted");
            }

            @Override
            public void onError(int code, String message) {
                events.add(code + message);
            }
        });
        await(() -> events.contains("deleted"));
        assertFalse(unit.exists());
        assertEquals(FileState.UNDOWNLOAD, Flippedjxb.getBookState(book.sdk.app, BOOK));
    }
}

/*
 * Drives BookActivity under Robolectric against a MockWebServer, starting from the configuration
 * and book b1 that setUp installs. Each test opens the screen through BookManager, waits for the
 * list adapter, and then checks which row carries the play mark and where the ExoPlayer stands. It
 * drives these through play-state changes, mode-button taps, dialogs and a payment. tearDown takes
 * an opened activity through pause, stop and destroy before shutting down the server.
 */
package jalrorix.booksdk;

import static jalrorix.booksdk.BookTestSupport.laidOut;
import static jalrorix.booksdk.BookTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.jalrorix.util.FileNameUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.event.BookEvent;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    private Application app;
    private MockWebServer server;
    private ActivityController<BookActivity> controller;
    private BookActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        BookTestSupport.configure(app, server);
        BookTestSupport.installBook(app, "b1", BookTestSupport.bookJson(server.url("/v.mp4").toString()));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // controller stays null if open never ran, and then the lifecycle calls are skipped.
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    /** Opens the tape book as the app does, through BookManager, and waits for its list. */
    private void open(String mode, String section, boolean experience) throws Exception {
        // openBookActivity starts the screen through the application. Robolectric records that
        // intent rather than launching it, so the test takes it back and builds the activity from
        // it.
        BookManager.getInstance().openBookActivity(app, mode, section, "b1", experience);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(BookActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        // The adapter appears only after setup, so this polls for it. laidOut then lays out the
        // list so that row() finds view holders.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        laidOut(list);
    }

    private BookActivity.ItemViewHolder row(int position) {
        return (BookActivity.ItemViewHolder) laidOut(list).findViewHolderForAdapterPosition(position);
    }

    private SimpleExoPlayer player() {
        return activity.getExoUtil().getPlayer();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before icons or positions are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int iconOf(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unitListPlaysAndGoesOnInContinueMode() throws Exception {
        // The first argument picks the play mode, shown here by the continue icon, and the second
        // picks the starting item. Hello is row 1 because a unit header takes row 0.
        open("连续播放", "Hello", false);
        // "Unit 1", Hello, "Unit 2", Goodbye, Again
        assertEquals(5, list.getAdapter().getItemCount());
        // Audio is expected from the book's store folder under the name FileNameUtils.md5 gives
        // for a1.mp3.
        File audio = new File(new File(app.getFilesDir(), "store/books/b1"), FileNameUtils.md5("a1.mp3"));
        assertEquals(Uri.fromFile(audio), player().getCurrentMediaItem().playbackProperties.uri);
        assertEquals(View.VISIBLE, row(1).playMarkView.getVisibility());
        assertEquals(R.drawable.ic_mode_continue, iconOf(R.id.audio_mode));

        Thread.sleep(310);
        // The end of Hello moves the mark to Goodbye in row 3, past the "Unit 2" header in row 2,
        // and clears it from row 1.
        activity.playStateChange(true, 4);
        assertEquals(View.VISIBLE, row(3).playMarkView.getVisibility());
        assertEquals(View.INVISIBLE, row(1).playMarkView.getVisibility());
    }

    @Test
    public void playModesAndRowTaps() throws Exception {
        // In repeat mode the end of the track returns the player to 0, even after a seek to 5000.
        open("复读", "Goodbye", false);
        assertEquals(R.drawable.ic_mode_repeat, iconOf(R.id.audio_mode));
        player().seekTo(5000);
        activity.playStateChange(true, 4);
        assertEquals(0, player().getCurrentPosition());

        // The mode button cycles from repeat to continue to normal. In normal mode the end of the
        // track leaves the position where it was.
        click(R.id.audio_mode);
        assertEquals(R.drawable.ic_mode_continue, iconOf(R.id.audio_mode));
        click(R.id.audio_mode);
        assertEquals(R.drawable.ic_mode_normal, iconOf(R.id.audio_mode));
        player().seekTo(5000);
        activity.playStateChange(true, 4);
        assertEquals(5000, player().getCurrentPosition());

        Thread.sleep(310);
        row(1).itemView.performClick();
        assertEquals(View.VISIBLE, row(1).playMarkView.getVisibility());
    }

    @Test
    public void abRepeatKeepsPlayingBetweenAAndB() throws Exception {
        open("复读", "Hello", false);
        // playUpdate's first argument is the current position. The first press sets A at 10000,
        // the second sets B at 15000, and an update at 16000, past B, seeks back to A.
        activity.playUpdate(10000, 0, 60000);
        click(R.id.audio_ab_mode);
        assertEquals(R.drawable.ic_ab_a, iconOf(R.id.audio_ab_mode));
        activity.playUpdate(15000, 0, 60000);
        click(R.id.audio_ab_mode);
        assertEquals(R.drawable.ic_ab_ab, iconOf(R.id.audio_ab_mode));
        activity.playUpdate(16000, 0, 60000);
        assertEquals(10000, player().getCurrentPosition());
        // the end of the track goes back to A as well
        player().seekTo(50000);
        activity.playStateChange(true, 4);
        assertEquals(10000, player().getCurrentPosition());

        // A third press clears both points, so a position past the old B plays on.
        click(R.id.audio_ab_mode);
        assertEquals(R.drawable.ic_ab, iconOf(R.id.audio_ab_mode));
        player().seekTo(20000);
        activity.playUpdate(20000, 0, 60000);
        assertEquals(20000, player().getCurrentPosition());
    }

    @Test
    public void experienceModePlaysOnlyTheFirstItems() throws Exception {
        open(null, null, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exp_mode_flag).getVisibility());
        ClickReadActivityTest.Recorder recorder = new ClickReadActivityTest.Recorder();
        EventBus.getDefault().register(recorder);
        // Tapping row 4 brings up a dialog while no player exists yet. Confirming posts
        // EVENT_EXPERIENCE_END with type "tape" on the default EventBus, where the shared Recorder
        // catches it.
        row(4).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(null, player());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BookEvent.EVENT_EXPERIENCE_END, recorder.events.get(0).eventType);
        assertEquals("tape", recorder.events.get(0).type);
        EventBus.getDefault().unregister(recorder);

        Thread.sleep(310);
        // Row 3 still plays in experience mode, so the limit falls between rows 3 and 4.
        row(3).itemView.performClick();
        assertTrue(player().getPlayWhenReady());
        assertEquals(View.VISIBLE, row(3).playMarkView.getVisibility());

        // After a payment for b1's tape book, the flag is hidden and row 4 plays.
        BookManager.getInstance().sendPaySuccess(app, "b1", "tape");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.exp_mode_flag).getVisibility());
        Thread.sleep(310);
        row(4).itemView.performClick();
        assertEquals(View.VISIBLE, row(4).playMarkView.getVisibility());
    }

    @Test
    public void downloadFromTheMenuMarksTheStoredBook() throws Exception {
        // a shelf row without its catalogue: the screen takes the server's copy of the book
        Book2 stored = new Book2();
        stored.bookid = "b2";
        BookManager.getInstance().saveBook(app, stored);
        // The listing gives b2 a name plus catalogue and download URLs on the mock server, which
        // serves queued responses in order.
        server.enqueue(new MockResponse().setBody("{\"sections\":[{\"section\":[{\"item\":[{\"bookid\":\"b2\",\"bookname\":\"Two\",\"catalogueurl\":\""
                + server.url("/b2/catalog.zip") + "\",\"downloadurl\":\"" + server.url("/b2.zip") + "\"}]}]}]}"));
        byte[] zip = BookTestSupport.bookZip(app, BookTestSupport.bookJson("http://v/v.mp4"));
        // The same zip is queued twice, so the two zip requests get identical bodies whatever
        // order they come in.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        BookManager.getInstance().openBookActivity(app, null, null, "b2", false);
        controller = Robolectric.buildActivity(BookActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) activity.findViewById(R.id.list)).getAdapter() != null;
            }
        });

        // Menu item 99 and its confirm button start the download. The saved Book2 must then head
        // the list loadBooksByDownload returns for 1, and the test waits until b2's status reads
        // 2.
        shadowOf(activity).clickMenuItem(99);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored.id, BookManager.getInstance().loadBooksByDownload(app, 1).get(0).id);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BookManager.getInstance().getBookStatus("b2") == 2;
            }
        });
    }
}

/*
 * Drives ClickReadActivity over book b1, installed by BookTestSupport as a seven-page zip and
 * opened through BookManager's openClickRead as the app does. Taps go to onPhotoTap as fractions
 * of the page, and player progress is fed by calling playUpdate directly, so sentence ends,
 * repeats and page turns happen without real playback. The page counter text n/7 tells when a turn
 * has taken effect. After each step the main looper is idled so posted work runs; the GIF test
 * advances that looper's clock to time the animation.
 */
package jalrorix.booksdk;

import static jalrorix.booksdk.BookTestSupport.laidOut;
import static jalrorix.booksdk.BookTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.evaluation.EvaluationActivity;
import com.example.evaluation.EvaluationActivityTest;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.http.HttpClientHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jalrorix.booksdk.event.BookEvent;
import jalrorix.booksdk.view.ClickReadView;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ClickReadActivityTest {
    private Application app;
    private MockWebServer server;
    private ActivityController<ClickReadActivity> controller;
    private ClickReadActivity activity;
    private ViewPager pager;
    private TextView translate;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        BookTestSupport.configure(app, server);
        // The book's video URL comes from the mock server and is compared by the video test with
        // the started Intent's extra.
        BookTestSupport.installBook(app, "b1", BookTestSupport.bookJson(server.url("/v.mp4").toString()));
    }

    @After
    public void tearDown() throws Exception {
        // Null if a test failed before open ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    /** Opens the book as the app does, through BookManager, and waits for its pages. */
    private void open(boolean experience) throws Exception {
        // openClickRead needs an Activity to start from; the Intent it starts is captured and
        // replayed into a Robolectric-built ClickReadActivity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BookManager.getInstance().openClickRead(caller, "b1", experience, true, true);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(ClickReadActivity.class, intent).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.pager);
        translate = activity.findViewById(R.id.translate_view);
        // setup returns before the pages are shown, so each test starts only once page 1 is.
        waitForPage(1);
    }

    private void waitForPage(final int number) throws Exception {
        final TextView pageNumber = activity.findViewById(R.id.page_number_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Seven pages in b1, hence the fixed /7.
                return (number + "/7").equals(pageNumber.getText().toString());
            }
        });
    }

    /** Clicks as a user does; the click's debounce ends before the next one. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SimpleExoPlayer player() {
        return activity.getExoUtil().getPlayer();
    }

    @Test
    public void tapOnSentencePlaysItsAudioFromItsStart() throws Exception {
        open(false);
        assertEquals(7, pager.getAdapter().getCount());
        // x 0.5, y 0.6 falls inside page 1's second track (0.1 to 0.9 wide, 0.5 to 0.8 high),
        // whose audio starts at 6 s.
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        // The audio is unpacked in the book's folder under the MD5 of its mp3name.
        File audio = new File(new File(app.getFilesDir(), "store/books/b1"), FileNameUtils.md5("a1.mp3"));
        assertEquals(Uri.fromFile(audio), player().getCurrentMediaItem().playbackProperties.uri);
        assertEquals(6000, player().getCurrentPosition());
        assertEquals("早上好！", translate.getText().toString());
    }

    @Test
    public void catalogueAndThumbnailsTurnPages() throws Exception {
        open(false);
        click(R.id.catalog);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.catalog_layout).getVisibility());
        // Measured and laid out so that view holders exist to click.
        RecyclerView catalogue = laidOut((RecyclerView) activity.findViewById(R.id.recyclerview));
        // close row, "Unit 1", Hello, "Unit 2", Goodbye, Again
        assertEquals(6, catalogue.getAdapter().getItemCount());
        // Row 4 is Goodbye, whose pageindex is 1, so page 2 shows.
        catalogue.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.catalog_layout).getVisibility());
        waitForPage(2);

        RecyclerView thumbnails = laidOut((RecyclerView) activity.findViewById(R.id.thumbnail_list));
        assertEquals(7, thumbnails.getAdapter().getItemCount());
        thumbnails.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitForPage(1);
    }

    @Test
    public void singleSentenceRepeatPlaysTheSentenceAgain() throws Exception {
        open(false);
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        click(R.id.repeat_option);
        // Past the sentence's 12 s end: the two updates cross that end, 10 s to 12.5 s, and the
        // repeat seeks back to its 6 s start.
        player().seekTo(12500);
        activity.playUpdate(10000, 0, 18000);
        activity.playUpdate(12500, 0, 18000);
        assertEquals(6000, player().getCurrentPosition());
        assertEquals(View.VISIBLE, translate.getVisibility());

        // without the repeat the sentence ends the playing
        click(R.id.repeat_option);
        // Repeat is now off, so crossing 12 s again stops the player and hides the text.
        activity.playUpdate(10000, 0, 18000);
        activity.playUpdate(12500, 0, 18000);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(View.GONE, translate.getVisibility());
    }

    @Test
    public void abRepeatLoopsBetweenTheChosenSentences() throws Exception {
        open(false);
        TextView info = activity.findViewById(R.id.repeat_select_info);
        // In repeat-read mode taps pick the loop's ends instead of just playing; after the first
        // pick the info text moves on to its 第2步 prompt.
        click(R.id.repeat_read);
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        assertTrue(info.getText().toString().startsWith("第2步"));
        // y 0.2 is page 1's first track, 0 to 6 s; with the second end picked the info hides.
        activity.onPhotoTap(pager, 0.5f, 0.2f);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals("你好！", translate.getText().toString());

        activity.playUpdate(3000, 0, 18000);
        activity.playUpdate(7000, 0, 18000);
        activity.playUpdate(12500, 0, 18000);
        // past B the loop starts again at A
        assertEquals("你好！", translate.getText().toString());
        // The loop spans 0 to 12 s, from the first track's start to the second's end, though the
        // second was tapped first; crossing 12 s at 12.5 s sent playing back to 0.
        assertEquals(0, player().getCurrentPosition());
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void autoReadGoesOnToTheNextPage() throws Exception {
        open(false);
        // Auto read starts on page 1's first sentence.
        click(R.id.continue_read);
        assertEquals("你好！", translate.getText().toString());
        // 3, 7 and 12.5 s step across the ends of both sentences on page 1, after which the reader
        // turns to page 2.
        activity.playUpdate(3000, 0, 18000);
        activity.playUpdate(7000, 0, 18000);
        activity.playUpdate(12500, 0, 18000);
        waitForPage(2);
        // reading on until stopped
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_read).getVisibility());
    }

    @Test
    public void experienceModeOpensOnlyThePreviewPages() throws Exception {
        open(true);
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        RecyclerView thumbnails = laidOut((RecyclerView) activity.findViewById(R.id.thumbnail_list));
        // Thumbnail 5 is page 6, outside what experience mode lets through; a dialog appears and
        // the pager stays on page 1.
        thumbnails.findViewHolderForAdapterPosition(5).itemView.performClick();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(0, pager.getCurrentItem());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog posts EVENT_EXPERIENCE_END with type clickread on the default bus.
        assertEquals(BookEvent.EVENT_EXPERIENCE_END, recorder.events.get(0).eventType);
        assertEquals("clickread", recorder.events.get(0).type);

        // a purchase of the book lifts the limit
        BookManager.getInstance().sendPaySuccess(app, "b1", "clickread");
        // Lets what sendPaySuccess posted run before the same thumbnail is clicked again.
        shadowOf(Looper.getMainLooper()).idle();
        thumbnails.findViewHolderForAdapterPosition(5).itemView.performClick();
        waitForPage(6);
        EventBus.getDefault().unregister(recorder);
    }

    /** Turns to page 2 and waits until every page shown has its image. */
    private void openSecondPage() throws Exception {
        open(false);
        // Thumbnail 1 turns to page 2.
        laidOut((RecyclerView) activity.findViewById(R.id.thumbnail_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitForPage(2);
        // The ViewPager holds neighbouring pages as children too, so each of them must have its
        // drawable before taps are sent.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    ClickReadView view = pager.getChildAt(i).findViewById(R.id.book_click_read);
                    if (view.getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void videoAreaOpensTheVideoScreen() throws Exception {
        openSecondPage();
        // On page 2, y 0.6 falls in track 4, 0.5 to 0.8 high, which carries the mp4 extension.
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.url("/v.mp4").toString(), video.getStringExtra("video_url"));
    }

    @Test
    public void followReadOpensTheEvaluationRoute() throws Exception {
        // The evaluation screens' routes are registered and RECORD_AUDIO granted before follow
        // read is clicked.
        EvaluationActivityTest.registerRoutes(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(false);

        click(R.id.follow_read);
        // Started from the application rather than the activity, so the application's shadow holds
        // the Intent.
        Intent evaluation = shadowOf(app).getNextStartedActivity();
        assertEquals(EvaluationActivity.class.getName(), evaluation.getComponent().getClassName());
        assertEquals("b1", evaluation.getStringExtra(EvaluationActivity.EXTRA_BOOK_ID));
        // Page 1 as three digits.
        assertEquals("001", evaluation.getStringExtra(EvaluationActivity.EXTRA_PAGE_NO));
        // The URL joins HttpClientHolder's base URL with the book id and the padded page.
        assertEquals(HttpClientHolder.getInstance().getBaseUrl() + "/api/app/get_oral_exercises?book_id=b1&page=001",
                evaluation.getStringExtra(EvaluationActivity.EXTRA_URL));
    }

    @Test
    public void pagesWithoutTrackListOpenAndTakeTaps() throws Exception {
        // pages 3 to 7 carry no track list at all
        BookTestSupport.installBook(app, "b1", BookTestSupport.bookJson(server.url("/v.mp4").toString())
                .replace(",\"track_info\":[]", ""));
        // Installing b1 again replaces its zip; the replace strips the empty track_info that
        // page() writes for pages 3 to 7.
        open(false);
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        waitForPage(3);
        // A tap on a page without tracks must not close the reader.
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapOnSentenceWithoutAudioOnlyShowsIt() throws Exception {
        // the second sentence's mp3 is neither in the book nor given by URL
        BookTestSupport.installBook(app, "b1", BookTestSupport.bookJson(server.url("/v.mp4").toString())
                .replace("\"早上好！\",\"mp3name\":\"a1.mp3\",\"mp3url\":\"http://audio/a1.mp3\"", "\"早上好！\",\"mp3name\":\"none.mp3\""));
        open(false);
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        // The text is shown though there is nothing to play.
        assertEquals("早上好！", translate.getText().toString());
    }

    /** Whether a page shown draws the gif file. */
    private boolean drawsGif(File gif) {
        // Each page child is drawn onto a fresh canvas; Robolectric's shadow canvas keeps a text
        // record of draw calls, searched for the GIF's path.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
            pager.getChildAt(i).findViewById(R.id.book_click_read).draw(canvas);
            if (shadowOf(canvas).getDescription().contains(gif.getPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gifAreaPlaysTheGifOnceThenShrinksBack() throws Exception {
        String url = "http://gifs/g.gif";
        // Turns track 4's mp4 extension into a gif shown in original mode.
        BookTestSupport.installBook(app, "b1", BookTestSupport.bookJson(url).replace("\"mp4\"", "\"gif\",\"extend_gif_mode\":\"original\""));
        // The GIF is written to the cache file BookManager maps this URL to, before the book is
        // opened.
        File gif = BookManager.getInstance().getCacheFile(url);
        FileOutputStream out = new FileOutputStream(gif);
        // two frames, 0.5 s and 0.7 s
        out.write(BookTestSupport.gif(8, 6, 50, 70));
        out.close();
        openSecondPage();
        activity.onPhotoTap(pager, 0.5f, 0.6f);
        // Advances the main looper's clock by 1.1 s, still inside the 1.2 s of the two frames.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        assertTrue(drawsGif(gif));
        // the loop ends at 1.2 s, then the box plays back to the track in 0.3 s
        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS);
        // 1.8 s in all, past the 1.5 s at which the loop and the shrink end.
        assertFalse(drawsGif(gif));
    }

    /**
     * Collects the BookEvents posted on the default bus while registered, in arrival order.
     */
    public static class Recorder {
        final List<BookEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(BookEvent event) {
            events.add(event);
        }
    }
}

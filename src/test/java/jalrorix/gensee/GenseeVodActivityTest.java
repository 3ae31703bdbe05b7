/*
 * Robolectric tests for the recorded class screen: playback, the chapter list, the document view,
 * pause and replay, errors with retry, fullscreen and the mobile data hint. setUp makes Wi-Fi
 * active and registers recording "2001" on Site: 12000 ms long, with two documents whose pages
 * become the chapters. Each test starts the screen through start(). It advances the main looper
 * with idle() or idleFor() so that Site's replies and the playback clock run, and Site.reset()
 * clears the recording after each test.
 */
package jalrorix.gensee;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gensee.entity.DocInfo;
import com.gensee.entity.PageInfo;
import com.gensee.entity.VodObject;
import com.gensee.player.Site;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import jalrorix.gensee.ui.GenseeVodActivity;

import static jalrorix.gensee.GenseeTestSupport.idle;
import static jalrorix.gensee.GenseeTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenseeVodActivityTest {

    @Before
    public void setUp() {
        GenseeTestSupport.network(ConnectivityManager.TYPE_WIFI);
        // The pages give three chapters: at 0 ("Warm-up") and 5000 ("Reading") in Unit 3.ppt, and
        // at 8000 in Words.doc, whose page title is empty.
        Site.addRecording("2001", "vodpass", new VodObject("Unit 3 replay", 12000, 5 * 1024 * 1024), Arrays.asList(
                new DocInfo("d1", "Unit 3.ppt", 1, Arrays.asList(new PageInfo(0, "Warm-up"), new PageInfo(5000, "Reading"))),
                new DocInfo("d2", "Words.doc", 2, Arrays.asList(new PageInfo(8000, "")))));
    }

    @After
    public void tearDown() {
        Site.reset();
    }

    /** The extras SimpleWebViewActivity.onOpenVodLive puts. */
    private static GenseeVodActivity start(String roomNumber) {
        Intent intent = new Intent();
        intent.putExtra("room_number", roomNumber);
        intent.putExtra("domain", "class.example.test");
        intent.putExtra("password", "vodpass");
        intent.putExtra("nickname", "Lily");
        intent.putExtra("traning_name", "Reading");
        GenseeVodActivity activity = Robolectric.buildActivity(GenseeVodActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row from the adapter and reads its name colour. The current chapter is drawn
     * in #00b9ff and the others in #333333.
     */
    private static int nameColor(ListView chapters, int row) {
        View view = chapters.getAdapter().getView(row, null, chapters);
        return ((TextView) view.findViewById(R.id.tv_chapter_name)).getCurrentTextColor();
    }

    @Test
    public void playsWithItsChapters() {
        GenseeVodActivity activity = start("2001");
        // The "traning_name" extra ends up in the trainingName field, read here by reflection.
        assertEquals("Reading", ReflectionHelpers.getField(activity, "trainingName"));
        ListView chapters = (ListView) activity.findViewById(R.id.chapter_list);
        // There is one row per page. The last row, whose page title is empty, is named after its
        // document, and its 8000 ms start reads "00:00:08".
        assertEquals(3, chapters.getAdapter().getCount());
        View last = chapters.getAdapter().getView(2, null, chapters);
        assertEquals("Words.doc", text(last, R.id.tv_chapter_name));
        assertEquals("00:00:08", text(last, R.id.tv_chapter_time));
        // The 12000 ms duration reads "00:00:12", and at start the first chapter is the current
        // one.
        assertEquals("00:00:12", text(activity.getWindow().getDecorView(), R.id.tvTimeAll));
        assertEquals(Color.parseColor("#00b9ff"), nameColor(chapters, 0));

        idleFor(2000);
        // The seek bar counts milliseconds, so two seconds of playback put it at 2000 or more.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekBarPlayVideo)).getProgress() >= 2000);
    }

    @Test
    public void chaptersArrivingAfterAnEmptyListAreShown() {
        Site.addRecording("2002", "vodpass", new VodObject("Unit 4 replay", 12000, 0),
                Arrays.asList(new DocInfo("d3", "Unit 4.ppt", 1, null)));
        // The only document of 2002 has no pages, so the chapter list stays hidden until onDocInfo
        // delivers one with a page. The list then shows with one row, and the placeholder hides.
        GenseeVodActivity activity = start("2002");
        ListView chapters = (ListView) activity.findViewById(R.id.chapter_list);
        assertEquals(View.GONE, chapters.getVisibility());

        activity.onDocInfo(Arrays.asList(new DocInfo("d3", "Unit 4.ppt", 1, Arrays.asList(new PageInfo(0, "Listening")))));
        idle();
        assertEquals(View.VISIBLE, chapters.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_chapter_hide).getVisibility());
        assertEquals(1, chapters.getAdapter().getCount());
    }

    @Test
    public void chapterTapSeeksAndDocumentsFollow() {
        GenseeVodActivity activity = start("2001");
        ListView chapters = (ListView) activity.findViewById(R.id.chapter_list);
        // Tapping the second row seeks to its 5000 ms start, moves the highlight from row 0 to row
        // 1 and shows that page in the document view. After 3500 ms more the position is past 5000
        // + 3500 = 8500, beyond the 8000 ms start of the third chapter. Both the document view and
        // the highlight then move on to Words.doc.
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        idle();
        assertEquals(Color.parseColor("#00b9ff"), nameColor(chapters, 1));
        assertEquals(Color.parseColor("#333333"), nameColor(chapters, 0));
        TextView doc = (TextView) activity.findViewById(R.id.imGlDocView);
        assertEquals("Unit 3.ppt Reading", doc.getText().toString());

        idleFor(3500);
        assertTrue(doc.getText().toString().startsWith("Words.doc"));
        assertEquals(Color.parseColor("#00b9ff"), nameColor(chapters, 2));
    }

    @Test
    public void pauseResumeAndPlayAgainAfterTheEnd() {
        GenseeVodActivity activity = start("2001");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayVideo);
        // The first click pauses, so the progress stays still through 3000 ms; the second click
        // resumes it.
        activity.findViewById(R.id.ibPlayPause).performClick();
        idle();
        int paused = seekBar.getProgress();
        idleFor(3000);
        assertEquals(paused, seekBar.getProgress());
        activity.findViewById(R.id.ibPlayPause).performClick();
        idleFor(2000);
        assertTrue(seekBar.getProgress() > paused);

        // 15000 ms runs past the 12000 ms end, after which the seek bar reads 0 and a further
        // click plays from the start again.
        idleFor(15000);
        assertEquals(0, seekBar.getProgress());
        activity.findViewById(R.id.ibPlayPause).performClick();
        idleFor(2500);
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void wrongOrEmptyNumberShowsTheErrorAndRetries() {
        // "9999" is reported as an unknown recording and "" as bad parameters.
        GenseeVodActivity activity = start("9999");
        assertEquals("点播编号不存在或点播不存在", text(activity.getWindow().getDecorView(), R.id.tv_error));
        activity = start("");
        View error = activity.findViewById(R.id.tv_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("请检查参数", text(activity.getWindow().getDecorView(), R.id.tv_error));

        // Setting the number on the screen's vodParam field to 2001 makes the tap on the error
        // retry with a recording that exists.
        ReflectionHelpers.<com.gensee.entity.InitParam>getField(activity, "vodParam").setNumber("2001");
        error.performClick();
        idle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("00:00:12", text(activity.getWindow().getDecorView(), R.id.tvTimeAll));
    }

    @Test
    public void fullscreenRotatesWithoutRestarting() {
        GenseeTestSupport.network(ConnectivityManager.TYPE_WIFI);
        // Starts with only number, domain and password. Robolectric recreates an activity on a
        // configuration change unless it handles that change itself, so assertSame checks the
        // screen was kept; the video container then fills the height.
        ActivityController<GenseeVodActivity> controller = Robolectric.buildActivity(GenseeVodActivity.class,
                new Intent().putExtra("room_number", "2001").putExtra("domain", "d").putExtra("password", "vodpass")).setup();
        idle();
        GenseeVodActivity activity = controller.get();
        activity.findViewById(R.id.iv_vod_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertSame(activity, controller.get());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.rl_vod_container).getLayoutParams().height);
    }

    @Test
    public void mobileDataWaitsForContinue() {
        GenseeTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        GenseeVodActivity activity = start("2001");
        // On mobile data the hint shows the video's duration text and no chapters; continuing
        // hides the hint and loads the three chapters.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flNoWiFiHint).getVisibility());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tvVideoInfo).contains("视频时长"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.chapter_list)).getAdapter().getCount());

        activity.findViewById(R.id.tv_continue_play).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.flNoWiFiHint).getVisibility());
        assertEquals(3, ((ListView) activity.findViewById(R.id.chapter_list)).getAdapter().getCount());
    }
}

/*
 * Drives the role-play flow under Robolectric, in which the user reads one speaker's caption lines
 * over a video. setUp serves a two-unit video list and writes a three-line caption file and a
 * 4-second video for the first unit. It records only that unit as downloaded, then opens the video
 * list through the entrance facade. Each test walks the screens by building the next activity from
 * the intent the previous one started, so its steps must run in order. The second unit is never
 * authorized, and the refusal test depends on that.
 */
package com.galveren.ienglish;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.ienglish.BookFixture.M1;
import static com.galveren.ienglish.BookFixture.M2;
import static com.galveren.ienglish.BookFixture.idle;
import static com.galveren.ienglish.BookFixture.text;
import static com.galveren.ienglish.BookFixture.dialogMessage;
import static com.galveren.ienglish.SpeechFixture.reading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.RoleTalkActivity;
import com.galveren.ienglish.speech.activity.RoleTalkBestScoreActivity;
import com.galveren.ienglish.speech.activity.RoleTalkChoicesActivity;
import com.galveren.ienglish.speech.activity.VideoListActivity;
import com.galveren.ienglish.speech.parser.ModuleListParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class RoleTalkTest {

    private static final String BOOK = "1001_F";

    private SpeechFixture speech;
    private VideoListActivity videos;

    @Before
    public void setUp() throws Exception {
        // "mp4" makes the modules endpoint report both units as mp4, the same type that downloaded
        // records for M1.
        speech = new SpeechFixture("mp4");
        speech.book.put("videos.xml", text("<videos><moduleList>"
                + "<module><name>" + M1 + "</name><title>Hello</title><videos><video file=\"v1.mp4\" title=\"Greeting\" duration=\"4\"/></videos></module>"
                + "<module><name>" + M2 + "</name><title>School</title><videos><video file=\"v2.mp4\" title=\"Class\" duration=\"4\"/></videos></module>"
                + "</moduleList></videos>"));
        // Each caption line has a start and end time, a speaker, the English line and a gloss in
        // braces. Amy's only line runs from 1.00 s to 2.00 s, which is why the first test sees her
        // prompt only after 1.2 s.
        speech.book.putUnit(M1, "mp4/captions/v1.txt", "[role:1]\n[00:00:00.00,00:00:01.00]Tom:Hello, Amy.{你好，艾米。}\n"
                + "[00:00:01.00,00:00:02.00]Amy:Hi, Tom.{你好，汤姆。}\n[00:00:02.00,00:00:03.00]Tom:Bye.{再见。}\n");
        File video = speech.book.putUnit(M1, "mp4/v1.mp4", "mp4");
        // The shadow media player needs a registered duration before it can prepare the video.
        // 4000 ms reaches past the last caption, which ends at 3.00 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Only M1 is recorded as downloaded; M2 is neither downloaded nor authorized.
        speech.downloaded(BOOK, M1, "mp4");
        // Kind "talk" routes through openSpeechByTalk, and the facade's callback yields the
        // VideoListActivity intent.
        videos = Robolectric.buildActivity(VideoListActivity.class, SpeechFixture.open(BookFixture.host(), BOOK, "talk", null)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        speech.book.sdk.server.shutdown();
    }

    @Test
    public void aChosenRoleIsReadOverTheVideoAndItsBestScoresListed() throws Exception {
        StickyListHeadersListView list = videos.findViewById(R.id.sgvContent);
        // One row per module in videos.xml.
        assertEquals(2, list.getAdapter().getCount());
        videos.onItemClick(null, null, 0, 0);
        RoleTalkChoicesActivity choices = Robolectric.buildActivity(RoleTalkChoicesActivity.class,
                shadowOf(videos).getNextStartedActivity()).setup().get();
        ViewGroup strip = choices.findViewById(R.id.role_choices);
        // The strip fills asynchronously, so the test waits for one group of three children before
        // clicking; clicking the third child is expected to select Amy.
        await(() -> strip.getChildCount() == 1 && ((ViewGroup) strip.getChildAt(0)).getChildCount() == 3);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("Amy", ((TextView) choices.findViewById(R.id.role_name)).getText().toString());
        choices.findViewById(R.id.role_enter).performClick();

        RoleTalkActivity talk = Robolectric.buildActivity(RoleTalkActivity.class, shadowOf(choices).getNextStartedActivity()).setup().get();
        TextView state = talk.findViewById(R.id.role_talk_state);
        // Amy's line is caption index 1, so its reading is v1_1.pcm. Pattern "x" makes all 50
        // frames loud, which the later assertion expects to score 100. The file must exist before
        // the start tap.
        reading(new File(speech.userData(BOOK, M1), "role/msc/v1_1.pcm"), "x");
        talk.findViewById(R.id.role_talk_start).performClick();
        // After 500 ms the state shows the chosen role. After a further 700 ms (1.2 s in all)
        // playback is past Amy's 1.00 s start, so the state asks for her line.
        idle(500);
        assertEquals("你的角色：Amy", state.getText().toString());
        idle(700);
        assertEquals("请读：Hi, Tom.", state.getText().toString());
        // The second tap ends the reading so that it is scored.
        talk.findViewById(R.id.role_talk_start).performClick();
        idle(100);
        ListView lines = talk.findViewById(R.id.role_talk_list);
        // Row 1 of the caption list is Amy's line and carries her score.
        assertEquals("100", ((TextView) lines.getAdapter().getView(1, null, lines).findViewById(R.id.role_subtitle_score)).getText().toString());
        // A further 2100 ms brings the clock to about 3.4 s, past the last caption's 3.00 s end,
        // so the run has finished.
        idle(2100);
        assertEquals("配音完成", state.getText().toString());

        talk.findViewById(R.id.role_talk_best).performClick();
        RoleTalkBestScoreActivity best = Robolectric.buildActivity(RoleTalkBestScoreActivity.class, shadowOf(talk).getNextStartedActivity())
                .setup().get();
        ListView scores = best.findViewById(R.id.lvBest);
        // Only Amy's line was read, so exactly one best score is listed.
        assertEquals(1, scores.getAdapter().getCount());
        TextView content = scores.getAdapter().getView(0, null, scores).findViewById(R.id.gd_score_content);
        assertEquals("Hi, Tom.", content.getText().toString());
    }

    @Test
    public void aPaidUnitsRolePlayIsRefused() throws Exception {
        // Position 1 is M2, which is not authorized.
        videos.onItemClick(null, null, 1, 1);
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        // The refusal must not start any screen.
        assertEquals(null, shadowOf(videos).getNextStartedActivity());
        // The dialog is dismissed so that the next wait sees the dialog raised by the choices
        // screen.
        ShadowDialog.getLatestDialog().findViewById(com.galveren.flippedjxb.sdk.R.id.alert_btn_neg).performClick();
        // The choices screen is opened directly for position 1, skipping the list's check; it must
        // refuse on its own.
        Intent second = new Intent(videos, RoleTalkChoicesActivity.class).putExtra("bookID", BOOK).putExtra("position", 1);
        Robolectric.buildActivity(RoleTalkChoicesActivity.class, second).setup();
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));

        // The talk screen is built directly with rolePosition -1 and the module list parsed from
        // the book folder's file named by Crypto.encode32("videos.xml"). Its own check finishes it
        // and reports the refusal as a toast, not a dialog.
        Intent paid = new Intent(videos, RoleTalkActivity.class).putExtra("bookID", BOOK).putExtra("position", 1)
                .putExtra("rolePosition", -1).putExtra("mainList", ModuleListParser.parse(
                        FileUtil.readFile(new File(speech.book.bookDir, Crypto.encode32("videos.xml")).getPath())));
        RoleTalkActivity talk = Robolectric.buildActivity(RoleTalkActivity.class, paid).setup().get();
        assertTrue(talk.isFinishing());
        assertEquals("请购买本书后再进行操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCaptionFileThatDoesNotParseOffersTheUnitAgain() throws Exception {
        // This caption line has a start time but no end time. It fails to parse, so the choices
        // screen offers the unit's download again even though the unit is recorded as downloaded.
        speech.book.putUnit(M1, "mp4/captions/v1.txt", "[role:1]\n[00:00:00.00]Tom:Hello, Amy.{你好，艾米。}\n");
        videos.onItemClick(null, null, 0, 0);
        Robolectric.buildActivity(RoleTalkChoicesActivity.class, shadowOf(videos).getNextStartedActivity()).setup();
        await(() -> dialogMessage().endsWith("扮角色资源未下载，需要立即下载"));
    }
}

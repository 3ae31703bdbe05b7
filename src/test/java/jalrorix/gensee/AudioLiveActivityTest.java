/*
 * Robolectric tests for the recorded audio lesson screen, which receives a list of lessons and an
 * index and plays the lesson at that index. Each test registers recordings on Site by room number
 * and password, then starts the activity through start(). It advances the main looper clock with
 * idle() or idleFor() so that Site's replies and the playback clock run. The assertions read the
 * title, time texts, document view, seek bar and button states, and Site.reset() clears the
 * recordings after each test.
 */
package jalrorix.gensee;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gensee.entity.DocInfo;
import com.gensee.entity.PageInfo;
import com.gensee.entity.VodObject;
import com.gensee.player.Site;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jalrorix.gensee.bean.AudioLiveBean;
import jalrorix.gensee.ui.AudioLiveActivity;

import static jalrorix.gensee.GenseeTestSupport.idle;
import static jalrorix.gensee.GenseeTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioLiveActivityTest {

    @After
    public void tearDown() {
        Site.reset();
    }

    /**
     * Every bean uses the password "pw", the same password the recordings are registered under, so
     * the room number decides whether a recording is found.
     */
    private static AudioLiveBean bean(String title, String number) {
        AudioLiveBean bean = new AudioLiveBean();
        bean.title = title;
        bean.room_number = number;
        bean.watch_password = "pw";
        return bean;
    }

    /** The extras SimpleWebViewActivity.onOpenVodLiveByIndex puts. */
    private static AudioLiveActivity start(int index, AudioLiveBean... beans) {
        Intent intent = new Intent();
        intent.putExtra("room_number", "3001");
        intent.putExtra("domain", "class.example.test");
        intent.putExtra("password", "pw");
        intent.putExtra("nickname", "Lily");
        intent.putExtra("vodlive", (Serializable) new ArrayList<>(Arrays.asList(beans)));
        intent.putExtra("index", index);
        AudioLiveActivity activity = Robolectric.buildActivity(AudioLiveActivity.class, intent).setup().get();
        // Lets Site's replies arrive by running the main looper for three times Site.LATENCY.
        idle();
        return activity;
    }

    private static String text(AudioLiveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheRecordingAtTheIndexAndMovesAlong() {
        Site.addRecording("3001", "pw", new VodObject("Lesson 1", 60000, 0), Collections.<DocInfo>emptyList());
        Site.addRecording("3002", "pw", new VodObject("Lesson 2", 125000, 0),
                Arrays.asList(new DocInfo("d", "Lesson 2.ppt", 1, Arrays.asList(new PageInfo(0, "Words")))));
        // Index 1 selects the second bean, so Lesson 2 plays first; as the last entry, it enables
        // previous but not next.
        AudioLiveActivity activity = start(1, bean("Lesson 1", "3001"), bean("Lesson 2", "3002"));
        assertEquals("Lesson 2", text(activity, R.id.tv_audio_title));
        // 125000 ms is 2 minutes 5 seconds, shown as "02:05".
        assertEquals("02:05", text(activity, R.id.tv_audio_time_all));
        // The document view shows the document name followed by the page title.
        assertEquals("Lesson 2.ppt Words", text(activity, R.id.imGlDocView));
        assertTrue(activity.findViewById(R.id.btn_audio_prev).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_audio_next).isEnabled());
        idleFor(2000);
        assertEquals("00:02", text(activity, R.id.tv_audio_time_now));

        // The play button now pauses, so three more seconds leave the time at 00:02.
        activity.findViewById(R.id.ib_audio_play).performClick();
        idleFor(3000);
        assertEquals("00:02", text(activity, R.id.tv_audio_time_now));

        activity.findViewById(R.id.btn_audio_prev).performClick();
        idle();
        assertEquals("Lesson 1", text(activity, R.id.tv_audio_title));
        // Moving back loads Lesson 1, whose 60000 ms reads "01:00", and the seek bar starts again
        // from 0.
        assertEquals("01:00", text(activity, R.id.tv_audio_time_all));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.sb_audio)).getProgress());
    }

    @Test
    public void pauseAfterMovingToAnotherRecordingPauses() {
        Site.addRecording("3001", "pw", new VodObject("Lesson 1", 60000, 0), Collections.<DocInfo>emptyList());
        Site.addRecording("3002", "pw", new VodObject("Lesson 2", 60000, 0), Collections.<DocInfo>emptyList());
        AudioLiveActivity activity = start(0, bean("Lesson 1", "3001"), bean("Lesson 2", "3002"));
        // Moving to the next lesson starts it playing, so after 3000 ms the time reads 00:03. The
        // next click of the play button must then pause rather than resume.
        activity.findViewById(R.id.btn_audio_next).performClick();
        idle();
        idleFor(3000);
        assertEquals("00:03", text(activity, R.id.tv_audio_time_now));

        activity.findViewById(R.id.ib_audio_play).performClick();
        idleFor(3000);
        assertEquals("00:03", text(activity, R.id.tv_audio_time_now));
    }

    @Test
    public void unknownRecordingShowsTheErrorAndRetries() {
        AudioLiveActivity activity = start(0, bean("Lesson 9", "3009"));
        View error = activity.findViewById(R.id.tv_audio_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Room 3009 has no recording yet, so the error view shows, with the code 15 in its text.
        assertEquals("加载失败（15），点击重试", text(activity, R.id.tv_audio_error));

        // Once the recording exists, tapping the error retries and succeeds even with a null
        // document list; 30000 ms reads "00:30".
        Site.addRecording("3009", "pw", new VodObject("Lesson 9", 30000, 0), null);
        error.performClick();
        idle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("00:30", text(activity, R.id.tv_audio_time_all));
    }
}

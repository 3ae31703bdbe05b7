/*
 * Exercises the speech practice and speech test screens of book 1001_D, opened through the
 * entrance facade. Each test opens SpeechActivity and waits for its first server requests, then
 * drives the hosted fragment by clicking views and reading their text. Readings are faked by
 * writing PCM files before each record tap, so a file's loudness pattern sets the score; all loud
 * gives 100. Scores and kept recordings end up in a database and folders under userData, which the
 * tests read back.
 */
package com.galveren.ienglish;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.ienglish.BookFixture.M1;
import static com.galveren.ienglish.BookFixture.M2;
import static com.galveren.ienglish.BookFixture.dialogMessage;
import static com.galveren.ienglish.SpeechFixture.reading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galveren.flippedjxb.SdkTestSupport;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.SpeechActivity;
import com.galveren.ienglish.speech.activity.SpeechBestScoreActivity;
import com.galveren.ienglish.speech.activity.SpeechContentActivity;
import com.galveren.ienglish.speech.activity.SpeechTestScoreActivity;
import com.galveren.ienglish.speech.fragment.GDFragment;
import com.galveren.ienglish.speech.fragment.SpeechTestFragment;
import com.galveren.ienglish.speech.model.VoiceEntity;
import com.galveren.ienglish.speech.score.GDScore;
import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private SpeechFixture speech;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // "voice" makes the modules endpoint report both units as voice type.
        speech = new SpeechFixture("voice");
        host = BookFixture.host();
    }

    @After
    public void tearDown() throws Exception {
        speech.book.sdk.server.shutdown();
    }

    private SpeechActivity open(String kind, String module) throws Exception {
        // A null module leaves the choice of part to the screen; the facade's callback yields the
        // intent.
        SpeechActivity activity = Robolectric.buildActivity(SpeechActivity.class, SpeechFixture.open(host, "1001_D", kind, module)).setup().get();
        // At least three requests must reach the fake server before the screen is settled and
        // handed back.
        await(() -> speech.book.sdk.server.getRequestCount() >= 3);
        SdkTestSupport.settle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Reads the sentence on show: the record button starts the reading and a second tap ends it. */
    private static void read(View fragment, int button) {
        // The first tap starts the reading and the second ends it. Idling the main looper lets the
        // posted scoring result reach the views before the caller asserts.
        fragment.findViewById(button).performClick();
        fragment.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSentenceReadIsScoredAndItsBestReadingKept() throws Exception {
        speech.installVoices();
        SpeechActivity activity = open("practice", null);
        GDFragment practice = (GDFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        View view = practice.getView();
        ListView list = view.findViewById(R.id.gd_list);
        // Part s1 of unit 1 holds two sentences.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("练口语", text(activity.getWindow().getDecorView(), R.id.activity_title));

        // Sentence 1 of part s1 reads from msc/s1_1.pcm. The user folder is keyed by "1001" even
        // though the screen was opened for "1001_D".
        File latest = new File(speech.userData("1001", M1), "msc/s1_1.pcm");
        // All 50 frames are loud, so the expected score is 100.
        reading(latest, "x");
        read(view, R.id.gd_record);
        assertEquals("本次：100", text(view, R.id.gd_score_now));
        assertEquals("最高：100", text(view, R.id.gd_score_best));
        // The bytes of the best reading are kept to compare with the stored recording later.
        byte[] best = Files.readAllBytes(latest.toPath());

        // Only one frame in three is loud, so the score falls strictly between 0 and 100 and the
        // best stays at 100.
        reading(latest, "x..");
        read(view, R.id.gd_record);
        String now = text(view, R.id.gd_score_now);
        // The score text is a label, a full-width colon, then the number, so only the part after
        // the colon is parsed.
        int second = Integer.parseInt(now.substring(now.indexOf('：') + 1));
        assertTrue(second > 0 && second < 100);
        assertEquals("最高：100", text(view, R.id.gd_score_best));

        DbAccess db = DbAccess.create(activity, speech.userData("1001", M1) + "/db", "learn.db", 1, null);
        // Two readings still leave a single row for the sentence; the lower second score neither
        // added a row nor replaced it.
        List<GDScore> scores = db.findAll(Selector.from(GDScore.class).where("testId", "=", "s1_1"));
        assertEquals(1, scores.size());
        assertEquals(100, scores.get(0).getScore());
        assertEquals("Good morning.", scores.get(0).getContent());
        // pointCnt holds the word string produced by extractScores.
        assertEquals("Good,morning,", scores.get(0).getPointCnt());
        // The row's record file still holds the 100-point reading, although s1_1.pcm has since
        // been overwritten by the weaker one.
        assertTrue(Arrays.equals(best, Files.readAllBytes(new File(scores.get(0).getRecordFile()).toPath())));

        // Pausing the activity is what records the evaluator study time checked next.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertTrue(FlippedJxbRecord.getStudyHistory(activity, "u1", "1001_D", FlippedJxbRecord.ACTION.EVALUATOR) > 0);
    }

    @Test
    public void aSpeechTestKeepsEachSentencesBestReadingAndReplaysIt() throws Exception {
        speech.installVoices();
        SpeechActivity activity = open("test", null);
        SpeechTestFragment test = (SpeechTestFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        View view = test.getView();
        // Progress shows the sentence number over the sentence count of part s1.
        assertEquals("1/2", text(view, R.id.speech_test_progress));
        // Next before any reading does not advance.
        view.findViewById(R.id.speech_test_next).performClick();
        assertEquals("1/2", text(view, R.id.speech_test_progress));

        File folder = new File(speech.userData("1001", M1), "test");
        // Half the frames are loud.
        reading(new File(folder, "msc/s1_1.pcm"), "x.");
        read(view, R.id.speech_test_record);
        String first = text(view, R.id.speech_test_score);
        // One loud frame in three scores below the previous reading, so the shown score stays at
        // the first one.
        reading(new File(folder, "msc/s1_1.pcm"), "x..");
        read(view, R.id.speech_test_record);
        assertEquals(first, text(view, R.id.speech_test_score));
        // Sentence 2's reading is all loud, so 100 is expected, and its bytes are kept to compare
        // with playback.
        byte[] kept = Files.readAllBytes(reading(new File(folder, "msc/s1_2.pcm"), "x").toPath());
        view.findViewById(R.id.speech_test_next).performClick();
        assertEquals("How are you?", text(view, R.id.speech_test_content));
        read(view, R.id.speech_test_record);
        // Next after the last sentence starts the score screen.
        view.findViewById(R.id.speech_test_next).performClick();

        Intent scores = shadowOf(activity).getNextStartedActivity();
        SpeechTestScoreActivity result = Robolectric.buildActivity(SpeechTestScoreActivity.class, scores).setup().get();
        int firstScore = Integer.parseInt(first.substring(first.indexOf('：') + 1));
        // The average is the integer division of the two best scores; if the first were 65, (65 +
        // 100) / 2 gives 82.
        assertEquals(String.valueOf((firstScore + 100) / 2), text(result.getWindow().getDecorView(), R.id.activity_ienglish_speech_test_score_aver));
        result.findViewById(R.id.activity_ienglish_speech_test_score_record).performClick();

        SpeechBestScoreActivity best = Robolectric.buildActivity(SpeechBestScoreActivity.class, shadowOf(result).getNextStartedActivity())
                .setup().get();
        ViewGroup rows = best.findViewById(R.id.speech_score_ll);
        // One row per sentence.
        assertEquals(2, rows.getChildCount());
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to a shadow AudioTrack so that playback can be compared byte
        // for byte.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        rows.getChildAt(1).findViewById(R.id.speech_best_play).performClick();
        // The wait ends when the best-score screen's playing flag drops.
        await(() -> !best.playing);
        // Row 1 replays sentence 2's kept reading unchanged.
        assertTrue(Arrays.equals(kept, played.toByteArray()));
    }

    @Test
    public void theCataloguePicksAnotherPartAndRefusesItsDownloadsUntilTheBookIsBought() throws Exception {
        speech.installVoices();
        SpeechActivity activity = open("practice", null);
        activity.findViewById(R.id.ienglish_speech_content).performClick();
        // The content screen is started for a result, which the test delivers back by hand below.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        SpeechContentActivity content = Robolectric.buildActivity(SpeechContentActivity.class, pick.intent).setup().get();
        StickyListHeadersListView parts = content.findViewById(R.id.activity_ienglish_speech_content_listview);
        // Three parts across both units: s1 and s2 of unit 1, and s3 of unit 2.
        assertEquals(3, parts.getAdapter().getCount());
        // The book is not bought, so the download button raises the purchase dialog.
        content.findViewById(R.id.activity_role_choices_download).performClick();
        assertEquals("请购买本书后再进行操作", dialogMessage());

        content.onItemClick(null, null, 1, 1);
        // The content screen's result is delivered with request code 1102, after which the
        // activity shows part s2.
        shadowOf(activity).receiveResult(pick.intent, 1102, shadowOf(content).getResultIntent());
        ListView sentences = activity.getSupportFragmentManager().findFragmentById(R.id.main).getView().findViewById(R.id.gd_list);
        assertEquals(1, sentences.getAdapter().getCount());
        // Part s2 holds the single sentence "Fine, thank you.".
        assertEquals("Fine, thank you.", ((VoiceEntity.VoiceItem) sentences.getAdapter().getItem(0)).getText());
    }

    @Test
    public void aPaidUnitIsRefusedUntilTheBookIsBought() throws Exception {
        speech.installVoices();
        // Opening unit 2 directly is refused while the book is not bought.
        SpeechActivity refused = open("practice", M2);
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        Intent[] order = new Intent[1];
        // The receiver is registered on the local broadcast manager before the positive button is
        // pressed, so the order broadcast is caught.
        LocalBroadcastManager.getInstance(refused).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                order[0] = intent;
            }
        }, new IntentFilter("com.galveren.flippedjxb.ORDER_PAY"));
        ShadowDialog.getLatestDialog().findViewById(com.galveren.flippedjxb.sdk.R.id.alert_btn_pos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The order broadcast carries the book id, and the refused screen finishes.
        assertEquals("1001_D", order[0].getStringExtra("bookID"));
        assertTrue(refused.isFinishing());

        // Once the book is authorized, the same open ends with the already-bought toast.
        speech.book.authorize("1001_D", true);
        open("practice", M2);
        await(() -> "您已购买本书，请继续使用!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void missingSpeechFilesAreOfferedForDownload() throws Exception {
        // With no voice.xml at all, the download prompt names the catalogue.
        open("practice", null);
        assertEquals("当前目录语音评测资源未下载，需要立即下载", dialogMessage());
        // Once voice.xml lists M1's s1 but none of its files exist, the prompt names the unit
        // instead.
        speech.book.put("voice.xml", BookFixture.text("<voices><module name=\"" + M1 + "\"><voice name=\"s1\"/></module></voices>"));
        open("test", null);
        assertEquals("当前" + M1 + "语音评测资源未下载，需要立即下载", dialogMessage());
    }
}

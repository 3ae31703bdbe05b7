/*
 * Runs AbsFunctionActivity's speech engine without UI, with Robolectric's ShadowAudioRecord
 * feeding it a synthetic sine tone. record() initialises an engine, starts it on a sentence, waits
 * for volume reports, stops it and waits for the EvalResult. Every callback is appended in arrival
 * order to one list that the assertions index into. A second test cancels a recording and checks
 * that only the cancel callback arrives. The audio source is static shadow state, so tearDown
 * clears it after each test.
 */
package com.jalrorix.commonlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrorix.commonlib.model.EvalResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbsFunctionActivityTest {

    /**
     * A concrete subclass so Robolectric can build the activity.
     */
    public static class ScoringActivity extends AbsFunctionActivity {
    }

    /** A microphone that hears a 440 Hz tone, at about twenty times real time. */
    private static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the wave continues without a jump from one
            // buffer to the next.
            long t;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, t++) {
                    // Samples follow 8000 × sin(2π × 440 × t / 16000), a 440 Hz wave at a 16000 Hz
                    // rate with amplitude 8000 out of the 32767 a short allows.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private EvalResult record(String engineType) throws Exception {
        microphone();
        ScoringActivity activity = Robolectric.buildActivity(ScoringActivity.class).setup().get();
        // Holds mixed entries: the Boolean from init at index 0, Integer volumes, then the
        // EvalResult or "canceled".
        final List<Object> heard = new ArrayList<>();
        activity.initEngineNoUI("phrases", engineType, "7", new AbsFunctionActivity.AiEngineCallback() {
            @Override
            public void onEngineInit(boolean success) {
                heard.add(success);
            }

            @Override
            public void onVolumeChanged2(int volume) {
                heard.add(volume);
            }

            @Override
            public void onEvalResult(EvalResult response) {
                heard.add(response);
            }

            @Override
            public void onCanceled() {
                heard.add("canceled");
            }
        });
        // Init reports on the main looper, so it is idled before checking the first entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, heard.get(0));
        activity.startEngine("Good morning, Miss Li");
        // six tenths of a second of sound, each reported by its volume
        for (int i = 0; i < 2000 && heard.size() < 7; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.stopEngine();
        // Waits up to 2000 rounds of 20 ms for the last entry to be the result, idling so
        // main-thread callbacks arrive.
        for (int i = 0; i < 2000 && !(heard.get(heard.size() - 1) instanceof EvalResult); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the volume was reported", heard.get(1) instanceof Integer);
        EvalResult result = (EvalResult) heard.get(heard.size() - 1);
        // The saved recording must exceed 16044 bytes.
        assertTrue(new File(result.localpath).length() > 44 + 16000);
        return result;
    }

    @Test
    public void aToneIsScoredWordByWord() throws Exception {
        // Both engine types must score the four-word sentence alike; index 2 is the third word,
        // "Miss".
        for (String engine : new String[]{"offline_xs", "online_cs"}) {
            EvalResult result = record(engine);
            assertEquals(4, result.detail.size());
            assertEquals("Miss", result.detail.get(2).word);
            assertEquals("100", result.detail.get(2).score);
            assertEquals(100f, result.score, 0);
        }
    }

    @Test
    public void aCanceledRecordingIsNotScored() throws Exception {
        microphone();
        ScoringActivity activity = Robolectric.buildActivity(ScoringActivity.class).setup().get();
        final List<String> heard = new ArrayList<>();
        activity.initEngineNoUI("phrases", "offline_xs", "7", new AbsFunctionActivity.AiEngineCallback() {
            public void onEngineInit(boolean success) { }
            public void onVolumeChanged2(int volume) { }
            public void onEvalResult(EvalResult response) { heard.add("result"); }
            public void onCanceled() { heard.add("canceled"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        activity.startEngine("hello");
        Thread.sleep(100);
        // Cancelling before stopping must yield only "canceled", with no result, and leave
        // singEngine set.
        activity.cancelEngine();
        activity.stopEngine();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals("canceled", heard.get(0));
        assertNotNull(activity.singEngine);
    }
}

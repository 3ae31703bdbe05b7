/*
 * Wraps a MediaRecorder that writes AMR narrow-band audio into a file in the app's cache
 * directory, named by the current time. The view is visible while recording. startRecording does
 * nothing while a recording runs; stopRecording and discardRecording end it. getVoiceFilePath
 * gives the last file's path for sending.
 */
package com.easemob.easeui.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message from the microphone into the app's cache while it shows its hint.
 */
public class EaseVoiceRecorderView extends TextView {
    /**
     * Non-null only while a recording runs; stopRecording releases and clears it on both its
     * outcomes.
     */
    private MediaRecorder recorder;
    private File voiceFile;
    private long startTime;

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRecording() {
        if (recorder != null) return;
        voiceFile = new File(getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        setVisibility(VISIBLE);
    }

    /** Stops and returns the recording's whole seconds, or -1 if none was going on. */
    public int stopRecording() {
        if (recorder == null) return -1;
        setVisibility(GONE);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was written
            voiceFile.delete();
            return 0;
        } finally {
            recorder.release();
            recorder = null;
        }
        // Whole seconds since start, truncated: 2500 ms gives 2, and 800 ms gives 0, which the
        // chat treats as too short.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public void discardRecording() {
        // A result of -1 means no recording was running and there is no file to delete.
        if (stopRecording() >= 0) {
            voiceFile.delete();
        }
    }

    public String getVoiceFilePath() {
        return voiceFile.getAbsolutePath();
    }
}

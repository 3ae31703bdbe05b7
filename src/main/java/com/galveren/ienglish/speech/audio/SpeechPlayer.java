/*
 * Plays a byte array of raw PCM through a streaming AudioTrack. setAudioParams and setAudioData
 * must come before prepare, which opens the track. play then writes the data from a new thread in
 * pieces of 4096 bytes. That thread and the caller share the volatile state: stop and release end
 * the write loop by moving the state away from playing, and each change is reported to the
 * optional handler.
 */
package com.galveren.ienglish.speech.audio;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

/**
 * Plays raw PCM (a recording) through an AudioTrack on a thread of its own. Each change of state
 * goes to the handler as message 16 with the state in obj: 0 uninit, 1 prepared, 2 playing,
 * 4 stopped (also when the data has all been played).
 */
public class SpeechPlayer {

    public static final int MSG_STATE = 16;
    public static final int MPS_UNINIT = 0;
    public static final int MPS_PREPARE = 1;
    public static final int MPS_PLAYING = 2;
    public static final int MPS_STOP = 4;

    private final Handler handler;
    private AudioParams params;
    private byte[] data;
    private AudioTrack track;
    private volatile int state = MPS_UNINIT;

    public SpeechPlayer(Handler handler) {
        this.handler = handler;
    }

    public void setAudioParams(AudioParams params) {
        this.params = params;
    }

    public void setAudioData(byte[] data) {
        this.data = data;
    }

    /** Opens the output; without data or parameters the player stays uninit. */
    public void prepare() {
        if (data == null || params == null || track != null) {
            return;
        }
        // The buffer is at least 4096 bytes, the size of each write below.
        int buffer = Math.max(AudioTrack.getMinBufferSize(params.sampleRate, params.channelConfig, params.audioFormat), 4096);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate, params.channelConfig, params.audioFormat,
                buffer, AudioTrack.MODE_STREAM);
        setState(MPS_PREPARE);
    }

    public void play() {
        if (state != MPS_PREPARE) {
            return;
        }
        // Copied to locals so the writing thread keeps its track and data even after release
        // clears the field.
        final AudioTrack output = track;
        final byte[] pcm = data;
        setState(MPS_PLAYING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                output.play();
                for (int offset = 0; offset < pcm.length && state == MPS_PLAYING; offset += 4096) {
                    output.write(pcm, offset, Math.min(4096, pcm.length - offset));
                }
                synchronized (SpeechPlayer.this) {
                    // Checked under the lock, so if stop or release came first the track is not
                    // stopped a second time.
                    if (state == MPS_PLAYING) {
                        output.stop();
                        setState(MPS_STOP);
                    }
                }
            }
        }).start();
    }

    public synchronized void stop() {
        if (state == MPS_PLAYING) {
            track.stop();
            setState(MPS_STOP);
        }
    }

    public synchronized void release() {
        stop();
        if (track != null) {
            track.release();
            track = null;
        }
        // Reported even when nothing was prepared, so a listener always ends up seeing uninit.
        setState(MPS_UNINIT);
    }

    private void setState(int newState) {
        state = newState;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, MSG_STATE, newState));
        }
    }
}

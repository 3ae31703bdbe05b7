/*
 * Holds one lazily created MediaPlayer in static fields. getInstance, play and stop synchronize on
 * the class, while state is read and written without locking. stop releases the player and nulls
 * the field, so a reference taken earlier from getInstance must not be used after it.
 */
package com.galveren.flippedjxb.sdk.Help;

import android.media.MediaPlayer;

/**
 * 电子书各页面共用的一个播放器，state 记下页面自己的播放状态（1 暂停，2 播放）。
 */
public class MediaPlayerHelp {

    private static MediaPlayer mediaPlayer;
    private static int state;

    public static synchronized MediaPlayer getInstance() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    public static int getState() {
        return state;
    }

    public static void setState(int state) {
        MediaPlayerHelp.state = state;
    }

    public static synchronized void play() {
        try {
            // Does nothing when there is no player or it is already playing.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (IllegalStateException ignored) {
            // 播放器还没准备好数据源
        }
    }

    /**
     * 停止并释放播放器，下次 getInstance 重新创建。
     */
    public static synchronized void stop() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            // The player is released whether or not it was playing; stop is called only while it
            // plays.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // State goes back to 0, which is neither of the paused or playing values.
        state = 0;
    }
}

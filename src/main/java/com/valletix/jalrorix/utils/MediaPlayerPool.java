/*
 * Keeps one MediaPlayer per path in players. play replaces any player already on that path, and
 * stop or completion removes the player and releases it.
 */
package com.valletix.jalrorix.utils;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * One MediaPlayer per audio path, for the page's background and effect sounds: play with a loop
 * count (-1 loops forever, n repeats n more times) and a volume, change the volume, stop.
 */
public class MediaPlayerPool {
    private final Map<String, MediaPlayer> players = new HashMap<>();

    public void play(final String path, final int loop, float volume) {
        stop(path);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setVolume(volume, volume);
            player.setLooping(loop < 0);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Counts the repeats still owed: loop 2 plays three times in all. With loop below
                // 0 looping is on, and this listener is not reached at the end of each pass.
                int left = loop;

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (left > 0) {
                        left--;
                        mp.seekTo(0);
                        mp.start();
                    } else if (players.get(path) == mp) {
                        players.remove(path);
                        mp.release();
                    }
                }
            });
            player.prepare();
            player.start();
            players.put(path, player);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup is released and never stored, so the map holds only started players.
            player.release();
        }
    }

    public void setVolume(String path, float volume) {
        MediaPlayer player = players.get(path);
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }


    public void stop(String path) {
        MediaPlayer player = players.remove(path);
        if (player != null) {
            try {
                // stop can throw in some player states; the player is released either way.
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
        }
    }

    public void release() {
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
    }
}

package com.google.android.exoplayer.lib;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Plays audio (or the sound of a video) from a file, an asset or an http address, keeping what it
 * fetched over http in a cache folder. It holds the audio focus while it plays, and tells its
 * listener the state, the position every 100 ms while playing (the click-read screen stops at a
 * sentence's end by it), errors, focus and speed changes. The player is made on the first play.
 */
public class ExoUtil {

    public interface PlayListener {
        /** playbackState is the player's (1 idle, 2 buffering, 3 ready, 4 ended). */
        void playStateChange(boolean playbackOrBuffering, int playbackState);

        void playUpdate(long currentPosition, long duration, long buffered);

        void playError(String error);

        void focusChange(boolean hasFocus);

        void speedChanged(float speed);
    }

    private static final int UPDATE_MS = 100;
    private static final long CACHE_BYTES = 100 * 1024 * 1024;
    /** One cache per folder: a folder can't be opened twice. */
    private static final Map<String, SimpleCache> CACHES = new HashMap<>();

    private final Context context;
    private final DataSource.Factory upstream;
    private final DataSource.Factory dataSourceFactory;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleExoPlayer player;
    private PlayListener listener;
    private Uri currentUri;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            if (listener != null) {
                listener.playUpdate(player.getCurrentPosition(), player.getDuration(), player.getBufferedPosition());
            }
            int state = player.getPlaybackState();
            if (player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
                handler.postDelayed(this, UPDATE_MS);
            }
        }
    };

    private final Player.EventListener events = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            if (listener != null) {
                listener.playStateChange(playWhenReady && state != Player.STATE_ENDED, state);
            }
            update();
            if (state == Player.STATE_ENDED) {
                abandonFocus();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            currentUri = null;
            abandonFocus();
            if (listener != null) {
                listener.playError(String.valueOf(error.getMessage()));
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                if (listener != null) {
                    listener.focusChange(false);
                }
            } else if (change == AudioManager.AUDIOFOCUS_GAIN && listener != null) {
                listener.focusChange(true);
            }
        }
    };

    /**
     * @param client    the app's HTTP client (the player opens http addresses with its own)
     * @param userAgent sent with every request
     * @param cacheDir  where fetched media are kept
     */
    public ExoUtil(Context context, OkHttpClient client, String userAgent, File cacheDir) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        upstream = new DefaultDataSourceFactory(this.context,
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true));
        dataSourceFactory = new CacheDataSource.Factory().setCache(cache(this.context, cacheDir))
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    private static synchronized SimpleCache cache(Context context, File dir) {
        SimpleCache cache = CACHES.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(CACHE_BYTES), new ExoDatabaseProvider(context));
            CACHES.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    /** The player, or null before the first play. */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void play(Uri uri) {
        play(uri, 0);
    }

    /** Plays from positionMs on: the same source, still loaded, is only sought there. */
    public void play(Uri uri, long positionMs) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(events);
        }
        if (uri.equals(currentUri) && player.getPlaybackState() != Player.STATE_IDLE) {
            player.seekTo(positionMs);
        } else {
            currentUri = uri;
            player.setMediaSource(mediaSource(uri), positionMs);
            player.prepare();
        }
        setPlaying(true);
    }

    private MediaSource mediaSource(Uri uri) {
        // only what comes over http is kept in the cache
        String scheme = uri.getScheme();
        DataSource.Factory factory = "http".equals(scheme) || "https".equals(scheme) ? dataSourceFactory : upstream;
        String path = uri.getLastPathSegment();
        if (path != null && path.endsWith(".m3u8")) {
            return new HlsMediaSource.Factory(factory).createMediaSource(uri);
        }
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }

    /** Plays (taking the audio focus) or pauses. */
    public void setPlaying(boolean playing) {
        if (player == null) {
            return;
        }
        if (playing) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        player.setPlayWhenReady(playing);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setPlaying(playWhenReady);
    }

    public void playOrPause() {
        if (player != null) {
            setPlaying(!player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED);
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
        }
    }

    /** Plays again from the start. */
    public void replay() {
        if (player != null) {
            player.seekTo(0);
            setPlaying(true);
        }
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
            update();
        }
    }

    public void setSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
        if (listener != null) {
            listener.speedChanged(speed);
        }
    }

    /** Stops and lets go of the media; play() starts again. */
    public void stop() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            abandonFocus();
        }
    }

    /** Lets go of the player; a later play makes a new one. */
    public void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.removeListener(events);
            player.release();
            player = null;
            currentUri = null;
            abandonFocus();
        }
    }

    /** Tells the listener the position now, and on while playing. */
    private void update() {
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    private void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }
}

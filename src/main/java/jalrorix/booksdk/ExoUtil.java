package jalrorix.booksdk;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Audio player of the book screens over ExoPlayer. It plays a local file, an asset
 * (file:///android_asset/...) or a URL from a given position, holds audio focus while it plays,
 * and reports state changes, the position (every 100 ms while playing) and focus to its callback.
 * The player is made on the first play, so getPlayer() is null before that.
 */
public class ExoUtil implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {
    private static final int UPDATE_INTERVAL = 100;

    public interface PlayerCallback {
        // playbackState: 1 idle, 2 buffering, 3 ready, 4 ended
        void playStateChange(boolean playWhenReady, int playbackState);

        void playUpdate(long position, long bufferedPosition, long duration);

        void playError(String msg);

        void focusChange(boolean focused);
    }

    private final Context context;
    private final PlayerCallback callback;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private Uri currentUri;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                callback.playUpdate(player.getCurrentPosition(), player.getBufferedPosition(), player.getDuration());
                int state = player.getPlaybackState();
                if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        }
    };

    public ExoUtil(Context context, PlayerCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void play(Uri uri) {
        play(uri, 0);
    }

    /**
     * The same source, still loaded, is only sought to the position; any other is loaded anew.
     */
    public void play(Uri uri, long positionMs) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(this);
            dataSourceFactory = new DefaultDataSourceFactory(context,
                    new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, "booksdk")));
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (uri.equals(currentUri) && player.getPlaybackState() != Player.STATE_IDLE) {
            player.seekTo(positionMs);
        } else {
            currentUri = uri;
            player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri)), positionMs);
            player.prepare();
        }
        player.setPlayWhenReady(true);
        scheduleUpdate();
    }

    public void stop() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            audioManager.abandonAudioFocus(this);
        }
    }

    public void playOrPause() {
        if (player != null) {
            setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    public void replay() {
        if (player != null) {
            player.seekTo(0);
            setPlayWhenReady(true);
        }
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            if (playWhenReady) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            player.setPlayWhenReady(playWhenReady);
            scheduleUpdate();
        }
    }

    public void setSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    public void release() {
        handler.removeCallbacks(updateTask);
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
            currentUri = null;
            audioManager.abandonAudioFocus(this);
        }
    }

    private void scheduleUpdate() {
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
            scheduleUpdate();
        }
        callback.playStateChange(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        currentUri = null;
        callback.playError(error.getMessage());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            callback.focusChange(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            callback.focusChange(true);
        }
    }
}

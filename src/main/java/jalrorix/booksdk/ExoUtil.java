package jalrorix.booksdk;

import android.content.Context;

import com.jalrorix.util.http.HttpClientHolder;

import java.io.File;

/**
 * Audio player of the book screens: the common player, reporting to the book screens' callback,
 * whose playUpdate takes the position, the buffered position and the duration in that order.
 */
public class ExoUtil extends com.google.android.exoplayer.lib.ExoUtil {

    public interface PlayerCallback {
        // playbackState: 1 idle, 2 buffering, 3 ready, 4 ended
        void playStateChange(boolean playWhenReady, int playbackState);

        void playUpdate(long position, long bufferedPosition, long duration);

        void playError(String msg);

        void focusChange(boolean focused);
    }

    public ExoUtil(Context context, final PlayerCallback callback) {
        super(context, HttpClientHolder.getClient(), HttpClientHolder.getInstance().getUserAgent(),
                new File(context.getCacheDir(), "audio_cache"));
        setListener(new PlayListener() {
            @Override
            public void playStateChange(boolean playbackOrBuffering, int playbackState) {
                callback.playStateChange(playbackOrBuffering, playbackState);
            }

            @Override
            public void playUpdate(long currentPosition, long duration, long buffered) {
                callback.playUpdate(currentPosition, buffered, duration);
            }

            @Override
            public void playError(String error) {
                callback.playError(error);
            }

            @Override
            public void focusChange(boolean hasFocus) {
                callback.focusChange(hasFocus);
            }

            @Override
            public void speedChanged(float speed) {
            }
        });
    }
}

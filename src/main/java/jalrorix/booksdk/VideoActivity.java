/*
 * Plays videoUrl with the platform MediaPlayer onto the textureView provided by AbsVideoActivity.
 * onCreate builds the player and its listeners, but the data source is set only once the texture's
 * surface exists. The first available surface triggers an async prepare, while a later surface,
 * after playback has begun, restores playback. Once prepared, the player starts at once and tells
 * the base class the video is ready. Size changes and buffering percent are passed to the base
 * class, and completion or an error closes the screen. The player lives until onDestroy.
 */
package jalrorix.booksdk;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.jalrorix.util.Logger2;
import com.jalrorix.util.CommonUtils;

import java.io.IOException;

public class VideoActivity extends AbsVideoActivity{
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture. It is created when the texture becomes available and
     * released when the texture is destroyed.
     */
    private Surface videoSurface;

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            videoSurface = new Surface(surface);
            // The surface is attached before prepare, so the first frames have somewhere to draw.
            mediaPlayer.setSurface(videoSurface);
            // hasStarted comes from AbsVideoActivity. When it is false the source has never been
            // set, so it is prepared now.
            if (!hasStarted) {
                textureView.setVisibility(View.INVISIBLE);
                prepareSource();
            } else {
                restorePlayback();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (videoSurface != null) {
                videoSurface.release();
                videoSurface = null;
            }
            // Returning true tells TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Logger2.debug("w=" + width + ",h=" + height);
            // Aspect is width over height, so 1280x720 gives about 1.78.
            float videoRatio = 1.0f * width / height;
            setVideoRatio(videoRatio);
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onBackPressed();
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation ends, with no user action.
            mp.start();
            VideoActivity.this.onVideoReady();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            CommonUtils.showToast(VideoActivity.this, "播放失败(" + what + ")");
            onBackPressed();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            setBufferPercent(percent);
        }
    };

    private void prepareSource() {
        try {
            mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
            // The async prepare keeps loading off the UI thread, and preparedListener starts
            // playback when it ends.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            CommonUtils.showToast(this, "播放失败");
            onBackPressed();
        }
    }

    @Override
    protected void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mediaPlayer is built just below, before any surface callback can arrive on the main
        // thread.
        textureView.setSurfaceTextureListener(surfaceListener);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        // Keeps the screen on only while video is playing.
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // Stopped before release. Nulling the field makes the getters below return 0
            // afterwards.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void pause() {
        mediaPlayer.pause();
    }

    @Override
    protected void play() {
        mediaPlayer.start();
    }

    @Override
    protected boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    protected long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    protected long getBufferedPosition() {
        // Always 0 here. Buffering reaches the base class as a percent through setBufferPercent.
        return 0;
    }

    @Override
    protected long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }
}

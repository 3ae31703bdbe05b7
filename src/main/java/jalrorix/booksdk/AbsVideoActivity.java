/*
 * Runs the screen around a player that a subclass owns. onCreate reads the URL, binds the views
 * and wires the controls. The subclass calls onVideoReady, which starts progressTask, a loop that
 * reposts itself every PROGRESS_INTERVAL ms and syncs the seek bar and the play icon with the
 * player. onPause stops the loop, saves the position and pauses; onResume restarts the loop;
 * restorePlayback seeks back to the saved point. The seek bar runs on a 0 to 1000 scale.
 */
package jalrorix.booksdk;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.greenrobot.eventbus.EventBus;

import jalrorix.booksdk.event.EventHolder;

/**
 * Base of the video screens: shows the video of the extra "video_url" in textureView with a
 * play/pause button and a seek bar. Subclasses drive their player through the abstract methods and
 * report back through onVideoReady, setVideoRatio and setBufferPercent. Closing the screen posts
 * an EventHolder so the click-read page drops the video's highlight.
 */
public abstract class AbsVideoActivity extends AppCompatActivity {
    /**
     * In milliseconds, so the seek bar and the icon refresh twice a second.
     */
    private static final int PROGRESS_INTERVAL = 500;

    protected TextureView textureView;
    protected String videoUrl;
    /** Set once the video is ready for the first time. */
    protected boolean hasStarted;

    private View loadingView;
    private ImageView playPauseView;
    private SeekBar seekBar;
    /**
     * True while the thumb is held, so that progressTask does not move it under the finger.
     */
    private boolean seeking;
    /**
     * Position in ms saved by onPause, used by restorePlayback; 0 until the first pause.
     */
    private long pausedPosition;
    private final Handler handler = new Handler();

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            long duration = getDuration();
            // The duration check avoids a division by zero while the player does not know the
            // length yet.
            if (!seeking && duration > 0) {
                // Per mille of the duration: 30000 ms of 120000 ms gives 250. The product stays in
                // long arithmetic, so it does not overflow.
                seekBar.setProgress((int) (1000 * getCurrentPosition() / duration));
                long buffered = getBufferedPosition();
                if (buffered > 0) {
                    seekBar.setSecondaryProgress((int) (1000 * buffered / duration));
                }
            }
            playPauseView.setImageResource(isPlaying() ? R.drawable.vector_pause : R.drawable.vector_play);
            // Reposts itself, so only removeCallbacks in onPause, onVideoReady or onDestroy stops
            // the loop.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoUrl = getIntent().getStringExtra("video_url");
        setContentView(R.layout.activity_book_video);
        textureView = (TextureView) findViewById(R.id.video_texture);
        loadingView = findViewById(R.id.video_loading);
        playPauseView = (ImageView) findViewById(R.id.video_play_pause);
        seekBar = (SeekBar) findViewById(R.id.video_seekbar);
        // With a maximum of 1000, progress and secondary progress are per mille values.
        seekBar.setMax(1000);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        // The background and the close button both close the screen the way back does.
        findViewById(R.id.video_bg).setOnClickListener(closeListener);
        findViewById(R.id.video_close).setOnClickListener(closeListener);
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Converts per mille back to ms: progress 500 of a 200000 ms video seeks to
                // 100000.
                seekTo((int) (getDuration() * seekBar.getProgress() / 1000));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressTask);
        // Before the video is ready there is no position to save and nothing to pause.
        if (hasStarted) {
            pausedPosition = getCurrentPosition();
            pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first ready, onVideoReady starts the loop instead.
        if (hasStarted) {
            handler.post(progressTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressTask);
        // Posted on each destroy, whatever the reason.
        EventBus.getDefault().post(new EventHolder());
    }

    @Override
    public void onBackPressed() {
        finish();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    /**
     * The player is ready: the video shows and the controls follow it.
     */
    protected void onVideoReady() {
        hasStarted = true;
        textureView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // Removing first keeps a repeated call from running two loops at once.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /**
     * Goes on where onPause stopped, once the video has a surface again.
     */
    protected void restorePlayback() {
        // Seeks to 0 if the screen has not been paused yet.
        seekTo((int) pausedPosition);
        play();
    }

    /**
     * Sizes the video to the screen width, or to its height for a tall video. 1280x720 gives
     * 1.78.
     */
    protected void setVideoRatio(float videoRatio) {
        // A zero or negative ratio means an unknown size, so the layout stays as it is.
        if (videoRatio <= 0) {
            return;
        }
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        lp.width = size.x;
        // On a 1080x1920 screen, a ratio of 1.78 gives 1080x606, while 0.5 gives a height of 2160
        // that is too tall, so it becomes 960x1920.
        lp.height = (int) (size.x / videoRatio);
        if (lp.height > size.y) {
            lp.height = size.y;
            lp.width = (int) (size.y * videoRatio);
        }
        textureView.setLayoutParams(lp);
    }

    protected void setBufferPercent(int percent) {
        // The percent, 0 to 100, goes onto the per mille scale: 45 becomes 450.
        seekBar.setSecondaryProgress(percent * 10);
    }

    protected abstract void seekTo(int msec);

    protected abstract void pause();

    protected abstract void play();

    protected abstract boolean isPlaying();

    protected abstract long getCurrentPosition();

    protected abstract long getBufferedPosition();

    protected abstract long getDuration();
}

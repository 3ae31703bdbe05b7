/*
 * Builds a horizontal row of play, position, seek, length, lock and full-screen controls and keeps
 * it in step with a SimpleExoPlayer. setPlayer stores the player and starts updater, which calls
 * update() and reposts itself every 500 ms while a player is set. Detaching from the window stops
 * that loop and attaching restarts it. The seek bar works in thousandths of duration(), which
 * falls back to defaultDuration while the player reports no length. While a drag is in progress,
 * update() leaves the position label and thumb alone; when the touch ends, the player seeks to the
 * chosen point.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The player's control bar: play/pause, the position, a seek bar, the length, and the lock and
 * full-screen buttons. It follows the player every half second while it is attached.
 */
public class PlayControlView extends LinearLayout {

    /**
     * When a listener is set, it replaces the built-in toggle of playWhenReady on the play button.
     */
    public interface PlayPauseClickListener {
        void onPlayPauseClick();
    }

    private static final long UPDATE_MILLIS = 500;

    final TextView playButton;
    final TextView positionView;
    final SeekBar seekBar;
    final TextView durationView;
    final TextView lockButton;
    final TextView fullScreenButton;

    private SimpleExoPlayer player;
    private long defaultDuration;
    private boolean dragging;
    private boolean locked;
    private PlayPauseClickListener playPauseClickListener;

    /**
     * Only reposts while player is non-null, so clearing the player ends the chain after at most
     * one more run, in which update() returns early.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
            if (player != null) {
                postDelayed(this, UPDATE_MILLIS);
            }
        }
    };

    public PlayControlView(Context context) {
        this(context, null);
    }

    public PlayControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        // Each button() or label() call appends its view to the row, so the order of these calls
        // fixes the left-to-right order of the controls.
        playButton = button("播放");
        positionView = label();
        seekBar = new SeekBar(context);
        // Progress runs from 0 to 1000, in thousandths of the duration: 30000 ms into a 120000 ms
        // item is progress 250.
        seekBar.setMax(1000);
        // A width of 0 with weight 1 gives the seek bar all the space the wrap-content labels
        // leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        durationView = label();
        lockButton = button("锁定");
        fullScreenButton = button("全屏");
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An outside listener takes over the click entirely. Otherwise playWhenReady is
                // flipped, and update() then refreshes the label at once instead of up to 500 ms
                // later.
                if (playPauseClickListener != null) {
                    playPauseClickListener.onPlayPauseClick();
                } else if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                update();
            }
        });
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only play, the seek bar and full screen are disabled; the lock button stays
                // enabled so it can unlock again.
                locked = !locked;
                lockButton.setText(locked ? "解锁" : "锁定");
                setControlsEnabled(!locked);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags preview the time here, because update() sets the label itself
                // for programmatic changes. Progress 250 of a 120000 ms item shows 30000 ms.
                if (fromUser) {
                    positionView.setText(FormatUtil.formatTime(duration() * progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While this is true, update() doesn't overwrite the label and thumb, so the drag
                // isn't undone every 500 ms.
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null) {
                    // Converts thousandths back to milliseconds in long arithmetic: progress 500
                    // of 120000 ms seeks to 60000.
                    player.seekTo(duration() * bar.getProgress() / 1000);
                }
            }
        });
        // Runs last because it writes to seekBar and both labels, which must exist by this point.
        reset();
    }

    private TextView button(String text) {
        TextView view = label();
        view.setText(text);
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    private TextView label() {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setPadding(12, 0, 12, 0);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void setControlsEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        fullScreenButton.setEnabled(enabled);
    }

    void setPlayer(SimpleExoPlayer player) {
        // Removing any pending run first keeps a single update chain when one player replaces
        // another.
        removeCallbacks(updater);
        this.player = player;
        if (player != null) {
            post(updater);
        }
    }

    /** Whether the lock button is on: the controls don't react until it is turned off. */
    public boolean isLocked() {
        return locked;
    }

    /** Back to the start: position and length zero, no length known in advance. */
    public void reset() {
        defaultDuration = 0;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        positionView.setText(FormatUtil.formatTime(0));
        durationView.setText(FormatUtil.formatTime(0));
    }

    /** The length to show until the player knows it. */
    public void setDefaultDuration(long durationMs) {
        defaultDuration = durationMs;
        durationView.setText(FormatUtil.formatTime(durationMs));
    }

    public void setFullScreenViewVisibility(int visibility) {
        fullScreenButton.setVisibility(visibility);
    }

    public void setFullScreenClickListener(OnClickListener listener) {
        fullScreenButton.setOnClickListener(listener);
    }

    public void setPlayPauseClickListener(PlayPauseClickListener listener) {
        playPauseClickListener = listener;
    }

    /** The lock button is offered in full screen only. */
    void setFullScreen(boolean fullScreen) {
        lockButton.setVisibility(fullScreen ? VISIBLE : GONE);
        fullScreenButton.setText(fullScreen ? "退出全屏" : "全屏");
    }

    /**
     * Yields 0 when neither the player nor defaultDuration gives a length; the callers then show
     * progress 0.
     */
    private long duration() {
        long d = player == null ? C.TIME_UNSET : player.getDuration();
        return d == C.TIME_UNSET ? defaultDuration : d;
    }

    void update() {
        if (player == null) {
            return;
        }
        // The pause text appears only while playWhenReady is true and the playback state is not 4;
        // otherwise the play text is shown.
        playButton.setText(player.getPlayWhenReady() && player.getPlaybackState() != 4 ? "暂停" : "播放");
        long duration = duration();
        durationView.setText(FormatUtil.formatTime(duration));
        if (!dragging) {
            long position = player.getCurrentPosition();
            positionView.setText(FormatUtil.formatTime(position));
            // With a duration of 0 the bar stays at 0 instead of dividing by zero. Otherwise
            // position * 1000 / duration is computed in long before the int cast.
            seekBar.setProgress(duration > 0 ? (int) (position * 1000 / duration) : 0);
        }
        // Buffered position on the same thousandths scale, updated even during a drag.
        seekBar.setSecondaryProgress(duration > 0 ? (int) (player.getBufferedPosition() * 1000 / duration) : 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops polling so a detached view doesn't keep querying the player.
        removeCallbacks(updater);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts polling on reattach if a player is still set.
        if (player != null) {
            post(updater);
        }
    }
}

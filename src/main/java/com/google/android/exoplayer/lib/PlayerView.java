/*
 * Stacks a TextureView for video, a shutter ImageView and a PlayControlView at the bottom of one
 * FrameLayout, and wires them to a SimpleExoPlayer. setPlayer moves the video surface and a
 * first-frame listener from the old player to the new one, and hands the player to the control
 * bar. The shutter is hidden when the first frame is rendered. A tap toggles the bar and reports
 * the new state to the VisibilityListener.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

/**
 * Shows a player's video, a shutter image until the first frame is drawn, and the control bar,
 * which a tap shows and hides.
 */
public class PlayerView extends FrameLayout {

    public interface VisibilityListener {
        /** The control bar was shown (true) or hidden. */
        void onVisibilityChange(boolean visibility);
    }

    private final TextureView textureView;
    private final ImageView shutterView;
    private final PlayControlView controller;
    private SimpleExoPlayer player;
    private VisibilityListener visibilityListener;

    /**
     * Hides the shutter once the player has drawn real video, so the image only covers the view
     * before the first frame.
     */
    private final VideoListener firstFrameListener = new VideoListener() {
        @Override
        public void onRenderedFirstFrame() {
            shutterView.setVisibility(GONE);
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        shutterView = new ImageView(context);
        shutterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Starts hidden; it only appears if a caller makes it visible through getShutterView().
        shutterView.setVisibility(GONE);
        addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new PlayControlView(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Starts in windowed mode, which hides the lock button and sets the windowed full-screen
        // label.
        controller.setFullScreen(false);
        setFocusable(true);
    }

    public void setPlayer(SimpleExoPlayer player) {
        // The old player is detached first so it stops drawing into textureView and can no longer
        // hide the shutter.
        if (this.player != null) {
            this.player.removeVideoListener(firstFrameListener);
            this.player.clearVideoTextureView(textureView);
        }
        this.player = player;
        if (player != null) {
            player.setVideoTextureView(textureView);
            player.addVideoListener(firstFrameListener);
        }
        // Also called with null, which stops the bar's polling.
        controller.setPlayer(player);
    }

    public PlayControlView getController() {
        return controller;
    }

    public ImageView getShutterView() {
        return shutterView;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Whether the controls are locked (in full screen). */
    public boolean isVideoLocked() {
        return controller.isLocked();
    }

    public void changeScreenState(boolean fullScreen) {
        controller.setFullScreen(fullScreen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP toggles, so one tap flips the bar once. Returning true for every event,
        // including ACTION_DOWN, is what lets the view receive the later ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean show = controller.getVisibility() != VISIBLE;
            controller.setVisibility(show ? VISIBLE : GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(show);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}

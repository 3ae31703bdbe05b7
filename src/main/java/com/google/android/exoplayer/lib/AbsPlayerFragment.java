/*
 * Abstract base fragment that defines the playback API a host screen uses. Subclasses fill the
 * protected fields from their arguments and implement the state queries, while callers set click
 * handlers and a PlayerListener through the setters. Each lifecycle override calls the superclass
 * first, then reports the event to the analytics auto-track helper.
 */
package com.google.android.exoplayer.lib;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public abstract class AbsPlayerFragment extends Fragment {

    /**
     * Starts true; ExoPlayerFragment sets it to false in its player-error callback.
     */
    protected boolean success = true;
    protected boolean autoPlay;
    protected Uri uri;
    protected View.OnClickListener navigationListener;
    protected View.OnClickListener fullScreenListener;
    protected String title;
    protected String thumbnail;
    protected PlayerListener playerListener;

    public boolean isSuccess() {
        return success;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The listener is only stored here; ExoPlayerFragment hands it to its toolbar in
     * onViewCreated, so it must be set before the view is created to take effect.
     */
    public void setNavigationOnClickListener(View.OnClickListener listener) {
        navigationListener = listener;
    }

    /**
     * Same timing as the navigation listener: the subclass reads it once, when it wires its
     * controls.
     */
    public void setFullScreenListener(View.OnClickListener listener) {
        fullScreenListener = listener;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public abstract void changeScreenState(boolean visible);
    //设置全屏按钮的可见性 GONE or VISIBLE or INVISIBLE
    public abstract void setFullScreenViewVisibility(int flags);

    //是否锁屏
    public abstract boolean getVideoLocked();

    public abstract long getTime();
    public abstract void setPlayWhenReady(boolean playWhenReady);
    public abstract boolean getPlayWhenReady();
    public abstract int getPlayBackState();

    /**
     * Callbacks a subclass raises from player events; onPrepared receives the total duration in
     * milliseconds as reported by the player.
     */
    public interface PlayerListener {
        void onPrepared(long totalTime);
        void onError();
        void onEnded();
        void onPlayWhenReadyChanged(boolean playWhenReady);
        void onBufferingChanged(boolean buffering);
        void onRetry();
    }
	
	@Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

}

/*
 * Turns player, analytics, video and metadata callbacks into one-line logcat messages under one
 * tag, with errors at error level and the rest at debug. It hears only the callbacks it is
 * registered for. The track selector is read only when the tracks change, to count its renderers.
 * No callback here changes playback.
 */
package com.google.android.exoplayer.lib;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;

/**
 * Logs what the player does: states, errors, loads, the tracks chosen, video sizes, dropped frames
 * and metadata (tag "EventLogger").
 */
public class EventLogger implements Player.EventListener, AnalyticsListener, VideoListener, MetadataOutput {

    private static final String TAG = "EventLogger";

    /**
     * Read on each tracks change; its mapped info can be null before a selection is made, which
     * logs as 0 renderers.
     */
    private final DefaultTrackSelector trackSelector;

    public EventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Logged as the raw Player state int.
        Log.d(TAG, "state [" + state + "]");
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // reason is the raw Player code for why the flag changed.
        Log.d(TAG, "playWhenReady [" + playWhenReady + ", " + reason + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Passing the exception as the third argument makes logcat print its stack trace as well.
        Log.e(TAG, "playerFailed", error);
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups,
                                com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        Log.d(TAG, "tracks [" + (info == null ? 0 : info.getRendererCount()) + " renderers, "
                + trackSelections.length + " selections]");
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Only the failing load's uri is logged, with the IOException's stack trace.
        Log.e(TAG, "loadError " + loadEventInfo.uri, error);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        // elapsedMs is the span over which the frames were counted, giving lines like
        // "droppedFrames [12 in 5000 ms]".
        Log.d(TAG, "droppedFrames [" + droppedFrames + " in " + elapsedMs + " ms]");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Only width and height are logged; rotation and pixel ratio are left out.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // length() is the number of entries in this metadata.
        Log.d(TAG, "metadata [" + metadata.length() + " entries]");
    }
}

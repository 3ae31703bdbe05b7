/*
 * Plays the video at videoUrl with ExoPlayer, drawing onto the textureView from AbsVideoActivity
 * and implementing that class's play, pause, seek and position hooks. initPlayer creates the
 * player and releasePlayer destroys it, at lifecycle points chosen by SDK level. releasePlayer
 * saves playWhenReady and the window and position, so the next initPlayer can seek back before
 * preparing. Media is loaded over HTTP, through a shared LRU disk cache when the URL carries
 * cache=true. Reaching the end of the video or a playback error closes the screen through
 * onBackPressed.
 */
package jalrorix.booksdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.jalrorix.util.CommonUtils;

import java.io.File;

public class ExoVideoActivity extends AbsVideoActivity implements Player.EventListener {
    // playback related
    private SimpleExoPlayer player;
    /**
     * Kept alongside player and nulled with it in releasePlayer.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * The play-or-pause intent, carried across player release and re-creation.
     */
    private boolean playWhenReady;
    /**
     * Window index to seek to on the next prepare. The value -1 means there is none, as set by
     * clearResumePosition.
     */
    private int resumeWindow;
    /**
     * Position in ms within resumeWindow, or C.TIME_UNSET when that window was not seekable.
     */
    private long resumePosition;

    // state related
    private boolean needsResume;

    /**
     * Shared by all instances. It is passed as the transfer listener, so HTTP transfers feed its
     * bandwidth estimate.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private static DataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory cacheDataSourceFactory;

    /**
     * Builds the media source for uri, with an optional disk cache. The HTTP factory is made once
     * per process and kept static, so the token read here serves every later video.
     */
    private MediaSource buildMediaSource(Uri uri) {
        if (httpDataSourceFactory == null) {
            String userAgent = BookManager.getInstance().getToken();
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(bandwidthMeter);
        }
        // Caching is opted into per URL, and only the exact value "true" turns it on.
        String cache = uri.getQueryParameter("cache");

        MediaSource mediaSource;
        if (cache != null && cache.equals("true")) {
            if (cacheDataSourceFactory == null) {
                // LRU eviction caps the cache at 200 * 1024 * 1024 = 209,715,200 bytes.
                LeastRecentlyUsedCacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024L);
                File cacheDir = new File(getExternalCacheDir(), "video_cache");
                SimpleCache cache1 = new SimpleCache(cacheDir, cacheEvictor);
                // This factory is also made once, so its directory comes from whichever instance
                // first plays a cached video.
                cacheDataSourceFactory = new CacheDataSourceFactory(cache1, httpDataSourceFactory, 1);
            }
            mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
        }
        return mediaSource;
    }

    private void initPlayer() {
        // Recorded before the player is created, so a new player is always prepared even when
        // needsResume is false.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);

            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this, 0)).setTrackSelector(trackSelector).build();
            player.addListener(this);
            // Renders onto the TextureView held by AbsVideoActivity.
            player.setVideoTextureView(textureView);
            // Restores the last saved intent, which is true on first start as set in onCreate.
            player.setPlayWhenReady(playWhenReady);
        }
        if (needNewPlayer || needsResume) {
            // A value of -1 means clearResumePosition ran. For example, after a stop saved window
            // 0 at 42000 ms, the player seeks there before preparing.
            boolean haveResumePosition = resumeWindow != -1;
            if (haveResumePosition) {
                player.seekTo(resumeWindow, resumePosition);
            }
            // The second argument resets the position only when there is nothing to resume, so the
            // seekTo above is kept. The third argument keeps player state.
            player.prepare(buildMediaSource(Uri.parse(videoUrl)), !haveResumePosition, false);
            needsResume = false;
            updateUi();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Read before release so that initPlayer can restore it.
            playWhenReady = player.getPlayWhenReady();
            updateResumePosition();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    private void updateUi() {

    }

    private void updateResumePosition() {
        // Needs a live player, which is why releasePlayer calls this just before release.
        resumeWindow = player.getCurrentWindowIndex();
        // Negative positions clamp to 0, so -5 is stored as 0. An unseekable window stores
        // TIME_UNSET instead.
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0L, player.getCurrentPosition())
                : C.TIME_UNSET;
    }

    private void clearResumePosition() {
        resumeWindow = -1;
        resumePosition = C.TIME_UNSET;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playWhenReady = true;
        // With no resume point, the first prepare starts from the beginning.
        clearResumePosition();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent drops the current player and its resume point. The next initPlayer builds a
        // fresh player from the start.
        releasePlayer();
        playWhenReady = true;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Init and release are split on Util.SDK_INT. Above 23 they pair onStart with onStop, otherwise
        // onResume with onPause. Change both sides together, or a player leaks or never appears.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Above SDK 23 this also creates a player that was released while the activity stayed
        // started, as onNewIntent does.
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void seekTo(int msec) {
        if (player != null) {
            // Seeks within the current window, and does nothing before the player exists.
            player.seekTo((long) msec);
        }
    }

    @Override
    protected void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected boolean isPlaying() {
        // Reports the play intent rather than whether frames are advancing, so it is true while
        // buffering with playWhenReady set.
        return player != null && player.getPlayWhenReady();
    }

    @Override
    protected long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    protected long getDuration() {
        // ExoPlayer's getDuration returns C.TIME_UNSET until the duration is known.
        return player != null ? player.getDuration() : 0;
    }

    @Override
    protected long getBufferedPosition() {
        return player != null ? player.getBufferedPosition() : 0;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ending closes the screen the same way the back key would.
        if (playbackState == Player.STATE_ENDED) {
            onBackPressed();
        } else if (playbackState == Player.STATE_READY) {
            // STATE_READY is entered again after seeks or rebuffering, so onVideoReady can run
            // more than once.
            onVideoReady();
        }
        updateUi();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Any error shows a toast and leaves the screen, with no retry.
        CommonUtils.showToast(this, "播放失败");
        onBackPressed();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Keeps the stored resume point current while a resume is pending.
        if (needsResume) {
            updateResumePosition();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }
}

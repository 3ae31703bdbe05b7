package jalrorix.booksdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.c.v;
import com.google.android.exoplayer2.j;
import com.google.android.exoplayer2.o;
import com.google.android.exoplayer2.p;
import com.google.android.exoplayer2.source.g;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.upstream.cache.i;
import com.google.android.exoplayer2.upstream.h;
import com.jalrorix.util.CommonUtils;

import java.io.File;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * Video screen on ExoPlayer. The player is created and released around the lifecycle. Its
 * play-when-ready flag and position are saved on release, so a new player picks up where the old
 * one stopped.
 */
public class ExoVideoActivity extends AbsVideoActivity implements com.google.android.exoplayer2.d.a_2 {
    // playback related
    private o player;
    private com.google.android.exoplayer2.b.c trackSelector;
    private boolean playWhenReady;
    private int resumeWindow;
    private long resumePosition;

    // state related
    private boolean needsResume;

    /**
     * Static, so one instance is shared by every video screen in the process.
     */
    private static final h bandwidthMeter = new h();
    private static com.google.android.exoplayer2.upstream.e.a_2 httpDataSourceFactory;
    private static com.google.android.exoplayer2.upstream.e.a_2 cacheDataSourceFactory;

    /**
     * Builds the media source for uri, with an optional disk cache. The HTTP factory is made once
     * per process and kept static, so the client and token read here serve every later video.
     */
    private g buildMediaSource(Uri uri) {
        if (httpDataSourceFactory == null) {
            OkHttpClient okHttpClient = BookManager.getInstance().getHttpClient();
            String userAgent = BookManager.getInstance().getToken();
            httpDataSourceFactory = new com.google.android.exoplayer2.a.a.b_2(okHttpClient, userAgent, bandwidthMeter, CacheControl.FORCE_NETWORK);
        }
        String cache = uri.getQueryParameter("cache");

        g mediaSource;
        // Only the exact query value "true" turns caching on. "TRUE" or "1" stream from the
        // network.
        if (cache != null && cache.equals("true")) {
            if (cacheDataSourceFactory == null) {
                // 200 * 1024 * 1024 = 209,715,200 bytes (200 MiB).
                com.google.android.exoplayer2.upstream.cache.h cacheEvictor = new com.google.android.exoplayer2.upstream.cache.h(200 * 1024 * 1024L);
                File cacheDir = new File(getExternalCacheDir(), "video_cache");
                i cache1 = new i(cacheDir, cacheEvictor);
                // 512 * 1024 * 1024 = 536,870,912 bytes (512 MiB). This factory is also made once,
                // so its directory comes from whichever instance first plays a cached video.
                cacheDataSourceFactory = new com.google.android.exoplayer2.upstream.cache.b_2(cache1, httpDataSourceFactory, 1, 512 * 1024 * 1024L);
            }
            mediaSource = new com.google.android.exoplayer2.source.e(uri, cacheDataSourceFactory, new com.google.android.exoplayer2.extractor.c(), null, null);
        } else {
            mediaSource = new com.google.android.exoplayer2.source.e(uri, httpDataSourceFactory, new com.google.android.exoplayer2.extractor.c(), null, null);
        }
        return mediaSource;
    }

    /**
     * Creates a player only when none exists, and loads the source only for a new player or when
     * needsResume is set. A second call with a live player does nothing.
     */
    private void initPlayer() {
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            com.google.android.exoplayer2.b.a_2.a_3 videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.b.a_2.a_3(bandwidthMeter);
            trackSelector = new com.google.android.exoplayer2.b.c(videoTrackSelectionFactory);

            player = com.google.android.exoplayer2.e.a(new DefaultRenderersFactory(this, null, 0), trackSelector);
            player.a(this);
            player.a(textureView);
            player.a(playWhenReady);
        }
        if (needNewPlayer || needsResume) {
            // A resumeWindow of -1 marks a cleared position. In that case there is no seek and the
            // source is loaded from the start.
            boolean haveResumePosition = resumeWindow != -1;
            if (haveResumePosition) {
                player.a(resumeWindow, resumePosition);
            }
            player.a(buildMediaSource(Uri.parse(videoUrl)), !haveResumePosition, false);
            needsResume = false;
            updateUi();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Saved before release, so the next initPlayer restores both the play/pause choice and
            // the position.
            playWhenReady = player.b();
            updateResumePosition();
            player.e();
            player = null;
            trackSelector = null;
        }
    }

    private void updateUi() {

    }

    private void updateResumePosition() {
        resumeWindow = player.i();
        // Negative positions are clamped to 0. Otherwise the same value as in clearResumePosition
        // is stored.
        resumePosition = player.n() ? Math.max(0L, player.k())
                : -9223372036854775807L;
    }

    private void clearResumePosition() {
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playWhenReady = true;
        clearResumePosition();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the video. The old player is dropped and the saved position
        // cleared, so the next initPlayer starts from the beginning and plays right away.
        releasePlayer();
        playWhenReady = true;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Init and release are split on v.a. Above 23 they pair onStart with onStop, otherwise
        // onResume with onPause. Change both sides together, or a player leaks or never appears.
        if (v.a > 23) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers the above-23 case when onStart left no player.
        if (v.a <= 23 || player == null) {
            initPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (v.a <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (v.a > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void seekTo(int msec) {
        if (player != null) {
            player.a((long) msec);
        }
    }

    @Override
    protected void pause() {
        if (player != null) {
            player.a(false);
        }
    }

    @Override
    protected void play() {
        if (player != null) {
            player.a(true);
        }
    }

    @Override
    protected boolean isPlaying() {
        return player != null && player.b();
    }

    @Override
    protected long getCurrentPosition() {
        return player != null ? player.k() : 0;
    }

    @Override
    protected long getDuration() {
        return player != null ? player.j() : 0;
    }

    @Override
    protected long getBufferedPosition() {
        return player != null ? player.l() : 0;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // State 4 closes the screen and state 3 reports the video as ready.
        if (playbackState == 4) {
            onBackPressed();
        } else if (playbackState == 3) {
            onVideoReady();
        }
        updateUi();
    }

    @Override
    public void onTimelineChanged(p timeline, Object manifest) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Any playback error shows a toast and leaves the screen; there is no retry.
        CommonUtils.showToast(this, "播放失败");
        onBackPressed();
    }

    @Override
    public void onPositionDiscontinuity() {
        if (needsResume) {
            updateResumePosition();
        }
    }

    @Override
    public void onPlaybackParametersChanged(j playbackParameters) {
    }

    @Override
    public void onTracksChanged(m trackGroups, com.google.android.exoplayer2.b.g trackSelections) {
    }
}

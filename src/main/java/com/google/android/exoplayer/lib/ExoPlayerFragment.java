/*
 * Plays one video with ExoPlayer inside a custom PlayerView and decides, by network type, whether
 * to load it. newInstance packs the settings into arguments, onCreate unpacks them, and
 * onViewCreated wires the toolbar, retry view, no-WiFi hint and optional save button. The player
 * is built and released with the fragment lifecycle, and releasePlayer keeps position, play flag
 * and duration so the next initializePlayer resumes there. Loading goes through tryPreparePlayer,
 * which prepares directly only on WIFI and otherwise shows the hint until the user continues or
 * the connectivity receiver sees WIFI. Player events drive the buffering text, the retry view and
 * the PlayerListener callbacks.
 */
package com.google.android.exoplayer.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.http.HttpClientHolder;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

public class ExoPlayerFragment extends AbsPlayerFragment implements Player.EventListener {

    private static final String TAG = "ExoPlayerFragment";
    /**
     * Shared by every instance: it is both the HTTP factory's transfer listener and the player's
     * bandwidth meter.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * These factories are static and built lazily in buildMediaSource, so the first instance's
     * setup, including the disk cache, serves every later instance in the process.
     */
    private static DataSource.Factory dataSourceFactory;
    private static DataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory cacheDataSourceFactory;

    private OkHttpClient okHttpClient;
    private Handler mainHandler;
    private EventLogger eventLogger;
    /**
     * Null between releasePlayer and the next initializePlayer; each public query over the player
     * checks for that.
     */
    private SimpleExoPlayer player;
    private boolean isHls;
    /**
     * Resume position in milliseconds; zero means start from the beginning with a position reset.
     */
    private long seekTime;
    /**
     * Duration saved by releasePlayer, shown by a rebuilt controller before the new source reports
     * its own.
     */
    private long defaultDuration;
    private long totalLength;
    /**
     * In seconds, as passed to newInstance; only used for the hint text.
     */
    private int duration;

    private Toolbar toolbar;
    private View rootView;
    private PlayerView simpleExoPlayerView;
    private View retryView;
    private TextView bufferTextView;
    private View flNoWifiHint;
    private TextView tvVideoInfo;
    private boolean isBuffering;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    /**
     * Set after an error, or after playback ended and the user pressed play; while true the retry
     * view is shown, and initializePlayer and the continue button prepare the source again.
     */
    private boolean needRetrySource;
    /**
     * True from preparePlayer until releasePlayer; the continue button and the receiver use it to
     * choose between just resuming and preparing.
     */
    private boolean isPlayerPrepared;
    private boolean canSave;

    /**
     * seekTime and duration are in seconds, and uri must be non-null since its string form is
     * stored. The thumbnail key is left out when empty, so onCreate then reads null and no
     * thumbnail is loaded.
     */
    public static ExoPlayerFragment newInstance(boolean autoPlay, boolean isHls, int seekTime, int duration, long size, String title, Uri uri, String thumbnail, boolean canSave) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("isHls", isHls);
        args.putBoolean("autoPlay", autoPlay);
        args.putInt("seekTime", seekTime);
        args.putInt("duration", duration);
        args.putLong("size", size);
        args.putString("title", title);
        args.putString("uri", uri.toString());
        args.putBoolean("canSave", canSave);
        if (!TextUtils.isEmpty(thumbnail)) {
            args.putString("thumbnail", thumbnail);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public long getTime() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    @Override
    public int getPlayBackState() {
        // Returns -1 when there is no player, a value outside the player's state constants.
        return player == null ? -1 : player.getPlaybackState();
    }

    @Override
    public boolean getVideoLocked() {
        return simpleExoPlayerView != null && simpleExoPlayerView.isVideoLocked();
    }

    @Override
    public void changeScreenState(boolean isFullscreen) {
        if (simpleExoPlayerView != null) {
            simpleExoPlayerView.changeScreenState(isFullscreen);
        }
        if (toolbar != null) {
            toolbar.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setFullScreenViewVisibility(int flags) {
        if (simpleExoPlayerView != null) {
            PlayControlView controlView = simpleExoPlayerView.getController();
            controlView.setFullScreenViewVisibility(flags);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments written by newInstance.
        Bundle args = getArguments();
        isHls = args.getBoolean("isHls");
        autoPlay = args.getBoolean("autoPlay");
        title = args.getString("title");
        uri = Uri.parse(args.getString("uri"));
        thumbnail = args.getString("thumbnail");
        // Seconds become milliseconds here, e.g. 90 becomes 90000 for player.seekTo.
        seekTime = args.getInt("seekTime", 0) * 1000;
        duration = args.getInt("duration", 0);
        totalLength = args.getLong("size", 0L);
        canSave = args.getBoolean("canSave");

        mainHandler = new Handler();
        okHttpClient = HttpClientHolder.getClient();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exoplayer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view.findViewById(R.id.controls_root);
        toolbar = view.findViewById(R.id.toolbar);
        retryView = view.findViewById(R.id.retry_layout);
        bufferTextView = view.findViewById(R.id.buffer_text);
        flNoWifiHint = view.findViewById(R.id.fl_noWiFi_hint);
        tvVideoInfo = view.findViewById(R.id.tv_video_info);
        TextView retryButton = view.findViewById(R.id.retry_button);
        // Continue on a non-WiFi network: hides the hint and sets the play flag, and prepares only
        // when no source is loaded yet or a retry is pending, so a paused but loaded stream
        // resumes without reloading.
        view.findViewById(R.id.tv_continue_play).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                showNoWiFiHint(false);
                setPlayWhenReady(true);
                if (!isPlayerPrepared || needRetrySource) {
                    preparePlayer();
                    retryView.setVisibility(View.GONE);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.tv_exit_play).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                getActivity().finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Reports the retry first, then prepares again at seekTime; preparePlayer clears
        // needRetrySource and so hides the retry view.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if (playerListener != null) {
                    playerListener.onRetry();
                }
                preparePlayer();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        TextView saveView = view.findViewById(R.id.save);
        if (canSave) {
            saveView.setVisibility(View.VISIBLE);
            saveView.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    save();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            saveView.setVisibility(View.GONE);
        }

        simpleExoPlayerView = view.findViewById(R.id.player_view);
        // Mirrors the controller's visibility onto the controls root view.
        simpleExoPlayerView.setVisibilityListener(new PlayerView.VisibilityListener() {
            @Override
            public void onVisibilityChange(boolean visibility) {
                rootView.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        });

        // fullScreenListener is read once here, so setFullScreenListener must run before the view
        // is created.
        simpleExoPlayerView.getController().setFullScreenClickListener(fullScreenListener);
        simpleExoPlayerView.getController().setPlayPauseClickListener(new PlayControlView.PlayPauseClickListener() {
            @Override
            public void onPlayPauseClick() {
                // After the end, a press restarts from zero: the flag is set, the source is marked
                // for retry, and tryPreparePlayer reloads it without a seek, which resets the
                // position. In IDLE a press changes nothing; in any other state it toggles the
                // flag. The listener always gets the resulting flag.
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    seekTime = 0;
                    player.setPlayWhenReady(true);
                    needRetrySource = true;
                    tryPreparePlayer();
                } else if (player.getPlaybackState() != Player.STATE_IDLE) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                if (playerListener != null) {
                    playerListener.onPlayWhenReadyChanged(player.getPlayWhenReady());
                }
            }
        });
        simpleExoPlayerView.requestFocus();
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(navigationListener);
        toolbar.setVisibility(View.GONE);
        // The thumbnail fills the shutter view, with a placeholder while it loads, and skips the
        // memory cache.
        if (!TextUtils.isEmpty(thumbnail)) {
            simpleExoPlayerView.getShutterView().setVisibility(View.VISIBLE);
            Glide.with(getActivity().getApplicationContext())
                    .load(thumbnail)
                    .placeholder(R.drawable.default_video_thumbnail)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(simpleExoPlayerView.getShutterView());
        }
    }

    /**
     * Valid only after onViewCreated, where the player view is looked up.
     */
    public ImageView getShutterView() {
        return simpleExoPlayerView.getShutterView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop; at 23 and below it lives from
        // onResume to onPause. This matches the release checks in onPause and onStop.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onStop, so network changes are handled only while
        // the fragment is started.
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers a missing player above API 23. initializePlayer builds one only when none
        // exists, so a repeat call after onStart prepares again only if a retry is pending.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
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
        getContext().unregisterReceiver(receiver);
    }

    // Internal methods

    private MediaSource buildMediaSource() {
        // Direct HTTP source with 8000 ms connect and read timeouts that follows redirects between
        // http and https.
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(HttpClientHolder.getInstance().getUserAgent())
                    .setTransferListener(BANDWIDTH_METER)
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(8000)
                    .setAllowCrossProtocolRedirects(true);
        }
        if (dataSourceFactory == null) {
            // Wraps the HTTP factory so that non-HTTP uris, such as local files, can also be read.
            dataSourceFactory = new DefaultDataSourceFactory(getActivity(), BANDWIDTH_METER, httpDataSourceFactory);
        }
        if (isHls) {
            return new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            // Progressive sources go through the disk cache only when the uri carries cache=true,
            // e.g. one ending in ?cache=true; any other value or a missing parameter reads
            // directly.
            String cache = uri.getQueryParameter("cache");
            if (cache != null && cache.equals("true")) {
                if (cacheDataSourceFactory == null) {
                    // 200 * 1024 * 1024 = 209715200 bytes in total before least-recently-used
                    // eviction; the fragment size 512 * 1024 * 1024 = 536870912 bytes caps each
                    // cache file written.
                    final long MaxCacheSize = 200 * 1024 * 1024;
                    final long MaxFileSize = 512 * 1024 * 1024;
                    com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor cacheEvictor =
                            new com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor(MaxCacheSize);
                    // The media_cache folder sits under the external cache directory and is opened
                    // once per process, as the factory holding it is static.
                    com.google.android.exoplayer2.upstream.cache.SimpleCache cache1 = new com.google.android.exoplayer2.upstream.cache.SimpleCache(
                            new File(getActivity().getExternalCacheDir(), "media_cache"), cacheEvictor);
                    cacheDataSourceFactory = new com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory().setCache(cache1).setUpstreamDataSourceFactory(dataSourceFactory).setFlags(1).setCacheWriteDataSinkFactory(new com.google.android.exoplayer2.upstream.cache.CacheDataSink.Factory().setCache(cache1).setFragmentSize(MaxFileSize));
                }
                return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(cacheDataSourceFactory,
                        new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).createMediaSource(uri);
            } else {
                return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory,
                        new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).createMediaSource(uri);
            }
        }
    }

    private void initializePlayer() {
        // A kept player is reused; only a new player or a pending retry leads to a prepare.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            // Create a default TrackSelector
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(getActivity(), trackSelectionFactory);
            eventLogger = new EventLogger(trackSelector);
            player = new SimpleExoPlayer.Builder(getActivity(), renderersFactory).setTrackSelector(trackSelector).setBandwidthMeter(BANDWIDTH_METER).build();
            player.addListener(this);
            player.addListener((Player.EventListener) eventLogger);
            player.addAnalyticsListener(eventLogger);
            player.addVideoListener(eventLogger);
            player.addMetadataOutput(eventLogger);
            simpleExoPlayerView.setPlayer(player);
            PlayControlView playControlView = simpleExoPlayerView.getController();
            // Resets the controller for the new player and, if an earlier player reported a
            // positive duration, shows it before the new source loads.
            playControlView.reset();
            if (defaultDuration > 0) {
                playControlView.setDefaultDuration(defaultDuration);
            }
            // Takes the flag from the arguments at first, and later the one saved by
            // releasePlayer.
            player.setPlayWhenReady(autoPlay);
        }
        if (needNewPlayer || needRetrySource) {
            tryPreparePlayer();
        }
    }

    private void tryPreparePlayer() {
        // Only the exact string WIFI prepares at once; 2G, 3G, 4G and any other value show the
        // hint and wait.
        String strNetworkType = FormatUtil.getNetworkType2(getActivity());
        switch (strNetworkType) {
            case "WIFI":
                preparePlayer();
                break;
            case "2G":
            case "3G":
            case "4G":
            default:
                showNoWiFiHint(true);
                break;
        }
    }

    private void preparePlayer() {
        if (player != null) {
            // With a saved position the seek is issued first and prepare keeps the position; with
            // zero the position is reset. For example, seekTime 90000 resumes at 1:30.
            boolean haveSeek = seekTime != 0;
            if (haveSeek) {
                player.seekTo(seekTime);
            }
            player.prepare(buildMediaSource(), !haveSeek, false);
            needRetrySource = false;
            isPlayerPrepared = true;
            updateButtonVisibilities();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Saving these lets the next initializePlayer pick up at the same point with the same
            // play flag. An unknown duration is not positive, so initializePlayer skips it.
            autoPlay = player.getPlayWhenReady();
            seekTime = player.getCurrentPosition();
            defaultDuration = player.getDuration();
            isPlayerPrepared = false;
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    // Player event listener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger2.debug("onLoadingChanged: " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ENDED shows the controls and reports the end, and BUFFERING shows the buffering text.
        // READY reports the duration and clears the buffering text only if buffering was flagged
        // before. The retry view is refreshed for every state.
        if (playbackState == Player.STATE_ENDED) {
            showControls();
            if (playerListener != null) {
                playerListener.onEnded();
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            isBuffering = true;
            if (playerListener != null) {
                playerListener.onBufferingChanged(true);
            }
            bufferTextView.setVisibility(View.VISIBLE);
        } else if (playbackState == Player.STATE_READY) {
            if (playerListener != null) {
                // Runs on every READY transition, so a listener may get onPrepared more than once,
                // e.g. after each rebuffer.
                playerListener.onPrepared(player.getDuration());
            }
            if (isBuffering) {
                if (playerListener != null) {
                    playerListener.onBufferingChanged(false);
                }
                bufferTextView.setVisibility(View.GONE);
            }
            isBuffering = false;
        }
        updateButtonVisibilities();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Marks the fragment as failed and shows the retry view and the controls; the buffering
        // text is hidden since loading has stopped.
        success = false;
        needRetrySource = true;
        updateButtonVisibilities();
        showControls();
        if (playerListener != null) {
            playerListener.onError();
        }
        bufferTextView.setVisibility(View.GONE);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
    }

    // User controls

    private void updateButtonVisibilities() {
        // Follows needRetrySource only, so the view stays up from an error until preparePlayer
        // runs.
        retryView.setVisibility(needRetrySource ? View.VISIBLE : View.GONE);
    }

    private void showControls() {
        rootView.setVisibility(View.VISIBLE);
    }

    private void showNoWiFiHint(boolean visible) {
        if (visible) {
            flNoWifiHint.setVisibility(View.VISIBLE);
            // The info text is rebuilt each time the hint appears.
            updateVideoInfo();
        } else {
            flNoWifiHint.setVisibility(View.GONE);
        }
    }

    private void updateVideoInfo() {
        // When both are known, the size label and the time label are joined by " | ", with
        // duration converted from seconds to milliseconds for formatting. With neither known, the
        // view is made INVISIBLE and keeps its space.
        StringBuilder builder = new StringBuilder();
        if (totalLength > 0) {
            builder.append("视频流量 约").append(FormatUtil.formatSize(totalLength));
        }
        if (duration > 0) {
            if (totalLength > 0) {
                builder.append(" | ");
            }
            builder.append("视频时长 ").append(FormatUtil.formatTime(duration * 1000));
        }
        if (builder.length() > 0) {
            tvVideoInfo.setText(builder.toString());
            tvVideoInfo.setVisibility(View.VISIBLE);
        } else {
            tvVideoInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Kept in a field so the same instance can be registered in onStart and unregistered in
     * onStop.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky state sent on registering is the network that initializePlayer already went by.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && !isInitialStickyBroadcast()) {
                String strNetworkType = FormatUtil.getNetworkType2(context);
                switch (strNetworkType) {
                    case "WIFI":
                        showNoWiFiHint(false);
                        // On WIFI a loaded source with no pending retry just resumes; otherwise
                        // preparePlayer loads it, which does nothing while there is no player.
                        if (isPlayerPrepared && !needRetrySource) {
                            setPlayWhenReady(true);
                        } else {
                            preparePlayer();
                        }
                        break;
                    case "2G":
                    case "3G":
                    case "4G":
                    default:
                        // The hint is shown and playback paused only while the buffered percentage is below
                        // 100. At 100 or more, playback continues on a non-WIFI network.
                        if (player != null && player.getBufferedPercentage() < 100) {
                            showNoWiFiHint(true);
                            // Pauses only a prepared player; an unprepared one is still waiting
                            // for its first prepare.
                            if (isPlayerPrepared) {
                                setPlayWhenReady(false);
                            }
                        }
                        break;
                }
            }
        }
    };

    //保存视频
    public void save() {
        // Copies the file at the uri's path into the public Movies folder on an io thread and
        // shows the result toast on the main thread.
        io.reactivex.Observable.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return doSave();
            }

            public Boolean doSave() throws Exception {
                File f = new File(uri.getPath());
                // The copy keeps the file's name with .mp4 added, e.g. a path ending in clip gives
                // clip.mp4.
                String name = f.getName() + ".mp4";
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                // Returns false, shown as the failure toast, when the folder is missing and cannot
                // be created; an exception thrown here reaches onError, which shows the same
                // toast.
                if (!dir.exists() && !(dir.mkdirs())) {
                    return false;
                }
                FileUtils.copyFile(f, dir, name);
                //通知图库更新
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dir.getAbsolutePath() + File.separator + name)));
                return true;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onNext(Object value) {
                showResult((Boolean) value);
            }

            @Override
            public void onError(Throwable e) {
                CommonUtils.showToast(getActivity(), "保存失败");
            }

            @Override
            public void onComplete() {

            }

            public void showResult(Boolean f) {
                CommonUtils.showToast(getActivity(), f ? "保存成功" : "保存失败");
            }
        });
    }

    /**
     * True only while ready with the play-when-ready flag set.
     */
    public boolean isPlaying() {
        // Gives false when there is no player, and also while buffering even with the flag set.
        return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }
}

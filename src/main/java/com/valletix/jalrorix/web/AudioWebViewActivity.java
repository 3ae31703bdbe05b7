/*
 * Hosts one web page fragment above a small audio player bar. The page reports a track through the
 * fragment's PlayListener. The activity then shows the track's title and blurred cover, passes the
 * track address to getExoUtil() and wires the seek bar. Playback state comes back through
 * playStateChange, which swaps the play/pause icon and spins the cover, and through playUpdate,
 * which moves the seek bar and time labels. The seek bar uses a fixed 0–1000 scale, converted to
 * and from the player's duration in both directions.
 */
package com.valletix.jalrorix.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.model.BridgeMessage;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.ImageUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 带音频播放控制的网页页面
 */
@Route(path = "/jalrorix/openAudioWebView")
public class AudioWebViewActivity extends SimpleWebViewActivity implements View.OnClickListener {

    /**
     * Time of the last accepted play button tap, used to drop taps that come less than 400 ms
     * after it.
     */
    private long lastClickTime;
    /**
     * Last playbackState reported to playStateChange; onClick reads it to choose between pausing
     * and starting playback, and until the first report it is 0, so taps do nothing.
     */
    private int playState;
    /**
     * Address of the loaded track; a page message carrying the same address is ignored, so
     * reposting the same track does not reload it.
     */
    private String playUrl;

    TextView titleView;
    TextView currentTimeView;
    TextView durationView;

    CircleImageView coverImage;
    ImageView backgroundImage;
    SeekBar progressBar2;
    ImageButton playButton;

    /**
     * True while the user drags the seek bar, so playUpdate does not snap the thumb back to the
     * playing position mid-drag.
     */
    private boolean seeking;
    /**
     * Elapsed-realtime stamp of the last applied seek; a release within 100 ms of it is dropped.
     */
    private long lastSeekTime2;

    private View statusBarLayout;
    private ImageView backButton;

    private String url;
    private String viewName;
    private String parentViewName;

    /**
     * Unchecked generic cast so lookups need no explicit cast; because of erasure, a wrong view
     * type fails only where the result is assigned.
     */
    private <T extends View> T findView(int id) {
        T view = (T) findViewById(id);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made see-through before setContentView so the layout can draw under
        // it: API 19–20 use the translucent flag, while API 21 and later lay out full screen and
        // paint the bar transparent.
        if (android.os.Build.VERSION.SDK_INT >= 19 && android.os.Build.VERSION.SDK_INT < 21) {//4.4-5.0
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {//5.0
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_audio_webview);
        initViews();
        // The placeholder is stretched to the status bar height so the title row starts below the
        // see-through bar rather than under it; below API 19 it keeps its layout height.
        if (Build.VERSION.SDK_INT >= 19) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarLayout.getLayoutParams();
            layoutParams.height = CommonUtils.getStatusBarHeight(this);
        }
        titleView.setTextColor(Color.WHITE);
        backButton.setImageResource(R.drawable.ic_arrow_back_white);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        viewName = intent.getStringExtra("view_name");
        parentViewName = intent.getStringExtra("parent_view_name");
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first means a re-created activity reuses the restored
        // fragment instead of adding a second one to webview_layout.
        Fragment fragment = fm.findFragmentByTag("webview_fragment");
        if (fragment == null) {
            fragment = AbsWebViewFragment.newInstance(2);
            fm.beginTransaction().add(R.id.webview_layout, fragment, "webview_fragment").commit();
        }
        setWebFragment((AbsWebViewFragment) fragment);
        getWebViewFragment().initData(url, viewName, parentViewName);
        getWebViewFragment().setPlayListener(new AbsWebViewFragment.PlayListener() {
            @Override
            public void onPlayInfo(BridgeMessage message) {
                // Only a non-null address that differs from the current one loads a new track: the
                // icon is reset to play, the track is shown and handed to the player with
                // auto_play, and the seek bar is put on the 0–1000 scale and wired.
                if (message.playurl != null && !message.playurl.equals(playUrl)) {
                    playUrl = message.playurl;
                    playButton.setImageResource(R.drawable.ic_audio_play);
                    showTrack(message.thumburl, message.title, message.auto_play);
                    progressBar2.setMax(1000);
                    progressBar2.setOnSeekBarChangeListener(seekListener2);
                }
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e("AbsPlayActivity", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras; the fragment is re-initialised
        // with the new page, while playUrl and the player stay as they were.
        setIntent(intent);
        url = intent.getStringExtra("url");
        viewName = intent.getStringExtra("view_name");
        parentViewName = intent.getStringExtra("parent_view_name");
        getWebViewFragment().initData(url, viewName, parentViewName);
    }

    private void initViews() {
        backgroundImage = findView(R.id.bgImg);
        titleView = findView(R.id.title);
        backButton = findView(R.id.back);
        statusBarLayout = findView(R.id.status_bar_layout);

        coverImage = findView(R.id.circleImg);
        playButton = findView(R.id.simplePause);
        currentTimeView = findView(R.id.audio_current);
        progressBar2 = findView(R.id.mSeekBar);
        durationView = findView(R.id.audio_duration);
        // Only the play button is routed to this activity's onClick; the back button has its own
        // listener.
        playButton.setOnClickListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.simplePause) {
            long currentTime = System.currentTimeMillis();
            // The gap is measured from the last accepted tap, because rejected taps are not
            // recorded: with taps at 0, 300 and 500 ms, the one at 300 is rejected and the one at
            // 500 is accepted.
            if (currentTime - lastClickTime < 400) {
                toast("请勿频繁操作");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            lastClickTime = currentTime;
            // State 3 pauses; states 4 and 1 hand playUrl to the player again with autoplay on;
            // every other state is ignored.
            if (playState == 3) {
                playPause();
            } else if (playState == 4 || playState == 1) {
                startPlayback(true);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private SeekBar.OnSeekBarChangeListener seekListener2 = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        @SensorsDataInstrumented
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            // The seek happens only on release: the 0–1000 thumb position is scaled to the
            // duration in long arithmetic, e.g. duration 200000 and progress 250 give
            // 200000*250/1000 = 50000. A release skipped by the 100 ms check still clears seeking.
            long now = SystemClock.elapsedRealtime();
            if (now - lastSeekTime2 > 100) {
                lastSeekTime2 = now;
                long duration = getExoUtil().getPlayer().getDuration();
                long seek = duration * seekBar.getProgress() / 1000;
                getExoUtil().seekTo(seek);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
        }
    };

    @Override
    public void playUpdate(long position, long bufferedPosition, long duration) {
        // Positions are scaled to the bar's 0–1000 range with long math so large values do not
        // overflow, e.g. position 30000 of 120000 gives 250; a duration of zero or less gives 0,
        // which avoids dividing by zero.
        int progress = (duration <= 0) ? 0 : (int) (1000L * position / duration);
        int bufPro = (duration > 0) ? (int) (1000L * bufferedPosition / duration) : 0;

        progressBar2.setSecondaryProgress(bufPro);

        // The labels and the secondary (buffered) progress update even during a drag; only the
        // thumb is held while seeking.
        currentTimeView.setText(CommonUtils.formatTime((int) position));
        durationView.setText(CommonUtils.formatTime((int) duration));
        if (!seeking) {
            progressBar2.setProgress(progress);
        }
    }

    @Override
    public void playStateChange(boolean state, int playbackState) {
        // The pause icon and the rotation show only when playbackState is 3 and state is true;
        // every other combination shows the play icon and stops the rotation.
        super.playStateChange(state, playbackState);
        playState = playbackState;
        if (playbackState == 3 && state) {
            playButton.setImageResource(R.drawable.ic_audio_pause);
            startCoverRotation();
        } else {
            playButton.setImageResource(R.drawable.ic_audio_play);
            stopCoverRotation();
        }
    }

    /**
     * Title and cover are set before playback is requested; with autoplay false the track is
     * loaded but not started.
     */
    private void showTrack(String imgUrl, String title, boolean autoplay) {
        titleView.setText(title);
        loadCover(imgUrl);
        startPlayback(autoplay);
    }

    private void startPlayback(boolean autoplay) {
        // Builds the Uri from the shared playUrl, so playUrl must already be set when this runs.
        getExoUtil().play(Uri.parse(playUrl), autoplay);
    }

    private void loadCover(String url) {
        // An empty cover address leaves the previous cover and background in place.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(CommonUtils.formatUrl(url))
                    .asBitmap().skipMemoryCache(true)
                    .error(R.drawable.img_tu)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            coverImage.setImageBitmap(bitmap);
                            // The sharp bitmap goes to the round cover and a blurred copy fills
                            // the background.
                            Bitmap bm = ImageUtils.blur(bitmap, 4, 4, 0x80333333);
                            backgroundImage.setImageBitmap(bm);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // The error drawable fills the cover; the background is blurred from
                            // it only when it is a BitmapDrawable holding a bitmap, otherwise the
                            // old background stays.
                            coverImage.setImageDrawable(errorDrawable);
                            if (errorDrawable instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) errorDrawable).getBitmap();
                                if (bitmap != null) {
                                    bitmap = ImageUtils.blur(bitmap, 4, 4, 0x80333333);
                                    backgroundImage.setImageBitmap(bitmap);
                                }
                            }

                        }
                    });
        }
    }

    public void startCoverRotation() {
        coverImage.startRotate();
    }

    public void stopCoverRotation() {
        coverImage.stopRotate();
    }
}

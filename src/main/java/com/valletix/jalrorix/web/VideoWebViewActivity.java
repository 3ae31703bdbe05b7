/*
 * Hosts a video player above a web page and drives playback from video details that the page sends
 * through its play listener. When those details arrive, onPlayInfo stores them, starts watching
 * battery broadcasts, and loadVideo builds or reuses the player fragment. A handler message
 * repeats every 100 ms to report progress to the page, mark which 4-second segments have played,
 * and pause the video to show an interrupt page when playback crosses a configured time. Device
 * tilt, the full-screen button and the back key switch between portrait and landscape, and
 * onConfigurationChanged resizes the video and the interrupt overlay to match. Mascot tips, a face
 * guide and a camera-permission request are shown in response to face events, the battery readings
 * and the end of playback.
 */
package com.valletix.jalrorix.web;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer.lib.AbsPlayerFragment;
import com.google.android.exoplayer.lib.ExoPlayerFragment;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.YmEvent;
import com.valletix.jalrorix.model.BridgeMessage;
import com.valletix.jalrorix.utils.AppUtils;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@Route(path = "/jalrorix/openVideoWebView")
public class VideoWebViewActivity extends AbsFaceActivity implements Handler.Callback {

    private static final String TAG = "VideoWebViewActivity";

    private Handler handler = new Handler(this);
    private FrameLayout videoLayout;
    private FrameLayout webViewLayout;
    private int videoHeight;
    private ExoPlayerFragment playerFragment;
    private String playUrl;
    private String m3u8Url;
    private String thumbUrl;
    private String title;
    private long size;
    private int seekTime;
    private int duration;
    private boolean autoPlay;
    private boolean useHls;

    /**
     * Playback position in ms at the previous poll, compared with the current one to detect an
     * interrupt time being crossed; it starts at -1, so an interrupt at time 0 can fire on the
     * first poll.
     */
    private long lastPosition = -1;
    private boolean buffering = false;
    private long lastSeekTime = 0;
    private long lastBufferTime = 0;
    private long lastPauseTime = 0;

    private View interruptLayout;
    private View interruptView;
    private View interruptFragment;
    private View interruptClose;
    private TextView interruptTitle;
    /**
     * Interrupt card margins in px, read from the interrupt_h_* dimensions and applied only in
     * landscape.
     */
    private int interruptMarginLeft;
    private int interruptMarginTop;
    private int interruptMarginRight;
    private int interruptMarginBottom;
    /**
     * Interrupt card margins in px, read from the interrupt_v_* dimensions and applied in
     * portrait, including at startup.
     */
    private int interruptVMarginLeft;
    private int interruptVMarginTop;
    private int interruptVMarginRight;
    private int interruptVMarginBottom;
    /**
     * Display density, used to turn the interrupt page's pixel size into dp before it is sent to
     * the interrupt page.
     */
    private float density;
    private int screenWidth;
    private int screenHeight;
    /**
     * Size of the interrupt page in dp as last measured by layoutListener; it is 0 until the view
     * has been laid out.
     */
    private int interruptWidth;
    private int interruptHeight;
    private BridgeMessage.InterruptInfo interruptInfo;
    AbsWebViewFragment interruptWebFragment;
    OrientationEventListener orientationListener;

    private boolean startReported;
    private long startTime;
    private BridgeMessage videoInfo;
    private long lastReportTime;
    private boolean pageLoaded;

    /**
     * One flag per 4-second segment of the video, set while that segment plays; it is null until
     * onPrepared receives a usable duration.
     */
    private boolean[] playTags;
    @BindView(R.id.tips)
    TextView tips;
    @BindView(R.id.animate)
    LinearLayout animate;
    @BindView(R.id.back_btn)
    ImageView backView;
    private AudioManager audioManager;
    /**
     * Gives up audio focus only on a permanent loss; transient losses are logged and otherwise
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger2.debug(TAG, "audio focus change: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonAudioFocus();
            }
        }
    };
    /**
     * Records that batteryReceiver was registered in onPlayInfo, so that onDestroy unregisters it
     * only in that case.
     */
    private boolean receiverRegistered = false;
    /**
     * Latched to true the first time the battery check passes, so the face guide or the permission
     * request starts at most once per activity.
     */
    private boolean overheated = false;
    private int temperature;
    private boolean interruptShowing;
    /**
     * Measures the interrupt page in dp and removes itself once both sides are non-zero. A zero
     * size means the view has not been laid out yet, so the listener stays attached for the next
     * pass. It does nothing while interruptInfo is null.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (interruptInfo != null) {
                interruptWidth = (int) (interruptFragment.getWidth() / density);
                interruptHeight = (int) (interruptFragment.getHeight() / density);
                Logger2.debug("OnGlobalLayout " + interruptWidth + "x" + interruptHeight);
                //高度为0说明还没绘制 继续等待绘制完毕
                if (interruptWidth != 0 && interruptHeight != 0) {
                    if (Build.VERSION.SDK_INT > 15) {
                        interruptFragment.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        interruptFragment.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        }
    };
    private boolean faceGuideShowing;
    /**
     * Posted one second after the face guide appears, so the video keeps playing briefly behind
     * the guide before it pauses.
     */
    private Runnable pausePlayerRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerFragment != null) {
                playerFragment.setPlayWhenReady(false);
            }
        }
    };
    @BindView(R.id.faceGuideLayout)
    RelativeLayout faceGuideLayout;
    @BindView(R.id.notShow)
    CheckBox notShow;
    @BindView(R.id.detail)
    Button detail;
    @BindView(R.id.close)
    Button close;
    @BindView(R.id.permissionTv)
    TextView permissionTv;
    @BindView(R.id.mascot)
    ImageView mascot;
    /**
     * Records the last manual orientation choice: 0 after switching to landscape by button, 1
     * after switching to portrait by button or back key, and -1 once the sensor has taken over
     * again.
     */
    private int orientationState;


    /**
     * Requests permanent music-stream focus and returns true only if the request was granted;
     * onCreate ignores the result.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Logger2.info(TAG, "requestFocus:" + result);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Releases focus held through audioFocusListener and returns the AudioManager result code
     * unchanged.
     */
    private int abandonAudioFocus() {
        int result = audioManager.abandonAudioFocus(audioFocusListener);
        Logger2.info(TAG, "abandonFocus:" + result);
        return result;
    }

    /**
     * Polling loop: each what=0 message does its work and then posts itself again 100 ms later, so
     * a single message started by loadVideo keeps the loop running until onDestroy removes it. The
     * work is skipped while there is no player or the activity is finishing, but the message is
     * still posted again.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (playerFragment != null && !isFinishing()) {
                    long position = playerFragment.getTime();
                    long currentTime = System.currentTimeMillis();
                    // Reports position, stream type and success status to the web page at most
                    // once per 10 seconds, because lastReportTime only advances when a report is
                    // sent.
                    if (currentTime - lastReportTime > 10000) {
                        lastReportTime = currentTime;
                        String url = useHls ? m3u8Url : playUrl;
                        String type = useHls ? "hls" : "mp4";
                        String status = playerFragment.isSuccess() ? "success" : "failed";
                        String time = String.valueOf(position);
                        getWebFragment().postVideoPlay(url, type, time, status);
                    }
                    //每4秒为一个片段 记录已播放的片段
                    if (playerFragment.isPlaying() && hasPlayTags()) {
                        // Segment index is position / 4000; for example, 9500 ms gives index 2. An
                        // index past the array, such as when the duration was rounded down, is
                        // ignored.
                        int tagIndex = (int) (position / 4000);
                        if (tagIndex >= 0 && tagIndex < playTags.length) {
                            playTags[tagIndex] = true;
                        }
                    }
                    // An interrupt fires only when the player's playback state is 3. The overlay
                    // is shown and the video is paused before the interrupt page is told the data
                    // id and its current dp size.
                    int dataId = findInterruptId(position, lastPosition);
                    if (dataId != -1 && playerFragment.getPlayBackState() == 3) {
                        showInterrupt(true);
                        int[] interruptSize = new int[]{interruptWidth, interruptHeight};
                        playerFragment.setPlayWhenReady(false);
                        interruptWebFragment.notifyInterrupt(dataId, interruptSize);
                    }
                    // Updated on every poll, including polls where an interrupt fired, so the same
                    // interrupt time is not crossed twice.
                    lastPosition = position;
                }
                handler.sendEmptyMessageDelayed(0, 100);
                break;
        }
        return true;
    }

    /**
     * Returns the data_id of the first interrupt whose time lies in (lastPosition, position], or
     * -1. Moving backwards, or jumping forward more than 200 ms between two 100 ms polls (as a
     * seek does), returns -1 so that skipped interrupts do not fire.
     */
    private int findInterruptId(long position, long lastPosition) {
        int result = -1;
        if (interruptInfo != null && interruptInfo.data != null) {
            //回退或跳跃播放时不触发
            if (position < lastPosition)
                return result;
            if (position - lastPosition > 200)
                return result;

            // Example: lastPosition 4950, position 5050 and interrupt_time 5000 match. A seek from
            // 1000 to 6000 would already have returned early at the 200 ms check.
            for (BridgeMessage.InterruptData data : interruptInfo.data) {
                if (lastPosition < data.interrupt_time && position >= data.interrupt_time) {
                    result = data.data_id;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Maps the sensor angle to one of four orientations, using 60° windows separated by 30°
        // dead zones around 45°, 135°, 225° and 315°, so that small wobbles near a boundary do not
        // flip the screen.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    Logger2.debug("orientation:" + orientation);
                    return;
                }
                // Rotation is frozen while the player is locked, the interrupt overlay is up or
                // the face guide is showing.
                if (playerFragment == null || playerFragment.getVideoLocked() || interruptShowing || faceGuideShowing)
                    return;
                // After the button forces portrait (state 1), landscape angles are ignored until
                // the device is turned back to portrait, which resets the state to -1. State 0
                // likewise blocks portrait angles until the device reaches landscape.
                if (orientation >= 60 && orientation <= 120) {
                    if (orientationState != 1) {
                        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        orientationState = -1;
                    }
                } else if (orientation >= 240 && orientation <= 300) {
                    if (orientationState != 1) {
                        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientationState = -1;
                    }
                } else if (orientation >= 330 || orientation <= 30) {
                    if (orientationState != 0) {
                        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientationState = -1;
                    }
                } else if (orientation >= 150 && orientation <= 210) {
                    if (orientationState != 0) {
                        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        orientationState = -1;
                    }
                }
            }
        };
        requestAudioFocus();
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String viewName = intent.getStringExtra("view_name");
        String parentViewName = intent.getStringExtra("parent_view_name");
        float ratio = intent.getFloatExtra("template_ratio", 0);
        // A missing or zero template_ratio falls back to 16:9.
        ratio = ratio == 0 ? 16f / 9 : ratio;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Empty strings replace missing view names before they are passed to the web fragment's
        // initData.
        if (viewName == null)
            viewName = "";
        if (parentViewName == null)
            parentViewName = "";
        setContentView(R.layout.activity_video_webview);
        ButterKnife.bind(this);
        videoLayout = (FrameLayout) findViewById(R.id.video_layout);
        webViewLayout = (FrameLayout) findViewById(R.id.webview_layout);
        interruptLayout = findViewById(R.id.interrupt_layout);
        interruptView = findViewById(R.id.interrupt_view);
        interruptFragment = findViewById(R.id.interrupt_fragment);
        interruptClose = findViewById(R.id.interrupt_close);
        interruptTitle = (TextView) findViewById(R.id.interrupt_title);
        // Routes through onBackPressed, whose first branch dismisses the interrupt and resumes the
        // video when it is showing.
        interruptClose.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                VideoWebViewActivity.this.onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        backView.setImageResource(R.drawable.ic_arrow_back_white);
        // Long-pressing the mascot tip offers to turn off animations; returning false leaves the
        // long click unconsumed.
        animate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showAnimateDisableDialog();
                return false;
            }
        });
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        // The portrait video height follows the template ratio; for example, a 1080 px wide screen
        // at 16:9 gives 607 px. onConfigurationChanged restores this value in portrait.
        videoHeight = (int) (screenWidth / ratio);
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
        layoutParams.height = videoHeight;
        videoLayout.setLayoutParams(layoutParams);
        interruptMarginLeft = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_left);
        interruptMarginTop = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_top);
        interruptMarginRight = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_right);
        interruptMarginBottom = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_bottom);
        interruptVMarginLeft = getResources().getDimensionPixelSize(R.dimen.interrupt_v_margin_left);
        interruptVMarginTop = getResources().getDimensionPixelSize(R.dimen.interrupt_v_margin_top);
        interruptVMarginRight = getResources().getDimensionPixelSize(R.dimen.interrupt_v_margin_right);
        interruptVMarginBottom = getResources().getDimensionPixelSize(R.dimen.interrupt_v_margin_bottom);
        // The activity starts with the portrait margins; onConfigurationChanged swaps between the
        // two margin sets.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) interruptView.getLayoutParams();
        rl.topMargin = interruptVMarginTop;
        rl.bottomMargin = interruptVMarginBottom;
        rl.leftMargin = interruptVMarginLeft;
        rl.rightMargin = interruptVMarginRight;
        interruptView.setLayoutParams(rl);
        // Margins change the interrupt page's size, so the listener is attached again to
        // re-measure it.
        registerLayoutListener();
        RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // In portrait, the close button sits centred under the card, a third of the card's bottom
        // margin above the parent's bottom edge.
        buttonLp.bottomMargin = rl.bottomMargin / 3;
        interruptClose.setLayoutParams(buttonLp);
        initWebView(url, viewName, parentViewName);
    }

    private void setScreenOrientation(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(orientation);
                break;
            default:
                setRequestedOrientation(orientation);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            webViewLayout.setVisibility(View.VISIBLE);
            backView.setVisibility(View.VISIBLE);
            if (playerFragment != null) {
                playerFragment.changeScreenState(false);
            }

            //竖屏 恢复原来的大小
            ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
            layoutParams.height = videoHeight;
            videoLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) interruptView.getLayoutParams();
            rl.topMargin = interruptVMarginTop;
            rl.bottomMargin = interruptVMarginBottom;
            rl.leftMargin = interruptVMarginLeft;
            rl.rightMargin = interruptVMarginRight;
            interruptView.setLayoutParams(rl);
            registerLayoutListener();

            RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            buttonLp.bottomMargin = rl.bottomMargin / 3;
            interruptClose.setLayoutParams(buttonLp);
        } else {
            //横屏 设置全屏大小
            if (playerFragment != null) {
                playerFragment.changeScreenState(true);
            }
            webViewLayout.setVisibility(View.GONE);
            backView.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) interruptView.getLayoutParams();
            rl.topMargin = interruptMarginTop;
            rl.bottomMargin = interruptMarginBottom;
            rl.leftMargin = interruptMarginLeft;
            rl.rightMargin = interruptMarginRight;
            interruptView.setLayoutParams(rl);
            registerLayoutListener();

            RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In landscape, the close button is pinned to the card's top-right corner and offset
            // by half its own size, so that it straddles the corner.
            buttonLp.addRule(RelativeLayout.ALIGN_RIGHT, interruptView.getId());
            buttonLp.addRule(RelativeLayout.ALIGN_TOP, interruptView.getId());
            buttonLp.topMargin = -interruptClose.getHeight() / 2;
            buttonLp.rightMargin = -interruptClose.getWidth() / 2;
            interruptClose.setLayoutParams(buttonLp);
        }
    }

    /**
     * Adds layoutListener again; it removes itself after a non-zero measurement, so every margin
     * change needs a fresh registration.
     */
    private void registerLayoutListener() {
        interruptFragment.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    /**
     * Reuses the fragment under the tag "webview_fragment" when one already exists, for example
     * after recreation, so that a second page is not added. The play listener is then how the page
     * starts playback.
     */
    private void initWebView(String url, String viewName, String parentViewName) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("webview_fragment");
        if (fragment == null) {
            fragment = AbsWebViewFragment.newInstance(2);
            getSupportFragmentManager().beginTransaction().add(R.id.webview_layout, fragment, "webview_fragment").commit();
        }
        setWebFragment((AbsWebViewFragment) fragment);
        getWebFragment().initData(url, viewName, parentViewName);
        // Called with the page's video details. The fields are stored before loadVideo because
        // loadVideo reads them, and interruptInfo must be set first so that the player starts
        // paused when an interrupt page exists.
        getWebFragment().setPlayListener(new AbsWebViewFragment.PlayListener() {
            @Override
            public void onPlayInfo(BridgeMessage msg) {
                //播放视频
                playUrl = msg.playurl;
                m3u8Url = msg.m3u8url;
                thumbUrl = msg.thumburl;
                title = msg.title;
                seekTime = msg.seektime;
                duration = (int) msg.duration;
                size = msg.size;
                autoPlay = msg.auto_play;
                setReadsense(msg.readsense);
                // Registering for ACTION_BATTERY_CHANGED also delivers the current sticky battery
                // intent, so batteryReceiver runs right away with the current reading.
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                receiverRegistered = true;
                interruptInfo = msg.interrupt;
                loadVideo();

                // StartVideo is tracked only once and only when mount_point is present. startTime
                // is set here, and onDestroy uses it to send the matching endVideo with the play
                // length.
                if (msg.mount_point != null && !startReported) {
                    try {
                        videoInfo = msg;
                        startReported = true;
                        startTime = System.currentTimeMillis();
                        JSONObject sensorsData = new JSONObject();
                        sensorsData.put("course_title", msg.mount_point.course_title);
                        sensorsData.put("course_ID", msg.mount_point.course_ID);
                        sensorsData.put("course_subject", msg.mount_point.course_subject);
                        sensorsData.put("module", msg.mount_point.module);
                        sensorsData.put("charge_type", msg.mount_point.charge_type);
                        sensorsData.put("course_price", msg.mount_point.course_price);
                        sensorsData.put("discount_price", msg.mount_point.discount_price);
                        SensorsDataAPI.sharedInstance().track("StartVideo", sensorsData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Shows the guide and explains the missing camera permission when it has not been granted. The
     * video is paused a second later by pausePlayerRunnable.
     */
    private void showFaceGuide() {
        faceGuideShowing = true;
        faceGuideLayout.setVisibility(View.VISIBLE);

        if (isPermissionGranted()) {
            permissionTv.setVisibility(View.GONE);
        } else {
            permissionTv.setVisibility(View.VISIBLE);
        }
        faceGuideLayout.postDelayed(pausePlayerRunnable, 1000);
    }

    /**
     * Removes the pending pause in case the guide closes within a second, saves the "do not show"
     * choice when it is ticked, resumes the video, then asks for the camera permission.
     */
    private void hideFaceGuide() {
        faceGuideLayout.removeCallbacks(pausePlayerRunnable);
        faceGuideShowing = false;
        if (notShow.isChecked()) {
            PrefUtils.putBoolean(this, "show_face_guide", false);
        }
        if (playerFragment != null) {
            playerFragment.setPlayWhenReady(true);
        }
        faceGuideLayout.setVisibility(View.GONE);
        checkCameraPermission();
    }

    /**
     * Builds the player for the current URLs unless a player for the same URI already exists. When
     * an interrupt page is configured, the player starts paused and the page's first load applies
     * the requested autoPlay. Each build posts the first polling message one second later.
     */
    private void loadVideo() {
        // HLS is used only when there is no progressive URL but there is an m3u8 URL; if both are
        // present, playUrl wins.
        useHls = TextUtils.isEmpty(playUrl) && !TextUtils.isEmpty(m3u8Url);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("video_fragment");
        Uri uri = useHls ? Uri.parse(m3u8Url) : Uri.parse(playUrl);
        if (fragment != null) {
            //已有播放Fragment
            playerFragment = (ExoPlayerFragment) fragment;
            // Same URI: the existing player, its listeners and the polling loop stay as they are,
            // and nothing below runs.
            if (uri.equals(playerFragment.getUri())) {
                //播放地址相同 不处理
                return;
            } else {
                //地址不同 移除重加
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        // Cleared so that onPrepared builds segment flags for the new video's duration.
        playTags = null;
        boolean autoPlay = this.autoPlay;
        // pageLoaded is reset so that the interrupt page's first load can start playback, and the
        // local autoPlay stops the player from starting before that page is ready.
        if (interruptInfo != null) {
            pageLoaded = false;
            initInterruptPage(interruptInfo.web_url);
            autoPlay = false;
        }
        playerFragment = ExoPlayerFragment.newInstance(autoPlay, useHls, seekTime, duration, size, title, uri, thumbUrl, false);
        playerFragment.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        playerFragment.setFullScreenListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                toggleOrientation();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // commitAllowingStateLoss lets the swap proceed even when the bridge callback arrives
        // after the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.video_fragment, playerFragment, "video_fragment").commitAllowingStateLoss();
        handler.sendEmptyMessageDelayed(0, 1000);
        // Player events are routed back here: play and pause go through resumePlayer and
        // pausePlayer, an error raises face event 7, and the end of playback shows the goodbye
        // tip.
        playerFragment.setPlayerListener(new AbsPlayerFragment.PlayerListener() {
            @Override
            public void onPlayWhenReadyChanged(boolean play) {
                Logger2.info(TAG, "playPauseClicked: play=" + play);
                if (play) {
                    resumePlayer();
                } else {
                    pausePlayer();
                }
            }

            @Override
            public void onBufferingChanged(boolean buffering) {
                VideoWebViewActivity.this.buffering = buffering;
                Logger2.info(TAG, "bufferUpdate: " + buffering);
            }

            @Override
            public void onError() {
                pausePlayer();
                onFaceEvent(new YmEvent(7));
            }

            @Override
            public void onEnded() {
                onPlayEnded();
            }

            @Override
            public void onPrepared(long duration) {
                // Segment flags are built once per video, only for durations between 0 and 3
                // hours. For example, 125,000 ms gives 31 segments; anything under 4000 ms gives
                // an empty array, which hasPlayTags treats as absent, so a later prepare tries
                // again.
                if (duration > 0 && duration < 3 * 60 * 60 * 1000 && !hasPlayTags()) {
                    int tagNum = (int) (duration / 4000);
                    playTags = new boolean[tagNum];
                    Log.i(TAG, "ready: " + "   duration:" + duration + "   playTagNum:" + tagNum);
                }
            }

            @Override
            public void onRetry() {
                resumePlayer();
            }
        });
    }

    /**
     * Loads the interrupt web page into its own tagged fragment, reusing an existing one. The
     * layout is kept INVISIBLE rather than GONE, so the page is still laid out and can be measured
     * before it is first shown.
     */
    private void initInterruptPage(String url) {
        interruptLayout.setVisibility(View.INVISIBLE);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("interrupt_fragment");
        if (fragment == null) {
            interruptWebFragment = AbsWebViewFragment.newInstance(2);
            getSupportFragmentManager().beginTransaction().add(R.id.interrupt_fragment, interruptWebFragment, "interrupt_fragment").commit();
        } else {
            interruptWebFragment = (AbsWebViewFragment) fragment;
        }
        interruptWebFragment.initData(url, "", "");
        // Only the first load after loadVideo applies autoPlay; later reloads leave playback
        // alone.
        interruptWebFragment.setPageListener(new AbsWebViewFragment.PageListener() {
            @Override
            public void onPageLoaded() {
                if (!pageLoaded) {
                    playerFragment.setPlayWhenReady(autoPlay);
                    pageLoaded = true;
                }
            }
        });
        // When the page dismisses itself, the overlay hides and playback resumes. Title changes
        // from the page update the overlay's heading.
        interruptWebFragment.setInterruptListener(new AbsWebViewFragment.InterruptListener() {
            @Override
            public void onInterruptDismissed() {
                showInterrupt(false);
                playerFragment.setPlayWhenReady(true);
            }

            @Override
            public void onTitleChanged(String title) {
                interruptTitle.setText(title);
            }
        });
    }

    /**
     * Sets interruptShowing, which also blocks sensor rotation, then animates the overlay in or
     * out.
     */
    private void showInterrupt(boolean show) {
        Logger2.debug("showInterrupt:" + show);
        interruptShowing = show;
        if (interruptShowing) {
            interruptView.setScaleX(0.9f);
            interruptView.setScaleY(0.9f);
            interruptLayout.setVisibility(View.VISIBLE);
            interruptLayout.setAlpha(0);
            ViewCompat.animate(interruptLayout).alpha(1).setDuration(200).setListener(null).start();
            // Springs with stiffness 200 and damping 0.5 overshoot slightly, so the card pops from
            // 90% to full size while the layout fades in over 200 ms.
            SpringAnimation scaleXAnimation = new SpringAnimation(interruptView, SpringAnimation.SCALE_X, 1);
            scaleXAnimation.getSpring().setStiffness(200);
            scaleXAnimation.getSpring().setDampingRatio(0.5f);
            scaleXAnimation.start();
            SpringAnimation scaleYAnimation = new SpringAnimation(interruptView, SpringAnimation.SCALE_Y, 1);
            scaleYAnimation.getSpring().setStiffness(200);
            scaleYAnimation.getSpring().setDampingRatio(0.5f);
            scaleYAnimation.start();
            // The close button appears only when the X-scale spring settles, whether it ended or
            // was cancelled.
            scaleXAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                    interruptClose.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // On hide, the close button disappears at once, and the card shrinks to 20% while the
            // layout fades out. INVISIBLE is applied when the scale animation ends, which leaves
            // the card at 20% until the next show resets it to 90%.
            interruptClose.setVisibility(View.GONE);
            ViewPropertyAnimatorCompat scaleAnimator = ViewCompat.animate(interruptView).scaleX(0.2f).scaleY(0.2f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(null).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    interruptLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            });
            ViewPropertyAnimatorCompat alphaAnimator = ViewCompat.animate(interruptLayout).alpha(0).setDuration(200).setListener(null);
            new ViewPropertyAnimatorCompatSet().play(scaleAnimator).play(alphaAnimator).start();
        }
    }

    /**
     * Switches to the opposite orientation and records the choice in orientationState, so the
     * sensor does not immediately undo it.
     */
    private void toggleOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationState = 0;
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            orientationState = 1;
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public void onBackPressed() {
        if (interruptShowing) {
            showInterrupt(false);
            interruptWebFragment.notifyInterruptHide();
            playerFragment.setPlayWhenReady(true);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationState = 1;
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //设备角度监听
        orientationListener.enable();
    }

    /**
     * The sensor listener runs only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    /**
     * Sends endVideo when StartVideo was sent earlier, then cancels every pending callback and
     * message, unregisters the battery receiver if it was registered, and releases audio focus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (startTime != 0) {
            // Play length in whole seconds since StartVideo; for example, 125,400 ms gives 125.
            long playTime = (System.currentTimeMillis() - startTime) / 1000;
            try {
                startReported = true;
                startTime = System.currentTimeMillis();
                JSONObject sensorsData = new JSONObject();
                sensorsData.put("course_title", videoInfo.mount_point.course_title);
                sensorsData.put("course_ID", videoInfo.mount_point.course_ID);
                sensorsData.put("course_subject", videoInfo.mount_point.course_subject);
                sensorsData.put("module", videoInfo.mount_point.module);
                sensorsData.put("charge_type", videoInfo.mount_point.charge_type);
                sensorsData.put("course_price", videoInfo.mount_point.course_price);
                sensorsData.put("discount_price", videoInfo.mount_point.discount_price);
                sensorsData.put("play_length", playTime);
                SensorsDataAPI.sharedInstance().track("endVideo", sensorsData);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Removing what=0 ends the polling loop; the posted runnables are removed so that none of
        // them runs after destruction.
        handler.removeMessages(0);
        videoLayout.removeCallbacks(restoreMascotRunnable);
        animate.removeCallbacks(hideAnimateRunnable);
        faceGuideLayout.removeCallbacks(pausePlayerRunnable);
        if (receiverRegistered) {
            unregisterReceiver(batteryReceiver);
        }
        abandonAudioFocus();
    }

    /**
     * An empty array counts as absent, which lets onPrepared try again.
     */
    private boolean hasPlayTags() {
        return playTags != null && playTags.length > 0;
    }

    /**
     * Shows the mascot panel with a GIF and a randomly chosen line for a face or player status,
     * and only while animations are enabled. A status with no case still shows the panel with its
     * previous content. Each call restarts the 3-second auto-hide.
     */
    protected void showMascotTip(int status) {
        if (animationEnabled) {
            switch (status) {
                case 0:
                    String[] goodTexts = getResources().getStringArray(R.array.ym_good);
                    int[] resIds = new int[]{R.drawable.ym_headphone, R.drawable.ym_candy, R.drawable.ym_kiss};
                    // Math.random() is below 1, so the index is 0, 1 or 2, and the same expression
                    // over an array's length always stays in range.
                    int index = (int) (Math.random() * 3);
                    Glide.with(this).load(resIds[index]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mascot);
                    tips.setText(goodTexts[(int) (Math.random() * goodTexts.length)]);
                    break;
                case 1:
                    String[] faceTips = getResources().getStringArray(R.array.ym_distance);
                    Glide.with(this).load(R.drawable.ym_shy).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mascot);
                    tips.setText(faceTips[(int) (Math.random() * faceTips.length)]);
                    break;
                case 2:
                    String[] emotionTips = getResources().getStringArray(R.array.ym_pose);
                    Glide.with(this).load(R.drawable.ym_shy).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mascot);
                    tips.setText(emotionTips[(int) (Math.random() * emotionTips.length)]);
                    break;
                case 3:
                    Glide.with(this).load(R.drawable.ym_shy).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mascot);
                    tips.setText("嘿嘿，又被我抓到偷懒了吧");
                    break;
                case 4:
                    String[] faceDisappearTips = getResources().getStringArray(R.array.ym_reversal);
                    Glide.with(this).load(R.drawable.ym_shy).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mascot);
                    tips.setText(faceDisappearTips[(int) (Math.random() * faceDisappearTips.length)]);
                    // Status 4 also vibrates the device in addition to the tip.
                    vibrator();
                    break;
                case 5:
                    String[] disappearTips = getResources().getStringArray(R.array.ym_disappear);
                    Glide.with(this).load(R.drawable.ym_shy).into(mascot);
                    tips.setText(disappearTips[(int) (Math.random() * disappearTips.length)]);
                    break;
                case 6:
                    String[] bufferTips = getResources().getStringArray(R.array.ym_buffering);
                    Glide.with(this).load(R.drawable.ym_shy).into(mascot);
                    tips.setText(bufferTips[(int) (Math.random() * bufferTips.length)]);
                    break;
                case 7:
                    String msg = !NetworkUtils.isNetworkAvailable(this) ? "你好像没有打开网络呀" : "点击视频下方的播放不了，让我帮你看看啥问题";
                    Glide.with(this).load(R.drawable.ym_doubt).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mascot);
                    tips.setText(msg);
                    break;
                case 99:
                    String[] backTips = getResources().getStringArray(R.array.ym_back);
                    Glide.with(this).load(R.drawable.ym_kiss).into(mascot);
                    tips.setText(backTips[(int) (Math.random() * backTips.length)]);
                    break;
                case 101:
                    String[] welTips = getResources().getStringArray(R.array.ym_welcome);
                    Glide.with(this).load(R.drawable.ym_kiss).into(mascot);
                    tips.setText(welTips[(int) (Math.random() * welTips.length)]);
                    break;
                case 102:
                    String[] endTips = getResources().getStringArray(R.array.ym_end);
                    Glide.with(this).load(R.drawable.ym_bye).into(mascot);
                    tips.setText(endTips[(int) (Math.random() * endTips.length)]);
                    break;
            }
            // Any pending hide is removed first, so the panel stays for 3 seconds after the latest
            // tip rather than the first.
            animate.setVisibility(View.VISIBLE);
            animate.removeCallbacks(hideAnimateRunnable);
            animate.postDelayed(hideAnimateRunnable, 3000);
        }

    }

    private void hideMascotTip() {
        animate.setVisibility(View.GONE);
    }

    /**
     * Posted on the panel by showMascotTip and removed in onDestroy.
     */
    Runnable hideAnimateRunnable = new Runnable() {
        @Override
        public void run() {
            hideMascotTip();
        }
    };
    /**
     * Resumes the video 5 seconds after the welcome tip shown once the camera permission is
     * granted.
     */
    Runnable restoreMascotRunnable = new Runnable() {
        @Override
        public void run() {
            resumePlayer();
        }
    };

    /**
     * Does nothing when animations are disabled. Otherwise it marks the permission as requested
     * and asks for CAMERA; when it is granted, the welcome tip appears and playback resumes 5
     * seconds later.
     */
    private void checkCameraPermission() {
        if (animationEnabled) {
            permissionRequested = true;
            PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    showMascotTip(101);
                    videoLayout.postDelayed(restoreMascotRunnable, 5000);
                }
            }, Manifest.permission.CAMERA);
        }
    }

    /**
     * Shows the goodbye tip and pauses the player.
     */
    private void onPlayEnded() {
        showMascotTip(102);
        pausePlayer();
    }

    /**
     * Hook for face events raised by the player, such as status 7 on an error; it is empty in this
     * class.
     */
    protected void onFaceEvent(YmEvent event) {
    }

    /**
     * Keeps the highest battery temperature seen. The first time that stored value is below 4000,
     * it shows the face guide or, when the guide is disabled, requests the camera permission
     * directly. The overheated latch keeps this from repeating.
     */
    protected BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing extra reads as 4001, which is above the 4000 threshold, so it does not
                // trigger the check.
                int temperature = intent.getIntExtra("temperature", 4001);
                if (temperature > VideoWebViewActivity.this.temperature) {
                    VideoWebViewActivity.this.temperature = temperature;
                }
                if (VideoWebViewActivity.this.temperature < 4000 && !overheated) {
                    overheated = true;
                    if(showFaceGuideEnabled){
                        showFaceGuide();
                    }else {
                        checkCameraPermission();
                    }
                }
            }
        }
    };

    /**
     * EventBus subscriber run on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleYmEvent(YmEvent event) {
        Logger2.info(TAG, "handleYmEvent: " + event);
        updateFaceStatus(event);
    }

    /**
     * Tips appear only while the player is set to play, so face events are ignored while the video
     * is paused.
     */
    private void updateFaceStatus(YmEvent event) {
        if (playerFragment != null && playerFragment.getPlayWhenReady()) {
            showMascotTip(event.status);
            Logger2.info(TAG, "faceChanged: " + event.status);
        }
    }

    /**
     * Confirming sets animationEnabled to false, which turns the mascot tips and the
     * camera-permission request into no-ops for the rest of this activity, and then pauses the
     * player.
     */
    private void showAnimateDisableDialog() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("本视频不再显示动画?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int which) {
                animationEnabled = false;
                pausePlayer();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Both face-guide buttons close the guide, which resumes the video; detail first opens a help
     * page on the API host.
     */
    @OnClick({R.id.close, R.id.detail})
    @SensorsDataInstrumented
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail:
                String url = AppUtils.getHttpsApiHost(this) + "/v/push/d/jct3content/004415";
                NoticeHelper.openUrl(url);
                hideFaceGuide();
                break;
            case R.id.close:
                hideFaceGuide();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Returns no page name.
     */
    @Override
    public String getPageName() {
        return null;
    }


}

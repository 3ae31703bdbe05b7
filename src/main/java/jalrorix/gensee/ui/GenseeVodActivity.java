/*
 * Plays a recorded session through the Gensee VodSite and VODPlayer SDK in a video area that
 * switches between a portrait layout and a fullscreen landscape layout, with document and chapter
 * tabs below it. onCreate builds the pager, the listeners, an orientation listener and a
 * connectivity receiver, then initParams asks VodSite for the vod object. onVodObject hands the
 * vodId to uiHandler, which starts playback once the network check allows it, and also requests
 * the detail that fills the size and duration hint and sends the start analytics event. Player
 * callbacks are turned into numbered messages on uiHandler, which applies all view changes: 0
 * hides controls, 1 sets up after init, 2 resets after stop, 3 and 6 move progress, 5 highlights a
 * chapter, 8 shows errors, 9 and 10 mark pause and resume, 100 carries the vodId, and 1000
 * unlocks. Boolean flags shared by clicks, network broadcasts and callbacks decide what each
 * action may do.
 */
package jalrorix.gensee.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.InitParam;
import com.gensee.entity.PageInfo;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.media.VODPlayer;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSVideoView;
import com.gensee.vod.VodSite;
import com.google.android.exoplayer.lib.FormatUtil;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jalrorix.gensee.ChapterFragment;
import jalrorix.gensee.R;
import jalrorix.gensee.VodDocFragment;
import jalrorix.gensee.bean.ChapterInfo;
import jalrorix.gensee.view.PlayerView;

import org.json.JSONObject;

/**
 * The activity is itself the click, seek bar, VODPlayer and VodSite listener, so it passes this to
 * play() and setVodListener and receives every callback in the methods below.
 */
public class GenseeVodActivity extends FragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VODPlayer.OnVodPlayListener, VodSite.OnVodListener {
    /**
     * Overlay asking the user to accept mobile data; setNoWiFiHintVisible shows and hides it and
     * fills tvVideoInfo when it appears.
     */
    @BindView(R.id.flNoWiFiHint)
    FrameLayout flNoWiFiHint;

    @BindView(R.id.ivLockScreen)
    ImageView ivLockScreen;
    @BindView(R.id.tv_continue_play)
    TextView tvContinuePlay;
    @BindView(R.id.tvVideoInfo)
    TextView tvVideoInfo;

    @BindView(R.id.rl_vod_container)
    PlayerView rlVodContainer;
    @BindView(R.id.vod_gsvideoview)
    GSVideoView vodGSVideoView;
    @BindView(R.id.iv_vod_back)
    ImageView ivVodBack;
    @BindView(R.id.ll_connecting)
    LinearLayout llConnecting;
    @BindView(R.id.tv_connect_cache)
    TextView tvConnectCache;
    @BindView(R.id.tv_error)
    TextView tvError;

    @BindView(R.id.flVideoButtons)
    FrameLayout flVideoButtons;
    @BindView(R.id.ibPlayPause)
    ImageButton ibPlayPause;
    @BindView(R.id.ll_vod_progress)
    LinearLayout llVideoProgress;
    @BindView(R.id.seekBarPlayVideo)
    SeekBar seekBarPlayVideo;
    @BindView(R.id.tvTimeNow)
    TextView tvTimeNow;
    @BindView(R.id.tvTimeAll)
    TextView tvTimeAll;
    @BindView(R.id.iv_vod_fullscreen)
    ImageView ivVodFullscreen;

    @BindView(R.id.fl_vod_replay)
    FrameLayout flVodReplay;
    @BindView(R.id.tv_vod_replay)
    TextView tvVodReplay;

    /**
     * Set only in onInit; until then the play/pause, fullscreen and lock buttons and single taps
     * are ignored.
     */
    private boolean ready;//是否渲染完毕等， 能否被操作
    private boolean fullscreen;//是否全屏
    /**
     * Set by message 2; the next play/pause click then calls play() again instead of resume().
     */
    private boolean playStopped;//播放是否停止了
    /**
     * While true the orientation listener ignores the sensor and the back key does nothing;
     * message 1000 clears it 3 s after a fullscreen change.
     */
    private boolean screenLocked;//是否锁屏
    private boolean controlsVisible; //控制面板是否显示
    private boolean playing;//是否准备好了，或者说在播放了
    /**
     * Set only by the continue button and never cleared here, so once accepted, later cellular
     * broadcasts no longer pause playback.
     */
    private boolean mobileDataAllowed;//流量播放状态下，是否已经允许播放了

    @BindView(R.id.vodPager)
    HackyViewPager vodPager;
    @BindView(R.id.tab_layout)
    TabLayout vodTabLayout;
    /**
     * Filled by the VodAdapter constructor as document fragment then chapter fragment; the handler
     * and loadChapters cast index 1 to ChapterFragment, so the adapter must exist before any
     * message is handled.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * getCount returns this length, so it must have one title per entry in fragments.
     */
    private String[] tabTitles = new String[]{"文档", "章节"};
    private List<ChapterInfo> chapters;


    private OrientationEventListener orientationListener;

    private BroadcastReceiver connectivityReceiver;

    /**
     * Gate for sensor rotation: after a button forces portrait, landscape angles are ignored until
     * the device is held upright, which resets it to UNSPECIFIED; a forced landscape likewise
     * holds until a landscape angle is read.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private String vodId;
    /**
     * True after the first play() call; decides whether continue and WIFI events resume or start
     * playback.
     */
    private boolean playerStarted;
    private VODPlayer player;
    /**
     * Set when the user starts dragging; position messages are dropped while it is true, and
     * message 6 clears it.
     */
    private boolean draggingSeekBar = false;
    /**
     * Last position reported by onPosition; message 1 seeks to it, and stop and replay reset it to
     * 0.
     */
    private int currentPosition;
    /**
     * Set in onInit when the player reports no documents, so message 1 skips building chapters.
     */
    private boolean noDocs;
    private VodSite vodSite;
    /**
     * Makes the start analytics event and startTime happen once even if onVodDetail is called
     * again.
     */
    private boolean detailLoaded;

    /**
     * Duration and storage come from the vod detail; showVideoInfo prints each only when it is
     * above zero.
     */
    private long durationMillis;
    private long storageSize;

    private InitParam vodParam;
    private String vodSubject;
    private String trainingName;

    /**
     * Created with no looper argument, so it runs on the thread that constructs the activity;
     * every view change from player callbacks goes through it.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Looked up on every message; the adapter can be null while the chapter fragment has
            // no view yet, and only message 5 uses it.
            ChapterFragment.ChapterListAdapter chapterAdapter = ((ChapterFragment) fragments.get(1)).getChapterListAdapter();


            switch (msg.what) {
                case 0://延时收起控制面板， 控制面板就是播放控制
                    controlsVisible = false;
                    flVideoButtons.setVisibility(View.INVISIBLE);
                    ivLockScreen.setVisibility(View.GONE);
                    break;
                // Sent by onInit with the duration in milliseconds. The seek bar works in
                // milliseconds and the label in seconds: 3725000 ms gives 3725 s, shown as
                // "01:02:05". It seeks to the remembered position, which is 0 on a first start.
                case 1:
                    int durationTime = msg.getData().getInt("DURATION");
                    seekBarPlayVideo.setMax(durationTime);
                    int timeSecond = durationTime / 1000;
                    tvTimeAll.setText(formatTime(timeSecond));
                    player.seekTo(currentPosition);
                    ibPlayPause.setImageResource(R.drawable.ic_live_player_pause);
                    uiHandler.sendEmptyMessageDelayed(0, 5000);
                    if (!noDocs) {//文档存在，加载文档内容到章节列表
                        // msg.obj is set only when the list is non-empty, which is exactly when
                        // noDocs stays false, so the cast list is not null here.
                        List<DocInfo> docs = (List<DocInfo>) msg.obj;
                        loadChapters(docs);
                    }
                    llConnecting.setVisibility(View.GONE);
                    flVideoButtons.setVisibility(View.VISIBLE);
                    uiHandler.sendEmptyMessageDelayed(0, 5000);
                    break;
                // Sent by onPlayStop and by dragging to the end; it puts the UI back at the start
                // and marks playback as stopped so the next click calls play().
                case 2:
                    ibPlayPause.setImageResource(R.drawable.ic_live_player_play);
                    playStopped = true;
                    playing = false;
                    currentPosition = 0;
                    flVideoButtons.setVisibility(View.VISIBLE);
                    uiHandler.removeMessages(0);
                    uiHandler.sendEmptyMessageDelayed(0, 5000);
                    seekBarPlayVideo.setProgress(0);
                    tvTimeNow.setText(formatTime(0));
                    break;
                // Position from onPosition. When not dragging it sets skipNextSeek and falls
                // through into case 6, so the shared code only moves the bar and does not seek the
                // player back to where it already is; while dragging it returns, keeping the thumb
                // under the finger.
                case 3://播放进度更新，拖动进度条时忽略
                    if (!draggingSeekBar) {
                        skipNextSeek = true;
                    } else {
                        return;
                    }
                    // 继续执行下面的进度更新
                case 6:
                    draggingSeekBar = false;
                    int progress = (int) msg.obj;
                    if (!skipNextSeek) {
                        player.seekTo(progress);
                    }
                    // Reset so the next message 6 performs its seek.
                    skipNextSeek = false;
                    seekBarPlayVideo.setProgress(progress);
                    int seconds = progress / 1000;
                    tvTimeNow.setText(formatTime(seconds));
                    break;
                // Codes come from onError; each listed code shows its own toast, and any other
                // code shows nothing.
                case 8://错误代码
                    int error = (int) msg.obj;
                    switch (error) {
                        case 1:
                            Toast.makeText(getApplicationContext(), "播放失败", Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(getApplicationContext(), "停止失败", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(getApplicationContext(), "恢复失败", Toast.LENGTH_SHORT).show();
                            break;
                        case 5:
                            Toast.makeText(getApplicationContext(), "进度变化失败", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                // Sent by onPlayPause and onPlayResume, so the icon and playing flag follow the
                // player's report rather than the click.
                case 9://播放暂停
                    playing = false;
                    ibPlayPause.setImageResource(R.drawable.ic_live_player_play);
                    break;
                case 10://播放恢复
                    playing = true;
                    ibPlayPause.setImageResource(R.drawable.ic_live_player_pause);
                    break;
                // Posted by onVodObject; startPlayback checks the id and the network before
                // calling play().
                case 100://拿到vodId后开始播放
                    vodId = (String) msg.obj;
                    startPlayback();
                    break;
                // Posted by onPageSize; scans for the first chapter whose page timestamp matches
                // and selects it, and leaves the selection as it was when none matches.
                case 5:
                    int pageTimeStamp = (int) msg.obj;
                    int cnt = chapters.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (chapters.get(i).getPageTimeStamp() == pageTimeStamp) {
                            if (chapterAdapter != null) {
                                chapterAdapter.setSelectedPosition(i);
                            }
                            break;
                        }
                    }
                    break;
                // Queued 3 s after entering or leaving fullscreen.
                case 1000:
                    screenLocked = false;
                    break;
            }
        }
    };


    /**
     * Called from onConfigurationChanged for a non-portrait layout. Pending hide and unlock
     * messages are removed first so the new timers start fresh: controls hide after 5 s and
     * screenLocked clears after 3 s.
     */
    private void enterFullscreen() {//进入全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullscreen = true;

        uiHandler.removeMessages(1000);
        uiHandler.removeMessages(0);

        ivVodFullscreen.setImageResource(R.drawable.ic_img_unfull);

        ivLockScreen.setVisibility(View.VISIBLE);

        // The container fills its parent instead of the fixed video height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlVodContainer.setLayoutParams(layoutParams);

        uiHandler.sendEmptyMessageDelayed(0, 5000);
        uiHandler.sendEmptyMessageDelayed(1000, 3000);
    }

    /**
     * Called for a portrait layout; clears the fullscreen flag through the window attributes,
     * clears FLAG_LAYOUT_NO_LIMITS and restores the tabs, the pager and the fixed video_height.
     */
    private void exitFullscreen() {//退出全屏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        fullscreen = false;

        uiHandler.removeMessages(1000);
        uiHandler.removeMessages(0);

        ivVodFullscreen.setImageResource(R.drawable.ic_img_fullscreen);
        vodTabLayout.setVisibility(View.VISIBLE);
        vodPager.setVisibility(View.VISIBLE);
        ivVodFullscreen.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.video_height));
        rlVodContainer.setLayoutParams(layoutParams);

        uiHandler.removeMessages(0);
        uiHandler.sendEmptyMessageDelayed(0, 5000);
        uiHandler.sendEmptyMessageDelayed(1000, 3000);
    }

    /**
     * While locked, back does nothing; in landscape it forces portrait through the
     * savedOrientation gate instead of leaving, and only portrait falls through to the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if (!screenLocked) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(savedOrientation);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Flattens each document's pages into one ChapterInfo per page, in order; a page with an empty
     * title takes the document name. Documents whose page list is null or empty add nothing, so
     * documents with 3 and 0 pages give 3 chapters. Nothing changes when the chapter adapter is
     * still null.
     */
    private void loadChapters(List<DocInfo> docs) {
        ChapterFragment.ChapterListAdapter chapterAdapter = ((ChapterFragment) fragments.get(1)).getChapterListAdapter();

        if (chapterAdapter != null) {
            // Cleared so the calls from message 1 and onDocInfo replace the list instead of
            // appending to it.
            chapters.clear();
            for (DocInfo info : docs) {
                List<PageInfo> pages = info.getPages();

                if (pages != null) {
                    if (pages.size() > 0) {
                        for (PageInfo pageInfo : pages) {
                            ChapterInfo chapterInfo = new ChapterInfo();
                            chapterInfo.setDocId(info.getDocId());
                            chapterInfo.setDocName(info.getDocName());
                            chapterInfo.setDocPageNum(info.getPageNum());
                            chapterInfo.setDocType(info.getType());
                            chapterInfo.setPageTimeStamp(pageInfo.getTimeStamp());
                            if (TextUtils.isEmpty(pageInfo.getTitle())) {
                                chapterInfo.setPageTitle(info.getDocName());
                            } else {
                                chapterInfo.setPageTitle(pageInfo.getTitle());
                            }
                            chapters.add(chapterInfo);
                        }
                    }
                }
            }

            // Hands over the same list instance that message 5 searches.
            chapterAdapter.setChapters(chapters);
        }
    }

    /**
     * Views are bound before the pager and listeners use them, chapters and player exist before
     * any callback can arrive, and the asynchronous vod request in initParams comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_gensee_vod);
        ButterKnife.bind(this);

        /**
         * 这里是设置沉浸式状态栏
         */

        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        chapters = new ArrayList<>();

        player = new VODPlayer();

        initViewPager();
        bindListeners();

        // Maps sensor angles in degrees to orientations in four bands with gaps between them: 90
        // gives reverse landscape, 270 landscape, 0 portrait, 180 reverse portrait, and 45 falls
        // in a gap, so nothing changes. It is enabled in onStart and disabled in onDestroy.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // An unknown angle, as when the device lies flat, or a locked screen leaves the
                // orientation as it is.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN || screenLocked) {
                    return;
                }
                if (orientation >= 60 && orientation <= 120) {
                    // Skipped right after a button forced portrait; otherwise it rotates and
                    // reopens the gate.
                    if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // 反向横屏
                        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 重置
                    }
                } else if (orientation >= 240 && orientation <= 300) {
                    if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 正向横屏
                        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 重置
                    }
                } else if (orientation >= 330 || orientation <= 30) {
                    // Skipped right after a button forced landscape; reaching portrait here is
                    // what reopens sensor rotation after a forced portrait.
                    if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
                        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 重置
                    }
                } else if (orientation >= 150 && orientation <= 210) {
                    if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // 反向竖屏
                        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 重置
                    }
                }
            }
        };

        initParams();

        // Reacts to connectivity broadcasts using NetworkUtils' type names. On cellular without
        // permission it pauses and shows the hint; on WIFI it resumes, or starts the first play
        // once a vodId is known; any other type only hides the hint. It is unregistered in
        // onDestroy.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    String networkState = NetworkUtils.getNetworkType(GenseeVodActivity.this);
                    switch (networkState) {
                        case "4G":
                        case "3G":
                        case "2G":
                            if (!mobileDataAllowed) {
                                playing = false;
                                ibPlayPause.setImageResource(R.drawable.ic_live_player_play);
                                setNoWiFiHintVisible(true);
                                // pause() is called only after play() has been called once.
                                if (playerStarted) {
                                    player.pause();
                                }
                            }
                            break;
                        case "WIFI":
                            playing = true;
                            ibPlayPause.setImageResource(R.drawable.ic_live_player_pause);
                            setNoWiFiHintVisible(false);
                            if (playerStarted) {
                                player.resume();
                            } else {
                                // An empty vodId means onVodObject has not arrived yet;
                                // startPlayback will start playback later.
                                if (!TextUtils.isEmpty(vodId)) {
                                    player.play(vodId, GenseeVodActivity.this, "", false);
                                    playerStarted = true;
                                }
                            }
                            break;
                        default:
                            setNoWiFiHintVisible(false);
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private void bindListeners() {
        seekBarPlayVideo.setOnSeekBarChangeListener(this);
        ibPlayPause.setOnClickListener(this);
        ivVodBack.setOnClickListener(this);
        ivVodFullscreen.setOnClickListener(this);
        ivLockScreen.setOnClickListener(this);
        tvVodReplay.setOnClickListener(this);
        tvError.setOnClickListener(this);
        tvContinuePlay.setOnClickListener(this);

        // Single tap toggles the controls and restarts the 5 s hide timer when showing them. The
        // lock icon toggles with them only when the requested orientation is a landscape one.
        // While locked only the lock icon toggles, so the controls cannot come back until
        // unlocking.
        rlVodContainer.setonSingleTabListener(new PlayerView.SingleTapListener() {
            @Override
            public void onSingleTap() {
                if (!ready) {
                    return;
                }
                // Removes the earlier hide timer so it cannot hide controls just shown by this
                // tap.
                uiHandler.removeMessages(0);
                if (!screenLocked) {
                    int orientation = getRequestedOrientation();
                    if (controlsVisible) {
                        controlsVisible = false;
                        flVideoButtons.setVisibility(View.INVISIBLE);
                        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo
                                .SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            ivLockScreen.setVisibility(View.GONE);
                        }
                    } else {
                        controlsVisible = true;
                        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo
                                .SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            ivLockScreen.setVisibility(View.VISIBLE);
                        }
                        flVideoButtons.setVisibility(View.VISIBLE);
                        uiHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                } else {
                    if (controlsVisible) {
                        controlsVisible = false;
                        ivLockScreen.setVisibility(View.GONE);
                    } else {
                        controlsVisible = true;
                        ivLockScreen.setVisibility(View.VISIBLE);
                        uiHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            }
        });
    }

    /**
     * A portrait layout leaves fullscreen; any other orientation enters it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    /**
     * Bound by ButterKnife; closes the activity without the orientation checks of the video back
     * button.
     */
    @OnClick(R.id.ivTitleBack)
    void back(View view) {
        finish();
    }

    /**
     * Dispatches by view id. Every path, including the early returns while not ready, reports the
     * click to the analytics helper.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        Configuration configuration = getResources().getConfiguration();
        if (id == R.id.ibPlayPause) {
            if (!ready) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            uiHandler.removeMessages(0);
            // After a stop the player must be started again with play(); resume() would not
            // restart it.
            if (playStopped) {
                playStopped = false;
                playing = true;
                ibPlayPause.setImageResource(R.drawable.ic_live_player_pause);
                player.play(vodId, this, "", false);
            } else {
                if (player != null) {
                    // Only asks the player; the icon and playing flag change when the player
                    // reports back through messages 9 and 10.
                    if (playing) {
                        player.pause();
                    } else {
                        player.resume();
                    }
                }
            }
            uiHandler.sendEmptyMessageDelayed(0, 5000);
        } else if (id == R.id.iv_vod_back) {
            // In portrait it leaves the activity; otherwise it forces portrait and keeps the
            // sensor from flipping back until the device is upright.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                finish();
            } else {
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(savedOrientation);
            }
        } else if (id == R.id.iv_vod_fullscreen) {
            if (!ready) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // Only requests an orientation; the layout change follows through
            // onConfigurationChanged.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(savedOrientation);
            } else {
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation(savedOrientation);
            }
        } else if (id == R.id.tv_continue_play) {
            setNoWiFiHintVisible(false);
            playing = true;
            mobileDataAllowed = true;
            ibPlayPause.setImageResource(R.drawable.ic_live_player_pause);
            if (playerStarted) {
                player.resume();
            } else {
                if (!TextUtils.isEmpty(vodId)) {
                    player.play(vodId, this, "", false);
                    playerStarted = true;
                } else {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("视频播放出错");
                }
            }
        } else if (id == R.id.ivLockScreen) {
            if (!ready) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1000);
            if (screenLocked) {
                screenLocked = false;
                flVideoButtons.setVisibility(View.VISIBLE);
                ivLockScreen.setImageResource(R.drawable.ic_screen_unlocked);
            } else {
                screenLocked = true;
                flVideoButtons.setVisibility(View.INVISIBLE);
                ivLockScreen.setImageResource(R.drawable.ic_screen_locked);
            }
            uiHandler.sendEmptyMessageDelayed(0, 5000);
        } else if (id == R.id.tv_vod_replay) {
            flVodReplay.setVisibility(View.GONE);
            currentPosition = 0;
            player.resume();
            player.seekTo(currentPosition);
        } else if (id == R.id.tv_error) {
            llConnecting.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
            vodSite.getVodObject(vodParam);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Showing the hint also refreshes the size and duration text inside it.
     */
    private void setNoWiFiHintVisible(boolean visible) {
        if (visible) {
            flNoWiFiHint.setVisibility(View.VISIBLE);
            showVideoInfo();
        } else {
            flNoWiFiHint.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the size and duration parts with " | " only when both are positive; with only storage
     * positive it shows just the size part, and with neither it hides the text.
     */
    private void showVideoInfo() {
        StringBuilder builder = new StringBuilder();
        if (storageSize > 0) {
            builder.append("视频流量 约");
            builder.append(CommonUtils.formatSize(storageSize));
        }
        if (durationMillis > 0) {
            if (storageSize > 0) {
                builder.append(" | ");
            }
            builder.append("视频时长 ");
            builder.append(FormatUtil.formatTime(durationMillis));
        }

        if (builder.length() > 0) {
            tvVideoInfo.setText(builder.toString());
            tvVideoInfo.setVisibility(View.VISIBLE);
        } else {
            tvVideoInfo.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        vodParam = new InitParam();

        Intent intent = getIntent();
        String roomNum = intent.getStringExtra("room_number");

        String domain = intent.getStringExtra("domain");
        String pwd = intent.getStringExtra("password");
        String joinPwd = intent.getStringExtra("nickname");
        trainingName = intent.getStringExtra("traning_name");

        vodParam.setDomain(domain);
        vodParam.setNumber(roomNum);
        vodParam.setVodPwd(pwd);

        vodParam.setNickName(joinPwd);
        vodParam.setServiceType(ServiceType.ST_CASTLINE);
        vodSite = new VodSite(this);
        vodSite.setVodListener(this);

        //获取回放对象之后会在onVodObject中拿到vodId
        vodSite.getVodObject(vodParam);
    }

    /**
     * Shows a toast and stops when the id is empty; creates a player again if releasePlayer
     * cleared it; attaches the video view before judgeWifiAndPlay may call play().
     */
    private void startPlayback() {
        if (TextUtils.isEmpty(vodId)) {
            Toast.makeText(this, "视频播放出错", Toast.LENGTH_SHORT).show();
            return;
        }

        if (player == null) {
            player = new VODPlayer();
        }
        player.setGSVideoView(vodGSVideoView);
        judgeWifiAndPlay();
    }

    //根据当前网络状态判断是否可以直接播放
    private void judgeWifiAndPlay() {
        String networkState = NetworkUtils.getNetworkType(this);
        switch (networkState) {
            case "4G":
            case "3G":
            case "2G":
                if (mobileDataAllowed) {
                    Log.i("TAG2", "GenseeVodActivity judgeWifi() 4G vodIdOrLocalPath = " + vodId);
                    player.play(vodId, this, "", false);
                    playerStarted = true;
                } else {
                    setNoWiFiHintVisible(true);
                }
                break;
            case "WIFI":
                Log.i("TAG2", "GenseeVodActivity judgeWifi() wifi vodIdOrLocalPath = " + vodId);
                player.play(vodId, this, "", false);
                playerStarted = true;
                break;
            default:
                setNoWiFiHintVisible(false);
                break;
        }
    }

    /**
     * Creating VodAdapter also fills the fragments list, so this must run before any handler
     * message reads fragments.get(1).
     */
    private void initViewPager() {
        vodPager.setAdapter(new VodAdapter(getSupportFragmentManager()));
        vodPager.setLocked(true);
        vodTabLayout.setupWithViewPager(vodPager);
    }

    /**
     * Receives the duration in milliseconds and the document list; all view work is passed to
     * message 1. ready becomes true after the message is queued, before it is handled.
     */
    @Override
    public void onInit(int pageWidth, boolean isLand, int duration, List<DocInfo> docInfos) {
        Message msg = new Message();

        msg.what = 1;

        if (docInfos != null && docInfos.size() > 0) {
            msg.obj = docInfos;
        } else {
            noDocs = true;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("DURATION", duration);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);

        screenLocked = false;

        ready = true;
    }


    /**
     * Dropping queued position messages keeps a stale 3 or 6 from moving the bar after message 2
     * resets it to 0.
     */
    @Override
    public void onPlayStop() {
        uiHandler.removeMessages(3);
        uiHandler.removeMessages(6);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void onPlayPause() {
        Log.i("TAG", "GenseeVodActivity onPlayPause()");
        // The 0 payload is not read by the handler.
        Message msg = uiHandler.obtainMessage(9, 0);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onPlayResume() {
        Log.i("TAG", "GenseeVodActivity onPlayResume()");
        Message msg = uiHandler.obtainMessage(10, 0);
        uiHandler.sendMessage(msg);
    }

    /**
     * Used only between case 3 and case 6 within one handler call; true only while a
     * player-reported position falls through.
     */
    private boolean skipNextSeek;

    @Override
    public void onPosition(int position) {
        Log.d("GenseeVodActivity", "onPosition pos = " + position);
        currentPosition = position;
        Message msg = uiHandler.obtainMessage(3, position);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onVideoSize(int width, int height, int dataSize) {

    }

    /**
     * Only the page timestamp is used, to highlight the matching chapter.
     */
    @Override
    public void onPageSize(int pageTimeStamp, int width, int height) {
        Message msg = uiHandler.obtainMessage(5, pageTimeStamp);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onSeek(int position) {
        Log.d("GenseeVodActivity", "GenseeVodActivity onSeek() position = " + position);
    }

    @Override
    public void onAudioLevel(int audioLevel) {

    }

    /**
     * Shows the connecting overlay while the player buffers and hides it when buffering ends, on
     * the UI thread.
     */
    @Override
    public void onCaching(final boolean isCaching) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG", "GenseeVodActivity run() isCaching " + isCaching);
                if (isCaching) {
                    llConnecting.setVisibility(View.VISIBLE);

                } else {
                    llConnecting.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onVideoStart() {
        screenLocked = false;
    }

    @Override
    public void onChat(List<ChatMsg> chatMsgs) {

    }

    /**
     * A null or empty list is ignored, so chapters built earlier stay; otherwise the list is
     * rebuilt on the handler thread.
     */
    @Override
    public void onDocInfo(final List<DocInfo> docInfos) {
        if (docInfos != null && docInfos.size() > 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadChapters(docInfos);
                }
            });
        }
    }

    @Override
    public void onChatCensor(String s, String s1) {

    }

    /**
     * Forwards the code to message 8.
     */
    @Override
    public void onError(int i) {
        Message msg = uiHandler.obtainMessage(8, i);
        uiHandler.sendMessage(msg);
    }

    /**
     * Converts seconds to HH:MM:SS without wrapping hours: 3725 gives 1 h, 2 min, 5 s, so
     * "01:02:05", and 90000 gives "25:00:00". The fixed locale keeps the digits independent of the
     * device locale.
     */
    private String formatTime(int value) {
        String time = "";
        int second = value % 3600 % 60;
        int minute = value % 3600 / 60;
        int hour = value / 3600;

        time += String.format(Locale.CHINA, "%02d", hour)
                + ":" + String.format(Locale.CHINA, "%02d", minute)
                + ":" + String.format(Locale.CHINA, "%02d", second);


        return time;
    }

    private void stopPlayer() {
        if (player != null) {

            player.stop();
        }
    }

    /**
     * Clearing the field makes startPlayback create a new player if playback is started again.
     */
    private void releasePlayer() {
        stopPlayer();
        if (player != null) {
            player.release();
            player = null;
        }
    }


    /**
     * The sensor listener runs from onStart and is turned off only in onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        orientationListener.enable();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback stays paused on return; resuming is left to the play button or a WIFI broadcast.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Pending messages are removed first so delayed hide and unlock messages cannot touch views
     * after teardown. play_length is whole seconds since the detail arrived: start 1000 and end
     * 61500 give 60500 ms, so 60 s. It is 0 if no detail ever arrived.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        long endTime = System.currentTimeMillis();
        long diff = startTime > 0 ? endTime - startTime : 0;
        long second = diff / 1000;
        try {
            JSONObject properties = new JSONObject();
            properties.put("traning_name", trainingName);
            properties.put("traning_ID", vodId);
            properties.put("home_ID", vodParam.getNumber());
            properties.put("playback_name", vodSubject);
            properties.put("play_length", second);

            SensorsDataAPI.sharedInstance().track("EndVideo_train", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        orientationListener.disable();
        unregisterReceiver(connectivityReceiver);
        // Stops and then releases the player, after the receiver can no longer call into it.
        releasePlayer();
        vodSite = null;
        super.onDestroy();
    }


    /**
     * Only logs; seeking is handled when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
        Log.d("GenseeVodActivity", "onProgressChanged pos = " + pos);

    }

    /**
     * Removing the hide timer keeps the controls up for the whole drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("GenseeVodActivity", "GenseeVodActivity onStartTrackingTouch() pos =" + seekBar.getProgress());
        draggingSeekBar = true;
        uiHandler.removeMessages(0);
    }

    /**
     * Dropping the thumb at the maximum stops playback and resets through message 2: with max
     * 3725000, a drop at 3725000 stops. Any other position seeks and posts message 6, which
     * updates the label and clears draggingSeekBar. Queued position messages are removed so a
     * stale position cannot pull the bar back.
     */
    @Override
    @SensorsDataInstrumented
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player != null) {
            int pos = seekBar.getProgress();
            Log.d("GenseeVodActivity", "onStopTrackingTouch pos = " + pos);

            if (pos >= seekBar.getMax()) {
                player.stop();
                uiHandler.removeMessages(3);
                uiHandler.removeMessages(6);
                uiHandler.sendEmptyMessage(2);
            } else {
                player.seekTo(pos);
                uiHandler.removeMessages(6);
                uiHandler.removeMessages(3);
                uiHandler.sendMessage(uiHandler.obtainMessage(6, seekBar.getProgress()));
                uiHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
    }

    /**
     * Chat and Q&A history are only logged.
     */
    @Override
    public void onChatHistory(String vodId, List<ChatMsg> chatMsgs, int flag, boolean isLast) {
        GenseeLog.d("GenseeVodActivity", "onChatHistory vodId = " + vodId + " " + chatMsgs);
    }

    @Override
    public void onQaHistory(String vodId, List<QAMsg> QAmsgs, int flag, boolean isLast) {
        GenseeLog.d("GenseeVodActivity", "onQaHistory vodId = " + vodId + " " + QAmsgs);
    }

    /**
     * Stays 0 until the first vod detail arrives; onDestroy then reports a play length of 0.
     */
    private long startTime;

    /**
     * Each detail call refreshes duration, subject and storage and redraws the hint text on the UI
     * thread, while the start event is sent only on the first call.
     */
    @Override
    public void onVodDetail(VodObject VodObject) {
        GenseeLog.d("GenseeVodActivity", "onVodDetail " + VodObject);
        if (VodObject != null) {
            durationMillis = VodObject.getDuration();
            vodSubject = VodObject.getVodSubject();
            if (!detailLoaded) {
                detailLoaded = true;

                startTime = System.currentTimeMillis();

                try {
                    JSONObject properties = new JSONObject();
                    properties.put("traning_name", trainingName);
                    properties.put("traning_ID", vodId);
                    properties.put("home_ID", vodParam.getNumber());
                    properties.put("playback_name", vodSubject);

                    SensorsDataAPI.sharedInstance().track("StartVideo_train", properties);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            storageSize = VodObject.getStorage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showVideoInfo();
                }
            });
        }
    }

    /**
     * Turns the code into text on the UI thread and shows it as a tappable retry message; codes
     * with no text change nothing on screen.
     */
    @Override
    public void onVodErr(final int error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String errText = getErrorText(error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(errText)) {
                            llConnecting.setVisibility(View.GONE);
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setText(errText);
                            setNoWiFiHintVisible(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns an empty string for any code not listed, which onVodErr treats as nothing to show.
     */
    private String getErrorText(int error) {
        String errText = "";
        switch (error) {
            case -106:
                errText = "请检查填写的serviceType";
                break;
            case 14:
                errText = "调用getVodObject失败";
                break;
            case 15:
                errText = "点播编号不存在或点播不存在";
                break;
            case 16:
                errText = "点播密码错误";
                break;
            case 17:
                errText = "登录帐号或登录密码错误";
                break;
            case -107:
                errText = "请检查参数";
                break;
            case -104:
                errText = "无网络请检查网络连接";
                break;
            case -103:
                errText = "站点不可用";
                break;
            case -101:
                errText = "超时";
                break;
            case -100:
                errText = "domain 不正确";
                break;
            case -105:
                errText = "数据过期";
                break;
            case 18:
                errText = "不支持移动设备";
                break;
        }
        return errText;
    }

    /**
     * Passes the id to message 100 for playback and asks VodSite for the detail used by the hint
     * and the analytics events.
     */
    @Override
    public void onVodObject(String vodId) {
        uiHandler.sendMessage(uiHandler.obtainMessage(100, vodId));

        vodSite.getVodDetail(vodId);
    }

    /**
     * Returns null once releasePlayer has run.
     */
    public VODPlayer getVodPlayer() {
        return player;
    }

    /**
     * Its constructor appends both fragments to the activity's list, so it must be built once; the
     * order, documents then chapters, matches tabTitles and the index 1 cast.
     */
    private class VodAdapter extends FragmentPagerAdapter {

        VodAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(VodDocFragment.newInstance());
            fragments.add(ChapterFragment.newInstance());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}

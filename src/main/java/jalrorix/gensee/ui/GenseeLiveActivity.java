/*
 * Joins a live room described by intent extras through a Player and shows its video under a layer
 * of overlay controls. Below the video sits a three-tab pager of chat, document and Q&A fragments,
 * which receive the player's callbacks. Player callbacks are moved onto the main thread with
 * runOnUiThread or the uiHandler before they touch views. Shared flags such as joined,
 * liveStarted, paused, audioOff and videoOff link the buttons, the network receiver, the join path
 * and the lifecycle methods. onCreate must create the player before finding views, and must find
 * views before parsing the intent. onPause leaves the room and onResume joins it again.
 */
package jalrorix.gensee.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.entity.PayInfo;
import com.gensee.entity.PingEntity;
import com.gensee.entity.RewardResult;
import com.gensee.entity.UserInfo;
import com.gensee.player.OnPlayListener;
import com.gensee.player.OnQaListener;
import com.gensee.player.Player;
import com.gensee.player.VideoRate;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSVideoView;
import com.google.gson.Gson;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.NetworkUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalrorix.gensee.DocFragment;
import jalrorix.gensee.LiveChatFragment;
import jalrorix.gensee.LiveQaFragment;
import jalrorix.gensee.R;
import jalrorix.gensee.Question;
import jalrorix.gensee.bean.AnswerBean;
import jalrorix.gensee.view.PlayerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GenseeLiveActivity extends FragmentActivity implements View.OnClickListener, OnPlayListener, OnQaListener {

    /**
     * Titles in pager order, read by getPageTitle by position, so the array must keep the same
     * length and order as fragments: chat, document, Q&A.
     */
    private static String[] tabTitles = new String[]{"聊天", "文档", "问答"};
    private ImageButton playPauseButton;
    /**
     * Tracks whether the overlay is meant to be showing; toggleControls flips it and handler
     * message 0 clears it when the hide delay runs out.
     */
    private boolean controlsVisible = true;
    /**
     * Text of the last positive roster total; it starts empty so findViews shows nothing until
     * onRosterTotal fills it.
     */
    private String peopleCount = "";
    private RelativeLayout controlsLayout;
    private ImageView fullscreenButton;
    private ImageView backButton;
    private InitParam initParam;
    private TextView errorText;
    private LinearLayout connectingLayout;
    private View noWifiView;
    private PlayerView playerView;
    private GSVideoView videoView;
    /**
     * Built as a field initializer while the activity is constructed on the main thread, so its
     * messages run on the UI thread. what 0 hides the overlay: the controls layout only when the
     * screen is not locked, the lock button always. what 1 clears the screen lock, and what 2
     * shows msg.obj as a short toast.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    controlsVisible = false;
                    if (!screenLocked)
                        controlsLayout.setVisibility(View.GONE);
                    lockButton.setVisibility(View.GONE);
                    break;
                case 1:
                    screenLocked = false;
                    break;
                case 2:
                    Toast.makeText(GenseeLiveActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private ImageView lockButton;
    private TextView onlineText;
    /**
     * While true, taps toggle only the lock button, back is ignored and the orientation listener
     * stops rotating; handler message 1 and onVideoBegin set it back to false.
     */
    private boolean screenLocked;
    /**
     * Makes the chat fragment hear about the local user's own join only once, even if the player
     * reports it again after a rejoin.
     */
    private boolean selfJoinNotified;
    private String liveId;
    private ProgressBar loadingBar;
    private TextView cacheText;
    private TextView subjectText;
    private TextView pauseText;
    /**
     * Gate for the orientation listener: 1 after portrait was chosen by button, back or leaving
     * fullscreen, 0 after landscape was chosen by the fullscreen button, and -1 once the sensor
     * may rotate freely.
     */
    private int orientationMode = 1;
    private TabLayout tabLayout;
    private HackyViewPager viewPager;
    private List<Fragment> fragments;
    private Spinner rateSpinner;
    private ImageView audioButton;
    private ImageView videoButton;
    private boolean audioOff;
    private boolean videoOff;
    private ImageView coverView;
    /**
     * 0 until state is restored. onSaveInstanceState writes 1 when the cover should show (video
     * off or meeting mode) and 2 when it should not, and onResume applies it.
     */
    private int coverState;
    private ImageView micIcon;
    private AnimationDrawable micAnimation;
    private AlertDialog inviteDialog;
    /**
     * Media type from the last invite, sent back through inviteAck in onMicNotify so the answer
     * refers to that invite.
     */
    private int inviteType;
    /**
     * Q&A list built up by onQa and handed whole to the Q&A fragment after each change; onStop
     * empties it.
     */
    private ArrayList<Question> questions;
    private LiveChatFragment chatFragment;
    private LiveQaFragment qaFragment;
    private DocFragment docFragment;
    /**
     * Set by onPause after leaving the room, so the next onResume joins again instead of only
     * checking the network.
     */
    private boolean wasPaused;
    private boolean paused;
    /**
     * Wall-clock milliseconds at the first subject; stays 0 when no subject arrives, which makes
     * the reported play length 0.
     */
    private long startTime;
    private String trainingName;
    private String playbackName;
    private BroadcastReceiver networkReceiver;
    private boolean meetingMode;
    private String coverUrl;
    /**
     * Set whenever a join is requested and never cleared in this class, so reconnectByNetwork and
     * the Wi-Fi receiver branch join only the first time.
     */
    private boolean joined;
    private Player player;
    /**
     * False after each joinRoom and true from onVideoBegin; until then the fullscreen, play and
     * lock buttons only record the click.
     */
    private boolean liveStarted;
    /**
     * Limits the start event and the startTime capture to the first onSubject.
     */
    private boolean subjectReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_gensee_live);
        // setStatusBarColor exists from API 21, and the strict comparison means API 22 and above
        // get the black bar while API 21 keeps the default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.BLACK);
        // The player has to exist before findViews, which hands it the video view, and before the
        // Q&A listener is set on it.
        player = new Player();
        questions = new ArrayList<>();
        player.setOnQaListener(this);
        // Views must be found before the tabs, the listeners and parseIntent use them; parseIntent
        // also needs coverView for the cover image.
        findViews();
        setupTabs();
        setClickListeners();
        parseIntent();
        // Created after the views because every branch edits them. The receiver reads the network
        // type string from NetworkUtils.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    String type = NetworkUtils.getNetworkType(GenseeLiveActivity.this);
                    // Wi-Fi clears the mobile-data overlay and either resumes or joins. 2G, 3G and
                    // 4G show the overlay and, once live, stop both streams. Any other type only
                    // clears the overlay.
                    switch (type) {
                        case "WIFI":
                            playerView.removeView(noWifiView);
                            if (joined) {
                                // On Wi-Fi with a joined room, the streams the user has not turned
                                // off are switched back on and paused goes true, which is the state
                                // the play button treats as playing.
                                paused = true;
                                playPauseButton.setImageResource(R.drawable.ic_live_player_pause);
                                player.videoSet(videoOff || meetingMode);
                                player.audioSet(audioOff);
                            } else {
                                joinRoom();
                            }
                            break;
                        case "2G":
                        case "3G":
                        case "4G":
                            // Removing first means addView never gets a view that already has a
                            // parent, which addView rejects with an exception.
                            playerView.removeView(noWifiView);
                            playerView.addView(noWifiView);
                            // Before the live starts only the overlay is shown. After that, both
                            // streams are switched off and paused=false makes the button show the
                            // play icon, so a later tap on it resumes.
                            if (liveStarted) {
                                player.audioSet(true);
                                player.videoSet(true);
                                paused = false;
                                playPauseButton.setImageResource(R.drawable.ic_live_player_play);
                            }
                            break;
                        default:
                            playerView.removeView(noWifiView);
                            break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        // Sensor degrees are matched to four 60-degree windows; readings in the gaps change
        // nothing. A landscape window applies only when orientationMode is not 1, a portrait
        // window only when it is not 0, and each applied rotation sets the mode to -1. Example:
        // tapping fullscreen in portrait sets mode 0 and asks for landscape. A reading of 0 is
        // then ignored, a reading of 270 asks for landscape again and sets -1, and a later reading
        // of 0 returns to portrait.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                // A locked screen keeps whichever orientation it already has.
                if (screenLocked) return;
                if (orientation >= 60 && orientation <= 120) {
                    if (orientationMode != 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        orientationMode = -1;
                    }
                } else if (orientation >= 240 && orientation <= 300) {
                    if (orientationMode != 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientationMode = -1;
                    }
                } else if (orientation >= 330 || orientation <= 30) {
                    if (orientationMode != 0) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientationMode = -1;
                    }
                } else if (orientation >= 150 && orientation <= 210) {
                    if (orientationMode != 0) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        orientationMode = -1;
                    }
                }
            }
        };

        // Only the icons, audioOff and videoOff are restored here. coverState itself is applied to
        // the cover in onResume.
        if (savedInstanceState != null) {
            // Missing keys fall back to 0 and false, which means video shown and audio on.
            coverState = savedInstanceState.getInt("show_cover", 0);
            videoOff = coverState == 1;
            if (coverState == 1) {
                videoButton.setImageResource(R.drawable.live_video_close);
            } else {
                videoButton.setImageResource(R.drawable.live_video_open);
            }
            audioOff = savedInstanceState.getBoolean("audio_close", false);
            audioButton.setImageResource(audioOff ? R.drawable.live_audio_close : R.drawable.live_audio_open);
        }
    }

    /**
     * Called from onConfigurationChanged for every non-portrait orientation. It hides the tabs,
     * shows the rate spinner and the lock button, stretches the player to the whole window, and
     * restarts both timers: the overlay hides after 5 s and the lock is cleared after 3 s.
     */
    private void enterFullScreen() {
        // Pending unlock and hide messages are dropped first, so after the new ones are sent only
        // one of each is waiting.
        uiHandler.removeMessages(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullscreenButton.setImageResource(R.drawable.ic_img_unfull);
        rateSpinner.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.VISIBLE);
        subjectText.setVisibility(View.VISIBLE);
        playerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        uiHandler.removeMessages(0);
        uiHandler.sendEmptyMessageDelayed(0, 5000);
        uiHandler.sendEmptyMessageDelayed(1, 3000);
    }

    private void exitFullScreen() {
        uiHandler.removeMessages(1);
        // The fullscreen bit is cleared by editing the window attributes and writing them back.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Mode 1 makes the orientation listener ignore landscape readings until a portrait reading
        // sets it to -1.
        orientationMode = 1;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        fullscreenButton.setImageResource(R.drawable.ic_img_fullscreen);
        subjectText.setVisibility(View.INVISIBLE);
        lockButton.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        rateSpinner.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.VISIBLE);
        // In portrait the player goes back to the fixed video_height so the tabs and pager fit
        // below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.video_height));
        playerView.setLayoutParams(params);
        uiHandler.removeMessages(0);
        uiHandler.sendEmptyMessageDelayed(0, 5000);
        uiHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Any orientation other than portrait, including an undefined one, is treated as fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
    }

    /**
     * The fragments are also kept in fields so player callbacks can call them directly. Their list
     * order (chat 0, document 1, Q&A 2) is relied on by the fragments.get(0) and fragments.get(2)
     * casts elsewhere.
     */
    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));//聊天
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));//文档
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));//问答
        fragments = new ArrayList<>();
        fragments.add(chatFragment = LiveChatFragment.newInstance());
        fragments.add(docFragment = DocFragment.newInstance());
        fragments.add(qaFragment = LiveQaFragment.newInstance());
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @SensorsDataInstrumented
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //切换tab的时候输入框失去焦点
                chatFragment.clearFocus();
                qaFragment.clearFocus();
                SensorsDataAutoTrackHelper.trackTabLayoutSelected(this, tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Questions are matched by questionId. An ignored question is removed, and a new answer is
     * appended to a known one. An unknown id that is not ignored becomes a new question, with its
     * answer if there is one. An unknown ignored id changes nothing. Example: q1 with no answer is
     * added with an empty list, q1 with answer "yes" gets one AnswerBean, and q1 with ignored=true
     * is removed. Each change sends the whole list to the Q&A fragment again.
     */
    @Override
    public void onQa(String questionId, String content, String askerName, String askerType, String answer, String answeredName, int answeredType, int answerTime, long time, boolean ignored) {
        boolean found = false;
        for (Question question : questions) {
            if (question.getQuestionId().equals(questionId)) {
                found = true;
                if (ignored) {
                    // The loop breaks right after the removal, so the for-each iterator never
                    // steps past the changed list, which would throw
                    // ConcurrentModificationException.
                    questions.remove(question);
                    qaFragment.setQuestions(questions);
                } else if (!TextUtils.isEmpty(answer)) {
                    AnswerBean answerBean = new AnswerBean();
                    answerBean.setAnswer(answer);
                    answerBean.setAnswerTime(answerTime);
                    question.getAnswers().add(answerBean);
                    qaFragment.setQuestions(questions);
                }
                break;
            }
        }
        if (!found && !ignored) {
            Question question = new Question();
            question.setQuestionId(questionId);
            question.setContent(content);
            question.setHidden(false);
            question.setAskerName(askerName);
            question.setAnswers(new ArrayList<AnswerBean>());
            if (!TextUtils.isEmpty(answer)) {
                AnswerBean answerBean = new AnswerBean();
                answerBean.setAnswer(answer);
                answerBean.setAnswerTime(answerTime);
                question.getAnswers().add(answerBean);
            }
            questions.add(question);
            qaFragment.setQuestions(questions);
        }
    }

    @Override
    public void onQaMute(boolean b) {
        ((LiveQaFragment) fragments.get(2)).setMute(b);
    }

    @Override
    public void onRoomMute(boolean b) {

    }

    private void findViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (HackyViewPager) findViewById(R.id.viewPager);
        // setLocked is called on the HackyViewPager before anything else uses it.
        viewPager.setLocked(true);
        controlsLayout = (RelativeLayout) findViewById(R.id.rl_menu_buttons);
        fullscreenButton = (ImageView) findViewById(R.id.iv_fullscreen);
        backButton = (ImageView) findViewById(R.id.iv_back);
        errorText = (TextView) findViewById(R.id.tv_player_error);
        connectingLayout = (LinearLayout) findViewById(R.id.ll_connecting);
        playerView = (PlayerView) findViewById(R.id.flVideoView);
        micIcon = (ImageView) findViewById(R.id.animationIV);
        rateSpinner = (Spinner) findViewById(R.id.spinnerRate);
        // The spinner is filled as soon as it is found, before any click listener is set.
        setupRateSpinner();
        playPauseButton = (ImageButton) findViewById(R.id.ib_player_pause_play);
        videoView = (GSVideoView) findViewById(R.id.imvideoview);
        // Links the player's output to the layout's video view; this needs the player that
        // onCreate created beforehand.
        player.setGSVideoView(videoView);
        onlineText = (TextView) findViewById(R.id.tv_people_online);
        onlineText.setText(peopleCount);
        lockButton = (ImageView) findViewById(R.id.ivLockScreen);
        subjectText = (TextView) findViewById(R.id.tv_live_subject);
        cacheText = (TextView) findViewById(R.id.tv_live_cache);
        loadingBar = (ProgressBar) findViewById(R.id.pbLiveVideo);
        pauseText = (TextView) findViewById(R.id.tv_live_pause);
        // Inflated without a parent; it is attached to playerView only while on mobile data.
        noWifiView = getLayoutInflater().inflate(R.layout.layout_no_wifi, null);
        audioButton = (ImageView) findViewById(R.id.iv_audio);
        videoButton = (ImageView) findViewById(R.id.iv_video);
        coverView = (ImageView) findViewById(R.id.ivNoVideo);
    }

    /**
     * Every button is routed to onClick, which tells them apart by id. The overlay's two buttons
     * are found inside noWifiView because it is not part of the activity layout.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        errorText.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        // The continue button on the mobile-data overlay.
        noWifiView.findViewById(R.id.tv_continue_play).setOnClickListener(this);
        noWifiView.findViewById(R.id.ivBack).setOnClickListener(this);
        // Single taps on the player area show or hide the controls.
        playerView.setonSingleTabListener(new PlayerView.SingleTapListener() {
            @Override
            public void onSingleTap() {
                toggleControls();
            }
        });
        videoButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
    }

    /**
     * The requested orientation, not the current configuration, decides whether the lock button
     * takes part, so in portrait the lock button is left alone. The pending hide is always
     * cancelled, and showing schedules a new 5 s hide.
     */
    private void toggleControls() {
        int currentOrientation = getRequestedOrientation();
        uiHandler.removeMessages(0);
        if (!screenLocked) {    //控件没锁住，切换显隐
            if (controlsVisible) {
                controlsVisible = false;
                controlsLayout.setVisibility(View.GONE);
                if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                    lockButton.setVisibility(View.GONE);
            } else {
                controlsVisible = true;
                if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                    lockButton.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.VISIBLE);
                uiHandler.sendEmptyMessageDelayed(0, 5000);
            }
        } else {  //控件锁住，只切换锁显隐
            if (controlsVisible) {
                controlsVisible = false;
                lockButton.setVisibility(View.GONE);
            } else {
                controlsVisible = true;
                lockButton.setVisibility(View.VISIBLE);
                uiHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
        ((LiveChatFragment) fragments.get(0)).clearFocus();
        ((LiveQaFragment) fragments.get(2)).clearFocus();
    }

    /**
     * The connecting indicator appears only when video is wanted. paused and liveStarted are reset
     * so the controls wait for the next onJoin and onVideoBegin, and leave() runs first so the
     * join starts without the earlier session.
     */
    private void joinRoom() {
        if(!videoOff){
            connectingLayout.setVisibility(View.VISIBLE);
        }
        paused = false;
        liveStarted = false;
        player.leave();
        player.join(this, initParam, this);
        joined = true;
    }

    /**
     * Reads the join details from the extras and builds initParam, which every later join reuses.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String ip = intent.getStringExtra("domain");
        String nickName = intent.getStringExtra("nick_name");
        String password = intent.getStringExtra("watch_password");
        String roomNumber = intent.getStringExtra("room_number");
        String serviceType = intent.getStringExtra("service_type");
        String userId = intent.getStringExtra("customer_userid");
        String liveModel = intent.getStringExtra("live_model");
        trainingName = intent.getStringExtra("traning_name");
        coverUrl = intent.getStringExtra("cover_url");
        // The cover's layout params are edited in place. An empty URL shows the built-in image at
        // its own size; otherwise Glide loads the URL into a cover that fills the frame.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) coverView.getLayoutParams();
        if (TextUtils.isEmpty(coverUrl)) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            coverView.setImageResource(R.drawable.live_video);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            Glide.with(this).load(coverUrl).into(coverView);
        }
        // Meeting mode keeps the video off for the whole session; see joinedRunnable and
        // onSaveInstanceState.
        if (!TextUtils.isEmpty(liveModel)) {
            if ("meeting".equals(liveModel)) {
                meetingMode = true;
            }
        }
        liveId = intent.getStringExtra("live_id");
        initParam = new InitParam();
        initParam.setDomain(ip);
        initParam.setNumber(roomNumber);
        initParam.setNickName(nickName);
        initParam.setJoinPwd(password);
        // Any service type other than "webcast", including a missing one, selects training.
        initParam.setServiceType("webcast".equals(serviceType) ? ServiceType.ST_CASTLINE : ServiceType.ST_TRAINING);
        if (!TextUtils.isEmpty(userId)) {
            // A non-empty user id must be decimal digits; otherwise Long.parseLong throws
            // NumberFormatException inside onCreate.
            initParam.setUserId(Long.parseLong(userId));
        }
    }

    /**
     * Created in onCreate, enabled in onStart and disabled in onStop.
     */
    private OrientationEventListener orientationListener;

    /**
     * A single handler for every button, chosen by view id. Each path records the click, either at
     * an early return or at the end.
     */
    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        Configuration configuration = getResources().getConfiguration();
        int id = v.getId();
        if (id == R.id.iv_fullscreen) {
            if (!liveStarted) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // The orientation mode is set to match the requested side, so the orientation listener
            // does not undo the button at once.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationMode = 1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                orientationMode = 0;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (id == R.id.iv_back) {
            // In portrait back finishes the screen; in landscape it only returns to portrait.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                finish();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationMode = 1;
            }
        } else if (id == R.id.ib_player_pause_play) {
            if (!liveStarted) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // In this class videoSet(true)/audioSet(true) go with turning a stream off (compare
            // the iv_video and iv_audio branches). So paused is true while media is flowing: this
            // branch stops both streams and shows the play icon, and the other branch turns back
            // on the ones the user has not turned off.
            if (paused) {
                paused = false;
                player.videoSet(true);
                player.audioSet(true);
                playPauseButton.setImageResource(R.drawable.ic_live_player_play);
            } else {
                paused = true;
                player.videoSet(videoOff || meetingMode);
                player.audioSet(audioOff);
                playPauseButton.setImageResource(R.drawable.ic_live_player_pause);
            }
        } else if (id == R.id.tv_player_error) {
            // The error text doubles as a retry button: it hides itself and joins again.
            if (player != null) {
                errorText.setVisibility(View.GONE);
                joinRoom();
            }
        } else if (id == R.id.tv_continue_play) {
            // The overlay is removed before either branch runs.
            playerView.removeView(noWifiView);
            // With the live running, continue switches back on the streams the user has not
            // turned off; before that, it starts the join.
            if (liveStarted) {
                player.audioSet(audioOff);
                player.videoSet(videoOff || meetingMode);
                paused = true;
                playPauseButton.setImageResource(R.drawable.ic_live_player_pause);
            } else {
                joinRoom();
            }
        } else if (id == R.id.ivBack) {
            finish();
        } else if (id == R.id.ivLockScreen) {
            if (!liveStarted) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // Both timers are dropped so an older pending unlock cannot undo a fresh lock; after
            // the toggle the overlay hides again in 5 s.
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1);
            if (screenLocked) {
                screenLocked = false;
                controlsLayout.setVisibility(View.VISIBLE);
                lockButton.setImageResource(R.drawable.ic_screen_unlocked);
            } else {
                screenLocked = true;
                controlsLayout.setVisibility(View.GONE);
                lockButton.setImageResource(R.drawable.ic_screen_locked);
            }
            uiHandler.sendEmptyMessageDelayed(0, 5000);
        } else if (id == R.id.iv_audio) {
            // audioOff always matches the argument last given to audioSet here, which lets the
            // play and Wi-Fi paths apply it again.
            if (audioOff) {
                audioOff = false;
                player.audioSet(false);
                audioButton.setImageResource(R.drawable.live_audio_open);
            } else {
                audioOff = true;
                player.audioSet(true);
                audioButton.setImageResource(R.drawable.live_audio_close);
            }
        } else if (id == R.id.iv_video) {
            // Besides the stream, this swaps the video view for the cover image and changes the
            // button icon.
            if (videoOff) {
                videoOff = false;
                player.videoSet(false);
                videoView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
                videoButton.setImageResource(R.drawable.live_video_open);
            } else {
                videoOff = true;
                player.videoSet(true);
                videoView.setVisibility(View.GONE);
                coverView.setVisibility(View.VISIBLE);
                videoButton.setImageResource(R.drawable.live_video_close);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Back does nothing while locked. In landscape it first returns to portrait, with mode 1 so
     * the sensor does not flip it back; only in portrait does it leave.
     */
    @Override
    public void onBackPressed() {
        if (!screenLocked) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationMode = 1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The rate names' order fixes the spinner positions: 0 asks for the normal rate and 1 for the
     * low rate.
     */
    private void setupRateSpinner() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.video_rate_nor));
        names.add(getString(R.string.video_rate_low));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(GenseeLiveActivity.this, R.layout.layout_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateSpinner.setAdapter(adapter);
        rateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SensorsDataInstrumented
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (player != null) {
                    switch (position) {
                        case 0:
                            player.switchRate(VideoRate.RATE_NORMAL, null);
                            break;
                        case 1:
                            player.switchRate(VideoRate.RATE_LOW, null);
                            break;
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Join results come from the player. Code 6 leads into joinedRunnable. Codes 8, 10, 11 and 12
     * hide the connecting indicator and show a tappable error (connection failed, server
     * connection failed, live not started, room full). Other codes change only controlsVisible.
     */
    @Override
    public void onJoin(int arg0) {
        controlsVisible = true;
        switch (arg0) {
            case 6:
                // paused is set before the runnable posts, so the pause icon it shows matches the
                // flowing state.
                paused = true;
                runOnUiThread(joinedRunnable);
                break;
            case 8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectingLayout.setVisibility(View.GONE);
                        errorText.setText("连接失败");
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 12:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectingLayout.setVisibility(View.GONE);
                        errorText.setText("人数已满");
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 10:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectingLayout.setVisibility(View.GONE);
                        errorText.setText("连接服务器失败");
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 11:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectingLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("直播未开始");
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Other users are always forwarded to the chat fragment; the local user, found by comparing
     * ids with getSelfInfo, is forwarded only the first time.
     */
    @Override
    public void onUserJoin(UserInfo userInfo) {
        if (userInfo != null) {
            long userId = userInfo.getUserId();
            if (player.getSelfInfo() != null && player.getSelfInfo().getUserId() == userId) {
                if (!selfJoinNotified) {
                    selfJoinNotified = true;
                    ((LiveChatFragment) fragments.get(0)).onUserJoin(userInfo);
                }
            } else {
                ((LiveChatFragment) fragments.get(0)).onUserJoin(userInfo);
            }
        }
    }

    /**
     * Null users are skipped; others go to the chat fragment.
     */
    @Override
    public void onUserLeave(UserInfo userInfo) {
        if (userInfo != null) {
            ((LiveChatFragment) fragments.get(0)).onUserLeave(userInfo);
        }
    }

    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    /**
     * The connecting indicator shows only when NetworkUtils reports a type other than the literal
     * "no network".
     */
    @Override
    public void onReconnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String current = NetworkUtils.getNetworkType(GenseeLiveActivity.this);
                if (!"no network".equals(current)) {
                    connectingLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A message is chosen by leave code, with the generic exit message as the default. Every code
     * ends in showExitDialog, so every leave reported here offers to close the screen.
     */
    @Override
    public void onLeave(int arg0) {
        String message = "您已经退出直播间";
        switch (arg0) {
            case 3:
                message = "连接超时，您已经退出直播间";
                break;
            case 4:
                message = "直播已经停止";
                break;
            case 2:
                message = "您已被踢出直播间";
                uiHandler.sendEmptyMessage(5);
                break;
            case 1:
                message = "您已经退出直播间";
                break;
            case 5:
                message = "您已退出直播间，请检查网络、直播间等状态";
                break;
            case 14:
                message = "被踢出直播间（相同用户在其他设备上加入）";
                break;
        }
        showExitDialog(message);
    }

    /**
     * Built inside runOnUiThread because onLeave may arrive off the main thread. Touches outside
     * do not close it, and only the confirm button finishes the activity.
     */
    private void showExitDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GenseeLiveActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * The buffering indicator follows the player only while streams are flowing and neither audio
     * nor video is turned off by the user.
     */
    @Override
    public void onCaching(final boolean arg0) {
        if (paused && !videoOff && !audioOff) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (arg0) {
                        connectingLayout.setVisibility(View.VISIBLE);
                    } else {
                        connectingLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Every error shows a generic error text and hides the connecting indicator. Codes -104 and
     * -101 also show a toast with a more specific message; for other codes toastMsg stays null, so
     * no toast is shown.
     */
    @Override
    public void onErr(final int arg0) {
        String toastMsg = null;
        switch (arg0) {
            case -104:
                toastMsg = "网络不可用，请检查网络连接正常后再试";
                break;
            case -101:
                toastMsg = "请求超时，稍后重试";
                break;
            default:
                break;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setText("网络异常或参数错误");
                errorText.setVisibility(View.VISIBLE);
                connectingLayout.setVisibility(View.GONE);
            }
        });
        if (toastMsg != null) {
            showToast(toastMsg);
        }
    }

    /**
     * Any nonzero document type shows the document view; 0 hides it.
     */
    @Override
    public void onDocSwitch(int type, String name) {
        docFragment.showDoc(type != 0);
    }

    /**
     * Marks the live as started and clears any lock. Outside meeting mode the video view appears,
     * but the cover is hidden only when no saved cover state exists (coverState 0); otherwise
     * onResume decides.
     */
    @Override
    public void onVideoBegin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                liveStarted = true;
                screenLocked = false;
                if (!meetingMode) {
                    if (coverState == 0) {
                        coverView.setVisibility(View.GONE);
                        videoButton.setImageResource(R.drawable.live_video_open);
                    }
                    videoView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets videoOff, so later resumes from the play button, the Wi-Fi receiver or continue keep
     * video off until the user turns it on again.
     */
    @Override
    public void onVideoEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoOff = true;
                videoView.setVisibility(View.GONE);
                coverView.setVisibility(View.VISIBLE);
                videoButton.setImageResource(R.drawable.live_video_close);
            }
        });
    }

    @Override
    public void onVideoSize(int arg0, int arg1, boolean arg2) {

    }

    @Override
    public void onAudioLevel(int arg0) {

    }

    /**
     * Publishing shows the loading bar and cache text; not publishing shows the pause text and the
     * connecting layer.
     */
    @Override
    public void onPublish(final boolean pub) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pub) {
                    loadingBar.setVisibility(View.VISIBLE);
                    cacheText.setVisibility(View.VISIBLE);
                    pauseText.setVisibility(View.GONE);
                } else {
                    connectingLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    pauseText.setVisibility(View.VISIBLE);
                    cacheText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onPageSize(int arg0, int arg1, int arg2) {

    }

    @Override
    public void onLottery(int arg0, String arg1) {

    }

    /**
     * Logged, then passed to the chat fragment as a broadcast line.
     */
    @Override
    public void onPublicMsg(long timeStamp, String content) {
        GenseeLog.d("GenseeLiveActivity", "广播消息：" + content);
        ((LiveChatFragment) fragments.get(0)).onLiveBroadcast(content);
    }

    /**
     * The content goes to the handler as message 2, which shows it as a toast on the UI thread.
     */
    @Override
    public void onLiveText(String sender, String content) {
        uiHandler.sendMessage(Message.obtain(uiHandler, 2, content));
    }

    /**
     * Runs a countdown dialog on the uiHandler. The first run builds and shows the dialog, and
     * each run shows the count, lowers it and posts itself again one second later. Example:
     * seconds=2 shows 2, then 1, then 0; in that third run the count drops to -1, so the dialog
     * closes and a false acknowledgement is sent.
     */
    @Override
    public void onRollcall(final int seconds) {
        uiHandler.post(new Runnable() {
            private int remainingSeconds;
            private AlertDialog dialog = null;
            // Removing the pending tick first stops the countdown when the user taps the button.
            // The toast reports signed in, not signed in, or a failed request.
            private void submitAck(final boolean value) {
                uiHandler.removeCallbacks(this);
                player.rollCallAck(value, new OnTaskRet() {
                    @Override
                    public void onTaskRet(boolean isOK, int arg1, String desc) {
                        showToast((isOK ? (value ? "本次签到成功" : "您本次未签到") : "操作失败"));
                    }
                });
            }

            @Override
            public void run() {
                // dialog is null only on the first run, so the dialog is built once and
                // remainingSeconds starts from the given seconds only then.
                if (dialog == null) {
                    remainingSeconds = seconds;
                    dialog = new AlertDialog.Builder(GenseeLiveActivity.this)
                            .setMessage("")
                            .setPositiveButton("签到", new DialogInterface.OnClickListener() {
                                @SensorsDataInstrumented
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitAck(true);
                                    SensorsDataAutoTrackHelper.trackDialog(dialog,which);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    dialog.show();
                }

                dialog.setMessage("点名倒计时剩余秒数：" + remainingSeconds);
                --remainingSeconds;
                if (remainingSeconds < 0) {
                    dialog.dismiss();
                    submitAck(false);
                } else {
                    uiHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Null messages are dropped; others are shown from the main thread with the application
     * context.
     */
    private void showToast(final String message) {
        if (message != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    @Override
    public void onFileShare(int id, String name, String url) {

    }

    @Override
    public void onFileShareDl(int arg0, String arg1, String arg2) {

    }

    /**
     * Moved onto the main thread because handleInvite builds and shows dialogs.
     */
    @Override
    public void onInvite(final int type, final boolean invite) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleInvite(type, invite);
            }
        });
    }

    /**
     * An invite records its type and asks the user: 1 audio, 2 video, any other value both. A
     * withdrawn invite closes the dialog if it is showing and closes the mic.
     */
    private void handleInvite(int type, boolean invite) {
        if (invite) {
            this.inviteType = type;
            String media;
            if (type == 1) {
                media = "音频";
            } else if (type == 2) {
                media = "视频";
            } else {
                media = "音视频";
            }
            // The dialog is built once and reused; later invites only change its message.
            if (inviteDialog == null) {
                inviteDialog = new AlertDialog.Builder(this)
                        .setPositiveButton("接受", new DialogInterface.OnClickListener() {
                            @SensorsDataInstrumented
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setMicOpen(true);
                                SensorsDataAutoTrackHelper.trackDialog(dialog,which);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @SensorsDataInstrumented
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setMicOpen(false);
                                SensorsDataAutoTrackHelper.trackDialog(dialog,which);
                            }
                        })
                        .create();
            }
            inviteDialog.setMessage("老师邀请你打开" + media);
            inviteDialog.show();
        } else {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }
            setMicOpen(false);
        }
    }

    /**
     * Only asks the player; the outcome comes back through onMicNotify.
     */
    private void setMicOpen(boolean open) {
        player.openMic(this, open, null);
    }

    /**
     * 1 shows the animated mic icon and accepts the invite, 2 stops the animation, hides the icon
     * and declines, and 3 reports that the mic could not open, closes it and declines. Each
     * acknowledgement is sent at once on the calling thread, without waiting for the posted UI
     * work.
     */
    @Override
    public void onMicNotify(int arg0) {
        GenseeLog.d("GenseeLiveActivity", "onMicNotify notify = " + arg0);
        switch (arg0) {
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "音频开启", Toast.LENGTH_SHORT).show();
                        micIcon.setVisibility(View.VISIBLE);
                        micIcon.setImageResource(R.drawable.live_left_voice);
                        // The cast holds only if live_left_voice is an animation drawable; the
                        // reference is kept so code 2 can stop it.
                        micAnimation = (AnimationDrawable) micIcon.getDrawable();
                        micAnimation.start();
                    }
                });
                player.inviteAck(inviteType, true, null);
                break;
            case 2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (micAnimation != null) {
                            micAnimation.stop();
                        }
                        micIcon.setVisibility(View.GONE);
                    }
                });
                player.inviteAck(inviteType, false, null);
                break;
            case 3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("麦克风打开失败，请重试并允许程序打开麦克风");
                        micIcon.setVisibility(View.GONE);
                    }
                });
                player.openMic(this, false, null);
                player.inviteAck(inviteType, false, null);
                break;
        }
    }

    @Override
    public void onCameraNotify(int arg0) {
    }

    @Override
    public void onScreenStatus(boolean arg0) {
    }

    @Override
    public void onModuleFocus(int arg0) {
    }

    @Override
    public void onIdcList(List<PingEntity> arg0) {
    }

    @Override
    public void onThirdVote(String arg0) {
    }

    @Override
    public void onRewordEnable(boolean arg0, boolean arg1) {
    }

    @Override
    public void onRedBagTip(RewardResult arg0) {
    }

    @Override
    public void onGotoPay(PayInfo arg0) {
    }

    /**
     * Each subject updates the title. Only the first one records the playback name and start time
     * and sends the start event, with the same keys that onDestroy sends in the end event.
     */
    @Override
    public void onSubject(final String subject) {
        GenseeLog.d("GenseeLiveActivity", "onSubject subject = " + subject);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subjectText.setText(subject);
                if (!subjectReported) {
                    subjectReported = true;
                    playbackName = subject;
                    startTime = System.currentTimeMillis();
                    try {
                        JSONObject object = new JSONObject();
                        object.put("traning_name", trainingName);
                        object.put("traning_ID", liveId);
                        object.put("home_ID", initParam.getNumber());
                        object.put("playback_name", subject);
                        SensorsDataAPI.sharedInstance().track("StartVideo_train", object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A positive total shows "人气：N" and posts an event whose JSON holds live_id and nums. For
     * example, total=25 gives nums "25". Zero or less hides the label without posting.
     */
    @Override
    public void onRosterTotal(int total) {
        GenseeLog.d("GenseeLiveActivity", "onRosterTotal total = " + total);
        if (total > 0) {
            peopleCount = String.valueOf(total);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onlineText.setVisibility(View.VISIBLE);
                    String statusText = "人气：" + peopleCount;
                    onlineText.setText(statusText);
                }
            });
            HashMap<String, String> map = new HashMap<>();
            map.put("live_id", liveId);
            map.put("nums", total + "");
            EventBus.getDefault().post(new MessageEvent("", new Gson().toJson(map), "live_online_user"));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onlineText.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Leaving the room on pause means audio and video stop while the screen is away; wasPaused
     * tells onResume to join again.
     */
    @Override
    protected void onPause() {
        if (player != null) {
            player.leave();
            paused = false;
            wasPaused = true;
        }
        super.onPause();
    }

    /**
     * Joins again after a pause, or otherwise checks the network, which performs the first join on
     * Wi-Fi. A saved cover state then shows or hides the cover, and the overlay hides after 5 s.
     */
    @Override
    protected void onResume() {
        if (wasPaused) {
            wasPaused = false;
            joinRoom();
        } else {
            reconnectByNetwork();
        }
        if (coverState != 0) {
            coverView.setVisibility(coverState == 1 ? View.VISIBLE : View.GONE);
        }
        uiHandler.sendEmptyMessageDelayed(0, 5000);
        super.onResume();
    }

    /**
     * Empties the Q&A list and resets the chat count, so a returning user starts with empty tabs;
     * the sensor listener stops while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        questions.clear();
        chatFragment.setCount(0);
        qaFragment.setQuestions(questions);
        orientationListener.disable();
    }

    /**
     * coverState is recomputed on every save, so a restored screen keeps the cover shown exactly
     * when video was off or meeting mode was on.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoOff || meetingMode)
            coverState = 1;
        else
            coverState = 2;
        outState.putInt("show_cover", coverState);
        outState.putBoolean("audio_close", audioOff);
    }

    @Override
    protected void onStart() {
        super.onStart();
        orientationListener.enable();
    }

    /**
     * Wi-Fi joins only if no join was requested yet, without the leave that joinRoom does. Mobile
     * data shows the warning overlay and waits for continue. Any other type shows the error text,
     * whose tap retries through joinRoom.
     */
    private void reconnectByNetwork() {
        String state = NetworkUtils.getNetworkType(this);
        switch (state) {
            case "WIFI":
                if (!joined) {
                    player.join(getApplicationContext(), initParam, this);
                    joined = true;
                }
                break;
            case "2G":
            case "3G":
            case "4G":
                playerView.removeView(noWifiView);
                playerView.addView(noWifiView);
                break;
            default:
                connectingLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving and releasing are wrapped so a player failure does not block the end event or
        // unregistering the receiver.
        try{
            if(player!=null){
                player.leave();
                player.release(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Seconds since the first subject, truncated. Example: start 1,000,000 ms and now
        // 1,125,500 ms give 125. It is 0 when no subject arrived.
        long playLength = startTime == 0 ? 0 : (System.currentTimeMillis() - startTime) / 1000;
        try {
            JSONObject object = new JSONObject();
            object.put("traning_name", trainingName);
            object.put("traning_ID", liveId);
            object.put("home_ID", initParam.getNumber());
            object.put("playback_name", playbackName);
            object.put("play_length", playLength);
            SensorsDataAPI.sharedInstance().track("EndVideo_train", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pairs with the register call in onCreate.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Runs after join code 6. It clears the connecting and error views, shows the pause icon,
     * schedules the overlay hide, and applies the user's off switches to the new session. In
     * meeting mode video is forced off and its button removed.
     */
    private Runnable joinedRunnable = new Runnable() {
        @Override
        public void run() {
            connectingLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            playPauseButton.setImageResource(R.drawable.ic_live_player_pause);
            uiHandler.sendEmptyMessageDelayed(0, 5000);
            if (!meetingMode) {
                if (videoOff) {
                    player.videoSet(true);
                    videoView.setVisibility(View.GONE);
                    coverView.setVisibility(View.VISIBLE);
                }
                if (audioOff) {
                    player.audioSet(true);
                }
            } else {
                videoOff = true;
                player.videoSet(true);
                videoButton.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                coverView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The player is exposed publicly.
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Pages come from the fragments list built in setupTabs, so the pager always shows those same
     * fragment instances.
     */
    private class TabAdapter extends FragmentPagerAdapter {

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 不销毁页面，保留已创建的Fragment
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from tabTitles by the same index as the fragments.
            return tabTitles[position];
        }
    }
}

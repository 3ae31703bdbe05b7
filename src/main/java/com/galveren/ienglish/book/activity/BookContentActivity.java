/*
 * Shows a downloaded textbook as a swipeable pager of pages and coordinates its reading modes
 * (continuous reading, translation, words, language help), repeat-reading, page jumps, the catalog
 * popup, unit downloads and purchase or login prompts. onCreate asks the SDK for system data with
 * this activity as listener; onUseModuleString then builds paths, views and the adapter through
 * afterUseModule, initView and initDate, in that order. The static fields state, speechReadConfig,
 * isAuth, type and musicPlay are reset on every open and shared as process-wide state. Later
 * events arrive through onMessage flags, the local broadcast receiver and the SpeechControl
 * callbacks. Exit goes through activityFinish and closeInfoBeforFinish, which save the reading
 * position and speech settings.
 */
package com.galveren.ienglish.book.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.dialog.LoadingDialog;
import com.galveren.flippedjxb.sdk.FlippedJxbRecordTime;
import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.data.BookInfoState;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.ACache;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.adapter.BookContentAdapter;
import com.galveren.ienglish.book.bean.bookinfo.BookInfo;
import com.galveren.ienglish.book.bean.bookinfo.ModuleEntity;
import com.galveren.ienglish.book.config.SpeechReadConfig;
import com.galveren.ienglish.book.listener.UpdateListener;
import com.galveren.ienglish.book.pop.TopPopWindow;
import com.galveren.ienglish.book.type.SpeechReadMode;
import com.galveren.ienglish.book.utils.XmlParser;
import com.galveren.ienglish.book.utils.XmlUnits;
import com.galveren.ienglish.book.view.MoveRelative;
import com.galveren.ienglish.book.view.MusicRelaitive;
import com.galveren.ienglish.book.view.SpeechChooseRelative;
import com.galveren.ienglish.book.view.SpeechRelative;
import com.galveren.ienglish.book.view.YuanWenRelaitive;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书本内容界面
 */
public class BookContentActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, PhoneAuthListener, PhoneBingListener, SystemListener, UpdateListener,
        SpeechRelative.SpeechReadConfigListener, OnMenuItemClickListener {
    /**
     * Pager holding one fragment per book page, covers included; its index is what position, the
     * catalog and the page box all address.
     */
    private HackyViewPager viewPager;
    /**
     * Passed as the type argument of downloadBookOrModule to download a single unit in a dialog
     * instead of the whole book.
     */
    public static final int MODULE = 1;
    /**
     * Passed as the type argument of downloadBookOrModule to open the whole-book download screen.
     */
    public static final int BOOK = 0;
    private BookContentAdapter adpter;

    private TextView speech_text, fy_text, ch_text, yyzs_text, tv_page;
    private ImageView speech_img, fy_img, ch_img, yyzs_img;
    private SpeechChooseRelative speechChooseRelative;

    private SpeechRelative speechRelaitive;
    private MoveRelative moveRelative;
    private String bookInfoPath;
    private BookInfo bookInfo;

    /**
     * Set to true when the pager reports a drag, and reset to false only by the FLIPP and
     * repeat-start branches of SpeechControl, so onPageScrolled can tell a user swipe from an
     * automatic page turn.
     */
    private boolean isUserScorll;
    private List<ModuleEntity> moduleEntity_list;
    private String unitsPath;
    /**
     * Current pager index. It is seeded from the saved last-read page, updated by onPageSelected
     * and the FLIPP branch, and written back by closeInfoBeforFinish.
     */
    private int position;
    private LinearLayout ll_page, ll_page0;

    private MusicRelaitive recordMusic;
    private RelativeLayout bookContentRelative;

    /**
     * Current reading mode, public and static so other classes read the same value; onClick
     * switches it and then asks the current fragment to redraw.
     */
    public static BookInfoState state;
    /**
     * Repeat and continuous-reading settings shared through this static field; loaded from the
     * cache key "speech" on open and stored back under the same key on exit.
     */
    public static SpeechReadConfig speechReadConfig;
    public static boolean isShowSun;
    /**
     * Purchase authorization result, written only by onMessage flag 8006 and read before
     * whole-book download and update prompts.
     */
    public static boolean isAuth;
    /**
     * Disk cache used for the keys "speech", "guide_first" and "guide_sun".
     */
    private ACache mAcache;
    private Thread thread;

    private TopPopWindow top;
    private TopPopWindow.MyListAdapter myListAdapter;

    private ArrayList<String> mainList;
    private ArrayList<String> pageList, hasUnitsList;
    private EditText et_page;
    private Button btn_true, btn_false, update_bn;
    private LoadingDialog loadingDialog;
    private Serializable ser;
    private String bookID, moduleName, guide_sun;

    private boolean isCheckAuth;

    private List<MenuObject> menuObjectList;
    private ProgressDialog progressDialog;
    private YuanWenRelaitive yuanWenRelaitive;
    public static String type;

    /**
     * Map handed over by onUseModuleString and passed to the adapter; an empty map stops the book
     * from opening.
     */
    private Map<String, String> userModuleMap = new HashMap<>();

    private FragmentManager fm;
    private ContextMenuDialogFragment mMenuDialogFragment;
    private FrameLayout frameLayout;

    /**
     * Playable audio paths read from bookExt.xml by afterUseModule; it stays an empty list if the
     * file is missing or cannot be parsed.
     */
    public static List<String> musicPlay;

    private RelativeLayout headTopRelative;
    private String filePath;
    /**
     * Catalog row last picked, so a reopened catalog highlights the same row.
     */
    private int selectedPosition = 0;
    /**
     * Becomes true in onDestroy; after that the broadcast receiver ignores messages and
     * activityFinish returns at once.
     */
    private boolean isFinish = false;
    private boolean isNeedTips = true;
    /**
     * Single shared dialog: each place that shows a new one first dismisses this one if it is
     * showing, so at most one of these dialogs is visible at a time.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle saveInstance) {
        // Setup stops after starting the SDK request; views and book data are built only once
        // onUseModuleString reports back.
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_ienglish_bookcontent);

        bookID = getIntent().getStringExtra("bookID");
        ser = getIntent().getSerializableExtra("ser");
        type = getIntent().getStringExtra("type");
        // A missing or empty "type" extra falls back to FULL; the value is later passed to the
        // purchase call.
        if (TextUtils.isEmpty(type)) {
            type = FlippedConstans.OPENBOOK_TYPE.FULL.toString();
        }
        mAcache = ACache.get(this);
        if ("jxb".equals("henan")) {
            state = BookInfoState.NONE;
        } else {
            state = BookInfoState.CONCATEREADE;
        }
        // The static flags are reset here because they outlive any single activity and would
        // otherwise carry over from a previous book.
        isShowSun = false;
        isAuth = false;
        musicPlay = new ArrayList<>();

        // The loading dialog stays up until onUseModuleString dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        
        // Listens for system messages sent by the SDK; the receiver is unregistered in
        // closeInfoBeforFinish.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        
        isFinish = false;
        // With nothing cached, the defaults are delay 0 and read time 1; cached or not, the mode
        // is then forced to UNNORMAL and single off, so no repeat state survives between openings.
        speechReadConfig = (SpeechReadConfig) mAcache.getAsObject("speech");
        if (speechReadConfig == null) {
            speechReadConfig = new SpeechReadConfig();
            speechReadConfig.setSpeechReadDelay(0);
            speechReadConfig.setSpeechReadTime(1);
        }
        speechReadConfig.setMode(SpeechReadMode.UNNORMAL.value());
        speechReadConfig.setSingle(false);
        
        // Results come back asynchronously through onUseModuleString and onMessage on this
        // activity.
        SDKClient.getService(FlippedApi.class).fetchSystemData(BookContentActivity.this, bookID, BookContentActivity.this);
        // Starts the reading timer; the matching onPause call in onDestroy returns the elapsed
        // time sent out with the SPEND_TIME broadcast.
        FlippedJxbRecordTime.onResume();
    }
    
    /**
     * 用于接受广播数据的receiver
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // A message that arrives after onDestroy is ignored. When the intent has no code, 8002
            // is used, so a missing code shows the server-busy text; any code other than 8001,
            // 8002 and 9001 leaves msg empty and shows nothing.
            if (arg1.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE")) {
                if (!isFinish) {
                    int code = arg1.getIntExtra("code", 8002);
                    String msg = "";
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    switch (code) {
                        case 8001://重复登录
                            msg = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                            break;
                        case 8002://服务器繁忙
                            msg = "服务器繁忙，请返回重试";
                            break;
                        case 9001://app丢失
                            msg = getResources().getString(R.string.app_lost);
                            break;
                    }
                    
                    if (!TextUtils.isEmpty(msg)) {
                        // The dialog cannot be cancelled; its only button force-closes the book
                        // through activityFinish(true).
                        alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg(msg).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                            
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                activityFinish(true);
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                        alertDialog.show();;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Reports the reading time and the close to listeners before teardown, then stops audio.
        Intent intent1 = new Intent();
        intent1.setAction("com.galveren.flippedjxb.SPEND_TIME");
        intent1.putExtra("spendTime", FlippedJxbRecordTime.onPause());//返回阅读时间
        intent1.putExtra("bookID", bookID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
        
        Intent intent2 = new Intent();
        intent2.setAction("com.galveren.flippedjxb.ACTIVITY_FINISH");
        intent2.putExtra("bookID", bookID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
        SDKClient.getService(FlippedApi.class).sendActivityFinish(BookContentActivity.this, bookID, ser);
        MediaPlayerHelp.stop();
        super.onDestroy();
        // Set after super.onDestroy, which blocks any later receiver dialogs or finish attempts.
        isFinish = true;
    }

    /**
     * 有了模块化之后的数据展示
     * @description
     */
    private void afterUseModule() {
        // Builds the book folder as save path + encode32("bookDown") + encode32 of bookID without
        // its last two characters. For an 8-character ID, only the first 6 characters are encoded.
        // An ID shorter than two characters makes substring throw.
        filePath = SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(bookID.substring(0, bookID.length() - 2)) + File.separator;
        bookInfoPath = filePath + SDKClient.getService(FlippedApi.class).encode32("book.xml");
        unitsPath = filePath + SDKClient.getService(FlippedApi.class).encode32("units.xml");
        // initView must run before initDate, because initDate uses viewPager and the fragment
        // manager that initView sets up through initContentMenu.
        initView();
        position = SDKClient.getService(FlippedApi.class).getEndReadNum(BookContentActivity.this, bookID);// 获取之前读到的位置
        // 每页的底部音乐的可以播放的路径
        String strMusic = FileUtil.readFile(filePath + SDKClient.getService(FlippedApi.class).encode32("bookExt.xml"));
        if (!TextUtils.isEmpty(strMusic)) {
            // A parse failure is swallowed on purpose, so a broken bookExt.xml only leaves
            // musicPlay empty.
            try {
                musicPlay = XmlParser.getBookExtXml(SDKClient.getService(FlippedApi.class).decodeText(strMusic));
            } catch (Exception e) {
            }
        }
        initDate();
    }

    /**
     * 加载本地的书籍信息
     * @description
     */
    private void initDate() {
        // Both XML files are decoded with decodeText before parsing; any exception in either read
        // or parse leads to the re-download prompt below.
        try {
            bookInfo = XmlParser.getBookXml(SDKClient.getService(FlippedApi.class).decodeText(FileUtil.readFile(bookInfoPath)));
            moduleEntity_list = XmlParser.getUnitXml(SDKClient.getService(FlippedApi.class).decodeText(FileUtil.readFile(unitsPath)));
        } catch (Exception e) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            // The prompt cannot be cancelled: re-download calls initDate again on success, and
            // cancel force-closes the book.
            alertDialog = new AlertDialog(this).builder().setMsg("文件破损，可能是第三方软件误删造成，需要重新下载。确定重新下载本书吗？").setCancelable(false).setPositiveButton("重新下载", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    DownloadDialog dialog = new DownloadDialog(BookContentActivity.this, R.style.dialog);
                    dialog.setBookID(bookID);
                    dialog.setDialogTitle("书本");
                    dialog.setListener(new DownloadDialog.OnDownloadListener() {
                        
                        @Override
                        public void onSuccess() {
                            initDate();
                        }
                    });
                    dialog.show();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    activityFinish(true);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
            return;
        }
        // The adapter is only built after both files have parsed, so callers of
        // adpter.getCurrentFragment() rely on content already being loaded.
        adpter = new BookContentAdapter(fm, moduleEntity_list, bookInfo, BookContentActivity.this.bookID, bookID, userModuleMap);
        viewPager.setAdapter(adpter);
        // Opens at the saved page; the listener is attached after this jump.
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(BookContentActivity.this);
        initPageOfRightTop();
    }

    private void initView() {
        // The root content frame is kept so showGuideFirst can lay its overlay over the whole
        // screen.
        frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // 右上角页码布局
        viewPager = (HackyViewPager) findViewById(R.id.id_viewpager);
        ll_page = (LinearLayout) findViewById(R.id.ll_tiaozhuan_1);
        ll_page0 = (LinearLayout) findViewById(R.id.ll_tiaozhuan_0);
        tv_page = (TextView) findViewById(R.id.tv_page);
        et_page = (EditText) findViewById(R.id.et_page);
        btn_true = (Button) findViewById(R.id.btn_true);
        btn_false = (Button) findViewById(R.id.btn_false);
        update_bn = (Button) findViewById(R.id.update_bn);

        recordMusic = (MusicRelaitive) findViewById(R.id.listen_music);
        headTopRelative = (RelativeLayout) findViewById(R.id.head_top);

        speechRelaitive = (SpeechRelative) findViewById(R.id.speech_read);
        // 复读选择布局
        speechChooseRelative = (SpeechChooseRelative) findViewById(R.id.speech_choose);
        // Closing the chooser resets the mode to UNNORMAL and unlocks swiping, which the
        // repeat-start branch of SpeechControl had locked.
        speechChooseRelative.setListener(new SpeechChooseRelative.OnClosedListener() {
            
            @Override
            public void onClose() {
                speechChooseRelative.setVisibility(View.GONE);
                speechRelaitive.speechInvalidate();
                speechReadConfig.setMode(SpeechReadMode.UNNORMAL.value());
                FlippedjxbUtils.showToast(BookContentActivity.this, "复读模式已关闭", Toast.LENGTH_SHORT);
                viewPager.setScrollble(true);
            }
        });
        if (FlippedConstans.AGENT_SOURCE.debug) {
            findViewById(R.id.debug_logo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.debug_logo).setVisibility(View.GONE);
        }
        findViewById(R.id.fy_layout).setOnClickListener(BookContentActivity.this);
        findViewById(R.id.ch_layout).setOnClickListener(BookContentActivity.this);
        findViewById(R.id.speech_layout).setOnClickListener(BookContentActivity.this);
        LinearLayout yyzs = (LinearLayout) findViewById(R.id.yyzs_layout);
        yyzs.setOnClickListener(BookContentActivity.this);
        speechRelaitive.setListener(this);
        speechRelaitive.setUpdateListener(this);
        findViewById(R.id.fyyl_img).setOnClickListener(BookContentActivity.this);
        findViewById(R.id.back_shelf).setOnClickListener(BookContentActivity.this);
        findViewById(R.id.activity_bookcontent_more).setOnClickListener(BookContentActivity.this);
        update_bn.setOnClickListener(this);

        speech_img = (ImageView) findViewById(R.id.speech_img);
        fy_img = (ImageView) findViewById(R.id.fy_img);
        ch_img = (ImageView) findViewById(R.id.ch_img);
        yyzs_img = (ImageView) findViewById(R.id.yyzs_img);

        speech_text = (TextView) findViewById(R.id.speech_text);
        fy_text = (TextView) findViewById(R.id.fy_text);
        ch_text = (TextView) findViewById(R.id.ch_text);
        yyzs_text = (TextView) findViewById(R.id.yyzs_text);

        // Continuous reading is pre-selected to match the default state chosen in onCreate.
        speech_img.setSelected(true);
        speech_text.setSelected(true);
        headTopRelative.setVisibility(View.INVISIBLE);

        // 书本ID含"1l"或"3l"时隐藏英语助手
        if (bookID.contains("1l") || bookID.contains("3l")) {
            yyzs.setVisibility(View.GONE);
        }

        // guide_first being absent from the cache means the guide overlay has never been
        // completed.
        guide_sun = mAcache.getAsString("guide_sun");

        if (mAcache.getAsString("guide_first") == null) {
            showGuideFirst();
        }

        yuanWenRelaitive = (YuanWenRelaitive) findViewById(R.id.activity_ienglish_bookcontent_yuanwen);
        bookContentRelative = (RelativeLayout) findViewById(R.id.pic_ll);
        initContentMenu();
        // The translation strip is added in code to the page container and stays hidden until
        // SpeechControl's TRANSLATE branch has text to show.
        moveRelative = new MoveRelative(BookContentActivity.this);
        RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        moveRelative.setLayoutParams(layoutParmas);
        bookContentRelative.addView(moveRelative);
        moveRelative.setVisibility(View.INVISIBLE);

        // 河南版特殊处理
        if ("jxb".equals("henan")) {
            findViewById(R.id.ll_content).setVisibility(View.GONE);
            speechRelaitive.setVisibility(View.GONE);
            headTopRelative.setVisibility(View.VISIBLE);
        }
    }

    private void initContentMenu() {
        // fm is assigned here and later passed to the adapter in initDate, so this method has to
        // run first.
        fm = getSupportFragmentManager();
        MenuParams menuParams = new MenuParams();
        menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.ienglish_tool_bar_height));
        menuObjectList = getMenuObjects();
        menuParams.setMenuObjects(menuObjectList);
        // With outside-tap closing turned off, the menu closes only through an item, including the
        // close item at index 0.
        menuParams.setClosableOutside(false);
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
        mMenuDialogFragment.setItemClickListener(this);
    }

    /**
     * The order added here fixes the positions seen by onMenuItemClick: close is always index 0,
     * so real items start at 1. With the download item present the list has 4 entries, otherwise
     * 3, and the later items shift down by one.
     */
    private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<>();
        MenuObject close = new MenuObject();
        close.setResource(R.drawable.ienglish_icn_close);
        close.setBgColor(Color.parseColor("#30324b"));
        close.setTextColor(R.color.ienglish_black);

        MenuObject all = new MenuObject("整书下载");
        all.setResource(R.drawable.ienglish_download);
        all.setBgColor(Color.parseColor("#30324b"));
        all.setTextColor(R.color.ienglish_black);

        MenuObject problem = new MenuObject("常见问题");
        problem.setResource(R.drawable.ienglish_activity_bookcontent_question);
        problem.setBgColor(Color.parseColor("#30324b"));
        problem.setTextColor(R.color.ienglish_black);

        MenuObject about = new MenuObject("关于数字教材");
        about.setResource(R.drawable.ienglish_activity_bookcontent_about_us);
        about.setBgColor(Color.parseColor("#30324b"));
        about.setTextColor(R.color.ienglish_black);

        menuObjects.add(close);
        if (!"jxb".equals("henan")) {
            menuObjects.add(all);
        }
        menuObjects.add(problem);
        menuObjects.add(about);
        return menuObjects;
    }


    /**
     * 第一次进入页面的时候显示
     * @description
     */
    private void showGuideFirst() {
        // Two-step overlay: the first tap swaps to the second image and changes the tag from "1"
        // to "2"; the second tap removes the overlay and stores guide_first so it never shows
        // again.
        final ImageView imageView = new ImageView(BookContentActivity.this);
        FrameLayout.LayoutParams layoutParmas = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParmas);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.ienglish_img_navigate1);
        imageView.setTag("1");
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (v.getTag().equals("1")) {
                    imageView.setImageResource(R.drawable.ienglish_img_navigate2);
                    v.setTag("2");
                } else {
                    frameLayout.removeView(imageView);
                    mAcache.put("guide_first", "hasShow");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        frameLayout.addView(imageView);
    }

    // 翻页的监听方法
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Stops playback on a swipe only when all of these hold: the user is dragging, continuous
        // reading is active, no repeat mode and no UNNORMAL mode is set, and the music bar is
        // hidden. Automatic FLIPP page turns keep playing because isUserScorll is false then.
        if (isUserScorll && state == BookInfoState.CONCATEREADE && speechReadConfig.getMode() != SpeechReadMode.REPEAT.value() && speechReadConfig.getMode() != SpeechReadMode.WILLREPEAT.value() && speechReadConfig.getMode() != SpeechReadMode.UNNORMAL.value() && recordMusic.getVisibility() != View.VISIBLE) {
            MediaPlayerHelp.stop();
            speechRelaitive.speechInvalidate();
            moveRelative.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onPageSelected(int arg0) {
        // A page change collapses the jump input back to the plain label and refreshes the page
        // label.
        ll_page0.setVisibility(View.VISIBLE);
        ll_page.setVisibility(View.GONE);
        position = arg0;
        showPage();
    }

    // 滑动监听,滑动状态改变时调用
    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Value 1 is ViewPager's dragging state, which marks the scroll as user-driven for
        // onPageScrolled.
        adpter.getCurrentFragment().onRefresh();
        if (arg0 == 1) {
            isUserScorll = true;
        }
    }

    // 界面点击事件
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        // Any tap in this activity hides the repeat chooser first.
        speechChooseRelative.setVisibility(View.GONE);
        if (id == R.id.speech_layout) {
            // Tapping continuous reading while it is already active does nothing; the tracking
            // call still runs before the early return.
            if (state == BookInfoState.CONCATEREADE) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // Switching to continuous reading closes the music bar. The three other modes stop
            // audio only when the music bar is hidden, so music started from the bar keeps
            // playing.
            if (recordMusic.getVisibility() == View.VISIBLE) {
                recordMusic.setVisibility(View.GONE);
                recordMusic.dismiss();
            }
            speechRelaitive.setVisibility(View.VISIBLE);
            speechRelaitive.speechInvalidate();
            headTopRelative.setVisibility(View.INVISIBLE);
            clickStyle();
            speech_img.setSelected(true);
            speech_text.setSelected(true);
            state = BookInfoState.CONCATEREADE;
            adpter.getCurrentFragment().updateUi();
        } else if (id == R.id.fy_layout) {
            headTopRelative.setVisibility(View.VISIBLE);
            speechRelaitive.setVisibility(View.GONE);
            clickStyle();
            if (recordMusic.getVisibility() != View.VISIBLE) {
                MediaPlayerHelp.stop();
            }
            state = BookInfoState.TRANSLATE;
            fy_img.setSelected(true);
            fy_text.setSelected(true);
            adpter.getCurrentFragment().updateUi();
            moveRelative.setVisibility(View.INVISIBLE);
        } else if (id == R.id.ch_layout) {
            headTopRelative.setVisibility(View.VISIBLE);
            speechRelaitive.setVisibility(View.GONE);
            clickStyle();
            if (recordMusic.getVisibility() != View.VISIBLE) {
                MediaPlayerHelp.stop();
            }
            state = BookInfoState.WORD;
            ch_img.setSelected(true);
            ch_text.setSelected(true);
            adpter.getCurrentFragment().updateUi();
            moveRelative.setVisibility(View.INVISIBLE);
        } else if (id == R.id.yyzs_layout) {
            headTopRelative.setVisibility(View.VISIBLE);
            speechRelaitive.setVisibility(View.GONE);
            clickStyle();
            if (recordMusic.getVisibility() != View.VISIBLE) {
                MediaPlayerHelp.stop();
            }
            state = BookInfoState.LANGUAGE;
            yyzs_img.setSelected(true);
            yyzs_text.setSelected(true);
            adpter.getCurrentFragment().updateUi();
            moveRelative.setVisibility(View.INVISIBLE);
        } else if (id == R.id.fyyl_img) {
            contentForFlipped();
        } else if (id == R.id.update_bn) {
            updateModuleInfo("检测到该单元有最新数据包,是否更新?");
        } else if (id == R.id.activity_bookcontent_more) {
            // The tag check and the double-click guard together keep the menu fragment from being
            // added twice.
            if (fm.findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                if (!FlippedjxbUtils.isFastDoubleClick()) {
                    mMenuDialogFragment.show(fm, ContextMenuDialogFragment.TAG);
                }
            }
        } else {
            // Every remaining id, the back-to-shelf button among them, goes through the normal
            // exit checks.
            activityFinish(false);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 打开菜单进行翻页操作
     * @description
     */
    private void contentForFlipped() {
        if (top != null) {
            top.dismiss();
        }
        // Reads three lists for the catalog: mode 1 gives the row titles, mode 2 the page number
        // for each row, and mode 3 is passed to the popup as hasUnitsList; they are indexed by the
        // same row.
        mainList = XmlUnits.getMainList(1, bookID.substring(0, bookID.length() - 2), SDKClient.getService(FlippedApi.class).getSavePath());
        pageList = XmlUnits.getMainList(2, bookID.substring(0, bookID.length() - 2), SDKClient.getService(FlippedApi.class).getSavePath());
        hasUnitsList = XmlUnits.getMainList(3, bookID.substring(0, bookID.length() - 2), SDKClient.getService(FlippedApi.class).getSavePath());
        top = new TopPopWindow(BookContentActivity.this, R.layout.ienglish_picsearch_catalog, R.id.pic_ll, mainList, selectedPosition, "目录", hasUnitsList);
        top.showTop();
        myListAdapter = top.getAdapter();
        myListAdapter.setSelectedPosition(selectedPosition);
        top.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                viewPager.setScrollble(true);
                if (state == BookInfoState.CONCATEREADE) {
                    // 当已经停止播放时，不提示文字取消
                    if (MediaPlayerHelp.getState() != 1) {
                        speechRelaitive.speechInvalidate();
                        MediaPlayerHelp.stop();
                        FlippedjxbUtils.showToast(BookContentActivity.this, "已取消连读模式", Toast.LENGTH_SHORT);
                    }
                }
                myListAdapter.notifyDataSetChanged();
                myListAdapter.setSelectedPosition(position);
                top.dismiss();
                selectedPosition = position;
                // A row's page number is shifted past the covers. For a row page of "4" and 2
                // cover pages, the pager goes to item 6. The value must parse as an integer.
                viewPager.setCurrentItem(Integer.parseInt(pageList.get(position)) + bookInfo.getCoverPageTotal());

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
    }

    /**
     * 检测是否存在更新的数据并提示更新
     * @param message
     * @description
     */
    private void updateModuleInfo(String message) {
        // Without authorization the update is not offered; checkAuth runs instead, and its result
        // arrives in onMessage flag 8006.
        if (isAuth) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg(message).setCancelable(false).setPositiveButton("立即下载", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // 跳到下载页面
                    Intent intent = new Intent(BookContentActivity.this, DownloadByModuleActivity.class);
                    intent.putExtra("title", "整书更新");
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("action", "downloadByUpdate");
                    startActivity(intent);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
        } else {
            checkAuth();
        }
    }

    /**
     * 关闭连读及复读播放
     * @description
     */
    private void closeSpeechMediaPlay() {
        // Resets every continuous and repeat reading effect: it unlocks swiping, hides the
        // translation strip and chooser, stops audio and returns the mode to UNNORMAL. adpter can
        // still be null when this runs before the book content is loaded.
        viewPager.setScrollble(true);
        moveRelative.setVisibility(View.INVISIBLE);
        speechRelaitive.speechInvalidate();
        speechChooseRelative.setVisibility(View.INVISIBLE);
        MediaPlayerHelp.stop();
        speechReadConfig.setMode(SpeechReadMode.UNNORMAL.value());
        speechReadConfig.setSingle(false);
        if (adpter != null) {
            adpter.getCurrentFragment().updateUi();
        }
    }

    private void activityFinish(boolean isForce) {
        // The online check runs even when isFinish makes the method return at once.
        boolean isNetWorkEnable = SDKClient.getService(FlippedApi.class).isOnline();
        if (isFinish) {
            return;
        }
        // Exits at once when forced, when offline, or when isNeedTips is false; only the online
        // path pauses downloads first. Otherwise a dialog warns that leaving pauses all unit
        // downloads.
        if (!isNeedTips || !isNetWorkEnable || isForce) {
            if (isNetWorkEnable) {
                SDKClient.getService(FlippedApi.class).pauseAllDownloads(this);
                closeInfoBeforFinish();
            } else {
                closeInfoBeforFinish();
            }
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("当前课本有单元正在下载，退出课本会暂停所有单元下载！").setCancelable(false).setPositiveButton("继续退出", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SDKClient.getService(FlippedApi.class).pauseAllDownloads(BookContentActivity.this);
                    closeInfoBeforFinish();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            }).setNegativeButton("返回课本", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
        }
    }

    /**
     * 退出页面时的收尾工作
     * @description
     */
    private void closeInfoBeforFinish() {
        // Saves the current pager index so the next open resumes from it through getEndReadNum.
        SDKClient.getService(FlippedApi.class).updateEndReadNum(this, position, bookID);
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (receiver != null) {
            try {
                // The receiver is nulled after unregistering, so a second call skips it, and an
                // unregister failure is ignored.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
            }

        }
        // Stores the speech settings under the same key that onCreate reads.
        mAcache.put("speech", speechReadConfig);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so leaving always goes through activityFinish's download
        // check; this returns false in that case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish(false);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * 4种阅读模式点击后的对应响应
     * @description
     */
    private void clickStyle() {
        // Clears the selection highlight on all four mode buttons and unlocks swiping; the caller
        // then selects the chosen button.
        speech_img.setSelected(false);
        speech_text.setSelected(false);
        fy_img.setSelected(false);
        fy_text.setSelected(false);
        ch_img.setSelected(false);
        ch_text.setSelected(false);
        yyzs_img.setSelected(false);
        yyzs_text.setSelected(false);
        viewPager.setScrollble(true);
    }

    private void showPage() {
        // Pager indices up to and including the cover count show as page 0. With 3 covers, index 3
        // shows "0/total" and index 5 shows "2/total".
        if (position <= bookInfo.getCoverPageTotal()) {
            tv_page.setText("0/" + bookInfo.getShowPagerToal());
            et_page.setText("0");
        } else {
            tv_page.setText((position - bookInfo.getCoverPageTotal()) + "/" + bookInfo.getShowPagerToal());
            et_page.setText((position - bookInfo.getCoverPageTotal()) + "");
        }

    }

    public void initPageOfRightTop() {
        // Same mapping as showPage, used once after the adapter is set. With 2 covers, position 1
        // gives -1, which is shown as 0.
        if (position - bookInfo.getCoverPageTotal() < 0) {
            tv_page.setText("0/" + bookInfo.getShowPagerToal());
            et_page.setText("0");
        } else {
            tv_page.setText((position - bookInfo.getCoverPageTotal()) + "/" + bookInfo.getShowPagerToal());
            et_page.setText((position - bookInfo.getCoverPageTotal()) + "");
        }
        ll_page0.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                ll_page0.setVisibility(View.GONE);
                ll_page.setVisibility(View.VISIBLE);// 跳转输入框是否显示
                et_page.setFocusable(true);
                et_page.requestFocus();
                et_page.setSelection(et_page.getText().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_page, 0);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        btn_true.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The typed number n is checked against the shown total and then opens pager item
                // n plus the cover count. With 2 covers, typing 5 opens item 7, and typing 0 opens
                // the last cover.
                if (et_page.getText().toString().trim().equals("")) {
                    FlippedjxbUtils.showToast(BookContentActivity.this, "请输入页数", Toast.LENGTH_SHORT);
                } else if (Integer.parseInt(et_page.getText().toString().trim()) > bookInfo.getShowPagerToal()) {
                    FlippedjxbUtils.showToast(BookContentActivity.this, "输入值不能大于总页数", Toast.LENGTH_SHORT);
                } else {
                    viewPager.setCurrentItem(Integer.parseInt(et_page.getText().toString().trim()) + bookInfo.getCoverPageTotal());
                    ll_page.setVisibility(View.GONE);
                    ll_page0.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_page.getWindowToken(), 0); // 隐藏虚拟键盘
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        btn_false.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Cancel keeps the typed text trimmed in the box, collapses the input and hides
                // the keyboard without jumping.
                et_page.setText(et_page.getText().toString().trim());
                ll_page.setVisibility(View.GONE);
                ll_page0.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_page.getWindowToken(), 0); // 隐藏虚拟键盘
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        et_page.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action applies the same checks and jump as the confirm button.
                // Every editor action is reported as handled.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (v.getText().toString().trim().equals("")) {
                        FlippedjxbUtils.showToast(BookContentActivity.this, "请输入页数", Toast.LENGTH_SHORT);
                    } else if (Integer.parseInt(v.getText().toString().trim()) > bookInfo.getShowPagerToal()) {
                        FlippedjxbUtils.showToast(BookContentActivity.this, "输入值不能大于总页数", Toast.LENGTH_SHORT);
                    } else {
                        viewPager.setCurrentItem(Integer.parseInt(v.getText().toString().trim()) + bookInfo.getCoverPageTotal());
                        ll_page.setVisibility(View.GONE);
                        ll_page0.setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_page.getWindowToken(), 0); // 隐藏虚拟键盘
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClickMusic(boolean isPlay, String uri) {
        // The music bar is only hidden if it is visible, so a stop request when nothing plays does
        // nothing.
        if (isPlay) {
            recordMusic.setVisibility(View.VISIBLE);
            recordMusic.setMusicpath(uri);
            recordMusic.play(this);
        } else {
            if (recordMusic.getVisibility() == View.VISIBLE) {
                recordMusic.setVisibility(View.GONE);
                recordMusic.dismiss();
            }
        }
    }

    @Override
    public void showYuanWen(String message) {
        // A null message hides the original-text panel; otherwise the panel is sized to the page
        // container before it is shown.
        if (message != null) {
            yuanWenRelaitive.setText(message);
            yuanWenRelaitive.setListener(this);
            yuanWenRelaitive.setVisibility(View.VISIBLE);
            yuanWenRelaitive.setScreenHeight(bookContentRelative.getHeight());
            yuanWenRelaitive.setScreenWidth(bookContentRelative.getWidth());
            yuanWenRelaitive.show();
        } else {
            if (yuanWenRelaitive != null) {
                yuanWenRelaitive.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void downloadModule(final String unitID, String moduleName, boolean isShowTips) {
        // The unit name is kept in a field because downloadBookOrModule uses it as the dialog
        // title.
        this.moduleName = moduleName;
        // 需要时先提示资源文件缺失，确认后再重新下载
        if (isShowTips) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("未找到资源文件，可能是第三方软件误删造成，需要重新下载。确定重新下载该单元吗？").setCancelable(false).setPositiveButton("重新下载", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    downloadBookOrModule(MODULE, unitID);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
        } else {
            downloadBookOrModule(MODULE, unitID);
        }
    }

    @Override
    public void onUseModuleString(HashMap<String, String> userModuleMap1, String contentVersion) {
        // The loading dialog from onCreate is closed whatever the result. An empty map shows a
        // blocking message whose button closes the book.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (userModuleMap1.isEmpty()) {
            showTips("缺少信息，请联网进入书本！");
        } else {
            this.userModuleMap = userModuleMap1;
            afterUseModule();
        }
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // A size of 4 means the whole-book download item is present. Position 0 is the close item
        // and is ignored in both layouts.
        if (menuObjectList.size() == 4) {
            switch (position) {
                case 1:// 整书下载
                    // Whole-book download needs authorization; without it checkAuth starts the
                    // check, and the result is handled in onMessage flag 8006.
                    if (isAuth) {
                        downloadBookOrModule(BOOK, bookID);
                    } else {
                        checkAuth();
                    }
                    break;
                case 2:// 常见问题
                    Intent intentFy = new Intent(BookContentActivity.this, WebViewActivity.class);
                    intentFy.putExtra("url", SDKClient.getService(FlippedApi.class).getAppSecret());
                    intentFy.putExtra("title", "常见问题");
                    startActivity(intentFy);
                    break;
                case 3:// 关于数字教材
                    Intent intentCh = new Intent(BookContentActivity.this, WebViewActivity.class);
                    intentCh.putExtra("url", SDKClient.getService(FlippedApi.class).getAppId());
                    intentCh.putExtra("title", "关于示例版数字教材");
                    startActivity(intentCh);
                    break;
            }
        } else {
            switch (position) {
                case 1:// 常见问题
                    Intent intentFy = new Intent(BookContentActivity.this, WebViewActivity.class);
                    intentFy.putExtra("url", SDKClient.getService(FlippedApi.class).getAppSecret());
                    intentFy.putExtra("title", "常见问题");
                    startActivity(intentFy);
                    break;
                case 2:// 关于数字教材
                    Intent intentCh = new Intent(BookContentActivity.this, WebViewActivity.class);
                    intentCh.putExtra("url", SDKClient.getService(FlippedApi.class).getAppId());
                    intentCh.putExtra("title", "关于示例版数字教材");
                    startActivity(intentCh);
                    break;
            }
        }

    }

    @Override
    public void BuyBook() {
        needToBuy();
    }

    @Override
    public void downloadBook() {
        downloadBookOrModule(BOOK, bookID);
    }

    @Override
    public void SpeechControl(SpeechReadMode mode, String data) {
        if (recordMusic.getVisibility() == View.VISIBLE) {
            recordMusic.setVisibility(View.GONE);
        }
        switch (mode) {
            // Reached when continuous reading asks for a page turn. Empty data means turn to the
            // next page; any other data jumps back to the repeat start page, with "false" meaning
            // do not start from the top of the page.
            case FLIPP:
                isUserScorll = false;
                speechReadConfig.setRecover(false);// 非恢复模式
                // 当data为空时，为自动翻页，否则跳回复读起点页
                if (TextUtils.isEmpty(data)) {
                    // On the last pager item, at index viewPagerTotal - 1, reading stops instead
                    // of advancing.
                    if (position == bookInfo.getViewPagerTotal() - 1) {
                        FlippedjxbUtils.showToast(BookContentActivity.this, "已到最后一页，连读模式已结束", Toast.LENGTH_SHORT);
                        closeSpeechMediaPlay();
                        break;
                    }
                    // The pre-increment updates position before the pager moves.
                    viewPager.setCurrentItem(++position);
                    if (speechReadConfig.getMode() == SpeechReadMode.REPEAT.value()) {
                        // 复读模式下自动翻页后从页首开始
                        speechReadConfig.setFromStart(true);
                    }
                } else {
                    // Start pages are stored as text without covers; with 2 covers and start page
                    // "3", the pager returns to item 5.
                    viewPager.setCurrentItem(bookInfo.getCoverPageTotal() + Integer.parseInt(speechReadConfig.getStartPage()));
                    if (data.equals("false")) {
                        speechReadConfig.setFromStart(false);
                    } else {
                        speechReadConfig.setFromStart(true);
                    }
                }

                // Playback resumes one second after the jump, on whatever fragment the adapter
                // then reports as current.
                viewPager.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        adpter.getCurrentFragment().playSpeechRead();
                        
                    }
                }, 1000);
                
                break;
            case ERROR:
            case DISMISS:
                // Both ERROR and DISMISS clear the translation text and stop all reading; a
                // non-empty data string is shown as a toast.
                moveRelative.setTranlate("");
                moveRelative.moveInvalidate();
                closeSpeechMediaPlay();
                if (!TextUtils.isEmpty(data)) {
                    FlippedjxbUtils.showToast(BookContentActivity.this, data, Toast.LENGTH_SHORT);
                }
                break;
            case REPEAT:
                // Until data is "start" it is only label text for the chooser. "start" jumps to
                // the chosen start page, sets REPEAT mode, starts playback and locks swiping until
                // reading is closed.
                if (!data.equals("start")) {
                    speechChooseRelative.setContentTv(data);
                } else {
                    isUserScorll = false;
                    viewPager.setCurrentItem(bookInfo.getCoverPageTotal() + Integer.parseInt(speechReadConfig.getStartPage()));// 跳到选择的起点页
                    speechChooseRelative.setVisibility(View.GONE);
                    speechReadConfig.setFromStart(false);
                    speechReadConfig.setMode(SpeechReadMode.REPEAT.value());
                    MediaPlayerHelp.setState(2);
                    adpter.getCurrentFragment().playSpeechRead();
                    FlippedjxbUtils.showToast(BookContentActivity.this, "开始复读，复读时无法翻页", Toast.LENGTH_SHORT);
                    speechRelaitive.setReadPlayEnable(true);
                    viewPager.setScrollble(false);
                }
                break;
            case TRANSLATEDIMSS:
                moveRelative.setVisibility(View.INVISIBLE);
                break;
            case TRANSLATE:
                // The strip is shown only for non-blank text when translation display is on. The
                // text is stored either way, and continuous reading continues.
                if (!TextUtils.isEmpty(data.trim()) && speechReadConfig.isShowTranslate()) {
                    moveRelative.setVisibility(View.VISIBLE);
                } else {
                    moveRelative.setVisibility(View.INVISIBLE);
                }
                moveRelative.setTranlate(data);
                moveRelative.moveInvalidate();
                speechRelaitive.speechStartBySerialread();
                break;
            case REPEATSWITCHSINGLE:
                speechRelaitive.speechRepeatByCancle();
                FlippedjxbUtils.showToast(BookContentActivity.this, "即将切换为单句模式", Toast.LENGTH_SHORT);
                break;
            case MEDIAPLAYSTATE:// 音频播放状态
                // Only the "Dismiss" audio state stops continuous reading; other states are
                // ignored.
                if (data.equals("Dismiss")) {
                    speechRelaitive.speechStopBySerialread();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void checkAuth() {
        // A user without a third-party ID is sent to the login prompt instead of the authorization
        // check.
        if (TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(BookContentActivity.this).getThirdID())) {
            useLogin();
        } else {
            progressDialog = new ProgressDialog(this, R.style.my_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(BookContentActivity.this.getString(R.string.module_toast));
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Playback is stopped before the check. isCheckAuth makes onMessage flag 8006 show the
            // outcome only for checks started here.
            closeSpeechMediaPlay();

            isCheckAuth = true;
            SDKClient.getService(FlippedApi.class).checkAuth(this, bookID, this);
        }
    }

    @Override
    public void useLogin() {// 未登录
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("您还未登陆，请登陆再操作！").setCancelable(false).setPositiveButton("前往登陆", new View.OnClickListener() {
            
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Going to login also closes the book, with forced exit.
                SDKClient.getService(FlippedApi.class).sendLoginBroadcast(BookContentActivity.this, ser);
                activityFinish(true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        alertDialog.show();;
    }

    @Override
    public void needBuy(final String bookID) {// 未购买该模块
        // The app label comes from the first of A, B, C, F and D found in this module ID, checked
        // in that order, so an ID with both B and C is labelled 听磁带. An ID with none of them gets
        // an empty label.
        String app = "";
        if (bookID.contains("A")) {
            app = "点读";
        } else if (bookID.contains("B")) {
            app = "听磁带";
        } else if (bookID.contains("C")) {
            app = "看动画";
        } else if (bookID.contains("F")) {
            app = "扮角色";
        } else if (bookID.contains("D")) {
            app = "练口语";
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("请购买" + app + "书后再进行操作").setCancelable(false).setPositiveButton("前往购买", new View.OnClickListener() {
            
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SDKClient.getService(FlippedApi.class).sendOrderPayWithType(BookContentActivity.this, bookID, ser, type);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        alertDialog.show();;
    }

    /**
     * The type parameter hides the static type field inside this method. Network type 2 asks for
     * confirmation first, type 0 only shows the R.string.timeout message, and any other value
     * downloads at once.
     */
    private void downloadBookOrModule(final int type, final String bookIDToUse) {
        int netType = NetUtils.getNetWorkType(BookContentActivity.this);
        if (netType == 2) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("" + this.getString(R.string.dialog_download_toast_hint)).setCancelable(false).setPositiveButton("" + this.getString(R.string.continue_download), new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (type == BOOK) {// 下载整书，跳转到下载分模块页面
                        startDownloadActivity();
                    } else {
                        // 以弹框的方式下载单元
                        DownloadDialog dialog = new DownloadDialog(BookContentActivity.this, R.style.dialog);
                        dialog.setBookID(bookIDToUse);
                        dialog.setModuleName(moduleName);
                        dialog.setDialogTitle(moduleName);
                        dialog.setListener(new DownloadDialog.OnDownloadListener() {
                            
                            @Override
                            public void onSuccess() {
                                // In the confirmed path a finished unit download only reloads the
                                // fragment data; the direct path below also hides the update
                                // button.
                                adpter.getCurrentFragment().initData();
                            }
                        });
                        dialog.show();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            }).setNegativeButton("" + this.getString(R.string.closed_download), new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
        } else if (netType == 0) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("" + this.getResources().getString(R.string.timeout)).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
        } else {
            // 跳到下载页面
            if (type == BOOK) {// 下载整书，跳转到下载分模块页面
                startDownloadActivity();
            } else {
                // 以弹框的方式下载单元
                DownloadDialog dialog = new DownloadDialog(BookContentActivity.this, R.style.dialog);
                dialog.setBookID(bookIDToUse);
                dialog.setModuleName(moduleName);
                dialog.setDialogTitle(moduleName);
                dialog.setListener(new DownloadDialog.OnDownloadListener() {
                    
                    @Override
                    public void onSuccess() {
                        adpter.getCurrentFragment().initData();
                        update_bn.setVisibility(View.GONE);
                    }
                });
                dialog.show();
            }
        }
    }

    private void needToBuy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("请购买本书后再进行操作").setCancelable(false).setPositiveButton("前往购买", new View.OnClickListener() {
            
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Going to purchase calls finish() directly, so unlike activityFinish it does not
                // save the reading position or speech settings.
                SDKClient.getService(FlippedApi.class).sendOrderPayWithType(BookContentActivity.this, bookID, ser, type);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        alertDialog.show();;
    }

    private void startDownloadActivity() {
        Intent intent = new Intent(BookContentActivity.this, DownloadByModuleActivity.class);
        intent.putExtra("action", "downloadByBook");
        intent.putExtra("title", "整书下载");
        intent.putExtra("bookID", bookID);
        startActivity(intent);
    }


    @Override
    public void setOnSpeechReadConfig() {
        // Swiping stays locked while in REPEAT mode; playback then starts on the current page and
        // the original-text panel is hidden.
        if (speechReadConfig.getMode() != SpeechReadMode.REPEAT.value()) {
            viewPager.setScrollble(true);
        }
        adpter.getCurrentFragment().playSpeechRead();
        yuanWenRelaitive.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRepeat(boolean isCurrentPage) {
        yuanWenRelaitive.setVisibility(View.INVISIBLE);
        if (!isCurrentPage) {
            viewPager.setScrollble(true);
            speechChooseRelative.setVisibility(View.GONE);
        } else {
            speechChooseRelative.setVisibility(View.VISIBLE);
            speechChooseRelative.setContentTv("选择复读的起点");
            viewPager.setScrollble(true);
        }

        // Every repeat selection is cleared, so the start and end points must be chosen again.
        // Only a current-page request shows the chooser with its prompt.
        speechReadConfig.setStartPage(null);
        speechReadConfig.setStartPosition(null);
        speechReadConfig.setEndPage(null);
        speechReadConfig.setEndPosition(null);
    }

    @Override
    public void onFinish() {
        activityFinish(false);
    }

    @Override
    public void closeChoose() {
        speechChooseRelative.setVisibility(View.GONE);
    }

    @Override
    public void needToBuyBySpeech() {
        needToBuy();
    }

    @Override
    public void flippedContent() {
        contentForFlipped();
    }

    /**
     * 重新显示中文翻译
     * @description
     */
    @Override
    public void showTranslate() {
        // The translation strip is shown again only when translation display is on, there is
        // non-blank text, and MediaPlayerHelp reports state 2; otherwise it stays hidden.
        if (speechReadConfig.isShowTranslate() && !TextUtils.isEmpty(moveRelative.getTranlate().trim()) && MediaPlayerHelp.getState() == 2) {
            moveRelative.setVisibility(View.VISIBLE);
        } else {
            moveRelative.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setViewPagerScrollble(boolean isScrollble) {
        viewPager.setScrollble(isScrollble);
    }

    @Override
    public void onMessage(int msgFlag, Object msgObj) {
        switch (msgFlag) {
            case 8004:// 是否有内容更新
                if ("jxb".equals("henan")) {
                    return;
                }
                // The update button tracks the Boolean flag, and true also opens an update prompt.
                // Choosing later closes the book if adpter is still null, since no pages have
                // loaded then.
                update_bn.setVisibility(((Boolean) msgObj) ? View.VISIBLE : View.INVISIBLE);
                if (Boolean.parseBoolean(msgObj.toString())) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg("检测到本书有内容更新，为了更好的体验，请及时更新！").setCancelable(false).setPositiveButton("立即更新", new View.OnClickListener() {
                        
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            updateModuleInfo("检测到该单元有最新数据包,是否更新?");
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    }).setNegativeButton("稍后再说", new View.OnClickListener() {
                        
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if (adpter == null) {
                                activityFinish(true);
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    alertDialog.show();;
                }
                break;
            case 8005:
                // Only a true value starts the SDK login check, with this activity as the
                // listener.
                if ((Boolean) msgObj) {
                    SDKClient.getService(FlippedApi.class).checkLogin(BookContentActivity.this, BookContentActivity.this);
                }
                break;
            case 8006:
                // The authorization result is always stored. Dialogs are shown only for a check
                // that checkAuth started: waiting-for-sync when paid but not yet authorized, the
                // purchase prompt when unpaid, and a toast when authorized.
                isAuth = (Boolean) msgObj;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isCheckAuth) {
                    isCheckAuth = false;
                    if (!isAuth && SDKClient.getService(FlippedApi.class).getPayState(BookContentActivity.this, bookID) == PayState.WAITEAUTH) {// 已经支付了并且等待授权
                        showTips("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。");
                    } else if (!isAuth) {// 未授权
                        needToBuy();
                    } else {
                        FlippedjxbUtils.showToast(BookContentActivity.this, "您已购买本书，请继续使用!", Toast.LENGTH_SHORT);
                    }
                }
                break;
            case 8007:
                // Passes the message object's text on to phone authorization; the outcome returns
                // through the phone-auth callbacks.
                SDKClient.getService(FlippedApi.class).authorizePhone(BookContentActivity.this, msgObj.toString(), BookContentActivity.this);
                break;
            case 8011:
                break;
            case 9003:
                SDKClient.getService(FlippedApi.class).bindPhone(BookContentActivity.this, this);
                break;
            default:
                // Unhandled flags show the message text followed by the flag number, and the
                // dialog's button closes the book.
                showTips(msgObj.toString() + msgFlag);
                break;
        }
    }

    private void showTips(String message) {
        // Nothing is shown once the activity is finishing, which keeps late callbacks from opening
        // dialogs on a closing screen.
        if (!isFinishing()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(BookContentActivity.this).builder().setMsg(message).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    activityFinish(true);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            alertDialog.show();;
        }
    }

    @Override
    public void onSuccess(String message) {
        FlippedjxbUtils.showToast(BookContentActivity.this, message, Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(String message) {
        FlippedjxbUtils.showToast(BookContentActivity.this, message, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCancle() {
        // Cancelling, like phone-auth error or cancel below, force-closes the book without the
        // download warning.
        activityFinish(true);
    }

    @Override
    public void onPhoneAuthSuccess(String message) {
    }

    @Override
    public void onPhoneAuthError(String message) {
        activityFinish(true);
    }

    @Override
    public void onPhoneAuthCancle() {
        activityFinish(true);
    }

}

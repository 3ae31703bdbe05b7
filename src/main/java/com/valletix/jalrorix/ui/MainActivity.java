/*
 * Runs the home screen: a splash layer over a five-slot tab bar, with four web pages in a pager,
 * plus the app-wide reactions that arrive over EventBus. A fresh start asks MainService for the
 * system config and waits for its ProgressEvent DONE, or a 30 s fallback, before hideSplash runs;
 * a restored start hides the splash at once. hideSplash may open the guide and an ad, and showAd
 * always reaches onAdFinished, either directly or when the ad activity returns. onAdFinished
 * builds the pager once and runs the cache, location and notification checks. A Handler drives two
 * messages: 0 repeats the eye-care check every 10 s and 1 hides the splash. The fields
 * splashShowing, adEnabled and inBackground carry state between these callbacks, the receiver and
 * the event handlers.
 */
package com.valletix.jalrorix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.easemob.easeui.domain.OrderMessageEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.AbsActivity;
import com.valletix.jalrorix.event.BackgroundEvent;
import com.valletix.jalrorix.event.CleanCacheEvent;
import com.valletix.jalrorix.event.DownloadStateEvent;
import com.valletix.jalrorix.event.NotificationEvent;
import com.valletix.jalrorix.event.PageUpdateEvent;
import com.valletix.jalrorix.event.ProgressEvent;
import com.valletix.jalrorix.model.BridgeMessage;
import com.valletix.jalrorix.model.PushNotification;
import com.valletix.jalrorix.model.PushTag;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.BookHelper;
import com.valletix.jalrorix.utils.UsageRecorder;
import com.valletix.jalrorix.view.SlidingTabLayout;
import com.valletix.jalrorix.web.AbsWebViewFragment;
import com.valletix.jalrorix.web.SimpleWebViewActivity;
import com.jalrorix.commonlib.dialog.ImageDialogHelper;
import com.jalrorix.commonlib.event.LoginStatusEvent;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.download.DownloadInfo2;
import jalrorix.booksdk.event.BookEvent;
import jalrorix.booksdk.event.DownloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Reachable through ARouter by its route path as well as by plain intents. Helpers such as toast,
 * openView, requestLocation and the web fragment handling are inherited from the parent web view
 * activity.
 */
@Route(path = "/jalrorix/openMain")
public class MainActivity extends SimpleWebViewActivity implements Handler.Callback {
    /**
     * Set to true in onCreate and false in onDestroy, so other code can check whether this screen
     * currently exists.
     */
    public static boolean running;
    @BindView(R.id.splash)
    View splashLayout;
    @BindView(R.id.logo)
    ImageView logo;
    @BindView(R.id.progress)
    ProgressBar progressBar;
    @BindView(R.id.pager)
    HackyViewPager mViewPager;
    @BindView(R.id.dev_label)
    TextView devLabel;
    @BindView(R.id.sliding_tabs)
    SlidingTabLayout mSlidingTabLayout;

    /**
     * True from onCreate until hideSplash first runs. Three callers can reach hideSplash: the 2 s
     * delay, the 30 s fallback and a restored state. This flag makes it act only once, and it also
     * gates the splash progress bar updates.
     */
    private boolean splashShowing = true;
    /**
     * Each handleIntent sets this back to true. It is cleared when the intent opens a link, the
     * binding page or a book, so showAd skips the ad for launches that lead straight elsewhere.
     */
    private boolean adEnabled = true;
    private PageAdapter pageAdapter;
    /**
     * Wall-clock time at which the splash started. The DONE event uses it to keep the splash up
     * for at least 2 s.
     */
    private long splashStartTime;
    /**
     * Time of the last back press. A second press within 2000 ms of it leaves the activity.
     */
    private long lastBackPressTime;
    /**
     * Pager index to open once the pager exists. It is 0 on a fresh start and is restored from the
     * saved-state key current_item otherwise.
     */
    private int selectedTab;
    /**
     * Start of the current period of unbroken use, on the elapsedRealtime clock. It is 0 when no
     * period is running.
     */
    private long lastSaveTime;
    /**
     * Created with this activity as its callback on the thread that builds the activity, so every
     * message lands in handleMessage on the main thread.
     */
    private Handler handler = new Handler(this);

    /**
     * Mirrors the last BackgroundEvent. While it is true, the eye-care timer stays reset and the
     * update dialog does not open.
     */
    private boolean inBackground;
    /**
     * Wall-clock time of going to the background. It stays 0 until the first such event, which
     * lets appState skip the ad when the app returns without having left first.
     */
    private long backgroundTime;
    /**
     * Throttle stamps for the two download progress streams. They are kept apart so that each
     * stream gets at most one update per second of its own.
     */
    private long lastProgressTime;
    private long lastDownloadTime;

    /**
     * The GIF or static drawable that the active theme gives the centre tab. The same object is
     * used for both the normal and the selected state.
     */
    private Drawable animatedTabDrawable;

    /**
     * Handles the two handler messages. Message 0 runs the eye-care check and schedules itself
     * again 10 s later, so the single loop started in onCreate keeps going until onDestroy removes
     * it. Message 1 hides the splash; it is sent either as the 30 s fallback or as the remainder
     * of the 2 s minimum.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            checkScreenSaveTime();
            handler.sendEmptyMessageDelayed(0, 10 * 1000);
        } else if (msg.what == 1) {
            hideSplash();
        }
        return true;
    }

    /**
     * Posted on the handler 4 s after onAdFinished. It asks for the location once and stores the
     * province and city. Only when both are non-empty does it save two push tags and sync them;
     * for province A and city B the tags carry A and A_B.
     */
    private Runnable saveLocationTask = new Runnable() {
        @Override
        public void run() {
            requestLocation(new AbsActivity.LocationCallback() {
                @Override
                public void onLocationReceived(String address, String province, String city, String latitude, String longitude) {
                    PrefUtils.putString(getApplicationContext(), "user_province", province);//用户所在省份
                    PrefUtils.putString(getApplicationContext(), "user_city", city);//用户所在城市
                    List<PushTag> tags = new ArrayList<>();
                    if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
                        PushTag tag1 = new PushTag("NATIVE_TAG_PROVINCE", province, "", false);
                        tags.add(tag1);
                        PushTag tag2 = new PushTag("NATIVE_TAG_PROVINCE_CITY", province + "_" + city, "", false);
                        tags.add(tag2);
                        AppUtils.savePushTags(MainActivity.this, tags);
                        AppUtils.syncPushTags(MainActivity.this);
                    }
                }
            });
        }
    };

    /**
     * The eye-care timer of the settings, checked every 10 s: after "pref_save_time" minutes of use
     * in a row the rest screen shows; switched off, in the background or while it shows, the
     * count starts again.
     */
    private void checkScreenSaveTime() {
        if (!PrefUtils.getBoolean(this, "pref_save_option", true) || inBackground || ScreenSaveActivity.isShowing) {
            lastSaveTime = 0;
            return;
        }
        // The setting is stored as a string, so it is parsed on every tick. With the default of 30
        // the limit is 30 * 60000 = 1,800,000 ms.
        int minutes = Integer.parseInt(PrefUtils.getString(this, "pref_save_time", "30"));
        long now = SystemClock.elapsedRealtime();
        // The first tick after a reset only starts the period. A setting of 0 restarts it on every
        // tick, so with 0 the rest screen never opens.
        if (lastSaveTime == 0 || minutes == 0) {
            lastSaveTime = now;
        } else if (now - lastSaveTime >= minutes * DateUtils.MINUTE_IN_MILLIS) {
            lastSaveTime = 0;
            startActivity(new Intent(this, ScreenSaveActivity.class).putExtra("arg_time", minutes));
        }
    }

    /**
     * Follows the config loading started in onCreate. START is ignored, PROGRESS drives the splash
     * progress bar while the splash shows, and DONE hides the splash no sooner than 2 s after it
     * appeared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sysConfig(ProgressEvent event) {
        if (!isFinishing() && event.code != ProgressEvent.START) {
            if (event.code == ProgressEvent.PROGRESS) {
                if (splashShowing) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(event.total);
                    progressBar.setProgress(event.current);
                }
            } else if (event.code == ProgressEvent.DONE) {
                // For example, DONE at 500 ms schedules message 1 after 1500 ms. DONE at 2500 ms,
                // or a clock that moved backwards so the elapsed time is 0 or less, hides the
                // splash at once.
                long elapsed = System.currentTimeMillis() - splashStartTime;
                if (elapsed > 0 && elapsed < 2000) {
                    handler.sendEmptyMessageDelayed(1, 2000 - elapsed);
                } else {
                    hideSplash();
                }
            }
        }
    }

    /**
     * Clears the web view cache whenever any part of the app posts a CleanCacheEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cleanCache(CleanCacheEvent event) {
        Logger2.debug("MainActivity", "");
        clearWebCache();
    }

    /**
     * Linear search using equals. Returns the first index whose entry matches key, or -1 when none
     * does; the caller uses the result as a tab slot.
     */
    private static int indexOfKey(String[] keys, String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First sets the default icons on slots 0, 1, 3 and 4, with gray 0xff808080 text and
     * themeColor when selected. Then it overlays the first theme in the cached config whose
     * expire_time is still in the future. Slot 2 gets art only from such a theme. Only files
     * already in the cache are used, and a missing file leaves the default in place.
     */
    private void applyTabTheme() {
        mSlidingTabLayout.getTab(0).setContent("", "", 0xff808080, themeColor, ContextCompat.getDrawable(this, R.drawable.ic_tab_a), ContextCompat.getDrawable(this, R.drawable.ic_tab_a_selected), null, null);
        mSlidingTabLayout.getTab(1).setContent("", "", 0xff808080, themeColor, ContextCompat.getDrawable(this, R.drawable.ic_tab_b), ContextCompat.getDrawable(this, R.drawable.ic_tab_b_selected), null, null);
        mSlidingTabLayout.getTab(3).setContent("", "", 0xff808080, themeColor, ContextCompat.getDrawable(this, R.drawable.ic_tab_c), ContextCompat.getDrawable(this, R.drawable.ic_tab_c_selected), null, null);
        mSlidingTabLayout.getTab(4).setContent("", "", 0xff808080, themeColor, ContextCompat.getDrawable(this, R.drawable.ic_tab_d), ContextCompat.getDrawable(this, R.drawable.ic_tab_d_selected), null, null);
        SysConfig sysConfig = SysConfigTask.readSysConfig(this);
        if (sysConfig != null && sysConfig.theme != null) {
            for (SysConfig.Theme theme : sysConfig.theme) {
                // Themes are checked in list order, and the break at the end of this block stops
                // at the first unexpired one, so later themes never apply.
                if (CommonUtils.parseTime(theme.expire_time) > System.currentTimeMillis()) {
                    if (!TextUtils.isEmpty(theme.theme_bg)) {
                        File bg = FileUtils.getCacheFile(this, theme.theme_bg);
                        if (bg.exists()) {
                            mSlidingTabLayout.setBackground(Drawable.createFromPath(bg.getAbsolutePath()));
                        }
                    }
                    // A theme without tabs may already have set the background above. This break
                    // also ends the whole theme search.
                    if (theme.tabs == null) {
                        break;
                    }
                    for (SysConfig.ThemeTab tab : theme.tabs) {
                        File icon = FileUtils.getCacheFile(this, tab.normal_icon);
                        File iconSelect = FileUtils.getCacheFile(this, tab.select_icon);
                        File back = FileUtils.getCacheFile(this, tab.back_icon);
                        File backSelect = FileUtils.getCacheFile(this, tab.select_back_icon);
                        // A theme tab is matched to a slot by the position of its web_name in
                        // AppUtils.mainTabKeys. A name that is not in that array gives -1 and is
                        // skipped.
                        int i = indexOfKey(AppUtils.mainTabKeys, tab.web_name);
                        // Slot 2 needs only the selected icon. It is loaded as a GifDrawable so it
                        // can animate, and it falls back to a static drawable when the GIF cannot
                        // be read.
                        if (i == 2) {
                            if (iconSelect.exists()) {
                                try {
                                    animatedTabDrawable = new GifDrawable(iconSelect);
                                } catch (Exception e) {
                                    animatedTabDrawable = Drawable.createFromPath(iconSelect.getAbsolutePath());
                                    e.printStackTrace();
                                }
                                Drawable tabBackNormal = null;
                                Drawable tabBackSelect = null;
                                // A background is read only when the config names one; otherwise
                                // null is passed to the tab.
                                if (!TextUtils.isEmpty(tab.back_icon)) {
                                    tabBackNormal = Drawable.createFromPath(back.getAbsolutePath());
                                }
                                if (!TextUtils.isEmpty(tab.select_back_icon)) {
                                    tabBackSelect = Drawable.createFromPath(backSelect.getAbsolutePath());
                                }
                                mSlidingTabLayout.getTab(2).setDrawables(animatedTabDrawable, animatedTabDrawable, tabBackNormal, tabBackSelect);
                            }
                        } else if (i >= 0) {
                            // Every other slot changes only when both of its icons are cached. Its
                            // colors go through Color.parseColor, which throws
                            // IllegalArgumentException on a string it cannot parse.
                            if (icon.exists() && iconSelect.exists()) {
                                Drawable tabBackNormal = null;
                                Drawable tabBackSelect = null;
                                if (!TextUtils.isEmpty(tab.back_icon)) {
                                    tabBackNormal = Drawable.createFromPath(back.getAbsolutePath());
                                }
                                if (!TextUtils.isEmpty(tab.select_back_icon)) {
                                    tabBackSelect = Drawable.createFromPath(backSelect.getAbsolutePath());
                                }
                                mSlidingTabLayout.getTab(i).setContent(tab.normal_txt, tab.select_txt, Color.parseColor(tab.normal_color),
                                        Color.parseColor(tab.select_color), Drawable.createFromPath(icon.getAbsolutePath()),
                                        Drawable.createFromPath(iconSelect.getAbsolutePath()), tabBackNormal, tabBackSelect);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        // On API 19 and 20 the status bar is made translucent. From API 21 the layout extends
        // under the bar and the bar is painted transparent, so the splash and the pages draw
        // behind it.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Taken before the config load starts, so the 2 s minimum in the DONE handler counts from
        // this point.
        splashStartTime = System.currentTimeMillis();
        splashShowing = true;
        // An offscreen limit of 3 with 4 pages keeps every page alive once it is created, so the
        // fragments array in PageAdapter keeps its entries.
        mViewPager.setLocked(true);
        mViewPager.setOffscreenPageLimit(3);
        // The theme is applied while the splash still shows, from whatever config an earlier run
        // left in the cache.
        applyTabTheme();
        // A fresh start loads the system config and sets a 30 s fallback, so the splash hides even
        // if DONE never comes. After a restore, the tab comes back from the saved state and the
        // splash is skipped.
        if (savedInstanceState == null) {
            MainService.startSysConfig(this, true);
            handler.sendEmptyMessageDelayed(1, 30 * 1000);
        } else {
            selectedTab = savedInstanceState.getInt("current_item", 0);
            hideSplash();
        }
        devLabel.setVisibility(View.GONE);
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("com.valletix.jalrorix.ACTION_SHOW_UPDATE");
        // API 33 and later accept an export flag here. RECEIVER_NOT_EXPORTED limits the receiver
        // to broadcasts sent from inside the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updateFilter);
        }
        // handleIntent runs before the splash hides, so the adEnabled value it leaves decides
        // whether hideSplash shows an ad.
        handleIntent(getIntent());
        // Starts the 10 s eye-care loop, which handleMessage keeps rescheduling.
        handler.sendEmptyMessageDelayed(0, 10 * 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent sent to this existing instance goes through the same routing, which also
        // resets adEnabled for the next showAd call.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Routes an intent in this order. A VIEW intent with the custom scheme is opened as an http
     * URL. Otherwise a complete set of binding extras opens the signed binding page. Otherwise the
     * bookId of a stored book opens that book. Each of these clears adEnabled; an intent that
     * matches none of them leaves it true.
     */
    private void handleIntent(Intent intent) {
        adEnabled = true;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri.getScheme().equals("jinxintechnamibox")) {
                adEnabled = false;
                // Only the scheme is replaced, so host, path and query stay as they were sent.
                uri = uri.buildUpon().scheme("http").build();
                String url = uri.toString();
                NoticeHelper.openUrl(url);
                return;
            }
        }
        String cityId = intent.getStringExtra("cityId");
        String userId = intent.getStringExtra("userId");
        String roleType = intent.getStringExtra("roleType");
        String nickName = intent.getStringExtra("");

        String user = intent.getStringExtra("user");
        String token = intent.getStringExtra("token");
        String appToken = intent.getStringExtra("app_token");
        // && binds tighter than ||, so either the first group of four extras or the second group
        // of three must be all non-empty.
        if (!TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(roleType) && !TextUtils.isEmpty(nickName) || !TextUtils.isEmpty(user) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(appToken)) {
            adEnabled = false;
            // The keys are joined in alphabetical order. The MD5 of that string plus a fixed
            // suffix is appended as sign.
            String params = "app_token=" + appToken + "&cityId=" + cityId + "" + nickName + "&roleType=" + roleType
                    + "&token=" + token + "&user=" + user + "&userId=" + userId;
            String sign = FileNameUtils.md5(params + "YOUR_SIGN_SALT");
            String url = AppUtils.getBaseUrl(this) + "/auth/to_binding?" + params + "&sign=" + sign;
            NoticeHelper.openUrl(url);
        } else {
            String bookId = intent.getStringExtra("bookId");
            // findBook runs only for a non-empty bookId. An unknown id leaves book null, and the
            // intent then does nothing more.
            Book2 book = TextUtils.isEmpty(bookId) ? null : BookManager.getInstance().findBook(this, bookId);
            if (book != null) {
                adEnabled = false;
                BookHelper.openBook2(this, book);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Drawable drawable = logo.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) drawable;
            if (hasFocus) {
                anim.start();
            } else {
                anim.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending location task and both handler messages are removed so none of them runs
        // after destruction. The receiver registered in onCreate is unregistered to match.
        handler.removeCallbacks(saveLocationTask);
        handler.removeMessages(1);
        handler.removeMessages(0);
        unregisterReceiver(updateReceiver);
        running = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the pager index under the key that onCreate reads back.
        if (mViewPager != null) {
            outState.putInt("current_item", mViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refresh(PageUpdateEvent pageUpdate) {
        String key = pageUpdate.destViewName;
        String url = pageUpdate.url;
        AbsWebViewFragment fragment = getTabFragment(key, pageUpdate.hidden == 0);
        if (fragment != null) {
            Logger2.debug("MainActivity", "update view: " + key);
            fragment.refreshView(key, url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(MessageEvent event) {
        String key = event.destViewName;
        String message = event.message;
        if (!TextUtils.isEmpty(key) && "foot".equals(key)) {
            showTabTips(message);
            Logger2.debug("MainActivity","foot handle message");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoginEvent(LoginStatusEvent event) {
        PrefUtils.putLong(this, "query_time", 0L);
        if (!event.isLogin) {
            List<Book2> books = BookManager.getInstance().loadAllBooks(this);
            if (books != null) {
                for (Book2 book : books) {
                    book.isOrdered = false;
                    book.isSuggest = 0;
                    BookManager.getInstance().updateBook(this, book);
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(final DownloadStateEvent event) {
        String bookId = event.bookId;
        switch (event.state) {
            case DownloadStateEvent.STATE_DOWNLOADING:
                long now = System.currentTimeMillis();
                // With the last shown update at time T, events at T+400 ms and T+900 ms are
                // dropped and an event at T+1200 ms is shown.
                if (now - lastProgressTime > 1000) {
                    lastProgressTime = now;
                    BookHelper.updateBookProgress(bookId, "", event.percent);
                    BookHelper.showDownloadNotification(this, 12346, 0, event.bookName, event.current, event.total, event.percent);
                }
                break;
            case DownloadStateEvent.STATE_DOWNLOADSUCCESS:
                BookHelper.cancelNotification(this, 12346);
                break;
            case DownloadStateEvent.STATE_UNZIPPING:
                BookHelper.cancelNotification(this, 12346);
                break;
            case DownloadStateEvent.STATE_UNZIPSUCCESS:
                BookHelper.updateBookProgress(bookId, "", 0);
                BookHelper.cancelNotification(this, 12346);
                toast(event.bookName + "");
                MainService.startDownloadFinish(this, "", event.bookId, "", "", "", false);
                break;
            case DownloadStateEvent.STATE_PAUSED:
                BookHelper.cancelNotification(this, 12346);
                break;
            case DownloadStateEvent.STATE_ERROR:
                BookHelper.updateBookProgress(bookId, "", 0);
                BookHelper.cancelNotification(this, 12346);
                toast(event.bookName + "" + event.errorCode + "");
                MainService.startDownloadFinish(this, "", bookId, "", "", "", true);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(final DownloadEvent event) {
        final DownloadInfo2 info = event.downloadInfo;
        final String bookId = info.bookId;
        final String title = info.title;
        switch (info.state) {
            // State 1 resets the shown progress of the book to 0.
            case 1:
                BookHelper.updateBookProgress(bookId, "", 0);
                break;
            // Same one-update-per-second throttle as the other stream, with its own timestamp.
            case 2:
                long now = System.currentTimeMillis();
                if (now - lastDownloadTime > 1000) {
                    lastDownloadTime = now;
                    BookHelper.showDownloadNotification(this, 12345, event.downloadInfo.startTime, title, event.downloadInfo.downloadedBytes, event.downloadInfo.totalBytes, event.downloadInfo.progress);
                    BookHelper.updateBookProgress(bookId, "", event.downloadInfo.progress);
                }
                break;
            // State 5 is ignored for URLs that contain archive. For any other URL, the URL is kept
            // in download_error_book and the finish is reported with the error flag true.
            case 5:
                if (!info.downloadUrl.contains("archive")) {
                    toast(title + "");
                    PrefUtils.putString(this, "download_error_book", info.downloadUrl);
                    MainService.startDownloadFinish(this, info.downloadUrl, bookId, "", "", "", true);
                    BookHelper.cancelNotification(this, 12345);
                    BookHelper.updateBookProgress(bookId, "", 0);
                }
                break;
            // State 4 clears download_error_book and reports speed and size in units of 1024. A
            // speed of 2048 gives the text 2.0 through float division, and 5,000,000 total bytes
            // give 4882 through long division.
            case 4:
                toast(title + "");
                PrefUtils.putString(this, "download_error_book", "");
                String downloadLink = info.speed / 1024f + "";
                String downloadLength = info.totalBytes / 1024L + "";
                String downloadTime = BookManager.getInstance().readTimeFile(bookId);
                MainService.startDownloadFinish(this, info.downloadUrl, bookId, downloadLink, downloadLength, downloadTime, false);
                // For archive URLs, the book's listed files are deleted after the finish has been
                // reported.
                if (info.downloadUrl.contains("archive")) {
                    BookManager.getInstance().deleteListedFiles(bookId);
                }
                BookHelper.cancelNotification(this, 12345);
                BookHelper.updateBookProgress(bookId, "", 0);
                break;
            default:
                BookHelper.cancelNotification(this, 12345);
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSdkEvent(BookEvent event) {
        if (event.eventType == 0) {
            handleFeedback(event);
        } else if (event.eventType == 1) {
            UsageRecorder.saveReadRecord(this, event.bookread);
        } else if (event.eventType == 5) {
            UsageRecorder.saveEvaluation(this, event.evaluation);
        } else if (event.eventType == 2) {
            Book2 book = BookManager.getInstance().findBook(this, event.bookId);
            if (book != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("command", "evaluationend");
                params.put("bookid", book.bookid);
                params.put("sdkid", book.sdk_id);
                params.put("type", event.type);
                // The map is turned into JSON with Gson and posted as a MessageEvent on the
                // default EventBus.
                EventBus.getDefault().post(new MessageEvent("", new Gson().toJson(params), "evaluationend"));
            }
        }
    }

    /**
     * Builds the feedback URL from the base URL with type, bookid and online, adding page only
     * when it is non-empty, and opens it with openView. For type tape, book b1 and online 1 with
     * no page, the query is ?type=tape&bookid=b1&online=1.
     */
    private void sendFeedback(BookEvent event, Book2 book) {
        // Without a stored book, the id carried by the event is used.
        String bookid = book == null ? event.bookId : book.bookid;
        StringBuilder url = new StringBuilder();
        url.append(AppUtils.getBaseUrl(this));
        url.append("/diary/feedback");
        url.append("?type=").append(event.type);
        url.append("&bookid=").append(bookid);
        url.append("&online=").append(event.online);
        if (!TextUtils.isEmpty(event.page)) {
            url.append("&page=").append(event.page);
        }
        openView(url.toString());
    }

    /**
     * Reads the stored book and the cached config. The chat path is taken only when the book
     * exists and the config does not switch on app_feedback.
     */
    private void handleFeedback(BookEvent event) {
        Book2 book = BookManager.getInstance().findBook(this, event.bookId);

        SysConfig sysConfig = SysConfigTask.readSysConfig(this);
        // A book that is not stored here has nothing for the service order card, so it goes to the
        // feedback page, which needs only the id.
        if (book == null || (sysConfig != null && sysConfig.easemob_cs != null && sysConfig.easemob_cs.app_feedback)) {
            sendFeedback(event, book);
        } else {
            String online = "";
            if (event.online == 0) {
                online = "";
            } else if (event.online == 1) {
                online = "";
            }
            String type = "";
            if ("tape".equals(event.type)) {
                type = "";
            }
            String grade = book.grade;
            String gradeText = !TextUtils.isEmpty(grade) ? "" + grade : "";
            // The order card and the robot message are set on inherited fields before loginKefu2
            // is called with user.
            kefuOrder = new OrderMessageEntity(0, book.bookname, gradeText, "", "" + online + type, book.icon, "");
            robotMessage = "";
            loginKefu2("user");

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void appState(BackgroundEvent event) {
        inBackground = event.isBackground;
        if (inBackground) {
            backgroundTime = System.currentTimeMillis();
        } else {
            long mis = System.currentTimeMillis() - backgroundTime;
            SysConfig.Ad ad = findCurrentAd();
            // backgroundTime > 0 skips the check for a foreground event that arrives before any
            // background event.
            if (backgroundTime > 0 && ad != null && mis > ad.background_time * 60 * 1000) {
                // showAd still respects adEnabled and its own 30 s throttle, and whichever way it
                // goes it calls onAdFinished again.
                showAd(ad);
            }
        }
    }

    /**
     * Runs at most once per activity and is skipped while finishing. It opens the guide when
     * CommonUtils says so and starts the ad flow. It then hides the splash layout 500 ms later and
     * starts MainService's background work.
     */
    private void hideSplash() {
        if (splashShowing && !isFinishing()) {
            splashShowing = false;
            Logger2.info("***hide splash***");
            PrefUtils.getInt(this, "guide_version", 0);
            PrefUtils.getLong(this, "guide_time", 0L);
            if (CommonUtils.shouldShowGuide(this)) {
                // the guide shows once per version
                PrefUtils.putInt(this, "guide_version", CommonUtils.getVersionCode(this));
                startActivity(new Intent(this, GuideActivity.class));
            }
            long now = System.currentTimeMillis();
            SysConfig.Ad ad = findCurrentAd();
            // showAd is called even with a null ad, because that path goes straight to
            // onAdFinished and so still builds the pager.
            showAd(ad);
            splashLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashLayout.setVisibility(View.GONE);
                }
            }, 500);
            // guide_time records when the splash last closed.
            PrefUtils.putLong(this, "guide_time", now);
            // These services start once per activity, because the splashShowing guard above stops
            // any later call.
            MainService.checkUpdate(this);
            MainService.startUpdateToken(this, false);
            MainService.uploadStatistics(this);
            MainService.startInitBook(this);
            AppUtils.initAfterSplash(this);
        }
    }

    /**
     * Returns the first ad in config order whose hour range holds the current hour, both ends
     * included, and whose expire_time is still ahead. With start_time 8 and end_time 10, the ad
     * matches from 08:00 to 10:59. Returns null when there is no config or no ads.
     */
    private SysConfig.Ad findCurrentAd() {
        SysConfig sysConfig = SysConfigTask.readSysConfig(this);
        if (sysConfig != null && sysConfig.ads != null) {
            Calendar calendar = Calendar.getInstance();
            long now = System.currentTimeMillis();
            calendar.setTimeInMillis(now);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            for (SysConfig.Ad ad : sysConfig.ads) {
                if (ad.start_time <= hour && ad.end_time >= hour && now < CommonUtils.parseTime(ad.expire_time)) {
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * Shows the ad only when ads are enabled, its image is in the cache, the network is up, and
     * the last ad was more than 30 s ago. That time is kept in preferences, so it holds across
     * launches. Every other case calls onAdFinished at once, and a shown ad reaches onAdFinished
     * through onActivityResult.
     */
    private void showAd(SysConfig.Ad ad) {
        if (adEnabled && ad != null) {
            File dest = FileUtils.getCacheFile(this, ad.img);
            long lastTime = PrefUtils.getLong(this, "show_ad_time", 0L);
            long now = System.currentTimeMillis();
            if (dest.exists() && NetworkUtils.isNetworkAvailable(this) && now - lastTime > 30 * DateUtils.SECOND_IN_MILLIS) {
                // The time is stored before the ad starts, so two calls in quick succession cannot
                // both open it.
                PrefUtils.putLong(this, "show_ad_time", now);
                Intent intent = new Intent(this, AdActivity.class);
                intent.putExtra("img", ad.img);
                intent.putExtra("url", ad.url);
                intent.putExtra("countdown_time", ad.countdown_time);
                intent.putExtra("monitor_url", ad.monitor_url);
                // Request code 1010 ties the ad's return to onActivityResult.
                // overridePendingTransition(0, 0) opens the ad without a window animation.
                startActivityForResult(intent, 1010);
                overridePendingTransition(0, 0);
            } else {
                onAdFinished();
            }
            return;
        }
        onAdFinished();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the ad, whatever its result code, continues with onAdFinished. Other
        // request codes go to the parent.
        if (requestCode == 1010) {
            onAdFinished();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Listens for the show-update action registered in onCreate. It opens the update dialog only
     * while the app is in the foreground; in the background the broadcast is dropped.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.valletix.jalrorix.ACTION_SHOW_UPDATE")) {
                if (!inBackground) {
                    Intent updateIntent = new Intent(MainActivity.this, UpdateDialogActivity.class);
                    startActivity(updateIntent);
                }
            }
        }
    };

    /**
     * Checks at most once a day whether the cache directory is larger than 200 * 1024 * 1024 =
     * 209,715,200 bytes. The directory is sized on the io scheduler and the dialog is shown on the
     * main thread. The check time is saved before the size is known, so the next check waits a day
     * whatever the result.
     */
    private void checkCacheSize() {
        long lastCheckTime = PrefUtils.getLong(this, "check_cache_time", 0L);
        long now = System.currentTimeMillis();
        if (now - lastCheckTime >= DateUtils.DAY_IN_MILLIS) {
            PrefUtils.putLong(this, "check_cache_time", System.currentTimeMillis());
            Flowable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return FileUtils.getDirSize(getCacheDir()) > 200 * 1024 * 1024;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                @Override
                public void accept(Boolean big) throws Exception {
                    if (big) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.dialog_title)
                                .setMessage(R.string.cache_size_too_large)
                                .setPositiveButton(R.string.open_setting, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openSettings();
                                    }
                                })
                                .setNegativeButton("", null)
                                .create().show();
                    }
                }
            });
        }
    }

    /**
     * Continues after the splash and the ad. It opens the update dialog when the config has an
     * update and silent updates are off, and builds the pager on the first call only. It then runs
     * the cache check, schedules the location task for 4 s later and may ask for the notification
     * permission. Everything after the pager setup runs on every call, including each ad shown
     * after a return from the background.
     */
    private void onAdFinished() {
        SysConfig config = SysConfigTask.readSysConfig(this);
        boolean hasUpdate = config != null && config.update_info != null && config.update_info.has_update;
        boolean silent = PrefUtils.getBoolean(this, "pref_silent_update", false);
        if (hasUpdate && !silent) {
            startActivity(new Intent(this, UpdateDialogActivity.class));
        }
        // The null check keeps the adapter and the tab callback from being created twice when an
        // ad shows again later.
        if (pageAdapter == null) {
            pageAdapter = new PageAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(pageAdapter);
            String androidTest = "false";
            if (Boolean.parseBoolean(androidTest)) {
                selectedTab = 2;
            }
            mViewPager.setCurrentItem(selectedTab, false);
            mSlidingTabLayout.setTabSelect(selectedTab);
            mSlidingTabLayout.setTabLayoutCallback(new SlidingTabLayout.TabSelectListener() {
                @Override
                public void onTabSelected(int position) {
                    mSlidingTabLayout.setTabSelect(position);

                    // Tab 2 has no page; the tabs after it show the page one index lower
                    int pageIndex = position;
                    if (position > 2) {
                        pageIndex -= 1;
                    }
                    try {
                        // The click is tracked with Sensors Analytics as ClickTab, with tab_number
                        // from 1 to 4 following the page index. Any error while building or
                        // sending the event is printed, and the page still changes.
                        JSONObject properties = new JSONObject();
                        String tab_name = "";
                        String tab_id = "";
                        if (pageIndex == 0) {
                            tab_name = "";
                            tab_id = "1";
                        } else if (pageIndex == 1) {
                            tab_name = "";
                            tab_id = "2";
                        } else if (pageIndex == 2) {
                            tab_name = "";
                            tab_id = "3";
                        } else {
                            tab_name = "";
                            tab_id = "4";
                        }
                        properties.put("tab_name", tab_name);
                        properties.put("tab_number", tab_id);
                        SensorsDataAPI.sharedInstance().track("ClickTab", properties);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // For example, position 3 shows page 2 and position 4 shows page 3. Position 2
                    // also gives page 2, since only positions above 2 are shifted.
                    mViewPager.setCurrentItem(pageIndex, false);
                }
            });
        }
        checkCacheSize();
        // Posted on the handler, so the removeCallbacks in onDestroy cancels it if it has not run
        // yet.
        handler.postDelayed(saveLocationTask, 4 * 1000);
        // The prompt is due when the check_notification flag is true. The flag is set back to true
        // once more than 7 days have passed since the last prompt. On a first run the stored time
        // is 0, so this always happens.
        long lastTime = PrefUtils.getLong(this, "check_notification_time", 0L);
        boolean shouldShow = PrefUtils.getBoolean(this, "check_notification", true);
        long current = System.currentTimeMillis();
        if (current - lastTime > 7 * DateUtils.DAY_IN_MILLIS) {
            shouldShow = true;
            PrefUtils.putBoolean(this, "check_notification", true);
        }
        // The prompt time is stored only when the prompt actually shows. Its neutral button turns
        // the flag off, which lasts until the 7 days have passed again.
        if (shouldShow && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            PrefUtils.putLong(this, "check_notification_time", current);
            new AlertDialog.Builder(this).setTitle("\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f")
                    .setMessage("")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openNotificationSettings();
                        }
                    })
                    .setNegativeButton("", null)
                    .setNeutralButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrefUtils.putBoolean(MainActivity.this, "check_notification", false);
                        }
                    }).create().show();
        }
    }


    /**
     * Tries the app's notification settings screen, passing the package name and uid as extras. If
     * that cannot start, it tries the app details screen, and it shows a toast when neither can be
     * started.
     */
    private void openNotificationSettings() {
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", getPackageName());
            localIntent.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(localIntent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (Exception ex) {
                toast("\u65e0\u6cd5\u6253\u5f00\u8bbe\u7f6e\u754c\u9762\uff0c\u8bf7\u624b\u52a8\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5f00\u542f\u901a\u77e5\u6743\u9650");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the splash shows, or when the current web page can go back by
        // itself. Otherwise the first press shows a toast and a second press within 2000 ms exits.
        // For example, presses 1500 ms apart exit, while presses 2500 ms apart only show the toast
        // again.
        if (splashLayout.isShown() || getWebViewFragment() != null && getWebViewFragment().goBack()) {
            return;
        }

        if (2000L > System.currentTimeMillis() - lastBackPressTime) {
            super.onBackPressed();
        } else {
            toast(getString(R.string.double_click_quit));
        }
        // Updated after every press that reaches this point, so each toast opens a new 2 s window.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onBridgeMessage(BridgeMessage message, String json) {
        // Bridge messages for the main region only select and show the named tab. Other regions
        // use the parent's handling.
        if (message.region_name.equals("main")) {
            getTabFragment(message.view_name, true);
        } else {
            super.onBridgeMessage(message, json);
        }
    }

    @Override
    public boolean isMainTab(String key) {
        // Index 2 of mainTabKeys is left out, matching getTabFragment, which has no page for it.
        return key.equals(AppUtils.mainTabKeys[0]) || key.equals(AppUtils.mainTabKeys[1]) || key.equals(AppUtils.mainTabKeys[3]) || key.equals(AppUtils.mainTabKeys[4]);
    }

    /**
     * Maps tab keys 0, 1, 3 and 4 of AppUtils.mainTabKeys to pager pages 0 to 3, and switches to
     * that page when show is true. Returns null before the pager exists, for key 2 or any unknown
     * key, and for a page whose fragment has not been instantiated yet.
     */
    private AbsWebViewFragment getTabFragment(String key, boolean show) {
        AbsWebViewFragment fragment = null;
        if (pageAdapter != null) {
            int page = -1;
            if (key.equals(AppUtils.mainTabKeys[0])) {
                page = 0;
            } else if (key.equals(AppUtils.mainTabKeys[1])) {
                page = 1;
            } else if (key.equals(AppUtils.mainTabKeys[3])) {
                page = 2;
            } else if (key.equals(AppUtils.mainTabKeys[4])) {
                page = 3;
            } else {
                return fragment;
            }
            if (show) {
                mViewPager.setCurrentItem(page, false);
                mSlidingTabLayout.setTabSelect(page);
            }
            fragment = pageAdapter.getFragment(page);
        }
        return fragment;
    }

    /**
     * Unlike getTabFragment, this covers all five tab slots, the centre one included. Returns null
     * for an unknown key.
     */
    private SlidingTabLayout.TabItem getTabItem(String key) {
        SlidingTabLayout.TabItem item = null;
        if (key.equals(AppUtils.mainTabKeys[0])) {
            item = mSlidingTabLayout.getTab(0);
        } else if (key.equals(AppUtils.mainTabKeys[1])) {
            item = mSlidingTabLayout.getTab(1);
        } else if (key.equals(AppUtils.mainTabKeys[2])) {
            item = mSlidingTabLayout.getTab(2);
        } else if (key.equals(AppUtils.mainTabKeys[3])) {
            item = mSlidingTabLayout.getTab(3);
        } else if (key.equals(AppUtils.mainTabKeys[4])) {
            item = mSlidingTabLayout.getTab(4);
        }
        return item;
    }

    /**
     * Parses the JSON into a BridgeMessage and picks the tab whose key is main_ followed by which.
     * lightdot passes number to the tip dot and lightdigit shows it as a count. Any other message
     * value does nothing.
     */
    private void showTabTips(String json) {
        BridgeMessage message = new Gson().fromJson(json, BridgeMessage.class);
        SlidingTabLayout.TabItem item = getTabItem("main_" + message.which);
        if (item != null) {
            if (message.message.equals("lightdot")) {
                item.setTipsVisible(message.number);
            } else if (message.message.equals("lightdigit")) {
                item.setTipsNumber(message.number);
            }
        }
    }

    /**
     * Four pages, each a web view fragment for one tab. getItem builds new fragments, while
     * instantiateItem records every fragment the FragmentManager returns, including ones it
     * restores after recreation, so getFragment can find them by page index.
     */
    private class PageAdapter extends FragmentPagerAdapter {

        private AbsWebViewFragment[] fragments = new AbsWebViewFragment[4];
        /**
         * Last page whose status icon style was applied. It starts at -1 so the first
         * setPrimaryItem always applies the style.
         */
        private int currentPosition = -1;

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        public AbsWebViewFragment getFragment(int position) {
            return fragments[position];
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = (AbsWebViewFragment) fragment;
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            setWebFragment(fragments[position]);
            if (currentPosition != position) {
                currentPosition = position;
                setDarkStatusIcon(fragments[position].isDarkStyle());
            }

        }

        @Override
        public Fragment getItem(int position) {
            AbsWebViewFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = AbsWebViewFragment.newInstance(1032);
                    fragment.initData(AppUtils.getBaseUrl(getApplicationContext()) + "/app/pcourse", AppUtils.mainTabKeys[0], -1L);
                    fragment.setCanPullToRefresh(true);
                    break;
                case 1:
                    fragment = AbsWebViewFragment.newInstance(1032);
                    fragment.initData(AppUtils.getBaseUrl(getApplicationContext()) + "/app/pcircle", AppUtils.mainTabKeys[1], 1500L);
                    fragment.setCanPullToRefresh(true);
                    break;
                case 2:
                    fragment = AbsWebViewFragment.newInstance(1032);
                    fragment.initData(AppUtils.getBaseUrl(getApplicationContext()) + "/app/preadings", AppUtils.mainTabKeys[3], 3000L);
                    fragment.setCanPullToRefresh(true);
                    break;
                case 3:
                    fragment = AbsWebViewFragment.newInstance(1032);
                    fragment.initData(AppUtils.getBaseUrl(getApplicationContext()) + "/auth/user", AppUtils.mainTabKeys[4], 4500L);
                    fragment.setCanPullToRefresh(true);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNotificationMessage(NotificationEvent event) {
        showNotification(event.notification);
    }

    /**
     * Builds the dialog from a push notification, turning empty image fields into null. An actions
     * array with two or more entries gives two buttons from its first two; one with exactly one
     * entry gives a single button. Each action must have a name and an action.url string, which
     * its button opens with NoticeHelper. Entries after the second are ignored.
     */
    private void showNotification(PushNotification notification) {
        ImageDialogHelper.DialogButton singleButton, button1, button2;
        String buttonView = TextUtils.isEmpty(notification.head_img) ? null : notification.head_img;
        String taskTitle = notification.title;
        String textDetail = notification.content;
        String requestCreator = TextUtils.isEmpty(notification.content_img) ? null : notification.content_img;

        JsonArray actions = notification.actions;
        if (actions != null && actions.size() > 0) {
            if (actions.size() > 1) {
                button1 = new ImageDialogHelper.DialogButton();
                JsonObject jsonObject = actions.get(0).getAsJsonObject();
                button1.text = jsonObject.get("name").getAsString();
                final String url = jsonObject.get("action").getAsJsonObject().get("url").getAsString();
                button1.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NoticeHelper.openUrl(url);
                    }
                };
                button2 = new ImageDialogHelper.DialogButton();
                jsonObject = actions.get(1).getAsJsonObject();
                button2.text = jsonObject.get("name").getAsString();
                final String url1 = jsonObject.get("action").getAsJsonObject().get("url").getAsString();
                button2.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NoticeHelper.openUrl(url1);
                    }
                };
                singleButton = null;
            } else {
                singleButton = new ImageDialogHelper.DialogButton();
                JsonObject jsonObject = actions.get(0).getAsJsonObject();
                singleButton.text = jsonObject.get("name").getAsString();
                final String url = jsonObject.get("action").getAsJsonObject().get("url").getAsString();
                singleButton.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NoticeHelper.openUrl(url);
                    }
                };
                button1 = null;
                button2 = null;
            }

        } else {
            singleButton = null;
            button1 = null;
            button2 = null;
        }
        showImageDialog(this, buttonView, taskTitle, textDetail, requestCreator, singleButton, button1, button2, null);
    }

    /**
     * Preloads the head image and the content image in parallel and waits for both with zip. The
     * dialog opens only if the content image loaded or is null. A head image that failed to load
     * is dropped, and the dialog shows without it. Errors are logged.
     */
    public void showImageDialog(final AppCompatActivity context, final Object headImg, final String text, final String notice, final Object image, final ImageDialogHelper.DialogButton button2, final ImageDialogHelper.DialogButton button3, final ImageDialogHelper.DialogButton button1, final View.OnClickListener listener) {
        Observable.zip(preloadImage(context, headImg), preloadImage(context, image), new io.reactivex.functions.BiFunction<Boolean, Boolean, Boolean[]>() {

            @Override
            public Boolean[] apply(Boolean aBoolean, Boolean aBoolean2) throws Exception {
                return new Boolean[]{aBoolean, aBoolean2};
            }
        }).subscribe(new io.reactivex.functions.Consumer<Boolean[]>() {
            @Override
            public void accept(Boolean[] booleans) throws Exception {
                // booleans[1] is the content image result and booleans[0] is the head image
                // result, in the order they were passed to zip.
                if (booleans[1]) {
                    ImageDialogHelper.showImageDialog(context, booleans[0] ? headImg : null, text, notice, image, button2, button3, button1, listener);
                }
            }
        }, new io.reactivex.functions.Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                Throwable throwable = (Throwable) o;
                Logger2.error(throwable.toString());
            }
        });
    }

    /**
     * Emits one value and completes. A null source gives true at once; otherwise Glide's listener
     * gives true or false once the preload succeeds or fails. Returning false from the listener
     * leaves Glide's own handling in place.
     */
    private Observable<Boolean> preloadImage(final Context context, final Object source) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                if (source == null) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                com.bumptech.glide.Glide.with(context).load(source)
                        .listener(new com.bumptech.glide.request.RequestListener<Object, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                emitter.onNext(false);
                                emitter.onComplete();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Object model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                emitter.onNext(true);
                                emitter.onComplete();
                                return false;
                            }
                        })
                        .preload();
            }
        });
    }

}

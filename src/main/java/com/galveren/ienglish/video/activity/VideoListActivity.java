/*
 * Shows one book's videos in a sticky-header list and controls who may play or download them.
 * onCreate reads the book id, target module and pass-through data from the intent, registers a
 * local broadcast receiver and loads the list. The list comes from a local file when one can be
 * used, or else from an online fetch that also saves it. FlippedApi replies through onMessage:
 * code 8006 sets hasFullAccess, which decides whether a tap opens WatchVideoActivity or download
 * screens directly or first goes through performAction's checkAuth round trip. All alerts share
 * the m_AlertDialog field: each new alert dismisses the visible one first, and most
 * acknowledgements end in exitCourse.
 */
package com.galveren.ienglish.video.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.iss.access.exception.HttpException;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.ResponseInfo;
import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.ACache;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.video.R;
import com.galveren.ienglish.video.adapter.VideoListAdapter;
import com.galveren.ienglish.video.model.VideoItem;
import com.galveren.ienglish.video.parser.VideoListParser;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own click, item-click and SDK listener, so SDK calls pass `this` and their results
 * come back through the callback methods below.
 */
public class VideoListActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PhoneAuthListener, PhoneBingListener, SystemListener {

    /**
     * Set in onDestroy and cleared again in onCreate and onResume; most dialog builders check it
     * so late network or broadcast callbacks don't open alerts on a destroyed screen.
     */
    private boolean isDestroyed = false;

    private StickyListHeadersListView listView;
    private VideoListAdapter adapter;
    /**
     * Non-null only between onCreate and onDestroy, giving static access to the live list screen.
     */
    public static VideoListActivity instance = null;

    /**
     * Stays empty until the cache or the online reply supplies it; it is handed to the adapter and
     * to WatchVideoActivity with the list.
     */
    private String urlPrefix = "";

    /**
     * Single progress spinner; populateList dismisses it, so populateList must only run after
     * showProgress has created it.
     */
    private ProgressDialog m_pDialog;
    /**
     * The one tracked alert; each builder dismisses it if showing before replacing it, so at most
     * one tracked alert is visible.
     */
    private AlertDialog m_AlertDialog;

    /**
     * Holds the URL prefix under the book id key and under the id without "_C" plus "_F".
     */
    private ACache cache = null;

    private String bookId;
    /**
     * Never read here; it is forwarded unchanged to the SDK calls and to WatchVideoActivity.
     */
    private Serializable serData;
    /**
     * False until a code 8006 reply sets it; while false, only items of "MODULE 1 - Unit 1" open
     * or download without the checkAuth round trip.
     */
    private boolean hasFullAccess;
    private ArrayList<VideoItem> videoItems;

    /**
     * Names the step performAction resumes once checkAuth reports full access.
     */
    public enum PlayAction {DOWNLOAD, OPEN_VIDEO, OPEN_DOWNLOAD, OPEN_UPDATE}


    /**
     * Index saved by onItemClick so the OPEN_VIDEO branch in performAction can open the same item
     * after the auth reply.
     */
    private int position;

    private TextView updateText;

    /**
     * Optional; when set, populateList scrolls to the first item whose module name equals it.
     */
    private String moduleName;

    /**
     * Replaced as a whole reference by onUseModuleString; no copy is made.
     */
    private HashMap<String, String> moduleStrings = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published here and cleared in onDestroy.
        instance = this;
        SDKAppManager.getManager().addActivity(this);

        cache = ACache.get(this);

        setContentView(R.layout.activity_ienglish_video_list);
        // Must run before loadVideoList and fetchSystemData, since both use bookId.
        readIntentExtras();

        isDestroyed = false;

        listView = (StickyListHeadersListView) findViewById(R.id.sgvContent);
        findViewById(R.id.llLeft).setOnClickListener(this);
        findViewById(R.id.tvDownload).setOnClickListener(this);

        // 更新教材
        updateText = (TextView) findViewById(R.id.tvUpdate);
        updateText.setOnClickListener(this);
        // Hidden until onMessage receives code 8004 with true.
        updateText.setVisibility(View.INVISIBLE);

        // 加载教材数据
        loadVideoList();


        // 系统广播接收
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with exactly this action reach the receiver, and onReceive checks the
        // action again.
        intentFilter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");  //只有持有相同的action的接受者才能接收此广播
        // Registered with LocalBroadcastManager, so only broadcasts sent in-process arrive;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(systemMessageReceiver, intentFilter);

        // 获取系统相关信息
        SDKClient.getService(FlippedApi.class).fetchSystemData(this,bookId,this);
    }

    /**
     * 取消注册BroadcastReceiver
     **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flag set before the SDK notification so callbacks arriving from here on skip their
        // dialogs.
        isDestroyed = true;
        instance = null;
        // Tells the SDK this screen is closing, with the same book id and pass-through data it was
        // opened with.
        SDKClient.getService(FlippedApi.class).sendActivityFinish(this,bookId,serData);


        if (systemMessageReceiver != null) {
            try {

                // Any exception from unregistering is swallowed, and the finally block nulls the
                // field so the null check above skips a second attempt.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(systemMessageReceiver);

            } catch (Exception e) {
                // do nothing
            } finally {
                systemMessageReceiver = null;
            }
        }
    }

    /**
     * 加载教材数据
     */
    private void loadVideoList() {
        // Spinner is shown first; the paths that reach populateList dismiss it there.
        showProgress("资源加载中...");

        // Three cases: if the first unit is downloaded, the saved file is parsed and urlPrefix
        // keeps its current value; else the saved file is used only when the cache also holds a
        // prefix for bookId; otherwise the list is fetched. On a first launch with nothing saved,
        // both checks fail and downloadVideoList runs.
        if (SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, "MODULE 1 - Unit 1")) { // 是否下载第一单元
            videoItems = VideoListParser.parseVideos(FileUtil.readFile(getVideoListPath()));
            populateList();

        } else {
            // The file alone is not enough here; the prefix cached when it was downloaded must
            // exist too, because it is loaded into urlPrefix with it.
            if (new File(getVideoListPath()).exists() && !TextUtils.isEmpty(cache.getAsString(bookId))) {
                urlPrefix = cache.getAsString(bookId);
                videoItems = VideoListParser.parseVideos(FileUtil.readFile(getVideoListPath()));
                populateList();

            } else {
                downloadVideoList();
            }
        }
    }

    /**
     * 下载教材数据
     */
    private void downloadVideoList() {
        // A network type of 0 is handled as no connection, and the error dialog's button exits the
        // course.
        if (NetUtils.getNetWorkType(this) == 0) {
            showErrorDialog(getResources().getString(R.string.timeout));

        } else {
            // Requests the "mp4" listing using the book id with "_C" removed; the reply arrives in
            // the callback below.
            SDKClient.getService(FlippedApi.class).getOnlineMeta("mp4", removeCourseSuffix(bookId), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> httpData) {
                    try { // 返回 url_prefix
                        // The reply must be JSON with string fields "data" (the raw list) and
                        // "url_prefix"; if either is missing, getString throws and the catch shows
                        // the generic server error.
                        JSONObject Json = new JSONObject(httpData.result);
                        String video_result = Json.getString("data");
                        String prefix = Json.getString("url_prefix");

                        // Caching under bookId is what lets loadVideoList's second branch reuse
                        // this prefix later without a network call.
                        cache.put(bookId, prefix);
                        cache.put(removeCourseSuffix(bookId) + "_F", prefix); // 教材目录结构中 book-ID
                        videoItems = VideoListParser.parseVideos(video_result);
                        urlPrefix = prefix;
                        // 保存教材数据
                        saveVideoList(video_result);

                        // Runs after the file is saved, so a later launch finds both the file and
                        // the cached prefix.
                        populateList();
                    } catch (Exception e) {
                        // Spinner is closed before the error alert; its OK button exits the
                        // course.
                        m_pDialog.dismiss();
                        showErrorDialog("服务器未知异常!");
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Shows the library's failure text; acknowledging it exits the course.
                    showErrorDialog(msg);
                }
            });
        }
    }

    /**
     * Error alert whose only button closes the course through exitCourse(true); nothing is shown
     * once destroyed.
     */
    private void showErrorDialog(String msg) {
        if (!isDestroyed) {
            if (m_AlertDialog != null && m_AlertDialog.isShowing())
                m_AlertDialog.dismiss();
            m_AlertDialog = new AlertDialog(VideoListActivity.this).builder()
                    .setMsg(msg)
                    .setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            exitCourse(true);
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            m_AlertDialog.show();
        }
    }

    /**
     * Removes every "_C" in the id, not only a trailing one: "B12_C" gives "B12", and "A_CB_C"
     * gives "AB".
     */
    private String removeCourseSuffix(String id) {
        return id.replace("_C", "");
    }

    /**
     * The path is the SDK save root, then "bookDown", the book id without "_C", and "videos.xml",
     * with each name passed through encode32 before joining.
     */
    private String getVideoListPath() {
        // No separator is inserted after getSavePath, so the joined path nests correctly only if
        // that value already ends with one.
        return SDKClient.getService(FlippedApi.class).getSavePath()
                + SDKClient.getService(FlippedApi.class).encode32("bookDown")
                + File.separator
                + SDKClient.getService(FlippedApi.class).encode32(removeCourseSuffix(bookId)) // 获取 book-id
                + File.separator + SDKClient.getService(FlippedApi.class).encode32("videos.xml");
    }

    /**
     * 保存教材数据
     */
    private void saveVideoList(String string) {
        // Any old file is deleted first, so the new list is written to a fresh file.
        if (new File(getVideoListPath()).exists()) {
            FileUtil.removeFile(getVideoListPath());
        }
        FileUtil.saveStringTofile(string, new File(getVideoListPath()));
    }

    private void readIntentExtras() {
        // The "bookID" extra is needed: removeCourseSuffix and the path helpers call methods on
        // bookId.
        bookId = getIntent().getStringExtra("bookID");
        moduleName = getIntent().getStringExtra("moduleName");
        serData = getIntent().getSerializableExtra("ser");
    }

    /**
     * Replaces a visible spinner with a new one; cancelable, so the back key can dismiss it.
     */
    private void showProgress(String msg) {
        if (!isDestroyed && m_pDialog != null && m_pDialog.isShowing()) {
            m_pDialog.dismiss();
        }
        m_pDialog = new ProgressDialog(this, R.style.my_dialog);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setMessage(msg);
        m_pDialog.setCancelable(true);
        m_pDialog.show();
    }

    /**
     * 显示教材列表
     */
    private void populateList() {
        // Requires m_pDialog to exist; every caller is reached after showProgress.
        m_pDialog.dismiss();

        // An empty parse result means nothing usable was saved: "立即下载" retries the fetch, and "取消"
        // exits the course.
        if (videoItems.size() == 0) {
            // 没有缓存到教材数据
            if (!isDestroyed) {
                if (m_AlertDialog != null && m_AlertDialog.isShowing())
                    m_AlertDialog.dismiss();
                m_AlertDialog = new AlertDialog(VideoListActivity.this).builder()
                        .setMsg("当前目录资源未下载，需要立即下载")
                        .setCancelable(false).setPositiveButton("立即下载", new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                downloadVideoList();
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                exitCourse(true);
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                m_AlertDialog.show();
            }
        } else {
            // A new adapter is built on each populate, with the list, prefix and book id.
            adapter = new VideoListAdapter(this, videoItems, urlPrefix, bookId);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            // Scrolls to the first match only, because return ends the loop. With moduleName
            // "MODULE 2 - Unit 1" on items 5 and 6, the selection goes to 5.
            if (!TextUtils.isEmpty(moduleName)) {
                for (int i = 0; i < videoItems.size(); i++) {
                    if (videoItems.get(i).getModuleName().equals(moduleName)) {
                        final int index = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(index);
                            }
                        });
                        return;
                    }
                }
            }
        }

    }

    // item 点击事件
    @Override
    @SensorsDataInstrumented
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        //判断没有下载是否有权限
        if (!hasFullAccess && !videoItems.get(index).getModuleName().equals("MODULE 1 - Unit 1")) {// 如果没有权限并且不是第一单元进行授权操作
            // Index kept for performAction, which opens the video only if checkAuth grants access.
            this.position = index;
            performAction(PlayAction.OPEN_VIDEO, null);

        } else { // 有权限或是第一单元
            // Player receives the whole list and the tapped index, so it can move between items
            // without reloading.
            Intent intent = new Intent(this, WatchVideoActivity.class);
            intent.putExtra("bookID", bookId);
            intent.putExtra("position", index);
            intent.putExtra("mainList", videoItems);
            intent.putExtra("url", urlPrefix);
            intent.putExtra("ser", serData);
            startActivity(intent);
        }
        SensorsDataAutoTrackHelper.trackListView(parent, view, index);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Back arrow takes the same path as the back key, which may ask before leaving.
        if (v.getId() == R.id.llLeft) { // 返回
            exitCourse(false);

        } else if (v.getId() == R.id.tvDownload) { //批量下载
            // Offline, only an informational alert is shown and the screen stays open.
            if (NetUtils.getNetWorkType(this) == 0) { // 网络异常
                showMessageDialog(getResources().getString(R.string.timeout));
            } else {
                if (hasFullAccess) { // 有权限直接跳转
                    // Full access skips authorization and opens the batch download screen in
                    // "downloadByBook" mode.
                    openDownloadModule("downloadByBook", "看动画下载");
                } else {    // 无权限进行授权操作
                    performAction(PlayAction.OPEN_DOWNLOAD, null);
                }
            }
        } else if (v.getId() == R.id.tvUpdate) { // 更新教材
            if (NetUtils.getNetWorkType(this) == 0) { // 网络异常
                showMessageDialog(getResources().getString(R.string.timeout));
            } else {
                if (hasFullAccess) { // 有权限直接跳转
                    // Same flow as batch download, but in "downloadByUpdate" mode.
                    openDownloadModule("downloadByUpdate", "看动画更新");
                } else {    // 无权限进行授权操作
                    performAction(PlayAction.OPEN_UPDATE, null);
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 系统广播接收
     */
    private BroadcastReceiver systemMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored once finishing. A missing "code" extra defaults to 8002, so such a broadcast
            // still shows the busy message.
            if (intent.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE") && !isFinishing()) {
                String msg = "";
                int systemCode = intent.getIntExtra("code", 8002);
                // Any tracked alert is dismissed before the code is checked, so an unrecognized
                // code closes it and shows nothing new, since msg stays empty.
                if (m_AlertDialog != null && m_AlertDialog.isShowing())
                    m_AlertDialog.dismiss();
                switch (systemCode) {
                    case 8001:    // 其他设备登录，如不是你本人操作，请更改密码！
                        msg = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                        break;

                    case 8002:    // 服务器繁忙，请返回重试
                        msg = "服务器繁忙，请返回重试";
                        break;

                    case 9001:     // 本地工程文件丢失，请重新安装！
                        // Message text comes from a string resource; acknowledging any of these
                        // alerts exits the course.
                        msg = getResources().getString(R.string.app_lost);
                        break;

                    default:
                        break;
                }
                if (!TextUtils.isEmpty(msg)) {
                    m_AlertDialog = new AlertDialog(VideoListActivity.this)
                            .builder()
                            .setMsg(msg)
                            .setCancelable(false)
                            .setPositiveButton("确定",
                                    new View.OnClickListener() {
                                        @Override
                                        @SensorsDataInstrumented
                                        public void onClick(View v) {
                                            exitCourse(true);
                                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                        }
                                    });
                    m_AlertDialog.show();
                }
            }
        }
    };

    // 获取系统信息回调
    @Override
    public void onMessage(int code, Object message) {
        // Replies from fetchSystemData and other SDK calls that get `this` arrive here. Each
        // code's payload type differs: a Boolean for 8004, 8005 and 8006, and text via toString
        // for the alert and phone codes.
        switch (code) {
            case 8002:
                // Skipped after destroy; otherwise the server text is shown and OK exits.
                if (isDestroyed) break;

                if (m_AlertDialog != null && m_AlertDialog.isShowing())
                    m_AlertDialog.dismiss();

                // 服务器繁忙，请返回重试。
                m_AlertDialog = new AlertDialog(VideoListActivity.this)
                        .builder()
                        .setMsg(message.toString())
                        .setCancelable(false)
                        .setPositiveButton("确定",
                                new View.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(View v) {
                                        exitCourse(true);
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    }
                                });
                m_AlertDialog.show();

                break;

            case 8004:      // 是否显示更新教材按钮
                // The payload must be a Boolean; any other type makes the cast throw
                // ClassCastException.
                updateText.setVisibility((boolean) message ? View.VISIBLE : View.INVISIBLE);
                break;

            case 8005:      // 登录回调,是否登录
                boolean isLoggedIn = (boolean) message;
                if (isLoggedIn) {
                    // Only a true login flag starts checkLogin, with this activity as both context
                    // and listener.
                    SDKClient.getService(FlippedApi.class).checkLogin(this, this);
                }
                break;

            case 8006:
                // Stores the access flag that onItemClick, onClick and startModuleDownload check.
                hasFullAccess = (boolean) message;
                break;

            case 8007:        // 用户绑定手机号流程

                // The payload's text is passed to authorizePhone; the result comes back through
                // onPhoneAuthSuccess, onPhoneAuthError or onPhoneAuthCancle.
                SDKClient.getService(FlippedApi.class).authorizePhone(this, message.toString(), this);

                break;

            case 8008:
            case 8011:
                break;

            case 8009:      //安卓系统时间不准

                // Toast first, then the course closes.
                FlippedjxbUtils.showToast(VideoListActivity.this, "安卓系统时间不准确!", Toast.LENGTH_SHORT);
                exitCourse(true);
                break;

            case 9001:     // 本地工程文件丢失，请重新安装！

                // Closes at once; the broadcast receiver instead shows an alert for 9001 before
                // closing.
                exitCourse(true);

                break;

            case 9003:

                // Starts phone binding with this activity as listener; its results come back
                // through this activity's callbacks.
                SDKClient.getService(FlippedApi.class).bindPhone(this, this);

                break;

            default:
                // 信息接口，授权异常等
                if (!isDestroyed) {
                    if (m_AlertDialog != null && m_AlertDialog.isShowing())
                        m_AlertDialog.dismiss();

                    m_AlertDialog = new AlertDialog(VideoListActivity.this)
                            .builder()
                            .setMsg(message.toString())
                            .setCancelable(false)
                            .setPositiveButton("确定",
                                    new View.OnClickListener() {
                                        @Override
                                        @SensorsDataInstrumented
                                        public void onClick(View v) {
                                            exitCourse(true);
                                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                        }
                                    });
                    m_AlertDialog.show();
                }
                break;
        }
    }


    @Override
    public void onSuccess(String data) {
        // Shows the returned text as a short toast.
        FlippedjxbUtils.showToast(VideoListActivity.this, data, Toast.LENGTH_SHORT);
    }


    @Override
    public void onError(String data) {
        FlippedjxbUtils.showToast(VideoListActivity.this, data, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCancle() {
        // Cancelling closes the course.
        exitCourse(true);
    }

    @Override
    public void onUseModuleString(HashMap<String, String> map, String module_title_id) {
        // Only this field changes; the module title id is not used.
        moduleStrings = map;
    }


    /**
     * Purchase alert: "前往购买" opens payment through the SDK, leaves the course and closes an open
     * player; "取消" only closes the alert.
     */
    private void showPurchaseDialog() {
        if (m_AlertDialog != null && m_AlertDialog.isShowing())
            m_AlertDialog.dismiss();

        m_AlertDialog = new AlertDialog(VideoListActivity.this)
                .builder()
                .setMsg("请购买本书后再进行操作")
                .setCancelable(false)
                .setPositiveButton("前往购买",
                        new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {

                                // 跳转到收费界面
                                SDKClient.getService(FlippedApi.class).sendOrderPay(VideoListActivity.this, bookId, serData);
                                exitCourse(true);
                                // Closes the player too, so finishing this screen does not leave
                                // the player open on top.
                                if (WatchVideoActivity.instance != null) {
                                    WatchVideoActivity.instance.finish();
                                }
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        }).setNegativeButton("取消",
                        new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
        m_AlertDialog.show();
    }

    /**
     * Success needs no action; the list stays open.
     */
    @Override
    public void onPhoneAuthSuccess(String data) {

    }

    @Override
    public void onPhoneAuthError(String data) {
        // A phone auth error or cancel both close the course.
        exitCourse(true);
    }

    @Override
    public void onPhoneAuthCancle() {
        exitCourse(true);
    }

    /**
     * 播放操作需要检查在线授权
     * 检查在线授权并且进行Callback
     */
    public void performAction(final PlayAction action, final String module) {
        // A non-empty third-party id counts as logged in; otherwise a login prompt is shown
        // instead of checkAuth.
        if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
            showProgress(getString(R.string.module_toast));
            // Set before checkAuth so that only the first 8006 reply runs the action, then clears
            // it. For OPEN_VIDEO with position 4, a granted reply opens the player at item 4.
            awaitingModuleCheck = true;
            SDKClient.getService(FlippedApi.class).checkAuth(this, bookId, new SystemListener() {

                @Override
                public void onUseModuleString(HashMap<String, String> map, String module_title_id) {
                }

                @Override
                public void onMessage(int code, Object data) {
                    switch (code) {
                        case 8006:
                            // The access flag is updated on every 8006 reply, even one that
                            // arrives when no check is waiting.
                            hasFullAccess = (boolean) data;

                            if (awaitingModuleCheck) {
                                awaitingModuleCheck = false;
                                m_pDialog.dismiss();
                                if (hasFullAccess) {
                                    switch (action) {
                                        case OPEN_VIDEO:
                                            Intent intent = new Intent(VideoListActivity.this, WatchVideoActivity.class);
                                            intent.putExtra("bookID", bookId);
                                            intent.putExtra("position", position);
                                            // When called from onItemClick, module is null, so the
                                            // player gets a null "moduleName".
                                            intent.putExtra("moduleName", module);
                                            intent.putExtra("mainList", videoItems);
                                            intent.putExtra("url", urlPrefix);
                                            intent.putExtra("ser", serData);
                                            startActivity(intent);
                                            break;

                                        case DOWNLOAD:
                                            showDownloadDialog(module);
                                            break;

                                        case OPEN_UPDATE:
                                            openDownloadModule("downloadByUpdate", "看动画更新");
                                            break;

                                        case OPEN_DOWNLOAD:
                                            openDownloadModule("downloadByBook", "看动画下载");
                                            break;
                                    }

                                } else {
                                    // Without access, a WAITEAUTH pay state shows a wait notice
                                    // instead of the purchase alert.
                                    PayState state = SDKClient.getService(FlippedApi.class).getPayState(VideoListActivity.this, bookId);
                                    if (state == PayState.WAITEAUTH) {
                                        showMessageDialog("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。");
                                    } else {
                                        showPurchaseDialog();
                                    }
                                }
                            }
                            break;

                        default:
                            // Any other code shows its text; awaitingModuleCheck stays true, so a
                            // later 8006 reply would still run the action.
                            m_pDialog.dismiss();
                            showMessageDialog(data.toString());
                            break;
                    }
                }
            });
        } else {
            // Login prompt: "前往登陆" sends the login broadcast and exits the course, and "取消" only
            // closes the alert.
            if (!isDestroyed) {
                if (m_AlertDialog != null && m_AlertDialog.isShowing())
                    m_AlertDialog.dismiss();
                m_AlertDialog = new AlertDialog(VideoListActivity.this)
                        .builder()
                        .setMsg("您还未登陆，请登陆再操作！")
                        .setCancelable(false)
                        .setPositiveButton("前往登陆",
                                new View.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(View v) {
                                        SDKClient.getService(FlippedApi.class).sendLoginBroadcast(VideoListActivity.this, serData); // 登陆跳转
                                        exitCourse(true);
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    }
                                }).setNegativeButton("取消",
                                new View.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(View v) {
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    }
                                });
                m_AlertDialog.show();
            }
        }
    }

    /**
     * 开始下载某个单元
     */
    public void startModuleDownload(String module) {
        // Offline, only an alert is shown. Online, full access or the first unit downloads right
        // away, and other modules go through performAction with DOWNLOAD.
        if (NetUtils.getNetWorkType(this) == 0) {
            showMessageDialog(getResources().getString(R.string.timeout));
        } else {
            if (hasFullAccess || module.equals("MODULE 1 - Unit 1")) {
                showDownloadDialog(module);
            } else {
                performAction(PlayAction.DOWNLOAD, module);
            }
        }
    }

    /**
     * True only between the checkAuth request and its first 8006 reply.
     */
    private boolean awaitingModuleCheck;


    /**
     * Informational alert whose OK only closes it; unlike showErrorDialog, it does not exit the
     * course.
     */
    private void showMessageDialog(String msg) {
        if (!isDestroyed) {
            if (m_AlertDialog != null && m_AlertDialog.isShowing())
                m_AlertDialog.dismiss();
            m_AlertDialog = new AlertDialog(VideoListActivity.this)
                    .builder()
                    .setMsg(msg)
                    .setCancelable(false)
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            m_AlertDialog.show();
        }
    }

    /**
     * Download dialog for one module, titled with the module name followed by " 看动画".
     */
    private void showDownloadDialog(String module) {
        DownloadDialog dialog = new DownloadDialog(this, R.style.dialog);
        dialog.setBookID(bookId);
        dialog.setDialogTitle(module + " 看动画");
        dialog.setModuleName(module);

        // 接口，刷新adapter
        dialog.setListener(new DownloadDialog.OnDownloadListener() {
            @Override
            public void onSuccess() {
                // Refreshes the list so items show their new download state; this needs the
                // adapter created by populateList.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * The mode string goes in the "action" extra, with the title and book id alongside.
     */
    private void openDownloadModule(String extra, String title) {
        Intent downloadIntent = new Intent(this, DownloadByModuleActivity.class);
        downloadIntent.putExtra("action", extra);
        downloadIntent.putExtra("title", title);
        downloadIntent.putExtra("bookID", bookId);
        startActivity(downloadIntent);
    }


    /**
     * Does nothing once destroyed. With finish false and isOnline() true, it asks first and, on
     * "继续退出", pauses all downloads before finishing. With finish true and online, it pauses and
     * finishes without asking. Offline, it just finishes. The back key online thus shows the
     * warning alert.
     */
    private void exitCourse(boolean finish) {

        boolean isOnline = SDKClient.getService(FlippedApi.class).isOnline();

        if (!isDestroyed) {
            if (isOnline && !finish) {
                if (m_AlertDialog != null && m_AlertDialog.isShowing()) {
                    m_AlertDialog.dismiss();
                }
                m_AlertDialog = new AlertDialog(VideoListActivity.this).builder()
                        .setMsg("当前课本有单元正在下载，退出课本会暂停所有单元下载！")
                        .setCancelable(false)
                        .setPositiveButton("继续退出", new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                SDKClient.getService(FlippedApi.class).pauseAllDownloads(VideoListActivity.this);
                                finish();
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        })
                        .setNegativeButton("返回课本", new View.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(View v) {
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    }
                                }
                        );
                m_AlertDialog.show();

            } else if (isOnline) {
                SDKClient.getService(FlippedApi.class).pauseAllDownloads(this);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to exitCourse(false); super is skipped, so the default back handling does
        // not close the screen here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitCourse(false);

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the destroyed flag and redraws the list, so download changes made in other
        // screens are shown on return.
        isDestroyed = false;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


}

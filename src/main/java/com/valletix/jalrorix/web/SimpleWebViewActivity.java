/*
 * Hosts a web page and handles the native requests that the page's bridge messages trigger. It
 * opens game screens by route, keeps or clears the saved login data and posts login events, starts
 * live and on-demand playback screens, and downloads and opens documents in the in-app PDF reader
 * or an external viewer. Document opening shares the `mountPoint` and `pdfOpenTime` fields across
 * `onOpenFile`, the download callback, `openGradeOrMyBook` and `onActivityResult`. These fields
 * feed the analytics events for clicking, downloading, opening and closing an article. Many bridge
 * callbacks are left empty or return null or an empty string.
 */
package com.valletix.jalrorix.web;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.easemob.easeui.event.ChatMessageEvent;
import com.hyphenate.chat.ChatClient;
import com.valletix.jalrorix.model.BridgeMessage;
import com.valletix.jalrorix.ui.PdfReaderActivity;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.valletix.jalrorix.utils.PushHelper;
import com.jalrorix.commonlib.event.LoginStatusEvent;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.zhy.base.fileprovider.FileProvider7;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import jalrorix.gensee.ui.AudioLiveActivity;
import jalrorix.gensee.ui.GenseeLiveActivity;
import jalrorix.gensee.ui.GenseeVodActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Concrete web view screen that fills in the parent's bridge callbacks; document opens started
 * with `startActivityForResult(..., 1001)` come back to `onActivityResult`.
 */
public class SimpleWebViewActivity extends AbsWebViewActivity {
    /**
     * Article data from the most recent `onOpenFile` request. The download callback,
     * `openGradeOrMyBook` and `onActivityResult` read it later to build analytics properties; it
     * stays null when the request had no mount point.
     */
    private BridgeMessage.MountPointInfo mountPoint;
    /**
     * Time in milliseconds when a document was last opened, or -1 before any open.
     * `onActivityResult` subtracts it from the current time to get the reading time.
     */
    private long pdfOpenTime = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Picks a game route by matching the title against three fixed strings. Any other title, or
     * null, opens nothing.
     */
    @Override
    public void openLevelCard(String title, String vocab_id, String jsedu_url) {
        if ("天天背单词".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openLevelCard")
                    .withString("vocab_id", vocab_id)
                    .withString("url", jsedu_url)
                    .navigation();
        } else if ("记语文".equals(title)) {
            // Same route as the first branch, plus the `jyw` flag so the receiver can tell the two
            // apart.
            ARouter.getInstance().build("/jalrorixGame/openLevelCard")
                    .withString("vocab_id", vocab_id)
                    .withBoolean("jyw", true)
                    .withString("url", jsedu_url)
                    .navigation();
        } else if ("口算大闯关".equals(title)) {
            // This title goes to the `openLevelLine` route, not `openLevelCard`.
            ARouter.getInstance().build("/jalrorixGame/openLevelLine")
                    .withString("vocab_id", vocab_id)
                    .withString("url", jsedu_url)
                    .navigation();
        }
    }

    /**
     * Same title dispatch as `openLevelCard`, but all three titles use the `openPkRoom` route; the
     * second and third are marked with the `jyw` and `sscg` flags.
     */
    @Override
    public void openPkRoom(String title, String vocab_id, String jsedu_url) {
        if ("天天背单词".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openPkRoom")
                    .withString("vocab_id", vocab_id)
                    .withString("url", jsedu_url)
                    .navigation();
        } else if ("记语文".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openPkRoom")
                    .withString("vocab_id", vocab_id)
                    .withBoolean("jyw", true)
                    .withString("url", jsedu_url)
                    .navigation();
        } else if ("口算大闯关".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openPkRoom")
                    .withString("vocab_id", vocab_id)
                    .withString("url", jsedu_url)
                    .withBoolean("sscg", true)
                    .navigation();
        }
    }

    /**
     * Every match sends `mode` 2 together with the game url and check url. The second and third
     * titles add the `jyw` and `sscg` flags, and unknown titles do nothing.
     */
    @Override
    public void openGame(String title, String url, String check_url) {
        if ("天天背单词".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openGame")
                    .withInt("mode", 2)
                    .withString("url", url)
                    .withString("checkUrl", check_url)
                    .navigation();
        } else if ("记语文".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openGame")
                    .withInt("mode", 2)
                    .withString("url", url)
                    .withBoolean("jyw", true)
                    .withString("checkUrl", check_url)
                    .navigation();
        } else if ("口算大闯关".equals(title)) {
            ARouter.getInstance().build("/jalrorixGame/openGame")
                    .withInt("mode", 2)
                    .withString("url", url)
                    .withBoolean("sscg", true)
                    .withString("checkUrl", check_url)
                    .navigation();
        }
    }
    @Override
    public String getExtraInfo() {
        return null;
    }

    @Override
    public String getImPassword(String imPassword) {
        return null;
    }

    /**
     * Any status other than exactly "login" takes the logout branch.
     */
    @Override
    public void onLoginStatusChanged(BridgeMessage event) {
        if (event.status.equals("login")) {
            // An empty user id is stored as 0; a non-numeric one makes `parseLong` throw.
            PrefUtils.putLong(this, "user_id", TextUtils.isEmpty(event.userid) ? 0 : Long.parseLong(event.userid));
            // Registers the user id as the push alias, so pushes can target this user.
            PushHelper.setAlias(this, event.userid);
            PrefUtils.putString(this, "user_phone", event.phonenum);
            PrefUtils.putString(this, "sessionid", event.sessionid);
            PreferenceStore.saveUserAuth(this, event.userid, event.user_auth);
            PrefUtils.putHeadImage(this, event.userid, event.head_image);
            // The login event is posted only after every preference has been written, so
            // subscribers read the new values.
            EventBus.getDefault().post(new LoginStatusEvent(true));
        } else {
            // The user id is read after `clearLoginCache`. That value is then used as the key for
            // clearing the saved auth and head image below.
            AppUtils.logout(this, CommonUtils.getUserId(this));
            AppUtils.clearLoginCache(this);
            String userId = CommonUtils.getUserId(this);
            PushHelper.deleteAlias(this);
            // A user id of -1 marks the logged-out state; the login branch writes 0 only for an
            // empty id.
            PrefUtils.putLong(this, "user_id", -1);
            PrefUtils.putString(this, "user_phone", "");
            PrefUtils.putString(this, "sessionid", "");
            PreferenceStore.saveUserAuth(this, String.valueOf(userId), "");
            PrefUtils.putHeadImage(this, String.valueOf(userId), "");
            // Chat logout runs only if the chat client has a session. Its callbacks ignore the
            // outcome, and the chat logout event is posted right away without waiting for them.
            if (ChatClient.getInstance().isLoggedInBefore()) {//如果已经登录，需要退出登录
                ChatClient.getInstance().logout(true, new com.hyphenate.helpdesk.callback.Callback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError(int i, String s) {
                    }
                    @Override
                    public void onProgress(int i, String s) {
                    }
                });
                EventBus.getDefault().post(new ChatMessageEvent("JalrorixLogout"));
            }
            afterLogout();
            // The logged-out event is posted last, after all local state has been cleared.
            EventBus.getDefault().post(new LoginStatusEvent(false));
        }
    }

    private void afterLogout(){
    }

    @Override
    protected void onOpenIm(BridgeMessage event) {
    }

    @Override
    protected void onOpenImGroup(BridgeMessage event) {
    }

    @Override
    protected void onQuitImGroup(String data) {
    }

    /**
     * Copies the live-room fields from the bridge message into extras for the live playback
     * screen.
     */
    @Override
    protected void onOpenLive(BridgeMessage event) {
        Intent intent = new Intent(SimpleWebViewActivity.this, GenseeLiveActivity.class);
        intent.putExtra("domain", event.domain);
        intent.putExtra("nick_name", event.nick_name);
        intent.putExtra("watch_password", event.watch_password);
        intent.putExtra("room_number", event.room_number);
        intent.putExtra("service_type", event.service_type);
        intent.putExtra("customer_userid", event.customer_userid);
        intent.putExtra("live_id", event.live_id);
        intent.putExtra("live_model", event.live_model);
        // `traning_name` is added only when a mount point exists, so the extra can be missing.
        if (event.mount_point != null) {
            intent.putExtra("traning_name", event.mount_point.traning_name);
        }
        // The audio-mode image is passed under the key `cover_url`.
        intent.putExtra("cover_url", event.audio_model_img);
        startActivity(intent);
        // Passing 0, 0 turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * On-demand playback uses the keys `password` and `nickname`, while the live screen uses
     * `watch_password` and `nick_name`.
     */
    @Override
    protected void onOpenVodLive(BridgeMessage event) {
        Intent intent = new Intent(SimpleWebViewActivity.this, GenseeVodActivity.class);
        intent.putExtra("room_number",event.room_number);
        intent.putExtra("domain", event.domain);	        // 设置域名
        intent.putExtra("password", event.watch_password);	//设置密码
        intent.putExtra("nickname", event.nick_name);	    // 设置昵称
        if (event.mount_point != null) {
            intent.putExtra("traning_name", event.mount_point.traning_name);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the audio playback screen at a given position in the `vodlive` list, and adds share
     * texts when share data is present.
     */
    @Override
    protected void onOpenVodLiveByIndex(BridgeMessage event) {
        Intent intent = new Intent(SimpleWebViewActivity.this, AudioLiveActivity.class);
        intent.putExtra("room_number",event.room_number);
        intent.putExtra("domain", event.domain);	        // 设置域名
        intent.putExtra("password", event.watch_password);	//设置密码
        intent.putExtra("nickname", event.nick_name);	    // 设置昵称
        // The cast makes `putExtra` use the Serializable overload, so the list is passed as one
        // extra.
        intent.putExtra("vodlive", (Serializable) event.vodlive);
        intent.putExtra("index", event.index);
        BridgeMessage.WxShareInfo wx_share = event.wx_share;
        if (wx_share != null) {
            intent.putExtra("imgUrl", wx_share.url_image);
            intent.putExtra("lineLink", wx_share.url_link);
            intent.putExtra("descContent", wx_share.share_content);
            intent.putExtra("shareTitle", wx_share.share_title);
            intent.putExtra("shareTitle2", wx_share.share_friend);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * PDFs open in the in-app reader. Other files need the external viewer app: they download at
     * once on Wi-Fi and otherwise only after the user confirms. Any exception in here is printed
     * and swallowed.
     */
    @Override
    protected void onOpenFile(final BridgeMessage event) {
        // Saved so that the callbacks that run later can log analytics for this request.
        mountPoint = event.mount_point;
        final boolean hasWPS = CommonUtils.isAppInstalled(this, "cn.wps.moffice_eng");
        try {
            String videoUrl = null, videoName = null;
            // `videoinfo` is an optional JSON object with `url` and `name`; when it is absent,
            // both stay null.
            if (!TextUtils.isEmpty(event.videoinfo)) {
                JSONObject jsonObject = new JSONObject(event.videoinfo);
                videoUrl = jsonObject.getString("url");
                videoName = jsonObject.getString("name");
            }
            // Converts bytes to whole kilobytes with integer division, e.g. "2048000" gives 2000
            // and "1500" gives 1.
            final int size = Integer.parseInt(event.file_size) / 1024;
            final String url = event.file_url;
            // Uses the last path segment as the cache file name, e.g. a url ending "/docs/a.pdf"
            // gives "a.pdf". A url with no slash gives -1 + 1 = 0, so the whole url is used.
            String filename = url.substring(url.lastIndexOf("/") + 1);
            // Files are cached under the app's external cache directory, so a file already
            // downloaded is reused by name.
            final File target = new File(getExternalCacheDir(), filename);
            if (filename.endsWith(".pdf")) {
                if (target.exists()) {
                    if (event.mount_point != null) {
                        try {
                            // Starts the reading-time clock before the reader opens, so the close
                            // event in `onActivityResult` can measure against it.
                            pdfOpenTime = System.currentTimeMillis();
                            JSONObject json = new JSONObject();
                            json.put("article_title", event.mount_point.article_title);
                            json.put("article_ID", event.mount_point.article_ID);
                            json.put("module", event.mount_point.periodical_litle);
                            SensorsDataAPI.sharedInstance().track("OpenArticle", json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(this, PdfReaderActivity.class);
                    intent.putExtra("path", target.getAbsolutePath());
                    intent.putExtra("title", event.title);
                    intent.putExtra("video_url", videoUrl);
                    intent.putExtra("video_name", videoName);
                    // This path passes the video url and name; a PDF opened after download goes
                    // through `openGradeOrMyBook`, which doesn't.
                    startActivityForResult(intent, 1001);
                } else {
                    // A PDF that is not yet cached always asks first, even on Wi-Fi. The last
                    // argument differs from the app-market dialog below.
                    showDialog("当前文件大小为" + size + "KB,是否下载后观看？", "立即下载", "以后再说", true)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean confirmed) throws Exception {
                                    if (confirmed) {
                                        downloadAndOpen(url, target, event.title);
                                    }
                                }
                            });
                }
            } else {
                if (hasWPS) {
                    if (target.exists()) {
                        openGradeOrMyBook(target.getAbsolutePath(), event.title);
                    } else {
                        // Only on Wi-Fi is a missing file downloaded without asking.
                        if (NetworkUtils.isWifiConnected(this)) {
                            downloadAndOpen(url, target, event.title);
                        } else {
                            showDialog("当前文件大小为" + size + "KB,是否下载后观看？", "立即下载", "以后再说", true)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean confirmed) throws Exception {
                                            if (confirmed) {
                                                downloadAndOpen(url, target, event.title);
                                            }
                                        }
                                    });
                        }
                    }
                } else {
                    // Logs a click event before offering the app-market prompt for the missing
                    // viewer.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("article_title", event.mount_point.article_title);
                        json.put("article_ID", event.mount_point.article_ID);
                        json.put("module", event.mount_point.periodical_litle);
                        SensorsDataAPI.sharedInstance().track("clickArticle", json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDialog("您还没有下载WPS软件，是否前往应用市场下载？", "现在前往", "以后再说", false)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean confirmed) throws Exception {
                                    if (confirmed) {
                                        CommonUtils.openAppMarket(SimpleWebViewActivity.this, "cn.wps.moffice_eng");
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads to `target` and then opens it through `openGradeOrMyBook`. An empty url does
     * nothing and shows no progress.
     */
    private void downloadAndOpen(String url, final File target, final String title) {
        if (!TextUtils.isEmpty(url)) {
            AppUtils.downloadFile(this, url, target.getAbsolutePath(), new AppUtils.DownloadListener() {
                @Override
                public void onStart() {
                    showProgress("正在下载文件，请稍等...");
                }

                @Override
                public void onFinish() {
                    toast("您已取消下载");
                }

                @Override
                public void onProgress(long progress, long total) {
                    // Percent is computed in long before the cast, e.g. 512 of 2048 bytes gives
                    // 25.
                    updateProgress("正在下载文件，已完成 " + (int)(progress * 100 / total) + "%");
                }

                @Override
                public void onResult(boolean result) {
                    // The progress dialog is hidden before either outcome is handled.
                    hideProgress();
                    if (result) {
                        // Uses the saved field because this callback runs after `onOpenFile` has
                        // returned.
                        if (mountPoint != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("article_title", mountPoint.article_title);
                                json.put("article_ID", mountPoint.article_ID);
                                json.put("module", mountPoint.periodical_litle);
                                SensorsDataAPI.sharedInstance().track("downloadArticle", json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        openGradeOrMyBook(target.getAbsolutePath(), title);
                    } else {
                        toast("下载文件失败");
                    }
                }
            });
        }
    }

    /**
     * Returns true when an activity was started. PDFs go to the in-app reader and other files to
     * the external viewer, and both use request code 1001.
     */
    boolean openGradeOrMyBook(String filepath, String title) {
        boolean result = false;
        if (mountPoint != null) {
            try {
                // Resets the reading clock on every open, including re-opens of cached files.
                pdfOpenTime = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("article_title", mountPoint.article_title);
                json.put("article_ID", mountPoint.article_ID);
                json.put("module", mountPoint.periodical_litle);
                SensorsDataAPI.sharedInstance().track("OpenArticle", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The decision uses the path suffix only, so a PDF never needs the external viewer.
        if (filepath.endsWith(".pdf")) {
            Intent intent = new Intent(this, PdfReaderActivity.class);
            intent.putExtra("path", filepath);
            intent.putExtra("title", title);
            startActivityForResult(intent, 1001);
            return true;
        }
        // The Bundle carries read-only mode and the calling package to WPS.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "ReadOnly");
        //定义标记，表示由第三方启动的wps
        bundle.putString("ThirdPackage", getPackageName());
        intent.putExtras(bundle);
        // `FLAG_ACTIVITY_NEW_TASK` starts the external viewer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String wpsPacketName = "cn.wps.moffice_eng";
        String wpsActivityName = "cn.wps.moffice.documentmanager.PreStartActivity2";
        intent.setClassName(wpsPacketName, wpsActivityName);
        File mFile = new File(filepath); //要打开的文件
        // Returns false when the file is missing, without starting anything.
        if (!mFile.exists()) {
            Log.i("TAG", "AbsWebViewActivity openFile() : 文件为空或者不存在");
            return result;
        }
        try {
            // hands the file to WPS through a content uri with read/write grant
            FileProvider7.setIntentDataAndType(this, intent, "application/*", mFile, true);
            // `result` becomes true only after the launch succeeds; a thrown exception leaves it
            // false.
            startActivityForResult(intent, 1001);
            result = true;
        } catch (Exception e) {
            Log.i("TAG", "AbsWebViewActivity openFile() 打开wps异常：" + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Request code 1001 is shared by both viewers, so returning from either one logs the close
     * event.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (mountPoint != null) {
                // Milliseconds since the last open, e.g. opened at 1000000 and returned at 1180000
                // gives 180000.
                long readingTime = System.currentTimeMillis() - pdfOpenTime;
                try {
                    JSONObject json = new JSONObject();
                    json.put("article_title", mountPoint.article_title);
                    json.put("article_ID", mountPoint.article_ID);
                    json.put("module", mountPoint.periodical_litle);
                    json.put("reading_time", readingTime);
                    SensorsDataAPI.sharedInstance().track("CloseAricle", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The remaining bridge callbacks below are empty, so those page requests do nothing on this
     * screen.
     */
    @Override
    protected void onVideoDub(BridgeMessage event) {

    }

    @Override
    public void onFragmentEvent(AbsWebViewFragment fragment, BridgeMessage event) {
    }

    @Override
    public void onCustomEvent(BridgeMessage event) {

    }

    @Override
    protected void onCreateStoryShow(BridgeMessage event) {

    }

    @Override
    public void onPageReady() {

    }

    @Override
    protected void onCreateVideoShow(BridgeMessage event) {

    }

    @Override
    protected void onMyShowType(int mode) {


    }

    @Override
    protected void onVideoPicked(String filepath) {

    }

    @Override
    protected void onImagesSelected(ArrayList<ImageSelectorActivity.Result> results) {

    }

    @Override
    public void onJsMessage(String s) {

    }

    /**
     * Returns null, so this screen resolves no file path from a picker result.
     */
    @Override
    protected String getPathFromIntent(Intent data) {

        return null;
    }

    /**
     * Sends an empty string, not null, as the extra parameters.
     */
    @Override
    public String getExtraParams() {
        return "";
    }

    @Override
    protected void onReadBook(BridgeMessage event) {
    }

    @Override
    protected void onCreatePicBook(BridgeMessage event) {
    }

    @Override
    public void onPageExit() {

    }
}

/*
 * Keeps locally stored web page bundles and a cached server configuration up to date, running
 * first on a background thread and reporting progress through EventBus events. On each run it
 * first re-extracts bundled page archives from the assets, then posts device and page-version
 * parameters to the sysconfig endpoint. It stores the raw response and applies settings, downloads
 * referenced images, and applies the page add, update and delete lists, forced items before the
 * rest. It finishes with cache-size tracking and a possible silent app update. The static entry
 * points let other code read the stored config or run a one-off update check on the main thread.
 */
package com.valletix.jalrorix.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.valletix.jalrorix.common.api.ApiFactory;
import com.valletix.jalrorix.event.PageUpdateEvent;
import com.valletix.jalrorix.event.ProgressEvent;
import com.valletix.jalrorix.event.CleanCacheEvent;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.IniReader;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.umeng.analytics.AnalyticsConfig;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * 从服务器加载sysconfig
 */
public class SysConfigTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "SysConfigTask";
    /**
     * Content type of the JSON body posted in doInBackground.
     */
    static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Used for assets, preferences, files and broadcasts throughout, including from the download
     * listener.
     */
    private Context context;
    /**
     * Built in doInBackground before any page or image download; downloadPageZip and downloadImage
     * rely on it being set by then.
     */
    private OkHttpClient httpClient;
    /**
     * Holds the silent update download started by downloadUpdate so onCancelled can cancel it; it
     * stays null when no download was started.
     */
    private AsyncTask downloadTask;

    public SysConfigTask(Context context) {
        this.context = context;
    }

    /**
     * Adds one entry per subdirectory that holds a ver.ini, mapping the directory name to the
     * first SYSTEM/VERSION value. A missing or unreadable dir gives a null listing and adds
     * nothing. Called for the local dir and then the download dir into the same map, so a download
     * entry replaces a local one with the same name.
     */
    private static void readDirVersions(File dir, HashMap<String, String> appPages) {
        File[] listFiles = dir.listFiles();
        if (listFiles == null) {
            return;
        }
        int len = listFiles.length;
        for (int i = 0; i < len; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                File verFile = new File(file, "ver.ini");
                if (verFile.exists()) {
                    List<String> vers = new IniReader(verFile.getAbsolutePath()).getValues("SYSTEM", "VERSION");
                    if (vers != null && !vers.isEmpty()) {
                        String ver = vers.get(0);
                        appPages.put(file.getName(), ver);
                        Logger2.debug(TAG, "read dir[" + ver + "], " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Runs in a fixed order: an optional wipe of both page dirs, extraction of bundled pages, then
     * the one-time cache resource extraction. Any exception stops the remaining steps and is only
     * printed, and the stream is closed in the finally block.
     */
    private void checkLocalResource() {
        InputStream versionIniIs = null;
        try {
            Logger2.info(TAG, "checkLocalResource");
            versionIniIs = context.getAssets().open("version.ini");
            if (versionIniIs != null) {
                // Dev mode keeps its own marker key, so switching modes redoes the wipe for that
                // mode.
                String tag = CommonUtils.isDevMode(context) ? "page_res_version_dev" : "page_res_version";
                int pageResVer = PrefUtils.getInt(context, tag, 0);
                // The marker is stored only when both deletes succeed, so a partial delete is
                // retried on the next run.
                if (pageResVer < 15002) {
                    Logger2.debug(TAG, "delete download pages");
                    boolean localDeleted = FileUtils.deleteDir(FileUtils.getLocalPageDir(context));
                    boolean downloadDeleted = FileUtils.deleteDir(FileUtils.getDownloadPageDir(context));
                    if (localDeleted && downloadDeleted) {
                        PrefUtils.putInt(context, tag, 15002);
                    }
                }
                // In dev mode, bundled pages are not extracted, only the wipe and cache steps run.
                if (!CommonUtils.isDevMode(context)) {
                    Map<String, List<String>> map = new IniReader(versionIniIs).getSection("PAGE");
                    for (String page : map.keySet()) {
                        // Takes the first value for each page key; an empty value list throws, and
                        // the outer catch then skips the remaining pages and the cache step.
                        String ver = map.get(page).get(0);
                        // Only pages whose flag is set are extracted, so a page removed by
                        // deletePage is not restored from the assets.
                        boolean enable = PreferenceStore.getPageFlag(context, page);
                        Logger2.debug(TAG, "local page:" + page + ", " + ver + ", enabled=" + enable);
                        if (enable) {
                            File localdir = FileUtils.getLocalPageDir(context);
                            unzipPageResource(localdir, page, ver);
                        }
                    }
                }

                int cacheResVer = PrefUtils.getInt(context, "cache_res_version", 0);
                if (cacheResVer < 15002) {
                    Logger2.debug(TAG, "unzip cache res");
                    // Passes an empty version, so extraction runs unless an existing ver.ini holds
                    // an empty first VERSION value; the marker is written only on success.
                    boolean ok = unzipPageResource(FileUtils.getCacheResDir(context), "cache-res.example", "");
                    if (ok) {
                        PrefUtils.putInt(context, "cache_res_version", 15002);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (versionIniIs != null) {
                try {
                    versionIniIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true without work when the page dir's ver.ini already holds the wanted version. For
     * example, a ver.ini with VERSION 3 and a wanted version 4 leads to re-extraction. Otherwise
     * the asset page.zip is copied beside the dir, unzipped into android_tmp, and moved into
     * place. It returns the move result.
     */
    private boolean unzipPageResource(File localdir, String page, String ver) {
        File pagedir = new File(localdir, page);
        if (pagedir.exists()) {
            File verFile = new File(pagedir, "ver.ini");
            if (verFile.exists()) {
                IniReader iniReader = new IniReader(verFile.getAbsolutePath());
                List<String> tmpver = iniReader.getValues("SYSTEM", "VERSION");
                if (tmpver != null && !tmpver.isEmpty()) {
                    String realver = tmpver.get(0);
                    if (realver.equals(ver)) {
                        return true;
                    }
                    Logger2.debug(TAG, "unzip:" + realver + " -> " + ver);
                }
            }
        }

        // The archive is expected to contain a top-level folder named after the page, which ends
        // up as android_tmp/page.
        File tmpdir = new File(localdir, "android_tmp");
        File tmppagedir = new File(tmpdir, page);
        File pagezip = new File(localdir, page + ".zip");
        try {
            Logger2.debug(TAG, "unzip from assets: " + page);
            InputStream is = context.getAssets().open(page + ".zip");
            try {
                FileUtils.writeToFile(is, pagezip);
            } finally {
                is.close();
            }

            FileUtils.unzip(pagezip, tmpdir, false);
            pagezip.delete();
            // The old dir is removed only after the unzip succeeded, so a failed extraction leaves
            // the previous copy in place.
            if (pagedir.exists()) {
                FileUtils.deleteDir(pagedir);
            }
            return FileUtils.moveDir(tmppagedir, pagedir);
        } catch (Exception e) {
            e.printStackTrace();
            // Only the partly extracted temp folder is cleaned up; a leftover zip copy is not
            // removed.
            if (tmppagedir.exists()) {
                FileUtils.deleteDir(tmppagedir);
            }
        }
        return false;
    }

    /**
     * Returns null if any step throws, which both callers treat as failure. When allParams is
     * false the app_page map is left out; checkForUpdate uses that shorter form.
     */
    private static Map<String, Object> buildRequestParams(Context context, boolean allParams) {
        Map<String, Object> params;
        try {
            params = new HashMap<>();
            String channel = AnalyticsConfig.getChannel(context);
            if (!TextUtils.isEmpty(channel)) {
                params.put("channel", channel);
            }
            params.put("version", 15002);
            params.put("apilevel", Build.VERSION.SDK_INT);

            String province = PrefUtils.getString(context, "user_province", null);
            if (!TextUtils.isEmpty(province)) {
                params.put("province", province);
            }
            String city = PrefUtils.getString(context, "user_city", null);
            if (!TextUtils.isEmpty(city)) {
                params.put("city", city);
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();//屏幕宽度
            int height = wm.getDefaultDisplay().getHeight();//屏幕高度
            params.put("screen_width", width);
            params.put("screen_height", height);

            params.put("androidid", getAndroidId(context));
            params.put("imei", getImei(context));
            params.put("mac", getMacAddress(context));

            if (allParams) {
                HashMap<String, String> appPages = new HashMap<>();
                // The map is inserted before it is filled; the same instance is then populated, so
                // the serialized request carries the filled map.
                params.put("app_page", appPages);
                File[] dirs = {FileUtils.getLocalPageDir(context), FileUtils.getDownloadPageDir(context)};
                for (File dir : dirs) {
                    readDirVersions(dir, appPages);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            params = null;
        }
        return params;
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the empty string only when the lookup throws, for example on a permission denial;
     * otherwise it returns whatever the manager gives back.
     */
    static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Falls back to the empty string when the service, the connection info or the address is
     * unavailable.
     */
    static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Counts forced items over all three lists so processPages can report progress as index out of
     * total. For example, two forced new pages and one forced delete give 3.
     */
    private int countForceUpdates(SysConfig.AppPage app_page) {
        int count = 0;
        if (app_page.app_new != null) {
            for (SysConfig.PageItem page : app_page.app_new) {
                if (page.force) {
                    count++;
                }
            }
        }
        if (app_page.app_update != null) {
            for (SysConfig.PageItem page : app_page.app_update) {
                if (page.force) {
                    count++;
                }
            }
        }
        if (app_page.app_delete != null) {
            for (SysConfig.PageItem page : app_page.app_delete) {
                if (page.force) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Filters items by matching their force flag to the argument, so doInBackground calls this
     * once with true and once with false to handle forced items first. The index runs across all
     * three lists in order, so forced items report 1 to foceCount in each call. A cancel check
     * before each item stops the run at once.
     */
    private void processPages(SysConfig.AppPage app_page, boolean force, int foceCount) {
        int index = 0;
        if (app_page.app_new != null) {
            for (SysConfig.PageItem page : app_page.app_new) {
                if (isCancelled()) {
                    return;
                }
                if (page.force) {
                    index++;
                    EventBus.getDefault().post(new ProgressEvent(ProgressEvent.PROGRESS, index, foceCount));
                }
                if (page.force == force) {
                    updatePage(page);
                }
            }
        }
        if (app_page.app_update != null) {
            for (SysConfig.PageItem page : app_page.app_update) {
                if (isCancelled()) {
                    return;
                }
                if (page.force) {
                    index++;
                    EventBus.getDefault().post(new ProgressEvent(ProgressEvent.PROGRESS, index, foceCount));
                }
                if (page.force == force) {
                    updatePage(page);
                }
            }
        }
        if (app_page.app_delete != null) {
            for (SysConfig.PageItem page : app_page.app_delete) {
                if (isCancelled()) {
                    return;
                }
                if (page.force) {
                    index++;
                    EventBus.getDefault().post(new ProgressEvent(ProgressEvent.PROGRESS, index, foceCount));
                }
                if (page.force == force) {
                    deletePage(page);
                }
            }
        }
    }

    /**
     * Downloads into the download page dir. The tab refresh event for the known page names is
     * posted whether or not the download succeeded.
     */
    private void updatePage(SysConfig.PageItem page) {
        File localdir = FileUtils.getDownloadPageDir(context);
        boolean result = downloadPageZip(localdir, page.url, page.page);
        Logger2.debug(TAG, "update page: " + page.page + ", ver=" + page.version + ", result=" + result);
        // The four page names map to mainTabKeys entries 0, 1, 3 and 4.
        if ("appschool".equals(page.page)) {
            EventBus.getDefault().post(new PageUpdateEvent(AppUtils.mainTabKeys[0], null, 1));
        }
        if ("appouter".equals(page.page)) {
            EventBus.getDefault().post(new PageUpdateEvent(AppUtils.mainTabKeys[1], null, 1));
        }
        if ("appworld".equals(page.page)) {
            EventBus.getDefault().post(new PageUpdateEvent(AppUtils.mainTabKeys[3], null, 1));
        }
        if ("appuc".equals(page.page)) {
            EventBus.getDefault().post(new PageUpdateEvent(AppUtils.mainTabKeys[4], null, 1));
        }
    }

    /**
     * Removes the page from both the download and the local dir, then clears its flag so
     * checkLocalResource will not extract it from the assets again. The flag is cleared even if
     * neither dir existed.
     */
    private void deletePage(SysConfig.PageItem page) {
        Logger2.debug(TAG, "delete page: " + page.page);
        File localdir = FileUtils.getDownloadPageDir(context);
        File pagedir = new File(localdir, page.page);
        // The containment check keeps a page name such as "../x" from deleting a directory outside
        // the page root.
        if (isInsideDir(localdir, pagedir) && pagedir.exists()) {
            FileUtils.deleteDir(pagedir);
        }

        localdir = FileUtils.getLocalPageDir(context);
        pagedir = new File(localdir, page.page);
        if (isInsideDir(localdir, pagedir) && pagedir.exists()) {
            FileUtils.deleteDir(pagedir);
        }

        PreferenceStore.setPageFlag(context, page.page, false);
    }

    /**
     * Returns false on a failed download, a failed move or any exception. The page flag is set to
     * true only after the new dir is in place.
     */
    private boolean downloadPageZip(File localdir, String url, String page) {
        File pagedir = new File(localdir, page);
        File pagezip = new File(localdir, page + ".zip");

        File tmpdir = new File(localdir, "android_tmp");
        File tmppagedir = new File(tmpdir, page);

        // All three paths are checked because the page name comes from the server response; a name
        // resolving outside its root is rejected before anything is written.
        if (!isInsideDir(localdir, pagedir) || !isInsideDir(localdir, pagezip)
                || !isInsideDir(tmpdir, tmppagedir)) {
            Logger2.error(TAG, "invalid page name: " + page);
            return false;
        }

        try {
            boolean result = NetworkUtils.downloadFile(httpClient, url, pagezip);
            if (result) {
                // As in unzipPageResource, the archive must contain a folder named after the page
                // so that android_tmp/page exists for the move.
                FileUtils.unzip(pagezip, tmpdir, false);
                pagezip.delete();
                if (pagedir.exists()) {
                    FileUtils.deleteDir(pagedir);
                }
                if (!FileUtils.moveDir(tmppagedir, pagedir)) {
                    return false;
                }
                PreferenceStore.setPageFlag(context, page, true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (tmppagedir.exists()) {
                FileUtils.deleteDir(tmppagedir);
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The appended
     * separator keeps a sibling such as /pages2/x from matching /pages. A file equal to the dir
     * itself, for example a page name of ".", does not match. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Skips empty URLs and files already present in the cache, so each image is fetched at most
     * once. A failed download is not retried here.
     */
    private void downloadImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            File file = FileUtils.getCacheFile(context, url);
            if (!file.exists()) {
                Logger2.debug(TAG, "downloadImg:" + url);
                NetworkUtils.downloadFile(httpClient, url, file);
            }
        }
    }

    /**
     * Dev and normal modes use separate files, so a config fetched in one mode is not read in the
     * other.
     */
    private static File getSysConfigFile(Context context) {
        return new File(context.getFilesDir(), CommonUtils.isDevMode(context) ? "dev_sysconfig_file_15002" : "sysconfig_file_15002");
    }

    /**
     * Returns null when no config has been stored yet; parse failures are left to
     * CommonUtils.readJsonFile.
     */
    public static SysConfig readSysConfig(Context context) {
        File file = getSysConfigFile(context);
        if (file.exists()) {
            return CommonUtils.readJsonFile(file, SysConfig.class);
        } else {
            return null;
        }
    }

    /**
     * Sends the short parameter set and then switches to the main thread for the result, so toasts
     * and the broadcast run there. Every outcome without an available update ends in a toast.
     */
    public static void checkForUpdate(final Context context) {
        boolean isNetworkConnected = NetworkUtils.isNetworkAvailable(context);
        if (!isNetworkConnected) {
            CommonUtils.showToast(context, "当前无网络");
        } else {
            Map<String, Object> params = buildRequestParams(context, false);
            if (params == null) {
                CommonUtils.showToast(context, "检测更新失败");
            } else {
                ApiFactory.createDefault(context).getSysConfig(AppUtils.getBaseUrl(context) + "/app/sysconfig", params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SysConfig>() {

                            @Override
                            public void onSubscribe(@NonNull Disposable disposable) {

                            }

                            @Override
                            public void onNext(@NonNull SysConfig sysConfig) {
                                handleSysConfig(sysConfig);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                e.printStackTrace();
                                CommonUtils.showToast(context, "未检测到更新");
                            }

                            @Override
                            public void onComplete() {

                            }

                            // Stores the config re-serialized by Gson, unlike doInBackground,
                            // which writes the raw response text. When an update exists it
                            // broadcasts the show-update action and returns before the toast.
                            public void handleSysConfig(@NonNull SysConfig sysConfig) {
                                // A null config skips storing and falls through to the no-update
                                // toast.
                                if (sysConfig != null) {
                                    try {
                                        File file = getSysConfigFile(context);
                                        Gson gson = new Gson();
                                        FileUtils.writeString(gson.toJson(sysConfig), file, "utf-8");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    boolean has_update = sysConfig.update_info != null && sysConfig.update_info.has_update;
                                    boolean silent = sysConfig.update_info != null && sysConfig.update_info.silent;
                                    // The silent flag is stored even when there is no update,
                                    // which resets it to false.
                                    PrefUtils.putBoolean(context, "pref_silent_update", silent);
                                    if (has_update) {
                                        Intent intent = new Intent("com.valletix.jalrorix.ACTION_SHOW_UPDATE");
                                        context.sendBroadcast(intent);
                                        return;
                                    }
                                }
                                CommonUtils.showToast(context, "未检测到更新");
                            }
                        });
            }
        }
    }

    @Override
    protected void onPreExecute() {
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.START));
    }

    /**
     * Local resources are checked before the network check, so bundled pages are set up even
     * offline. Only a successful response that parses to a config is stored and acted on. All
     * exceptions from the request onward are printed and end the run normally.
     */
    @Override
    protected Void doInBackground(Void... params) {
        checkLocalResource();
        boolean isNetworkConnected = NetworkUtils.isNetworkAvailable(context);
        if (!isNetworkConnected) {
            Logger2.error(TAG, "[checkSysConfig]no network");
        } else {
            Logger2.info(TAG, "[checkSysConfig] request sysConfig");
            Map<String, Object> map = buildRequestParams(context, true);
            if (map == null) {
                Logger2.error(TAG, "[checkSysConfig] build params failed");
                return null;
            }
            Gson gson = new Gson();
            String json = gson.toJson(map);
            RequestBody body = RequestBody.create(JSON_TYPE, json);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .post(body)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(AppUtils.getBaseUrl(context) + "/app/sysconfig")
                    .build();

            try {
                // A new client is built on every run, with a 5 s connect timeout and 10 s read and
                // write timeouts.
                httpClient = HttpClientHolder.newClientBuilder().connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .readTimeout(10000, TimeUnit.MILLISECONDS)
                        .writeTimeout(10000, TimeUnit.MILLISECONDS)
                        .build();
                okhttp3.Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is decoded as UTF-8 once, and the same text is both parsed and
                    // stored, so the stored file matches what was parsed.
                    String res = new String(response.body().bytes(), "utf-8");
                    SysConfig sysConfig = CommonUtils.parseJson(res, SysConfig.class);
                    if (sysConfig == null) {
                        Logger2.error(TAG, "[checkSysConfig] error response");
                    } else {
                        Logger2.info(TAG, "[checkSysConfig] response success");
                        File file = getSysConfigFile(context);
                        FileUtils.writeString(res, file, "utf-8");

                        if (sysConfig.domain_https != null) {
                            // The HTTPS domain list is replaced only when the response carries
                            // one; an absent field keeps the previous list.
                            HttpClientHolder.getInstance().setHttpsDomains(sysConfig.domain_https);
                        }
                        // Null values are stored as empty strings, so readers never get a null
                        // back from these keys.
                        PrefUtils.putString(context, "theme_color", sysConfig.theme_color == null ? "" : sysConfig.theme_color);
                        PrefUtils.putString(context, "engine_type", sysConfig.enginetype == null ? "" : sysConfig.enginetype);

                        CommonUtils.saveHttpDns(context, sysConfig.httpdns);

                        boolean has_update = sysConfig.update_info != null && sysConfig.update_info.has_update;
                        boolean silent = sysConfig.update_info != null && sysConfig.update_info.silent;
                        PrefUtils.putBoolean(context, "pref_silent_update", silent);
                        // DONE is posted once settings are saved, before the image, page and
                        // update downloads that follow.
                        if (!isCancelled()) {
                            EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
                        }

                        if (sysConfig.ads != null) {
                            for (SysConfig.Ad ad : sysConfig.ads) {
                                downloadImage(ad.img);
                            }
                        }
                        if (sysConfig.theme != null) {
                            for (SysConfig.Theme theme : sysConfig.theme) {
                                downloadImage(theme.theme_bg);
                                if (theme.tabs == null) {
                                    continue;
                                }
                                for (SysConfig.ThemeTab tab : theme.tabs) {
                                    downloadImage(tab.normal_icon);
                                    downloadImage(tab.select_icon);
                                    downloadImage(tab.back_icon);
                                    downloadImage(tab.select_back_icon);
                                }
                            }
                        }

                        // Forced items run first so they finish before the optional ones; both
                        // passes share the same forced total for progress.
                        if (sysConfig.app_page != null) {
                            int foceCount = countForceUpdates(sysConfig.app_page);
                            processPages(sysConfig.app_page, true, foceCount);
                            processPages(sysConfig.app_page, false, foceCount);
                        }

                        if (sysConfig.safety_check != null && sysConfig.check_open) {
                            MainService.startCheckNet(context, false);
                        }

                        // Runs after the downloads above, so the recorded size includes any newly
                        // cached images.
                        cleanCacheIfNeeded();

                        // A silent update is fetched only on Wi-Fi.
                        if (has_update && silent && NetworkUtils.isWifiConnected(context)) {
                            downloadUpdate(sysConfig.update_info.diff_url);
                        }
                    }
                }

                if (response.body() != null) {
                    response.body().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
        // Also posted after a run that already posted DONE, and after runs that failed or had no
        // network.
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
    }

    @Override
    protected void onCancelled() {
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * If the target file already exists, the silent flag is cleared and no broadcast is sent.
     * Otherwise the download runs asynchronously, and only a successful result sends the
     * show-update broadcast.
     */
    private void downloadUpdate(final String url) {
        final File destfile = UpdateDialogActivity.getDownloadFile(url);
        if (destfile.exists()) {
            PrefUtils.putBoolean(context, "pref_silent_update", false);
            return;
        }

        downloadTask = AppUtils.downloadFile(context, url, destfile.getAbsolutePath(), new AppUtils.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(long cur, long max) {

            }

            @Override
            public void onResult(boolean result) {
                if (result) {
                    Intent intent = new Intent("com.valletix.jalrorix.ACTION_SHOW_UPDATE");
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * The first run reads -1, so it never triggers a clean and only records the current size.
     * Later runs compare against the size stored by the previous run, and every run overwrites it.
     */
    private void cleanCacheIfNeeded() {
        long oldsize = PrefUtils.getLong(context, "cache_size", -1L);
        long newsize = FileUtils.getDirSize(context.getCacheDir());
        if (shouldCleanCache(oldsize, newsize)) {
            Logger2.debug(TAG, "should clean webview cache");
            EventBus.getDefault().post(new CleanCacheEvent());
        }
        Logger2.debug(TAG, "current cache size:" + newsize);
        PrefUtils.putLong(context, "cache_size", newsize);
    }

    // Below 300MB the retained-size threshold grows linearly from 90% to 99%
    private boolean shouldCleanCache(long oldsize, long newsize) {
        // The clean triggers only when the cache shrank, and more than a threshold share of its
        // content was lost.
        if (newsize >= oldsize) {
            return false;
        }
        // Also keeps the divisions below away from a zero or negative old size.
        if (oldsize <= 0) {
            return false;
        }
        if (oldsize < 300 * 1024 * 1024) {
            // Integer division makes the threshold step from 90 to 98. For example, an old size of
            // 150 MB gives 9*150/300 = 4, so the threshold is 94. A new size of 140 MB gives
            // 100*140/150 = 93, which is below 94, so a clean event is posted.
            return 100 * newsize / oldsize < 90 + 9 * oldsize / (300 * 1024 * 1024);
        } else {
            return 100 * newsize / oldsize < 99;
        }
    }
}

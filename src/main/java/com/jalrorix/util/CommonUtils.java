package com.jalrorix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.exoplayer.lib.FormatUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.util.http.HttpClientHolder;
import com.meituan.android.walle.WalleChannelReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by every module: JSON, urls, times and sizes as text, the login state kept
 * in the prefs, toasts, installed apps and the device.
 */
public class CommonUtils {

    /** The format of the times the server sends and of the times the app records. */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Gson GSON = new Gson();

    /** The object that the JSON text stands for, or null when the text is empty or no such object. */
    public static <T> T parseJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reads a UTF-8 JSON file; null when it can't be read or parsed. */
    public static <T> T readJsonFile(File file, Class<T> clazz) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return parseJson(FileUtils.readString(in, "utf-8"), clazz);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The full address of a url the server sent: "//host/x" gets "http:", "/x" gets the server's
     * address ({@link HttpClientHolder#getBaseUrl()}); other urls stay as they are.
     */
    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.startsWith("/")) {
            return HttpClientHolder.getInstance().getBaseUrl() + url;
        }
        return url;
    }

    /** Milliseconds of a {@link #TIME_FORMAT} time, or of a number of seconds or milliseconds; 0 when unreadable. */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        time = time.trim();
        if (time.matches("\\d+")) {
            long value = Long.parseLong(time);
            // ten digits are seconds, thirteen are milliseconds
            return value < 100000000000L ? value * 1000 : value;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Now, as {@link #TIME_FORMAT}. */
    public static String getCurrentTime() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /** A play position in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int millis) {
        return FormatUtil.formatTime(millis);
    }

    /** A time of day as "HH:mm". */
    public static String formatTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** A size in bytes as "512B", "1.50K", "20.30M" or "1.20G". */
    public static String formatSize(long size) {
        return FormatUtil.formatSize(size);
    }

    /** A count as shown under a post: as is below ten thousand, else "1.2万". */
    public static String formatCount(Context context, int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return String.format(Locale.US, "%.1f万", count / 10000f);
    }

    public static void showToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    /** Whether a user is logged in: the login stores the user's id under "user_id", a logout -1. */
    public static boolean isLogin(Context context) {
        return PrefUtils.getLong(context, "user_id", -1) > 0;
    }

    /** The logged in user's id, or "0" when nobody is logged in. */
    public static String getUserId(Context context) {
        long id = PrefUtils.getLong(context, "user_id", -1);
        return id > 0 ? String.valueOf(id) : "0";
    }

    /** The session token of the logged in user, "" when there is none. */
    public static String getUserToken(Context context) {
        return PrefUtils.getString(context, "sessionid", "");
    }

    /** Whether the app talks to the test environment (switched in the settings). */
    public static boolean isDevMode(Context context) {
        return PrefUtils.getBoolean(context, "is_dev_env", false);
    }

    /** Keeps the host-to-address table the server sends, as JSON under "httpdns". */
    public static void saveHttpDns(Context context, Object httpDns) {
        PrefUtils.putString(context, "httpdns", httpDns == null ? "" : GSON.toJson(httpDns));
    }

    /** Whether the guide was not yet shown for this version of the app. */
    public static boolean shouldShowGuide(Context context) {
        return PrefUtils.getInt(context, "guide_version", 0) < getVersionCode(context);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dpToPx(context, 24);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts an installed app; false when it has no launcher screen. */
    public static boolean openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Opens this app's page in the app market. */
    public static void openAppMarket(Context context) {
        openAppMarket(context, context.getPackageName());
    }

    /** Opens an app's page in the app market; a toast when no market is installed. */
    public static void openAppMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "没有找到应用市场");
        }
    }

    /** Hands an APK file to the system installer. */
    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
            showToast(context, "无法安装");
        }
    }

    /** The device's id: its Android id, else the app's own id for this install. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = new UuidHelper(context).getUuid().toString();
        }
        return id;
    }

    /**
     * The device as JSON for the service chat: "hardware" (brand, model, resolution, storage,
     * memory), "app_env" (cache_size, app_version, app_version_code, app_channel) and "sys_env"
     * (os_name, os_version, network).
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        JsonObject hardware = new JsonObject();
        hardware.addProperty("brand", Build.BRAND);
        hardware.addProperty("model", Build.MODEL);
        hardware.addProperty("resolution", dm.widthPixels + "x" + dm.heightPixels);
        File storage = Environment.getExternalStorageDirectory();
        hardware.addProperty("storage", formatSize(storage.getFreeSpace()) + "/" + formatSize(storage.getTotalSpace()));
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
        }
        hardware.addProperty("memory", formatSize(memoryInfo.availMem) + "/" + formatSize(memoryInfo.totalMem));

        JsonObject appEnv = new JsonObject();
        appEnv.addProperty("cache_size", formatSize(FileUtils.getDirSize(context.getCacheDir())));
        appEnv.addProperty("app_version", getVersionName(context));
        appEnv.addProperty("app_version_code", getVersionCode(context));
        appEnv.addProperty("app_channel", WalleChannelReader.getChannel(context, ""));

        JsonObject sysEnv = new JsonObject();
        sysEnv.addProperty("os_name", "Android");
        sysEnv.addProperty("os_version", Build.VERSION.RELEASE);
        sysEnv.addProperty("network", NetworkUtils.getNetworkType(context));

        JsonObject info = new JsonObject();
        info.add("hardware", hardware);
        info.add("app_env", appEnv);
        info.add("sys_env", sysEnv);
        return info.toString();
    }
}

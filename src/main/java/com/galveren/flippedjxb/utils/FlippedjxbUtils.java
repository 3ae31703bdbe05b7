/*
 * Unrelated Android helpers for UI and device details. They share no state except lastClickTime,
 * the time of the last isFastDoubleClick call. That field is global to the process, so guarded
 * clicks anywhere in the app are compared against each other.
 */
package com.galveren.flippedjxb.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

/**
 * SDK 界面与设备的小工具。
 */
public class FlippedjxbUtils {

    private static final long DOUBLE_CLICK_INTERVAL = 800;
    private static long lastClickTime;

    /**
     * 显示提示并返回它。
     */
    public static Toast showToast(Context context, String message, int duration) {
        // The application context keeps the toast from holding a reference to the activity passed
        // in.
        Toast toast = Toast.makeText(context.getApplicationContext(), message, duration);
        toast.show();
        return toast;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 200 running services are examined, so a service beyond that count reads
        // as not running.
        List<ActivityManager.RunningServiceInfo> services = manager == null ? null : manager.getRunningServices(200);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return 设备标识：ANDROID_ID，取不到时为本应用首次生成并保存的随机 UUID
     */
    public static String getUUID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored UUID.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences preferences = context.getSharedPreferences("flippedjxb_device", Context.MODE_PRIVATE);
        id = preferences.getString("uuid", null);
        // The UUID is made once and saved with apply(), which updates the in-memory preferences at
        // once, so later calls return the same value even before the write reaches disk.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", id).apply();
        }
        return id;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * @return 距上次点击不到 800 毫秒时为 true
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // The first call compares against 0 and returns false. Every call, fast or not, resets the
        // reference time, so steady taps 700 ms apart all count as fast. synchronized keeps the
        // read and the update together across threads.
        boolean fast = now - lastClickTime < DOUBLE_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}

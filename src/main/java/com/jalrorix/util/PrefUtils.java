package com.jalrorix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default shared preferences. Writes are committed at once, so a value
 * is on disk before the caller goes on.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /** The page a book was left at, 0 when it was never opened. */
    public static int getLastPage(Context context, String bookId) {
        return getInt(context, "last_page_" + bookId, 0);
    }

    public static void saveLastPage(Context context, String bookId, int page) {
        putInt(context, "last_page_" + bookId, page);
    }

    /** Keeps the head image url of a user under that user's id. */
    public static void putHeadImage(Context context, String userId, String url) {
        putString(context, "head_image_" + userId, url);
    }

    /** Removes every value. */
    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}

package com.valletix.jalrorix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own small store beside the common prefs: notification counts, page package flags,
 * push switches, the signed-in user's auth and the book access tokens (per book, service type and
 * user token) with the server's refusal message for each.
 */
public class PreferenceStore {
    private static final String NAME = "jalrorix_store";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getNotifyCount(Context context, int notifyId) {
        return prefs(context).getInt("notify_count_" + notifyId, 0);
    }

    public static void setNotifyCount(Context context, int notifyId, int count) {
        prefs(context).edit().putInt("notify_count_" + notifyId, count).apply();
    }

    /** A page package shipped in the assets is in use until the server deletes it. */
    public static boolean getPageFlag(Context context, String page) {
        return prefs(context).getBoolean("page_flag_" + page, true);
    }

    public static void setPageFlag(Context context, String page, boolean enabled) {
        prefs(context).edit().putBoolean("page_flag_" + page, enabled).apply();
    }


    public static void setPushEnabled(Context context, String pushId, boolean enabled) {
        prefs(context).edit().putBoolean("push_enabled_" + pushId, enabled).apply();
    }


    public static void saveUserAuth(Context context, String userId, String auth) {
        prefs(context).edit().putString("user_auth_" + userId, auth).apply();
    }

    private static String tokenKey(String objectId, String type, String userToken) {
        return objectId + "_" + type + "_" + userToken;
    }

    public static String getAccessToken(Context context, String objectId, String type, String userToken) {
        return prefs(context).getString("access_token_" + tokenKey(objectId, type, userToken), null);
    }

    public static void setAccessToken(Context context, String objectId, String type, String userToken, String token) {
        prefs(context).edit().putString("access_token_" + tokenKey(objectId, type, userToken), token).apply();
    }

    public static String getAccessTokenError(Context context, String objectId, String type, String userToken) {
        return prefs(context).getString("access_error_" + tokenKey(objectId, type, userToken), null);
    }

    public static void setAccessTokenError(Context context, String objectId, String type, String userToken, String error) {
        prefs(context).edit().putString("access_error_" + tokenKey(objectId, type, userToken), error).apply();
    }
}

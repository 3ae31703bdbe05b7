/*
 * Writes library errors to Android's log under one fixed tag.
 */
package com.iss.access.util;

import android.util.Log;

/**
 * 库内日志。
 */
public class L {

    private static final String TAG = "access";

    public static void e(String message, Throwable tr) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(message), tr);
    }
}

/*
 * Stand-in for the live-class SDK's logger (com.gensee.utils): writes to the Android log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

package com.galveren.ienglish.speech.util;

import android.util.Log;

/**
 * Debug log of the speech screens.
 */
public class LogUtil {

    public static void log(String msg) {
        Log.d("ienglish.speech", String.valueOf(msg));
    }
}

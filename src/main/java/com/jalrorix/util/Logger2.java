/*
 * Sends messages to the Android log at five levels; the forms without a tag use TAG, and every
 * call goes through println, which puts TAG in place of a null tag and the text "null" in place of
 * a null message.
 */
package com.jalrorix.util;

import android.util.Log;

/**
 * The app's log: each level takes a message, or a tag and a message (the tag defaults to
 * "Logger2").
 */
public class Logger2 {

    public static final String TAG = "Logger2";

    /**
     * Verbose has only the untagged form, so verbose messages always carry TAG.
     */
    public static void verbose(String msg) {
        println(Log.VERBOSE, TAG, msg);
    }

    public static void debug(String msg) {
        println(Log.DEBUG, TAG, msg);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void info(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void warn(String msg) {
        println(Log.WARN, TAG, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void error(String msg) {
        println(Log.ERROR, TAG, msg);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    /**
     * Nulls are replaced here so that no caller's null tag or message reaches Log.println.
     */
    private static void println(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, msg == null ? "null" : msg);
    }
}

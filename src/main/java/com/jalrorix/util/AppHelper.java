package com.jalrorix.util;

import android.content.Context;

/**
 * Holds the application context while a component that serves the whole app is running, for the
 * helpers that are called without a context.
 */
public class AppHelper {

    private static Context appContext;

    public static void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void detach() {
        appContext = null;
    }

    /** The attached application context, or null. */
    public static Context getContext() {
        return appContext;
    }
}

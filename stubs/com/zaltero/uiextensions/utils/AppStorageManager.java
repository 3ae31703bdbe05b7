/*
 * Stand-in for the PDF library's storage helper (com.zaltero.uiextensions.utils): where the UI
 * extensions keep their caches.
 */
package com.zaltero.uiextensions.utils;

import android.content.Context;

public class AppStorageManager {
    private static AppStorageManager instance;
    private final Context context;

    private AppStorageManager(Context context) {
        this.context = context;
    }

    /** The manager for context (a new one when the context changed, as between app runs). */
    public static synchronized AppStorageManager getInstance(Context context) {
        if (instance == null || instance.context != context) instance = new AppStorageManager(context);
        return instance;
    }

    /** The app's cache folder. */
    public String getCacheDir() {
        return context.getCacheDir().getPath();
    }
}

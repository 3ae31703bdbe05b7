/*
 * Stand-in for the PDF library's display helper (com.zaltero.uiextensions.utils): screen size,
 * tablet check and dp conversion from the device's display metrics.
 */
package com.zaltero.uiextensions.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppDisplay {
    private static AppDisplay instance;
    private final Context context;

    private AppDisplay(Context context) {
        this.context = context;
    }

    /** The helper for context (a new one when the context changed, as between app runs). */
    public static synchronized AppDisplay getInstance(Context context) {
        if (instance == null || instance.context != context) instance = new AppDisplay(context);
        return instance;
    }

    /** A tablet: the smallest screen side is at least 600 dp. */
    public boolean isPad() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public int dp2px(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private DisplayMetrics rawMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public int getRawScreenWidth() {
        return rawMetrics().widthPixels;
    }

    public int getRawScreenHeight() {
        return rawMetrics().heightPixels;
    }
}

package com.jalrorix.util;

import android.view.View;

/**
 * Fades views in and out.
 */
public class ViewAnimUtils {

    private static final long DEFAULT_DURATION = 200;

    public static void showView(View view) {
        showView(view, DEFAULT_DURATION);
    }

    /** Makes the view visible and fades it in. */
    public static void showView(final View view, long duration) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(duration).setListener(null).start();
    }

    /** Fades the view out, then hides it. */
    public static void hideView(final View view, long duration) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }).start();
    }
}

package com.jalrorix.util;

import android.app.Activity;
import android.view.View;

/**
 * Keeps a screen full-screen: hides the status bar and the navigation bar, which come back for a
 * moment on a swipe from the edge. {@link #refresh()} applies it again, after the window got focus
 * back or a dialog was closed.
 */
public class ScreenHelper {

    /** Bit of the bars argument: the status bar. */
    public static final int STATUS_BAR = 1;
    /** Bit of the bars argument: the navigation bar. */
    public static final int NAVIGATION_BAR = 2;

    private final Activity activity;
    private final int flags;

    /**
     * @param hideBars the bars to hide ({@link #STATUS_BAR}, {@link #NAVIGATION_BAR})
     * @param layoutBars the bars the content is laid out under, so it doesn't jump when they show
     */
    public ScreenHelper(Activity activity, int hideBars, int layoutBars) {
        this.activity = activity;
        int f = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if ((hideBars & STATUS_BAR) != 0) f |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((hideBars & NAVIGATION_BAR) != 0) f |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if ((layoutBars & STATUS_BAR) != 0) f |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if ((layoutBars & NAVIGATION_BAR) != 0) f |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags = f;
    }

    public void refresh() {
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}

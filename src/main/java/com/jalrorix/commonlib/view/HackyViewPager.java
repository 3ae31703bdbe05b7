package com.jalrorix.commonlib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable pages: it survives the pointer-index errors that pinch gestures on a
 * zoomed page cause, and can be locked so that swipes don't change the page.
 */
public class HackyViewPager extends ViewPager {

    private boolean locked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Locked, swipes don't change the page (setCurrentItem still does). */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The opposite of {@link #setLocked(boolean)}: whether swipes change the page. */
    public void setScrollble(boolean scrollable) {
        this.locked = !scrollable;
    }
}

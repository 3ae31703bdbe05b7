/*
 * Holds two children in one FrameLayout: a behind container for the menu, hidden until shown, and
 * the content view added after it so it draws on top. showMenu() and showContent() flip
 * menuShowing, the menu's visibility and the content's horizontal shift. Touch handling and
 * dispatchDraw read the same menuShowing, mode and behindWidth to decide which taps close the menu
 * and where the shadow falls. setMode and setBehindWidth resize and align the behind container
 * through updateBehind.
 */
package com.galveren.ienglish.speech.view.slidingMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A screen with a menu behind its content: when the menu shows, the content moves aside by the
 * menu's width (to the left for a RIGHT menu) with a shadow at its edge, and a tap on what is
 * left of the content puts it back. With TOUCHMODE_NONE the content can't be dragged open; the
 * menu opens only through toggle().
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /**
     * Created once in the constructor; setMenu only swaps its child.
     */
    private final FrameLayout behind;
    private View above;
    private int mode = LEFT;
    /**
     * Zero until set. At zero the menu fills the whole width and the content doesn't move when the
     * menu shows.
     */
    private int behindWidth;
    private Drawable shadow;
    private int shadowWidth;
    private boolean fadeEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public void setContent(View view) {
        // Only one content view is kept; it is added after behind, so it stays drawn over the
        // menu.
        if (above != null) {
            removeView(above);
        }
        above = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateBehind();
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        updateBehind();
    }

    public void setShadowDrawable(int resId) {
        shadow = ContextCompat.getDrawable(getContext(), resId);
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        if (above != null) {
            // A RIGHT menu moves the content left by the menu's width to uncover the menu on the
            // right. With behindWidth 300, the content's left edge goes to -300.
            above.setTranslationX(mode == RIGHT ? -behindWidth : behindWidth);
            if (fadeEnabled) {
                behind.setAlpha(1f);
            }
        }
        invalidate();
    }

    public void showContent() {
        menuShowing = false;
        behind.setVisibility(GONE);
        if (above != null) {
            above.setTranslationX(0);
        }
        invalidate();
    }

    private void updateBehind() {
        // A positive width pins the menu to the side given by mode; zero or less lets it fill the
        // screen.
        LayoutParams params = new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                mode == RIGHT ? Gravity.END : Gravity.START);
        behind.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu shows, a touch over the uncovered content is taken from the children so
        // onTouchEvent can close the menu. Touches over the menu still reach it.
        return menuShowing && overContent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (menuShowing && overContent(ev)) {
            // Every event of such a touch is consumed, but the menu closes only when the finger
            // lifts.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                showContent();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean overContent(MotionEvent ev) {
        // x is in this layout's coordinates. With width 1080 and behindWidth 300, a RIGHT menu
        // counts x < 780 as content, and a LEFT menu counts x > 300.
        return mode == RIGHT ? ev.getX() < getWidth() - behindWidth : ev.getX() > behindWidth;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadow != null && shadowWidth > 0) {
            // The shadow lies on the menu side of the content's edge. For a LEFT menu of 300 with
            // shadowWidth 20 it spans x 280 to 300. It is drawn after the children, so it lies
            // over them.
            int edge = mode == RIGHT ? getWidth() - behindWidth : behindWidth;
            if (mode == RIGHT) {
                shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            } else {
                shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            }
            shadow.draw(canvas);
        }
    }
}

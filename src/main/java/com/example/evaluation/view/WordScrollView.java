package com.example.evaluation.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The row of a sentence's scored words. It scrolls sideways inside the sentence card, which itself
 * pages sideways, so it keeps the touch while it can still scroll in the finger's direction.
 */
public class WordScrollView extends RecyclerView {

    private float downX;

    public WordScrollView(Context context) {
        this(context, null);
    }

    public WordScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int direction = ev.getX() < downX ? 1 : -1;
            getParent().requestDisallowInterceptTouchEvent(canScrollHorizontally(direction));
        }
        return super.dispatchTouchEvent(ev);
    }
}

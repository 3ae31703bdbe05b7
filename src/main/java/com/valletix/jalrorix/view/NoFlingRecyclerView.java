/*
 * RecyclerView whose flings never start, so scrolling stops when the finger lifts instead of
 * carrying on with momentum.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** 禁止 fling。
 */
public class NoFlingRecyclerView extends RecyclerView {
    public NoFlingRecyclerView(Context context) {
        super(context);
    }

    public NoFlingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoFlingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false without calling super skips the fling and tells the caller it was not
     * handled.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        return false;
    }
}

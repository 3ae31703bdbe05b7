/*
 * Caps fling speed on both axes to 8000 pixels per second in either direction before RecyclerView
 * starts the fling, so fast swipes travel a bounded distance.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SpeedRecyclerView extends RecyclerView {
    public SpeedRecyclerView(Context context) {
        super(context);
    }

    public SpeedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = clampVelocity(velocityX);
        velocityY = clampVelocity(velocityY);
        return super.fling(velocityX, velocityY);
    }

    private int clampVelocity(int velocity) {
        // Keeps the sign and caps the size, e.g. 12000 becomes 8000, -9500 becomes -8000, and 3000
        // or 0 pass through unchanged.
        return velocity > 0 ? Math.min(velocity, 8000) : Math.max(velocity, -8000);
    }
}

/*
 * Covers its whole area with translucent black except inside path, leaving a clear cut-out over
 * whatever lies behind. path starts empty, so the entire view is dimmed until it gets contours.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {
    Paint paint;
    Path path;

    public FocusView(Context context) {
        super(context);
        initPaint(context);
    }

    public FocusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public FocusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // DIFFERENCE removes the path's area from the clip, so the dimming rectangle below skips
        // the cut-out.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        // ARGB with alpha 0xA0, which is 160 of 255, so the overlay is roughly 63% opaque black.
        paint.setColor(0xA0000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}

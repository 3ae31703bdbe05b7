/*
 * Draws a clockwise arc from twelve o'clock whose sweep grows with the time since start(),
 * redrawing about every 40 ms until the ring is full. Progress is worked out from the uptime clock
 * on each draw rather than stored, so start() and reset() only set the clock and duration and ask
 * for a redraw.
 */
package com.galveren.ienglish.speech.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring over the button's background that fills in the given number of seconds (a recording's
 * or a sound's length) and then stays full until reset.
 */
public class CircleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private long startTime;
    private long duration;
    private boolean running;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#037BFF"));
    }

    public void start(int seconds) {
        // Values under 1 are raised to 1, so duration is never zero after start(); start(0) fills
        // in 1000 ms.
        duration = Math.max(1, seconds) * 1000L;
        startTime = SystemClock.uptimeMillis();
        running = true;
        invalidate();
    }

    public void reset() {
        running = false;
        duration = 0;
        invalidate();
    }

    /** The part filled, 0 to 1. */
    public float getProgress() {
        if (duration == 0) {
            return 0;
        }
        // 1500 ms after start(3) this gives 1500 / 3000 = 0.5, a half ring; the min holds it at 1
        // once the time has passed.
        return Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float progress = getProgress();
        if (progress <= 0) {
            return;
        }
        // The stroke is centred on the arc's path, so insetting by half its width keeps the ring
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90, 360 * progress, false, paint);
        // Once the ring is full, running is cleared and no more redraws are posted. The ring still
        // draws full until reset() zeroes duration.
        if (running && progress < 1) {
            postInvalidateDelayed(40);
        } else {
            running = false;
        }
    }
}

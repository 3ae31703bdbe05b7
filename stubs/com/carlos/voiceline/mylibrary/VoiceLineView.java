/*
 * Stand-in for the VoiceLineView library (com.carlos.voiceline, not served): a line across the
 * view that waves as high as the loudness it is given, moving on one step per run() call.
 */
package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class VoiceLineView extends View {

    private static final int MAX_VOLUME = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;
    private float phase;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#00b9ff"));
    }

    /** The loudness, 0 (a flat line) to 100 (full height); more counts as 100. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    /** Moves the wave on by one step and redraws it. */
    public void run() {
        phase += 0.6f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float middle = getHeight() / 2f;
        float amplitude = middle * volume / MAX_VOLUME;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 0; x <= width; x += 4) {
            double angle = 4 * Math.PI * x / Math.max(1, width) + phase;
            path.lineTo(x, (float) (middle + amplitude * Math.sin(angle)));
        }
        canvas.drawPath(path, paint);
    }
}

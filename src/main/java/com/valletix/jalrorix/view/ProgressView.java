/*
 * Draws a circular progress indicator: a full track circle, a clockwise wedge from 12 o'clock for
 * progress out of max, then a smaller centred disc that turns the wedge into a ring, with a label
 * in the middle. The label is either custom text or the integer percent. setMax and setProgress
 * reject out-of-range values with IllegalArgumentException and redraw. Only max and progress
 * survive a save/restore cycle, through the nested SavedState parcel.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valletix.jalrorix.R;

// 环形进度条
public class ProgressView extends View {
    /**
     * circlePaint fills the full track, progressPaint the progress wedge, bgPaint the inner disc
     * drawn over both, and textPaint the centred label.
     */
    private Paint bgPaint, circlePaint, progressPaint, textPaint;
    private int max;
    private int progress;
    private RectF arcRect;
    /**
     * When non-empty, this is drawn instead of the percent; setProgress sets it back to null.
     */
    private String text;
    /**
     * Inner disc diameter as a fraction of the view's smaller side, e.g. a 200px view gets radius
     * 200 * 0.85 / 2 = 85, leaving a visible ring 15px thick.
     */
    private float ratio = 0.85f;


    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With max at 100, the percent shown equals the progress value until setMax changes it.
        max = 100;
        progress = 0;
        arcRect = new RectF();
        initPaints(context);
    }

    private void initPaints(Context context) {
        int circleRes = ContextCompat.getColor(context, R.color.progress_default_circle_color);
        // Label and progress wedge both use theme_color, so the text matches the arc.
        int textRes = ContextCompat.getColor(context, R.color.theme_color);
        int progressRes = ContextCompat.getColor(context, R.color.theme_color);

        int bgColor = ContextCompat.getColor(context, R.color.progress_default_bg_color);
        int defaultTextSize = context.getResources().getDimensionPixelSize(R.dimen.download_progress_text_size);
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setColor(circleRes);
        circlePaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(progressRes);
        progressPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(textRes);
        textPaint.setTextSize(defaultTextSize);
        // CENTER alignment makes the x passed to drawText the middle of the text, so width / 2
        // centres it.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }


    public void setMax(int max) {
        // max may not drop below the current progress, so the sweep never exceeds 360 degrees;
        // e.g. with progress 40, setMax(30) throws.
        if (max > 0 && max >= progress) {
            this.max = max;
            invalidate();
        } else {
            throw new IllegalArgumentException(String.format("Max (%d) must be > 0 and >= %d", max, progress));
        }
    }

    public void setProgress(int newProgress) {
        // Both bounds are inclusive (0 and max are allowed), and any custom text is dropped so the
        // percent shows again.
        if (newProgress <= max && newProgress >= 0) {
            text = null;
            progress = newProgress;
            invalidate();
        } else {
            throw new IllegalArgumentException(String.format("Progress (%d) must be between %d and %d", newProgress, 0, max));
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setText(int resId) {
        // Empties the arc so only the resource string is shown; unlike setText(String), this
        // clears progress.
        this.progress = 0;
        this.text = getContext().getString(resId);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arcs fill the whole view, so a non-square view gets an elliptical track while the
        // inner disc stays a circle sized by the smaller side.
        arcRect.set(0, 0, getWidth(), getHeight());
        canvas.drawArc(arcRect, 0, 360, true, circlePaint);
        // Integer sweep starting at -90 (top) going clockwise, e.g. progress 25 of max 100 gives
        // 360 * 25 / 100 = 90 degrees.
        canvas.drawArc(arcRect, -90, (360 * progress / max), true, progressPaint);

        // 绘制中心圆形背景
        float radius = Math.min(getWidth(), getHeight()) * ratio / 2;
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, bgPaint);

        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
            // Centres the text box vertically: fm.top is negative, so with height 100, top -30 and
            // bottom 8 the baseline is (100 - 38) / 2 + 30 = 61, leaving 31px above and below.
            int baseline = (getHeight() - fm.bottom + fm.top) / 2 - fm.top;
            canvas.drawText(text, getWidth() / 2, baseline, textPaint);
        } else {
            Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
            int baseline = (getHeight() - fm.bottom + fm.top) / 2 - fm.top;
            // Integer division truncates, e.g. progress 1 of max 3 shows "33%".
            canvas.drawText(100 * progress / max + "%", getWidth() / 2, baseline, textPaint);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // With saving disabled, the view returns the plain parent state and onRestoreInstanceState
        // will not find a SavedState.
        if (!isSaveEnabled())
            return superState;
        // Custom text is not saved, so after restore the percent is shown.
        SavedState ss = new SavedState(superState);
        ss.max = this.max;
        ss.progress = this.progress;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state not created by onSaveInstanceState goes straight to the parent.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.max = ss.max;
        this.progress = ss.progress;
    }


    public static class SavedState extends BaseSavedState {
        private int max;
        private int progress;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel source) {
            super(source);
            // Fields are read in the same order writeToParcel writes them (progress, then max);
            // changing one order without the other swaps the values.
            this.progress = source.readInt();
            this.max = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.progress);
            out.writeInt(this.max);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel p) {
                return new SavedState(p);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

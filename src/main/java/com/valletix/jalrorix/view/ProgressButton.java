/*
 * Button-like bar that shows progress as rounded rectangles. A dark theme-coloured track spans the
 * full width, a theme-coloured fill covers the progress/max share, and optional centred white text
 * sits on top. Colours, corner radius and text size come from resources in the constructor.
 * setProgress clears any text, so setText must be called after it for a label to show over the
 * bar. max, progress and text survive recreation through SavedState.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valletix.jalrorix.R;

public class ProgressButton extends View {

    private int progressColor;
    private int darkProgressColor;
    private float cornerRadius;
    private Paint textPaint;
    private String text;
    private int max = 100;
    private int progress = 0;
    private Paint backgroundPaint;
    private RectF rect;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = getResources();
        progressColor = ContextCompat.getColor(context, R.color.theme_color);
        darkProgressColor = ContextCompat.getColor(context, R.color.theme_color_dark);
        cornerRadius = resources.getDimensionPixelSize(R.dimen.progress_button_radius);
        int textSize = resources.getDimensionPixelSize(R.dimen.progress_button_text_size);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        rect = new RectF();
    }

    /**
     * Sets the maximum amount of progress
     *
     * @param max The maximum value
     */
    public void setMax(int max) {
        // max must stay positive and not fall below the current progress, so lower progress first
        // when shrinking both; with progress 50, setMax(40) throws.
        if (max <= 0 || max < progress) {
            throw new IllegalArgumentException(String.format("Max (%d) must be > 0 and >= %d", max, progress));
        }
        this.max = max;
        invalidate();
    }

    /**
     * Sets the progress value and clears the text
     *
     * @param value The progress value
     */
    public void setProgress(int value) {
        // Accepts 0 through max inclusive; out-of-range values throw and leave both progress and
        // text unchanged.
        if(value > max || value < 0) {
            throw new IllegalArgumentException(String.format("Progress (%d) must be between %d and %d", value, 0, max));
        }
        text = null;
        progress = value;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setText(int resid) {
        text = getContext().getString(resid);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        backgroundPaint.setColor(darkProgressColor);
        rect.left = 0;
        rect.top = 0;
        rect.right = getWidth();
        rect.bottom = getHeight();
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);

        rect.left = 0;
        rect.top = 0;
        // Uses integer arithmetic: a 300 px bar at progress 1 of 3 fills 100 px, while a 200 px
        // bar fills 66 px, dropping the remainder. Progress 0 draws an empty fill.
        rect.right = getWidth() * progress / max;
        rect.bottom = getHeight();
        backgroundPaint.setColor(progressColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);

        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // Centres the text box vertically and converts that position to a baseline; top is
            // negative. For height 100, top -30 and bottom 8: (100 - 8 - 30) / 2 = 31, then 31 +
            // 30 = 61.
            int top = (getHeight() - fontMetrics.bottom + fontMetrics.top)/2 - fontMetrics.top;
            canvas.drawText(text, getWidth()/2, top, textPaint);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Android saves a view's state only when the view has an id; with saving disabled, only
        // the superclass state is returned.
        if (isSaveEnabled()) {
            final SavedState ss = new SavedState(superState);
            ss.max = this.max;
            ss.progress = this.progress;
            ss.text = this.text;
            return ss;
        } else {
            return superState;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other Parcelable goes straight to super, leaving max, progress and text as they
        // were.
        if (state instanceof SavedState) {
            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            this.max = ss.max;
            this.progress = ss.progress;
            this.text = ss.text;
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    public static class SavedState extends BaseSavedState {
        private int max;
        private int progress;
        private String text;

        public SavedState(Parcelable source) {
            super(source);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them (progress, max, text);
            // changing one order without the other mixes up the values.
            progress = in.readInt();
            max = in.readInt();
            text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
            out.writeInt(max);
            out.writeString(text);
        }

        /**
         * Parcelable requires this public static CREATOR so the system can rebuild SavedState from
         * a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}

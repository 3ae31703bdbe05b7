package com.valletix.jalrorix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.jalrorix.util.CommonUtils;

/**
 * Draws progress out of a fixed max of 10000 as either an open arc line (stroke mode) or a
 * background disc overlaid with a filled wedge (fill mode). One shared Paint is recoloured during
 * each draw for the background and progress parts. The callback and progress fields are
 * package-visible so RoundProgressAnimatorListener can read them to report animation start and
 * end. Only max and progress are kept across save/restore through SavedState.
 */
public class RoundProgressView extends View {

    private Paint paint;
    /**
     * Fixed scale giving fine steps for animated progress, e.g. 2500 is a quarter turn.
     */
    private int max = 10000;
    /**
     * setProgress does not range-check, so values outside 0 to max give sweeps outside 0 to 360
     * degrees.
     */
    int progress = 0;
    private RectF arcRect = new RectF();
    private int bgColor = Color.GRAY;
    private int progressColor = Color.WHITE;
    private Interpolator interpolator = new DecelerateInterpolator(1.5f);
    private float strokeWidth;
    private boolean stroke;
    /**
     * Read directly by RoundProgressAnimatorListener; may be null, and the listener checks for
     * that.
     */
    AnimationStateListener callback;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Stroke width is 1.0f run through CommonUtils.dpToPx, stored so onDraw can inset the arc
        // by half of it.
        strokeWidth = CommonUtils.dpToPx(getContext(), 1.0f);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        // Only changes the paint; the next redraw picks it up.
        if (this.stroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public void setBgColor(int bgColor) {
        // Colours are applied to the paint inside onDraw, so a change shows on the next redraw.
        this.bgColor = bgColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public void setCallback(AnimationStateListener callback) {
        this.callback = callback;
    }

    public void setProgress(final int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stroke) {
            // A stroke is centred on its path, so insetting by half the width keeps the line
            // inside the view's bounds.
            arcRect.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
            paint.setColor(progressColor);
            // useCenter false draws only the open arc from 12 o'clock, e.g. progress 5000 draws a
            // half circle.
            canvas.drawArc(arcRect, -90, (360 * progress / max), false, paint);
        } else {
            arcRect.set(0, 0, getWidth(), getHeight());
            paint.setColor(bgColor);
            // Full background disc first, then the progress wedge painted over it in
            // progressColor.
            canvas.drawArc(arcRect, 0, 360, true, paint);
            paint.setColor(progressColor);
            canvas.drawArc(arcRect, -90, (360 * progress / max), true, paint);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Returns the plain parent state when saving is disabled, which onRestoreInstanceState
        // then passes on unchanged.
        if (!isSaveEnabled())
            return superState;
        SavedState ss = new SavedState(superState);
        ss.max = this.max;
        ss.progress = this.progress;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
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
            // Read order matches writeToParcel (progress, then max); both must change together.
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

    public interface AnimationStateListener{
        /**
         * Receives true when the animation starts, false when it ends near full progress.
         */
        void onAnimationStateChanged(boolean isAnimating);
    }
}

/*
 * A horizontal two-thumb slider that selects a min and a max integer inside rangeMin..rangeMax.
 * onTouchEvent finds the thumb under the finger with getPressedThumb. moveThumb turns the touch x
 * into a value with pixelToValue and clamps it against the other thumb plus minDistance.
 * setNormalizedMinValue and setNormalizedMaxValue store the result, redraw and notify the
 * listener, and onDraw maps values back to pixels with valueToPixel. A value of -1 means unset:
 * that thumb is neither drawn nor hit-tested, so a value must be set before its thumb can be
 * dragged.
 */
package jalrorix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jalrorix.booksdk.R;

public class RangeSeekBar extends View {

    /**
     * Start and stop callbacks bracket a gesture. The value callbacks can fire more than once for
     * the same value, because the setters report changes and onTouchEvent also reports on every
     * move and on release.
     */
    public interface OnRangeSeekBarChangeListener {
        void onStartTracking();
        void onMinValueChanged(int value);// 当最小值发生改变
        void onStopTracking();
        void onMaxValueChanged(int value);// 当最大值发生改变
    }

    private enum Thumb {
        MIN, MAX
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable leftThumbDrawable, rightThumbDrawable;
    /**
     * Fixed at construction; thumbHeight is the taller of the two drawables, so both get the same
     * height.
     */
    private final int leftThumbWidth, rightThumbWidth, thumbHeight;

    private int rangeMin = 0;// 内部的最小值，也是容许的最小值
    private int rangeMax = 1000;// 内部的最大值，也是容许的最大值
    private int selectedMinValue = -1;// 选中的最小值，等于-1表示未设置，此时不绘制相应的thumb图标
    private int selectedMaxValue = -1;// 选中的最大值，等于-1表示未设置，此时不绘制相应的thumb图标
    /**
     * Starts at 0, so the thumbs may meet; setMinDistance caps it at the range span.
     */
    private int minDistance;//最小值和最大值之间的最小距离，即滑动的过程中两者之间的距离不能小于该值

    private Thumb pressedThumb = null;// 当前点击的thumb类型
    private OnRangeSeekBarChangeListener listener;
    private boolean dragging;
    private int touchSlop;
    private float touchDownX;
    /**
     * Placeholder until ACTION_DOWN stores the real pointer id, before any other case reads it.
     */
    private int activePointerId = 255;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        leftThumbDrawable = ContextCompat.getDrawable(context, R.drawable.ic_left_thumb);
        rightThumbDrawable = ContextCompat.getDrawable(context, R.drawable.ic_right_thumb);
        leftThumbWidth = leftThumbDrawable.getIntrinsicWidth();
        rightThumbWidth = rightThumbDrawable.getIntrinsicWidth();
        thumbHeight = Math.max(leftThumbDrawable.getIntrinsicHeight(), rightThumbDrawable.getIntrinsicHeight());
        leftThumbDrawable.setBounds(0, 0, leftThumbWidth, thumbHeight);
        // Bounds are set once at the origin; onDraw positions each thumb by translating the canvas
        // instead.
        rightThumbDrawable.setBounds(0, 0, rightThumbWidth, thumbHeight);

        setFocusable(true);
        setFocusableInTouchMode(true);
        initPaint();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void initPaint() {
        // touchSlop is how far a finger must travel before a move counts as a drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public int getSelectedMinValue() {
        return selectedMinValue;
    }

    public int getSelectedMaxValue() {
        return selectedMaxValue;
    }

    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        // Masking strips the pointer index, so secondary pointer down and up events match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Takes the id of the last pointer in the event; on ACTION_DOWN only one pointer
                // is present.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                final int pointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(pointerIndex);
                touchDownX = x;

                pressedThumb = getPressedThumb(x);
                // When neither thumb is hit, default View handling runs and pressedThumb stays
                // null, so later moves are ignored.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();
                startTracking();
                // Moving right away makes a tap on a thumb snap it to the touch x.
                moveThumb(event);

                // Keeps scrolling parents from taking over the gesture.
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    // During a drag every move updates the thumb; otherwise the finger must first
                    // get more than touchSlop from touchDownX.
                    if (dragging) {
                        moveThumb(event);
                    } else {
                        final float dx = event.getX(event.findPointerIndex(activePointerId)) - touchDownX;// 触摸点x变化的距离
                        if (Math.abs(dx) > touchSlop) {// 比较距离与touchSlop
                            setPressed(true);
                            invalidate();
                            startTracking();
                            moveThumb(event);

                            disallowParentIntercept();
                        }
                    }

                    // Reports the current value on every move, even when it has not changed.
                    if (listener != null) {
                        if (Thumb.MIN.equals(pressedThumb)) {
                            listener.onMinValueChanged(selectedMinValue);
                        } else if (Thumb.MAX.equals(pressedThumb)) {
                            listener.onMaxValueChanged(selectedMaxValue);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Without an active drag, start and stop still wrap the final move, so the
                // listener sees a bracketed update. When no thumb was pressed, moveThumb changes
                // nothing, but the start and stop callbacks still fire.
                if (dragging) {
                    moveThumb(event);
                    stopTracking();
                    setPressed(false);
                } else {
                    startTracking();
                    moveThumb(event);
                    stopTracking();
                }

                if (pressedThumb != null && listener != null) {
                    if (Thumb.MIN.equals(pressedThumb)) {
                        listener.onMinValueChanged(selectedMinValue);
                    } else if (Thumb.MAX.equals(pressedThumb)) {
                        listener.onMaxValueChanged(selectedMaxValue);
                    }
                }

                // Cleared so that the next gesture must hit-test the thumbs again.
                pressedThumb = null;
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopTracking();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    private void moveThumb(MotionEvent event){
        // findPointerIndex gives -1 when the tracked pointer is not in this event, and then
        // nothing moves.
        final int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex != -1) {
            final float x = event.getX(pointerIndex);
            if (Thumb.MIN.equals(pressedThumb)) {
                // The min thumb's upper bound is max minus minDistance, or rangeMax when max is
                // unset. Range 0..1000, max 600, minDistance 100, touch mapping to 700: min(700,
                // 500) = 500, and the range clamp keeps it at 500.
                int maxPixel = selectedMaxValue == -1 ? rangeMax : selectedMaxValue - minDistance;
                setNormalizedMinValue(Math.max(rangeMin, Math.min(rangeMax, Math.min(pixelToValue(x), maxPixel))));
            } else if (Thumb.MAX.equals(pressedThumb)) {
                // When min is unset the lower bound is 0, and the outer clamp raises it to
                // rangeMin.
                int minPixel = selectedMinValue == -1 ? 0 : selectedMinValue + minDistance;
                setNormalizedMaxValue(Math.max(rangeMin, Math.min(rangeMax, Math.max(pixelToValue(x), minPixel))));
            }

        }
    }

    private void disallowParentIntercept(){
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void startTracking() {
        dragging = true;
        if (listener != null) {
            listener.onStartTracking();
        }
    }

    void stopTracking() {
        dragging = false;
        if (listener != null) {
            listener.onStopTracking();
        }
    }

    /**
     * Ensures correct size of the widget.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is at least the two thumb widths, or the offered size if that is larger. Height is
        // thumbHeight, reduced to the offered size if that is smaller.
        int w = leftThumbWidth + rightThumbWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            w = Math.max(w, MeasureSpec.getSize(widthMeasureSpec));
        }

        int h = thumbHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (selectedMinValue != -1) {
            canvas.save();
            // The left thumb ends at its value's pixel and the right thumb starts at its own, so
            // equal values put them side by side without overlapping.
            canvas.translate(valueToPixel(selectedMinValue) - leftThumbWidth, 0);
            leftThumbDrawable.draw(canvas);
            canvas.restore();
        }

        // draw the right thumb
        if (selectedMaxValue != -1) {
            canvas.save();
            canvas.translate(valueToPixel(selectedMaxValue), 0);
            rightThumbDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private Thumb getPressedThumb(float touchX) {
        Thumb pressedThumb = null;
        boolean leftThumbPressed = isInThumbRange(touchX, selectedMinValue, leftThumbWidth);
        boolean rightThumbPressed = isInThumbRange(touchX, selectedMaxValue, rightThumbWidth);
        // When both thumbs are hit, a touch right of center picks MIN, otherwise MAX. With width
        // 400, a touch at 250 gives 0.625, so MIN.
        if (leftThumbPressed && rightThumbPressed) {
            pressedThumb = (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (leftThumbPressed) {
            pressedThumb = Thumb.MIN;
        } else if (rightThumbPressed) {
            pressedThumb = Thumb.MAX;
        }
        return pressedThumb;
    }

    // touchX在thumb的可拖动的范围
    private boolean isInThumbRange(float touchX, int thumbPos, int thumbWidth) {
        // The hit zone reaches 55% of the thumb's width on either side of the value's pixel.
        return thumbPos != -1 && Math.abs(touchX - valueToPixel(thumbPos)) <= thumbWidth * 0.55f;
    }

    /**
     * Stores the value as given, with no clamping to the range or to the other thumb. It redraws
     * and notifies only on a change.
     */
    public void setNormalizedMinValue(int value) {
        if (selectedMinValue != value){
            this.selectedMinValue = value;
            invalidate();
            if (listener != null) {
                listener.onMinValueChanged(this.selectedMinValue);
            }
        }
    }

    public void setNormalizedMaxValue(int value) {
        if (selectedMaxValue != value){
            this.selectedMaxValue = value;
            invalidate();

            if (listener != null) {
                listener.onMaxValueChanged(this.selectedMaxValue);
            }
        }
    }

    //设置左右滑块的最小范围，单位时间绝对值
    public void setMinDistance(int minDistance) {
        if (this.minDistance != minDistance){
            this.minDistance = minDistance;
            // The distance is capped at the range span.
            if (this.minDistance > rangeMax - rangeMin){
                this.minDistance = rangeMax - rangeMin;
            }
            // With both values set, max moves to min plus the distance if that stays below
            // rangeMax; otherwise min moves to max minus the distance. Min 200, max 800 and
            // distance 100 give max 300.
            if (selectedMinValue != -1 && selectedMaxValue != -1){
                if (selectedMinValue + this.minDistance < rangeMax) {
                    setNormalizedMaxValue(selectedMinValue + this.minDistance);
                } else {
                    setNormalizedMinValue(selectedMaxValue - this.minDistance);
                }
            }
        }
    }

    //设置滑动可允许的特定时间段
    public void setRange(int min, int max){
        // Selected values and minDistance are not adjusted to the new range.
        if (rangeMin != min || rangeMax != max) {
            rangeMin = min;
            rangeMax = max;
            invalidate();
        }
    }

    // x value转成像素点的位置
    private float valueToPixel(int value){
        // The track is the width minus both thumbs, and long math keeps the product from
        // overflowing. Width 420 with 10-pixel thumbs gives a 400 track; in range 0..1000, value
        // 250 maps to 400*250/1000 + 10 = 110.
        int pixelSize = getWidth() - leftThumbWidth - rightThumbWidth;
        return (int) ((long) pixelSize * (value - rangeMin) / (rangeMax - rangeMin)) + leftThumbWidth;
    }

    // touchX转成x value
    private int pixelToValue(float touchX) {
        int pixelSize = getWidth() - leftThumbWidth - rightThumbWidth;
        // The inverse of valueToPixel: touch 110 gives (100/400)*1000 + 0 = 250. The result is
        // truncated, then clamped to the range.
        int value = (int) ((touchX - leftThumbWidth) / pixelSize * (rangeMax - rangeMin)) + rangeMin;
        return Math.min(rangeMax, Math.max(rangeMin, value));
    }

}

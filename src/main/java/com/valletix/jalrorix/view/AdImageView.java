/*
 * Image view that turns single taps into callbacks carrying the tap position in view coordinates.
 * Each constructor wires a GestureDetector to the view itself, and onTouchEvent feeds it every
 * event. onSingleTapUp forwards the coordinates to the listener set through setCallback; the
 * remaining gesture callbacks do nothing.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/** 处理广告点击事件
 */
public class AdImageView extends ImageView implements GestureDetector.OnGestureListener {

    public AdImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, this);
    }

    public interface TapListener {
        /**
         *  tap事件发生时调用
         * @param x 点击坐标 x 值
         * @param y 点击坐标 y 值
         */
        void onTap(float x, float y);
    }

    private GestureDetector gestureDetector;

    private TapListener tapListener;

    public void setCallback(TapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The detector handles the event first; super sees only events it leaves unhandled, such
        // as moves, since onScroll returns false.
        return gestureDetector.onTouchEvent(motionEvent) || super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes onTouchEvent report ACTION_DOWN as handled, so the view keeps
        // receiving the rest of the gesture that onSingleTapUp depends on.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // The tap is consumed even when no listener is set.
        if (tapListener != null) tapListener.onTap(x, y);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

}

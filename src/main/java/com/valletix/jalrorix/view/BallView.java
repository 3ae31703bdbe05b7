/*
 * Draws a set of image balls with centred white labels that pulse in size endlessly and react to
 * presses. Balls are registered with addBall, placed from their centre percentages in
 * onSizeChanged and started pulsing in onAttachedToWindow, so they must be added before layout and
 * attach to be placed and animated. Pressing a ball shrinks it; releasing springs it back, reports
 * its id and restarts the pulse. The view is the update listener of every animator, so each frame
 * just invalidates and onDraw redraws all balls at their current scale.
 */
package com.valletix.jalrorix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.valletix.jalrorix.R;

import java.util.ArrayList;

/**
 * 多个气泡跳动和选中效果
 */

public class BallView extends View implements ValueAnimator.AnimatorUpdateListener {

    public interface SelectCallback {
        void onBallSelected(int id);
    }

    /**
     * ObjectAnimator reaches setScale only through the property name "scale", so Keep stops code
     * shrinking from removing or renaming it.
     */
    @Keep
    public static class Ball {
        int id;
        float x = 0;
        float y = 0;

        ObjectAnimator bounceAnim;
        ObjectAnimator touchAnim;

        float height;
        float width;
        Drawable drawable;

        Paint paint;
        String text;

        float scale = 1.0f;
        public void setScale(float scale){
            this.scale = scale;
        }

        float centerXPercent;
        float centerYPercent;
        long startDelay;
        long bonceTime;

        /**
         * The hit test uses the unscaled bounds with strict edges, so a point exactly on an edge
         * misses and the current pulse or press scale is ignored.
         */
        boolean contain(float x, float y) {
            return (x > this.x && x < this.x + width &&
                    y > this.y && y < this.y + height);
        }

        /**
         * Stops only the pulse animator; callers cancel the touch animator separately.
         */
        private void stopAnimation() {
            if (bounceAnim != null) {
                bounceAnim.cancel();
                bounceAnim = null;
            }
        }

        //scale 1.0f-1.15f
        void startScaleAnimator(long delay, ValueAnimator.AnimatorUpdateListener listener) {
            // The previous pulse is cancelled first so two pulse animators never drive scale at
            // once. With REVERSE and INFINITE, each run goes from 1.0 to 1.15 in bonceTime ms and
            // back, so a bonceTime of 600 gives a 1.2 s full pulse.
            stopAnimation();
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("scale", 1.0f, 1.15f);
            bounceAnim = ObjectAnimator.ofPropertyValuesHolder(this, holder).setDuration(bonceTime);
            bounceAnim.setRepeatCount(ValueAnimator.INFINITE);
            bounceAnim.setRepeatMode(ValueAnimator.REVERSE);
            bounceAnim.addUpdateListener(listener);
            bounceAnim.setStartDelay(delay);
            bounceAnim.start();
        }

        void startTouchAnimator(float targetScale, final boolean restartBounce,
                                final ValueAnimator.AnimatorUpdateListener listener) {
            if (touchAnim != null) {
                touchAnim.cancel();
            }

            // Animates from the current scale, so a press or release that starts mid-pulse does
            // not jump; OvershootInterpolator passes the target briefly before settling.
            touchAnim = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scale", scale, targetScale))
                    .setDuration(300);
            touchAnim.setInterpolator(new OvershootInterpolator());
            touchAnim.addUpdateListener(listener);
            touchAnim.addListener(new Animator.AnimatorListener() {
                // Set when a newer touch animator or detach cancels this one; Android still calls
                // onAnimationEnd after a cancel, and this flag keeps that end from restarting the
                // pulse.
                boolean canceled;

                @Override
                public void onAnimationStart(Animator animation) {
                    stopAnimation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (restartBounce && !canceled) {
                        startScaleAnimator(0, listener);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            touchAnim.start();
        }


        void draw(Canvas canvas) {
            drawable.setBounds((int) x, (int) y, (int) (x + width), (int) (y + height));
            drawable.draw(canvas);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontHeight = fontMetrics.descent - fontMetrics.ascent;
            // The paint's CENTER alignment centres the text horizontally; its baseline sits half
            // the font height below the ball's centre.
            canvas.drawText(text, x + width / 2, y + height / 2 + fontHeight / 2, paint);
        }
    }

    SelectCallback callback;

    public void setCallback(SelectCallback callback) {
        this.callback = callback;
    }

    ArrayList<Ball> balls = new ArrayList<>();
    /**
     * Read from resources when the view is constructed, and shared by every label paint created in
     * addBall.
     */
    float textSize = getResources().getDimension(R.dimen.screen_save_text_size);

    /**
     * The ball under the finger from ACTION_DOWN until release or cancel; null when the press
     * began outside every ball.
     */
    Ball pressedBall;

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BallView(Context context) {
        this(context, null);
    }

    public void addBall(int id, float centerXPercent, float centerYPercent, long startDelay, long bonceTime,
                        Drawable drawable, String text) {
        Ball ball = new Ball();
        ball.id = id;
        ball.centerXPercent = centerXPercent;
        ball.centerYPercent = centerYPercent;
        ball.height = drawable.getIntrinsicHeight();
        ball.width = drawable.getIntrinsicWidth();
        ball.drawable = drawable;
        ball.text = text;

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        ball.paint = textPaint;
        ball.startDelay = startDelay;
        ball.bonceTime = bonceTime;
        balls.add(ball);
    }

    private Ball findBallAt(float x, float y) {
        for (Ball ball : balls) {
            if (ball.contain(x, y)) {
                return ball;
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //计量气球位置
        for (Ball ball : balls) {
            // Converts the centre percentage to a top-left corner: centerXPercent 0.25 in an 800
            // px view with a 100 px ball gives x = 200 - 50 = 150.
            ball.x = ball.centerXPercent * w - ball.width / 2;
            ball.y = ball.centerYPercent * h - ball.height / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedBall = findBallAt(event.getX(), event.getY());
                if (pressedBall != null) {
                    // At 0.85 the ball stays shrunk while held, and restartBounce false keeps the
                    // pulse off until release.
                    pressedBall.startTouchAnimator(0.85f, false, this);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedBall != null) {
                    // The id is reported on ACTION_UP wherever the finger is lifted, since moves
                    // are not tracked; ACTION_CANCEL below restores the ball without reporting.
                    pressedBall.startTouchAnimator(1f, true, this);
                    if (callback != null) {
                        callback.onBallSelected(pressedBall.id);
                    }
                    pressedBall = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedBall != null) {
                    pressedBall.startTouchAnimator(1f, true, this);
                    pressedBall = null;
                }
                break;
        }
        // Always returns true so the view keeps getting the gesture even when the press missed
        // every ball.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Ball ball : balls) {
            canvas.save();
            // Scaling about each ball's centre makes it grow and shrink in place; save and restore
            // keep one ball's scale from affecting the next.
            canvas.scale(ball.scale, ball.scale,
                    ball.x + ball.width / 2, ball.y + ball.height / 2);
            ball.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (Ball ball : balls) {
            ball.startScaleAnimator(ball.startDelay, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (Ball ball : balls) {
            // The touch animator is cancelled first so its canceled flag blocks the pulse restart;
            // then the pulse itself is stopped.
            if (ball.touchAnim != null) {
                ball.touchAnim.cancel();
            }
            ball.stopAnimation();
        }
    }
}

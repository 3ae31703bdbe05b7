/*
 * Replacement for the support library's DynamicAnimation (android.support.animation,
 * support-dynamic-animation; not served): a physics animation of one view property, run frame by
 * frame on the main thread, with end listeners.
 */
package android.support.animation;

import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a view property by the subclass's step on each frame of an effectively endless
 * ValueAnimator, then calls the end listeners. Unlike the support library, this stub offers only
 * SCALE_X and SCALE_Y, and start and cancel don't check the calling thread, where the library
 * throws AndroidRuntimeException off the main thread.
 */
public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    /** A float property of a view. */
    public abstract static class ViewProperty {
        abstract float get(View view);

        abstract void set(View view, float value);
    }

    public static final ViewProperty SCALE_X = new ViewProperty() {
        @Override
        float get(View view) {
            return view.getScaleX();
        }

        @Override
        void set(View view, float value) {
            view.setScaleX(value);
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty() {
        @Override
        float get(View view) {
            return view.getScaleY();
        }

        @Override
        void set(View view, float value) {
            view.setScaleY(value);
        }
    };

    final View view;
    final ViewProperty property;
    float value;
    float velocity;
    private ValueAnimator ticker;
    private long lastFrame;
    private final List<OnAnimationEndListener> endListeners = new ArrayList<>();

    DynamicAnimation(View view, ViewProperty property) {
        this.view = view;
        this.property = property;
    }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener listener) {
        endListeners.add(listener);
        return (T) this;
    }

    public void start() {
        if (ticker != null) {
            return;
        }
        value = property.get(view);
        lastFrame = -1;
        ticker = ValueAnimator.ofFloat(0, 1);
        ticker.setDuration(Long.MAX_VALUE / 2);
        ticker.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long now = animation.getCurrentPlayTime();
                long frame = lastFrame < 0 ? 16 : Math.max(1, now - lastFrame);
                lastFrame = now;
                boolean done = step(frame / 1000f);
                property.set(view, value);
                if (done) {
                    end(false);
                }
            }
        });
        ticker.start();
    }

    public void cancel() {
        if (ticker != null) {
            end(true);
        }
    }

    private void end(boolean canceled) {
        ticker.cancel();
        ticker = null;
        for (OnAnimationEndListener listener : new ArrayList<>(endListeners)) {
            listener.onAnimationEnd(this, canceled, value, velocity);
        }
    }

    /** Moves value and velocity on by dt seconds; true once at rest. */
    abstract boolean step(float dt);
}

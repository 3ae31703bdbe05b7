/*
 * Relays animator events to a RoundProgressView's callback: start reports animating, and end
 * reports stopped only once progress nearly reaches the view's maximum.
 */
package com.valletix.jalrorix.view;

import android.animation.Animator;

class RoundProgressAnimatorListener implements Animator.AnimatorListener {
    RoundProgressView view;

    @Override
    public void onAnimationStart(Animator animation) {
        if (view.callback != null)
            view.callback.onAnimationStateChanged(true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // 9900 is 99% of RoundProgressView's max of 10000, so an animation ending earlier leaves
        // the callback in the animating state.
        if (view.callback != null && view.progress >= 9900)
            view.callback.onAnimationStateChanged(false);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}

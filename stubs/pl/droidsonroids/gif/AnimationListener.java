/*
 * Replacement for android-gif-drawable's AnimationListener (pl.droidsonroids.gif): told by
 * GifDrawable when a loop of the animation ends.
 */
package pl.droidsonroids.gif;

public interface AnimationListener {
    /** loopNumber: the 0-based number of the loop just ended, 0 when the GIF loops forever. */
    void onAnimationCompleted(int loopNumber);
}

/*
 * Replacement for the support library's SpringForce (android.support.animation,
 * support-dynamic-animation; not served): a spring's final position, stiffness and damping ratio.
 */
package android.support.animation;

public final class SpringForce {
    float finalPosition;
    float stiffness = 1500f;
    float dampingRatio = 0.5f;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }
}

/*
 * Replacement for the support library's SpringAnimation (android.support.animation,
 * support-dynamic-animation; not served): moves a view property to its final position as a
 * damped spring would.
 */
package android.support.animation;

import android.view.View;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private final SpringForce spring;

    public SpringAnimation(View view, ViewProperty property, float finalPosition) {
        super(view, property);
        spring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() {
        return spring;
    }

    @Override
    boolean step(float dt) {
        // Semi-implicit Euler in small steps: a = -k (x - x0) - c v, with c = 2 zeta sqrt(k).
        float remaining = dt;
        while (remaining > 0) {
            float h = Math.min(remaining, 0.004f);
            float damping = 2 * spring.dampingRatio * (float) Math.sqrt(spring.stiffness);
            float acceleration = -spring.stiffness * (value - spring.finalPosition) - damping * velocity;
            velocity += acceleration * h;
            value += velocity * h;
            remaining -= h;
        }
        if (Math.abs(velocity) < 0.001f && Math.abs(value - spring.finalPosition) < 0.001f) {
            value = spring.finalPosition;
            velocity = 0;
            return true;
        }
        return false;
    }
}

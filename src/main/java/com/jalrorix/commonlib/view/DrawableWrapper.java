/*
 * Placeholder Drawable that can be returned at once and later given a loaded GlideDrawable. Until
 * then it draws nothing and reports opacity 0; afterwards it forwards drawing, alpha, colour
 * filter and opacity to the wrapped drawable. It also relays the wrapped drawable's invalidate and
 * schedule requests to its own callback, which is how an animated image repaints its host.
 */
package com.jalrorix.commonlib.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable implements Drawable.Callback {

    private com.bumptech.glide.load.resource.drawable.GlideDrawable wrapped;

    public void draw(Canvas canvas) {
        if (wrapped != null) wrapped.draw(canvas);
    }

    public void setAlpha(int alpha) {
        if (wrapped != null) wrapped.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        if (wrapped != null) wrapped.setColorFilter(cf);
    }

    public int getOpacity() {
        return wrapped != null ? wrapped.getOpacity() : 0;
    }

    /**
     * The old drawable's callback is cleared before the new one is hooked to this wrapper, so a
     * replaced image no longer triggers repaints through it.
     */
    public void setWrapped(com.bumptech.glide.load.resource.drawable.GlideDrawable wrapped) {
        if (this.wrapped != null) {
            this.wrapped.setCallback(null);
        }

        wrapped.setCallback(this);
        this.wrapped = wrapped;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (getCallback() != null) getCallback().invalidateDrawable(who);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (getCallback() != null) getCallback().scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (getCallback() != null) getCallback().unscheduleDrawable(who, what);
    }
}

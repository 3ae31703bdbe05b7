/*
 * Image getter for Html.fromHtml that returns an empty DrawableWrapper for each img source and
 * fills it when Glide finishes loading. It then sets the TextView's text to itself so the span is
 * laid out and drawn again. Each instance tags itself on its TextView, so forView can recover it
 * and install it as the callback of animated images. It throttles their invalidations into view
 * redraws. Every target it creates is kept in targets.
 */
package com.jalrorix.commonlib.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.jalrorix.commonlib.R;
import com.jalrorix.util.CommonUtils;

import java.util.HashSet;
import java.util.Set;

public class HtmlDrawableCallback implements Drawable.Callback, Html.ImageGetter {
    private final Context context;
    private final TextView textView;
    private final Set<DrawableTarget> targets;
    private long lastInvalidateTime;

    /**
     * Returns null if no callback was created for this view; the cast assumes the tag holds this
     * type.
     */
    public static HtmlDrawableCallback forView(View textView) {
        return (HtmlDrawableCallback) textView.getTag(R.id.drawable_callback_tag);
    }

    public HtmlDrawableCallback(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
        this.targets = new HashSet<>();
        // forView relies on this tag; a second instance for the same view replaces the first.
        textView.setTag(R.id.drawable_callback_tag, this);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Animated-frame invalidations are throttled to one redraw per 30 ms. A frame arriving 20
        // ms after the last redraw is dropped, while one at 31 ms calls textView.invalidate().
        if ((System.currentTimeMillis() - lastInvalidateTime) > 30l) {
            lastInvalidateTime = System.currentTimeMillis();
            textView.invalidate();
        }
    }

    /**
     * Scheduling requests are dropped here; only invalidations reach the view.
     */
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
    }

    @Override
    public Drawable getDrawable(String source) {
        DrawableWrapper wrapper = new DrawableWrapper();
        // Memory and disk caches are both skipped, so each call fetches the source again.
        Glide.with(context).load(source).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new DrawableTarget(textView, wrapper));
        return wrapper;
    }

    private class DrawableTarget extends ViewTarget<TextView, GlideDrawable> {
        private final DrawableWrapper drawable;
        private Request request;

        private DrawableTarget(TextView textView, DrawableWrapper drawable) {
            super(textView);
            // Adding to the outer set keeps a reference to each target held by this callback.
            targets.add(this);
            this.drawable = drawable;
        }

        @Override
        public void onResourceReady(GlideDrawable resource,
                GlideAnimation<? super GlideDrawable> glideAnimation) {
            // Every image is forced to a 17 dp square regardless of its real size. The resource
            // and the wrapper get the same bounds so the span reserves that space.
            int defaultSize = CommonUtils.dpToPx(context, 17.0F);
            final Rect rect = new Rect(0, 0, defaultSize, defaultSize);
            resource.setBounds(rect);
            drawable.setBounds(rect);
            drawable.setWrapped(resource);
            // Animated images get the view's tagged callback through the wrapper so their
            // invalidations reach the TextView; they loop without end (-1) and start at once.
            if (resource.isAnimated()) {
                drawable.setCallback(forView(getView()));
                resource.setLoopCount(-1);
                resource.start();
            }
            ((TextView) getView()).setText(((TextView) getView()).getText());
            ((TextView) getView()).invalidate();
        }

        /**
         * The request is kept per target instead of in the view's tag, where ViewTarget keeps it
         * by default. This lets several images load into one TextView without each new load
         * finding and clearing the previous one.
         */
        @Override
        public Request getRequest() {
            return request;
        }

        @Override
        public void setRequest(Request request) {
            this.request = request;
        }
    }
}

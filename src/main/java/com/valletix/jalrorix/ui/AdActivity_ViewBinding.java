/*
 * Binds AdActivity's skip button and ad image from a root view, and wires the skip button's click
 * to skipAd through a debouncing listener. unbind clears those fields and the listener; a second
 * call throws IllegalStateException because target is already null.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.view.AdImageView;

public class AdActivity_ViewBinding<T extends AdActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can remove the click listener after the target's fields are cleared.
     */
    private View skipButtonView;

    @UiThread
    public AdActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is missing from the layout; the description string
        // names the field and method for that error message.
        view = Utils.findRequiredView(source, R.id.ad_skip_btn, "field 'adSkip' and method 'skipAd'");
        target.adSkip = Utils.castView(view, R.id.ad_skip_btn, "field 'adSkip'", TextView.class);
        skipButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.skipAd();
            }
        });
        target.adImg = Utils.findRequiredViewAsType(source, R.id.ad_img, "field 'adImg'", AdImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.adSkip = null;
        target.adImg = null;
        skipButtonView.setOnClickListener(null);
        skipButtonView = null;
        this.target = null;
    }
}

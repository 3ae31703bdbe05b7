/*
 * Binds PhotoCommentActivity's commentEt and commentTv fields and sends clicks on those two views
 * and on commentLayout to the activity's onClick through debouncing listeners. Each view found is
 * kept in a field so that unbind can remove its listener.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class PhotoCommentActivity_ViewBinding<T extends PhotoCommentActivity> implements Unbinder {
    protected T target;

    private View commentEtView;
    private View commentTvView;
    private View commentLayoutView;

    @UiThread
    public PhotoCommentActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Required lookups fail when the id is absent. The description string names the field and
        // method for that error.
        view = Utils.findRequiredView(source, R.id.commentEt, "field 'commentEt' and method 'onClick'");
        target.commentEt = Utils.castView(view, R.id.commentEt, "field 'commentEt'", EditText.class);
        commentEtView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.commentTv, "field 'commentTv' and method 'onClick'");
        target.commentTv = Utils.castView(view, R.id.commentTv, "field 'commentTv'", TextView.class);
        commentTvView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        // commentLayout gets a click listener but no field on the target.
        view = Utils.findRequiredView(source, R.id.commentLayout, "method 'onClick'");
        commentLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call returns quietly.
        if (target == null) {
            return;
        }
        target.commentEt = null;
        target.commentTv = null;
        // Removing the listeners drops the views' references to these listeners, and through them
        // to the target activity.
        commentEtView.setOnClickListener(null);
        commentEtView = null;
        commentTvView.setOnClickListener(null);
        commentTvView = null;
        commentLayoutView.setOnClickListener(null);
        commentLayoutView = null;
        this.target = null;
    }
}

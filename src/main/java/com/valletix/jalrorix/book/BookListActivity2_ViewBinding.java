/*
 * Binds BookListActivity2's recyclerView, emptyView, mProgressBar and feedbackView from a view
 * tree and sends feedback clicks to feedBack through a debouncing listener. unbind nulls the four
 * fields, removes the listener and drops the target, so a second call returns at once.
 */
package com.valletix.jalrorix.book;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class BookListActivity2_ViewBinding<T extends BookListActivity2> implements Unbinder {
    protected T target;

    private View feedbackClickView;

    @UiThread
    public BookListActivity2_ViewBinding(final T target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'emptyView'", TextView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mProgressBar'", ProgressBar.class);
        target.feedbackView = Utils.findRequiredView(source, R.id.feedback, "field 'feedbackView' and method 'feedBack'");
        // The view is kept here so unbind can still remove its listener after the field is nulled.
        feedbackClickView = target.feedbackView;
        feedbackClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.feedBack();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            return;
        }
        target.recyclerView = null;
        target.emptyView = null;
        target.mProgressBar = null;
        target.feedbackView = null;
        feedbackClickView.setOnClickListener(null);
        feedbackClickView = null;
        this.target = null;
    }
}

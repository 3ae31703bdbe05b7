/*
 * Binds BookMainActivity's recyclerView and netCheckView from a view tree and nulls them in
 * unbind; a second unbind returns at once because target is cleared.
 */
package com.valletix.jalrorix.book;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class BookMainActivity_ViewBinding<T extends BookMainActivity> implements Unbinder {
    protected T target;

    @UiThread
    public BookMainActivity_ViewBinding(T target, View source) {
        this.target = target;

        // A lookup fails, naming the field, if the id is missing or not of the expected type.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.netCheckView = Utils.findRequiredViewAsType(source, R.id.net_check, "field 'netCheckView'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            return;
        }
        target.recyclerView = null;
        target.netCheckView = null;
        this.target = null;
    }
}

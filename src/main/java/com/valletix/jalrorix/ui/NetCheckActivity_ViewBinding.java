/*
 * Looks up the start_upload and text views in a source view as TextViews and stores them in the
 * target activity's uploadBtn and textView fields, then sets both fields and the stored target
 * back to null when unbind is called.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class NetCheckActivity_ViewBinding<T extends NetCheckActivity> implements Unbinder {
    protected T target;

    @UiThread
    public NetCheckActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.uploadBtn = Utils.findRequiredViewAsType(source, R.id.start_upload, "field 'uploadBtn'", TextView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.text, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Unbinding nulls the stored target, so calling unbind a second time reaches this throw;
        // each binding can be released only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.uploadBtn = null;
        target.textView = null;
        this.target = null;
    }
}

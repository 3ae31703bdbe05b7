/*
 * Connects BaseWebViewActivity's three view fields to views found under the given root and clears
 * them again in unbind. A second unbind finds target null and returns without doing anything.
 */
package com.valletix.jalrorix.web;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.sevenheaven.segmentcontrol.SegmentControl;

public class BaseWebViewActivity_ViewBinding<T extends BaseWebViewActivity> implements Unbinder {
    protected T target;

    @UiThread
    public BaseWebViewActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup is a required one, so a layout that lacks one of these ids fails when the
        // binding is made rather than later, when the view is used.
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", HackyViewPager.class);
        target.segmentControl = Utils.findRequiredViewAsType(source, R.id.segment_control, "field 'segmentControl'", SegmentControl.class);
        target.statusBar = Utils.findRequiredView(source, R.id.status_bar_placeholder, "field 'statusBar'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            return;
        }
        target.viewPager = null;
        target.segmentControl = null;
        target.statusBar = null;
        this.target = null;
    }
}

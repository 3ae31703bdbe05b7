/*
 * Assigns MainActivity's label, splash, logo, progress bar, pager and tab views from the given
 * root view into the activity's fields, and sets them back to null on unbind.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.view.SlidingTabLayout;
import com.jalrorix.commonlib.view.HackyViewPager;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view is not of the
    // expected class.
    target.devLabel = Utils.findRequiredViewAsType(source, R.id.dev_label, "field 'devLabel'", TextView.class);
    target.splashLayout = Utils.findRequiredView(source, R.id.splash, "field 'splashLayout'");
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", HackyViewPager.class);
    target.mSlidingTabLayout = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field 'mSlidingTabLayout'", SlidingTabLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.devLabel = null;
    target.splashLayout = null;
    target.logo = null;
    target.progressBar = null;
    target.mViewPager = null;
    target.mSlidingTabLayout = null;

    this.target = null;
  }
}

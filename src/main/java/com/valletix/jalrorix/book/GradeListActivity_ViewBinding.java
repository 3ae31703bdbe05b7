/*
 * Connects GradeListActivity's annotated view fields to the inflated layout and routes taps on the
 * empty view to loadGradeList; unbind clears all of it.
 */
package com.valletix.jalrorix.book;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class GradeListActivity_ViewBinding<T extends GradeListActivity> implements Unbinder {
  protected T target;

  private View emptyView;

  @UiThread
  public GradeListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the layout and names the field in the message,
    // so the layout and the fields must stay in step.
    target.statusBarLayout = Utils.findRequiredView(source, R.id.status_bar_layout, "field 'statusBarLayout'");
    target.actionBarLayout = Utils.findRequiredView(source, R.id.action_bar_layout, "field 'actionBarLayout'");
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
    target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_text, "field 'searchView'", TextView.class);
    target.scannerView = Utils.findRequiredViewAsType(source, R.id.scanner, "field 'scannerView'", ImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    // The empty view is also kept here, so unbind can remove its listener after the activity's
    // field is cleared. The debouncing listener drops rapid repeat taps, so a double tap starts
    // one reload.
    emptyView = target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView' and method 'loadGradeList'");
    emptyView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loadGradeList();
      }
    });
    target.progressView = Utils.findRequiredView(source, R.id.progress, "field 'progressView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.statusBarLayout = null;
    target.actionBarLayout = null;
    target.divider = null;
    target.back = null;
    target.searchView = null;
    target.scannerView = null;
    target.recyclerView = null;
    target.emptyView = null;
    target.progressView = null;

    emptyView.setOnClickListener(null);
    emptyView = null;

    this.target = null;
  }
}

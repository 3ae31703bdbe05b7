/*
 * Binds the views of a PhotoViewPlusActivity into its fields and routes clicks on five views to
 * its single onClick method, then undoes both in unbind. The constructor looks up each view in the
 * source by id and casts the ones that back fields. It also keeps every clickable view in a
 * private field so that unbind can clear its listener. Construction runs on the UI thread once the
 * layout exists, and unbind works only once: a second call throws.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class PhotoViewPlusActivity_ViewBinding<T extends PhotoViewPlusActivity> implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * Kept apart from the activity fields so unbind can remove listeners even from views the
   * activity has no field for.
   */
  private View headImgView;

  private View inputLayoutView;

  private View moreImgView;

  private View actionOriginView;

  private View closeImgView;

  @UiThread
  public PhotoViewPlusActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the source or the view has another
    // type, so a layout without one of these ids fails at bind time rather than later with a null
    // field.
    target.statusBarLayout = Utils.findRequiredViewAsType(source, R.id.status_bar_layout, "field 'statusBarLayout'", LinearLayout.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
    target.controlLayout = Utils.findRequiredViewAsType(source, R.id.controlLayout, "field 'controlLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.headImg, "field 'headImg' and method 'onClick'");
    target.headImg = Utils.castView(view, R.id.headImg, "field 'headImg'", ImageView.class);
    headImgView = view;
    // All five listeners call the same onClick, so the activity must tell the views apart by the
    // clicked view, such as its id. The debouncing base class drops rapid repeat clicks before
    // doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.inputLayout, "field 'inputLayout' and method 'onClick'");
    target.inputLayout = Utils.castView(view, R.id.inputLayout, "field 'inputLayout'", LinearLayout.class);
    inputLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.moreImg, "field 'moreImg' and method 'onClick'");
    target.moreImg = Utils.castView(view, R.id.moreImg, "field 'moreImg'", ImageView.class);
    moreImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The activity has no field for this view or for closeImg, so both are only looked up and
    // stored for their listeners.
    view = Utils.findRequiredView(source, R.id.action_origin, "method 'onClick'");
    actionOriginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.closeImg, "method 'onClick'");
    closeImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Clearing target before the fields makes a second unbind throw instead of touching the views
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusBarLayout = null;
    target.content = null;
    target.controlLayout = null;
    target.headImg = null;
    target.titleLayout = null;
    target.inputLayout = null;
    target.moreImg = null;

    // Removing the listeners frees the anonymous classes that capture target, so these views no
    // longer reference the activity.
    headImgView.setOnClickListener(null);
    headImgView = null;
    inputLayoutView.setOnClickListener(null);
    inputLayoutView = null;
    moreImgView.setOnClickListener(null);
    moreImgView = null;
    actionOriginView.setOnClickListener(null);
    actionOriginView = null;
    closeImgView.setOnClickListener(null);
    closeImgView = null;
  }
}

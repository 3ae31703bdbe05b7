/*
 * Looks up views in `source` and stores them in the fields of the `VideoWebViewActivity` target.
 * Each lookup requires its view and names the field in the failure message. The close and detail
 * buttons get debouncing click listeners that both call `target.onClick`. `unbind` clears those
 * fields, removes the two listeners and drops the target, so a second call returns at once.
 */
package com.valletix.jalrorix.web;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class VideoWebViewActivity_ViewBinding<T extends VideoWebViewActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so `unbind` can remove the close button's listener.
   */
  private View closeView;

  private View detailView;

  @UiThread
  public VideoWebViewActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Each lookup throws, citing the quoted field name, if the id is missing or has the wrong
    // type.
    target.animate = Utils.findRequiredViewAsType(source, R.id.animate, "field 'animate'", LinearLayout.class);
    target.tips = Utils.findRequiredViewAsType(source, R.id.tips, "field 'tips'", TextView.class);
    target.mascot = Utils.findRequiredViewAsType(source, R.id.mascot, "field 'mascot'", ImageView.class);
    View view;
    // The close view is fetched once and kept both as a typed `Button` field and as a plain view
    // for its listener.
    view = Utils.findRequiredView(source, R.id.close, "field 'close' and method 'onClick'");
    target.close = Utils.castView(view, R.id.close, "field 'close'", Button.class);
    closeView = view;
    // The debouncing listener drops quick repeated taps before `target.onClick` is called.
    closeView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.detail, "field 'detail' and method 'onClick'");
    target.detail = Utils.castView(view, R.id.detail, "field 'detail'", Button.class);
    detailView = view;
    detailView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.notShow = Utils.findRequiredViewAsType(source, R.id.notShow, "field 'notShow'", CheckBox.class);
    target.faceGuideLayout = Utils.findRequiredViewAsType(source, R.id.faceGuideLayout, "field 'faceGuideLayout'", RelativeLayout.class);
    target.permissionTv = Utils.findRequiredViewAsType(source, R.id.permissionTv, "field 'permissionTv'", TextView.class);
    target.backView = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'backView'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means `unbind` already ran, so the call does nothing.
    if (target == null) {
      return;
    }

    target.animate = null;
    target.tips = null;
    target.mascot = null;
    target.close = null;
    target.detail = null;
    target.notShow = null;
    target.faceGuideLayout = null;
    target.permissionTv = null;
    target.backView = null;

    // Removing the listeners lets the buttons stop holding the target through their callbacks.
    closeView.setOnClickListener(null);
    closeView = null;
    detailView.setOnClickListener(null);
    detailView = null;

    this.target = null;
  }

}

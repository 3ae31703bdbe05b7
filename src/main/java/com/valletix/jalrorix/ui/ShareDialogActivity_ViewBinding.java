/*
 * Wires the ShareDialogActivity fields to their views and makes the R.id.layout view call
 * cancel(). Each lookup requires the view to exist in the inflated layout. unbind() clears the
 * fields and the click listener so the views are no longer held after unbinding.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class ShareDialogActivity_ViewBinding<T extends ShareDialogActivity> implements Unbinder {
  protected T target;

  private View cancelView;

  @UiThread
  public ShareDialogActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.blurImg = Utils.findRequiredViewAsType(source, R.id.blurImg, "field 'blurImg'", ImageView.class);
    target.previewImg = Utils.findRequiredViewAsType(source, R.id.previewImg, "field 'previewImg'", ImageView.class);
    target.gridView = Utils.findRequiredViewAsType(source, R.id.grid, "field 'gridView'", GridView.class);
    target.contentView = Utils.findRequiredView(source, R.id.content, "field 'contentView'");
    cancelView = Utils.findRequiredView(source, R.id.layout, "method 'cancel'");
    // The debouncing listener drops rapid repeat taps, so cancel() runs once per burst of clicks.
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind() returns here, because the first call nulled the target.
    if (target == null) {
      return;
    }
    target.blurImg = null;
    target.previewImg = null;
    target.gridView = null;
    target.contentView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    this.target = null;
  }
}

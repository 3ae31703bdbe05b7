/*
 * Connects UpdateDialogActivity's annotated fields and click handlers to views found under a
 * source view, and undoes that in unbind. The constructor looks up each required view by id,
 * assigns layout, logView and btn, and attaches click listeners that call updateLatter, updateNow
 * and openMarket. It keeps the three clicked views so unbind can detach their listeners later.
 * unbind clears the fields and listeners and then nulls target.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class UpdateDialogActivity_ViewBinding<T extends UpdateDialogActivity> implements Unbinder {
  protected T target;

  private View btnUpdateLatterView;
  private View btnUpdateNowView;
  private View btnOpenMarketView;

  @UiThread
  public UpdateDialogActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.layout = Utils.findRequiredView(source, R.id.update_layout, "field 'layout'");
    target.logView = Utils.findRequiredViewAsType(source, R.id.update_log, "field 'logView'", TextView.class);
    View view;
    // update_btn is both the btn field and the updateLatter trigger, so it is looked up once, cast
    // for the field, and reused for the listener.
    view = Utils.findRequiredView(source, R.id.update_btn, "field 'btn' and method 'updateLatter'");
    target.btn = Utils.castView(view, R.id.update_btn, "field 'btn'", TextView.class);
    btnUpdateLatterView = view;
    // DebouncingOnClickListener filters rapid repeat clicks, so one tap cannot start the handler
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updateLatter();
      }
    });
    view = Utils.findRequiredView(source, R.id.update_btn2, "method 'updateNow'");
    btnUpdateNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updateNow();
      }
    });
    view = Utils.findRequiredView(source, R.id.update_btn3, "method 'openMarket'");
    btnOpenMarketView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openMarket();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call fails here rather than dereferencing
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.layout = null;
    target.logView = null;
    target.btn = null;

    btnUpdateLatterView.setOnClickListener(null);
    btnUpdateLatterView = null;
    btnUpdateNowView.setOnClickListener(null);
    btnUpdateNowView = null;
    btnOpenMarketView.setOnClickListener(null);
    btnOpenMarketView = null;

    this.target = null;
  }
}

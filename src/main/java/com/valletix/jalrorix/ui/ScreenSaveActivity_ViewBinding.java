/*
 * Looks up the tip text, close button and ball view of a ScreenSaveActivity by id and stores them
 * in its fields. A lookup throws if the layout lacks its id, and unbind sets the fields back to
 * null.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.view.BallView;

public class ScreenSaveActivity_ViewBinding<T extends ScreenSaveActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ScreenSaveActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.tipsText = Utils.findRequiredViewAsType(source, R.id.tips_text, "field 'tipsText'", TextView.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_btn, "field 'closeBtn'", TextView.class);
    target.ballView = Utils.findRequiredViewAsType(source, R.id.ball_view, "field 'ballView'", BallView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reading and clearing target before the fields is what makes a second unbind throw.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tipsText = null;
    target.closeBtn = null;
    target.ballView = null;
  }
}

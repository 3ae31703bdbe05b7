/*
 * Wires the six share buttons in DubShareActivity's layout to its onClick method and detaches them
 * again on unbind. Each button's view is kept in its own field only so unbind can clear that
 * button's listener.
 */
package com.valletix.jalrorix.ui;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valletix.jalrorix.R;

public class DubShareActivity_ViewBinding<T extends DubShareActivity> implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind call is detected.
   */
  protected T target;

  private View viewShareFriend;

  private View viewShareWeixin;

  private View viewShareQq;

  private View viewShareQzone;

  private View viewShareWeibo;

  private View viewShareCzq;

  @UiThread
  public DubShareActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the onClick method, if the layout lacks the id, so all six
    // buttons must exist in the layout.
    view = Utils.findRequiredView(source, R.id.share_friend, "method 'onClick'");
    viewShareFriend = view;
    // The debouncing listener drops a click that follows too quickly after another, so a double
    // tap starts one share.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_weixin, "method 'onClick'");
    viewShareWeixin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_qq, "method 'onClick'");
    viewShareQq = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_qzone, "method 'onClick'");
    viewShareQzone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_weibo, "method 'onClick'");
    viewShareWeibo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_czq, "method 'onClick'");
    viewShareCzq = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of touching fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Removing each listener drops the views' references back to the activity.
    viewShareFriend.setOnClickListener(null);
    viewShareFriend = null;
    viewShareWeixin.setOnClickListener(null);
    viewShareWeixin = null;
    viewShareQq.setOnClickListener(null);
    viewShareQq = null;
    viewShareQzone.setOnClickListener(null);
    viewShareQzone = null;
    viewShareWeibo.setOnClickListener(null);
    viewShareWeibo = null;
    viewShareCzq.setOnClickListener(null);
    viewShareCzq = null;

    this.target = null;
  }
}

/*
 * Puts the commit row's button and its two completion layouts, found by id in an inflated row
 * view, into a SentenceAdapter.CommitHolder; unbind() later sets those references back to null.
 */
package com.example.evaluation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SentenceAdapter$CommitHolder_ViewBinding<T extends SentenceAdapter.CommitHolder> implements Unbinder {
  protected T target;

  @UiThread
  public SentenceAdapter$CommitHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.llEvalComplete = Utils.findRequiredViewAsType(source, R.id.ll_eval_complete, "field 'llEvalComplete'", LinearLayout.class);
    target.llEvalUnComplete = Utils.findRequiredViewAsType(source, R.id.ll_eval_uncomplete, "field 'llEvalUnComplete'", LinearLayout.class);
    target.btnCommit = Utils.findRequiredViewAsType(source, R.id.btn_commit, "field 'btnCommit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The first unbind() nulls target, so a second call fails here; each binding must be unbound
    // at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.llEvalComplete = null;
    target.llEvalUnComplete = null;
    target.btnCommit = null;

    this.target = null;
  }
}

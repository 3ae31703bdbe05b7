/*
 * Finds each of the sentence row's seventeen views by id and stores it, type-checked, in the
 * matching field of a SentenceAdapter.SentenceHolder. unbind() sets every one of those fields back
 * to null. The constructor must run before the holder touches any view field. unbind() may run
 * only once per binding, because it nulls target and throws on a second call.
 */
package com.example.evaluation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.example.evaluation.view.RecordView;
import com.example.evaluation.view.WordScrollView;

public class SentenceAdapter$SentenceHolder_ViewBinding<T extends SentenceAdapter.SentenceHolder> implements Unbinder {
  /**
   * The holder being bound; it becomes null after unbind(), which is how a repeated unbind() is
   * caught.
   */
  protected T target;

  @UiThread
  public SentenceAdapter$SentenceHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or its view has another
    // type, so every field set here is non-null afterwards; the text argument names the field in
    // that error.
    target.tvSentence = Utils.findRequiredViewAsType(source, R.id.tvSentence, "field 'tvSentence'", TextView.class);
    target.llAiRead = Utils.findRequiredViewAsType(source, R.id.ll_ai_read, "field 'llAiRead'", LinearLayout.class);
    target.tvStartRecord = Utils.findRequiredViewAsType(source, R.id.tvStartRecord, "field 'tvStartRecord'", TextView.class);
    target.ivRecord = Utils.findRequiredViewAsType(source, R.id.ivRecord, "field 'ivRecord'", RecordView.class);
    target.ivNormalRead = Utils.findRequiredViewAsType(source, R.id.iv_normal_read, "field 'ivNormalRead'", ImageView.class);
    target.tvNormalScore = Utils.findRequiredViewAsType(source, R.id.tv_normal_score, "field 'tvNormalScore'", TextView.class);
    target.tvNormalComment = Utils.findRequiredViewAsType(source, R.id.tv_normal_comment, "field 'tvNormalComment'", TextView.class);
    target.llNormalScore = Utils.findRequiredViewAsType(source, R.id.ll_normal_score, "field 'llNormalScore'", LinearLayout.class);
    target.tvModeHint = Utils.findRequiredViewAsType(source, R.id.tvModeHint, "field 'tvModeHint'", TextView.class);
    target.llModeNormal = Utils.findRequiredViewAsType(source, R.id.ll_mode_normal, "field 'llModeNormal'", LinearLayout.class);
    target.tvExpertScore = Utils.findRequiredViewAsType(source, R.id.tv_expert_score, "field 'tvExpertScore'", TextView.class);
    target.llExpertScore = Utils.findRequiredViewAsType(source, R.id.ll_expert_score, "field 'llExpertScore'", LinearLayout.class);
    target.ivAiRead = Utils.findRequiredViewAsType(source, R.id.iv_ai_read, "field 'ivAiRead'", ImageView.class);
    target.tvModeSwitch = Utils.findRequiredViewAsType(source, R.id.tvModeSwitch, "field 'tvModeSwitch'", TextView.class);
    target.wordRecycler = Utils.findRequiredViewAsType(source, R.id.wordRecycler, "field 'wordRecycler'", WordScrollView.class);
    // The layout id voicLine and the field voiceLineView are spelled differently; both must stay
    // as written for the lookup to match.
    target.voiceLineView = Utils.findRequiredViewAsType(source, R.id.voicLine, "field 'voiceLineView'", VoiceLineView.class);
    target.tvCancelRecord = Utils.findRequiredViewAsType(source, R.id.tvCancelRecord, "field 'tvCancelRecord'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target was already released by an earlier unbind().
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvSentence = null;
    target.llAiRead = null;
    target.tvStartRecord = null;
    target.ivRecord = null;
    target.ivNormalRead = null;
    target.tvNormalScore = null;
    target.tvNormalComment = null;
    target.llNormalScore = null;
    target.tvModeHint = null;
    target.llModeNormal = null;
    target.tvExpertScore = null;
    target.llExpertScore = null;
    target.ivAiRead = null;
    target.tvModeSwitch = null;
    target.wordRecycler = null;
    target.voiceLineView = null;
    target.tvCancelRecord = null;

    // Dropping target last is what lets the null check above reject any later unbind() call.
    this.target = null;
  }
}

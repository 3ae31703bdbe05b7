/*
 * Binds the views of an EvaluationActivity in the ButterKnife style. The constructor looks up each
 * required view in source by id, stores it in the matching target field, and routes clicks on the
 * back button to target.back(). unbind reverses this by nulling every field and detaching that
 * listener. Call unbind once per binding; a second call throws.
 */
package com.example.evaluation;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

public class EvaluationActivity_ViewBinding<T extends EvaluationActivity> implements Unbinder {
    /**
     * Doubles as the bound flag: non-null from construction until unbind runs.
     */
    protected T target;

    /**
     * Kept only so unbind can remove the click listener it installed.
     */
    private View backView;

    @UiThread
    public EvaluationActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted text names the field in that error.
        target.itemPicker = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.item_picker, "field 'itemPicker'", DiscreteScrollView.class);
        target.rvSentenceNumber = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rv_sentence_number, "field 'rvSentenceNumber'", RecyclerView.class);
        target.tvCurrent = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvCurrent, "field 'tvCurrent'", TextView.class);
        target.tvTotal = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvTotal, "field 'tvTotal'", TextView.class);
        // Looked up once as a plain View so the same instance serves both the ivBack field and the
        // listener kept in backView.
        View view = butterknife.internal.Utils.findRequiredView(source, R.id.ivBack, "field 'ivBack' and method 'back'");
        target.ivBack = butterknife.internal.Utils.castView(view, R.id.ivBack, "field 'ivBack'", ImageView.class);
        backView = view;
        // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a fast
        // double tap calls back() once.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }
        });
        target.flTopScore = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fl_top_score, "field 'flTopScore'", FrameLayout.class);
        target.ivQuestion = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivQuestion, "field 'ivQuestion'", ImageView.class);
        target.tvAverageScore = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvAverageScore, "field 'tvAverageScore'", TextView.class);
        target.flEvalContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fl_eval_container, "field 'flEvalContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.itemPicker = null;
        target.rvSentenceNumber = null;
        target.tvCurrent = null;
        target.tvTotal = null;
        target.ivBack = null;
        target.flTopScore = null;
        target.ivQuestion = null;
        target.tvAverageScore = null;
        target.flEvalContainer = null;

        // Removing the listener drops the anonymous class's reference to target, so the view no
        // longer holds the activity.
        backView.setOnClickListener(null);
        backView = null;

        this.target = null;
    }
}

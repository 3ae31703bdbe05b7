/*
 * An image view that keeps its hosting EvaluationActivity, taken by casting the context it is
 * built with.
 */
package com.example.evaluation.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.example.evaluation.EvaluationActivity;

public class RecordView extends android.support.v7.widget.AppCompatImageView {

    private EvaluationActivity activity;

    public RecordView(Context context) {
        // Passes null attributes so both constructors run the same cast.
        this(context, null);
    }


    public RecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Throws ClassCastException unless the context passed in is an EvaluationActivity.
        activity = (EvaluationActivity) context;
    }
}

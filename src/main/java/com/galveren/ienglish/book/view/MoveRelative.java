/*
 * A full-width text bar. Its text changes only when moveInvalidate copies the stored translation
 * onto it, and its touch handler moves it vertically by translation, kept inside the parent.
 */
package com.galveren.ienglish.book.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The translation bar over the page during reading: shows the sentence's translation and can be
 * dragged up and down within its parent.
 */
public class MoveRelative extends RelativeLayout {

    private TextView textView;
    private String tranlate = "";
    private float lastY;

    public MoveRelative(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.parseColor("#CC30324B"));
        textView.setPadding(24, 16, 24, 16);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTranlate(String tranlate) {
        this.tranlate = tranlate == null ? "" : tranlate;
    }

    /** Never null. */
    public String getTranlate() {
        return tranlate;
    }

    /** Shows the text set last. */
    public void moveInvalidate() {
        textView.setText(tranlate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used because the view itself moves, so a view-relative Y
            // would shift with each step.
            lastY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float top = getTranslationY() + event.getRawY() - lastY;
            int room = ((android.view.View) getParent()).getHeight() - getHeight();
            // Clamps to the range 0 to parent height minus own height. Example: parent 1000, bar
            // 200, translation 790 and a drag of +30 give 820, clamped to 800; a bar taller than
            // its parent stays at 0.
            setTranslationY(Math.max(0, Math.min(room, top)));
            lastY = event.getRawY();
        }
        // Consuming every event, ACTION_DOWN included, is what makes the following moves arrive
        // here, and it keeps touches from reaching the page below.
        return true;
    }
}

/*
 * Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview, not served):
 * the point of a view that scaling and rotating keep in place.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class Pivot {

    private final boolean xAxis;

    private Pivot(boolean xAxis) {
        this.xAxis = xAxis;
    }

    /** Sets this pivot on the view, for its current size. */
    public void setOn(View view) {
        if (xAxis) {
            view.setPivotX(view.getWidth() * 0.5f);
        } else {
            view.setPivotY(view.getHeight() * 0.5f);
        }
    }

    public enum X {
        CENTER;

        public Pivot create() {
            return new Pivot(true);
        }
    }

    public enum Y {
        CENTER;

        public Pivot create() {
            return new Pivot(false);
        }
    }
}

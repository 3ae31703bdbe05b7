/*
 * Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview, not served):
 * the direction the items page in.
 */
package com.yarolegovich.discretescrollview;

import android.support.v7.widget.LinearLayoutManager;

public enum Orientation {
    HORIZONTAL(LinearLayoutManager.HORIZONTAL);

    final int layoutOrientation;

    Orientation(int layoutOrientation) {
        this.layoutOrientation = layoutOrientation;
    }
}

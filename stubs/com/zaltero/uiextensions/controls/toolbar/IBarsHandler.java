/*
 * Stand-in for the PDF library's tool bar handler (com.zaltero.uiextensions.controls.toolbar): the
 * default reader's top and bottom bars.
 */
package com.zaltero.uiextensions.controls.toolbar;

public interface IBarsHandler {
    enum BarName {
        TOP_BAR,
        BOTTOM_BAR
    }

    /** Empties the bar, which stays on screen. */
    void removeAllItems(BarName barName);

    /** Takes the bar off the screen; false when it was not there. */
    boolean removeToolBar(BarName barName);
}

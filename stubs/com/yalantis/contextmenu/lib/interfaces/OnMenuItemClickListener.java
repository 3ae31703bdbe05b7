/*
 * Replacement for the context menu library (com.yalantis.contextmenu, not served): told which
 * menu row was tapped.
 */
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
    void onMenuItemClick(View clickedView, int position);
}

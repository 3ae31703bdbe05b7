/*
 * Stand-in for the PDF library's row click listener (com.zaltero.uiextensions.controls.filelist):
 * registers itself on its view and knows the row position it currently serves.
 */
package com.zaltero.uiextensions.controls.filelist;

import android.view.View;

public abstract class PositionClickListener implements View.OnClickListener {
    private int position;

    public PositionClickListener(View view, int position) {
        this.position = position;
        view.setOnClickListener(this);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

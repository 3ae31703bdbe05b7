/*
 * Stand-in for the live-class SDK's document view (com.gensee.view.GSDocViewGx): the stand-in
 * renders no slides; the player writes the name of the document or page it shows as text.
 */
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class GSDocViewGx extends TextView {
    public GSDocViewGx(Context context) {
        this(context, null);
    }

    public GSDocViewGx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}

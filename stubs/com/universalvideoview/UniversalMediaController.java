/*
 * Replacement for UniversalMediaController (com.universalvideoview, a video view library, not
 * served): the bar laid over a UniversalVideoView, shown while it is fullscreen.
 */
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class UniversalMediaController extends FrameLayout {

    public UniversalMediaController(Context context) {
        super(context);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

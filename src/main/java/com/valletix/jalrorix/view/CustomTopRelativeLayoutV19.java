/*
 * On API 19 and below, zeroes the top system-window inset before the standard RelativeLayout
 * handling, so the layout is not padded down for the status bar. On newer versions the insets pass
 * through unchanged.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class CustomTopRelativeLayoutV19 extends RelativeLayout {
    public CustomTopRelativeLayoutV19(Context context) {
        super(context);
    }

    public CustomTopRelativeLayoutV19(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTopRelativeLayoutV19(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if(android.os.Build.VERSION.SDK_INT<=19) {
            Log.d("CustomTopRelativeLayout", "fitSystemWindows top:" + insets.top);
            // The Rect is changed in place before super reads it; the log line above records the
            // original top value.
            insets.top = 0;
        }
        return super.fitSystemWindows(insets);
    }
}

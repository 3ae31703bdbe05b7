/*
 * Stand-in for the PDF library's geometry helper (com.zaltero.uiextensions.utils.AppDmUtil).
 */
package com.zaltero.uiextensions.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class AppDmUtil {

    /** The smallest whole-pixel rectangle that holds rectF. */
    public static Rect rectFToRect(RectF rectF) {
        Rect rect = new Rect();
        rectF.roundOut(rect);
        return rect;
    }
}

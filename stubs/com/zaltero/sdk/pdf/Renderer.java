/*
 * Stand-in for the PDF library's Renderer (com.zaltero.sdk.pdf). Page content can't be drawn
 * without the real renderer: the stand-in paints the page's area, mapped by the display matrix,
 * in white onto the bitmap.
 */
package com.zaltero.sdk.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.common.Progressive;

public class Renderer {
    private Bitmap bitmap;

    public Renderer(Bitmap bitmap) throws PDFException {
        if (bitmap == null) throw new PDFException(PDFError.PARAM_INVALID);
        this.bitmap = bitmap;
    }

    /** pause is not used: the stand-in renders in one step. */
    public Progressive startRender(final PDFPage page, final Matrix matrix, Object pause) throws PDFException {
        if (bitmap == null) throw new PDFException(PDFError.HANDLER_ERROR);
        if (page == null || matrix == null) throw new PDFException(PDFError.PARAM_INVALID);
        return new Progressive(new Progressive.Step() {
            @Override
            public void run() throws PDFException {
                RectF area = new RectF(0, 0, page.getWidth(), page.getHeight());
                matrix.mapRect(area);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                new Canvas(bitmap).drawRect(area, paint);
            }
        });
    }

    public void release() {
        bitmap = null;
    }
}

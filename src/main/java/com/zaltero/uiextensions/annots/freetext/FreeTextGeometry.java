/*
 * Maps freetext annotation rects into page view space and works with their eight resize handles.
 * getHandlePoints lays the handles out as x,y pairs, hitTestHandle finds which handle a touch
 * lands on, and createResizeMatrix turns a drag of that handle into a scale about the opposite
 * handle.
 */
package com.zaltero.uiextensions.annots.freetext;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.annots.Annot;

/**
 * Geometry helpers for the handles of a freetext annotation.
 */
public class FreeTextGeometry {
    //convert a pdf length to a page view length.
    public static float pdfLengthToView(PDFViewCtrl pdfViewCtrl, int pageIndex, float len) {
        RectF rectF = new RectF(0, 0, len, len);
        pdfViewCtrl.convertPdfRectToPageViewRect(rectF, rectF, pageIndex);
        // Taking the absolute width keeps the length non-negative whatever direction the converted
        // rect has.
        return (Math.abs(rectF.width()));
    }

    public static int hitTestHandle(PDFViewCtrl pdfViewCtrl, int pageIndex, Annot annot, float x, float y) {
        try {
            RectF rectF = annot.getRect();
            pdfViewCtrl.convertPdfRectToPageViewRect(rectF, rectF, pageIndex);
            float[] arr = getHandlePoints(new RectF(rectF));
            RectF rectPoint = new RectF();
            // Handles are checked in index order, so where touch areas overlap on a small
            // annotation the lower index wins.
            for (int i = 0; i < arr.length / 2; i++) {
                float points_x = arr[i * 2];
                float points_y = arr[i * 2 + 1];
                rectPoint.set(points_x, points_y, points_x, points_y);
                // Pads the point by 10 PDF units converted to view units on each side, giving a
                // square touch area 20 units wide.
                rectPoint.inset(-pdfLengthToView(pdfViewCtrl, pageIndex,10), -pdfLengthToView(pdfViewCtrl, pageIndex,10));
                if (rectPoint.contains(x, y)) {
                    return i;
                }
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }

        // Reached when no handle is hit or reading the rect fails.
        return -1;
    }

    //the eight handle points (corners and edge midpoints), clockwise from the left top.
    public static float[] getHandlePoints(RectF rectF) {
        float left = rectF.left, right = rectF.right, top = rectF.top, bottom = rectF.bottom;
        float points[] = {
                left, top,
                (left + right) / 2.0f, top,
                right, top,
                right, (top + bottom) / 2.0f,
                right, bottom,
                (right + left) / 2.0f, bottom,
                left, bottom,
                left, (top + bottom) / 2.0f
        };

        return points;
    }

    public static Matrix createResizeMatrix(int whichPoint, RectF rect, float tx, float ty) {
        Matrix mtx = new Matrix();

        // Any index above 7 gets an identity matrix.
        if (whichPoint > 7) {
            return mtx;
        }

        float[] f = getHandlePoints(rect);
        float px = f[whichPoint * 2], py = f[whichPoint * 2 + 1], cx = 0, cy = 0;
        // The opposite handle sits four positions away, eight floats on; for example, handle 1
        // (top middle) pairs with handle 5 (bottom middle).
        if (whichPoint < 4 && whichPoint >= 0) {// anti-point
            cx = f[whichPoint * 2 + 8];
            cy = f[whichPoint * 2 + 9];
        } else if (whichPoint >= 4) {
            cx = f[whichPoint * 2 - 8];
            cy = f[whichPoint * 2 - 7];
        }

        // The scale is the new distance from the fixed point over the old one; px=100, cx=0, tx=20
        // gives 1.2.
        float xscale = (px + tx - cx) / (px - cx);
        float yscale = (py + ty - cy) / (py - cy);

        // Corners scale both axes; top and bottom middles scale only y; left and right middles
        // scale only x.
        switch (whichPoint) {
            case 0:
            case 2:
            case 4:
            case 6:
                mtx.postScale(xscale, yscale, cx, cy);
                break;
            case 1:
            case 5:
                mtx.postScale(1, yscale, cx, cy);
                break;
            case 3:
            case 7:
                mtx.postScale(xscale, 1, cx, cy);
                break;
        }

        return mtx;
    }
}

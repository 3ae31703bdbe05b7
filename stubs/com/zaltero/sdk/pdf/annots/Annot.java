/*
 * Stand-in for the PDF library's Annot (com.zaltero.sdk.pdf.annots): an annotation's rectangle in
 * page space, kept in the stand-in's handle table.
 */
package com.zaltero.sdk.pdf.annots;

import android.graphics.RectF;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

public class Annot {
    /** Annotation types, numbered in the order of the PDF standard's list of subtypes. */
    public static final int e_FreeText = 3;
    public static final int e_Widget = 20;

    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected Annot(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected static long getCPtr(Annot annot) {
        return (annot == null) ? 0 : annot.cPtr;
    }

    /** The handle of annot, for the stand-in's other packages. */
    public static long getCPtrOf(Annot annot) {
        return getCPtr(annot);
    }

    /** Makes the annotation for PDFPage.addAnnot. */
    public static Annot create(int type, RectF rect) {
        long handle = Handles.put(new RectF(rect));
        return (type == e_Widget) ? new Widget(handle, false) : new Annot(handle, false);
    }

    /** A copy of the rectangle in page space. */
    public RectF getRect() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return new RectF(Handles.get(cPtr, RectF.class));
    }
}

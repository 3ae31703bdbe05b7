/*
 * Stand-in for the PDF library's Destination (com.zaltero.sdk.pdf.action): the page that a go-to
 * action leads to, kept in the stand-in's handle table.
 */
package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;

public class Destination {
    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected Destination(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected static long getCPtr(Destination dest) {
        return (dest == null) ? 0 : dest.cPtr;
    }

    /** A destination that shows the whole page pageIndex. */
    public static Destination createFitPage(PDFDoc doc, int pageIndex) throws PDFException {
        if (doc == null || pageIndex < 0) throw new PDFException(PDFError.PARAM_INVALID);
        return new Destination(Handles.put(Integer.valueOf(pageIndex)), true);
    }

    public int getPageIndex() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return Handles.get(cPtr, Integer.class);
    }
}

/*
 * Stand-in for the PDF library's SecurityHandler base (com.zaltero.sdk.pdf): owns its entry in the
 * stand-in's handle table; the handlers in pdf.security extend it.
 */
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

public class SecurityHandler {
    /** The type of a handler that sets no security. */
    public static final int e_securityNone = 0;

    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected SecurityHandler(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected synchronized void delete() {
        if (cPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                Handles.free(cPtr);
            }
            cPtr = 0;
        }
    }

    public int getSecurityType() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return e_securityNone;
    }
}

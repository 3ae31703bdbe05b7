/*
 * Stand-in for the PDF library's FormField (com.zaltero.sdk.pdf.form): a named field and its
 * controls.
 */
package com.zaltero.sdk.pdf.form;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

public class FormField {
    /** Field types (only the ones the stand-in treats apart). */
    public static final int e_TypeCheckBox = 2;
    public static final int e_TypeRadioButton = 3;

    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected FormField(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    public String getName() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return FormsJNI.FormField_getName(cPtr);
    }
}

/*
 * Stand-in for the PDF library's interactive form (com.zaltero.sdk.pdf.form.Form): fields by name,
 * each with its controls and their widgets on the pages.
 */
package com.zaltero.sdk.pdf.form;

import android.graphics.RectF;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.annots.Annot;

import java.util.HashMap;
import java.util.Map;

public class Form {
    private final PDFDoc doc;
    private final Map<String, Long> fields = new HashMap<String, Long>();

    public Form(PDFDoc doc) throws PDFException {
        if (doc == null) throw new PDFException(PDFError.PARAM_INVALID);
        this.doc = doc;
    }

    private static FormField createFieldFormHandle(long cPtr) {
        return (cPtr == 0) ? null : new FormField(cPtr, false);
    }

    /**
     * Adds a control with its widget at rect (page space) on page to the field fieldName, making
     * the field with fieldType (FormField.e_Type...) when it is new.
     */
    public FormControl addControl(PDFPage page, String fieldName, int fieldType, RectF rect) throws PDFException {
        if (page == null || page.getDocument() != doc || fieldName == null || fieldName.length() == 0) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }
        Long field = fields.get(fieldName);
        if (field == null) {
            field = FormsJNI.new_FormField(fieldName, fieldType);
            fields.put(fieldName, field);
        }
        long widget = Annot.getCPtrOf(page.addAnnot(Annot.e_Widget, rect));
        return new FormControl(FormsJNI.FormField_addControl(field, widget), false);
    }
}

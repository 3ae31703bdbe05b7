/*
 * Stand-in for the PDF library's Widget annotation (com.zaltero.sdk.pdf.annots): the annotation
 * that shows a form control on its page.
 */
package com.zaltero.sdk.pdf.annots;

public class Widget extends Annot {

    protected Widget(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }

    protected static long getCPtr(Widget widget) {
        return Annot.getCPtr(widget);
    }
}

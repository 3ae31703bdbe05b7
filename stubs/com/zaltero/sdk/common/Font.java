/*
 * Stand-in for the PDF library's Font (com.zaltero.sdk.common): one of the 14 standard PDF fonts,
 * kept in the stand-in's handle table.
 */
package com.zaltero.sdk.common;

public class Font {
    /** The standard fonts by id, in the order of the PDF standard 14 font list. */
    private static final String[] STANDARD_NAMES = {
            "Courier", "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique",
            "Helvetica", "Helvetica-Bold", "Helvetica-BoldOblique", "Helvetica-Oblique",
            "Times-Roman", "Times-Bold", "Times-BoldItalic", "Times-Italic",
            "Symbol", "ZapfDingbats"};

    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected Font(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected static long getCPtr(Font font) {
        return (font == null) ? 0 : font.cPtr;
    }

    public Font(int fontId) throws PDFException {
        this(newStandardFont(fontId), true);
    }

    private static long newStandardFont(int fontId) throws PDFException {
        if (fontId < 0 || fontId >= STANDARD_NAMES.length) throw new PDFException(PDFError.PARAM_INVALID);
        return Handles.put(STANDARD_NAMES[fontId]);
    }

    public String getName() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return Handles.get(cPtr, String.class);
    }

    public synchronized void release() {
        if (cPtr != 0 && swigCMemOwn) {
            Handles.free(cPtr);
        }
        swigCMemOwn = false;
        cPtr = 0;
    }
}

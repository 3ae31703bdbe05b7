/*
 * Stand-in for the PDF library's FileSpec (com.zaltero.sdk.common): names a file that an action
 * refers to, kept in the stand-in's handle table.
 */
package com.zaltero.sdk.common;

import com.zaltero.sdk.pdf.PDFDoc;

public class FileSpec {
    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected FileSpec(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected static long getCPtr(FileSpec fileSpec) {
        return (fileSpec == null) ? 0 : fileSpec.cPtr;
    }

    public FileSpec(PDFDoc doc) throws PDFException {
        this(newFileSpec(doc), true);
    }

    private static long newFileSpec(PDFDoc doc) throws PDFException {
        if (doc == null) throw new PDFException(PDFError.PARAM_INVALID);
        return Handles.put(new StringBuilder());
    }

    public String getFileName() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return Handles.get(cPtr, StringBuilder.class).toString();
    }

    public void setFileName(String fileName) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        StringBuilder name = Handles.get(cPtr, StringBuilder.class);
        name.setLength(0);
        name.append(fileName);
    }
}

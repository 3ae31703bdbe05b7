/*
 * Stand-in for the PDF library's PDFDictionary (com.zaltero.sdk.pdf.objects): keys mapped to
 * objects.
 */
package com.zaltero.sdk.pdf.objects;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

public class PDFDictionary extends PDFObject {

    protected PDFDictionary(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }

    protected static long getCPtr(PDFDictionary dict) {
        return PDFObject.getCPtr(dict);
    }

    public static PDFDictionary create() {
        return new PDFDictionary(new Value(e_Dictionary, null).handle(), true);
    }

    public void setAt(String key, PDFObject object) throws PDFException {
        if (key == null || object == null) throw new PDFException(PDFError.PARAM_INVALID);
        value().entries.put(key, object.value());
    }

    public PDFObject getElement(String key) throws PDFException {
        Value element = value().entries.get(key);
        if (element == null) return null;
        return (element.type == e_Dictionary) ? new PDFDictionary(element.handle(), false)
                : new PDFObject(element.handle(), false);
    }
}

/*
 * Stand-in for the PDF library's PDFObject (com.zaltero.sdk.pdf.objects): names, strings and
 * dictionaries as plain Java values in the stand-in's handle table.
 */
package com.zaltero.sdk.pdf.objects;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.util.LinkedHashMap;
import java.util.Map;

public class PDFObject {
    /** Object types, numbered in the order of the PDF standard's list of object kinds. */
    public static final int e_String = 3;
    public static final int e_Name = 4;
    public static final int e_Dictionary = 6;

    /** The value behind a handle: a name's or string's text, or a dictionary's entries. */
    public static final class Value {
        public final int type;
        public final String text;
        public final Map<String, Value> entries;
        private long handle;

        public Value(int type, String text) {
            this.type = type;
            this.text = text;
            entries = (type == e_Dictionary) ? new LinkedHashMap<String, Value>() : null;
        }

        public synchronized long handle() {
            if (handle == 0) handle = Handles.put(this);
            return handle;
        }

        /** The text of the entry under key when it is of the given type, else null. */
        public String textAt(String key, int entryType) {
            Value value = (entries == null) ? null : entries.get(key);
            return (value == null || value.type != entryType) ? null : value.text;
        }
    }

    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected PDFObject(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected static long getCPtr(PDFObject obj) {
        return (obj == null) ? 0 : obj.cPtr;
    }

    /** The wrapper of the right class for a handle. */
    private static PDFObject create(long cPtr, int type) {
        if (cPtr == 0) return null;
        return (type == e_Dictionary) ? new PDFDictionary(cPtr, false) : new PDFObject(cPtr, false);
    }

    Value value() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return Handles.get(cPtr, Value.class);
    }

    public static PDFObject createFromName(String name) {
        return new PDFObject(new Value(e_Name, name).handle(), true);
    }

    public static PDFObject createFromString(String text) {
        return new PDFObject(new Value(e_String, text).handle(), true);
    }

    /** The text of a string or name object. */
    public String getWideString() throws PDFException {
        return value().text;
    }
}

/*
 * Wraps a native JavaScript action handle for Java callers: each accessor first checks that the
 * handle is still live, then forwards to the ActionsJNI bindings. Instances come from
 * createFromPDFObj, which looks up the native handles of the document and PDF object through
 * reflection via getObjectHandle. Both delete and release zero the handle, and after that every
 * accessor throws HANDLER_ERROR.
 */
package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.objects.PDFDictionary;
import com.zaltero.sdk.pdf.objects.PDFObject;

public class JavaScriptAction extends Action {
    /**
     * Native address of the JavaScript action itself, kept apart from the upcast address handed to
     * the superclass; it is zero once deleted or released.
     */
    private transient long nativePtr;

    protected JavaScriptAction(long cPtr, boolean cMemoryOwn) {
        super(ActionsJNI.JavaScriptAction_SWIGUpcast(cPtr), cMemoryOwn);
        nativePtr = cPtr;
    }

    protected static long getCPtr(JavaScriptAction obj) {
        return (obj == null) ? 0 : obj.nativePtr;
    }

    @Override
    protected synchronized void delete() throws PDFException {
        // Clearing the ownership flag before the native free and zeroing the handle make a
        // repeated delete skip the free.
        if(nativePtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ActionsJNI.delete_JavaScriptAction(nativePtr);
            }

            nativePtr = 0;
        }

        super.delete();
    }

    @Override
    public void release() throws PDFException {
        super.release();

        nativePtr = 0;
    }

    public static JavaScriptAction createFromPDFObj(PDFDoc document, PDFObject obj) throws PDFException {
        if (document == null || obj == null) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }

        // If either handle lookup fails, getObjectHandle yields 0 and the native call receives 0
        // for that handle.
        long cptr = ActionsJNI.JavaScriptAction_createFromPDFObj(getObjectHandle(document), 
                                                                 document, 
                                                                 getObjectHandle(obj));
        if (cptr == 0) {
            return null;
        }

        // With ownership false, this wrapper's delete does not call delete_JavaScriptAction on the
        // native action.
        return new JavaScriptAction(cptr, false);
    }

    public String getScript() throws PDFException {
        if (nativePtr == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }

        return ActionsJNI.JavaScriptAction_getScript(nativePtr, this);
    }

    public void setScript(String script) throws PDFException {
        if (nativePtr == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        // Null, empty or whitespace-only scripts are rejected, so "  \t" fails here while " x"
        // passes.
        if (isBlank(script)) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }

        ActionsJNI.JavaScriptAction_setScript(nativePtr, this, script);
    }

    public PDFDictionary getDict() throws PDFException {
        if (nativePtr == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }

        long cptr = ActionsJNI.JavaScriptAction_getDict(nativePtr, this);
        if (cptr == 0) {
            return null;
        }

        // 6 is the dictionary object type passed to PDFObject.create
        return (PDFDictionary) ReflectionHelper.invokeStatic(PDFObject.class, 
                                                             "create", 
                                                             new Class<?>[] { long.class, int.class }, 
                                                             new Object[] { cptr, 6 });
    }

    protected static long getObjectHandle(Object obj) {
        long handle = 0;
        if (obj != null) {
            try {
                // The lookup uses obj's runtime class, and a failed lookup throws PDFException,
                // which is swallowed here so the handle stays 0.
                handle = (Long) ReflectionHelper.invokeStatic(obj.getClass(), "getCPtr", obj);
            } catch (PDFException e) {
            }
        }

        return handle;
    }

    private boolean isBlank(String str) {
        boolean isBlank = false;
        if (str == null || str.length() == 0) {
            isBlank = true;
        } else {
            // Returns false at the first non-whitespace char, and reaching the end means every
            // char is whitespace.
            for (int i = 0, len = str.length(); i < len; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return isBlank;
                }
            }
            isBlank = true;
        }

        return isBlank;
    }
}

/*
 * Stand-in for the PDF library's Action base (com.zaltero.sdk.pdf.action): an action dictionary
 * with its type in /S, kept in the stand-in's handle table; the typed actions extend it.
 */
package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;

public class Action {
    /** Action types, numbered in the order of the PDF standard's list of action types. */
    public static final int e_TypeGoToR = 2;
    public static final int e_TypeLaunch = 4;
    public static final int e_TypeJavaScript = 14;

    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected Action(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        swigCMemOwn = cMemoryOwn;
    }

    protected static long getCPtr(Action action) {
        return (action == null) ? 0 : action.cPtr;
    }

    protected synchronized void delete() throws PDFException {
        if (cPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ActionsJNI.delete_Action(cPtr);
            }
            cPtr = 0;
        }
    }

    public void release() throws PDFException {
        delete();
    }

    /** A new action of the given type for doc, as its typed class. */
    public static Action create(PDFDoc doc, int actionType) throws PDFException {
        if (doc == null) throw new PDFException(PDFError.PARAM_INVALID);
        long cPtr = ActionsJNI.Action_create(actionType);
        switch (actionType) {
            case e_TypeGoToR:
                return new RemoteGotoAction(cPtr, true);
            case e_TypeLaunch:
                return new LaunchAction(cPtr, true);
            default:
                return new JavaScriptAction(cPtr, true);
        }
    }
}

/*
 * Stand-in for the PDF library's native action calls (com.zaltero.sdk.pdf.action.ActionsJNI): each
 * action is a Record in the stand-in's handle table whose dictionary holds /S and, for
 * JavaScript, /JS. A subclass pointer and its base pointer are the same handle.
 */
package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.FileSpec;
import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.objects.PDFObject;

public class ActionsJNI {
    private static final String[] SUBTYPES = {null, "GoTo", "GoToR", "GoToE", "Launch", "Thread", "URI", "Sound",
            "Movie", "Hide", "Named", "SubmitForm", "ResetForm", "ImportData", "JavaScript"};

    static final class Record {
        final PDFObject.Value dict;
        long fileSpec;
        int newWindowFlag;
        String winFileName, winDefaultDirectory, winAppOperation, winAppParameter;
        long destination;
        String destinationName;

        Record(PDFObject.Value dict) {
            this.dict = dict;
        }
    }

    private static Record record(long cPtr) {
        return Handles.get(cPtr, Record.class);
    }

    static long Action_create(int actionType) throws PDFException {
        if (actionType != Action.e_TypeGoToR && actionType != Action.e_TypeLaunch
                && actionType != Action.e_TypeJavaScript) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }
        PDFObject.Value dict = new PDFObject.Value(PDFObject.e_Dictionary, null);
        dict.entries.put("Type", new PDFObject.Value(PDFObject.e_Name, "Action"));
        dict.entries.put("S", new PDFObject.Value(PDFObject.e_Name, SUBTYPES[actionType]));
        return Handles.put(new Record(dict));
    }

    public static void delete_Action(long cPtr) {
        Handles.free(cPtr);
    }

    public static long JavaScriptAction_SWIGUpcast(long cPtr) {
        return cPtr;
    }

    public static void delete_JavaScriptAction(long cPtr) {
        Handles.free(cPtr);
    }

    /** 0 unless objPtr is a dictionary whose /S is the name JavaScript. */
    public static long JavaScriptAction_createFromPDFObj(long docPtr, PDFDoc doc, long objPtr) {
        if (docPtr == 0 || objPtr == 0) return 0;
        PDFObject.Value dict = Handles.get(objPtr, PDFObject.Value.class);
        if (dict.type != PDFObject.e_Dictionary || !"JavaScript".equals(dict.textAt("S", PDFObject.e_Name))) {
            return 0;
        }
        return Handles.put(new Record(dict));
    }

    public static String JavaScriptAction_getScript(long cPtr, JavaScriptAction action) {
        // Only a /JS held as a string is looked up here. The PDF standard also lets /JS be a text
        // stream.
        String script = record(cPtr).dict.textAt("JS", PDFObject.e_String);
        return (script == null) ? "" : script;
    }

    public static void JavaScriptAction_setScript(long cPtr, JavaScriptAction action, String script) {
        record(cPtr).dict.entries.put("JS", new PDFObject.Value(PDFObject.e_String, script));
    }

    public static long JavaScriptAction_getDict(long cPtr, JavaScriptAction action) {
        return record(cPtr).dict.handle();
    }

    public static long LaunchAction_SWIGUpcast(long cPtr) {
        return cPtr;
    }

    public static void delete_LaunchAction(long cPtr) {
        Handles.free(cPtr);
    }

    public static long LaunchAction_GetFileSpec(long cPtr, LaunchAction action) {
        return record(cPtr).fileSpec;
    }

    public static void LaunchAction_SetFileSpec(long cPtr, LaunchAction action, long fileSpecPtr, FileSpec fileSpec) {
        record(cPtr).fileSpec = fileSpecPtr;
    }

    public static int LaunchAction_GetNewWindowFlag(long cPtr, LaunchAction action) {
        return record(cPtr).newWindowFlag;
    }

    public static void LaunchAction_SetNewWindowFlag(long cPtr, LaunchAction action, int flag) {
        record(cPtr).newWindowFlag = flag;
    }

    public static String LaunchAction_GetWinFileName(long cPtr, LaunchAction action) {
        return record(cPtr).winFileName;
    }

    public static String LaunchAction_GetWinDefaultDirectory(long cPtr, LaunchAction action) {
        return record(cPtr).winDefaultDirectory;
    }

    public static String LaunchAction_GetWinAppOperation(long cPtr, LaunchAction action) {
        return record(cPtr).winAppOperation;
    }

    public static String LaunchAction_GetWinAppParameter(long cPtr, LaunchAction action) {
        return record(cPtr).winAppParameter;
    }

    /**
     * The Windows launch parameters stay in the record. They are not written into a /Win
     * dictionary as the PDF standard lays them out, so they never appear in the action's
     * dictionary.
     */
    public static void LaunchAction_SetWinLaunchParameter(long cPtr, LaunchAction action, String fileName,
                                                          String defaultDir, String operation, String parameter) {
        Record record = record(cPtr);
        record.winFileName = fileName;
        record.winDefaultDirectory = defaultDir;
        record.winAppOperation = operation;
        record.winAppParameter = parameter;
    }

    public static long RemoteGotoAction_SWIGUpcast(long cPtr) {
        return cPtr;
    }

    public static void delete_RemoteGotoAction(long cPtr) {
        Handles.free(cPtr);
    }

    public static long RemoteGotoAction_GetDestination(long cPtr, RemoteGotoAction action) {
        return record(cPtr).destination;
    }

    public static void RemoteGotoAction_SetDestination(long cPtr, RemoteGotoAction action, long destPtr, Destination dest) {
        // The destination and file spec handles are kept only in the record. They are not written
        // into /D or /F of the action dictionary, where the PDF standard puts them.
        record(cPtr).destination = destPtr;
    }

    public static String RemoteGotoAction_GetDestinationName(long cPtr, RemoteGotoAction action) {
        return record(cPtr).destinationName;
    }

    public static void RemoteGotoAction_SetDestinationName(long cPtr, RemoteGotoAction action, String name) {
        record(cPtr).destinationName = name;
    }

    public static long RemoteGotoAction_GetFileSpec(long cPtr, RemoteGotoAction action) {
        return record(cPtr).fileSpec;
    }

    public static void RemoteGotoAction_SetFileSpec(long cPtr, RemoteGotoAction action, long fileSpecPtr, FileSpec fileSpec) {
        record(cPtr).fileSpec = fileSpecPtr;
    }

    public static int RemoteGotoAction_GetNewWindowFlag(long cPtr, RemoteGotoAction action) {
        return record(cPtr).newWindowFlag;
    }

    public static void RemoteGotoAction_SetNewWindowFlag(long cPtr, RemoteGotoAction action, int flag) {
        record(cPtr).newWindowFlag = flag;
    }
}

/*
 * Stand-in for the PDF library's native security calls (com.zaltero.sdk.pdf.security.SecurityJNI).
 * A handler is a record in the stand-in's handle table with its security type (custom 4, RMS 5,
 * the types of the callbacks that go with them). There is no document to encrypt here, so
 * initialize only checks that the callback is of the handler's own type. A subclass pointer and
 * its base pointer are the same handle.
 */
package com.zaltero.sdk.pdf.security;

import com.zaltero.sdk.common.Handles;

import java.util.ArrayList;

public class SecurityJNI {
    private static final int TYPE_CUSTOM = 4;
    private static final int TYPE_RMS = 5;

    static final class Handler {
        final int type;

        Handler(int type) {
            this.type = type;
        }
    }

    private static Handler handler(long cPtr) {
        return Handles.get(cPtr, Handler.class);
    }

    private static boolean accepts(long cPtr, SecurityCallback callback) {
        return callback != null && callback.getSecurityType() == handler(cPtr).type;
    }

    public static long new_CustomSecurityHandler() {
        return Handles.put(new Handler(TYPE_CUSTOM));
    }

    public static long CustomSecurityHandler_SWIGUpcast(long cPtr) {
        return cPtr;
    }

    public static void delete_CustomSecurityHandler(long cPtr) {
        Handles.free(cPtr);
    }

    public static int CustomSecurityHandler_getSecurityType(long cPtr, CustomSecurityHandler self) {
        return handler(cPtr).type;
    }

    public static boolean CustomSecurityHandler_initialize(long cPtr, CustomSecurityHandler self, String filter,
                                                          String subFilter, String encryptDict,
                                                          boolean encryptMeta, CustomSecurityCallback callback) {
        return accepts(cPtr, callback);
    }

    public static long new_RMSSecurityHandler() {
        return Handles.put(new Handler(TYPE_RMS));
    }

    public static long RMSSecurityHandler_SWIGUpcast(long cPtr) {
        return cPtr;
    }

    public static void delete_RMSSecurityHandler(long cPtr) {
        Handles.free(cPtr);
    }

    public static int RMSSecurityHandler_getSecurityType(long cPtr, RMSSecurityHandler self) {
        return handler(cPtr).type;
    }

    public static boolean RMSSecurityHandler_initialize(long cPtr, RMSSecurityHandler self, String filter,
                                                       ArrayList<String> serverEulList, float irmVersion,
                                                       boolean encryptMeta, RMSSecurityCallback callback) {
        return accepts(cPtr, callback);
    }
}

/*
 * Stand-in for the PDF library's error codes (com.zaltero.sdk.common, renderer not available
 * here): the codes that PDFException carries.
 */
package com.zaltero.sdk.common;

public final class PDFError {
    public static final int SUCCESS = 0;
    /** The file can't be found or read. */
    public static final int FILE = 1;
    /** The file is not a PDF document. */
    public static final int FORMAT = 2;
    /** The wrapper's native object is gone (deleted or released). */
    public static final int HANDLER_ERROR = 4;
    /** Library.init refused the key and licence. */
    public static final int INVALID_LICENSE = 7;
    /** An object could not be made or reached (reflection failures in the wrappers). */
    public static final int UNKNOWN = 8;
    /** A parameter is null, empty or out of range. */
    public static final int PARAM_INVALID = 9;

    private PDFError() {
    }
}

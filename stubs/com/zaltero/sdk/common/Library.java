/*
 * Stand-in for the PDF library's licence check (com.zaltero.sdk.common.Library). The licence
 * server and the key format can't be had here, so init refuses every key and licence.
 */
package com.zaltero.sdk.common;

public class Library {

    public static void init(String sn, String key) throws PDFException {
        throw new PDFException(PDFError.INVALID_LICENSE);
    }

    /** Nothing was set up by init, so there is nothing to free. */
    public static void release() throws PDFException {
    }
}

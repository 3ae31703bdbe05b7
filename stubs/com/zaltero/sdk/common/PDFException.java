/*
 * Stand-in for the PDF library's checked exception (com.zaltero.sdk.common): carries a PDFError
 * code.
 */
package com.zaltero.sdk.common;

public class PDFException extends Exception {
    private final int lastError;

    public PDFException(int errorCode) {
        super("PDF error " + errorCode);
        lastError = errorCode;
    }

    public int getLastError() {
        return lastError;
    }
}

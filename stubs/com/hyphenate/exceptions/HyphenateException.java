/*
 * Stand-in for the chat service SDK's exception (com.hyphenate.exceptions, not served).
 */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String message) {
        super(message);
    }
}

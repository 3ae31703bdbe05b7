/*
 * Stand-in for the chat service SDK's operation callback (com.hyphenate.helpdesk.callback, not
 * served): the result of a login, logout or message send.
 */
package com.hyphenate.helpdesk.callback;

public interface Callback {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}

/*
 * Callback pair that reports whether a login attempt succeeded or failed.
 */
package com.easemob.easeui.interfaces;

public interface LoginListener {
    void onSuccess();
    void onFail();
}

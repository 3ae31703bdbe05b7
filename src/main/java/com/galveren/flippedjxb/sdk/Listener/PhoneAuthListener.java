/*
 * Callback interface for the authorization confirmation dialog: success or error with a message,
 * or cancellation.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 授权确认弹窗结果回调。
 */
public interface PhoneAuthListener {

    void onPhoneAuthSuccess(String message);

    void onPhoneAuthError(String message);

    void onPhoneAuthCancle();
}

/*
 * Callback interface for binding a phone number by verification code: success, error or
 * cancellation.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 手机号绑定（验证码）结果回调。
 */
public interface PhoneBingListener {

    void onSuccess(String message);

    void onError(String message);

    void onCancle();
}

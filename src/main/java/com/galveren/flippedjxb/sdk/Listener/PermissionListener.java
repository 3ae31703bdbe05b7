/*
 * Callback interface for the outcome of a runtime permission request, including the case where a
 * rationale must be shown first.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 运行时权限申请结果回调。
 */
public interface PermissionListener {

    void onGranted();

    void onDenied();

    /**
     * 用户拒绝过，需要先说明再重新申请。
     */
    void onShowRationale(String[] permissions);
}

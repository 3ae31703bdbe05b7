/*
 * Callback interface reporting whether deleting one file succeeded or failed with a code and
 * message.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 删除文件结果回调。
 */
public interface DeleteSingleFileListener {

    void onSuccess();

    void onError(int code, String message);
}

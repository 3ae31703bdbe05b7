/*
 * Callback interface for migrating download records, reporting start, progress as current of
 * total, success or error.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 下载记录迁移回调。
 */
public interface SynDownloadListener {

    void onStart();

    void onProgress(int current, int total);

    void onSuccess();

    void onError(String message);
}

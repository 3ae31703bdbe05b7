/*
 * Callback interface for extracting an archive; progress carries no values, and success gives the
 * target directory.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 解压回调。
 */
public interface UnzipFileListener {

    void onProgress();

    /**
     * @param saveFilePath 解压到的目录
     */
    void onSuccess(String saveFilePath);

    void onError(int code, String message);
}

/*
 * Abstract callback for one file's download and unzip lifecycle. Every stage has an empty default
 * body, so a subclass overrides only the stages it cares about, while onError must always be
 * implemented. An optional caller value is stored at construction and read back through
 * getUserTag, which lets one listener class serve several tasks.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 单个文件下载过程回调：等待、开始、进度、下载完成、解压开始/进行/完成、暂停、出错。
 * userTag 由调用方带上，回调里用 getUserTag() 取回。
 */
public abstract class DownloadSingleFileListener {

    /**
     * Opaque caller value, null when the no-argument constructor is used.
     */
    private Object userTag;

    public DownloadSingleFileListener() {
    }

    public DownloadSingleFileListener(Object userTag) {
        this.userTag = userTag;
    }

    public Object getUserTag() {
        return userTag;
    }

    public void onMessage(String message) {
    }

    public void onDownloadWaite() {
    }

    public void onDownloadStart() {
    }

    /**
     * @param speed 如 "512k/s"、"1.20MB/s"
     */
    public void onDownloadProgress(long current, long total, String speed) {
    }

    public void onDownloadSuccess() {
    }

    public void onUnzipStart() {
    }

    public void onUnzipProgress() {
    }

    public void onUnzipSuccess() {
    }

    public void onPause() {
    }

    public abstract void onError(int code, String message);
}

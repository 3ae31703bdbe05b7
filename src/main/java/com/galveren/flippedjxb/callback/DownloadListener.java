/*
 * A download callback with a File result, adding an onWaiting hook that does nothing unless
 * overridden.
 */
package com.galveren.flippedjxb.callback;

import com.iss.access.http.callback.RequestCallBack;

import java.io.File;

/**
 * 下载回调，比请求回调多一个排队等待的通知。下载完成时 onSuccess 收到文件，解压完成时再收到一次 null。
 */
public abstract class DownloadListener extends RequestCallBack<File> {

    public DownloadListener() {
    }

    public DownloadListener(Object userTag) {
        super(userTag);
    }

    public void onWaiting() {
    }
}

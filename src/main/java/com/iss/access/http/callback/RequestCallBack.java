/*
 * Base class for request callbacks: onSuccess and onFailure must be implemented, while onStart,
 * onCancelled and onLoading do nothing unless overridden. The user tag is a plain mutable field
 * set through the constructor or the setter, and the callback itself never reads it.
 */
package com.iss.access.http.callback;

import com.iss.access.exception.HttpException;
import com.iss.access.http.ResponseInfo;

/**
 * 请求回调，全部在主线程调用。userTag 由调用方随请求带上，回调里用 getUserTag() 取回。
 */
public abstract class RequestCallBack<T> {

    private Object userTag;

    public RequestCallBack() {
    }

    public RequestCallBack(Object userTag) {
        this.userTag = userTag;
    }

    public Object getUserTag() {
        return userTag;
    }

    public void setUserTag(Object userTag) {
        this.userTag = userTag;
    }

    public void onStart() {
    }

    public void onCancelled() {
    }

    /**
     * @param total       总字节数，未知时为 -1
     * @param current     已完成字节数
     * @param isUploading 上传时为 true
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}

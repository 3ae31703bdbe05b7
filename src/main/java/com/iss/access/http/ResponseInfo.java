/*
 * Wraps one public final result; HttpHandler builds it with a String or a File.
 */
package com.iss.access.http;

/**
 * 请求结果：a 为响应内容（文本请求为响应正文，下载为保存的文件）。
 */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

/*
 * Checked exception carrying a status code: the code-and-message constructor is used for HTTP
 * error responses, and the message-and-cause constructor fixes the code at 0.
 */
package com.iss.access.exception;

/**
 * 网络请求异常。getExceptionCode() 返回 HTTP 状态码；连接失败（没有网络、超时）时为 0。
 */
public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = 0;
    }

    /**
     * @return HTTP 状态码，连接失败时为 0
     */
    public int getExceptionCode() {
        return exceptionCode;
    }
}

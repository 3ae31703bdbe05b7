/* Stand-in for the old Weibo share SDK's BaseResponse (not served): how the Weibo app answered a request (errCode 0: done). */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}

/* Stand-in for the old Weibo share SDK's IWeiboHandler (not served): hears the Weibo app's answer. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}

/* Stand-in for the old Weibo share SDK's WeiboMultiMessage (com.sina.weibo.sdk.api, not served): a post's text and picture. */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}

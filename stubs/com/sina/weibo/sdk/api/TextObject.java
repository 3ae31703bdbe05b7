/* Stand-in for the old Weibo share SDK's TextObject (com.sina.weibo.sdk.api, not served): a post's text. */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}

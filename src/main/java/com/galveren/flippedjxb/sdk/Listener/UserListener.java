/*
 * Abstract callback for login results, delivered as a status code plus message, with an optional
 * caller value stored at construction.
 */
package com.galveren.flippedjxb.sdk.Listener;

/**
 * 用户登录结果回调：8003 登录成功，9003 需要绑定手机，8007 需要验证，其他为错误。
 */
public abstract class UserListener {

    /**
     * Null when the no-argument constructor is used.
     */
    private Object userTag;

    public UserListener() {
    }

    public UserListener(Object userTag) {
        this.userTag = userTag;
    }

    public Object getUserTag() {
        return userTag;
    }

    public abstract void onMessage(int code, String message);
}

package com.galveren.ienglish.Listener;

/**
 * The SDK's user, reached through the proxy: ProxyHandler sends every method whose name contains
 * "login" to UserImpl.
 */
public interface IUser {

    /**
     * 保存用户信息
     */
    public void loginByPhoneAndUserID(String phone, String UserID);

    /**
     * 清除用户信息
     */
    public void loginOut();
}

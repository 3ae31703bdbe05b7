/*
 * Serializable value object for the current SDK user, which UserManager keeps in memory and writes
 * to the SDK cache.
 */
package com.galveren.flippedjxb.sdk.db;

import java.io.Serializable;

/**
 * SDK 用户：thirdID 为接入应用的用户标识，userID 与 token 由 SDK 服务器登录后给出，
 * bing 为本机是否还需绑定（见 BookAuthManager.bindDevice）。
 */
public class FlippedjxbUser implements Serializable {

    /**
     * Fixed so that cached copies stay readable as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String userID;
    private String thirdID;
    private String token;
    /**
     * Defaults to false for a newly created user.
     */
    private boolean bing;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getThirdID() {
        return thirdID;
    }

    public void setThirdID(String thirdID) {
        this.thirdID = thirdID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isBing() {
        return bing;
    }

    public void setBing(boolean bing) {
        this.bing = bing;
    }
}

/*
 * Stand-in for the chat service SDK's client (com.hyphenate.chat, not served): init with the
 * app key, a visitor's login and logout, and the chat manager of this run. No network: the
 * service's part is done here, so a visitor with a user name logs in (after an init with an app
 * key) and stays until logout.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.Callback;

public class ChatClient {
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_INVALID_USER_NAME = 101;

    private static final ChatClient instance = new ChatClient();

    private final ChatManager chatManager = new ChatManager(this);
    private volatile Options options;
    private volatile String currentUser;

    public static ChatClient getInstance() {
        return instance;
    }

    public boolean init(Context context, Options options) {
        this.options = options;
        return !TextUtils.isEmpty(options.appkey);
    }

    public void login(String userName, String password, Callback callback) {
        if (options == null || TextUtils.isEmpty(options.appkey)) {
            callback.onError(ERROR_NOT_INITIALIZED, "not initialized");
        } else if (TextUtils.isEmpty(userName)) {
            callback.onError(ERROR_INVALID_USER_NAME, "invalid user name");
        } else {
            currentUser = userName;
            callback.onSuccess();
        }
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUserName() {
        return currentUser;
    }

    public void logout(boolean unbindToken, Callback callback) {
        currentUser = null;
        if (callback != null) callback.onSuccess();
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public static class Options {
        private String appkey;
        private String tenantId;

        public Options setAppkey(String appkey) {
            this.appkey = appkey;
            return this;
        }

        public Options setTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }
    }
}

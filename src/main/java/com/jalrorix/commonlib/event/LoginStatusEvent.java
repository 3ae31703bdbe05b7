package com.jalrorix.commonlib.event;

/**
 * Posted after a login (true) or a logout (false), once the prefs hold the new state.
 */
public class LoginStatusEvent {
    public final boolean isLogin;

    public LoginStatusEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }
}

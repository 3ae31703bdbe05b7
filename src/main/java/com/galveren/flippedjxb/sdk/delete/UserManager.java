/*
 * Keeps one current FlippedjxbUser in memory, loads it from the SDK cache on first access and
 * writes it back on every change. All methods synchronize on the class, so a read never sees a
 * half-done update from another method here.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.content.Context;

import com.galveren.flippedjxb.sdk.Help.CacheHelp;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;

/**
 * 当前用户，保存在 SDK 缓存里，进程重启后读回。
 */
public class UserManager {

    private static final String KEY = "flippedjxb_user";

    private static FlippedjxbUser user;

    /**
     * @return 当前用户，从未保存过时为空用户（不为 null）
     */
    public static synchronized FlippedjxbUser getUser() {
        if (user == null) {
            // Anything under the key that is not a FlippedjxbUser, including nothing at all,
            // yields a fresh empty user, and that user is not cached until saveUser is called.
            Object stored = CacheHelp.getmAcache().getAsObject(KEY);
            user = stored instanceof FlippedjxbUser ? (FlippedjxbUser) stored : new FlippedjxbUser();
        }
        return user;
    }

    public static synchronized void saveUser(FlippedjxbUser newUser) {
        // The in-memory user and the cached copy are replaced together, so getUser returns the new
        // object without reading the cache again.
        user = newUser;
        CacheHelp.getmAcache().put(KEY, newUser);
    }

    /**
     * 接入应用切换用户：thirdID 变了时换成新用户（凭证和绑定状态清空），否则只更新 userID。
     */
    public static synchronized void refreshUser(String userID, String thirdID) {
        FlippedjxbUser current = getUser();
        // Null-safe comparison: null with null counts as the same user, while null with "u1" or
        // "u1" with "u2" starts a new user.
        if (thirdID == null ? current.getThirdID() != null : !thirdID.equals(current.getThirdID())) {
            current = new FlippedjxbUser();
            current.setThirdID(thirdID);
        }
        // userID is updated in both branches before saving.
        current.setUserID(userID);
        saveUser(current);
    }

    /**
     * 清除用户：换成空用户并保存。
     */
    public static synchronized void init(Context context) {
        saveUser(new FlippedjxbUser());
    }
}

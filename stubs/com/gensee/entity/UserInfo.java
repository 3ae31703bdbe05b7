/*
 * Stand-in for the live-class SDK's room member (com.gensee.entity).
 */
package com.gensee.entity;

public class UserInfo {
    private final long userId;
    private final String name;
    private final int role;

    public UserInfo(long userId, String name, int role) {
        this.userId = userId;
        this.name = name;
        this.role = role;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public int getRole() {
        return role;
    }

    /** Chat address of the member; the stand-in uses the user id. */
    public long getChatId() {
        return userId;
    }
}

/*
 * Stand-in for the live-class SDK's document page of a recording (com.gensee.entity): the time
 * in milliseconds at which the page is shown, and its title.
 */
package com.gensee.entity;

public class PageInfo {
    private final int timeStamp;
    private final String title;

    public PageInfo(int timeStamp, String title) {
        this.timeStamp = timeStamp;
        this.title = title;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public String getTitle() {
        return title;
    }
}

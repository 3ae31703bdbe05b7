/*
 * Stand-in for the live-class SDK's recording details (com.gensee.entity): subject, length in
 * milliseconds and size in bytes.
 */
package com.gensee.entity;

public class VodObject {
    private final String vodSubject;
    private final long duration;
    private final long storage;

    public VodObject(String vodSubject, long duration, long storage) {
        this.vodSubject = vodSubject;
        this.duration = duration;
        this.storage = storage;
    }

    public String getVodSubject() {
        return vodSubject;
    }

    public long getDuration() {
        return duration;
    }

    public long getStorage() {
        return storage;
    }
}

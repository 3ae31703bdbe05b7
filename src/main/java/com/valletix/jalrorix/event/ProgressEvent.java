/*
 * Progress event: code is START, PROGRESS or DONE, and the three-argument form also carries
 * current and total, e.g. 3 of 10.
 */
package com.valletix.jalrorix.event;

public class ProgressEvent {
    public static int START = 0;
    public static int PROGRESS = 1;
    public static int DONE = 2;

    public int code;
    public int current;
    public int total;

    public ProgressEvent(int code) {
        this.code = code;
    }

    public ProgressEvent(int code, int current, int total) {
        this.code = code;
        this.current = current;
        this.total = total;
    }
}

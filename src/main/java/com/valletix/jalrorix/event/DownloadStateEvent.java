/*
 * Event describing one book download's stage, from STATE_STARTED (0) to STATE_ERROR (6), with
 * current and total counts, percent, book id and name, and an error code. Only state is set in the
 * constructor; the sender fills in the rest.
 */
package com.valletix.jalrorix.event;

public class DownloadStateEvent {
    public static final int STATE_STARTED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADSUCCESS = 2;
    public static final int STATE_UNZIPPING = 3;
    public static final int STATE_UNZIPSUCCESS = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_ERROR = 6;

    public int state;
    public long current;
    public long total;
    public int percent;
    public String bookId;
    public String bookName;
    public int errorCode;

    public DownloadStateEvent(int state) {
        this.state = state;
    }
}

/*
 * Carries either progress or a finished file. The constructor used sets type: PROGRESS fills
 * current and total, while RESULT fills file and leaves the counts at zero.
 */
package com.jalrorix.commonlib.event;

import java.io.File;

public class OssEvent {
    public OssEventType type;
    public long current;
    public long total;
    public File file;

    public OssEvent(long current, long total) {
        type = OssEventType.PROGRESS;
        this.current = current;
        this.total = total;
    }

    public OssEvent(File file) {
        type = OssEventType.RESULT;
        this.file = file;
    }

    public enum OssEventType{
        PROGRESS, RESULT
    }
}

/*
 * Keeps one static start time shared by every caller. A value of -1 means nothing is being timed.
 */
package com.galveren.flippedjxb.sdk;

import android.os.SystemClock;

/**
 * 电子书页面的阅读计时：onResume 开始，onPause 返回经过的毫秒数。
 */
public class FlippedJxbRecordTime {

    private static long startTime = -1;

    public static void onResume() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. A second
        // onResume restarts the timing.
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * @return 自 onResume 起的毫秒数，没有计时时为 0
     */
    public static long onPause() {
        if (startTime < 0) {
            return 0;
        }
        long spent = SystemClock.elapsedRealtime() - startTime;
        // Resetting here means each onResume is counted by at most one onPause.
        startTime = -1;
        return spent;
    }
}

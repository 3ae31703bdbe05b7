/*
 * Formats the current date for a per-day query suffix and formats durations for display.
 */
package com.galveren.flippedjxb.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式。
 */
public class TimeUtils {

    /**
     * @return 追加在在线图片地址后的 "?t=yyyyMMdd"，同一天内地址不变，便于按天刷新缓存
     */
    public static String getPicOnlineURL_CurrentTime_yyyyMMdd() {
        // A new SimpleDateFormat per call avoids sharing the formatter across threads. The
        // device's default time zone decides the day.
        return "?t=" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * @param millis 毫秒
     * @return "mm:ss"，满一小时为 "h:mm:ss"
     */
    public static String toTime(long millis) {
        // Negative input clamps to 0 and fractions of a second are dropped. For example, 3,725,400
        // ms gives 3725 s and "1:02:05", and 125,999 ms gives "02:05".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

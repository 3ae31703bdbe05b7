/*
 * Status event stamped with the wall-clock time in milliseconds when it is built. status holds one
 * of the codes below, with BACK set apart at 99, and toString prints both fields for logs.
 */
package com.valletix.jalrorix.event;

public class YmEvent {

    public static final int DEFAULT = 0;
    // 离屏幕太近
    public static final int TOO_CLOSE = 1;
    // 偏头
    public static final int HEAD_ASKEW = 2;
    // 扭头
    public static final int HEAD_TURN= 3;

    // 灭屏
    public static final int SCREEN_DOWN = 4;
    // 不立即
    public static final int NOT_IMMEDIATELY = 5;
    // 离开
    public static final int LEAVE = 5;
    // 缓存中
    public static final int BUFFERING = 6;
    // 播放错误
    public static final int PLAY_ERROR = 7;

    public static final int BACK = 99;

    public int status;
    public long timeStamp;
    private static final String TAG = "YmEvent";

    /**
     * The time is taken in the constructor, so it records when the event was made, not when a
     * receiver handles it.
     */
    public YmEvent(int status) {
        timeStamp = System.currentTimeMillis();
        this.status = status;
    }

    @Override
    public String toString() {
        return "YmEvent{" +
                "status=" + status +
                ", timeStamp=" + timeStamp +
                '}';
    }
}

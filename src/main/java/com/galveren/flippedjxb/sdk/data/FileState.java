/*
 * Download states, each paired with the integer kept in the download record; valueOf maps a stored
 * number back to its state.
 */
package com.galveren.flippedjxb.sdk.data;

/**
 * 下载文件状态，value() 为存进 downloadInfo.fileState 的数值。
 * 启动时处于 STARTEDDOWNLOAD、DOWNLOADLOADING、UNZIPLOADING 的记录改为 PAUSEDOWNLOAD。
 */
public enum FileState {
    UNDOWNLOAD(0),
    WAITINGDOWNLOAD(1),
    STARTEDDOWNLOAD(2),
    PAUSEDOWNLOAD(3),
    DOWNLOADERROR(4),
    DOWNLOADLOADING(5),
    DOWNLOADSUCCESS(6),
    UNZIPLOADING(7),
    UNZIPSUCCESS(8),
    UNZIPERROR(9),
    WAITINGUNZIP(10),
    CONNETCTION(11);

    private final int value;

    FileState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @throws IllegalArgumentException 没有这个数值的状态
     */
    public static FileState valueOf(int value) {
        // Linear search over the twelve constants. valueOf(3) returns PAUSEDOWNLOAD, while an
        // unknown number such as 12 throws instead of returning null.
        for (FileState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("no FileState " + value);
    }
}

package com.galveren.ienglish.book.type;

/**
 * 点读页的朗读方式（UNNORMAL 到 WILLREPEAT，存在 SpeechReadConfig.mode 里的是 value()），
 * 以及页面通过 UpdateListener.SpeechControl 告诉书本界面的事件（FLIPP 之后各项）。
 */
public enum SpeechReadMode {
    /** 普通点读 */
    UNNORMAL(0),
    /** 连读 */
    SERIALREAD(1),
    /** 单句 */
    SINGLE(2),
    /** 复读 */
    REPEAT(3),
    /** 正在选择复读的起点和终点 */
    WILLREPEAT(4),
    /** 翻页：data 为空时翻到下一页，否则回到复读起点页 */
    FLIPP(5),
    ERROR(6),
    DISMISS(7),
    /** 显示 data 里的翻译 */
    TRANSLATE(8),
    TRANSLATEDIMSS(9),
    REPEATSWITCHSINGLE(10),
    /** 播放状态，data 为 "Dismiss" 时播放已结束 */
    MEDIAPLAYSTATE(11);

    private final int value;

    SpeechReadMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}

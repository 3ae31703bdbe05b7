/*
 * Serializable holder for the reading settings. BookContentFragment compares mode against
 * SpeechReadMode values, branches on the single, recover and fromStart flags, and parses the start
 * and end bounds with Integer.parseInt. A repeat therefore needs its page and position strings set
 * as pairs.
 */
package com.galveren.ienglish.book.config;

import java.io.Serializable;

/**
 * 朗读设置，保存在 ACache 的 "speech" 下。复读的起止页为内容页码，起止位置为页内句子序号，
 * 都以字符串保存，未选择时为 null。
 */
public class SpeechReadConfig implements Serializable {

    /** 句间停顿，秒 */
    private int speechReadDelay;
    /** 每句朗读遍数 */
    private int speechReadTime;
    /**
     * Holds a SpeechReadMode value(). The fragment tests it against WILLREPEAT, REPEAT,
     * SERIALREAD, SINGLE and UNNORMAL.
     */
    private int mode;
    /**
     * When true, a tap may interrupt a running repeat, and playSpeechRead replays the current
     * sentence. In serial and repeat reading, onCompletion also replays the finished sentence with
     * no limit instead of moving on.
     */
    private boolean single;
    /**
     * When set and a sentence has been started, playSpeechRead replays that sentence instead of
     * beginning at the top or at the repeat start.
     */
    private boolean recover;
    /**
     * When set, a repeat starting on its start page begins at sentence 0 instead of startPosition.
     */
    private boolean fromStart;
    private boolean showTranslate;
    /**
     * Compared as text against String.valueOf(pageNo()), so it must hold the plain decimal page
     * number.
     */
    private String startPage;
    private String startPosition;
    private String endPage;
    private String endPosition;

    public int getSpeechReadDelay() {
        return speechReadDelay;
    }

    public void setSpeechReadDelay(int speechReadDelay) {
        this.speechReadDelay = speechReadDelay;
    }

    public int getSpeechReadTime() {
        return speechReadTime;
    }

    public void setSpeechReadTime(int speechReadTime) {
        this.speechReadTime = speechReadTime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public boolean isRecover() {
        return recover;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public boolean isFromStart() {
        return fromStart;
    }

    public void setFromStart(boolean fromStart) {
        this.fromStart = fromStart;
    }

    public boolean isShowTranslate() {
        return showTranslate;
    }

    public void setShowTranslate(boolean showTranslate) {
        this.showTranslate = showTranslate;
    }

    public String getStartPage() {
        return startPage;
    }

    public void setStartPage(String startPage) {
        this.startPage = startPage;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public String getEndPage() {
        return endPage;
    }

    public void setEndPage(String endPage) {
        this.endPage = endPage;
    }

    public String getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(String endPosition) {
        this.endPosition = endPosition;
    }
}

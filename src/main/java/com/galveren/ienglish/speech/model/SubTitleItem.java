/*
 * One subtitle line with its text forms, translation, timing, audio file and speaker, plus score
 * fields.
 */
package com.galveren.ienglish.speech.model;

import android.text.SpannableStringBuilder;

import com.iss.access.db.annotation.Column;
import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

/**
 * Table mapping for the com.iss.access database layer.
 */
@Table(name="com_galveren_ienglish_db_xutilsDB_score_SubTitleItem")
public class SubTitleItem {

	/**
	 * The key, stored in the id column.
	 */
	@Id(column="id")
	private int itemId;
	private String text;//字幕文本
	private String displayText;//显示的内容
	/**
	 * Mutable styled form of the line; setters and getters pass the same instance along.
	 */
	private SpannableStringBuilder styledText;//带样式的文本
	private String translation;//翻译
	private long startTime;//字幕开始时间
	private long endTime;//字幕结束时间
	private String audioFile;//音频文件路径
	private String speaker;//发音人
	
    @Column(column="bookId")
	private String bookId;
    @Column(column="testId")
	private  String testId;
    @Column(column="point")
	private String point;
    @Column(column="pointCnt")
	private String pointCnt;
    @Column(column="recordFile")
	private String recordFile;
    @Column(column="score")
	private int score =-1;
	
	public void setTestId(String testId) {
		this.testId = testId;
	}

	public String getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(String recordFile) {
		this.recordFile = recordFile;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getPointCnt() {
		return pointCnt;
	}

	public void setPointCnt(String pointCnt) {
		this.pointCnt = pointCnt;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public SpannableStringBuilder getStyledText() {
		return styledText;
	}

	public void setStyledText(SpannableStringBuilder styledText) {
		this.styledText = styledText;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	public String getSpeaker() {
		return speaker;
	}

	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}

}

/*
 * Serializable description of one exercise: index, audio path, source text, title, subtitle, rank,
 * remark, repeat count and an enabled flag.
 */
package com.galveren.ienglish.speech.model;

import java.io.Serializable;

public class ExerciseItem implements Serializable {
	
	private int index;//索引
	private String audioPath;//音频路径
	private String textContent;//原文
	private String title;//标题
	private String subtitle;//次级标题
	/**
	 * An Integer that stays null until setRank is called, so unboxing getRank() into an int before
	 * then throws.
	 */
	private Integer rank;
	/**
	 * Has a setter but no getter.
	 */
	private String remark;//备注
	private int repeatCount;
	/**
	 * Starts true, so an item stays enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public Integer getRank() {
		return rank;
	}
	public void setRank(Integer rank) {
		this.rank = rank;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getAudioPath() {
		return audioPath;
	}
	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}
	public String getTextContent() {
		return textContent;
	}
	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
	public int getRepeatCount() {
		return repeatCount;
	}
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	
}

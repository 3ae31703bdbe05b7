/*
 * Serializable holder for one audio entry: index, title, description, label, file path, URL string
 * and duration.
 */
package com.galveren.ienglish.speech.model;

import java.io.Serializable;

public class AudioInfo implements Serializable {

	/**
	 * Holds the value read by getIndex and written by setIndex.
	 */
	private int audioUrl;
	private String title;
	private String description;
	/**
	 * Holds the string that getAudioUrl returns and setAudioUrl stores.
	 */
	private String audioUrlAlt;
	private String filePath;
	private String label;

	private long duration;//音频时长


	public String getAudioUrl() {
		return audioUrlAlt;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrlAlt = audioUrl;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getIndex() {
		return audioUrl;
	}

	public void setIndex(int index) {
		this.audioUrl = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}

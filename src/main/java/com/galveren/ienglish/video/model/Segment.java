/*
 * Holds one timed segment of a video: a label, a name, start and end times in milliseconds, an
 * image URL and a subtitle.
 */
package com.galveren.ienglish.video.model;

/*
 * 视频时间点片段
 */
public class Segment {

	private String	label;
	private String text;
	/**
	 * Start and end are kept exactly as the setters receive them, with no check on their range or
	 * order.
	 */
	private long startMs;
	private long	endMs;
	private String imageUrl;
	private String	subtitle;

	/** 片段标签 */
	public void setLabel(String label) {
		this.label = label;
	}

	/** 片段名称 */
	public void setText(String text) {
		this.text = text;
	}


	public long getStartMs() {
		return startMs;
	}
	/** 片段开始时间 */
	public void setStartMs(long startMs) {
		this.startMs = startMs;
	}

	public long getEndMs() {
		return endMs;
	}
	/** 片段结束时间 */
	public void setEndMs(long endMs) {
		this.endMs = endMs;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

}

/*
 * Plain holder pairing a module's index with the list of segments in that module; both values are
 * simply stored and returned through the accessors.
 */
package com.galveren.ienglish.video.model;

import java.util.List;

/**
 * 用于同一个module下的片段分组
 */
public class ModuleGroup {

	private int index;
	private List<Segment>	segments;


	public ModuleGroup() {
		super();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public List<Segment> getSegments() {
		return segments;
	}

	public void setSegments(List<Segment> segments) {
		this.segments = segments;
	}
}

/*
 * A named exercise group with a title, a summary and a list of items; only the title and the item
 * list can be read back, while name and summary have setters only.
 */
package com.galveren.ienglish.speech.model;

import java.util.List;

public class ExerciseGroup {
	
	private String name;//名字
	private String title;//标题
	private String summary;//说明或者简述
	
	private List<ExerciseItem> exerciseItems;
	
	
	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List<ExerciseItem> getExerciseItems() {
		return exerciseItems;
	}


	public void setExerciseItems(List<ExerciseItem> exerciseItems) {
		this.exerciseItems = exerciseItems;
	}
	

}

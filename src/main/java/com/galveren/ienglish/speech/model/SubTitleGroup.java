/*
 * A numbered group of subtitle items; the list is stored by reference and stays null until
 * setItems is called.
 */
package com.galveren.ienglish.speech.model;

import java.util.List;

public class SubTitleGroup {
	
	private int groupId;
	private List<SubTitleItem> items;
	
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public List<SubTitleItem> getItems() {
		return items;
	}
	public void setItems(List<SubTitleItem> items) {
		this.items = items;
	}
	

}

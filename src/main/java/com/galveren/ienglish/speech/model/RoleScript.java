/*
 * A role-play script made of a title, a list of tags and a list of speakers, each with a name, an
 * image and a role. The setters store the given list references, and each list is null until set.
 */
package com.galveren.ienglish.speech.model;

import java.util.List;

public class RoleScript {

	private String title;
	private List<String> tags;
	private List<Speaker> speakers;


	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	public void setSpeakers(List<Speaker> speakers) {
		this.speakers = speakers;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Static nested class, so a Speaker can be created without a RoleScript.
	 */
	public static class Speaker {
		private String speakerName;
		private String speakerImage;
		private String speakerRole;

		public String getSpeakerName() {
			return speakerName;
		}

		public void setSpeakerName(String speakerName) {
			this.speakerName = speakerName;
		}

		public String getSpeakerImage() {
			return speakerImage;
		}

		public void setSpeakerImage(String speakerImage) {
			this.speakerImage = speakerImage;
		}

		public String getSpeakerRole() {
			return speakerRole;
		}

		public void setSpeakerRole(String speakerRole) {
			this.speakerRole = speakerRole;
		}
	}

}

/*
 * Serializable exercise data for one voice: a type, a source string, the lines to read and the
 * speakers. SpeechBaseFragment keeps the one returned by ExerciseLoader as exerciseData. Each line
 * fixes its id, role, text and mp3 path in its constructor; position, label, word list, score and
 * styled text are set afterwards.
 */
package com.galveren.ienglish.speech.model;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.List;

public class VoiceEntity implements Serializable {

	/**
	 * Starts at 1 and has no getter; only toString reads it back, as it also does for src.
	 */
	private int type = 1;
	private String src;
	private List<VoiceItem> items;
	private List<VoiceRole> roles;
	
	public void setType(int type) {
		this.type = type;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	
	
	public List<VoiceItem> getItems() {
		return items;
	}
	public void setItems(List<VoiceItem> items) {
		this.items = items;
	}
	public List<VoiceRole> getRoles() {
		return roles;
	}
	public void setRoles(List<VoiceRole> roles) {
		this.roles = roles;
	}
	@Override
	public String toString() {
		// Also prints the item and role lists through their own toString methods.
		return "VoiceEntity{" +
				"type=" + type +
				", src='" + src + '\'' +
				", itemList=" + items +
				", roleList=" + roles +
				'}';
	}

	public static class VoiceItem implements Serializable{
		private String id;
		private VoiceRole role;			//所属角色
		private String text;				//文本内容
		private String mp3;				//mp3路径

		private int position;
		private String label;

		/**
		 * Stored by reference as passed to setWords.
		 */
		private String[] words;
		/**
		 * Starts at -1 and stays there until setScore is called.
		 */
		private int score = -1;//评测分数

		/**
		 * Marked transient, so serialization leaves it out and it comes back null after
		 * deserializing.
		 */
		private transient SpannableStringBuilder styledText;//带样式的文本


		/**
		 * The only way to set id, role, text and mp3; they have no setters afterwards.
		 */
		public VoiceItem(String id, VoiceRole role, String text, String mp3) {
			this.id = id;
			this.role = role;
			this.text = text;
			this.mp3 = mp3;
		}

		/**
		 * Stored only; no getter reads position back.
		 */
		public void setPosition(int position) {
			this.position = position;
		}

		public String[] getWords() {
			return words;
		}

		public void setWords(String[] words) {
			this.words = words;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}

		public SpannableStringBuilder getStyledText() {
			return styledText;
		}

		public void setStyledText(SpannableStringBuilder styledText) {
			this.styledText = styledText;
		}
		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}


		public String getId() {
			return id;
		}

		public VoiceRole getRole() {
			return role;
		}

		public String getText() {
			return text;
		}

		public String getMp3() {
			return mp3;
		}
		/**
		 * Leaves out position, label, words and score.
		 */
		@Override
		public String toString() {
			return "VoiceItem [id=" + id + ", role=" + role + ", text=" + text + ", mp3=" + mp3
					+ "]";
		}
	}

	public static class VoiceRole implements Serializable{
		/**
		 * Set only by the three-argument constructor and read only by toString.
		 */
		private int roleId;				//角色id
		/**
		 * Empty by default for the no-argument constructor; the three-argument constructor stores
		 * whatever name it is given.
		 */
		private String roleName = "";		//角色名字
		private String roleImg;			//角色图片

		public VoiceRole() {
			super();
		}

		public VoiceRole(int roleId, String roleName, String roleImg) {
			this.roleId = roleId;
			this.roleName = roleName;
			this.roleImg = roleImg;
		}

		public String getRoleName() {
			return roleName;
		}
		public String getRoleImg() {
			return roleImg;
		}
		@Override
		public String toString() {
			return "VoiceRole [roleId=" + roleId + ", roleName=" + roleName + ", roleImg="
					+ roleImg + "]";
		}
	}

}

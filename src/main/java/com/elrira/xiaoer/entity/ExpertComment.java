package com.elrira.xiaoer.entity;

/**
 * Expert's comment shown at the top of a topic; uid is the expert's id.
 */
public class ExpertComment {
	/**
	 * An int id, unlike the text id of Baby.
	 */
	private int uid;
	private String name;
	private String title;
	private String avatar;
	private String content;

	public int getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}
}

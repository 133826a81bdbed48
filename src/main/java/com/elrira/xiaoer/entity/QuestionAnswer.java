/*
 * Read-only entry for a question list, carrying id, status, name, title, the user's title
 * (utitle), avatar and time.
 */
package com.elrira.xiaoer.entity;

/**
 * Question entry of the question lists and the answer messages.
 */
public class QuestionAnswer {
	private int id;
	private int status;
	private String name;
	private String title;
	private String utitle;
	private String avatar;
	private String time;

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getUtitle() {
		return utitle;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getTime() {
		return time;
	}
}

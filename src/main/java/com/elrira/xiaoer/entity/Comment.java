/*
 * Holds one comment's title, author name, time, avatar and text; only title and name can be
 * changed through setters.
 */
package com.elrira.xiaoer.entity;

/**
 * Comment on a topic.
 */
public class Comment {
	private String title;
	private String name;
	private String time;
	private String avatar;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}
}

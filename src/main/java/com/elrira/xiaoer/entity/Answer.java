/*
 * Read-only holder for one answer: the answerer's name, title and avatar, the time, the text and
 * the image names. There are no setters or constructors, so the fields can be filled only by
 * reflection, such as a JSON deserializer.
 */
package com.elrira.xiaoer.entity;

import java.util.List;

/**
 * Expert's answer to a question, as shown by ExpertQusDetailsActivity.
 */
public class Answer {
	private int id;
	private String name;
	private String title;
	private String avatar;
	private String time;
	private String content;
	private List<String> imgs;

	public int getId() {
		return id;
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

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public List<String> getImgs() {
		return imgs;
	}
}

/*
 * Read-only record of one asked question: its title and text, the asker's id and name, the time
 * and the image names, with no setters.
 */
package com.elrira.xiaoer.entity;

import java.util.List;

/**
 * Question asked to an expert, as shown by ExpertQusDetailsActivity.
 */
public class Question {
	private String title;
	private String content;
	private int uid;
	private String uname;
	private String time;
	private List<String> imgs;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getTime() {
		return time;
	}

	public List<String> getImgs() {
		return imgs;
	}
}

/*
 * Topic record with author fields, title, text, images, time, category, counters and a recommended
 * flag. faved alone has a setter, so the collected state can be changed on the client. imgnum and
 * the imgs list are separate fields, and nothing here keeps them equal.
 */
package com.elrira.xiaoer.entity;

import java.util.List;

/**
 * Topic entry of the topic lists and the topic details.
 */
public class Topic {
	private int id;
	private int uid;
	private String uname;
	private String utitle;
	private String title;
	private String content;
	private String avatar;
	private String thumbnail;
	/**
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private String time;
	/**
	 * "1" to "4".
	 */
	private String cat;
	private int commentnum;
	private int favnum;
	private int imgnum;
	/**
	 * The getter is named isIsrec because of the JavaBean is- prefix for booleans.
	 */
	private boolean isrec;
	private List<String> imgs;
	/**
	 * 1 when the user has collected the topic, 0 otherwise.
	 */
	private int faved;

	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getUtitle() {
		return utitle;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getTime() {
		return time;
	}

	public String getCat() {
		return cat;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public int getFavnum() {
		return favnum;
	}

	public int getImgnum() {
		return imgnum;
	}

	public boolean isIsrec() {
		return isrec;
	}

	public List<String> getImgs() {
		return imgs;
	}

	public int getFaved() {
		return faved;
	}

	/**
	 * Changes only the flag; favnum keeps the count it arrived with.
	 */
	public void setFaved(int faved) {
		this.faved = faved;
	}
}

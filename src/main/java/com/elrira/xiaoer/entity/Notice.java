package com.elrira.xiaoer.entity;

/**
 * Notice in the message list.
 */
public class Notice {
	private int id;
	private String title;
	/**
	 * 0 read, 1 unread.
	 */
	private int status;
	private String time;
	/**
	 * 1 pins the notice.
	 */
	private int istop;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	/**
	 * Any value other than 1 leaves the notice unpinned.
	 */
	public int getIstop() {
		return istop;
	}
}

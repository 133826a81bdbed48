package com.elrira.xiaoer.entity;

/**
 * Topic published by the user; genre is set on the client to pick the title prefixes.
 */
public class Pub {
	private int id;
	private String cat;
	private String title;
	private String time;
	/**
	 * genre is 0 until setGenre is called.
	 */
	private int genre;

	public int getId() {
		return id;
	}

	public String getCat() {
		return cat;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public int getGenre() {
		return genre;
	}

	public void setGenre(int genre) {
		this.genre = genre;
	}
}

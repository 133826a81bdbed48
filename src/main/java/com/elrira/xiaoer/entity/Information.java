/*
 * Read-only article record with id, title, click and collect counts, a pinned flag and an image
 * address; istop's getter follows the JavaBean is- prefix for booleans.
 */
package com.elrira.xiaoer.entity;

/**
 * Article entry of the information lists and collections.
 */
public class Information {
	private int id;
	private String title;
	private int clicknum;
	private int favnum;
	private boolean istop;
	private String imgurl;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getClicknum() {
		return clicknum;
	}

	public int getFavnum() {
		return favnum;
	}

	public boolean isIstop() {
		return istop;
	}

	public String getImgurl() {
		return imgurl;
	}
}

package com.elrira.xiaoer.entity;

import java.io.Serializable;

/**
 * Card entry; Serializable because it is passed on in Intents under "card".
 */
public class Card implements Serializable {
	private int id;
	private String title;
	private String des;
	private String img;
	/**
	 * The price is text, so this class does no arithmetic on it.
	 */
	private String price;
	/**
	 * 1 available, 2 all taken, 3 expired, 4 taken by the user.
	 */
	private int status;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDes() {
		return des;
	}

	public String getImg() {
		return img;
	}

	public String getPrice() {
		return price;
	}

	public int getStatus() {
		return status;
	}
}

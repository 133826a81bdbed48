package com.elrira.xiaoer.entity;

/**
 * Home banner; id has the form "key=number" and cat 1-5 picks the target screen.
 */
public class Banner {
	/**
	 * The whole "key=number" text is kept as it is; this class does not split it.
	 */
	private String id;
	private int cat;
	private String url;

	public String getId() {
		return id;
	}

	public int getCat() {
		return cat;
	}

	public String getUrl() {
		return url;
	}
}

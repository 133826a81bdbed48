package com.elrira.xiaoer.entity;

import java.util.List;

/**
 * Data of the home screen: message count, babies and the mall address.
 */
public class MainData {
	private int msgnum;
	/**
	 * The list is returned as is; callers must handle null or an empty list.
	 */
	private List<Baby> babys;
	private String mallurl;

	public int getMsgnum() {
		return msgnum;
	}

	public List<Baby> getBabys() {
		return babys;
	}

	public String getMallurl() {
		return mallurl;
	}
}

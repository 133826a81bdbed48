package com.elrira.xiaoer.entity;

/**
 * District of a user (code and name), as returned by User.getArea().
 */
public class Area {
	/**
	 * Both the code and the name are kept as text.
	 */
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}

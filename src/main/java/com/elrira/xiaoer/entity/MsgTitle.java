package com.elrira.xiaoer.entity;

/**
 * Tab title of the information screen; selected 0 marks the tab to show.
 */
public class MsgTitle {
	private String title;
	/**
	 * Compare this with 0 rather than treating it as a boolean.
	 */
	private int selected;

	public String getTitle() {
		return title;
	}

	public int getSelected() {
		return selected;
	}
}

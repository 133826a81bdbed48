package com.elrira.xiaoer.entity;

/**
 * Nurse entry of the nurse list; status is integer text ("1" can apply, "2" applied, "3" bound,
 * "4" can apply again).
 */
public class NurserInfo {
	private String id;
	private String name;
	private String title;
	private String born;
	private String worknum;
	private String des;
	private String avatar;
	/**
	 * Compare status as text, such as "1", not as an int.
	 */
	private String status;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getBorn() {
		return born;
	}

	public String getWorknum() {
		return worknum;
	}

	public String getDes() {
		return des;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Lets the list update the nurse's status locally after an action.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}

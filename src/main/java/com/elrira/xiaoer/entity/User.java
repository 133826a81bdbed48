package com.elrira.xiaoer.entity;

import java.util.List;

/**
 * Logged-in user as the server sends it and as PreferencesUtil stores it (Gson JSON); babys[0] is the
 * baby every screen shows.
 */
public class User {
	/**
	 * The id is a String here, unlike the int ids of Topic and QuestionAnswer.
	 */
	private String id;
	private String account;
	private String name;
	private String nickName;
	private String avatar;
	private String phone;
	private String address;
	private String desc;
	private Area area;
	/**
	 * This stays null until the data or setBabys supplies it. Check that the list is non-null and
	 * non-empty before reading babys[0].
	 */
	private List<Baby> babys;
	/**
	 * "y" has a baby, "n" expecting one.
	 */
	private String hasbaby;
	private String dueDate;
	private String dueHospital;
	/**
	 * "0" when the profile is complete, "2" when baby data is still missing.
	 */
	private String profileStatus;

	public String getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getDesc() {
		return desc;
	}

	public Area getArea() {
		return area;
	}

	public List<Baby> getBabys() {
		return babys;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up here.
	 */
	public void setBabys(List<Baby> babys) {
		this.babys = babys;
	}

	public String getHasbaby() {
		return hasbaby;
	}

	public String getDueDate() {
		return dueDate;
	}

	public String getDueHospital() {
		return dueHospital;
	}

	public String getProfileStatus() {
		return profileStatus;
	}
}

package com.elrira.xiaoer.entity;

import java.io.Serializable;

/**
 * Baby of a user; Serializable because MyBabyAcitivity hands it to EditBabyDataActivity as an extra.
 */
public class Baby implements Serializable {
	/**
	 * The id is text here, while most other entities use int ids.
	 */
	private String id;
	private String name;
	/**
	 * "m" or "f".
	 */
	private String gender;
	/**
	 * born is kept as text; month is separate and is not computed from born in this class.
	 */
	private String born;
	private String icon;
	/**
	 * 0 for the default baby, 1 otherwise.
	 */
	private int acquiesce;
	/**
	 * Age in months.
	 */
	private int month;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public String getBorn() {
		return born;
	}

	public String getIcon() {
		return icon;
	}

	public int getAcquiesce() {
		return acquiesce;
	}

	public int getMonth() {
		return month;
	}
}

/*
 * Read-only expert record with name, title, hospital, age, specialty, avatar, description and
 * counters. faved alone has a setter, so the collected state can be changed in place while
 * everything else keeps the values it was filled with.
 */
package com.elrira.xiaoer.entity;

/**
 * Expert entry of the expert list, details and collections.
 */
public class Expert {
	private int id;
	private String name;
	private String title;
	private String hospital;
	private int age;
	private String professional;
	private String avatar;
	private String des;
	private int popularscore;
	private int topicnum;
	private int favnum;
	/**
	 * 1 when the user has collected the expert, 0 otherwise.
	 */
	private int faved;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getHospital() {
		return hospital;
	}

	public int getAge() {
		return age;
	}

	public String getProfessional() {
		return professional;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getDes() {
		return des;
	}

	public int getPopularscore() {
		return popularscore;
	}

	public int getTopicnum() {
		return topicnum;
	}

	public int getFavnum() {
		return favnum;
	}

	public int getFaved() {
		return faved;
	}

	/**
	 * Used to update the collected flag in place; favnum is not adjusted along with it.
	 */
	public void setFaved(int faved) {
		this.faved = faved;
	}
}

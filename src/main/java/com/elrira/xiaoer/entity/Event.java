/*
 * Event record carrying title, place, contact, start and end times, counts, counters, links and
 * image names. faved is the only field with a setter. Being Serializable lets the whole object
 * travel inside an Intent; the imgs list is serialized along with it only if the list instance
 * itself is Serializable, as an ArrayList is.
 */
package com.elrira.xiaoer.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Event or ticket entry; Serializable because it is passed on in Intents under "event".
 */
public class Event implements Serializable {
	private int id;
	private String title;
	private String address;
	private String contact;
	private String phone;
	private String des;
	private String begintime;
	private String endtime;
	private int minnum;
	private int totalnum;
	private int regnum;
	private int status;
	private String url;
	private String imgurl;
	private int favnum;
	private int clicknum;
	private String regcode;
	/**
	 * Seconds until the start and the end, as decimal text.
	 */
	private String startsecond;
	private String endsecond;
	/**
	 * 1 when the user has collected the event, 0 otherwise.
	 */
	private int faved;
	/**
	 * Image names; this is null when the source data has no list.
	 */
	private List<String> imgs;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}

	public String getContact() {
		return contact;
	}

	public String getPhone() {
		return phone;
	}

	public String getDes() {
		return des;
	}

	public String getBegintime() {
		return begintime;
	}

	public String getEndtime() {
		return endtime;
	}

	public int getMinnum() {
		return minnum;
	}

	public int getTotalnum() {
		return totalnum;
	}

	public int getRegnum() {
		return regnum;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public String getImgurl() {
		return imgurl;
	}

	public int getFavnum() {
		return favnum;
	}

	public int getClicknum() {
		return clicknum;
	}

	public String getRegcode() {
		return regcode;
	}

	public String getStartsecond() {
		return startsecond;
	}

	public String getEndsecond() {
		return endsecond;
	}

	public int getFaved() {
		return faved;
	}

	/**
	 * The only setter, so the collected flag can be flipped on the object without fetching the
	 * event again.
	 */
	public void setFaved(int faved) {
		this.faved = faved;
	}

	public List<String> getImgs() {
		return imgs;
	}
}

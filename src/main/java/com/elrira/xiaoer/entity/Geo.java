package com.elrira.xiaoer.entity;

import java.io.Serializable;

/**
 * Latitude and longitude of an event's place; Serializable because it is passed to MapActivity.
 */
public class Geo implements Serializable {
	/**
	 * Both values are 0.0 unless set.
	 */
	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}

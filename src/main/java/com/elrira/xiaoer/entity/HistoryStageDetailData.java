package com.elrira.xiaoer.entity;

/**
 * One past evaluation of a stage; id names its result page, so it is kept as a string.
 */
public class HistoryStageDetailData {
	private String id;
	/**
	 * The baby's months and days are kept as text, as is the time.
	 */
	private String baby_month;
	private String baby_day;
	private String time;

	public String getId() {
		return id;
	}

	public String getBaby_month() {
		return baby_month;
	}

	public String getBaby_day() {
		return baby_day;
	}

	public String getTime() {
		return time;
	}
}

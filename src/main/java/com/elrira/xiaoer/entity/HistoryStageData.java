/*
 * Carries one stage history entry, made of stage, week number and num, all kept as strings with
 * plain getters and setters.
 */
package com.elrira.xiaoer.entity;

public class HistoryStageData {
	private String stage;
	private String weeknum;
	private String num;
	public String getStage() {
		return stage;
	}
	public void setStage(String stage) {
		this.stage = stage;
	}
	public String getWeeknum() {
		return weeknum;
	}
	public void setWeeknum(String weeknum) {
		this.weeknum = weeknum;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}

}

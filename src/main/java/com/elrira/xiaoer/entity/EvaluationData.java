/*
 * Holds the fields of one evaluation as plain strings, with getters and setters and no logic.
 * Several values come in groups of three: an unprefixed field with a pre- and an after-
 * counterpart, as with img, preimg and afterimg, the matching content fields and the three stage
 * status fields. Day values exist only with the pre and after prefixes. Every field is null until
 * its setter is called.
 */
package com.elrira.xiaoer.entity;

public class EvaluationData {
	private String name;
	private String avatar;
	private String img;
	private String preimg;
	private String afterimg;
	private String stage;

	/**
	 * month, preday and afterday are stored as text, so any arithmetic on them needs parsing by
	 * the caller.
	 */
	private String month;
	private String preday;
	private String afterday;
	private String content;
	private String precontent;
	private String aftercontent;
	/**
	 * The three status fields follow the same pre, current and after split as the image and
	 * content fields.
	 */
	private String prestagestatus;//阶段状态
	private String stagestatus;//阶段状态
	private String afterstagestatus;//阶段状态

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getPreimg() {
		return preimg;
	}

	public void setPreimg(String preimg) {
		this.preimg = preimg;
	}

	public String getAfterimg() {
		return afterimg;
	}

	public void setAfterimg(String afterimg) {
		this.afterimg = afterimg;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getPreday() {
		return preday;
	}

	public void setPreday(String preday) {
		this.preday = preday;
	}

	public String getAfterday() {
		return afterday;
	}

	public void setAfterday(String afterday) {
		this.afterday = afterday;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPrecontent() {
		return precontent;
	}

	public void setPrecontent(String precontent) {
		this.precontent = precontent;
	}

	public String getAftercontent() {
		return aftercontent;
	}

	public void setAftercontent(String aftercontent) {
		this.aftercontent = aftercontent;
	}

	public String getPrestagestatus() {
		return prestagestatus;
	}

	public void setPrestagestatus(String prestagestatus) {
		this.prestagestatus = prestagestatus;
	}

	public String getStagestatus() {
		return stagestatus;
	}

	public void setStagestatus(String stagestatus) {
		this.stagestatus = stagestatus;
	}
	public String getAfterstagestatus() {
		return afterstagestatus;
	}

	public void setAfterstagestatus(String afterstagestatus) {
		this.afterstagestatus = afterstagestatus;
	}
}

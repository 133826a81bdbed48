package com.elrira.xiaoer.entity;

import java.io.Serializable;

/**
 * Score of one training area at a stage; Serializable as part of TrainCat and as an extra.
 */
public class TrainResult implements Serializable {
	/**
	 * Adding or removing fields changes the serialized form that TrainCat and extras carry.
	 */
	private int score;
	private int stage;
	private String time;

	public int getScore() {
		return score;
	}

	public int getStage() {
		return stage;
	}

	public String getTime() {
		return time;
	}
}

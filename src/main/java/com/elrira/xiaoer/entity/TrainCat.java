/*
 * Serializable pairing of a category string with its list of TrainResult entries; both fields are
 * package-visible and start null.
 */
package com.elrira.xiaoer.entity;

import java.io.Serializable;
import java.util.List;

public class TrainCat implements Serializable {
	String cat;
	List<TrainResult> results;
	public String getCat() {
		return cat;
	}
	public void setCat(String cat) {
		this.cat = cat;
	}
	public List<TrainResult> getResults() {
		return results;
	}
	public void setResults(List<TrainResult> results) {
		this.results = results;
	}

}

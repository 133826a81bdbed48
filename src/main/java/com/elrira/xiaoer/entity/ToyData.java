/*
 * Holds one toy entry as strings: name, mall URL, imgurl and purchase value. ToyListAdapter shows
 * the name and builds the image URL by appending imgurl to a fixed prefix.
 */
package com.elrira.xiaoer.entity;

public class ToyData {
	private String name;
	private String mallurl;
	private String imgurl;
	private String purchase;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMallurl() {
		return mallurl;
	}

	public void setMallurl(String mallurl) {
		this.mallurl = mallurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getPurchase() {
		return purchase;
	}

	public void setPurchase(String purchase) {
		this.purchase = purchase;
	}
}

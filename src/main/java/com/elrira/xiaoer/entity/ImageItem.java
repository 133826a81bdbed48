/*
 * Serializable image record with public fields; a new item starts unselected.
 */
package com.elrira.xiaoer.entity;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected;
	public ImageItem() {
		isSelected = false;
	}
}

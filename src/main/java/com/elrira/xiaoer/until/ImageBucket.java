package com.elrira.xiaoer.until;

import com.elrira.xiaoer.entity.ImageItem;

import java.util.List;

/**
 * 图片文件夹属性
 */
public class ImageBucket {
	/**
	 * 文件夹下包含图片个数
	 */
  public int count = 0;
  /**
   * 文件夹名称
   */
  public String bucketName;
  /**
   * 文件夹下包含图片对应的列表
   */
  public List<ImageItem> imageList;
}

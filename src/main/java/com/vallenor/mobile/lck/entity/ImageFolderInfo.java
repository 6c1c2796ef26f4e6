package com.vallenor.mobile.lck.entity;

import android.graphics.Bitmap;

/** An album: its folder, name, cover, photo count, media bucket and the photos of it in the collage being made. */
public class ImageFolderInfo {
	private String path, name, bucketId;
	private Bitmap image;
	private int count;
	private Integer collageCount;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getfolderName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public int getImageCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getBucketId() {
		return bucketId;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	public Integer getCollageCount() {
		return collageCount;
	}

	public void setCollageCount(Integer collageCount) {
		this.collageCount = collageCount;
	}
}

package com.vallenor.mobile.lck.entity;

/** A photo on the device: its name, path and media id, its size, and whether it is picked. */
public class ImageInfo {
	private String name;
	private String path;
	private Integer id;
	private boolean isSelected;
	private int width, height;

	public ImageInfo(String name, String path, Integer id) {
		this.name = name;
		this.path = path;
		this.id = id;
	}

	public ImageInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Integer getId() {
		return id;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

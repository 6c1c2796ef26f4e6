package com.vallenor.mobile.util.image.contruct;

/** An image file found on the device's disks. */
public class ImageEntity {
	private final String path;

	public ImageEntity(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}

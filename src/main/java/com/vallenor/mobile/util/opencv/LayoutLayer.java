/*
 * Plain holder for one layer's parameters: the source image and optional mask file, the image's
 * centre, size and rotation, and the target region's centre, size and rotation.
 * ImageProcessor.processLayout reads each of these through the getters and writes them as tagged
 * lines. It leaves out the mask when it is empty and the image width or height when they are not
 * positive.
 */
package com.vallenor.mobile.util.opencv;

public class LayoutLayer {
	private String srcImageFile = null;
	private String maskImageFile = null;
	private int imgCenterX,imgCenterY;
	private int imgWidth,imgHeight;
	/**
	 * Rotations are stored as whole numbers and passed on to ImageUtil unchanged.
	 */
	private int imgRotation;
	private int regionCenterX,regionCenterY;
	private int regionWidth,regionHeight;
	private int regionRotation;
	
	/**
	 * Sets the same values the fields would have by default. A new layer has no source file, so
	 * processLayout skips it until setSrcImageFile is given a non-empty name.
	 */
	public LayoutLayer(){
		srcImageFile = null;
		maskImageFile = null;
		imgCenterX=imgCenterY=0;
		imgWidth=imgHeight=0;
		imgRotation=0;
		regionCenterX=regionCenterY=0;
		regionWidth=regionHeight=0;
		regionRotation=0;
	}
	
	public String getSrcImageFile() {
		return srcImageFile;
	}
	public void setSrcImageFile(String srcImageFile) {
		this.srcImageFile = srcImageFile;
	}
	public String getMaskImageFile() {
		return maskImageFile;
	}
	public void setMaskImageFile(String maskImageFile) {
		this.maskImageFile = maskImageFile;
	}
	public int getImgCenterX() {
		return imgCenterX;
	}
	public void setImgCenterX(int imgCenterX) {
		this.imgCenterX = imgCenterX;
	}
	public int getImgCenterY() {
		return imgCenterY;
	}
	public void setImgCenterY(int imgCenterY) {
		this.imgCenterY = imgCenterY;
	}
	public int getImgRotation() {
		return imgRotation;
	}
	public void setImgRotation(int imgRotation) {
		this.imgRotation = imgRotation;
	}
	public int getRegionCenterX() {
		return regionCenterX;
	}
	public void setRegionCenterX(int regionCenterX) {
		this.regionCenterX = regionCenterX;
	}
	public int getRegionCenterY() {
		return regionCenterY;
	}
	public void setRegionCenterY(int regionCenterY) {
		this.regionCenterY = regionCenterY;
	}
	public int getRegionWidth() {
		return regionWidth;
	}
	public void setRegionWidth(int regionWidth) {
		this.regionWidth = regionWidth;
	}
	public int getRegionHeight() {
		return regionHeight;
	}
	public void setRegionHeight(int regionHeight) {
		this.regionHeight = regionHeight;
	}

	@Override
	public String toString(){
		// Prints every field, including both rotations, under the label "LayerInfo".
		return "LayerInfo[\n" +
				"Image File Name:" + this.srcImageFile + "\n" + 
				"Mask Image File Name:" + this.maskImageFile + "\n" +
				"Image Center X:" + this.imgCenterX + " Y:" + this.imgCenterY + " Width:"+this.imgWidth+" Height:"+this.imgHeight + " Rotation:" + this.imgRotation + "\n" + 
				"Region Center X:" +this.regionCenterX + " Y:" + this.regionCenterY + " Width:"+this.regionWidth+" Height:"+this.regionHeight + " Rotation:" + this.regionRotation + "]";
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public int getRegionRotation() {
		return regionRotation;
	}

	public void setRegionRotation(int regionRotation) {
		this.regionRotation = regionRotation;
	}
}

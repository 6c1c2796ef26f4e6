/*
 * Mutable description of one composition job for ImageProcessor.processLayout: the destination
 * file, canvas size, background colour or image, and an ordered list of LayoutLayer entries. Width
 * and height start at -1, so processLayout rejects the job until both are set to positive values.
 */
package com.vallenor.mobile.util.opencv;

import java.util.ArrayList;

public class LayoutInfo{
	private String destImageFileName = null;
	private int targetWidth = -1;
	private int targetHeight = -1;
	private int backgroundColor = 0xffffff;
	private String backgroundImageName = null;
	/**
	 * Keeps insertion order, which is the order the layers are written into the layout text.
	 * addLayer also accepts null, and processLayout skips such entries.
	 */
	private ArrayList<LayoutLayer> layers = new ArrayList<LayoutLayer>();
	
	public void addLayer(LayoutLayer layerPara){
		layers.add(layerPara);
	}
	public int getLayerNum(){
		return layers.size();
	}
	public LayoutLayer getLayer(int index){
		return layers.get(index);
	}

	public String getDestImageFileName() {
		return destImageFileName;
	}

	public void setDestImageFileName(String destImageFileName) {
		this.destImageFileName = destImageFileName;
	}

	public int getTargetWidth() {
		return targetWidth;
	}

	public void setTargetWidth(int targetWidth) {
		this.targetWidth = targetWidth;
	}

	public int getTargetHeight() {
		return targetHeight;
	}

	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getBackgroundImageName() {
		return backgroundImageName;
	}

	public void setBackgroundImageName(String backgroundImageName) {
		this.backgroundImageName = backgroundImageName;
	}
	
	@Override 
	public void finalize(){
		layers.clear();
		layers = null;
	}
}

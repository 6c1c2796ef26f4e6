package com.vallenor.mobile.util.lck.layout.bean;

import com.vallenor.mobile.util.lck.api.AssetsSaver;

import java.io.Serializable;

/** One layer of a template, as parsed from its XML and stored in DBUtil's Layer table. */
public class Layer implements Serializable {
	public int x, y, width, height;
	/** the layer's rotation in degrees (Rotate column) */
	public int frame_angle;
	private String id, type, image, bgcolor, bgimage, label, fontColor, mask, isdate;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getX() { return x; }
	public void setX(int x) { this.x = x; }
	public int getY() { return y; }
	public void setY(int y) { this.y = y; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getBgcolor() { return bgcolor; }
	public void setBgcolor(String bgcolor) { this.bgcolor = bgcolor; }
	public String getBgimage() { return bgimage; }
	public void setBgimage(String bgimage) { this.bgimage = bgimage; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getFontColor() { return fontColor; }
	public void setFontColor(String fontColor) { this.fontColor = fontColor; }
	public int getRotate() { return frame_angle; }
	public void setRotate(int rotate) { this.frame_angle = rotate; }
	public String getMask() { return mask; }
	public void setMask(String mask) { this.mask = mask; }
	public void setIsdate(String isdate) { this.isdate = isdate; }

	/** a caption: text typed by the user (or the date) */
	public boolean IsTextLayer() { return "caption".equals(type); }
	/** the layer shows the current date instead of a label */
	public boolean IsDate() { return "true".equalsIgnoreCase(isdate); }
	/** a photo slot cut out by a mask image */
	public boolean IsMaskLayer() { return mask != null && mask.length() > 0; }
	/** a rotated photo slot */
	public boolean IsAngleLayer() { return frame_angle % 360 != 0; }

	/** the mask image among the template resources copied by AssetsSaver */
	public String getMaskAbsolutePath() {
		return IsMaskLayer() ? AssetsSaver.getInstance().getFolder(AssetsSaver.FOLDER_RES) + mask : null;
	}
}

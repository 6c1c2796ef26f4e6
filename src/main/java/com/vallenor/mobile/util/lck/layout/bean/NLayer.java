/*
 * Parses one layer element: position, size, rotation, mask and image come from attributes, and an
 * optional text child becomes an NText. After parse() returns, the parser sits on the layer's
 * END_TAG. The values are then read back through the getters when the template is converted.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

public class NLayer extends NXmlNodeBase implements Serializable {
	private String id;
	private String type;
	private int x;
	private int y;
	private int width;
	private int height;
	private float rotate;
	private String mask;
	private String image;
	private NText text;


	NLayer(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "layer";
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.id = this.getStringAttribute("id");
		this.type = this.getStringAttribute("type");
		// x, y, width and height are required integers, so a missing, empty or non-numeric value
		// throws XmlPullParserException.
		this.x = this.getIntegerAttribute("x");
		this.y = this.getIntegerAttribute("y");
		this.width = this.getIntegerAttribute("width");
		this.height = this.getIntegerAttribute("height");
		// Rotation is read as an integer with default 0 and stored in a float, so "90" works but
		// "45.5" fails parsing; getRotate casts it back to int.
		this.rotate = this.getIntegerAttribute("rotate", 0);
		this.mask = this.getStringAttribute("mask", "");
		// 此处逻辑为：decorate 背景必须带image属性
		this.image = this.getStringAttribute("image", "decorate".equals(this.type),"");
	}

	@Override
	protected void parseSubNodes() throws Exception {
		// Children other than text are skipped whole; a second text child replaces the first.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("text")) {
				text = new NText(parser);
				text.parse();
			} else { // skip.
				skip();
			}
		}
	}


	public String getId() {
		return this.id;
	}
	public void setId(String id){
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public NText getText() {
		return text;
	}

	public void setText(NText text) {
		this.text = text;
	}

	public int getRotate() {
		return (int)this.rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}


	public String getMask() {
		return mask;
	}


	public void setMask(String mask) {
		this.mask = mask;
	}
}

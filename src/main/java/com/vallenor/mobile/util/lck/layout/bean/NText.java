/*
 * Holds a "text" element read from the parser: parseAttributes fills isdate, label and fontColor,
 * using "false", empty and "#000000" when absent, and parseSubNodes skips children.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

public class NText extends NXmlNodeBase implements Serializable {
	/**
	 * isdate is kept as text, not a boolean, so callers compare strings; like label and fontColor
	 * it is null until parseAttributes runs.
	 */
	private String isdate ;
	private String label ;
	private String fontColor;

	NText(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "text";
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.isdate = this.getStringAttribute("isdate", "false");
		this.label = this.getStringAttribute("label", "");
		this.fontColor = this.getStringAttribute("fontColor", "#000000");
	}

	@Override
	protected void parseSubNodes() throws Exception {
		// not need parse it
		skip();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getIsdate() {
		return isdate;
	}

	public void setIsdate(String isdate) {
		this.isdate = isdate;
	}
}

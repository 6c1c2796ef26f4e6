/*
 * Reads a layout element. parseAttributes takes the page size and background, and parseSubNodes
 * walks the children, building an NLayers from a layers child and skipping every other element.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

/** &lt;layout width="1200" height="1800" bgColor="#ffffff" bgImage="bg.png"&gt;&lt;layers&gt;...: the page of a template. */
public class NLayout extends NXmlNodeBase implements Serializable {
	private int width;
	private int height;
	private String bgColor;
	private String bgImage;
	private NLayers layers;

	NLayout(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "layout";
	}

	@Override
	protected void parseAttributes() throws Exception {
		// width and height use the integer getter with no fallback, while bgColor and bgImage
		// become empty strings when absent.
		this.width = this.getIntegerAttribute("width");
		this.height = this.getIntegerAttribute("height");
		this.bgColor = this.getStringAttribute("bgColor", "");
		this.bgImage = this.getStringAttribute("bgImage", "");
	}

	@Override
	protected void parseSubNodes() throws Exception {
		while (parser.next() != XmlPullParser.END_TAG) {
			// Only START_TAG events are acted on, and text or whitespace between children is
			// passed over.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// When several layers children appear, each one replaces the previous, so the last
			// wins. With none, getLayers returns null.
			if (parser.getName().equals("layers")) {
				layers = new NLayers(parser);
				layers.parse();
			} else { // skip.
				skip();
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getBgImage() {
		return bgImage;
	}

	public NLayers getLayers() {
		return layers;
	}
}

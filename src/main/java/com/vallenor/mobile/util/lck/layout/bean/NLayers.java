/*
 * Collects every layer child of a layers element, in document order, into a list of NLayer
 * objects.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class NLayers extends NXmlNodeBase implements Serializable {
	private List<NLayer> layers;

	NLayers(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "layers";
	}

	@Override
	protected void parseAttributes() throws Exception {
		// do nothing there.
	}

	@Override
	protected void parseSubNodes() throws Exception {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("layer")) {
				NLayer nodeLayer = new NLayer(parser);
				nodeLayer.parse();
				// The list is created lazily, so it stays null rather than empty when there is no
				// layer child; toPhotoLayout checks for that null.
				if (this.layers == null) {
					this.layers = new ArrayList<NLayer>();
				}
				this.layers.add(nodeLayer);
			} else { // skip.
				// Unknown children are consumed up to their matching END_TAG.
				skip();
			}
		}
	}

	public List<NLayer> getLayers() {
		return layers;
	}

	public void setLayers(List<NLayer> layers) {
		this.layers = layers;
	}
	
	
}

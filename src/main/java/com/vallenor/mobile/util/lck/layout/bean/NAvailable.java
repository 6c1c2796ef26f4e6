/*
 * Holds an "available" element read from the parser: parseAttributes keeps forAll and regions,
 * parseSubNodes skips all children, and isForAll reports true only for the exact string "true".
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

public class NAvailable extends NXmlNodeBase implements Serializable {
	private String forAll = "true";
	private String regions;

	NAvailable(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "available";
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.forAll = this.getStringAttribute("forAll", "true");
		// Only an exact "false" reads regions with no fallback; any other forAll value, such as
		// "yes", takes an empty string when regions is absent.
		if ("false".equals(forAll)) {
			this.regions = this.getStringAttribute("regions");
		} else {
			this.regions = this.getStringAttribute("regions", "");
		}
	}

	@Override
	protected void parseSubNodes() throws Exception {
		// not need parse it
		skip();
	}

	public boolean isForAll() {
		return forAll.equals("true");
	}

	public void setForAll(boolean is4All) {
		if (is4All) {
			this.forAll = "true";
		} else {
			this.forAll = "false";
		}
	}

	public String getRegions() {
		return regions;
	}

	public void setRegions(String regions) {
		this.regions = regions;
	}
}

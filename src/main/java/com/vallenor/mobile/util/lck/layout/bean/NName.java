/*
 * Holds a name element's required value and optional desc attribute plus any nested language
 * entries.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class NName extends NXmlNodeBase implements Serializable {

	private String value;
	private String desc;
	private List<NLanguage> languages;

	/**
	 * Builds an instance without a parser, to be filled through the setters instead of parse().
	 */
	public NName() {
		this.nodeName = "name";
		parser = null;
	}

	NName(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "name";
	}

	@Override
	protected void parseAttributes() throws Exception {
		// value is required, so an absent or empty value attribute throws; desc falls back to "".
		this.value = this.getStringAttribute("value");
		this.desc = this.getStringAttribute("desc", "");
	}

	@Override
	protected void parseSubNodes() throws Exception {

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("language")) {
				NLanguage nodeLanguage = new NLanguage(parser);
				nodeLanguage.parse();
				// languages stays null when the element has no language child; each language is
				// appended in document order.
				if (this.languages == null) {
					this.languages = new ArrayList<NLanguage>();
				}
				this.languages.add(nodeLanguage);
			} else { // skip.
				skip();
			}
		}

	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<NLanguage> getLanguages() {
		return languages;
	}

	public void setLanguages(List<NLanguage> languages) {
		this.languages = languages;
	}

}

/*
 * Reads one language element from an XML pull parser. parseAttributes takes lang, value and desc
 * from the start tag, and parseSubNodes consumes the body while discarding any nested elements.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

/** &lt;language lang="de" value="..." desc="..."/&gt;: a template name in one language. */
public class NLanguage extends NXmlNodeBase implements Serializable {
	private String lang;
	private String value;
	private String desc;

	/**
	 * The no-argument constructor sets no parser, so such an instance gets its values through the
	 * setters.
	 */
	public NLanguage() {
		this.nodeName = "language";
	}

	NLanguage(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "language";
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.lang = this.getStringAttribute("lang");
		this.value = this.getStringAttribute("value");
		// Only desc has a fallback here, so an absent desc becomes an empty string.
		this.desc = this.getStringAttribute("desc", "");
	}

	@Override
	protected void parseSubNodes() throws Exception {
		// Text and other events are ignored. The loop stops at the first END_TAG that next()
		// returns, and each nested start tag goes to skip() first.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				skip();
			}
		}
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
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
}

package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

/** &lt;catalog id="catalog_birthday"/&gt;: the group a template is listed under (a string resource name). */
public class NCatalog extends NXmlNodeBase implements Serializable {
	private String id;

	NCatalog(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "catalog";
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.id = this.getStringAttribute("id");
	}

	@Override
	protected void parseSubNodes() throws Exception {
		this.text = getTextOfCurNode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

public class NThumbnail extends NXmlNodeBase implements Serializable {
	private String file;

	NThumbnail(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "thumbnail";
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.file = this.getStringAttribute("file");
	}

	@Override
	protected void parseSubNodes() throws Exception {
		// not need parse it
		skip();
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

}

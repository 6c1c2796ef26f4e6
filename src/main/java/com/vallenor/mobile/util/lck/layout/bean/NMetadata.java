/*
 * Parses a metadata element by sending each child tag either to a nested node parser or to a plain
 * text reader, then checks that the required parts were found. name, catalog, available and
 * thumbnail become node objects, while timestamp, author, location and expiration are stored as
 * strings. Loose text directly inside metadata goes into the inherited text field.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NMetadata extends NXmlNodeBase implements Serializable {
	private NName name;
	private NCatalog catalog;
	private NAvailable available;
	private String expiration;
	private NThumbnail thumbnail;
	private String timestamp;
	private String author;
	private String location;

	NMetadata(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "metadata";
	}

	@Override
	protected void parseAttributes() throws Exception {
		// not need parse it
	}

	@Override
	protected void parseSubNodes() throws Exception {
		while (this.parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				// When there are several text events, each one overwrites the one before.
				if (parser.getEventType() == XmlPullParser.TEXT) {
					this.text = parser.getText();
				}
				continue;
			}
			if (parser.getName().equals("name")) {
				name = new NName(parser);
				name.parse();
			} else if (parser.getName().equals("catalog")) {
				catalog = new NCatalog(parser);
				catalog.parse();
			} else if (parser.getName().equals("available")) {
				available = new NAvailable(parser);
				available.parse();
			} else if (parser.getName().equals("thumbnail")) {
				thumbnail = new NThumbnail(parser);
				thumbnail.parse();
			} else if (parser.getName().equals("timestamp")) {
				// getTextOfCurNode returns "" for an empty or textless element, so <timestamp/>
				// still counts as present for the check below.
				this.timestamp = getTextOfCurNode();
			} else if (parser.getName().equals("author")) {
				this.author = getTextOfCurNode();
			} else if (parser.getName().equals("location")) {
				this.location = getTextOfCurNode();
			} else if (parser.getName().equals("expiration")) {
				this.expiration = getTextOfCurNode();
			} else { // skip.
				// An unknown child is skipped together with its whole subtree, leaving the parser
				// on its END_TAG for the next loop step.
				skip();
			}
		}
		// These checks run only after the END_TAG of metadata is reached. A missing name,
		// thumbnail or timestamp fails the whole parse, while catalog, available, author, location
		// and expiration may be absent and stay null.
		if (name == null) {
			throw new XmlPullParserException(
					"name tag is required in metadata!");
		}
		if (thumbnail == null) {
			throw new XmlPullParserException(
					"thumbnail tag is required in metadata!");
		}
		if (timestamp == null) {
			throw new XmlPullParserException(
					"timestamp tag is required in metadata!");
		}

	}



	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public NThumbnail getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(NThumbnail thumbnail) {
		this.thumbnail = thumbnail;
	}

	public NCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(NCatalog catalog) {
		this.catalog = catalog;
	}

	public NName getName() {
		return name;
	}

	public void setName(NName name) {
		this.name = name;
	}

	public NAvailable getAvailable() {
		return available;
	}

	public void setAvailable(NAvailable available) {
		this.available = available;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}

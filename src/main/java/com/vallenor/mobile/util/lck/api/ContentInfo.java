/*
 * Holds one content-list entry as plain fields that callers fill one at a time through setters,
 * with no checks or derived values.
 */
package com.vallenor.mobile.util.lck.api;

/**
 * One entry of the print hub's content list (getcontentlist), as PrintHubCaller reads it.
 */
public class ContentInfo {
	/**
	 * Every text field stays null until its setter runs, and a setter given null stores null.
	 */
	private String id, name, desc, thumbnail, archiveUrl, catalogId, timestamp, author, location, expiration;
	/**
	 * type and size default to 0 and hidden to false for an entry that never sets them.
	 */
	private int type, size;
	private boolean hidden;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * size is an int, so it cannot hold a value above Integer.MAX_VALUE.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setArchiveUrl(String archiveUrl) {
		this.archiveUrl = archiveUrl;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
}

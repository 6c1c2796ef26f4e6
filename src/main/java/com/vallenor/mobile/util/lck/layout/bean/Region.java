/*
 * Pairs a locale code with a display name, and toString prints both, e.g. Region [locale=de_DE,
 * name=Germany].
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;

/** A region (country locale) a template is offered in. */
public class Region implements Serializable {
	private String locale, name;

	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@Override
	public String toString() { return "Region [locale=" + locale + ", name=" + name + "]"; }
}

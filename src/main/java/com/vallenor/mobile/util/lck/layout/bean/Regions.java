/*
 * Serializable wrapper around a list of Region entries that answers whether a country code is
 * covered by one of their locales.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Regions implements Serializable {

	private List<Region> regions;

	public List<Region> getRegions() {
		return regions;
	}

	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}

	@Override
	public String toString() {
		return "Regions [regions=" + regions + "]";
	}

	public boolean isRegion(String country,boolean ifCheckAll) {
		if( regions!=null && country!= null ){
			Iterator<Region> iterator = regions.iterator();
			while (iterator.hasNext()) {
				Region region = iterator.next();
				String locale = region.getLocale();
				// With ifCheckAll, a locale of "All" matches any country; otherwise only an exact,
				// case-sensitive match counts. A null list or null country gives false.
				if ((ifCheckAll && "All".equals(locale))|| country.equals(locale)) {
					return true;
				}
			}
		}
		
		return false;
		
	}
}

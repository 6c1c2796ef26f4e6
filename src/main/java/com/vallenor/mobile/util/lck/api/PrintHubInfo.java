/*
 * Holds what is known about one print hub: its URL and the host taken from it, identity and
 * version strings, and capability flags and a print limit set by callers. toString(Context) builds
 * a four-line localized summary, and isVersionHier compares the hub's apiVersion against a
 * required version.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;

import com.vallenor.mobile.util.R;

import java.net.MalformedURLException;
import java.net.URL;

public class PrintHubInfo {
	/**
	 * Callers fill these public fields directly; address is also written by setURL.
	 */
	public String url, guid, name, address, status, version, model, apiVersion;
	private boolean isContentProvider = false;
	private int maxPrints =0;
	private boolean supportCompoundOrder = false;
	private boolean supportNoritsu = false;
	public String toString(Context con){
		final String CR = "\r\n";
		// clearNull replaces null fields with empty strings in place, so calling toString changes
		// this object; address is not one of those fields.
		clearNull();
		return con.getString(R.string.txt_printhub_name) +" "+ name + CR +
		con.getString(R.string.txt_printhub_model) +" "+ model + CR +
		con.getString(R.string.txt_printhub_version) +" "+ version + CR +
		con.getString(R.string.txt_printhub_address) +" "+ address + CR;
	}
	public void setURL(final String url){
		this.url = url;
		if (url != null){
			try {
				// Only the host is kept as address, without scheme, port or path; a malformed URL
				// is logged and leaves address unchanged while url is still stored.
				URL ur = new URL(url);
				this.address = ur.getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	private void clearNull(){
		if (status == null){
			status = "";
			}
		if (guid == null){
			guid = "";
			}
		if (model == null){
			model = "";
			}
		if (version == null){
			version = "";
			}
		if (apiVersion == null){
			apiVersion = "";
			}
		if (name == null){
			name = "";
			}
		}
	
	public boolean isVersionHier(String baseVersion){
		VersionCode baseV = new VersionCode(baseVersion);
		VersionCode mvs = new VersionCode (apiVersion);
		// True when VersionCode.compare returns zero or more, that is when apiVersion ranks at or
		// above baseVersion.
		return (mvs.compare(baseV)>=0)?true:false;
	}
	public boolean isContentProvider() {
		return isContentProvider;
	}
	public void setContentProvider(boolean isContentProvider) {
		this.isContentProvider = isContentProvider;
	}
	public int getMaxPrints() {
		return maxPrints;
	}
	public void setMaxPrints(int maxPrints) {
		this.maxPrints = maxPrints;
	}
	
	
	public boolean isSupportCompoundOrder() {
		return supportCompoundOrder;
	}
	public void setSupportCompoundOrder(boolean supportCompoundOrder) {
		this.supportCompoundOrder = supportCompoundOrder;
	}
	
	
	public boolean isSupportNoritsu() {
		return supportNoritsu;
	}
	public void setSupportNoritsu(boolean isSupportNoritsu) {
		this.supportNoritsu = isSupportNoritsu;
	}
	
	
}

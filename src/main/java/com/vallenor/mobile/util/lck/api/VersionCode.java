/*
 * Parses a dotted version string into major, minor and patch numbers and orders two versions field
 * by field.
 */
package com.vallenor.mobile.util.lck.api;

public class VersionCode {

	int major = -1;
	int minor = -1;
	int patch = -1;
	public VersionCode(String versionCode) {
		parse(versionCode);
	}

	/**
	 * Non-digits other than '.' are skipped and each '.' ends a field, so "v1.2.3" gives 1, 2, 3.
	 * An empty field, as in "1..2", makes parseInt throw. Null input leaves every field at -1.
	 */
	private void parse(String versionCode) {
		if (versionCode != null) {
			int len = versionCode.length();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < len; i++) {
				char ch = versionCode.charAt(i);
				if (ch == '.') {
					String string = sb.toString();
					sb.setLength(0);
					int value = Integer.parseInt(string);
					setValue(value);
					continue;
				}
				if (ch <= '9' && ch >= '0') {
					sb.append(ch);
				}
			}
			String string = sb.toString();
			int value = Integer.parseInt(string);
			setValue(value);
		}
	}

	/**
	 * Fills the first field that is still -1, so any values after the third are dropped.
	 */
	private void setValue(int value) {
		if (major == -1) {
			major = value;
		}else if (minor == -1) {
			minor = value;
		}else if (patch == -1) {
			patch = value;
		}
	}

	/**
	 * An absent field counts as -1, so "2.5" compares below "2.5.0".
	 */
	public int compare(VersionCode vercode) {
		int ret = 0;
		if (major > vercode.major)
			ret = 1;
		else if (major < vercode.major)
			ret = -1;
		else {
			if (minor > vercode.minor) {
				ret = 1;
			}else if (minor < vercode.minor) {
				ret = -1;
			}else {
				if (patch > vercode.patch) 
					ret = 1;
				else if (patch < vercode.patch) 
					ret = -1;
			}
		}
		return ret;
	}
}

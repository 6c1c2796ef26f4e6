/*
 * Holds a printer's settings and capabilities as mostly public fields. It saves the supported-size
 * and paper-type lists to shared preferences as comma-terminated strings and turns them back into
 * arrays on restore. Supported sizes go through setSurportSize, which filters and orders them
 * against the get3RString to get6RString values of PrintOrderWrapper. getSurportSize falls back to
 * the 4R, 5R and 6R strings when no list is set. toString(Context) builds a localized summary of
 * model, sizes and color, one per line.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.vallenor.mobile.util.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterInfo {

	public String ipaddress;
	public String username;
	public String password;
	public String sharedFolder;
	public String backPrint1;
	public String backPrint2;
	public String driverVersion;
	public int priority;
	public int glossValue;
	public int matteValue;
	public int autoCorrect;
	public int paperFit;
	public String color;
	/**
	 * Maps a size string to its resolution, written as width, 'x', height; getSupportedResolution
	 * reads it.
	 */
	public Map<String, String> surpportSizePixelsize;

	public String[] paperType;
	public String[] paperQuanlity;

	public int paperWidth;
	public String netmask;
	public String gateway;
	/**
	 * Reached only through setSurportSize and getSurportSize, so it is filtered when set and
	 * refilled when empty.
	 */
	private String[] surportSize;
	public String firmwareVersion;
	public int cmsFlag;
	public String seriaNumber;
	public String domainName;
	public String model;
	public String deleteImage;

	private int stateCode;

	private NoritsuPaperMagazineInfo[] noritsuPaperMagazineInfo;

	public String toString(Context con) {
		StringBuilder sb = new StringBuilder();
		if (model != null) {
			sb.append(con.getString(R.string.txt_printer_model_name));
			sb.append(' ');
			sb.append(model);
			sb.append('\n');
		}
		if (getSurportSize() != null) {
			sb.append(con.getString(R.string.txt_printer_support_size));
			sb.append(' ');
			for (String size : getSurportSize()) {
				sb.append(size);
				sb.append(',');
			}
			// Drops the comma after the last size; getSurportSize never returns an empty array, so
			// at least one comma was appended.
			sb.setLength(sb.length() - 1);
			sb.append('\n');
		}
		if (color != null) {
			sb.append(con.getString(R.string.txt_printer_icc_file));
			sb.append(' ');
			sb.append(color);
		}
		return sb.toString();
	}

	public void save(Context con) {
		// parseString ends every entry with a comma, the form parseArray needs when restore reads
		// it back; a null array is stored as null.
		String s = parseString(getSurportSize());
		SharedPreferrenceUtil.saveString(con, R.string.sps_printer_info_size, s);
		if (s != null)
			Log.e("PIsa", s);
		else {
			Log.e("PIsa", "null");
		}
		s = parseString(paperType);
		SharedPreferrenceUtil.saveString(con, R.string.sps_printer_info_paper, s);
	}

	public void restore(Context con) {
		String da = SharedPreferrenceUtil.getString(con, R.string.sps_printer_info_size);
		// With nothing saved, the 4R, 5R and 6R strings are passed through setSurportSize, so its
		// ordering and 305 rule still apply.
		if (da == null) {
			Log.e("PIre", "null");
			PrintOrderWrapper wrap = PrintOrderWrapper.getInstance();
			setSurportSize(parseArray(wrap.get4RString() + ',' + wrap.get5RString() + ',' + wrap.get6RString() + ','));
		}
		else
			setSurportSize(parseArray(da));

		da = SharedPreferrenceUtil.getString(con, R.string.sps_printer_info_paper);
		paperType = parseArray(da);
		da = SharedPreferrenceUtil.getString(con, R.string.sps_printer_info_model);
		model = da;
	}

	/**
	 * Appends a comma after each entry, so {"a","b"} gives "a,b,"; null stays null.
	 */
	private String parseString(String[] strs) {
		if (strs == null)
			return null;
		int len = strs.length;
		StringBuilder sb = new StringBuilder();
		for (String s1 : strs) {
			sb.append(s1);
			sb.append(',');
		}
		return sb.toString();
	}

	private String parseSupportSizePixel(String[] args) {
		if (args == null || args.length == 0)
			return null;
		String info = null;
		StringBuilder sb = new StringBuilder();
		for (String size : args) {
			Point point = getSupportedResolution(size);
			if (point == null)
				continue;
			sb.append(size);
			sb.append(',');
			sb.append(point.x);
			sb.append(',');
			sb.append(point.y);
			sb.append('|');
		}
		info = sb.toString();
		info = info.substring(0, sb.length() - 2);
		return info;
	}

	/**
	 * The array length is the comma count and each element is the text before its comma, so "a,b,"
	 * gives {"a","b"} and "a,,b," gives {"a","","b"}. Text after the last comma has no slot, so
	 * the input must end with a comma, as parseString writes it.
	 */
	public String[] parseArray(String str) {
		if (str == null)
			return null;
		int len = str.length();
		int num = 0;
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c == ',')
				num++;
		}
		String[] as = new String[num];
		for (int start = 0, index = 0; start < len; index++) {
			int split = str.indexOf(',', start);
			as[index] = str.substring(start, split);
			start = split + 1;
		}
		return as;
	}

	public boolean isTypeSupported(String type) {
		boolean ret = false;
		if (getSurportSize() != null && type != null) {
			for (String s : getSurportSize()) {
				if (type.equals(s)) {
					ret = true;
					break;
				}

			}
		}
		return ret;
	}

	/**
	 * Looks the type up in surpportSizePixelsize and splits the value on 'x', so "1200x1800"
	 * yields Point(1200, 1800). Returns null for a null or empty type, a missing map, or a missing
	 * or empty value.
	 */
	public Point getSupportedResolution(String type) {
		Point point = null;
		if (type != null && !type.isEmpty() && surpportSizePixelsize != null) {
			String resulotion = surpportSizePixelsize.get(type);
			if (resulotion != null && !resulotion.isEmpty()) {
				String[] wh = resulotion.split("x");
				if (wh != null && wh.length != 0) {
					point = new Point(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
				}
			}
		}
		return point;
	}

	@Deprecated
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public NoritsuPaperMagazineInfo[] getNoritsuPaperMagazineInfo() {
		return noritsuPaperMagazineInfo;
	}

	public void setNoritsuPaperMagazineInfo(NoritsuPaperMagazineInfo[] noritsuPaperMagazineInfo) {
		this.noritsuPaperMagazineInfo = noritsuPaperMagazineInfo;
	}

	/**
	 * Lazily fills an unset or empty list with the 4R, 5R and 6R strings; this default bypasses
	 * the filtering in setSurportSize.
	 */
	public String[] getSurportSize() {
		if (surportSize == null || surportSize.length == 0) {
			PrintOrderWrapper wrap = PrintOrderWrapper.getInstance();
			surportSize = parseArray(wrap.get4RString() + ',' + wrap.get5RString() + ',' + wrap.get6RString() + ',');
		}
		return surportSize;
	}

	/**
	 * Keeps only input entries equal to one of the 3R to 6R strings, in that fixed order and once
	 * each, so unknown, null or repeated entries drop out; a null argument leaves the list as it
	 * was. When is305Printter() holds and the input contains the 6R string, the 5R string is kept
	 * as well, so {6R} becomes {5R, 6R}.
	 */
	public void setSurportSize(String[] surportSize) {
		if (surportSize != null) {
			PrintOrderWrapper instance = PrintOrderWrapper.getInstance();
			String[] tSizes = parseArray(instance.get3RString() + ',' + instance.get4RString() + ','
					+ instance.get5RString() + ',' + instance.get6RString() + ',');
			List<String> sSizes = new ArrayList<String>();

			boolean is305_contains5RPaperSize = false;
			if (instance.is305Printter()) {

				for (String s1 : surportSize) {
					if (instance.get6RString().equals(s1)) {
						is305_contains5RPaperSize = true;
						break;
					}
				}
			}

			for (String s1 : tSizes) {
				if (is305_contains5RPaperSize && instance.get5RString().equals(s1)) {
					sSizes.add(s1);
					continue;
				}

				for (String s2 : surportSize) {
					if (s2 == null) {
						continue;
					}

					if (s2.equals(s1)) {
						sSizes.add(s1);
						break;
					}
				}
			}
			this.surportSize = new String[sSizes.size()];
			int index = 0;
			for (String s1 : sSizes) {
				this.surportSize[index++] = s1;
			}
		}
	}

}

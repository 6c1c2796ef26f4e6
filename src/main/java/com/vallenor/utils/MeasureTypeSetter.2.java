/*
 * Persists the user's length unit through SharedPreferrenceUtil under the cmd_support_inch_cm
 * string resource and turns print size codes into labels in that unit. The int overload of
 * sizeMachine maps a code to a size string from PrintOrderWrapper and passes it to the string
 * overload. That overload matches the string and picks the label at the same index from the inch
 * or centimeter table.
 */
package com.vallenor.utils;

import android.content.Context;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

public class MeasureTypeSetter {

	public static int inch = 1;
	public static int centimeter = 0;

	private static class SingletonHolder {
		private static MeasureTypeSetter instance = new MeasureTypeSetter();
	}

	public static MeasureTypeSetter getInstance() {
		return SingletonHolder.instance;
	}

	public void setMeasureType(Context context, int type) {
		SharedPreferrenceUtil.saveInt(context,
				R.string.cmd_support_inch_cm,
				type);
	}

	public int getMeasureType(Context context) {
		int type = SharedPreferrenceUtil.getInt(context,
				R.string.cmd_support_inch_cm);

		// Any stored value other than 0 is reported as inch, so callers only ever get 0 or 1.
		return type == centimeter ? centimeter : inch;
	}

	public String sizeMachine(Context context, int size) {

		String strSize = null;

		// Codes other than 3, 4, 5, 6 and 8 leave strSize null, and the string overload returns
		// null for it.
		switch (size) {
		case 3:

			strSize = PrintOrderWrapper.getInstance().get3RString();

			break;

		case 4:

			strSize = PrintOrderWrapper.getInstance().get4RString();

			break;

		case 5:

			strSize = PrintOrderWrapper.getInstance().get5RString();

			break;

		case 6:

			strSize = PrintOrderWrapper.getInstance().get6RString();

			break;

		case 8:

			strSize = PrintOrderWrapper.getInstance().get8RString();

			break;

		default:

			break;
		}

		return sizeMachine(context, strSize);
	}

	public String sizeMachine(Context context, String size) {

		if (size == null)
			return null;

		String[] inchs = { "3.5 X 5", "4 X 6", "5 X 7", "6 X 8", "", };
		String[] cms = { "9x13", "10x15", "13x18", "15x20", "", };

		String[] res = null;

		if (1 == getMeasureType(context)) {

			res = inchs;

		} else if (getMeasureType(context) == 0) {

			res = cms;

		}

		if (res == null)
			return null;

		// Example: with centimeters selected, size 4 gives the 4R string, which matches at index 1
		// and returns 10x15; the 8R string picks the fifth entry, which is empty in both tables.
		if (size.equals(PrintOrderWrapper.getInstance().get3RString()))
			return res[0];

		if (size.equals(PrintOrderWrapper.getInstance().get4RString()))
			return res[1];

		if (size.equals(PrintOrderWrapper.getInstance().get5RString()))
			return res[2];

		if (size.equals(PrintOrderWrapper.getInstance().get6RString()))
			return res[3];

		if (size.equals(PrintOrderWrapper.getInstance().get8RString()))
			return res[4];

		return null;
	}
}

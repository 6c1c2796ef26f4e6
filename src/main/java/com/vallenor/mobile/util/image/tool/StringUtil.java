/*
 * Counts non-overlapping matches of one string in another, recursing on the text after each match
 * and tallying in a static counter that countStr resets first.
 */
package com.vallenor.mobile.util.image.tool;

public class StringUtil {

	private static int counter=0;
	/**
	 * @param str1 源字符串
	 * @param str2 要查找的字符串
	 * @return
	 */
	public static int countStr(String str1, String str2) {
		counter = 0;
		return count(str1, str2);

	}

	private static int count(String str1, String str2) {
		// An empty search string returns 0. E.g. "aaaa" with "aa" matches at 0, recurses on "aa",
		// matches again, then "" ends it: 2.
		if (str2.length() == 0 || str1.indexOf(str2) == -1) {
			return 0;
		}
		if (str1.indexOf(str2) != -1) {
			counter++;
			count(str1.substring(str1.indexOf(str2) + str2.length()), str2);
		}
		return counter;
	}
}

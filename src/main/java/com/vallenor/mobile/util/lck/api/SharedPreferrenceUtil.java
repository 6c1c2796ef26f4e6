/*
 * Reads and writes strings, ints and booleans in one private SharedPreferences file named by spsn.
 * Each method has an overload that takes a string resource id and uses that resource's text as the
 * key.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferrenceUtil {
	static final String spsn = "codak_lck_spsn";

	public static String getString(Context con, int resourceId) {
		 return getString(con, con.getString(resourceId));
	}
	/**
	 * Returns null for a null context or a missing key; the other methods call the context
	 * directly and throw NullPointerException when it is null.
	 */
	public static String getString(Context con, String name) {
		String ret = null;
		if (con != null) {
			SharedPreferences sps = con.getSharedPreferences(spsn, Context.MODE_PRIVATE);
			ret = sps.getString(name, null);
		}
		return ret;
	}

	public static int getInt(Context con, int resourceId) {
		 return getInt(con, con.getString(resourceId));
	}
	/**
	 * A missing key reads as -1, so a stored -1 cannot be told apart from an absent value.
	 */
	public static int getInt(Context con, String name) {
		SharedPreferences sps = con.getSharedPreferences(spsn, Context.MODE_PRIVATE);

		return sps.getInt(name, -1);
	}

	public static boolean getBoolean(Context con, int resourceId) {
		 return getBoolean(con, con.getString(resourceId));
	}
	public static boolean getBoolean(Context con, String name) {
		SharedPreferences sps = con.getSharedPreferences(spsn, Context.MODE_PRIVATE);
		// A missing key reads as false.
		return sps.getBoolean(name, false);
	}

	public static void saveString(Context con, int resourceId, String s) {
		saveString(con, con.getString(resourceId), s);
	}
	public static void saveString(Context con, String name, String s) {
		SharedPreferences sps = con.getSharedPreferences(spsn, Context.MODE_PRIVATE);

		// commit() writes synchronously before returning, so a later read sees the value; a null s
		// removes the key.
		sps.edit().putString(name, s).commit();
	}

	public static void saveInt(Context con, int resourceId, int s) {
		saveInt(con, con.getString(resourceId), s);
	}
	public static void saveInt(Context con, String name, int s) {
		SharedPreferences sps = con.getSharedPreferences(spsn, Context.MODE_PRIVATE);
		sps.edit().putInt(name, s).commit();
	}

	public static void saveBoolean(Context con, int resourceId, boolean boo) {
		saveBoolean(con, con.getString(resourceId), boo);
	}
	public static void saveBoolean(Context con, String name, boolean boo) {
		SharedPreferences sps = con.getSharedPreferences(spsn, Context.MODE_PRIVATE);
		sps.edit().putBoolean(name, boo).commit();
	}

}

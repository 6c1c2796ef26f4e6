/*
 * Holds counters for print and order statistics in a 19-slot array indexed by the constants below.
 */
package com.vallenor.mobile.util.lck.api;

public class PrintStatisticInfo {
	public static final int PRINTS_SHEET_46 = 1;
	public static final int PRINTS_SHEET_57 = 2;
	public static final int PRINTS_SHEET_68 = 3;
	public static final int PRINTS_PRODUCT_PRINTS = 4;
	public static final int PRINTS_PRODUCT_ID= 5;
	public static final int PRINTS_PRODUCT_COLLAGE= 6;
	public static final int PRINTS_PRODUCT_GREET = 7;
	public static final int PRINTS_APP_STORE = 8;
	public static final int PRINTS_APP_CONSUMER = 9;
	public static final int ORDERS_PRODUCT_PRINTS = 10;
	public static final int ORDERS_PRODUCT_ID = 11;
	public static final int ORDERS_PRODUCT_GREET = 13;
	public static final int ORDERS_PRODUCT_COLLAGE = 12;
	public static final int ORDERS_APP_STORE = 14;
	/**
	 * The constants use every index from 0 to 18 exactly once, so each counter has its own slot.
	 */
	public static final int ORDERS_APP_CONSUMER = 0;
	public static final int PRINTS_PRODUCT_CUSTOM = 15;
	public static final int ORDERS_PRODUCT_CUSTOM = 16;
	public static final int PRINTS_SHEET_35 = 18;
	public static final int ORDERS_PRODUCT_COMPOUND = 17;
	private int[] data = new int[19];
	/**
	 * Any index outside 0 to 18 throws ArrayIndexOutOfBoundsException; a counter never set reads
	 * as 0.
	 */
	public int get(int index){
		return data[index];
	}
	public void set(int index, int value){
		data[index] = value;
	}

}

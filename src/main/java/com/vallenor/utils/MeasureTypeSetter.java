/*
 * Stores the user's length unit as an int preference under the cmd_support_inch_cm resource key
 * and turns PrintOrderWrapper size identifiers into display labels in that unit. The int overload
 * of sizeMachine maps 3, 4, 5, 6 and 8 to the wrapper's size strings and hands them to the String
 * overload, which picks the inch or centimetre label table.
 */
package com.vallenor.utils;

import android.content.Context;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

public class MeasureTypeSetter {
	public static int inch = 1;
	public static int centimeter = 0;
	
	public static MeasureTypeSetter getInstance(){
		/**
		 * inner class for singleton
		 */
		return SingletonHolder.instance;
	}
	
	//-- 设置度量单位
	/**
	 * 0：cm;
	 * 1:inch;
	 */
	public void setMeasureType(Context context, int i){
		SharedPreferrenceUtil.saveInt(context, R.string.cmd_support_inch_cm, i);
	}
	
	public int getMeasureType(Context context){
		// Any stored value other than 0 reads back as inch.
		return SharedPreferrenceUtil.getInt(context, R.string.cmd_support_inch_cm)==centimeter ? centimeter : inch;
	}
	
	/**
	 * 尺寸种类传入
	 */
	public String sizeMachine(Context context, int size){
		String strSize = null;
		// Any other number leaves strSize null, so the result is null.
		switch(size){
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
		}
		
		return sizeMachine(context, strSize);
	}

	public String sizeMachine(Context context, String size){
		
		if(size == null)
			return null;
		
		// Entries line up by index with the 3R, 4R, 5R, 6R and 8R checks below; 8R maps to the
		// empty last entry. For example, the 4R string gives "4 X 6" in inches and "10x15" in
		// centimetres.
		String[] inchs = {"3.5 X 5","4 X 6","5 X 7","6 X 8",""};
		String[] cms = {"9x13","10x15","13x18","15x20",""};
		String[] res = null;
		if(1 == getMeasureType(context))
			res = inchs;
		else if(getMeasureType(context) == 0)
			res = cms;
		else
			return null;
		
		if(size.equals(PrintOrderWrapper.getInstance().get3RString()))
			return res[0];
		else if(size.equals(PrintOrderWrapper.getInstance().get4RString()))
			return res[1];
		else if(size.equals(PrintOrderWrapper.getInstance().get5RString()))
			return res[2];
		else if(size.equals(PrintOrderWrapper.getInstance().get6RString()))
			return res[3];
		else if(size.equals(PrintOrderWrapper.getInstance().get8RString()))
			return res[4];
		else 
			return null;
		
	}
	
	/**
	 * inner class for singleton
	 */
	private static class SingletonHolder{
		/**
		 * Created when SingletonHolder is first used, which is the first getInstance call.
		 */
		private static MeasureTypeSetter instance = new MeasureTypeSetter();
	}
}

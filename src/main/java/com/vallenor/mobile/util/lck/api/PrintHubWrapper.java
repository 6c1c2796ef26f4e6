/*
 * Answers which print sizes the connected printer accepts, and keeps a flag for whether the app
 * has registered with the print hub, as a lazily built singleton. A size can be checked as a size
 * string, as a PrintOrder size code, or as pixel dimensions. The last two forms convert to a size
 * string from PrintOrderWrapper and end in the string check against the printer's supported-size
 * list. getOrderSizeForPrinting uses those checks to pick the first supported code in a fixed
 * order.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.util.Log;

import com.vallenor.utils.MeasureTypeSetter;

public class PrintHubWrapper {
	private PrintHubWrapper(){
	}
	public static final PrintHubWrapper getInstance(){
		return InstanceHolder.wrapper;
	}
	private boolean isRegistered2PH = false;
	
	
	/**
	 * Holder class idiom: the instance is created when getInstance first touches InstanceHolder,
	 * and JVM class initialization makes that happen once.
	 */
	private static class InstanceHolder{
		static final PrintHubWrapper wrapper = new PrintHubWrapper();
	}
	public boolean isPrinterSupportSize(String size , Context context){
		boolean isSupport = false;
		
		if(size != null){
			// The supported list is fetched again on every call, and a match needs exact string
			// equality; a null size returns false without fetching.
			String[] sizes = PrintOrderWrapper.getInstance().getPrinterInfo(context).getSurportSize();
			for (String sz: sizes){
				Log.e("PHWer",sz);
				if(size.equals(sz)){
					isSupport = true;
					break;
				}
			}
		}
		return isSupport;
	}
	public boolean isPrinterSupportSize(int size , Context context){
		boolean isSupport = false;
		// Codes other than these four yield false, as does any code whose size string is missing
		// from the printer list.
		switch(size){
		case PrintOrder.TYPE46:
			isSupport = isPrinterSupportSize(PrintOrderWrapper.getInstance().get4RString(), context);
			break;
		case PrintOrder.TYPE57:
			isSupport = isPrinterSupportSize(PrintOrderWrapper.getInstance().get5RString(), context);
			break;
		case PrintOrder.TYPE68:
			isSupport = isPrinterSupportSize(PrintOrderWrapper.getInstance().get6RString(), context);
			break;
		case PrintOrder.TYPE35:
			isSupport = isPrinterSupportSize(PrintOrderWrapper.getInstance().get3RString(), context);
			break;
		default:
			break;
		}
		return isSupport;
	}
	public boolean isPrinterSupportSize(int width,int height , Context context){
		PrintOrderWrapper printOrderWrapper = PrintOrderWrapper.getInstance();
		String size = printOrderWrapper.get3RString();
		
		// Dimensions match in either orientation, so 2100x1500 selects the 5R string; any pair not
		// listed here falls back to the 3R string.
		if((1200 == width&&1800 == height)||
				(1800 == width&&1200 == height)){
			size = printOrderWrapper.get4RString();
		} else if((1500 == width&&2100 == height)||
				(2100 == width&&1500 == height)){
			size = printOrderWrapper.get5RString();
		} else if((1800 == width&&2400 == height)||
				(2400 == width&&1800 == height)){
			size = printOrderWrapper.get6RString();
		} else if((2400 == width&&3000 == height)||
				(3000 == width&&2400 == height)){
			size = printOrderWrapper.get8RString();
		}
		return isPrinterSupportSize(size,context);
	}
	

	public String getResSizeString(Context context,String key){
		PrintOrderWrapper printOrderWrapper = PrintOrderWrapper.getInstance();
		String size3R = printOrderWrapper.get3RString();
		String size4R = printOrderWrapper.get4RString();
		String size5R = printOrderWrapper.get5RString();
		String size6R = printOrderWrapper.get6RString();
		// A key that matches none of the four size strings returns this empty string.
		String size = "";
		if(size3R.equals(key)){
			size = MeasureTypeSetter.getInstance().sizeMachine(context, 3);
		}else if (size4R.equals(key)){
			size = MeasureTypeSetter.getInstance().sizeMachine(context, 4);
		}else if (size5R.equals(key)){
			size = MeasureTypeSetter.getInstance().sizeMachine(context, 5);
		}else if (size6R.equals(key)){
			size = MeasureTypeSetter.getInstance().sizeMachine(context, 6);
		}else if(size3R.equals(key)){
			
		}
		return size;
	}
	public int getOrderSizeForPrinting(Context con){
		// Tried in the order TYPE68, TYPE57, TYPE46, TYPE35; when none is supported the result is
		// still TYPE46.
		if (isPrinterSupportSize(PrintOrder.TYPE68, con))
			return PrintOrder.TYPE68;
		if (isPrinterSupportSize(PrintOrder.TYPE57, con))
			return PrintOrder.TYPE57;
		if (isPrinterSupportSize(PrintOrder.TYPE46, con))
			return PrintOrder.TYPE46;
		if (isPrinterSupportSize(PrintOrder.TYPE35, con))
			return PrintOrder.TYPE35;
		return PrintOrder.TYPE46;
	}
	public boolean isRegistered2PH() {
		return isRegistered2PH;
	}
	public void setRegistered2PH(boolean isRegistered2PH) {
		this.isRegistered2PH = isRegistered2PH;
	}
	
	
}

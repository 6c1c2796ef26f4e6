/*
 * Holds application-wide state shared across screens: storage folder paths, mode flags, a registry
 * of live activities, paths of images that failed to decode, print job ids, and the list of
 * PrintOrderInfo that the selection adapter shows by position. onCreate creates the activity and
 * order lists. The broken-image and job lists are created on first use. Activities add and remove
 * themselves through the registry, and closeActivities, closeActivity and Exit finish them from
 * it. Order accessors index straight into the list, so positions must be within its size.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.entity.PrintOrderInfo.TextData;
import com.vallenor.mobile.util.lck.api.PrintHubWrapper;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import java.util.ArrayList;
import java.util.List;

public class ConsumerApplication extends Application {
	
	/**
	 * Both paths are built from the external storage root when the instance is constructed.
	 */
	private String _tmpFolder = Environment.getExternalStorageDirectory() + "/kkt/tmp";
	private String _appFolder = Environment.getExternalStorageDirectory() + "/kkt";
	private List<Activity> activities;
	private boolean _isGreetingCard = false;
	private boolean _isGCCancelChoose = true;
	private boolean _isCollage = false;
	private boolean _isMake = false;
	private boolean _isRunning = false;
	private boolean _exit = false;
	/**
	 * Created on first call to getBrokenImageList; the thumbnail loader adds paths it could not
	 * decode.
	 */
	private List<String> _brokenImageList;
	private boolean _isFromHomeForFolderList = true;
	/**
	 * An index here is the adapter position used by getPrintOrder and related methods.
	 */
	private List<PrintOrderInfo> printOrderInfos;
	private Point _foldScrollXY;
	/**
	 * Stays null until the first addPrintJob, so getPrintJobList returns null before then.
	 */
	private List<String> jobIds;
	//圖片編輯狀態
	private boolean _isEditing = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		activities = new ArrayList<Activity>();
		printOrderInfos = new ArrayList<PrintOrderInfo>();
	}
	
	/**
	 * Clears the collage, make and editing flags and sets the from-home flag back to true; the
	 * greeting-card, running and exit flags and all lists are left as they are.
	 */
	public void reset() {
		_isCollage = false;
		_isMake = false;
		_isEditing = false;
		_isFromHomeForFolderList = true;		
	}
		
	public String getTmpFolder() {
		return _tmpFolder;
	}
	
	public String getAppFolder() {
		return _appFolder;
	}
	
	public void setState(boolean isRunning) {
		_isRunning = isRunning;
	}
	
	public boolean getState() {
		return _isRunning;
	}
	
	public boolean getIsEditing(){
		Log.e("APP", _isEditing + "");
		return _isEditing;
	}
	
	public void setIsEditing(Boolean isEditing) {
		_isEditing = isEditing;
		Log.e("APP", _isEditing + "");
	}
	
	public void setExit(boolean isExit) {
		_exit = isExit;
	}
	
	public boolean getExit() {
		return _exit;
	}
	
	public void setFolderScrollPoint(Point point) {
		_foldScrollXY = point;
	}
	
	public Point getFolderScrollPoint() {
		return _foldScrollXY;
	}
	
	public void setIsGreetingCard(boolean isGreetingCard) {
		_isGreetingCard = isGreetingCard;
	}
	
	public boolean getIsGreedingCard() {
		return _isGreetingCard;
	}
	
	public void setIsGCCancelChoose(boolean isGCCancelChoose) {
		_isGCCancelChoose = isGCCancelChoose;
	}
	
	public boolean getIsGCCancelChoose() {
		return _isGCCancelChoose;
	}	
	
	public void setIsCollage(boolean isCollage) {
		_isCollage = isCollage;
	}
	
	public boolean getIsCollage() {
		return _isCollage;
	}	
	
	
	public void setIsMake(boolean isMake) {
		_isMake = isMake;
	}
	
	public boolean getIsMake() {
		return _isMake;
	}	

    
    public List<String> getBrokenImageList() {
    	if (_brokenImageList == null) {
    		_brokenImageList = new ArrayList<String>();
    	}
    	
    	return _brokenImageList;
    }
	
	/**
	 * Returns false only for an activity already registered; add(null) stores nothing but still
	 * returns true unless the list already contains null.
	 */
	public boolean add(Activity activity) {
		synchronized (activities) {
			if (activities.contains(activity)) return false;
			
			if (activity != null) {
				activities.add(activity);			
			}
			
			return true;
		}		
	}
	
	public boolean removeActivity(Activity act) {
		synchronized (activities) {
			if (!activities.contains(act)) return false;
			
			activities.remove(act);
			return true;
		}		
	}
	
	/**
	 * Returns the live list rather than a copy.
	 */
	public List<Activity> getActivityList(){
		return activities;
	}
	
	/**
	 * Empties the registry without finishing any activity; returns false when the list was already
	 * empty or absent.
	 */
	public boolean clearAllAcitivties() {
		if (activities != null && activities.size() > 0) {
			activities.clear();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Finishes every registered activity whose exact class is not Dashboard (a subclass of
	 * Dashboard is still finished), leaves the list unchanged, and returns true whenever the list
	 * exists.
	 */
	public boolean closeActivities() {
		if (activities == null) return false;
		
		for(Activity act : activities) {
			if (!act.getClass().equals(Dashboard.class)) {
				act.finish();
			}
		}

		return true;
	}
	
	/**
	 * Finishes only the first registered activity of exactly this class.
	 */
	public boolean closeActivity(Class<?> cName) {
		for(Activity act : activities) {
			if (act.getClass().equals(cName)) {
				act.finish();
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isActivityAlive(Class<?> cName) {
		for (Activity act : activities) {
			if (act.getClass().equals(cName)){
				return true;
			}
		}
		
		return false;
	}
	
	public List<String> getPrintJobList() {
		return jobIds;
	}
	
	public void addPrintJob(String jobId) {
		if (jobIds == null) {
			jobIds = new ArrayList<String>();
		}
		
		jobIds.add(jobId);
	}
	
	/**
	 * Marks exit, finishes every registered activity, ignores any exception, and in finally ends
	 * the process with System.exit(0), even if finishing failed.
	 */
	public void Exit() {
		Log.e("CONSUMERAPP", "EXITSTART");
		_exit = true;
		
		try {
			if (activities != null) {
				for(Activity act : activities) {
					Log.e("CONSUMERAPP", activities.size() + ".");
					Log.e("CONSUMERAPP", act.getPackageName());
					act.finish();
				}
			}
		} catch (Exception e) {
		} finally {
			Log.e("CONSUMERAPP", "EXITEND");
			System.exit(0);
		}
	}
	
	/**
	 * An out-of-range position throws IndexOutOfBoundsException from the list.
	 */
	public PrintOrder getPrintOrder(int position) {
		return printOrderInfos.get(position).getPrintOrder();
	}
	
	public TextData getTextData(int position) {		
		return printOrderInfos.get(position).getTextData();
	}
	
	/**
	 * Linear search that returns the text data of the first order whose path equals tag; a null
	 * tag or no match gives null.
	 */
	public TextData getTextData(String tag) {
		if (tag != null) {
			for(int i=0; i<printOrderInfos.size(); i++) {
				if (tag.equals(printOrderInfos.get(i).getPrintOrder().path)) {
					return printOrderInfos.get(i).getTextData();
				}
			}
		} else {
			return null;
		}
		
		return null;
	}
	
	public PrintOrderInfo getPrintOrderInfo(int position) {
		return printOrderInfos.get(position);
	}

    public List<PrintOrderInfo> getPrintOrderInfos() {
        return printOrderInfos;
    }
	
	public void addPrintOrderInfo(PrintOrderInfo printOrderInfo) {
		printOrderInfos.add(printOrderInfo);
	}

	/**
	 * Updates the stored info, then writes it back at the same index.
	 */
	public void setPrintOrder(int index, PrintOrder po) {
		PrintOrderInfo poi = getPrintOrderInfo(index);
		poi.setPrintOrder(po);
		setPrintOrderInfo(index, poi);
	}
	
	public void setTextData(int index, TextData textData) {
		PrintOrderInfo poi = getPrintOrderInfo(index);
		poi.setTextData(textData);
		setPrintOrderInfo(index, poi);
	}
	
	public void setPrintOrderInfo(int index, PrintOrderInfo poi) {
		printOrderInfos.set(index, poi);
	}
	
	/**
	 * Replaces the list reference, so later getCount and getPrintOrder calls read the new list.
	 */
	public void setPrintOrderInfos(List<PrintOrderInfo> printOrderInfos) {
		this.printOrderInfos = printOrderInfos;
	}

    public boolean isFromHomeForFolderList() {
        return _isFromHomeForFolderList;
    }
	
	public void setFromHomeForFolderList(boolean _isFromHomeForFolderList) {
        this._isFromHomeForFolderList = _isFromHomeForFolderList;
    }
	
	/**
	 * Stops at the first order whose size the printer hub rejects; an empty list returns true.
	 */
	public boolean validateAllPrintSize(Context context) {
		PrintHubWrapper hubWrapper = PrintHubWrapper.getInstance();
		for (PrintOrderInfo poi : getPrintOrderInfos()) {
			PrintOrder po = poi.getPrintOrder();
			boolean rel = hubWrapper.isPrinterSupportSize(po.getSize(), context);
			if(!rel){
				return false;
			}
			
		}
		return true;
	}
}

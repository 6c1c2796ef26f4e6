/*
 * Describes one print job on the hub: its id, status, contact and unlock details, a timestamp
 * string, and a fixed-length array of PrintOrder slots that records which photos are present.
 * Callers size the array with setAssetsIds, fill slots with addAssets, and query isUploaded per
 * index; getAssetsString and getJobStatus turn the stored data into localized text.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;

import com.vallenor.mobile.util.R;
import com.vallenor.utils.MeasureTypeSetter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintJobInfo {
	public int jobType;
	public String jobId, status, userName, telNum, unlockCode;
	@SuppressWarnings("unused")
	private String timestamp;
	public boolean needUnlock, isCheck =false, fresh = true;;
	private int defaultIndex = 0;
	@Override
	public boolean equals(Object o) {
		if(o instanceof PrintJobInfo)
		{
			PrintJobInfo p = (PrintJobInfo)o;
			if(this.jobId == null ? p.jobId == null : this.jobId.equals(p.jobId))
			return true;
		}
		return false;
	}
	private PrintOrder[] assets;
	public void setAssetsIds(int size){
		// A size of zero keeps the current array, which is null on a new job, so addAssets needs
		// this called first with a positive size.
		if (size == 0)
			return;
		assets = new PrintOrder[size];
	}
	public PrintOrder[] getAssets(){
		return assets;
	}
	public void addAssets(int index, PrintOrder printOrder){
		if (printOrder != null ){
			// index must lie within the array set by setAssetsIds; a null printOrder leaves the
			// slot as it was.
			assets[index] = printOrder;
		}
	}
	public boolean isUploaded(int index){
		boolean result = false;
		if (assets == null){
			result = false;
		}else if ( index < 0){
			result = true;
		}else if ( index >= assets.length){
			result = false;
		}else if(assets[index] == null) {
			result = false;
		}else {
			result = true;
		}
		return result;
	}
	public int getAssetsNumver(){
		// Returns the array length, not the number of filled slots.
		return assets == null?0:assets.length;
	}
	public String getJobStatus(Context con){
		String s = "";
		if (status == null){
			return s;
		}
		// An unknown status string gives an empty result, the same as a null status.
		if (status.equals("failed"))
			s=con.getString(R.string.txt_job_status_failed);
		else if (status.equals("sending"))
			s=con.getString(R.string.txt_job_status_sending);
		else if (status.equals("waiting"))
			s=con.getString(R.string.txt_job_status_waiting);
		else if (status.equals("printing"))
			s=con.getString(R.string.txt_job_status_printing);
		else if (status.equals("locked"))
			s=con.getString(R.string.txt_job_status_locked);
		else if (status.equals("sent"))
			s= con.getString(R.string.txt_job_status_sent);
		return s;
	}
	
	public Object tag;
	public void setTag(Object o){
		tag = o;
	}
	public Object getTag(){
		return tag;
	}
	public String getAssetsString(Context con) {
		if(assets == null||assets.length ==0){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int typeSize46 = 0;
		int typeSize57 = 0;
		int typeSize68 = 0;
		int typeSize35 = 0;
		// Null slots are skipped and amounts are summed per size code, so 4x6 orders of 2 and 1
		// copies plus a 5x7 of 3 give a 4R line with 3 and then a 5R line with 3. Totals of zero
		// are left out, and lines always come in the order 4R, 5R, 6R, 3R.
		for(PrintOrder print: assets){
			if (print == null)
				continue;
			switch (print.typeSize) {
			case PrintOrder.TYPE46:
				typeSize46+= print.amount;
				break;
			case PrintOrder.TYPE57:
				typeSize57+= print.amount;
				break;
			case PrintOrder.TYPE68:
				typeSize68+= print.amount;
				break;
			case PrintOrder.TYPE35:
				typeSize35+= print.amount;
				break;
			default:
				break;
			}
		}
		if(typeSize46 > 0){
			sb.append(MeasureTypeSetter.getInstance().sizeMachine(con, 4));
			sb.append(": ");
			sb.append(typeSize46);
			sb.append("\n");
		}
		if(typeSize57 > 0){
			sb.append(MeasureTypeSetter.getInstance().sizeMachine(con, 5));
			sb.append(": ");
			sb.append(typeSize57);
			sb.append("\n");
		}
		if(typeSize68 >0){
			sb.append(MeasureTypeSetter.getInstance().sizeMachine(con, 6));
			sb.append(": ");
			sb.append(typeSize68);
			sb.append("\n");
		}
		if(typeSize35 >0){
			sb.append(MeasureTypeSetter.getInstance().sizeMachine(con, 3));
			sb.append(": ");
			sb.append(typeSize35);
			sb.append("\n");
		}
		return sb.toString();
	}
	public Date getTimestampDateFormat() {
		// The timestamp must be fourteen digits running from year to second; a parse failure is
		// logged and returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = null;
		try {
			d = sdf.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getDefaultIndex() {
		return defaultIndex;
	}
	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
	}
	
	
}

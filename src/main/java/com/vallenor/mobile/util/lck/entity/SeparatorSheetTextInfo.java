/*
 * Carries the seven texts of a separator sheet as plain get/set pairs, where each getter returns
 * exactly what its setter last stored.
 */
package com.vallenor.mobile.util.lck.entity;

/**
 * The texts printed on the header (separator) sheet of a print job.
 */
public class SeparatorSheetTextInfo {
	/**
	 * All seven fields start null, so a getter returns null for any text that was never set.
	 */
	private String jobId, orderNo, time, name, phone, summary, sheet;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}
}

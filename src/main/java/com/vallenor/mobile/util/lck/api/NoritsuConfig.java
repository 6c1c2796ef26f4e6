/*
 * Plain data holder for a group of settings: an array of paper magazine descriptions, int flags
 * for CMS, priority and auto correction, back print and delete-image strings, login credentials, a
 * domain and shared folder name, and IP address, netmask and gateway strings. The full constructor
 * assigns every field through its setter. Nothing is validated, so any int or null string is
 * stored as given.
 */
package com.vallenor.mobile.util.lck.api;

public class NoritsuConfig {
	/**
	 * The array reference is stored and returned as is, so changes made through it show up in this
	 * object.
	 */
	private NoritsuPaperMagazineInfo[] _paperMagazineInfo;
	private int cmsFlag;
	private String backPrint2;
	private String backPrint1;
	private String deleteImage;
	private int priority;
	private int autoCorrect;
	private String username;
	private String password;
	private String domainName;
	private String ipaddress;
	private String netmask;
	private String gateway;
	private String sharedFolder;

	/**
	 * Leaves every string null and every int 0.
	 */
	public NoritsuConfig() {
	}

	/**
	 * The parameter order differs from the field order: sharedFolder comes second, and backPrint1
	 * comes before backPrint2, so check positions when calling it.
	 */
	public NoritsuConfig(NoritsuPaperMagazineInfo[] paperMagazineInfo,
			String sharedFolder, int cmsFlag, String backPrint1,
			String backPrint2, String deleteImage, int priority,
			int autoCorrect, String username, String password,
			String domainName, String ipaddress, String netmask, String gateway) {
		// Each field is set through the same setter used for later updates.
		this.set_paperMagazineInfo(paperMagazineInfo);
		this.setAutoCorrect(autoCorrect);
		this.setBackPrint1(backPrint1);
		this.setBackPrint2(backPrint2);
		this.setCmsFlag(cmsFlag);
		this.setDeleteImage(deleteImage);
		this.setDomainName(domainName);
		this.setGateway(gateway);
		this.setIpaddress(ipaddress);
		this.setNetmask(netmask);
		this.setPassword(password);
		this.setPriority(priority);
		this.setSharedFolder(sharedFolder);
		this.setUsername(username);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public NoritsuPaperMagazineInfo[] get_paperMagazineInfo() {
		return _paperMagazineInfo;
	}

	public void set_paperMagazineInfo(
			NoritsuPaperMagazineInfo[] _paperMagazineInfo) {
		this._paperMagazineInfo = _paperMagazineInfo;
	}

	public String getSharedFolder() {
		return sharedFolder;
	}

	public void setSharedFolder(String sharedFolder) {
		this.sharedFolder = sharedFolder;
	}

	public int getCmsFlag() {
		return cmsFlag;
	}

	public void setCmsFlag(int cmsFlag) {
		this.cmsFlag = cmsFlag;
	}

	public String getBackPrint2() {
		return backPrint2;
	}

	public void setBackPrint2(String backPrint2) {
		this.backPrint2 = backPrint2;
	}

	public String getBackPrint1() {
		return backPrint1;
	}

	public void setBackPrint1(String backPrint1) {
		this.backPrint1 = backPrint1;
	}

	public String getDeleteImage() {
		return deleteImage;
	}

	public void setDeleteImage(String deleteImage) {
		this.deleteImage = deleteImage;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getAutoCorrect() {
		return autoCorrect;
	}

	public void setAutoCorrect(int autoCorrect) {
		this.autoCorrect = autoCorrect;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
    

}

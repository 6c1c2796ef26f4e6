package com.vallenor.mobile.util.lck.api;

/**
 * Printer states. Declaration order fixes each constant's ordinal.
 */
public enum EPrinterStatus {
	/**
	 * 空闲状态
	 */
	 idle,
	 
	 /**
	  * 忙碌状态
	  */
	 busy,
	
	 /**
	  * 打印机断开
	  */
	 disconnected,
	
	 /**
	  * 卡纸状态
	  */
	 paperJam,
	
	 /**
	  * 用纸完
	  */
	 outOfPaper,
	
	 /**
	  * 色带用尽
	  */
	 outOfRibbon,
	
	 doorOpenned,
	
	 unknownError,
}

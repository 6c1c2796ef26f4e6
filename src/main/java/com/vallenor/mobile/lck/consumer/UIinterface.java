package com.vallenor.mobile.lck.consumer;

/**
 * Codes for Message.what. Values 0 to 3 must stay distinct.
 */
public interface UIinterface {
	public int UPDATELIST = 0; //更新列表
	public int UPDATECOUNT = 1;//更新计数
	public int ADDSPIN = 2;  //增加一个正在加载项
	public int ADDEMPTYROW  = 3;//增加一个空行
}

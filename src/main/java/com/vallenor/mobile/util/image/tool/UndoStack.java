/*
 * A Stack of edit states with an optional size limit: at the limit, push drops the bottom entry
 * and remembers the first one dropped, so root() can still return the earliest state. A parallel
 * stack of cut flags, filled by push(T, boolean), lets getFinalData pick the state after the
 * latest cut before clearing everything.
 */
package com.vallenor.mobile.util.image.tool;

import java.util.Stack;

public class UndoStack<T > extends Stack<T>{
	private static final long serialVersionUID = 1L;
	/**
	 * 裁切后返回后台的最原始的一个图片数据点，然后做移除栈操作
	 */
	private T rootOne;
	private boolean isFull=false;
	private int  maximum;
	private Stack<Boolean> isCuts;
	private String rootPath;
	/**
	 * 采用默认堆栈
	 */
	public UndoStack(){
		// Here maximum stays 0, so the limit check in push never matches and the stack is
		// unbounded.
		isCuts = new Stack<Boolean>();
	}
	/**
	 * 确定了最大堆栈容量的构造
	 * @param max
	 */
	public UndoStack(int max){
		this.maximum = max;
		isCuts = new Stack<Boolean>();
	}
	
	public synchronized String getRootPath() {
		return rootPath;
	}
	
	public synchronized T root()
	{
		// Prefers the first evicted entry over the current bottom, then resets all state;
		// lastCutPicData is kept.
		T root = rootOne != null ? rootOne : (this.size() > 0 ? this.get(0) : null);
		this.clear();
		this.isFull = false;
		isCuts.clear();
		this.rootOne = null;
		return root;
	}
	
	public boolean getState(){
		return isFull;
	}
	
	public void setState(boolean isFull){
		this.isFull = isFull;
	}
	
	public int getElementCount() {
		return this.elementCount;
	}
	
	/**
	 * pop the top of the stack and return the element
	 * @return T
	 */
	@Override
	public synchronized T pop()
	{
		T rel = null;
		if(!empty())
		{
			rel = super.pop();
			if(isCuts.size()>0) isCuts.pop();
		}
		return rel;
	}
	
	public synchronized T popClear()
	{
		T rel = null;
		if(this.size()==0)
		{
			return null;
		}
		
		else{
			// Pops the flag first and expects one to exist for the top element, as push(T,
			// boolean) ensures.
			isCuts.pop();
			if(!empty()) rel = super.pop();
		}
		
		return rel;
		
	}
	
	public synchronized T peek()
	{
		return this.size()==0 ? null : super.peek();
	}
	/**
	 * 栈已满时再加入数据会出现溢出，最下面的一层会被抛弃
	 */
	public synchronized T push(T tmp)
	{
		T t=null;
		if(tmp==null){
			return t;
		}
		else{
			// E.g. maximum 3 holding [a, b, c]: pushing d sets isFull, stores a as rootOne, drops
			// a and its flag, giving [b, c, d]; pushing e then gives [c, d, e] with rootOne still
			// a.
			if(this.size()==0||elementCount!=maximum){
			}  else {
				isFull = true;
				if(rootOne == null) rootOne = this.get(0);
				this.remove(0);
				if(isCuts.size()>0)
				{
					isCuts.remove(0);
				}
			} 
			t = super.push(tmp);
		}
		return t;
	}
	
	
	public synchronized void push(T tmp,boolean isCut)
	{
		if(tmp==null){
			
		}
		else{
			push(tmp);		
			isCuts.push(isCut);
		}
	}
	
	/**
	 * 图片裁切的时候，在部分clear栈内数据，直到遇到一个标志
	 * isCut为true的数据为止
	 * 如果标志之后为最顶层数据，则返回的是最后一条编辑的数据
	 *   	     若标志之后不是顶层，则需要保存一份裁切前的图片数据
	 */
	public synchronized T getFinalData(T lastPictureEditData)
	{
		T rel = null;
		if(empty()&&!isFull) 
		{
			return rel;
		}
		else
		{
			
			int index = -1;
			// Searches from the top for the latest cut flag; index stays -1 when there is none, so
			// index + 1 picks the bottom entry. E.g. flags [false, true, false, false] give index
			// 1 and return get(2); a true top flag returns lastPictureEditData.
			for(int i=this.size()-1;i>-1;i--)
			{
				if(isCuts.get(i))
				{
					index =i;
					break;
				}
			}
	
			if(index == this.size()-1)
			{
				rel = lastPictureEditData;
			}else
			{
				rel = this.get(index+1);
			}
			if(size()>0)
			root();
			return rel;
		}
	}
	
	/**
	 * 在desplay的内容数据被清空前先备份一份
	 */
	private Object lastCutPicData;

	public Object getLastCutPicData() {
		return lastCutPicData;
	}

	public void setLastCutPicData(Object lastCutPicData) {
		this.lastCutPicData = lastCutPicData;
	}
	
	
}

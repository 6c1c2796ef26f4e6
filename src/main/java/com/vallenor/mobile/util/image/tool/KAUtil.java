/*
 * Formats dates with the device's locale date format, attaches drawables to the sides of a
 * TextView, and converts print sizes between the code strings held by PrintOrderWrapper and the
 * strings MeasureTypeSetter produces. The int overload of getPrintSizeResourceString is the shared
 * step: the string overload turns a wrapper code into a type number and then into a display
 * string. parsePrintSize does the reverse comparison against the display strings. An unmatched
 * size yields null in every case.
 */
package com.vallenor.mobile.util.image.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.utils.MeasureTypeSetter;

import java.text.DateFormat;
import java.util.Date;

public class KAUtil {
	
	private static KAUtil instance;
		
	public KAUtil()
	{
		
	}
	
	public KAUtil(Context context)
	{
		
	}
	
	/**
	 * Lazily creates one shared instance with the no-argument constructor on the first call and
	 * returns that same instance afterwards.
	 */
	public static KAUtil getInstance()
	{
		if (instance == null)
			instance = new KAUtil();
		
		return instance;
	}

	/**
	 * 根据系统配置返回可见的当地时间
	 * 
	 * @param con
	 * @return
	 */
	public String getLocalDate(Context con) {

		Date date = new Date();
		return formatDate(date, con);
	}

	/**
	 * 返回当地日期
	 *
	 * @param date
	 * @param con
	 * @return
	 */
	public String formatDate(Date date, Context con) {

		// The format follows the Context's locale and the user's date settings, so the same Date
		// can print differently on different devices.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(con);

		return dateFormat.format(date);

	}
	
	public String formatDate(Date date, DateFormat format)
	{
		return format.format(date);
	}

	/**
	 * 给TextView设置右侧Drawable图标
	 * @param tv 要设置的TextView
	 * @param resId drawableId
	 * @param pad drawable与文本中间的间隔
	 * @param context 上下文
	 */
	public void setTextViewDrawable(TextView tv,int resId,int pad, Context context)
	{
		Drawable drawable = null;
		// A resId of 0 leaves drawable null, which clears the right-hand drawable instead of
		// setting one.
		if (resId != 0){
			drawable = context.getResources().getDrawable(resId);
			// setCompoundDrawables draws with the drawable's current bounds, so they are set here
			// from its minimum size; the other three sides are cleared.
			drawable.setBounds(0,0,drawable.getMinimumWidth(), drawable.getMinimumHeight());
		}
		tv.setCompoundDrawables(null, null, drawable, null);
		tv.setCompoundDrawablePadding(pad);
	}
	
	/**
	 * 给TextView设置Drawable图标
	 * @param tv 要设置的TextView
	 * @param resId drawableId，左上右下顺序
	 * @param pad drawable与文本中间的间隔
	 * @param context 上下文
	 */
	public void setTextViewDrawable(TextView tv,int[] resId,int pad, Context context)
	{
		// resId must hold at least four entries, read as left, top, right, bottom; a 0 entry
		// clears that side.
		Drawable left = null, top = null, right = null, bottom = null;
		if (resId[0] != 0){
			left = context.getResources().getDrawable(resId[0]);
			setBounds(left);
		}
		if (resId[1] != 0){
			top = context.getResources().getDrawable(resId[1]);
			setBounds(top);
		}
		if (resId[2] != 0){
			right = context.getResources().getDrawable(resId[2]);
			setBounds(right);
		}
		if (resId[3] != 0){
			bottom = context.getResources().getDrawable(resId[3]);
			setBounds(bottom);
		}
		tv.setCompoundDrawables(left, top, right, bottom);
		tv.setCompoundDrawablePadding(pad);
	}
	
	private void setBounds(Drawable d)
	{
		if (d != null)
			d.setBounds(0,0,d.getMinimumWidth(), d.getMinimumHeight());
	}
	
	/**
	 * 返回Print尺寸字符串
	 * @param printSize
	 * @param context
	 * @return
	 */
	public String getPrintSizeResourceString(String printSize, Context context)
	{
		String s = null;
		if(printSize != null){
			PrintOrderWrapper pw = PrintOrderWrapper.getInstance();
			// The 3R, 4R, 5R and 6R codes map to type numbers 4, 1, 2 and 3, which the int
			// overload passes to sizeMachine as 3, 4, 5 and 6. E.g. the 3R code gives type 4 and
			// then sizeMachine(context, 3).
			if(printSize.equals(pw.get3RString())){ //3_5
				s= getPrintSizeResourceString(4, context);
			}else if(printSize.equals(pw.get4RString())){ //4
				s= getPrintSizeResourceString(1, context);
			}else if(printSize.equals(pw.get5RString())){ //5 
				s= getPrintSizeResourceString(2, context);
			}else if(printSize.equals(pw.get6RString())){ //6
				s= getPrintSizeResourceString(3, context);
			}
		}
		return s;
	}

	/**
	 * 返回指定类型的显示尺寸
	 * @param printtype
	 * @param context
	 * @return
	 */
	public String getPrintSizeResourceString(int printtype, Context context)
	{
		String s=null;
		if(context != null){
			// A null context or a type outside 1 to 4 returns null.
			switch (printtype) {
			//4
			case 1:
				s = MeasureTypeSetter.getInstance().sizeMachine(context, 4);
				break;
			//5
			case 2:
				s = MeasureTypeSetter.getInstance().sizeMachine(context, 5);
				break;
			//6
			case 3:
				s = MeasureTypeSetter.getInstance().sizeMachine(context, 6);
				break;
			//3_5
			case 4:
				s = MeasureTypeSetter.getInstance().sizeMachine(context, 3);
				break;
			default:
				break;
			}
		}
		return s;
	}

	/**
	 * 为服务器提供的打印尺寸-_3_5R
	 * @param printsize
	 * @param context
	 * @return
	 */
	public String parsePrintSize(String printsize, Context context)
	{
		String s = null;
		if(printsize != null){
			// Each branch calls sizeMachine again with its own number until one equals printsize,
			// so a match on argument 3 yields the 3R wrapper code, 4 the 4R code, and so on.
			PrintOrderWrapper pw = PrintOrderWrapper.getInstance();
			//3_5
			if(printsize.equals(MeasureTypeSetter.getInstance().sizeMachine(context
					, 3)))
				s=pw.get3RString();
			//4
			else if (printsize.equals(MeasureTypeSetter.getInstance().sizeMachine(context
					, 4)))
				s=pw.get4RString();
			//5
			else if (printsize.equals(MeasureTypeSetter.getInstance().sizeMachine(context
					, 5)))
				s=pw.get5RString();
			//6
			else if (printsize.equals(MeasureTypeSetter.getInstance().sizeMachine(context
					, 6)))
				s=pw.get6RString();
		}
		return s;
	}
	
}

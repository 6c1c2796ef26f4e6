/*
 * Arranges its children left to right in rows, wrapping when the next child would pass the
 * available width or the row's child limit. Before that, it shows or hides children 0 to 3
 * according to the print sizes the printer reports. onMeasure runs initPrintSizeView before the
 * first layout, then measures the rows to size itself. onLayout regroups the visible children into
 * rows in mAllViews and mLineHeight and places them, starting each row at an offset meant to
 * centre it. Margins come from copies of each child's MarginLayoutParams, which are doubled while
 * all four sizes are shown.
 */
package com.vallenor.mobile.util.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import java.util.ArrayList;
import java.util.List;

public class PrintSizeGroup extends ViewGroup {

	/**
	 * Set only by the two constructors that take attributes; onMeasure passes it to
	 * initPrintSizeView.
	 */
	Context mContext; 
	/**
	 * Upper bound on children per row; initPrintSizeView sets it to 2 when all four size children
	 * are visible, which also makes getMarginLayoutParams double the margins.
	 */
	int maxCountInLine = Integer.MAX_VALUE;
	/**
	 * 存储所有的View，按行记录
	 */
	private List<List<View>> mAllViews = new ArrayList<List<View>>();
	/**
	 * 记录每一行的最大高度
	 */
	private List<Integer> mLineHeight = new ArrayList<Integer>();
	
	public PrintSizeGroup(Context context) {
		super(context);
	}

	public PrintSizeGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public PrintSizeGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * 初始化打印尺寸View
	 * @param context
	 * @param attrs
	 */
	void initPrintSizeView(Context context, AttributeSet attrs){
		// Whenever there is any child, children 0 to 3 must exist, since all four indexes are read
		// unconditionally.
		if (getChildCount() != 0){
			int i = 0;
			PrintOrderWrapper printWrapper = PrintOrderWrapper.getInstance();
			// A null support list makes every check below fail, so all four children are hidden.
			String[] sup = printWrapper.getPrinterInfo(context).getSurportSize();
			if (isContainsString(sup, printWrapper.get3RString())){
				this.getChildAt(0).setVisibility(View.VISIBLE);//3.5*5
				i++;
			}else{
				this.getChildAt(0).setVisibility(View.GONE);
			}
			if (isContainsString(sup, printWrapper.get4RString())){
				this.getChildAt(1).setVisibility(View.VISIBLE);//4*6
				++i;
			}else{
				this.getChildAt(1).setVisibility(View.GONE);
			}
			if (isContainsString(sup, printWrapper.get5RString())){
				this.getChildAt(2).setVisibility(View.VISIBLE);//5*7
				++i;
			}else{
				this.getChildAt(2).setVisibility(View.GONE);
			}
			if (isContainsString(sup, printWrapper.get6RString())){
				this.getChildAt(3).setVisibility(View.VISIBLE);//6*8
				++i;
			}else{
				this.getChildAt(3).setVisibility(View.GONE);
			}
			
			// i counts the visible size children; only when it reaches 4 is the row limit 2, so
			// four sizes lay out as two rows of two.
			if (i == 4)
				maxCountInLine = 2;
			else
				maxCountInLine = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Linear scan using equals; returns false for a null array or when nothing matches.
	 */
	boolean isContainsString(String[] ss, String n){
		if(ss == null)
			return false;
		for (String s : ss) {
			if (s.equals(n))
				return true;
		}
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	/**
	 * These overrides make children carry MarginLayoutParams, which getMarginLayoutParams casts
	 * to.
	 */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    /**
     * 设置宽度和高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    		// mAllViews stays empty until the first onLayout, which always adds at least one row,
    		// so the visibility setup runs only on the first measure.
    		if (mAllViews.size() == 0)
    			initPrintSizeView(mContext, null);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
            int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
            int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
            // 如果是wrap_content设置为我们计算的值
            // 否则：直接设置为父容器计算的值
            int width = 0;
            int height = 0;
            // 记录每一行的宽度，width不断取最大宽度
            int lineWidth = 0;
            // 每一行的高度，累加至height
            int lineHeight = 0;
            // Rows are tracked as in onLayout: lineWidth and lineHeight cover the current row, and
            // lCount counts its visible children so maxCountInLine can force a break.
            int cCount = getChildCount();
            int lCount = 0;
            for (int i = 0; i < cCount; i++)
                    {
                            View child = getChildAt(i);
                            // Gone children take no room and do not count toward the row limit.
                            if (child.getVisibility() == GONE)
                                    continue;
                            lCount++;
                            // 测量每一个child的宽和高
                            measureChild(child, widthMeasureSpec, heightMeasureSpec);
                            // 得到child的lp
                            MarginLayoutParams lp = getMarginLayoutParams(child);
                            // 当前子空间实际占据的宽度
                            int childWidth = child.getMeasuredWidth() + lp.leftMargin
                                            + lp.rightMargin;
                            // 当前子空间实际占据的高度
                            int childHeight = child.getMeasuredHeight() + lp.topMargin
                                            + lp.bottomMargin;
                            /**
                             * 如果加入当前child，则超出最大宽度，则的到目前最大宽度给width，类加height 然后开启新行
                             */
                            if (lineWidth + childWidth > sizeWidth || lCount > maxCountInLine)
                            {
                                    // The child that caused the break opens the new row, so
                                    // lineWidth restarts at its width. With a 500 wide spec and
                                    // children 200 wide including margins, the first two make 400;
                                    // the third would make 600, so it starts a new row at 200.
                                    lCount = 0;
                                    width = Math.max(lineWidth, childWidth);// 取最大的
                                    lineWidth = childWidth; // 重新开启新行，开始记录
                                    // 叠加当前高度
                                    height += lineHeight;
                                    // 开启记录下一行的高度
                                    lineHeight = childHeight;
                            } else
                            // 否则累加值lineWidth,lineHeight取最大高度
                            {
                                    lineWidth += childWidth;
                                    lineHeight = Math.max(lineHeight, childHeight);
                            }
                            // 将当前记录的最大宽度和当前lineWidth做比较
                            width = Math.max(width, lineWidth);
                            height = Math.max(height, lineHeight);
            }
            // An EXACTLY spec wins; otherwise the widest row and the accumulated height are used.
            setMeasuredDimension((modeWidth == MeasureSpec.EXACTLY) ? sizeWidth
                            : width,
                            (modeHeight == MeasureSpec.EXACTLY) ? sizeHeight : height);

    }

    private MarginLayoutParams getMarginLayoutParams(View child)
    {
            // Works on a copy so the doubling below does not change the margins stored on the
            // child itself; the bottom margin is left unchanged.
            MarginLayoutParams mlp = new MarginLayoutParams((MarginLayoutParams) child.getLayoutParams());
            if (maxCountInLine == 2){
            	mlp.leftMargin *= 2;
            	mlp.rightMargin *= 2;
            	mlp.topMargin *= 2;
            }
            return mlp;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
            // Rows are rebuilt on every layout pass from current visibility and measured sizes,
            // which also makes mAllViews non-empty for onMeasure's check.
            mAllViews.clear();
            mLineHeight.clear();

            int width = getWidth();

            int lineWidth = 0;
            int lineHeight = 0;

            List<View> lineViews = new ArrayList<View>();
            int cCount = getChildCount();
            int lCount = 0;
            // 遍历所有的孩子
            for (int i = 0; i < cCount; i++)
            {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE)
                            continue;
                    // Same break rule as onMeasure, so the rows here match the ones measured
                    // there.
                    lCount ++;
                    MarginLayoutParams lp = getMarginLayoutParams(child);

                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();

                    // 如果已经需要换行
                    if (childWidth + lp.leftMargin + lp.rightMargin + lineWidth > width 
                    		|| lCount > maxCountInLine)
                    {
                    		
                        // 记录这一行所有的View以及最大高度
                    	mLineHeight.add(lineHeight);
                    	mAllViews.add(lineViews);
                    	// lineWidth and lineViews restart, and the current child becomes the first
                    	// entry of the new row.
                    	lCount = 0;
                        // 重置行的宽度和高度
                        lineWidth = 0;
                        lineViews = new ArrayList<View>();
                    }
                    /**
                     * 累加当前行的宽度和高度
                     */
                    lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
                    lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
                                    + lp.bottomMargin);
                    lineViews.add(child);
            }
            // 记录最后一行
            mLineHeight.add(lineHeight);
            // The last row is never closed inside the loop, so it is stored here; with no visible
            // children this adds one empty row.
            mAllViews.add(lineViews);
            
            
            int left = 0;
            int top = 0;
            // 得到总行数
            int lineNums = mAllViews.size();
            for (int i = 0; i < lineNums; i++)
            {		
                    // 每一行的所有的views
                    lineViews = mAllViews.get(i);
                    // 当前行的最大高度
                    lineHeight = mLineHeight.get(i);

                    for (int j = 0; j < lineViews.size(); j++)
                    {
                            View child = lineViews.get(j);
                            if (child.getVisibility() == GONE)
                                    continue;

                            MarginLayoutParams lp = getMarginLayoutParams(child);
                            

                            // Default position: margins offset the child from the running left
                            // edge and from the row's top.
                            int lc = left + lp.leftMargin;
                            int tc = top + lp.topMargin;
                            int rc = lc + child.getMeasuredWidth();
                            int bc = tc + child.getMeasuredHeight();
                            // The first child's left edge comes from its own width times the row
                            // size plus one left margin per gap. With a measured width of 600, two
                            // children 200 wide and margins of 20: (600 - 400 - 20) >> 1 = 90.
                            // left then becomes 200 + 20 + 90 = 310, so the second child starts at
                            // 330.
                            if (j == 0){
                            	// 每行第一个View水平居中整行
                            	lc = (getMeasuredWidth() - lineViews.size()*child.getMeasuredWidth() - (lineViews.size()-1)*lp.leftMargin)>>1;
                            	rc = lc + child.getMeasuredWidth();
                            	left += child.getMeasuredWidth() + lp.rightMargin + lc;
                            }
                            else
                            	left += child.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;
                            // Every child in a row uses top plus its top margin; top moves down by
                            // the row's recorded height once the row is done.
                            child.layout(lc, tc, rc, bc);
                    }
                    // left restarts for each row, and top advances by this row's height.
                    left = 0;
                    top += lineHeight;
            }

    }
}

/*
 * Android activity for editing one text item. It reads the text, ARGB color, font key and pixel
 * size from the launching intent, and lets the user change them through three popups: an 18-swatch
 * color grid, a font list and a vertical size seekbar. On OK it returns the values in a result
 * intent. init builds every popup once and measures it, so that buttonClick can place each popup
 * above its button. The listeners and the inner view classes share the activity's fields
 * selectedColor, selectedId, selectedFontPath and the editor's text size.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.utils.KFontManager;

import java.util.List;
import java.util.Map;

public class EditTextActivity extends Activity {
	float density;
	EditText etContent;
	PopupWindow popColorList;
	PopupWindow popFontList;
	int popColorListWidth;
	int popColorListHeight;
	int popFontListHeight;
	int popFontListWidth;
	int popFontSizeChangeHeight;
	ImageButton ibtnPickColor;
	ImageButton ibtnOK;
	ImageButton ibtnCancel;
	TextView tvFontName ;
	PopupWindow popSeekBar ;
	/**
	 * Pixel size of the font-name label, captured once in init; while it is zero fitTextView does
	 * nothing.
	 */
	float tvDefaultSize = 0;
	String selectedFontPath;
	/**
	 * Swatch views in grid order, so updateColorPicker can invalidate each of them.
	 */
	View colors[] = new View[18];
	/**
	 * ARGB value returned as "COLOR"; set from the intent in init and by swatch clicks.
	 */
	int selectedColor; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edittext);
        
        init();
    }
    private void init() {
    	ibtnPickColor 	= (ImageButton)	  findViewById(R.id.ibtnPickColor);
    	etContent 		= (EditText)	  findViewById(R.id.etContent);
    	tvFontName 		= (TextView)	  findViewById(R.id.tvFontName);
    	
    	// With the watcher attached, every later setText on the label re-fits its size, including
    	// the first font, the intent font and list clicks.
    	tvFontName.addTextChangedListener(tvFontNameWather);
    	tvFontName.setSingleLine(true);
    	// Captured before any text is set, so this is the layout's size and not an already
    	// shrunken one.
    	if(tvDefaultSize ==0)
    		tvDefaultSize = tvFontName.getTextSize();
    	
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(etContent, InputMethodManager.SHOW_FORCED);
    	
    	
//Change Repeat style of background
    	((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeY(Shader.TileMode.REPEAT);
    	((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeX(Shader.TileMode.REPEAT);
    	
    	density = getResources().getDisplayMetrics().density;
    	
    	tvFontName.setMaxWidth(getTVFontNameMaxWidth());

/*build colorpicker*/
    	String[] colorDatas = new String[]{
    			"#ffffff","#333333","#999999","#60608c",
    			"#fdff2b","#ffb939","#ff6e3f","#e93f2d",
    			"#bb0000","#000000","#ff6c97","#d181ff",
    			"#00238c","#087aed","#00f3d4","#4c4eff",
    			"#00b300","#60ac1d"
    	};
    	

    	LinearLayout colorPanel = new LinearLayout(this);
		
		colorPanel.setBackgroundResource(R.drawable.arrowr_dropdown);
		// 8dp in pixels; at density 2 this is 16px.
		int padding = (int)(8 * density);
		colorPanel.setPadding(padding, padding, padding, padding);
		LinearLayout rowTop  = new LinearLayout(this);
		rowTop.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout rowMiddle  = new LinearLayout(this);
		rowMiddle.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout rowBottom = new LinearLayout(this);	
		rowBottom.setOrientation(LinearLayout.HORIZONTAL);
		// RoundRectView.onMeasure ignores the spec these give and reports its own 40*density
		// square; the raw 10px left margin still spaces the swatches.
		LayoutParams llParams = new LayoutParams(40, 40);
		llParams.leftMargin = 10;
		RoundRectView  view1;
		
		// Indexes 0–5 go to the top row, 6–11 to the middle row and 12–17 to the bottom row,
		// giving three rows of six.
		for(int i = 0; i < colorDatas.length ; i ++){

			view1 = new RoundRectView(this,colorDatas[i], i);		
			if(i<6){
				rowTop.addView(view1,llParams);	
				// Gives the color button an initial swatch; init repaints it later from the intent
				// color.
				if(i==1){
					int width = (int)(40 * density) ;
					ibtnPickColor.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(width,width,Color.parseColor(colorDatas[i]))));
				}
			}	
			else {
				if(i>11)
					rowBottom.addView(view1,llParams);		
				else
					rowMiddle.addView(view1,llParams);		
			}

			colors[i] = view1;
		}
		colorPanel.setOrientation(LinearLayout.VERTICAL);

		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		LayoutParams lpBo = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		

		int rightMargin = (int)( 4 * density);
		lp.topMargin = rightMargin;
		lp.rightMargin = rightMargin;
		
		lpBo.topMargin = rightMargin;
		// The bottom row also gets the panel padding as extra bottom margin.
		lpBo.bottomMargin = padding + rightMargin;
		lpBo.rightMargin = rightMargin;
		colorPanel.addView(rowTop,lp);	
		colorPanel.addView(rowMiddle,lp);	
		colorPanel.addView(rowBottom,lpBo);	
		
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it; the same setup is repeated for the other two popups.
		popColorList = new PopupWindow(colorPanel,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		popColorList.setBackgroundDrawable(new BitmapDrawable());	
		popColorList.setOutsideTouchable(true);
		popColorList.setFocusable(true);
		
		// An UNSPECIFIED spec lets the panel report its natural size; buttonClick uses these
		// numbers to offset the popup.
		int onemeasurespec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		colorPanel.measure(onemeasurespec, onemeasurespec);
		popColorListWidth = colorPanel.getMeasuredWidth();
		popColorListHeight = colorPanel.getMeasuredHeight();
		
		
/*font list popup*/
    	ScrollView scrollView = new ScrollView(this);
    	scrollView.setBackgroundResource(R.drawable.arrowl_dropdown);

    	FontListView flListView = new FontListView(this);
    	
    	flListView.setOnClickListener(fontFamilyItemClick);
    	List<Map.Entry<String, String>> fonts = KFontManager.getInstance().getFontsList();
    	// With no fonts, popFontList stays null and the font cases in buttonClick skip showing it;
    	// selectedFontPath stays null unless the intent supplies FONT.
    	if(fonts!=null && fonts.size()>0){
    		tvFontName.setText(fonts.get(0).getValue());
    		selectedFontPath = fonts.get(0).getKey();
    		Typeface tf = KFontManager.getInstance().getTypeFacebyKey(fonts.get(0).getKey());
    		etContent.setTypeface(tf);
    		
    		flListView.setAdapter(new EditTextActivity.FontListAdapter(fonts));
        	scrollView.addView(flListView,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        	scrollView.measure(onemeasurespec, onemeasurespec);
        	popFontListHeight = scrollView.getMeasuredHeight();
        	popFontListWidth = scrollView.getMeasuredWidth();

        	// The unconstrained height of the editor caps how tall the editor may grow and how
        	// tall the font popup may be.
        	etContent.measure(onemeasurespec, onemeasurespec);
        	etContent.setMaxHeight(etContent.getMeasuredHeight());
    		
    		popFontList = new PopupWindow(scrollView, ViewGroup.LayoutParams.WRAP_CONTENT,
    				ViewGroup.LayoutParams.WRAP_CONTENT, false);
    		popFontList.setBackgroundDrawable(new BitmapDrawable());
    		popFontList.setOutsideTouchable(true);
    		popFontList.setFocusable(true);
    		if (popFontListHeight > etContent.getMeasuredHeight()) {
    			popFontList.setHeight(etContent.getMeasuredHeight());
    		}
    	}
    	
/*build vertical seekbar of fontsize change*/
    	View vsbFontSize = View.inflate(this, R.layout.view_fontsize_change, null);
    	SeekBar vsb = (SeekBar) vsbFontSize.findViewById(R.id.vsbFontSizeChange);
    	vsb.setOnSeekBarChangeListener(vsbChangeListener);
    	vsb.setProgress(50);
    	
    	
        popSeekBar = new PopupWindow(
        		vsbFontSize, 
        		ViewGroup.LayoutParams.WRAP_CONTENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT, 
        		false
        		);
        popSeekBar.setBackgroundDrawable(new BitmapDrawable());
        popSeekBar.setOutsideTouchable(true);
        popSeekBar.setFocusable(true);
       
	    float textsize = (float) (30 * density);
		// "SIZE" is in pixels, the same unit that OK returns through getTextSize. The default is
		// 30dp, so 60px at density 2.
		textsize = this.getIntent().getFloatExtra("SIZE",textsize );
    	etContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
    	// Inverse of the listener's progress*density/2. At density 2, a size of 60px gives
    	// progress 60, and the listener maps that back to 60px.
    	vsb.setProgress((int)(2*textsize/density));
	    
	    
   		// The default is the third swatch color. selectedId is not updated here, so the
   		// highlighted swatch need not match this color.
   		int textColor = this.getIntent().getIntExtra("COLOR", Color.parseColor(colorDatas[2]));
   		selectedColor = textColor;
   		etContent.setTextColor(textColor);
   		ibtnPickColor.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(
   				(int)(40*density),(int)(40*density),textColor)));


   		String text = this.getIntent().getStringExtra("TEXT");
   		etContent.setText(text);
   		String font = this.getIntent().getStringExtra("FONT");
   		// The key is used for typeface lookup; FontListAdapter also loads the same keys as font
   		// files.
   		if (font != null && !font.isEmpty()) {
	   		etContent.setTypeface(KFontManager.getInstance().getTypeFacebyKey(font));
	   		selectedFontPath = font;
   		} 
   		// The label name is looked up from the FONT extra only when TEXT is non-empty.
   		if (text != null && !text.isEmpty()) {
   			tvFontName.setText(KFontManager.getInstance().getNamebyKey(font));
   		}
    }

	private int getTVFontNameMaxWidth() {
		// Half the screen width in pixels; fitTextView receives this value less 20dp.
		return  getResources().getDisplayMetrics().widthPixels/2;
	}
	
	/**
	 * Returns a bitmap filled with one rounded rectangle with a 12px corner radius, whatever the
	 * density. Clearing to transparent first keeps the corners see-through.
	 */
	public static Bitmap getRoundedCornerBitmap(int width, int height,int color) {
	    Bitmap output = Bitmap.createBitmap(width, height,
	            Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, width, height);
	    RectF rectF = new RectF(rect);
	    float roundPx = 12;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);


	    return output;
	}
    
    /**
     * Shared click handler chosen by view id; views with other ids fall through and do nothing.
     */
    public void buttonClick(View v){
    	switch (v.getId()) {
			case R.id.ibtnCancel: 
				finish();
				break;
			case R.id.ibtnOK: 
				// With empty text OK does nothing and the activity stays open.
				if(etContent.getText() == null ||  etContent.getText().toString().isEmpty())
					break;
				Intent intent = new Intent();
				intent.putExtra("TEXT",  etContent.getText().toString());
				intent.putExtra("COLOR", selectedColor);
				Log.i("11",""+selectedColor);
				intent.putExtra("FONT", selectedFontPath);
				intent.putExtra("SIZE",  etContent.getTextSize());
				setResult(RESULT_OK,intent);
				finish();
				break;
			case R.id.ibtnT:{
				int hei = popFontListHeight;
				int top = v.getTop();
				if(hei > top ){
					hei = v.getTop(); 
				}
				if (popFontList == null)
					break;
				// showAsDropDown places the popup under the anchor, so a negative y of popup
				// height plus anchor height is meant to lift it above.
				popFontList.showAsDropDown(v,0,
						-(popFontList.getHeight()+ v.getHeight()));
				
				break;
			}
			case R.id.tvFontName:{
				int hei = popFontListHeight;
				int top = v.getTop();
				if(hei > (top + ((View)v.getParent()).getTop() ) ){
					hei = v.getTop() + ((View)v.getParent()).getTop();
				}
				if (popFontList == null)
					break;
				// Shifted left by the ibtnT width so the popup lines up with that button rather
				// than the label.
				popFontList.showAsDropDown(v,-findViewById(R.id.ibtnT).getWidth(),
						-(popFontList.getHeight()+ v.getHeight()));
				break;
			}
			case R.id.ibtnFontSizeChange:{
				// Moves the seekbar left by 2.5 button widths and up by two button heights.
				popSeekBar.showAsDropDown(v,(int)(-2.5*v.getWidth()),
						-2*v.getHeight());
				break;
			}
			case R.id.ibtnPickColor:{
				// Right-aligns the popup with the button and lifts it above it. For example, a
				// 300px panel on an 80px button gives an x offset of -220.
				popColorList.showAsDropDown(v,-popColorListWidth + 
						v.getWidth(),-(v.getHeight() + popColorListHeight));
				break;
			}
			default:
				break;
		}
    }
	
	/**
	 * Redraws each swatch so its onDraw checks selectedId again for the outline.
	 */
	void updateColorPicker(){
		for(int i =0; i < colors.length ; i++){
			colors[i].invalidate();
		}
	}
    
	public void OpenKeyBoard(Context mContext) {

		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard instead of only showing it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back is consumed and focus goes back to the editor, so this key does not finish the
		// activity; together with onBackPressed this leaves Cancel as the way out.
		case KeyEvent.KEYCODE_BACK:
			etContent.setFocusable(true);
			etContent.setFocusableInTouchMode(true);
			etContent.requestFocus();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
	
	@Override
	public void onBackPressed() {
		// prevent the native action
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	OnClickListener fontFamilyItemClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The item text is the font's display name and its tag is the font key, both set in
			// FontListAdapter.getView.
			String typeFace = ((TextView)v).getText().toString();
			tvFontName.setText(typeFace);
			popFontList.dismiss();
			selectedFontPath = (String) v.getTag();
			etContent.setTypeface(KFontManager.getInstance().getTypeFacebyKey(selectedFontPath));
		}
	};
	
	TextWatcher tvFontNameWather = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Fits the label into half the screen width less 20dp each time its text changes.
			fitTextView(tvFontName,getTVFontNameMaxWidth() - 20 * getResources().getDisplayMetrics().density);
		}
	};
	
	/**
	 * First resets the default size; if the text fits at that size it stops there. Otherwise it
	 * scans integer sizes upward from 1 until the measured width reaches maxWidth, then tries the
	 * nine tenths below that size and keeps the first one that is narrower. For example, if 14px
	 * is too wide and 13.9px fits, the label gets 13.9px.
	 */
	private void fitTextView(TextView tv, float  maxWidth) {
		if (tvDefaultSize == 0)
			return;
		
		String text = tv.getText().toString();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvDefaultSize);
		int size = (int) tvDefaultSize;
		Paint paint = tv.getPaint();
		// Measures with the label's own typeface so the widths match what is drawn.
		paint.setTypeface(tv.getTypeface());
		float width = paint.measureText(text);
		if (width <= maxWidth)
			return;
		
        for (int i=1;i<size;i++) {
            paint.setTextSize(i);
            width = paint.measureText(text);
            if (width == maxWidth) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, i);
                return;
            } else if (width > maxWidth) {
                // Tries i-0.1 down to i-0.9. If none of them is narrower, the outer loop goes on
                // to the next integer.
                for (int j=1; j<10;j++) {
                    float fontsize = (float) (i - (j/10.0));
                    paint.setTextSize(fontsize);
                    width = paint.measureText(text);
                    if (width < maxWidth) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                        return;
                    }
                }
            }
        }

	}
	
	OnSeekBarChangeListener vsbChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The size popup closes as soon as the finger lifts.
			if(popSeekBar!=null)
				popSeekBar.dismiss();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {	
		}
		
		@Override
		public void onProgressChanged(SeekBar bar , int progress, boolean fromUser) {
				// Keeps progress between 6 and 94. The setProgress call re-enters this callback
				// with the clamped value, which then sets the size, so text ranges from 3dp to
				// 47dp.
				if(progress < 6){
					bar.setProgress(6);
				}
				else {
					if(progress > 94 )
						bar.setProgress(94);
					else
						etContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, progress*density/2);
				}
		}
	};
	
	/**
	 * One color swatch. It draws a filled rounded square, plus a cyan outline when its index
	 * equals the activity's selectedId.
	 */
	class RoundRectView extends View implements OnClickListener{
		/**
		 * Uses the activity's density, which init sets before it creates any swatch.
		 */
		int width = (int)(40 * density) ;
		
		public RoundRectView(Context context){
			super(context);
		}
		
		public RoundRectView(Context context, String color , int index){
			super(context);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.color = color;
			setOnClickListener(this);
			number = index;
		}
			
		private String color = null;
		@Override
		protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
			setMeasuredDimension(width, width);
		}
		boolean isSelected = false;
		int number ;
		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint();
			DrawFilter pfdf = new PaintFlagsDrawFilter(0,  Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setAntiAlias(true);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			canvas.setDrawFilter(pfdf);
			RectF bounds = new RectF();
			bounds.left = 0.0f;
			bounds.top = 0.0f;
			bounds.right = width;
			bounds.bottom = width;
			paint.setStyle(Paint.Style.FILL);
			
			paint.setColor(Color.parseColor(color));

			canvas.drawRoundRect(bounds, 13, 13, paint);
			
			if(number == selectedId){

				paint.setStrokeWidth(3);
				paint.setColor(	Color.parseColor("#00ffff"));
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(bounds, 16, 16, paint);
			}
			
		}
		@Override
		public void onClick(View v) {
			
			// Updates the shared color and selection index, recolors the editor and the color
			// button, then closes the grid.
			selectedColor = Color.parseColor(color);
			selectedId = number;
			etContent.setTextColor(selectedColor);
			ibtnPickColor.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(width,width,selectedColor)));
			popColorList.dismiss();
		}
		
	}
	/**
	 * Index of the outlined swatch. It starts at 0 whatever COLOR the intent carries.
	 */
	int selectedId = 0;
	
	class FontListAdapter extends BaseAdapter {
        /**
         * Each entry holds the font key as its key and the display name as its value.
         */
        List<Map.Entry<String, String>> fontsList;
        public FontListAdapter(){		
        }
        
		public FontListAdapter(List<Map.Entry<String, String>> fonts){	
        	// A null or empty list leaves fontsList null, so getCount would throw; init builds the
        	// adapter only with a non-empty list.
        	if(fonts!=null && fonts.size()!=0)
        		fontsList = fonts;
        }
		
		@Override
		public int getCount() {
			return fontsList.size();
		}

		@Override
		public Object getItem(int position) {
			// FontListView calls only getCount and getView, so these two stubs are never
			// consulted.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new item on every call, with no reuse, and loads the key as a font file
			// for the preview typeface.
			TextView conView = (TextView)View.inflate(EditTextActivity.this,R.layout.font_item, null);
			Map.Entry<String, String> entry = fontsList.get(position);
			conView.setText(entry.getValue());
			conView.setTag(entry.getKey());
			conView.setTypeface(Typeface.createFromFile(entry.getKey()));
			return conView;
        }
	}

	/**
	 * Vertical LinearLayout used as a list: setAdapter inflates every item at once and gives each
	 * the stored click listener.
	 */
	class FontListView extends LinearLayout{
		private BaseAdapter fontAdapter = null;

		private OnClickListener  onClickListener = null;
		 
		public FontListView(Context context) {
			super(context);
			init();
		}

		public FontListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public FontListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();

		}

		private void init() {
			this.setOrientation(LinearLayout.VERTICAL);
		}
		
		/**
		 * Views are appended without clearing, so binding twice duplicates items. The listener is
		 * copied at bind time, so setOnClickListener must come before setAdapter, as it does in
		 * init.
		 */
		public void bindLinearLayout(){
			int count = fontAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View v = fontAdapter.getView(i, null, null);
				v.setOnClickListener(onClickListener);
				addView(v, i);
			}
		}

		public int getIndex(View view){
			// Returns the child count when the view is not a child.
			int i = 0;
			for (; i < getChildCount(); i++) {
				if (getChildAt(i).equals(view))
					break;
			}
			return i;
		}
		public void setAdapter(BaseAdapter adapter) {
			fontAdapter = adapter;
			bindLinearLayout();
		}

		@Override
		public void setOnClickListener(OnClickListener o) {
			onClickListener = o;
		}
	}
}

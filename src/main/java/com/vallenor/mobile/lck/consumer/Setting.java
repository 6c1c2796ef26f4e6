/*
 * Settings screen that loads default print options from the "default_settings" preferences in
 * onCreate, shows them in size and surface radio buttons, a copies counter, two contact fields and
 * two image switches, and writes them all back only when the done button is pressed. Each switch
 * keeps its state as the string "true" or "false" in its view tag, which imageButtonClick flips
 * and saveDefaultSettings parses. Size buttons the printer does not support are hidden before the
 * saved size is checked, and the open source notice is shown in a popup built once during
 * onCreate.
 */
package com.vallenor.mobile.lck.consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintHubWrapper;

public class Setting extends BaseActivity {
	/**
	 * Tag holds "true" or "false" as a String; saveDefaultSettings reads it back with
	 * Boolean.parseBoolean.
	 */
	ImageView ivAutoConnect;
	ImageView ivShowWM;
	TextView tvTopTitle;
	RelativeLayout rlytAutoConnected;
	SharedPreferences settings;
	RelativeLayout.LayoutParams autoConnectLayoutParams;
	RelativeLayout rShowWM;
	
	private PopupWindow popOpenSource;
	private RadioGroup rgSize, rgSurface;
	private RadioButton rbtnSize46,rbtnSize57,rbtnSize68;
	private RadioButton rbtnGloss,rbtnMatte;
	private RadioButton rbtnSize35X5;
	private TextView tvCopy;
	private EditText etContactName,etContactTel;
	private RelativeLayout rl_set_print_size_hor,rl_set_print_size_ver;
	


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		rgSurface = (RadioGroup) findViewById(R.id.rgSurface);
		rgSize = (RadioGroup) findViewById(R.id.layout_hor);
		rbtnSize46 = (RadioButton) findViewById(R.id.rbtnSize4x6);
		rbtnSize57 = (RadioButton) findViewById(R.id.rbtnSize5x7);
		rbtnSize68 = (RadioButton) findViewById(R.id.rbtnSize6x8);
		rbtnGloss = (RadioButton) findViewById(R.id.rbtnGloss);
		rbtnMatte = (RadioButton) findViewById(R.id.rbtnMatte);
		tvCopy = (TextView) findViewById(R.id.tvCopy);
		tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		rbtnSize35X5=(RadioButton)findViewById(R.id.rbtnSize35X5);
		etContactName = (EditText)findViewById(R.id.etContactName);
		etContactTel = (EditText)findViewById(R.id.etContactTel);
		// Must run after the size buttons are looked up, since it changes their visibility.
		showRightPrintSize();
		int titleLength = getResources().getString(R.string.default_settings).length();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int width = dm.widthPixels;
        // Width in dp is pixels divided by density: 600 px at density 2.0 gives 300 dp, so a title
        // longer than 20 characters is kept left of the done button; 720 px gives 360 dp and the
        // layout is left alone.
        if (titleLength > 20 && width / density < 341) {
        	RelativeLayout.LayoutParams tvTopTitleLayoutParams = (android.widget.RelativeLayout.LayoutParams) tvTopTitle.getLayoutParams();
        	tvTopTitleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.ibtnDone);
        	tvTopTitle.setLayoutParams(tvTopTitleLayoutParams);
		}
        findViewById(R.id.llytMain).setOnTouchListener(hideSoftkeyboardTouch);
		// Missing keys fall back to size 1, surface 1, one copy, empty contact fields and both
		// switches on.
		settings = getSharedPreferences("default_settings", MODE_PRIVATE);
		Integer printSize = settings.getInt("print_size", 1);
		Integer printSurface = settings.getInt("print_surface", 1);
		Integer printCopies = settings.getInt("print_copies", 1);
		String contactName = settings.getString("contact_name", "");
		String contactTel = settings.getString("contact_tel", "");
		Boolean autoConnect = settings.getBoolean("auto_connect", true);
		Boolean showWM = settings.getBoolean("SWM", true);
		rlytAutoConnected = (RelativeLayout) findViewById(R.id.rlyt1);
		autoConnectLayoutParams = (RelativeLayout.LayoutParams) rlytAutoConnected.getLayoutParams();
		rShowWM = (RelativeLayout) findViewById(R.id.rlyt2);
		ivAutoConnect = (ImageView) findViewById(R.id.imgAutoConnect);
		ivAutoConnect.setTag(autoConnect.toString());
		if(autoConnect)
		{
			ivAutoConnect.setImageResource(R.drawable.switch_on);
		}else
		{
			ivAutoConnect.setImageResource(R.drawable.switch_off);
		}
		ivShowWM = (ImageView) findViewById(R.id.imgShowWM);
		ivShowWM.setTag(showWM.toString());
		// The image is set only when the row is visible, but the tag was set above either way, so
		// saving still writes the stored value back.
		if(View.VISIBLE==rShowWM.getVisibility()){
			if (showWM) {
				ivShowWM.setImageResource(R.drawable.switch_on);
			} else {
				ivShowWM.setImageResource(R.drawable.switch_off);
			}
		}
		
		// Cases 1 to 4 match the codes written by saveDefaultSettings; any other result leaves no
		// size button checked.
		switch (PrintsHelper.getInstance(this).getDefaultPrintSize(printSize)) {
		case 1:
			rbtnSize46.setChecked(true);
			break;
		case 2:
			rbtnSize57.setChecked(true);
			break;
		case 3:
			rbtnSize68.setChecked(true);
			break;
		case 4:
			rbtnSize35X5.setChecked(true);
		}
		// 1 is gloss and 2 is matte; any other stored value leaves both unchecked.
		switch (printSurface) {
		case 1:
			rbtnGloss.setChecked(true);
			break;
		case 2:
			rbtnMatte.setChecked(true);
			break;
		}
		
		tvCopy.setText(String.valueOf(printCopies));
		// Empty or whitespace-only saved values leave the fields as the layout set them.
		if (!contactName.toString().trim().equals("")) {
			etContactName.setText(contactName);
		}
		if (!contactTel.toString().trim().equals("")) {
			etContactTel.setText(contactTel);
		}
		
		((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeY(Shader.TileMode.REPEAT);
		((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeX(Shader.TileMode.REPEAT);
		
		String ver = PrintsHelper.getInstance(getApplicationContext()).getAppVersionName();
		String appName = getResources().getString(R.string.app_name_long);
		((TextView)findViewById(R.id.tvCopyright)).setText(String.format(getResources().getString(R.string.copy_right), appName, ver));
		
		initOpenSourceAttribute();
		PrintsHelper.getInstance(this).setTextSizeForPrintSize(rbtnSize35X5, rbtnSize46, rbtnSize57, rbtnSize68);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}
	
	/**
	 * Returning false keeps the inflated menu from being shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			TextView autoConnect = (TextView) findViewById(R.id.tvAutoConnect);
			// Run on focus because view widths are still zero before layout; for example a 600 px
			// row, a 100 px switch and density 2.0 give a maximum of 600 - 100 - 40 = 460 px.
			autoConnect.setMaxWidth((int) (rlytAutoConnected.getWidth() - ivAutoConnect.getWidth() - 20 * getResources().getDisplayMetrics().density));
		}
	} 
	
	public void imageButtonClick(View v)
	{
		
		switch (v.getId()) {
		case R.id.imgAutoConnect:
			// Only the exact tag "false" turns the switch on; any other tag turns it off.
			if(v.getTag().equals("false"))
			{
				v.setTag("true");
				ivAutoConnect.setImageResource(R.drawable.switch_on);
			}
			else
			{
				v.setTag("false");
				ivAutoConnect.setImageResource(R.drawable.switch_off);
			}
			break;
		case R.id.imgShowWM:
			if (v.getTag().equals("false")) {
				v.setTag("true");
				ivShowWM.setImageResource(R.drawable.switch_on);
			} else {
				v.setTag("false");
				ivShowWM.setImageResource(R.drawable.switch_off);
			}
			break;
		case R.id.ibtnUp:
			// The cast assumes the text is a String, as set by setText(String.valueOf(...)); the
			// up button stops at 99.
			int printsCopy =Integer.parseInt((String) tvCopy.getText());
			if(printsCopy!=99){
				tvCopy.setText(String.valueOf(printsCopy+1));
			}
			break;
		case R.id.ibtnDown:
			// The down button stops when the text is "1", so the buttons keep the count from 1 to
			// 99.
			String cContent=tvCopy.getText().toString();
			if(!cContent.equals("1")){
				int i=Integer.parseInt(cContent);
				tvCopy.setText(String.valueOf(i-1));
			}
			break;
		// This is the only path that calls saveDefaultSettings; leaving the screen any other way
		// keeps the stored values unchanged.
		case R.id.ibtnDone:
			saveDefaultSettings();
			finish();
			break;
		
		}
	}
	
	public void clickToOpenSource(View v)
	{
		popOpenSource.setAnimationStyle(R.style.popupOpenSourceLicense);
		// popOpenSource is built in onCreate, so this relies on onCreate having run; it opens on
		// the right edge of the main view with the popup style's animation.
		popOpenSource.showAtLocation((View) findViewById(R.id.main), Gravity.RIGHT, 0, 0);
	}
	
	public void clickToUnlock(View v)
	{
		Intent intent = new Intent(this,UnlockActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_activity_right_in, R.anim.push_activity_stay);
	}
	
	public void cancelClick(View v)
	{
		// Dismiss only when the popup exists and is currently shown.
		if (popOpenSource!=null && popOpenSource.isShowing()) 
		{
			popOpenSource.dismiss();
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void initOpenSourceAttribute()
	{
		View openSourceView = View.inflate(this, R.layout.open_source_license, null);
		popOpenSource = new PopupWindow(openSourceView,RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);
		// Setting a background together with outside touchable lets taps outside the popup dismiss
		// it.
		popOpenSource.setBackgroundDrawable(new BitmapDrawable());
		popOpenSource.setOutsideTouchable(true);
		popOpenSource.setFocusable(true);
		((BitmapDrawable)openSourceView.findViewById(R.id.mainOpenSource).getBackground()).setTileModeY(Shader.TileMode.REPEAT);
		((BitmapDrawable)openSourceView.findViewById(R.id.mainOpenSource).getBackground()).setTileModeX(Shader.TileMode.REPEAT);
	}


	private void saveDefaultSettings()
	{
		int printSize = 1;
		int printSurface = 1;
		// If no button is checked, the size stays 1 and the surface below stays 1.
		switch (rgSize.getCheckedRadioButtonId()) {
		case R.id.rbtnSize4x6:
			printSize = 1;
			break;
		case R.id.rbtnSize5x7:
			printSize = 2;
			break;
		case R.id.rbtnSize6x8:
			printSize = 3;
			break;
		case R.id.rbtnSize35X5:
			printSize = 4;
			break;
		}
		switch (rgSurface.getCheckedRadioButtonId()) {
		case R.id.rbtnGloss:
			printSurface = 1;
			break;
		case R.id.rbtnMatte:
			printSurface = 2;
			break;
		}
		// Each value is written and committed through its own editor, so every commit saves one
		// key to disk.
		settings.edit().putInt("print_size", printSize).commit();
		settings.edit().putInt("print_surface", printSurface).commit();
		// Copies are parsed from the counter text, which the up and down buttons keep numeric.
		settings.edit().putInt("print_copies", Integer.parseInt(tvCopy.getText().toString())).commit();
		String contactName = etContactName.getText().toString().trim();
		settings.edit().putString("contact_name", contactName).commit();
		String contactTel = etContactTel.getText().toString().trim();
		settings.edit().putString("contact_tel", contactTel).commit();
		// The switch tags hold strings, so any tag other than "true" (ignoring case) is saved as
		// false.
		settings.edit().putBoolean("auto_connect", Boolean.parseBoolean((String) ivAutoConnect.getTag())).commit();
		
		settings.edit().putBoolean("SWM", Boolean.parseBoolean((String) ivShowWM.getTag())).commit();
			
		
	}
	
	

	
	/**
	 * Touching the main layout moves focus to it and hides the soft keyboard; returning false lets
	 * the touch continue to other handlers.
	 */
	private View.OnTouchListener hideSoftkeyboardTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent arg1) {
			view.setFocusable(true);  
			view.setFocusableInTouchMode(true);  
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			return false;
		}
	}; 



	/**
	 *show the actual print size that support with the printer.  
	 */
	private void showRightPrintSize(){		
		// When all four sizes are supported, the size group is placed below set_txt on the right;
		// otherwise each unsupported button is removed and the group is centered vertically on the
		// right.
		if(PrintHubWrapper.getInstance().isPrinterSupportSize(4, this)
				&&PrintHubWrapper.getInstance().isPrinterSupportSize(1, this)
				&&PrintHubWrapper.getInstance().isPrinterSupportSize(2, this)
				&&PrintHubWrapper.getInstance().isPrinterSupportSize(3, this)){
			RelativeLayout.LayoutParams currentSize_Ver=(RelativeLayout.LayoutParams) findViewById(R.id.layout_hor).getLayoutParams();
			currentSize_Ver.addRule(RelativeLayout.BELOW, R.id.set_txt);
			currentSize_Ver.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			findViewById(R.id.layout_hor).setLayoutParams(currentSize_Ver);
		}else{
			// Codes passed here match the saved size codes: 4 is the 3.5x5 button, 1 is 4x6, 2 is
			// 5x7 and 3 is 6x8.
			if(!PrintHubWrapper.getInstance().isPrinterSupportSize(4, this)){
				rbtnSize35X5.setVisibility(View.GONE);
			}else
				rbtnSize35X5.setVisibility(View.VISIBLE);
			if(!PrintHubWrapper.getInstance().isPrinterSupportSize(1, this)){
				rbtnSize46.setVisibility(View.GONE);
			}else
				rbtnSize46.setVisibility(View.VISIBLE);
			if(!PrintHubWrapper.getInstance().isPrinterSupportSize(2, this)){
				rbtnSize57.setVisibility(View.GONE);
			}else
				rbtnSize57.setVisibility(View.VISIBLE);
			if(!PrintHubWrapper.getInstance().isPrinterSupportSize(3, this)){
				rbtnSize68.setVisibility(View.GONE);
			}else
				rbtnSize68.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams currentSize_Ver=(RelativeLayout.LayoutParams) findViewById(R.id.layout_hor).getLayoutParams();
			currentSize_Ver.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			currentSize_Ver.addRule(RelativeLayout.CENTER_VERTICAL);
			findViewById(R.id.layout_hor).setLayoutParams(currentSize_Ver);
		}
	}
	
}

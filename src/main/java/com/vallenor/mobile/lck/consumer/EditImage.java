/*
 * Lets the user prepare the photos held in the application's print order list before printing. The
 * photos appear in a bottom strip, and the selected one is loaded into the EditPictureView for
 * cropping, rotating, undo, reset and floating text. A sliding left menu sets the print size and
 * copy count. The selected position is kept both in conSelectIndex and in the view's tag, and most
 * handlers read one or the other. Crop-dependent actions (switching photo, adding images,
 * printing) either act at once or set a pending flag that onSaveFinished later consumes. Text
 * layers are saved per order as TextData, restored in onLoadFinish, and drawn into the image files
 * on a background thread when the order summary continues.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.adapter.SelectListAdapter;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.entity.PrintOrderInfo.TextData;
import com.vallenor.mobile.util.lck.api.TextData.TextViewData;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.view.MyHorizontialListView;
import com.vallenor.mobile.lck.view.MyRelativeLayout;
import com.vallenor.mobile.lck.view.SlidingEnd;
import com.vallenor.mobile.lck.view.SlidingLayout;
import com.vallenor.mobile.util.image.contruct.FloatTextData;
import com.vallenor.mobile.util.image.tool.UndoStack;
import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.EditPictureFeedBack;
import com.vallenor.mobile.util.images.EditPictureView;
import com.vallenor.mobile.util.images.PictureEditData;
import com.vallenor.mobile.util.images.PictureEditTool;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintHubWrapper;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.opencv.ImageProcessor;
import com.vallenor.mobile.util.opencv.LayoutInfo;
import com.vallenor.mobile.util.opencv.LayoutLayer;
import com.vallenor.mobile.util.view.FloatTextsView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements SlidingEnd so that the sliding layout, which receives this activity through
 * setScrollEnd in initValues, calls onScrollToContent and onScrollToLeftMenu when a slide
 * finishes.
 */
public class EditImage extends BaseActivity implements SlidingEnd {
	private TextView ibtnTitle;
	private SharedPreferences settings;
	ConsumerApplication conSumerApp;
	private boolean isShowDelIcon = false;
	MyHorizontialListView hlvSelectedList;
	SelectListAdapter mSelectedlstAdapter;
	LinkedList<String> extens = null;
	private ViewGroup content;
	private MyRelativeLayout contentMain;
	private SlidingLayout slidingLayout;
	private boolean isClick = false;
	private ImageButton ibtnUndo;
	private ImageButton ibtnReset;
	private ImageButton ibtnUndoDisable;
	private ImageButton ibtnResetDisable;
	Dialog confirmDialog;

	private EditPictureView iv;

	/**
	 * Message codes for the handler below; MSG_THROWWARNING carries 0 in obj to show the
	 * low-resolution warning and 1 to hide it.
	 */
	private final int MSG_GRIDVIEW = 1,
			MSG_SELECTEDLIST = 2,
			MSG_THROWWARNING = 3,
			MSG_EDIT_FAILED = 4;
	/**
	 * Request codes told apart in onActivityResult, one for EditTextActivity and one for
	 * FolderList; while os is showing, every result goes to its handleQRcodeResult instead.
	 */
	private final int RQT_EDITTEXT=256,RQT_ADDIMAGE=257;// 请求码
	/**
	 * Replaced in init by the measured width of ibtnLeftMenu; the left menu is then the screen
	 * width minus this, so a 1080 px screen and a 120 px button give a 960 px menu.
	 */
	private int menuPadding = 50;
	/**
	 * Pending actions recorded when a crop call returns true; onSaveFinished reads them, runs the
	 * action and resets the flag.
	 */
	private boolean isAddImages = false;
	private boolean isPrints = false;
	/**
	 * Position in the print order list of the photo in the edit view; the view's tag holds the
	 * same value and both must be updated together.
	 */
	private int conSelectIndex = 0;
	private String conSelectPath = "";

	private ProgressDialog progressDialog;
	private AlertDialog adialog;
	/**
	 * Aspect names passed to setRate; size code 1 uses 6x4, 2 uses 7x5, 3 uses 8x6 and 4 uses
	 * 5x3.5 throughout this class.
	 */
	private final String printSize_35X5 = "5x3.5";
	private final String printSize_6x4 = "6x4";
	private final String printSize_7x5 = "7x5";
	private final String printSize_8x6 = "8x6";
	/**
	 * Path of the order that was current when Done was pressed; onSaveFinished searches the order
	 * list for it to find which entry to replace.
	 */
	private String finalCuttingPath;
	/**
	 * Path of the selected order when FolderList is opened; on return, if that order still has
	 * this path and has text data, the edit view is left alone.
	 */
	private String lastPath;
	private RadioGroup rgSize;
	private TextView tvCopy;
	private ImageButton ibtnWarning;
	/**
	 * True while the next content load comes from a crop, reset or summary dismissal; onLoadFinish
	 * then skips text restore and clears the flag.
	 */
	private boolean isCrop = false;
	/**
	 * Decides whether processTextWithPicture gives each order a crop rect or null; Done and the
	 * summary's previous button clear it, and a crop-range change while isCrop is false sets it
	 * again.
	 */
	private boolean isNeedCropRegionRenderring = true;
	/**
	 * Asks onLoadFinish to rebuild the strip thumbnail of the current photo from the view's
	 * drawing cache.
	 */
	private boolean isUpdateThum = false;
	private OrderSummary os;
	private PopupWindow popPromptCancelJob;
	BaseRect br = null;

	/**
	 * init must run first, because showRightPrintSize edits the layout params of the size group
	 * that init wires up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_selected);
	    init();
	    showRightPrintSize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		conSumerApp.removeActivity(this);
		Log.e("EditImage", "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_image, menu);
		return true;
	}

	/**
	 * Builds the whole screen from the application's order list. When the list is empty it returns
	 * before settings, undoStack or any view is set up; onActivityResult spots this by a null
	 * settings and calls init again.
	 */
	private void init() {
		conSumerApp = ((ConsumerApplication) getApplication());
		conSumerApp.add(this);

		int selectedCount = conSumerApp.getPrintOrderInfos().size();
		if (selectedCount == 0) {
			return;
		}
		// Undo depth comes from a resource integer, so UndoStack is capped at that many entries.
		int maximum = getResources().getInteger(com.vallenor.mobile.util.R.integer.edit_undo_maximum);
		undoStack = new UndoStack<Object>(maximum);

		// UNSPECIFIED specs let the buttons be measured at their natural size before any layout
		// pass has run.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		View ibtnLeftMenu = findViewById(R.id.ibtnLeftMenu);
		ibtnLeftMenu.measure(w, h);

		menuPadding = ibtnLeftMenu.getMeasuredWidth();

		if (mSelectedlstAdapter == null) {
			mSelectedlstAdapter = new SelectListAdapter(getApplicationContext(),
					false);
		}

		settings = getSharedPreferences("default_settings",
				MODE_PRIVATE);

		ibtnTitle = (TextView) findViewById(R.id.tvCameraRoll21);
		int alertWidth = 0;
		int alertHeight = 0;
		Point reso = null;
		PrintOrderWrapper wrapper = PrintOrderWrapper.getInstance();
		// The stored print_size code (1 to 4) picks the printer resolution; any other value leaves
		// reso null and both alert sizes at 0.
		switch (settings.getInt("print_size", 1)) {
		case 1:
			reso = wrapper.getPrinterSupportResolution(wrapper.get4RString());
			break;
		case 2:
			reso = wrapper.getPrinterSupportResolution(wrapper.get5RString());
			break;
		case 3:
			reso = wrapper.getPrinterSupportResolution(wrapper.get6RString());
			break;
		case 4:
			reso = wrapper.getPrinterSupportResolution(wrapper.get3RString());
			break;
		}
		// x and y are swapped into height and width; a reso of (1800, 1200) would give alertWidth
		// 1200 and alertHeight 1800.
		if (reso != null) {
			alertWidth = reso.y;
			alertHeight = reso.x;
		}
		mSelectedlstAdapter.alertHeight = alertHeight;
		mSelectedlstAdapter.alertWidth = alertWidth;
		hlvSelectedList = (MyHorizontialListView) findViewById(R.id.hlvSelectedList);
		hlvSelectedList.setAdapter(mSelectedlstAdapter);

		// The strip is a fixed fraction of screen width: 1080 / 4.3 = 251.16, cast to 251 px.
		int height = (int) (getResources().getDisplayMetrics().widthPixels / 4.3);

		float density = getResources().getDisplayMetrics().density;

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rl.setMargins((int) (4 * density), (int) (4 * density),
				(int) (4 * density), (int) (10 * density));
		hlvSelectedList.setLayoutParams(rl);
		
		ImageButton icon = (ImageButton) findViewById(R.id.ibtnAddImages);
		icon.measure(w, h);

		updateTotalPrints();

		// The bottom container must hold the strip, its 10 dp bottom margin and the add button; at
		// density 3 that is 251 + 30 + the button's measured height.
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) (height + 10 * density + icon.getMeasuredHeight()));
		rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		findViewById(R.id.rlytBottom).setLayoutParams(rl2);

		iv = (EditPictureView) findViewById(R.id.edit_sele_pics_view);
		// The first order is shown first; the early return above ensures there is one. Its size
		// code decides which radio button is checked and which rate is applied.
		String path = mSelectedlstAdapter.getItem(0).toString();

		// 设置对应的paperSize单选按钮
		switch (conSumerApp.getPrintOrder(0).getSize()) {
		case 1:
			((RadioButton) findViewById(R.id.rbtnSize4x6)).setChecked(true);
			iv.setRate(printSize_6x4);
			break;
		case 2:
			((RadioButton) findViewById(R.id.rbtnSize5x7)).setChecked(true);
			iv.setRate(printSize_7x5);
			break;
		case 3:
			((RadioButton) findViewById(R.id.rbtnSize6x8)).setChecked(true);
			iv.setRate(printSize_8x6);
			break;
		case 4:
			((RadioButton) findViewById(R.id.rbtnSize35X5)).setChecked(true);
			iv.setRate(printSize_35X5);
			break;
		}

		iv.setContent(path);

		iv.setMinCropSize(150);
		
		conSelectIndex = 0;
		// Other methods parse this tag to find the current order, so it must be set before
		// initValues runs.
		iv.setTag(conSelectIndex);

		hlvSelectedList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// isClick is set by the strip's onClick below (delete or warning badge);
						// the next item click only clears it and is ignored.
						if(isClick){
							isClick = false;
							return ;
						}
						if (conSelectIndex == arg2) {
							return;
						}
						// Text must be saved before the index moves, because saveTextDatas writes
						// into the entry at conSelectIndex.
						saveTextDatas();
						conSelectIndex = arg2;
						
						// When the photo is marked broken or crop returns false, the new photo is
						// loaded now. Otherwise loading is left to onSaveFinished, whose last
						// branch reads the conSelectIndex already updated here.
						if (iv.getIsBroken() || !iv.crop(getFinalDataFromUndoStack())) {
							String path = mSelectedlstAdapter.getItem(
									conSelectIndex).toString();
							// Leaves the old photo in the view when the new item's path can't be
							// loaded, even though the index has already moved.
							if (path == null || path == ""
									|| !new File(path).exists()) {
								return;
							}
							iv.setContent(path);
							iv.setTag(conSelectIndex);
						}

						checkDisableButtonState();
						disableUndoButton();
						// Falls back to the stored defaults unless the order has its own values
						// (isSet), then syncs radio button, rate and copies with that order.
						Integer printSize = settings.getInt("print_size", 1);
						Integer printCopies = settings.getInt("print_copies", 1);
						if (conSumerApp.getPrintOrder(arg2).isSet) {
							printSize = conSumerApp.getPrintOrder(arg2).getSize();
							printCopies = conSumerApp.getPrintOrder(arg2).getAmount();
						}

						switch (printSize) {
						case 1:
							((RadioButton) findViewById(R.id.rbtnSize4x6)).setChecked(true);
							iv.setRate(printSize_6x4);
							break;
						case 2:
							((RadioButton) findViewById(R.id.rbtnSize5x7)).setChecked(true);
							iv.setRate(printSize_7x5);
							break;
						case 3:
							((RadioButton) findViewById(R.id.rbtnSize6x8)).setChecked(true);
							iv.setRate(printSize_8x6);
							break;
						case 4:
							((RadioButton) findViewById(R.id.rbtnSize35X5)).setChecked(true);
							iv.setRate(printSize_35X5);
							break;
						}

						tvCopy.setText(String.valueOf(printCopies));
					}
				});
		hlvSelectedList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null tag opens the low-definition notice. Any other tag is taken as a delete
				// request whose index is the text before the first '|'.
				isClick=true;
				if (v.getTag() == null) {
					
					final Dialog ad=new Dialog(EditImage.this,R.style.low_definition_dialog);
					ad.setContentView(View.inflate(EditImage.this, R.layout.low_definition_dialog, null));
					ad.show();
					
					// The notice closes itself 3000 ms later through the activity handler.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							ad.dismiss();
						}}, 3000);
				} else {
					// The only remaining photo is not removed directly; the confirm dialog's
					// btnYes, handled in buttonClick, clears the list and returns to FolderList.
					if(1==conSumerApp.getPrintOrderInfos().size()){
						confirmDialog=new Dialog(EditImage.this,R.style.low_definition_dialog);
						View view=View.inflate(EditImage.this, R.layout.confirm_dialog, null);
						((TextView)view.findViewById(R.id.tvContent)).setText(R.string.back2selection);
						confirmDialog.setContentView(view);
						confirmDialog.show();
					}else{
						// A tag such as "2|x" yields index 2.
						int index = Integer.parseInt(v.getTag().toString()
								.split("\\|")[0]);
						conSumerApp.getPrintOrderInfos().remove(index);
						Log.e("aaaaaa",
								Integer.parseInt(iv.getTag().toString())+"_"+
										index);
						// If the removed entry was the one on screen, the undo history and text
						// are dropped and the first remaining photo is shown with reset and undo
						// disabled.
						if (Integer.parseInt(iv.getTag().toString()) == index) {
							undoStack.root();
							textLayer.removeAllText();
							conSelectIndex = 0;
							iv.setTag(conSelectIndex);
							if(conSumerApp.getPrintOrderInfos().size()==conSelectIndex)
							{
								gotoFolderListAct();
							}
							else
								iv.setContent(conSumerApp.getPrintOrder(conSelectIndex).path);
							mSelectedlstAdapter.setConThum(null);
							disableUndoButton();
							checkDisableButtonState();
						} else if (conSelectIndex > 0 && conSelectIndex > index) {
							--conSelectIndex;
							iv.setTag(conSelectIndex);
						}
						hlvSelectedList.mDataChanged = true;
						mSelectedlstAdapter.notifyDataSetChanged();
						updateTotalPrints();
					}
				}
			}
		});
		
		// Runs after the tag is set at index 0, because initValues reads it to look up the current
		// order.
		initValues();
		
		textLayer = (FloatTextsView)findViewById(R.id.textLayer);
		// Text views are kept inside the photo's content rect; onActivityResult and
		// updateTextLayerPosition set this again whenever the rect changes.
		textLayer.setLimitedRect(iv.getContentRect(),true);
		textLayer.setTextLayerListener(textLayerListener);
		
		// Text editing relies on View rotation and translation, which exist only from API 11, so
		// below that the button and layer are hidden.
		if (Build.VERSION.SDK_INT < 11) {
			findViewById(R.id.ibtnAddText).setVisibility(View.GONE);
			textLayer.setVisibility(View.GONE);
		}
		
		checkDisableButtonState();
		((ConsumerApplication) getApplication()).setIsEditing(false);
		
		// Passes the four size buttons in the group's child order.
		PrintsHelper.getInstance(this).setTextSizeForPrintSize((RadioButton)rgSize.getChildAt(0),(RadioButton)rgSize.getChildAt(1),
				(RadioButton)rgSize.getChildAt(2),(RadioButton)rgSize.getChildAt(3));
	}

	private void disableUndoButton() {
		ibtnUndo.setVisibility(View.GONE);
		ibtnUndoDisable.setVisibility(View.VISIBLE);
	}

	/**
	 * Reset stays enabled only while the order has a removedPath, which onSaveFinished sets when a
	 * cropped file replaces the order's photo.
	 */
	private void checkDisableButtonState() {
		if (conSumerApp.getPrintOrder(conSelectIndex).removedPath == null) {
			ibtnReset.setVisibility(View.GONE);
			ibtnResetDisable.setVisibility(View.VISIBLE);
		} else {
			ibtnReset.setVisibility(View.VISIBLE);
			ibtnResetDisable.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saves the current text before leaving and records lastPath, which the RQT_ADDIMAGE branch of
	 * onActivityResult compares on return; with an empty list lastPath is null.
	 */
	private void gotoFolderListAct(boolean isCropFinished) {
		if (conSumerApp.getPrintOrderInfos().size() > 0) {
			saveTextDataWithoutRemove(isCropFinished);
			lastPath = conSumerApp.getPrintOrder(conSelectIndex).path;
		}else{
			lastPath=null;
		}
		((ConsumerApplication) getApplication()).setIsEditing(true);
		// 从首页切换到FolderList，设为false,保持原来的FolderList的位置
		((ConsumerApplication) getApplication()).setFromHomeForFolderList(false);
		Intent iFolderList = new Intent(EditImage.this, FolderList.class);
		startActivityForResult(iFolderList,RQT_ADDIMAGE);
	}
	private void gotoFolderListAct() {
		gotoFolderListAct(false);
	}

	/**
	 * Wires the sliding menu and the edit view, then sets the size and copy controls for the order
	 * in the view's tag.
	 */
	private void initValues() {
		content = (ViewGroup) findViewById(R.id.content);
		contentMain = (MyRelativeLayout) findViewById(R.id.contentMain);
		View menu = findViewById(R.id.menu);
		slidingLayout = (SlidingLayout) findViewById(R.id.slMain);
		slidingLayout.setScrolledView(content);
		slidingLayout.setScrollEnd(this);
		// The left menu leaves menuPadding pixels of content visible when open.
		slidingLayout.setLeftMenuWidth(getResources().getDisplayMetrics().widthPixels
				- menuPadding);

		iniEditView();
		Integer printSize = settings.getInt("print_size", 1);
		Integer printCopies = settings.getInt("print_copies", 1);
		
		Integer ivIndex = (Integer) iv.getTag();
		PrintOrder cPrintOrder = conSumerApp.getPrintOrder(ivIndex);
		if (cPrintOrder.isSet) {
			printCopies = cPrintOrder.getAmount();
		}

		// The size comes from PrintsHelper's default for the stored setting, not from the order,
		// while copies come from the order when it isSet.
		switch (Integer.valueOf(PrintsHelper.getInstance(EditImage.this).getDefaultPrintSize(printSize))) {
		case 1:
			((RadioButton) findViewById(R.id.rbtnSize4x6)).setChecked(true);
			iv.setRate(printSize_6x4);
			break;
		case 2:
			((RadioButton) findViewById(R.id.rbtnSize5x7)).setChecked(true);
			iv.setRate(printSize_7x5);
			break;
		case 3:
			((RadioButton) findViewById(R.id.rbtnSize6x8)).setChecked(true);
			iv.setRate(printSize_8x6);
			break;
		case 4:
			((RadioButton) findViewById(R.id.rbtnSize35X5)).setChecked(true);
			iv.setRate(printSize_35X5);
			break;
		}

		((BitmapDrawable) menu.getBackground())
				.setTileModeY(Shader.TileMode.REPEAT);
		((BitmapDrawable) menu.getBackground())
				.setTileModeX(Shader.TileMode.REPEAT);

		tvCopy = (TextView) findViewById(R.id.tvCopy);
		tvCopy.setText(String.valueOf(printCopies));
		rgSize = (RadioGroup) findViewById(R.id.layout_hors);
		// The listener is attached after the setChecked calls above, so those calls don't fire it;
		// setRate is called directly instead.
		rgSize.setOnCheckedChangeListener(onPrintSizeChangedListener);
		
		ibtnUndo = (ImageButton) findViewById(R.id.ibtnUndo);
		ibtnReset = (ImageButton) findViewById(R.id.ibtnReset);
		ibtnUndoDisable = (ImageButton) findViewById(R.id.ibtnUndoDisable);
		ibtnResetDisable = (ImageButton) findViewById(R.id.ibtnResetDisable);
	}

	/**
	 * 页面Button的事件处理
	 * 
	 * @param v
	 */
	public void buttonClick(View v) {
		// Dispatches clicks by view id for the toolbar, edit controls and the confirm dialog's
		// buttons.
		switch (v.getId()) {
		case R.id.ibtnHome://返回首页
			PrintsHelper.getInstance(EditImage.this).startHomeActivityDialog(EditImage.this, null);
			break;
		case R.id.ibtnSetting://跳转编辑设置
			gotoSettingActivity();
			break;
		case R.id.ibtnLeftMenu://显示或隐藏左侧菜单
			if (slidingLayout.getIsLeftMenuVisible()) {
				scrollToContent();
			} else {
				scrollToMenu();
			}
			break;
		case R.id.ibtnPrint://跳转到订单汇总
			// Printing is ignored with no orders, before the view has a display rect of non-zero
			// width, or while os is showing.
			if (conSumerApp.getPrintOrderInfos().size() == 0) {
				return;
			}
			if (iv.getPictureEditData().disPalyRect == null 
					|| iv.getPictureEditData().disPalyRect.getWidth()==0
					|| os != null && os.isShowing()) {
				return;
			}
			PictureEditData lped = null;
			// Uses the data recorded in onLoadFinish as the crop target, or null when none is
			// recorded.
			if(undoStack.getLastCutPicData()!=null){				
				lped=(PictureEditData)undoStack.getLastCutPicData();
			}
			// Goes straight to the summary when the photo is broken or crop returns false;
			// otherwise isPrints lets onSaveFinished open it after saving.
			if(iv.getIsBroken()||!iv.crop(lped)){
				gotoOrderSummary();
				break;
			}
			isPrints = true;
			break;
		case R.id.ibtnAddText://添加文字（api >= 11）
			{
				// isClickEnable is false when the text layer holds its maximum count and no text
				// has focus, so only a notice is shown.
				if(!isClickEnable){
					showOKdialog();
					break;
				}
				Intent iEdit = new Intent(this, EditTextActivity.class);
				// With a focused text, the editor is prefilled with its text, size, colour and
				// font; the font name is kept in the TextView's tag.
				if (textLayer != null && textLayer.getFocusTextView() != null) {
					TextView tv = textLayer.getFocusTextView();
					iEdit.putExtra("TEXT", tv.getText().toString());
					iEdit.putExtra("SIZE", tv.getTextSize());
					iEdit.putExtra("COLOR", tv.getTextColors().getDefaultColor());
					iEdit.putExtra("FONT", tv.getTag().toString());
					String text = tv.getText().toString();
				}
				startActivityForResult(iEdit, RQT_EDITTEXT);
				// For a new text the rate is set again from the checked size button.
				if(textLayer.getFocusTextView()==null){
					setDefaultCropRect();
				}
			}
			break;
		case R.id.ibtnUndo://撤销
		{
			// popClear returns either a text snapshot, which undoes itself, or a PictureEditData
			// that is restored along with its crop rect; the thumbnail is then refreshed on the
			// next load.
			Object obj=undoStack.popClear();
			if(obj instanceof FloatTextData){
				((FloatTextData)obj).undo();
			}else{
				PictureEditData ped=(PictureEditData)obj;
				if(ped!=null){					
					iv.restore(ped);
					iv.setCropRect(ped.content);
				isUpdateThum=true;
				}
			}
			// With the stack empty, undo is disabled; reset is also disabled when the stack's
			// state is false and the order has no removedPath.
			if(undoStack.size()==0){
				ibtnUndo.setVisibility(View.GONE);
				ibtnUndoDisable.setVisibility(View.VISIBLE);
				if(!undoStack.getState()){
					if(conSumerApp.getPrintOrder(conSelectIndex).removedPath==null){
						ibtnReset.setVisibility(View.GONE);
						ibtnResetDisable.setVisibility(View.VISIBLE);
					}
				}
			}
			
			break;
		}
		case R.id.btnYes:
			// Confirmed removal of the last photo empties the list, so gotoFolderListAct sets
			// lastPath to null.
			conSumerApp.getPrintOrderInfos().clear();
			gotoFolderListAct();
			if(confirmDialog!=null&&confirmDialog.isShowing()){
				confirmDialog.dismiss();
			}
			break;
		case R.id.btnNo:
			if(confirmDialog!=null&&confirmDialog.isShowing()){
				confirmDialog.dismiss();
			}
			break;
		case R.id.ibtnDone://裁剪完成
		{
			
			// A new PictureEditData stays as the fallback if getPictureEditData throws, and the
			// snapshot is pushed before cut so undo can return to it.
			PictureEditData data = new PictureEditData();
			try {
				data = iv.getPictureEditData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			undoStack.push(data,true);
			iv.cut();
			isCrop=true;
			isUpdateThum= true;
			isNeedCropRegionRenderring = false;
			// onSaveFinished finds the entry to replace by this path.
			finalCuttingPath = conSumerApp.getPrintOrder(conSelectIndex).path;
			btnUndoVisible();
			break;
		}
		case R.id.ibtnWarning:{
			final Dialog ad=new Dialog(EditImage.this,R.style.low_definition_dialog);
			ad.setContentView(View.inflate(getApplicationContext(), R.layout.low_definition_dialog, null));
			ad.show();
			
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					ad.dismiss();
				}}, 3000);
			
			break;
		}
		case R.id.ibtnAddImages:
			// Same deferral as printing: open FolderList now, or set isAddImages so onSaveFinished
			// opens it after saving.
			if(iv.getIsBroken()||!iv.crop(getFinalDataFromUndoStack())){
				gotoFolderListAct();
				break;
			}
			isAddImages = true;
			break;
		case R.id.ibtnRemovedForbidden:
			// Toggles delete mode; the handler copies the flag into the adapter and refreshes the
			// strip.
			isShowDelIcon = !isShowDelIcon;
			ImageButton ibtnReForbidden = (ImageButton) findViewById(R.id.ibtnRemovedForbidden);
			if (isShowDelIcon) {
				ibtnReForbidden.setBackgroundResource(R.drawable.icon_trush_sl);
			} else {
				ibtnReForbidden.setBackgroundResource(R.drawable.icon_trush);
			}
			handler.sendEmptyMessage(MSG_SELECTEDLIST);
			break;
		case R.id.ibtnRotate://图片顺时针旋转
			PictureEditData dt = null;
			try {
				dt = iv.getPictureEditData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The state is pushed before rotate so undo can go back. rotateDegree adds 90 per
			// press, so three presses give 270; reset and photo changes set it back to 0.
			undoStack.push(dt,false);
			iv.rotate();
			Log.e("ROTATEDEGREE", rotateDegree + "--rotate--" + iv.getRotateDegree());
			rotateDegree += 90;

			btnUndoVisible();
			break;
		case R.id.ibtnReset://图片重置
			// The confirmation popup is built once and reused on later resets.
			if(popPromptCancelJob==null){
				View view = LayoutInflater.from(this).inflate(
						R.layout.prompt_canceljob, null);
				popPromptCancelJob = new PopupWindow(view,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, false);
				popPromptCancelJob.setFocusable(true);
				((TextView) (view.findViewById(R.id.tvPromptContent)))
						.setText(R.string.hint_reset_image);
				view.findViewById(R.id.btnYes).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popPromptCancelJob.dismiss();
								isUpdateThum = true;
								isCrop = true;
								int index = Integer.parseInt(iv.getTag().toString());
								PrintOrder po = conSumerApp.getPrintOrder(index);
								textLayer.removeAllText();
								rotateDegree = 0;
								// Without a removedPath, the order's own path is reloaded and the
								// undo stack emptied. With one, the order goes back to its earlier
								// file and removedPath is cleared.
								if(po.removedPath==null){//还原成图片EditImage打开时所显示图片
									iv.setContent(po.path);
									undoStack.root();
									ibtnUndo.setVisibility(View.GONE);
									ibtnUndoDisable.setVisibility(View.VISIBLE);
									ibtnReset.setVisibility(View.GONE);
									ibtnResetDisable.setVisibility(View.VISIBLE);
							}else{
								po.path = po.removedPath;
								po.removedPath = null;
								conSumerApp.setPrintOrder(index, po);
								iv.setContent(po.path);
								ibtnReset.setVisibility(View.GONE);
								ibtnResetDisable.setVisibility(View.VISIBLE);
							}
							}
						});
				view.findViewById(R.id.btnNo).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								popPromptCancelJob.dismiss();
							}
						});
			}
			popPromptCancelJob.showAtLocation((View) findViewById(R.id.content),
					Gravity.CENTER, 0, 0);
			break;
		}
	}

	/**
	 * Asks the undo stack for the final state given the current data, and keeps the current data
	 * when the result is null or not a PictureEditData.
	 */
	private PictureEditData getFinalDataFromUndoStack() {
		PictureEditData ped = iv.getPictureEditData();
		Object finalObj=undoStack.getFinalData(ped);
		if(finalObj!=null&&finalObj instanceof PictureEditData){
			ped=(PictureEditData)finalObj;
		}
		return ped;
	}

	private void btnUndoVisible() {
		ibtnUndo.setVisibility(View.VISIBLE);
		ibtnUndoDisable.setVisibility(View.GONE);
		ibtnReset.setVisibility(View.VISIBLE);
		ibtnResetDisable.setVisibility(View.GONE);
	}

	/**
	 * Applies the rate of whichever size button is checked; no rate is set when none matches.
	 */
	private void setDefaultCropRect(){
		switch (rgSize.getCheckedRadioButtonId()) {
		
		case R.id.rbtnSize35X5:
			iv.setRate(printSize_35X5);
			break;
		case R.id.rbtnSize4x6:
			iv.setRate(printSize_6x4);
			break;
		case R.id.rbtnSize5x7:
			iv.setRate(printSize_7x5);
			break;
		case R.id.rbtnSize6x8:
			iv.setRate(printSize_8x6);
			break;
		}
	}
	
	/**
	 * 跳转编辑设置
	 */
	private void gotoSettingActivity() {
		Intent iSettings = new Intent(getApplicationContext(), Setting.class);
		startActivity(iSettings);
	}
	/**
	 * Changing the size radio button changes the crop rate only; the order's size is written in
	 * onScrollToContent.
	 */
	private RadioGroup.OnCheckedChangeListener onPrintSizeChangedListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		
			switch(checkedId) {
			case R.id.rbtnSize35X5:
				iv.setRate(printSize_35X5);
				break;
			case R.id.rbtnSize4x6:
				iv.setRate(printSize_6x4);
				break;
			case R.id.rbtnSize5x7:
				iv.setRate(printSize_7x5);
				break;
			case R.id.rbtnSize6x8:
				iv.setRate(printSize_8x6);
				break;
			}
		}
	};
	/**
	 * 跳转到订单汇总
	 */
	private void gotoOrderSummary() {
		saveTextDataWithoutRemove();
		os = new OrderSummary(this);
		os.setActivity(EditImage.this);
		os.showOrderView();
		os.setDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		os.setContinueClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						processTextWithPicture();
						Intent iprints = new Intent(
								getApplicationContext(), os.getNextActivity());
						startActivity(iprints);
						finish();
					}
					
					// For every order with text data: sets a crop rect (from getCuttingRect4Text
					// when it has texts, from getCuttingRect otherwise) or null, and draws any
					// texts into a new file. An interrupted render keeps the old path.
					private void processTextWithPicture(){
						for (int i = 0; i < conSumerApp.getPrintOrderInfos().size(); i++) {
							PrintOrder po = conSumerApp.getPrintOrder(i);
							TextData td = conSumerApp.getTextData(i);
							if (td != null) {
								if (isNeedCropRegionRenderring) {
									PictureEditTool editT = new PictureEditTool();
									BaseRect re;
									if (td.textViews != null && td.textViews.size() > 0)
										re = editT.getCuttingRect4Text(td.pictureEditData);
									else
										re = editT.getCuttingRect(td.pictureEditData);
									po.setCropRect(re);
								} else {
									po.setCropRect(null);
								}
								if (td.textViews != null && td.textViews.size() > 0) {
									try {
										String newPath = processPicture(po.path, td.parRect.getRect(),
												td.textViews, td.rDegree);
										po.setPath(newPath);
										po.path4Render = newPath;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							conSumerApp.setPrintOrder(i, po);
						}
					}
				}).start();

			}
		});
		os.setPreviousClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissOrderSummary();
				// Cleared after dismissal, so orders rendered later get a null crop rect unless a
				// crop-range change sets it again.
				isNeedCropRegionRenderring = false;
			}
		});
	}

	private void showProgressDialog() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, null);
		}
	}

	private void showAlertDialog() {
		if (adialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			adialog = builder.create();
		}
		adialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(os!=null&&os.isShowing()){
			os.handleQRcodeResult(requestCode, resultCode, data);
		}else{
			switch(requestCode){
			case RQT_EDITTEXT://返回文字编辑完的结果,添加显示文字
				if (RESULT_OK == resultCode) {
					String text = data.getStringExtra("TEXT");
					String font = data.getStringExtra("FONT");
					int color = data.getIntExtra("COLOR", 0);

					// The size defaults to 30 when the editor returns no SIZE extra.
					float size = data.getFloatExtra("SIZE",30f);

					textLayer.setLimitedRect(iv.getContentRect(),true);
					// A new text is pushed onto the undo stack, while editing the focused text
					// changes it in place with no undo entry.
					if(textLayer.getFocusTextView()==null){
						textLayer.addTextView(text,size,color,font);
						undoStack.push(new FloatTextData(textLayer),false);
						btnUndoVisible();
					}else{
						textLayer.setFocusTextView(text,size,color,font);
					}
				}
				break;
				case RQT_ADDIMAGE://从FolderList返回时刷新显示照片的个数
					// A null settings means init returned early on an empty list; the activity is
					// removed first because init adds it again.
					if (settings == null) {
						conSumerApp.removeActivity(this);
						init();
						break;
					}
					updateTotalPrints();
					Integer index=(Integer)iv.getTag();
					// The current photo is kept when its path still equals lastPath and it has
					// text data; otherwise the view jumps to the last entry in the list with no
					// text and rotation 0.
					if(index>-1&&index< conSumerApp.getPrintOrderInfos().size()){
						if(conSumerApp.getPrintOrder(index).path.equals(lastPath)&&conSumerApp.getPrintOrder(index).getTextdata()!=null){

							Log.e("EDITIMAGE", "break");
							break;
						}
					}
					Log.e("EDITIMAGE", "set conSelectIndex");
					textLayer.removeAllText();
					rotateDegree = 0;
					conSelectIndex=conSumerApp.getPrintOrderInfos().size()-1;
					iv.setTag(conSelectIndex);
					iv.setContent(conSumerApp.getPrintOrder(conSelectIndex).path);
					break;
			}
		}

	}

	/**
	 * Reloads the selection after the summary, clamping the index when orders were removed (index
	 * 5 with 3 orders becomes 2), or returns to FolderList when none remain.
	 */
	private void dismissOrderSummary() {
		if (conSumerApp.getPrintOrderInfos().size() == 0) {
			gotoFolderListAct();
		} else {
			if (conSelectIndex >= conSumerApp.getPrintOrderInfos().size()) {
				conSelectIndex = conSumerApp.getPrintOrderInfos().size() - 1;
			}
			PrintOrder po = conSumerApp.getPrintOrder(conSelectIndex);
			iv.setContent(po.path);
			iv.setTag(conSelectIndex);
			isCrop=true;
			checkDisableButtonState();
			disableUndoButton();
			tvCopy.setText(String.valueOf(po.getAmount()));
			hlvSelectedList.mDataChanged = true;
			mSelectedlstAdapter.notifyDataSetChanged();
			updateTotalPrints();
		}
	}

	/**
	 * Orders without their own values count the default copies: with a default of 2, two such
	 * orders plus one set to 5 give 2 + 2 + 5 = 9.
	 */
	private void updateTotalPrints() {
		Integer printCopies = settings.getInt("print_copies", 1);
		int total_num = 0;
		for (PrintOrderInfo poi : conSumerApp.getPrintOrderInfos()) {
			PrintOrder p = poi.getPrintOrder();
			if (!p.isSet) {
				total_num = total_num + printCopies;
			} else {
				total_num = total_num + p.getAmount();
			}
		}
		ibtnTitle.setText(String.format(getResources().getString(
				R.string.total_prints_num), total_num));
	}

	/**
	 * Steps the copy count shown in tvCopy, kept between 1 and 99; the order is only updated in
	 * onScrollToContent.
	 */
	public void imageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnDown:
			String Content = tvCopy.getText().toString();
			if (!Content.equals("1")) {
				tvCopy.setText(String.valueOf(Integer.parseInt(Content) - 1));
			}
			break;
		case R.id.ibtnUp:
			if(Integer.parseInt((String) tvCopy.getText())!=99)
				tvCopy.setText(String.valueOf(Integer.parseInt((String) tvCopy
					.getText()) + 1));
			
			break;
		default:

			break;
		}
	}

	/**
	 * Syncs the size and copy controls with the current order before the menu opens.
	 */
	private void scrollToMenu() {
		updateButtonPrintSizeCopies();
		slidingLayout.scrolltoLeftMenu();
	}

	private void scrollToContent() {
		slidingLayout.scrollToContent();
	}

	/**
	 * Called after the view saves an edit. It replaces the order found by finalCuttingPath with
	 * one for the saved file, then runs any pending add-images or print action, or loads the
	 * selected photo.
	 */
	private EditPictureFeedBack feedBack = new EditPictureFeedBack() {

		@Override
		public boolean onSaveFinished(String orig, String path) {
			boolean isResult = true;
			int index = 0;
			for (PrintOrderInfo p : conSumerApp.getPrintOrderInfos()) {
				if (p.getPrintOrder().path == finalCuttingPath) {
					break;
				}
				++index;
			}
			// A null path means the save failed: the order's current file is reloaded and a toast
			// is shown, and pending flags are left as they were.
			if(path==null){
				isResult=false;
				iv.setContent(conSumerApp.getPrintOrder(index).path);
				handler.sendEmptyMessage(MSG_EDIT_FAILED);
				return isResult;
			}
			// A new order is made only when the saved path is not already in the list; it keeps
			// size, surface, copy count and gallery index, and isSet is true when its size differs
			// from the default.
			if(!conSumerApp.getPrintOrderInfos().contains(new PrintOrderInfo(new PrintOrder(path)))){
				PrintOrder opo = conSumerApp.getPrintOrder(index);
				int size = opo.getSize();
				int surface = opo.getSurface();
				PrintOrder po = new PrintOrder(path, size, surface);
				if(size != settings.getInt("print_size", 1)){
					po.isSet = true;
				}
				// removedPath always points to the first file before any crop, so repeated crops
				// still reset to that file.
				if (conSumerApp.getPrintOrder(index).removedPath == null) {
					po.removedPath = conSumerApp.getPrintOrder(index).path;
				} else {
					po.removedPath = conSumerApp.getPrintOrder(index).removedPath;
				}
				
				// Decodes bounds only, then stores the short side as width: a 4000x3000 file gives
				// photoWidth 3000 and photoHeight 4000.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				if (opts.outWidth > opts.outHeight) {
					po.photoWidth = opts.outHeight;
					po.photoHeight = opts.outWidth;

				} else {
					po.photoWidth = opts.outWidth;
					po.photoHeight = opts.outHeight;
				}

				po.setAmount(opo.getAmount());
				po.indexInGallery = conSumerApp.getPrintOrder(index).indexInGallery;
				po.path4Render = iv.getPictureEditData().path;
				conSumerApp.setPrintOrder(index, po);
				

				BitmapCache.getInstance(getApplicationContext()).addBitmapToCache(path,
						PrintsHelper.getInstance(getApplicationContext()).createThumbnail(path,
								mSelectedlstAdapter.width, mSelectedlstAdapter.width));
			}
			
			handler.sendEmptyMessage(MSG_SELECTEDLIST);

			if (isAddImages) {
				isAddImages = false;
				rotateDegree = 0;
				gotoFolderListAct(true);
			} else if (isPrints) {
				// Posted to the handler so the summary is shown from the main thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						gotoOrderSummary();
					}
				});
				isPrints = false;
			} else {
				// With no pending action, reloads the selected photo; this is how a photo switch
				// delayed in the strip's item click completes.
				String pat = mSelectedlstAdapter.getItem(conSelectIndex)
						.toString();
				if (pat == null || pat == "" || !new File(pat).exists()) {
					return false;
				}
				iv.setContent(pat);
				iv.setTag(conSelectIndex);
			}
			return isResult;
		}
	};
	private int rotateDegree = 0;
	private UndoStack<Object> undoStack;

	private void iniEditView() {
		ibtnWarning = (ImageButton) findViewById(R.id.ibtnWarning);
		iv = (EditPictureView) findViewById(R.id.edit_sele_pics_view);
		iv.setPreRotate(true);
		iv.setCropRectDirection(true);
		iv.setShowProgressDialog(true);
		iv.setFeedBack(feedBack);
		iv.setOnLoadFinish(loadfinish);
		// Normalises the crop size to short side w and long side h and compares them with the
		// printer resolution of the checked size. For example, a 1000x1500 crop against (1800,
		// 1200) gives 1000 < 1200, so obj is 0 and the warning shows.
		iv.setCropRangeListener(new EditPictureView.CropRangeListener() {

			@Override
			public void onCropRangeChanged(int wd, int ht) {

				int w, h;
				if (wd < ht) {
					w = wd;
				} else {
					w = ht;
				}
				if (wd < ht) {
					h = ht;
				} else {
					h = wd;
				}

				Message msg = new Message();
				msg.what = MSG_THROWWARNING;
				Point p = null;

				PrintOrderWrapper wrapper = PrintOrderWrapper.getInstance();
				switch (rgSize.getCheckedRadioButtonId()) {

				case R.id.rbtnSize35X5:
					p = wrapper.getPrinterSupportResolution(wrapper.get3RString());
					break;
				case R.id.rbtnSize4x6:
					p = wrapper.getPrinterSupportResolution(wrapper.get4RString());
					break;
				case R.id.rbtnSize5x7:
					p = wrapper.getPrinterSupportResolution(wrapper.get5RString());
					break;
				case R.id.rbtnSize6x8:
					p = wrapper.getPrinterSupportResolution(wrapper.get6RString());
					break;
				}

				if (p != null) {
					if (w < p.y || h < p.x) {
						msg.obj = 0;
					} else {
						msg.obj = 1;
					}
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Drops orders whose source file (removedPath first, else path) no longer exists and goes to
	 * FolderList if none are left. While the menu is open it also applies the current default size
	 * and copies to orders without their own values.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		if (conSumerApp.getPrintOrderInfos().size() == 0) {
			gotoFolderListAct();
			return;
		}

		if (slidingLayout.getIsLeftMenuVisible()) {
			int size = settings.getInt("print_size", 1);
			int copies = settings.getInt("print_copies", 1);
			updateSelectedImages(size, copies);
			updateButtonPrintSizeCopies();
		}
		
		Integer index = (Integer) iv.getTag();
		String filePath;
		if (conSumerApp.getPrintOrder(index).removedPath != null) {
			filePath = conSumerApp.getPrintOrder(index).removedPath;
		} else {
			filePath = conSumerApp.getPrintOrder(index).path;
		}
		// Walks backwards so each removal does not shift the indices still to be checked.
		for (int i = conSumerApp.getPrintOrderInfos().size() - 1; i >= 0; i--) {
			if (conSumerApp.getPrintOrderInfos().size() == 0) {
				break;
			}

			String fPath;
			if (conSumerApp.getPrintOrder(i).removedPath != null) {
				fPath = conSumerApp.getPrintOrder(i).removedPath;
			} else {
				fPath = conSumerApp.getPrintOrder(i).path;
			}
			if (!new File(fPath).exists()) {
				conSumerApp.getPrintOrderInfos().remove(i);
			}
		}
		mSelectedlstAdapter.notifyDataSetChanged();
		if (conSumerApp.getPrintOrderInfos().size() == 0) {
			gotoFolderListAct();
			return;
		}

		// If the shown photo's file is gone, the first remaining order is shown.
		if (!new File(filePath).exists()) {
			iv.setContent(conSumerApp.getPrintOrder(0).path);
			conSelectIndex = 0;
			iv.setTag(conSelectIndex);
			iv.invalidate();
		}

		String contactName = settings.getString("contact_name", "");
		((TextView) findViewById(R.id.tvContactName)).setText(getResources()
				.getString(R.string.hello) + ", " + contactName);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	@Override
	public void onBackPressed() {
		// Back always opens FolderList and ends this activity, whatever screen came before.
		Intent iFolder = new Intent(getApplicationContext(), FolderList.class);
		startActivity(iFolder);
		finish();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SELECTEDLIST:
				mSelectedlstAdapter.mSignRemoved = isShowDelIcon;
				mSelectedlstAdapter.notifyDataSetChanged();
				break;
			case MSG_THROWWARNING:
				if ((Integer) msg.obj == 0) {
					ibtnWarning.setVisibility(View.VISIBLE);
				} else {
					ibtnWarning.setVisibility(View.GONE);
				}
				// isNeedCropRegionRenderring只在保存图片及其中的文字时才有意义
				if(!isCrop)
					isNeedCropRegionRenderring = true;
				

				// A crop-range change moves the content rect, so existing texts are moved and
				// scaled to follow it.
				if (textLayer.getChildCount() > 0) {
					updateTextLayerPosition();
				}
				break;
			case MSG_EDIT_FAILED:
				Toast.makeText(EditImage.this, R.string.edit_pic_failed, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Applies the menu's size and copies to the current order when the menu closes, mapping the
	 * button back to size codes 1 to 4, and marks the order isSet when either value changed.
	 */
	public void onScrollToContent() {
		contentMain.setInterceptTouch(false);

		int size = -1;
		switch (rgSize.getCheckedRadioButtonId()) {

		case R.id.rbtnSize35X5:
			if (!printSize_35X5.equals(iv.getRATE_TYPE())) {
				iv.setRate(printSize_35X5);
			}
			size = 4;
			break;
		case R.id.rbtnSize4x6:
			if (!printSize_6x4.equals(iv.getRATE_TYPE())) {
				iv.setRate(printSize_6x4);
			}
			size = 1;
			break;
		case R.id.rbtnSize5x7:
			if (!printSize_7x5.equals(iv.getRATE_TYPE())) {
				iv.setRate(printSize_7x5);
			}
			size = 2;
			break;
		case R.id.rbtnSize6x8:
			if (!printSize_8x6.equals(iv.getRATE_TYPE())) {
				iv.setRate(printSize_8x6);
			}
			size = 3;
			break;
		}
		int newAcmount = Integer
				.parseInt(tvCopy.getText().toString());
		int index = Integer.parseInt(iv.getTag().toString());
		PrintOrder po = conSumerApp.getPrintOrder(index);
		if(size!=po.getSize() || po.getAmount()!=newAcmount){
			po.isSet = true;
		}
		po.setAmount(newAcmount);
		po.setSize(size);
		conSumerApp.setPrintOrder(index, po);

			updateTotalPrints();
		
		mSelectedlstAdapter.notifyDataSetChanged();
	}

	public void onScrollToLeftMenu() {
		contentMain.setInterceptTouch(true);
	}

	/**
	 * rgSize.check fires onPrintSizeChangedListener, so the rate also follows the order's size.
	 */
	private void updateButtonPrintSizeCopies() {
		int index = Integer.parseInt(iv.getTag().toString());
		PrintOrder po = conSumerApp.getPrintOrder(index);

		int subRadioButtonId = -1;
		switch (po.getSize()) {
		case 1:
			subRadioButtonId = R.id.rbtnSize4x6;
			break;
		case 2:
			subRadioButtonId = R.id.rbtnSize5x7;
			break;
		case 3:
			subRadioButtonId = R.id.rbtnSize6x8;
			break;
		case 4:
			subRadioButtonId = R.id.rbtnSize35X5;
			break;
		}

		rgSize.check(subRadioButtonId);
		tvCopy.setText(String.valueOf((int) po.getAmount()));
	}

	/**
	 * Changes only orders without their own values, so per-photo choices survive a change of
	 * defaults.
	 */
	private void updateSelectedImages(int size, int printCopies) {
		int count = conSumerApp.getPrintOrderInfos().size();
		for (int i = 0; i < count; i++) {
			PrintOrder p = conSumerApp.getPrintOrder(i);
			if (!p.isSet) {
				p.setSize(size);
				p.setAmount(printCopies);
				conSumerApp.setPrintOrder(i, p);
			}
		}
	}

	/**
	 * Builds a layout of the photo plus one layer per text view and renders it to a temporary
	 * JPEG. Text layers are sized from the ratio between image size and display rect: a 200 px
	 * text over a 1000 px rect on a 4000 px image becomes 800 px.
	 */
	private String processPicture(String path, Rect rect, List<TextViewData> views, float rotateDegree)
			throws InterruptedException {
		LayoutInfo layoutInfo = new LayoutInfo();
		File tmpf = AssetsSaver.getInstance().creatTempFile(
				this, ".jpg");
		final String mPath = tmpf.getAbsolutePath();

		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, ops);
		int width = ops.outWidth;
		int height = ops.outHeight;
		int maxPixel = 30000000;
		// 超过最大像素时宽高减半
		while (width * height > maxPixel) {
			width >>= 1;
			height >>= 1;
		}

		layoutInfo.setDestImageFileName(mPath);
		layoutInfo.setTargetWidth(width);
		layoutInfo.setTargetHeight(height);
		LayoutLayer srcLayer = new LayoutLayer();

		srcLayer.setSrcImageFile(path);
		srcLayer.setImgRotation(0);
		srcLayer.setImgWidth(width);
		srcLayer.setImgHeight(height);
		srcLayer.setImgCenterX(width>>1);
		srcLayer.setImgCenterY(height>>1);
		layoutInfo.addLayer(srcLayer);

		int rectWidth = rect.right - rect.left;
		int rectHeight = rect.bottom - rect.top;

		for (int i = 0; i < views.size(); i++) {
			// rotate = 90,270角度时，互换图片高宽，文字旋转角度应加上rotatedegree
			if (Math.abs(rotateDegree) == 90 || Math.abs(rotateDegree) == 270) {
				int temp = width;
				width = height;
				height = temp;
			}

			View view = views.get(i).pView;
			TextView v = (TextView) view.findViewById(R.id.tvContent);
			int[] l = new int[2];
			float vdegree = view.getRotation();
			double wid = (double) width * v.getWidth() / rectWidth;
			double hei = (double) height * v.getHeight() / rectHeight;
			Rect limitRect = (Rect) v.getTag(R.id.rotate_text_rect);
			
			// 根据图片宽与显示区域宽的比值，放大生成文字bitmap
			int maxWidth = v.getWidth();
			String tvPath = PrintsHelper.getInstance(this).saveTextView(
					v, (int)wid , maxWidth, limitRect.bottom - limitRect.top);
			LayoutLayer layoutLayer = new LayoutLayer();
			layoutLayer.setSrcImageFile(tvPath);
			// The layer angle is the text's own rotation relative to the photo's: a text at 30 on
			// a photo turned 90 gives -(30 - 90) = 60.
			layoutLayer.setImgRotation((int) -(vdegree-rotateDegree));
			layoutLayer.setImgWidth((int) wid);
			layoutLayer.setImgHeight((int) hei);

			v.getLocationOnScreen(l);
			int[] tl = new int[2];
			int locX = l[0];
			int locY = l[1]- tl[1];

				// 矫正旋转diff度后对应文字view矩形上各个点的平移
				float rectX = view.getTranslationX();
				float rectY = view.getTranslationY();
				int rectH = rect.bottom - rect.top;
				int rectW = rect.right - rect.left;

				// 再次互换宽高，恢复原来的宽高
				if (Math.abs(rotateDegree) == 90
						|| Math.abs(rotateDegree) == 270) {
					int temp = width;
					width = height;
					height = temp;
				}

				// Maps the on-screen translation into the unrotated image frame: at 90 degrees
				// (tx, ty) becomes (ty, -tx) and the rect's sides are swapped.
				if (Math.abs(rotateDegree) == 90) {
					rectX = view.getTranslationY();
					rectY = -view.getTranslationX();
					rectW = rect.bottom - rect.top;
					rectH = rect.right - rect.left;
				} else if (Math.abs(rotateDegree) == 270) {
					rectX = -view.getTranslationY();
					rectY = view.getTranslationX();
					rectW = rect.bottom - rect.top;
					rectH = rect.right - rect.left;
				} else if (Math.abs(rotateDegree) == 180) {
					rectX = -view.getTranslationX();
					rectY = -view.getTranslationY();
				} else {
					rectX = view.getTranslationX();
					rectY = view.getTranslationY();
				}
			
			// Centre is half the image plus the scaled offset: width 4000, rectW 1000 and rectX
			// 100 give 2000 + 100 * 4000 / 1000 = 2400.
			layoutLayer.setImgCenterX(width/2 + (int) rectX * width / rectW);
			layoutLayer.setImgCenterY(height/2 + (int) rectY * height / rectH);
			
			layoutInfo.addLayer(layoutLayer);
		}
		ImageProcessor imageProcessor = new ImageProcessor();
		// A non-zero code means the render failed; a toast is shown and the original path
		// returned, so the order keeps its file.
		int code = imageProcessor.processLayout(layoutInfo);
		if (code != 0) {// 渲染底照出错
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							EditImage.this,
							getString(R.string.warn_render_image_failed),
							Toast.LENGTH_LONG).show();
				}
			});
			return path;
		}
		return mPath;
	}

	/**
	 * Each text's tag stores the content rect it was last placed in. When the rect's width
	 * changes, the text keeps its relative position and is scaled; an 800 px rect becoming 1000 px
	 * gives rate 1.25, so a 200 px text gets max width 250 and 1.25 times the font size. Otherwise
	 * it is shifted by the rect's offset.
	 */
	private void updateTextLayerPosition() {
		Log.e("textLayer", "update position:"+isNewText);
		Rect rect = iv.getContentRect();
		for(int i=0;i<textLayer.getChildCount();i++){
			View view = textLayer.getChildAt(i);
			TextView v = (TextView) view.findViewById(R.id.tvContent);
			int[] l = new int[2];
			v.getLocationOnScreen(l);
			int[] tl = new int[2];
			textLayer.getLocationOnScreen(tl);

			int locX = l[0];
			int locY = l[1]- tl[1];
			
			Rect pRect = (Rect)v.getTag(R.id.rotate_text_rect);
			float rate = (float) ((double)(rect.right-rect.left)/(pRect.right - pRect.left));
			
			float tx=0,ty=0,vdegree;
			vdegree = view.getRotation();
			
			// Rotation is cleared while measuring and restored after, so the offsets are computed
			// on the upright view.
			view.setRotation(0);
			if(rate != 1f){
				float recttextX = textLayer.getWidth() / 2 + view.getTranslationX() - pRect.left;
				float rtX = recttextX / (pRect.right - pRect.left);
				float recttextY = textLayer.getHeight() / 2 + view.getTranslationY() - pRect.top;
				float rtY = recttextY / (pRect.bottom - pRect.top);
				
				if(!isNewText){
					int ow = v.getWidth();
					int w = Math.round(ow * rate);
					double dRate = (double)w / ow;
					v.setMaxWidth(w);
					v.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(v.getTextSize()*dRate));
				}
				tx = (rect.right-rect.left) * rtX + rect.left - recttextX - pRect.left;
				ty = (rect.bottom-rect.top) * rtY + rect.top - recttextY - pRect.top;
			}else{
				if(pRect.left!=rect.left){
					tx = rect.left - pRect.left;
				}
				if(pRect.top!=rect.top){
					ty = rect.top - pRect.top;
				}
			}
			
			// isNewText is cleared at the first child, so only that child skips adjustTranslation
			// in this pass.
			if(isNewText){
				isNewText = false;
			}else{
				textLayer.adjustTranslation(view, tx,ty);
			}
			view.setRotation(vdegree);
			textLayer.invalidate();
			v.setTag(R.id.rotate_text_rect,rect);
		}
		textLayer.setLimitedRect(rect,true);
		
	}

	private FloatTextsView textLayer;
	boolean isClickEnable = true;
	/**
	 * Adding text is blocked only when the layer is full and no text is focused for editing.
	 */
	FloatTextsView.TextLayerListener textLayerListener = new FloatTextsView.TextLayerListener() {
		
		@Override
		public void onChildCountChange(int count) {
			if(count==textLayer.getMaxTextLayerCount()&&textLayer.getFocusTextView() == null){
				isClickEnable = false;
			}else{
				isClickEnable = true;
			}
		}
	};
	/**
	 * Saves, then empties the layer and resets rotateDegree so the next photo starts clean.
	 */
	private void saveTextDatas(boolean isCropped) {
		saveTextDataWithoutRemove(isCropped);
		textLayer.removeAllText();
		rotateDegree = 0;
		
	}
	private void saveTextDatas() {
		saveTextDatas(false);
	}

	/**
	 * Stores the layer's texts, crop rects and rotation in the current order's TextData. When a
	 * crop has just finished, null is passed instead of the content rect as the second argument.
	 */
	private void saveTextDataWithoutRemove(boolean isCropFinished) {
		int tvCount = textLayer.getChildCount();
		List<TextViewData> tvs=null;
		if(tvCount>0){
			tvs=new ArrayList<PrintOrderInfo.TextViewData>();
		}
		PrintOrderInfo poi = conSumerApp.getPrintOrderInfo(conSelectIndex);
		for(int i=0;i<tvCount;i++){
			View view = textLayer.getChildAt(i);
			TextView tv = (TextView) view.findViewById(R.id.tvContent);
			PrintOrderInfo.TextViewData tvd = poi.new TextViewData();
			tvd.text = tv.getText();
			tvd.size = tv.getTextSize();
			tvd.color = tv.getCurrentTextColor();
			tvd.typeface = tv.getTag().toString();
			tvd.degree = view.getRotation();
			tvd.point = new float[] { view.getTranslationX(), view.getTranslationY() };
			// Keeps the live view so processPicture can later read its size, position and rect
			// tag.
			tvd.pView = view;
			tvs.add(tvd);
		}
		PictureEditTool editT = new PictureEditTool();
		BaseRect re = editT.getCuttingRect(iv.getPictureEditData());
		if(isCropFinished){
			TextData teDa = poi.new TextData(tvs,null,
					iv.getPictureEditData().parent,
					re,iv.getRotateDegree(),	iv.getPictureEditData());
			
			teDa.rotateDegreeInEditImage = rotateDegree;
			teDa.photoDegree = iv.getRotateDegree();
			Log.e("ROTATEDEGREE", "save:" + rotateDegree+":" + iv.getRotateDegree());
			poi.setTextData(teDa);
		}else {
			TextData teDa = poi.new TextData(tvs,iv.getPictureEditData().content,
					iv.getPictureEditData().parent,
					re,iv.getRotateDegree(),	iv.getPictureEditData());
			
			teDa.rotateDegreeInEditImage = rotateDegree;
			teDa.photoDegree = iv.getRotateDegree();
			Log.e("ROTATEDEGREE", "save:" + rotateDegree+":" + iv.getRotateDegree());
			poi.setTextData(teDa);
		}
		
		
		conSumerApp.setPrintOrderInfo(conSelectIndex, poi);
	}

	private void saveTextDataWithoutRemove() {
		saveTextDataWithoutRemove(false);
	}

	boolean isNewText = false;

	/**
	 * Restore is posted to the handler so it runs after the current load callback. It re-adds each
	 * text, rotates the photo back to the saved angle (0 to a saved 180 calls rotate(180)) and
	 * reapplies a saved crop rect.
	 */
	private void addTextDatas() {
		final TextData td = conSumerApp.getTextData(conSelectIndex);
		if(td != null){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(td.textViews!=null&&td.textViews.size()>0){
						isNewText = true;
						for(TextViewData tv:td.textViews){
							View view = textLayer.addTextView(tv.text.toString(), tv.size, tv.color, tv.typeface, false);
							// Subtraction binds tighter than the shift, so a 200 px wide view
							// gives 100.
							float x = view.getRight() - view.getLeft() >> 1 ;
							float y = view.getBottom() - view.getTop() >> 1 ;
							textLayer.computeRenderOffset(view,x,y);
							textLayer.adjustTranslation(view, tv.point[0], tv.point[1]);
							view.setRotation(tv.degree);
						}
					}
					Log.e("ROTATEDEGREE", "load0:" + rotateDegree + ":" + iv.getRotateDegree());
					if (iv.getRotateDegree() != td.photoDegree) {
						iv.rotate(td.photoDegree - iv.getRotateDegree());
					}
					rotateDegree = td.rotateDegreeInEditImage;
					Log.e("ROTATEDEGREE", "load:" + rotateDegree + ":" + iv.getRotateDegree());
					if(td.baseRect!=null){
						iv.setCropRect(td.baseRect);
					}
				}
			});
		}
	}
	/**
	 * Every load records the crop target and restores text unless the load came from a crop, and
	 * isCrop is always cleared at the end.
	 */
	EditPictureView.LoadFinish loadfinish = new EditPictureView.LoadFinish() {
		
		@Override
		public void onLoadFinish() {
			undoStack.setLastCutPicData(iv.getPictureEditData());
			if(!isCrop)//当不是裁剪的返回时才去还原文字
				addTextDatas();
			if(isUpdateThum){
				isUpdateThum = false;
				handler.post(new Runnable(){
					@Override
					public void run() {						
						iv.getPictureEditData().parent.getRect();
						Rect cb = iv.getContentRect();

						iv.setDrawingCacheEnabled(true);
						iv.buildDrawingCache(true);
						// The drawing cache is cut 3 px inside each edge of the content rect and
						// scaled to 100 dp wide; at density 2 a 600 px crop scales by 200 / 600.
						Bitmap bmp = Bitmap.createBitmap(iv.getDrawingCache(), cb.left + 3, cb.top + 3,
								cb.right - cb.left - 6, cb.bottom - cb.top - 6);
						Matrix mx = new Matrix();
						int width = (int) (100 * getResources().getDisplayMetrics().density);
						float scaleWidth = (float) width / bmp.getWidth();
						mx.postScale(scaleWidth, scaleWidth);
						Bitmap conThum = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mx, false);
						iv.setDrawingCacheEnabled(false);
						bmp.recycle();
						mSelectedlstAdapter.setConIndex(conSelectIndex);
						mSelectedlstAdapter.setConThum(conThum);
						mSelectedlstAdapter.notifyDataSetChanged();
					}});
			}
			isCrop=false;
		}
	};

	/**
	 * Reuses the confirm layout as a single OK notice that the back key can't dismiss.
	 */
	private void showOKdialog() {
		final View view=LayoutInflater.from(this).inflate(R.layout.prompt_canceljob, null);
		final Dialog popPromptCancelJob = new Dialog(this, R.style.low_definition_dialog);
		popPromptCancelJob.setContentView(view);
		Button btnYes=(Button)view.findViewById(R.id.btnYes);
		ViewGroup.MarginLayoutParams mYes =((ViewGroup.MarginLayoutParams)btnYes.getLayoutParams());
		mYes.rightMargin = 30;
		btnYes.setLayoutParams(mYes);
		btnYes.setText(R.string.ok);
		btnYes.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popPromptCancelJob.dismiss();
					}
				});
		view.findViewById(R.id.btnNo).setVisibility(View.GONE);
		((TextView)view.findViewById(R.id.tvPromptContent)).setText(R.string.warn_reach_max_text);
		popPromptCancelJob.setCancelable(false);
		popPromptCancelJob.show();
	}


	/**
	 * 根据打印机所支持的尺寸,显示尺寸选项
	 * */
	private void showRightPrintSize(){
		  if(PrintHubWrapper.getInstance().isPrinterSupportSize(4, this) &&
				  PrintHubWrapper.getInstance().isPrinterSupportSize(1, this)&&
				  PrintHubWrapper.getInstance().isPrinterSupportSize(2, this)&&
				  PrintHubWrapper.getInstance().isPrinterSupportSize(3, this)){
			  	View view = (View)findViewById(R.id.layout_hors);
			  	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
			  	params.addRule(RelativeLayout.BELOW, R.id.set_txts);
			  	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			  	view.setLayoutParams(params);
		  }else{

			  if(!PrintHubWrapper.getInstance().isPrinterSupportSize(4, this)){
				  findViewById(R.id.rbtnSize35X5).setVisibility(View.GONE);;
			  }else{
				  findViewById(R.id.rbtnSize35X5).setVisibility(View.VISIBLE);;
			  }
			  if(!PrintHubWrapper.getInstance().isPrinterSupportSize(1, this)){				  				  
				  findViewById(R.id.rbtnSize4x6).setVisibility(View.GONE);;
			  }else{				  
				  findViewById(R.id.rbtnSize4x6).setVisibility(View.VISIBLE);;
			  }
			  if(!PrintHubWrapper.getInstance().isPrinterSupportSize(2, this)){				  				  
				  findViewById(R.id.rbtnSize5x7).setVisibility(View.GONE);;
			  }else{				  
				  findViewById(R.id.rbtnSize5x7).setVisibility(View.VISIBLE);;
			  }
			  if(!PrintHubWrapper.getInstance().isPrinterSupportSize(3, this)){				  				  
				  findViewById(R.id.rbtnSize6x8).setVisibility(View.GONE);;
			  }else{				  
				  findViewById(R.id.rbtnSize6x8).setVisibility(View.VISIBLE);;
			  }
			  

			  View view = (View)findViewById(R.id.layout_hors);
			  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
			  params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			  view.setLayoutParams(params);
			  
		  }
	  }
}

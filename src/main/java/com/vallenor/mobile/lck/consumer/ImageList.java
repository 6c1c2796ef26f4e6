/*
 * Lists the images of one media-store bucket in a grid so the user can pick photos into the print
 * order list that ConsumerApplication holds for the whole app. onResume shows a progress dialog
 * and starts a SearchImage thread, which queries the content resolver and posts the result to the
 * main-thread handler. The handler then builds the grid adapter from that list. Taps go through
 * checkIsSelected, which adds or removes PrintOrderInfo entries, and the grid, the selected strip,
 * the count text and the button icons are then refreshed. The checked print-size radio button sets
 * the pixel thresholds (alertWidth and alertHeight) that flag low-resolution photos. A popup holds
 * print size and copies, which are saved to the "default_settings" preferences. Collage and
 * greeting-card modes, read from the application, change which buttons show and what a tap does.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.adapter.HLVListAdapter;
import com.vallenor.mobile.lck.adapter.ImageListAdapter;
import com.vallenor.mobile.lck.adapter.SelectListAdapter;
import com.vallenor.mobile.lck.entity.ImageInfo;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.view.MyHorizontialListView;
import com.vallenor.mobile.lck.view.MyImageView;
import com.vallenor.mobile.util.images.EditPictureView;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageList extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Filled by ImageAdapter.getView and keyed by adapter position; only the first view seen for
	 * each position is kept.
	 */
	public HashMap<Integer, View> viewHolders;
	private ConsumerApplication conSumerApp;
	private GridView gvFloders;
	/**
	 * Exact, case-sensitive MIME strings; befiltered reports true, meaning skip, for any type not
	 * in this array.
	 */
	private String[] filter = new String[] { "image/jpeg", "image/jpg",
			"image/JPEG", "image/JPG", "image/png", "image/PNG" };
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	MyHorizontialListView hlvView;
	private Handler handler;
	/**
	 * alertWidth and alertHeight are the minimum short-side and long-side pixel counts for the
	 * checked print size, set only by getCheckedWidthHeight.
	 */
	private int mImageThumbSize, alertWidth, alertHeight;
	private ImageListAdapter mAdapter;
	SelectListAdapter mSelectedlstAdapter;
	MyHorizontialListView selectedList;
	/**
	 * Message codes for the handler: MSG_GRIDVIEW carries a freshly loaded image list, and
	 * MSG_SELECTEDLIST rebuilds the selected-strip adapter.
	 */
	private final int MSG_GRIDVIEW = 1, MSG_SELECTEDLIST = 2;
	private SharedPreferences settings;

	// for print settings
	private TextView tvPrintCopy;
	/**
	 * Print size codes 1, 2 and 3 match the 4x6, 5x7 and 6x8 radio buttons; both values come from
	 * the "default_settings" preferences.
	 */
	private int defaultSize, defaultCopies;
	private RadioGroup rgPrintSize, rgPrintSurface;
	private OrderSummary os;
	private PopupWindow popPrintSettings;

	ImageButton ibtnEdit, ibtnPrint, btnZoom, btnIndex;
	Button ibtnMakeCollage;
	private TextView tvCount;
	LinearLayout llytBottom;

	/**
	 * Set together with removedPositon whenever the confirm dialog for an edited image is shown;
	 * the btnYes case reads both to finish the removal.
	 */
	PrintOrderInfo RemovingPrintOrder;
	private int removedPositon = 0;
	/**
	 * Toggled by ibtnRemovedForbidden and passed to each new SelectListAdapter built for
	 * MSG_SELECTEDLIST.
	 */
	private boolean isShowDelIcon = false;

	/**
	 * Built lazily by getExtens.
	 */
	LinkedList<String> extens = null;

	HLVListAdapter hlvAdapter;
	private EditPictureView iv;
	private final static String IMAGE_CACHE_DIR = "thumbs";

	private ProgressDialog dialog;

	/**
	 * Images of the current bucket in grid order, replaced on each MSG_GRIDVIEW; positions from
	 * the grid, the horizontal list and indexInGallery all index into it.
	 */
	private ArrayList<ImageInfo> pathList;

	/**
	 * Runs when the print settings popup closes, whether by the toggle button, an outside touch or
	 * back. It maps the checked size button to a code, saves size and copies, and pushes them onto
	 * orders that have no settings of their own.
	 */
	private PopupWindow.OnDismissListener popSettingDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			// Falls back to code 1 when no size button is checked.
			int size = 1;
			switch (rgPrintSize.getCheckedRadioButtonId()) {
			case R.id.rbtnSize4x6:
				size = 1;
				break;
			case R.id.rbtnSize5x7:
				size = 2;
				break;
			case R.id.rbtnSize6x8:
				size = 3;
				break;
			default:
				break;
			}
			SharedPreferences settings = getSharedPreferences("default_settings",
					Activity.MODE_PRIVATE);
			int printCopies = Integer.parseInt(tvPrintCopy.getText().toString());
			// Each edit() starts a separate editor, so the two values are committed one after the
			// other.
			settings.edit().putInt("print_size", size).commit();
			settings.edit().putInt("print_copies", printCopies).commit();
			// updateTvCountText already writes the current copies into unset orders while it
			// totals them; only the size change depends on the call below.
			updateTvCountText();
			updateSelectedImages(size, printCopies);
		}

		// Touches only orders whose isSet flag is false, and writes each one back through
		// setPrintOrder.
		private void updateSelectedImages(int size, int printCopies) {
			final int count = conSumerApp.getPrintOrderInfos().size();
			for (int i = 0; i < count; i++) {
				PrintOrder p = conSumerApp.getPrintOrder(i);
				if (!p.isSet) {
					p.setSize(size);
					p.setAmount(printCopies);
					conSumerApp.setPrintOrder(i, p);
				}
			}
		}
	};
	Dialog confirmDialog;

	/**
	 * Wires the views, reads the saved defaults, builds the print popup and sizes the bottom bar,
	 * then hides or shows buttons for collage and greeting-card modes. Images are not loaded here;
	 * onResume starts the loading thread.
	 */
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list);
		conSumerApp = (ConsumerApplication) this.getApplication();
		// Created on the main thread, so messages that SearchImage posts from its worker thread
		// are handled here, where views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_GRIDVIEW:
					// dialog is created in onResume before the thread starts, so it exists when
					// this message arrives.
					dialog.cancel();
					// refresh the gridview
					pathList = (ArrayList<ImageInfo>) msg.obj;
					// A new adapter is built on every load, so any adapter reference held
					// elsewhere is left pointing at the previous list.
					mAdapter = new ImageListAdapter(ImageList.this, pathList);
					gvFloders.setAdapter(mAdapter);
					gvFloders.setOnItemClickListener(ImageList.this);
					break;
				case MSG_SELECTEDLIST:
					// This is the same view as selectedList (same id). Replacing
					// mSelectedlstAdapter means later notifyDataSetChanged calls go to this new
					// adapter.
					MyHorizontialListView hlvSelectedList = (MyHorizontialListView) findViewById(R.id.hlvSelectedList);
					mSelectedlstAdapter = new SelectListAdapter(
							getApplicationContext(), isShowDelIcon);
					mSelectedlstAdapter.alertHeight = alertHeight;
					mSelectedlstAdapter.alertWidth = alertWidth;
					hlvSelectedList.setAdapter(mSelectedlstAdapter);
					break;
				}

			}
		};

		gvFloders = (GridView) findViewById(R.id.gvFolders);
		hlvView = (MyHorizontialListView) findViewById(R.id.hlvHorizontialView);
		hlvView.isSpeedLimited = false;
		btnZoom = (ImageButton) findViewById(R.id.btnZoom);
		btnIndex = (ImageButton) findViewById(R.id.btnIndex);
		settings = getSharedPreferences("default_settings", MODE_PRIVATE);
		defaultSize = settings.getInt("print_size", 1);
		defaultCopies = settings.getInt("print_copies", 1);
		selectedList = (MyHorizontialListView) findViewById(R.id.hlvSelectedList);
		mSelectedlstAdapter = new SelectListAdapter(ImageList.this);
		selectedList.setAdapter(mSelectedlstAdapter);
		selectedList.setOnClickListener(this);
		tvCount = (TextView) findViewById(R.id.tvSelectedCount);
		llytBottom = (LinearLayout) findViewById(R.id.llytBottom);
		// The label is the text after the last '/'; a path with no slash gives lastIndexOf -1, so
		// the whole path is shown.
		if (getIntent().getStringExtra("path") != null) {
			String path = getIntent().getStringExtra("path");
			int iLast = path.lastIndexOf("/");
			String folderName = path.substring(iLast + 1);
			((TextView) findViewById(R.id.tvCameraRoll1)).setText(folderName);
		}

		// measure the print setting button to size the bottom bar
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED specs let the button report its natural size before any layout pass has run.
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		ImageButton icon = (ImageButton)findViewById(R.id.ibtnPrintSetting);
		icon.measure(w, h);
		// The height is screen width / 4.3, plus the button height, plus 10 dp. For example, 1080
		// px width, density 3 and a 150 px button give 251.2 + 150 + 30 = 431 px. The btnIndex
		// case recomputes the same formula.
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources()
						.getDisplayMetrics().widthPixels / 4.3
						+ icon.getMeasuredHeight() + getResources()
						.getDisplayMetrics().density * 10));

		rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		llytBottom.setLayoutParams(rl2);

		// for print menu
		View view = LayoutInflater.from(this).inflate(R.layout.print_menu, null);
		popPrintSettings = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so that outside touches and back can close the popup, which
		// triggers popSettingDismissListener.
		popPrintSettings.setBackgroundDrawable(new BitmapDrawable());
		popPrintSettings.setOutsideTouchable(true);
		popPrintSettings.setFocusable(true);
		popPrintSettings.setOnDismissListener(popSettingDismissListener);

		tvPrintCopy = (TextView) view.findViewById(R.id.tvCopy);
		tvPrintCopy.setText(String.valueOf(defaultCopies));
		rgPrintSize = (RadioGroup) view.findViewById(R.id.rgSize);
		// Code n checks child n-1. Any other saved value leaves no button checked, so
		// getCheckedWidthHeight leaves the thresholds at 0.
		switch (defaultSize) {
		case 1:
			((RadioButton) rgPrintSize.getChildAt(0)).setChecked(true);
			break;
		case 2:
			((RadioButton) rgPrintSize.getChildAt(1)).setChecked(true);
			break;
		case 3:
			((RadioButton) rgPrintSize.getChildAt(2)).setChecked(true);
			break;
		}

		rgPrintSurface = (RadioGroup) view.findViewById(R.id.rgSurface);
		rgPrintSize.setOnCheckedChangeListener(rgOnCheckedChangeListener);
		// The thresholds must be computed before they are copied into the adapter on the next
		// lines.
		getCheckedWidthHeight();
		mSelectedlstAdapter.alertHeight = alertHeight;
		mSelectedlstAdapter.alertWidth = alertWidth;
		// In collage "make" mode the whole bottom bar goes; otherwise print, edit and settings are
		// hidden and only the collage button is offered.
		if (conSumerApp.getIsCollage()) {
			if (conSumerApp.getIsMake()) {
				llytBottom.setVisibility(View.GONE);
				findViewById(R.id.btnMakeCollage).setVisibility(View.GONE);
				findViewById(R.id.ibtnEdit).setVisibility(View.GONE);
			} else {
				((ImageButton) findViewById(R.id.btnPrint))
						.setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.ibtnEdit)).setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.ibtnPrintSetting))
						.setVisibility(View.GONE);
				((Button) findViewById(R.id.btnMakeCollage)).setVisibility(View.VISIBLE);
			}

		}
		if (conSumerApp.getIsGreedingCard()) {
			llytBottom.setVisibility(View.GONE);
		}
		// These lookups must come before updateIbtnState, which sets the background of all three
		// buttons.
		ibtnEdit = (ImageButton) findViewById(R.id.ibtnEdit);
		ibtnPrint = (ImageButton) findViewById(R.id.btnPrint);
		ibtnMakeCollage = (Button) findViewById(R.id.btnMakeCollage);
		updateIbtnState();

		PrintsHelper.getInstance(this).setTextSizeForPrintSize(
				(RadioButton) rgPrintSize.getChildAt(0),
				(RadioButton) rgPrintSize.getChildAt(1),
				(RadioButton) rgPrintSize.getChildAt(2));
	}

	/**
	 * Builds an adapter from the current pathList and looks up the grid if needed, but does not
	 * attach the adapter to the grid.
	 */
	private void initGirdViewFetcher() {

		mAdapter = new ImageListAdapter(this, pathList);

		if (gvFloders == null) {
			gvFloders = (GridView) findViewById(R.id.gvFolders);
		}

	}

	/**
	 * Handles clicks by view id for the toolbar, dialog and popup buttons.
	 */
	public void buttonClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnSetting:
			Intent iSettings = new Intent(getApplicationContext(), Setting.class);
			startActivity(iSettings);
			break;
		// Confirms removal of an edited image. checkIsSelected or onClick stored the order and its
		// grid position before showing this dialog.
		case R.id.btnYes:
			pathList.get(removedPositon).setIsSelected(false);
			mAdapter.notifyDataSetChanged();
			conSumerApp.getPrintOrderInfos().remove(RemovingPrintOrder);
			mSelectedlstAdapter.notifyDataSetChanged();
			Log.e("SELECTEDADAPTER", "4 ");
			updateTvCountText();
			updateIbtnState();
			selectedList.setOnClickListener(this);
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}
			break;
		case R.id.btnNo:
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}
			break;
		// Flips delete-icon mode and asks the handler to rebuild the selected strip so the new
		// mode takes effect.
		case R.id.ibtnRemovedForbidden:
			isShowDelIcon = !isShowDelIcon;
			ImageButton ibtnReForbidden = (ImageButton) findViewById(R.id.ibtnRemovedForbidden);
			if (isShowDelIcon) {
				ibtnReForbidden.setBackgroundResource(R.drawable.icon_trush_sl);
			} else {
				ibtnReForbidden.setBackgroundResource(R.drawable.icon_trush);
			}
			handler.sendEmptyMessage(MSG_SELECTEDLIST);
			break;
		case R.id.ibtnRotate:
			iv.rotate();
			break;
		// Nothing happens with an empty selection. If the most recently registered activity is
		// EditImage, the code returns RESULT_OK (-1) and finishes so that activity comes back;
		// otherwise it starts EditImage first.
		case R.id.ibtnEdit:
			if (conSumerApp.getPrintOrderInfos().size() != 0) {
				final Intent iEditImage = new Intent(getApplicationContext(), EditImage.class);
				final List<Activity> acts = conSumerApp.getActivityList();
				if(acts != null && acts.size() != 0
						&& EditImage.class.getSimpleName()
						.equals(acts.get(acts.size() - 1).getClass().getSimpleName())){
					setResult(-1);
				} else {
					startActivity(iEditImage);
				}
				finish();
			}
			break;
		case R.id.ibtnPrintSetting:
			if (popPrintSettings.isShowing()) {
				popPrintSettings.dismiss();
				break;
			}
			// This freshly inflated copy is only measured to place the popup; the popup keeps
			// showing its own view.
			View view = LayoutInflater.from(this).inflate(R.layout.print_menu, null);

			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			view.measure(w, h);
			// The popup is placed above the button. For example, a button at x=800 that is 120 px
			// wide, with a 400 px wide menu, gives x = 800 - 300 + 40 = 540.
			popPrintSettings.showAtLocation((View) findViewById(R.id.llytMain), Gravity.TOP | Gravity.LEFT, location[0] - view.getMeasuredWidth() * 3 / 4
					+ v.getWidth() * 1 / 3, location[1] - view.getMeasuredHeight() + v.getHeight() / 7);
			break;
		case R.id.btnPrint:
			// initial some variables
			if (conSumerApp.getPrintOrderInfos().size() != 0) {
				// Both stay -1 when no radio button in the group is checked.
				int size = -1, surface = -1;
				switch (rgPrintSize.getCheckedRadioButtonId()) {
				case R.id.rbtnSize4x6:
					size = 1;
					break;
				case R.id.rbtnSize5x7:
					size = 2;
					break;
				case R.id.rbtnSize6x8:
					size = 3;
					break;
				}
				switch (rgPrintSurface.getCheckedRadioButtonId()) {
				case R.id.rbtnMatte:
					// Surface codes: 1 is gloss, 2 is matte.
					surface = 2;
					break;
				case R.id.rbtnGloss:
					surface = 1;
					break;
				}
				for (int i = 0; i < conSumerApp.getPrintOrderInfos().size(); i++) {
					if (conSumerApp.getPrintOrder(i).getSize() == -1) {
						// a size of -1 means not set yet, so use the
						// current print settings
						conSumerApp.getPrintOrder(i).setSize(size);
						conSumerApp.getPrintOrder(i).setSurface(surface);
						conSumerApp.getPrintOrder(i).setAmount(
								Integer.parseInt((String) tvPrintCopy.getText()));
					}
				}

				// The continue button moves to whatever activity the summary chooses and closes
				// this one; the previous button returns here and resyncs the views through
				// dismissOrderSummary.
				os = new OrderSummary(this);
				os.setDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				os.setContinueClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent prints = new Intent(ImageList.this, os.getNextActivity());
						startActivity(prints);
						ImageList.this.finish();
					}
				});
				os.setPreviousClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissOrderSummary();
					}
				});
				os.showOrderView();
			}
			break;
		case R.id.btnMakeCollage:
			if (conSumerApp.getPrintOrderInfos().size() != 0) {
				// In make mode the caller already waits for a picked image, so this only finishes;
				// otherwise it opens CollageMain first.
				if (!conSumerApp.getIsMake()) {
					Intent iCollage = new Intent(ImageList.this, CollageMain.class);
					startActivity(iCollage);
				}
				ImageList.this.finish();
			}
			break;
		case R.id.btnSelectAlbum:
			Intent iFList = new Intent(this, FolderList.class);
			startActivity(iFList);
			finish();
			break;
		case R.id.btnCancelToAlbum:
			if (!conSumerApp.getIsGreedingCard()) {
				Intent iFolderList = new Intent(this, FolderList.class);
				startActivity(iFolderList);
			}
			finish();
			break;
		// Switches from the grid to the horizontal list. The list adapter is built once, on the
		// first zoom, from the pathList current at that moment.
		case R.id.btnZoom:
			selectedList.setVisibility(View.GONE);
			gvFloders.setVisibility(View.GONE);
			hlvView.setVisibility(View.VISIBLE);
			btnIndex.setVisibility(View.VISIBLE);
			btnZoom.setVisibility(View.GONE);
			if (hlvAdapter == null) {
				hlvAdapter = new HLVListAdapter(this, pathList);
				hlvView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Images already known to be broken ignore taps.
						if (conSumerApp.getBrokenImageList().contains(pathList.get(position).getPath())) {
							return;
						}
						getCheckedWidthHeight();
						mSelectedlstAdapter.alertHeight = alertHeight;
						mSelectedlstAdapter.alertWidth = alertWidth;
						checkIsSelected(v, position, true);
						mAdapter.notifyDataSetChanged();
						selectedList.mDataChanged = true;
						mSelectedlstAdapter.notifyDataSetChanged();
						Log.e("SELECTEDADAPTER", "5 ");

						hlvAdapter.alertHeight = alertHeight;
						hlvAdapter.alertWidth = alertWidth;
						// Calls getView directly so the tapped view redraws its selection state at
						// once.
						hlvAdapter.getView(position, v, null);
						updateTvCountText();
						updateIbtnState();
					}
				});

				hlvView.setOnLDWarningClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getVisibility() == View.VISIBLE) {
							final Dialog ad = new Dialog(ImageList.this, R.style.low_definition_dialog);
							ad.setContentView(View.inflate(getApplicationContext(), R.layout.low_definition_dialog, null));
							ad.show();
							// The low-definition notice closes itself after 3000 ms.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ad.dismiss();
								}
							}, 3000);
						}
					}
				});

				// The thumbnail size adds the grid's current height, which is only known because
				// the grid has been laid out by the time of this click.
				hlvAdapter.mHlvImageThumbSize = (int) (getResources().getDisplayMetrics().widthPixels / 4.3)
						+ gvFloders.getHeight();
				hlvAdapter.alertHeight = alertHeight;
				hlvAdapter.alertWidth = alertWidth;
				hlvView.setAdapter(hlvAdapter);
			}
			// With the selected strip hidden, the bottom bar shrinks to the button height plus 10
			// dp.
			ViewGroup.LayoutParams lpBottom = llytBottom.getLayoutParams();
			lpBottom.height = (int) (findViewById(R.id.ibtnPrintSetting).getHeight()
					+ getResources().getDisplayMetrics().density * 10f);
			llytBottom.setLayoutParams(lpBottom);

			break;
		case R.id.btnIndex:
			selectedList.setVisibility(View.VISIBLE);
			gvFloders.setVisibility(View.VISIBLE);
			hlvView.setVisibility(View.GONE);
			btnIndex.setVisibility(View.GONE);
			btnZoom.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lpBottom2 = llytBottom.getLayoutParams();
			lpBottom2.height = (int) (getResources().getDisplayMetrics().widthPixels
					/ 4.3 + findViewById(R.id.ibtnPrintSetting).getHeight() + getResources()
					.getDisplayMetrics().density * 10);

			llytBottom.setLayoutParams(lpBottom2);
			break;
		}
	}

	/**
	 * Resyncs the views after returning from the order summary, where orders may have been
	 * deleted. getIndexsDeleted gives pathList positions, and both pathList and the adapter's own
	 * list are cleared at those positions.
	 */
	private void dismissOrderSummary() {
		selectedList.mDataChanged = true;
		mSelectedlstAdapter.notifyDataSetChanged();
		Log.e("SELECTEDADAPTER", "6 ");
		updateTvCountText();
		updateIbtnState();

		final ArrayList<Integer> lis = os.getIndexsDeleted();
		if (lis != null) {
			for (final Integer inte : lis) {
				pathList.get(inte).setIsSelected(false);
				mAdapter.pList.get(inte).setIsSelected(false);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (os != null && os.isShowing())
			os.handleQRcodeResult(requestCode, resultCode, data);
	}

	/**
	 * Steps the copy count within 1..99: "1" does not go down, and 99 does not go up.
	 */
	public void imageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnDown:
			final String cContent = tvPrintCopy.getText().toString();
			if (!cContent.equals("1")) {
				tvPrintCopy.setText(String.valueOf(Integer.parseInt(cContent) - 1));
			}
			break;
		case R.id.ibtnUp:
			final int printsCopy = Integer.parseInt((String) tvPrintCopy.getText());
			if (printsCopy != 99) {
				tvPrintCopy.setText(String.valueOf(printsCopy + 1));
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.folder_list, menu);
		return true;
	}

	/**
	 * Reads one bucket, newest first, and keeps only supported, existing files whose size passes
	 * the checks below. Width and height come from the shared cache, else from EXIF, else from a
	 * bounds-only decode. Each kept entry is marked selected if an order already uses its path.
	 */
	private ArrayList<ImageInfo> getImagesFromContentResolver(String bucketId) {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.MIME_TYPE,
						MediaStore.Images.Media.BUCKET_ID },
				MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { bucketId },
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		final ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();
		// A null cursor gives an empty list, not null.
		if (cursor == null) {
			return list;
		}

		ExifInterface exif = null;
		while (cursor.moveToNext()) {
			final String picUrls = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			final Integer picId = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			final String imgType = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
			// Rows with an empty path or an unsupported MIME type are skipped, and so are files no
			// longer on disk.
			if ("".equals(picUrls) || befiltered(imgType))
				continue;
			File f = new File(picUrls);
			if (!f.exists()) {
				continue;
			} else {
				exif = null;
				try {
					exif = new ExifInterface(picUrls);
				} catch (IOException e) {
					e.printStackTrace();
				}
				int imgWidth = 0, imgHeight = 0;
				Integer id = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media._ID)));
				// This static cache is shared with ImageListAdapter, keyed by media id, so later
				// loads skip EXIF reading and decoding.
				if (ImageListAdapter.allImgWidHeight.containsKey(id)) {
					imgWidth = ImageListAdapter.allImgWidHeight.get(id).getWidth();
					imgHeight = ImageListAdapter.allImgWidHeight.get(id).getHeight();
				} else {
					// decode only the bounds when the EXIF data has no size
					if (exif == null
							|| exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) == null
							|| exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) == null) {
						BitmapFactory.Options op = new BitmapFactory.Options();
						op.inJustDecodeBounds = true;
						// An undecodable file leaves the out values below 50, so the size check
						// below drops it.
						BitmapFactory.decodeFile(picUrls, op);
						imgWidth = op.outWidth;
						imgHeight = op.outHeight;
					} else {
						imgWidth = Integer.parseInt(exif
								.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
						imgHeight = Integer.parseInt(exif
								.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
					}

					ImageListAdapter.allImgWidHeight.put(id, new ImageInfo(imgWidth,
							imgHeight));
				}

				// skip tiny images and extreme aspect ratios
				if (imgHeight >= 50 && imgWidth >= 50
						&& ((float) imgHeight / imgWidth) < 10
						&& ((float) imgWidth / imgHeight) < 10) {
					ImageInfo ii = new ImageInfo(f.getName(), picUrls, picId);
					if (isSelListContainsPath(picUrls)) {
						ii.setIsSelected(true);
					} else {
						ii.setIsSelected(false);
					}
					list.add(ii);
				}

			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns true (skip) unless the type exactly equals one of the filter entries; a null type
	 * also returns true.
	 */
	boolean befiltered(String src) {
		for (int i = 0; i < filter.length; i++) {
			if (filter[i].equals(src)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Matches either the order's current path or its removedPath, so an edited image still shows
	 * as selected.
	 */
	private boolean isSelListContainsPath(String path) {
		for (final PrintOrderInfo poi : conSumerApp.getPrintOrderInfos()) {
			if (path.equals(poi.getPrintOrder().path)
					|| path.equals(poi.getPrintOrder().removedPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans only the direct children of root and keeps names whose upper-cased extension is in
	 * getExtens. A name without a dot is compared whole. Results are added to the existing
	 * pathList rather than replacing it. Returns null when the directory cannot be listed.
	 */
	public ArrayList<ImageInfo> getAllFiles(File root) {
		final Filter fileFilter = new Filter();
		final File[] files = root.listFiles();
		if (files != null) {
			if (pathList == null) {
				pathList = new ArrayList<ImageInfo>();
			}
			for (final File f : files) {
				final String fName = f.getName();
				final int i = fName.lastIndexOf(".");
				final String end = fName.substring(i + 1, fName.length()).toUpperCase(
						Locale.getDefault());
				if (getExtens().contains(end)) {
					pathList.add(new ImageInfo(fName, f.getAbsolutePath(), null));
				}
			}
			return pathList;
		} else {
			return null;
		}
	}

	public LinkedList<String> getExtens() {

		if (extens == null) {
			extens = new LinkedList<String>();
			extens.add("JPEG");
			extens.add("JPG");
		}
		return extens;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View conView, int position, long id) {
		if (conSumerApp.getBrokenImageList().contains(pathList.get(position).getPath())) {
			return;
		}
		if (conSumerApp.getIsGreedingCard()) {
			conSumerApp.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(pathList
					.get(position).getPath())));
			conSumerApp.setIsGCCancelChoose(false);
			finish();

		} else if (conSumerApp.getIsCollage() && conSumerApp.getIsMake()) {
			conSumerApp.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(pathList
					.get(position).getPath())));
			conSumerApp.setIsMake(false);
			finish();
		} else if (conSumerApp.getIsCollage() && conSumerApp.getPrintOrderInfos().size() > 4
				&& !isContainsImage(pathList.get(position).getPath())) {
			Toast.makeText(this, getResources().getString(R.string.at_most_5),
					Toast.LENGTH_SHORT).show();
		} else {
			getCheckedWidthHeight();
			mSelectedlstAdapter.alertHeight = alertHeight;
			mSelectedlstAdapter.alertWidth = alertWidth;
			checkIsSelected(conView, position, true);
			mAdapter.notifyDataSetChanged();
			selectedList.mDataChanged = true;
			mSelectedlstAdapter.notifyDataSetChanged();
			Log.e("SELECTEDADAPTER", "7 ");
			updateTvCountText();
			updateIbtnState();
		}
	}

	/**
	 * A null path returns false. Only order.path is compared, not removedPath.
	 */
	private boolean isContainsImage(String path) {
		if (path != null) {
			final int total = conSumerApp.getPrintOrderInfos().size();
			for (int i = 0; i < total; i++) {
				if (path.equals(conSumerApp.getPrintOrderInfos().get(i).getPrintOrder().path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Besides setting the label, this writes the current copy count into every order without its
	 * own settings. For example, two unset orders with copies 2 and one set order with 5 give
	 * 2+2+5 = 9 prints. In collage mode only the photo count is shown.
	 */
	private void updateTvCountText() {
		String selected = String.format(getResources().getString(R.string.photo_selected),
				conSumerApp.getPrintOrderInfos().size());
		String selPrints = selected;
		if (!conSumerApp.getIsCollage()) {
			final Integer printCopies = Integer.parseInt(tvPrintCopy.getText().toString());
			int total_num = 0;
			for (int i = 0; i < conSumerApp.getPrintOrderInfos().size(); i++) {
				final PrintOrder p = conSumerApp.getPrintOrder(i);
				if (!p.isSet) {
					// orders without their own settings use the current copies
					total_num += printCopies;
					p.setAmount(printCopies);
					conSumerApp.setPrintOrder(i, p);
				} else {
					total_num += p.getAmount();
				}
			}

			selPrints = selected
					+ ", "
					+ String.format(getResources().getString(R.string.prints_num), total_num);
		}

		tvCount.setText(selPrints);
	}

	/**
	 * With no orders, all three buttons switch to their disabled-looking drawables.
	 */
	private void updateIbtnState() {
		if (conSumerApp.getPrintOrderInfos().size() == 0) {
			ibtnEdit.setBackgroundResource(R.drawable.icon_edit_xx);
			ibtnPrint.setBackgroundResource(R.drawable.icon_print_xx);
			ibtnMakeCollage.setBackgroundResource(R.drawable.icon_layout_xx);
		} else {
			ibtnEdit.setBackgroundResource(R.drawable.ibtn_icon_edit);
			ibtnPrint.setBackgroundResource(R.drawable.ibtn_icon_print_color);
			ibtnMakeCollage.setBackgroundResource(R.drawable.ibtn_icon_layout);
		}
	}

	/**
	 * If an order holds this image as its pre-edit removedPath, the code asks for confirmation and
	 * returns without toggling. Otherwise it toggles the image's selection and adds or removes the
	 * matching order.
	 */
	public void checkIsSelected(View conView, int position, Boolean change) {
		String filePath = pathList.get(position).getPath();
		PrintOrderInfo del_poi;
		for (final PrintOrderInfo poi : conSumerApp.getPrintOrderInfos()) {
			if (poi.getPrintOrder().removedPath != null
					&& poi.getPrintOrder().removedPath.equals(filePath)) {
				confirmDialog = new Dialog(this, R.style.low_definition_dialog);
				View view = View.inflate(this, R.layout.confirm_dialog, null);
				TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
				tvContent.setText(R.string.w_unsel_edited_image);
				confirmDialog.setContentView(view);
				confirmDialog.show();
				removedPositon = position;
				RemovingPrintOrder = poi;

				return;
			}
		}

		if (pathList.get(position).getIsSelected()) {
			pathList.get(position).setIsSelected(false);
			del_poi = null;
			// When several orders match, the last match is the one removed.
			for (final PrintOrderInfo poi : conSumerApp.getPrintOrderInfos()) {
				if (poi.getPrintOrder().path.equals(pathList.get(position).getPath())
						|| pathList.get(position).equals(poi.getPrintOrder().removedPath)) {
					del_poi = poi;
				}
			}
			if (del_poi != null) {
				conSumerApp.getPrintOrderInfos().remove(del_poi);
			}
		} else {
			pathList.get(position).setIsSelected(true);
			final PrintOrder po = new PrintOrder(filePath);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode gives the pixel size without loading the bitmap.
			BitmapFactory.decodeFile(filePath, options);
			getCheckedWidthHeight();
			final int wid = options.outWidth > options.outHeight ? options.outHeight
					: options.outWidth;
			final int outHeight = options.outWidth < options.outHeight ? options.outHeight
					: options.outWidth;
			// The short side is compared with alertWidth and the long side with alertHeight. For
			// example, 1000x1600 at 4x6 has 1000 < 1200, so the path is flagged low resolution.
			if (wid < alertWidth || outHeight < alertHeight) {
				SelectListAdapter.alertsIndexList.add(filePath);
			}
			// Preferences are reread so the settings last saved by the popup apply to the new
			// order.
			defaultSize = settings.getInt("print_size", 1);
			defaultCopies = settings.getInt("print_copies", 1);
			po.setAmount(defaultCopies);
			po.setSize(defaultSize);
			po.photoWidth = wid;
			po.photoHeight = outHeight;
			// onClick later uses this as removedPositon when the edited-image dialog confirms
			// removal.
			po.indexInGallery = position;
			conSumerApp.addPrintOrderInfo(new PrintOrderInfo(po));
		}
	}

	/**
	 * Leaves the thresholds unchanged when no size button is checked.
	 */
	private void getCheckedWidthHeight() {
		switch (rgPrintSize.getCheckedRadioButtonId()) {
		case R.id.rbtnSize4x6:
			alertWidth = 1200;
			alertHeight = 1800;
			break;
		case R.id.rbtnSize5x7:
			alertWidth = 1500;
			alertHeight = 2100;
			break;
		case R.id.rbtnSize6x8:
			alertWidth = 1800;
			alertHeight = 2400;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (conSumerApp.getPrintOrderInfos().size() == 0) {
			return;
		}
		if (v.getTag() != null) {
			String[] indexs = v.getTag().toString().split("\\|");
			int index = Integer.parseInt(indexs[0]);
			// An edited order is identified by its removedPath, since that is the path the grid
			// shows.
			final String path =
					(conSumerApp.getPrintOrder(index).removedPath == null) ?
							conSumerApp.getPrintOrder(index).path :
							conSumerApp.getPrintOrder(index).removedPath;

			for (final PrintOrderInfo poi : conSumerApp.getPrintOrderInfos()) {
				if (poi.getPrintOrder().removedPath != null
						&& poi.getPrintOrder().removedPath.equals(path)) {
					confirmDialog = new Dialog(this, R.style.low_definition_dialog);
					View view = View.inflate(this, R.layout.confirm_dialog, null);
					TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
					tvContent.setText(R.string.w_unsel_edited_image);
					confirmDialog.setContentView(view);
					confirmDialog.show();
					removedPositon = poi.getPrintOrder().indexInGallery;
					RemovingPrintOrder = poi;
					return;
				}
			}

			// The grid flag is cleared by path, because order indexes and grid positions differ.
			for (ImageInfo ii : pathList) {
				if (ii.getPath().equals(path)) {
					ii.setIsSelected(false);
					break;
				}
			}

			// Removal is by index; it must follow the path lookup above, which reads the order at
			// that index.
			conSumerApp.getPrintOrderInfos().remove(index);
			mAdapter.notifyDataSetChanged();
			selectedList.mDataChanged = true;
			mSelectedlstAdapter.notifyDataSetChanged();
			Log.e("SELECTEDADAPTER", "8 ");
			updateTvCountText();
			updateIbtnState();
			return;
		}

		final Dialog ad = new Dialog(this, R.style.low_definition_dialog);
		ad.setContentView(View.inflate(getApplicationContext(),
				R.layout.low_definition_dialog, null));
		ad.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ad.dismiss();
			}
		}, 3000);
	}

	/**
	 * A new print size changes the thresholds, so the selected strip redraws its low-resolution
	 * marks.
	 */
	private RadioGroup.OnCheckedChangeListener rgOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			getCheckedWidthHeight();
			mSelectedlstAdapter.alertHeight = alertHeight;
			mSelectedlstAdapter.alertWidth = alertWidth;
			mSelectedlstAdapter.notifyDataSetChanged();
			Log.e("SELECTEDADAPTER", "3 ");
		}
	};

	/**
	 * The first mNumColumns positions are empty spacer views as tall as the action bar; the rest
	 * are square thumbnails of mImageThumbSize.
	 */
	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private int mNumColumns = 0;
		private int mActionBarHeight = -1;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public void removeDelIcon(int position) {
			View conView = viewHolders.get(position);
			if (conView != null) {
				MyImageView imageView = (MyImageView) conView;
				imageView.setTag(false);
				imageView.invalidate();
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are shifted past the spacer row. With 3 columns, position 5 gets id 2 and
			// positions 0 to 2 all get 0.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty
			// views
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@SuppressLint("UseSparseArrays")
		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			// First check if this is the top row
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new MyImageView(mContext);
				}
				// Set empty view with height of ActionBar
				if (mActionBarHeight < 0) {
					TypedValue tv = new TypedValue();
					if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
							true)) {
						mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, mContext
								.getResources().getDisplayMetrics());
					} else {
						mActionBarHeight = 0;
					}
				}
				convertView
						.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
								mActionBarHeight));
				return convertView;
			}

			// Now handle the main ImageView thumbnails
			MyImageView imageView;
			if (convertView == null) { // if it's not recycled, instantiate and
										// initialize
				imageView = new MyImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(mImageThumbSize,
						mImageThumbSize));
			} else { // Otherwise re-use the converted view
				imageView = (MyImageView) convertView;
			}
			// The shared map is created lazily on the first thumbnail request.
			if (viewHolders == null) {
				viewHolders = new HashMap<Integer, View>();
			}
			if (!viewHolders.containsKey(position)) {
				viewHolders.put(position, imageView);
			}

			return imageView;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Accepts directories and names ending in lower-case .jpg, .png, .bmp or .gif; the match is
	 * case-sensitive.
	 */
	public class Filter implements FileFilter {

		@Override
		public boolean accept(File f) {
			return f.isDirectory()
					|| f.getName().matches("^.*?\\.(jpg|png|bmp|gif)$");
		}
	}

	@Override
	public void onBackPressed() {
		Intent iFolder = new Intent(getApplicationContext(), FolderList.class);
		startActivity(iFolder);
		finish();
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.iv != null) {
			this.iv.recycle();
			this.iv = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(dialog == null){
			dialog = new ProgressDialog(this);
		}
		if(!dialog.isShowing()){
			dialog.show();
		}
		// The SearchImage constructor starts the thread itself, so no reference needs to be kept.
		new SearchImage();
		for (int i = conSumerApp.getPrintOrderInfos().size() - 1; i >= 0; i--) {
			if (conSumerApp.getPrintOrderInfos().size() == 0) {
				break;
			}
			final String filePath =
					(conSumerApp.getPrintOrder(i).removedPath != null)
							? conSumerApp.getPrintOrder(i).removedPath
							: conSumerApp.getPrintOrder(i).path;
			final File file = new File(filePath);
			if (!file.exists()) {
				conSumerApp.getPrintOrderInfos().remove(i);
			}
		}

		updateTvCountText();
		if (mSelectedlstAdapter != null) {
			mSelectedlstAdapter.notifyDataSetChanged();
			Log.e("SELECTEDADAPTER", "1 ");
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Worker thread that loads the bucket from the intent's "bucketId" extra and posts the list as
	 * MSG_GRIDVIEW. Without that extra, no message is sent.
	 */
	public class SearchImage extends Thread {
		public SearchImage() {
			start();
		}

		@Override
		public void run() {
			final String bucketId = getIntent().getStringExtra("bucketId");
			if (bucketId != null) {
				// The bitmap cache is cleared before the reload, so thumbnails are decoded fresh
				// for the new list.
				BitmapCache.getInstance(ImageList.this).removeCache();
				final Message msg = new Message();
				msg.what = MSG_GRIDVIEW;
				msg.obj = getImagesFromContentResolver(bucketId);
				handler.sendMessage(msg);
			}
		}
	}

}

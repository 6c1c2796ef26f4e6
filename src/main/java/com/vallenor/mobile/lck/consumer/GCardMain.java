/*
 * Greeting-card editor screen that loads card templates on a background thread, lets the user pick
 * a template from a popup grid, fills its hole layers with photos from the camera or the photo
 * library, and on print composites photos and mask into one image before handing it to the upload
 * screen. Message codes posted to mHandler carry work between the loader thread, the
 * print-discovery callbacks and the UI thread. cLayers, templateList, indexInLayouts, layoutRates
 * and rlytMain are shared by nearly every method and must describe the same template. Templates
 * must finish loading (INIT_VIEW) before a grid item is clicked. Layer coordinates are rescaled to
 * screen pixels once, in initLayoutWidthHeight, before holes are placed.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.adapter.GCardTemplateAdapter;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.util.WifiHelper;
import com.vallenor.mobile.lck.view.GCIVFinishDraw;
import com.vallenor.mobile.lck.view.GCardImageView;
import com.vallenor.mobile.lck.view.MyRelativeLayout;
import com.vallenor.mobile.lck.view.SlidingEnd;
import com.vallenor.mobile.lck.view.SlidingLayout;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.PrintJobInfo;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.PrintProgressListener;
import com.vallenor.mobile.util.lck.api.Result;
import com.vallenor.mobile.util.lck.discover.PrintMate;
import com.vallenor.mobile.util.lck.discover.PrintMateHelper;
import com.vallenor.mobile.util.lck.discover.PrintMateListener;
import com.vallenor.mobile.util.lck.layout.TempLates;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;
import com.vallenor.mobile.util.opencv.ImageProcessor;
import com.vallenor.mobile.util.opencv.LayoutInfo;
import com.vallenor.mobile.util.opencv.LayoutLayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the whole card-editing flow. Listens for printer discovery and for the sliding layout
 * reaching either end.
 */
public class GCardMain extends Activity implements PrintMateListener, SlidingEnd {
	/**
	 * Handler message codes (4 to 9 and 16) and activity request codes (1 to 3) use separate
	 * numbers, so onActivityResult and handleMessage never confuse them.
	 */
	private final int MSG_ERROR = 4;
	private final int MSG_DISCOVERED = 5;
	private final int MSG_UPLOAD_SUCCESS = 6;
	private final int MSG_CANCEL_PROGRESSDIALOG = 7;
	private final int INIT_VIEW = 8; // Initializer Main View
	private final int MSG_TEMPLATE_ITEMCLICK = 9; // Template List Item Click
	private final int TAKE_CAMERA = 1; // Take photo from camera
	private final int TAKE_LIBRARY = 2; // Take photo from folder list
	private final int SCAN_QR = 3; // Takes from barcode scanner
	private final int SHOW_LOADING = 16; // Show loading dialog
	private ProgressDialog progressDialog;
	/**
	 * Photo that fitHoleImages places next. The camera button sets it, fitHoleImages reassigns it
	 * from the print-order list, and onActivityResult restores it from originalPhotoPath when a
	 * capture is cancelled.
	 */
	public String photoPath = null;
	private String originalPhotoPath = null;
	/**
	 * Set in onPause and cleared in onResume. The loader thread reads it to decide whether to post
	 * its result now or defer it.
	 */
	private boolean isPaused = false;
	/**
	 * Volatile because the loader thread writes it and onResume reads it on the UI thread. Holds
	 * INIT_VIEW or MSG_CANCEL_PROGRESSDIALOG while a result waits for the activity to resume; -1
	 * means nothing is pending.
	 */
	private volatile int pendingMsg = -1;
	/**
	 * Layers of the chosen template, already scaled to screen pixels. It stays null until a
	 * template is picked, and the template popup's dismiss listener finishes the activity while it
	 * is null.
	 */
	private List<Layer> cLayers;
	private ArrayList<String> templateCatelogList;
	private ImageButton ibtnCurrentCard;
	private GridView gvList;
	private ImageView conImageTemplate;
	private MyRelativeLayout contentMain;
	private SharedPreferences settings;
	private TextView tvCopy; // Prints Copy
	private TextView tvBorderTitle; // Border Title
	private TextView tvCurrentCard; // Current Card
	private TextView tvCurrentCard2; // Current Card 2
	private RadioGroup rgSurface; // Printes Surface
	private PopupWindow popPhoto; // Photos Pop Up
	private RelativeLayout rlytMain; // Card Content Main Layout
	public ArrayList<String> filePath_array;
	/**
	 * Mask image names for the clicked template's catalog, rebuilt on each template click and
	 * indexed by grid position.
	 */
	public ArrayList<String> template_array;
	public float rateWidth;
	public float rateHeight;
	/**
	 * Maps a hole's layer index to the alert icon placed over it, so addAlertIcon can show or hide
	 * the right icon.
	 */
	private HashMap<Integer, ImageView> imgList;
	PrintProcess mPrintProcess;
	private ConsumerApplication conSumerApp;
	private ArrayList<PrintOrderInfo> photoPaths;
	private AssetsSaver assetsSaver;
	/**
	 * Every template loaded by ParseGreetingCardXml, across all catalogs, with catalog keys
	 * replaced by display strings.
	 */
	public LinkedList<PhotoLayout> layouts;
	public LinkedList<PhotoLayout> gcLayout;
	/**
	 * Per-template factor from print pixels to screen pixels, computed once per template by
	 * initLayoutWidthHeight.
	 */
	private HashMap<PhotoLayout, Float> layoutRates;
	private Handler mHandler;
	private ViewGroup vgIndicator;
	/**
	 * Templates of the selected catalog tab. Grid positions and indexInLayouts index into this
	 * list.
	 */
	private ArrayList<PhotoLayout> templateList;
	/**
	 * Position of the chosen template in templateList; -1 until a grid item is clicked.
	 */
	private int indexInLayouts = -1;
	/**
	 * Rotation applied to the current photo: the EXIF angle for camera photos, or 90 when a
	 * library photo's orientation differs from its hole's.
	 */
	private int degree = 0;
	private ArrayList<View> pageViews;
	/**
	 * Layer index of the hole the user tapped. -1 makes fitHoleImages walk holes in order instead
	 * of targeting one.
	 */
	private int index = -1;
	private PopupWindow popMenu;
	private SlidingLayout slMain;
	private View menu;
	private View content;
	private MyViewPagerAdapter mViewPageAdapter;
	private ImageView[] imageViews;
	/**
	 * Flipped on every touch callback of the card views, so they act only on alternate events.
	 */
	Boolean isClick = false;
	private ImageView ivAlert;
	/**
	 * Passed unchanged into the composite PrintOrder in handleImage.
	 */
	int surface = -1;
	private boolean isViewSlided = true;
	/**
	 * True until the first window focus runs initLayoutWidthHeight. A template click made earlier
	 * runs that method itself.
	 */
	private boolean isFirstTime = true;
	private int screenWidth;
	/**
	 * Replaced in initValues by the measured width of the left-menu button.
	 */
	private int menuPadding = 50;

	/**
	 * Shows a non-cancelable progress dialog, sets up the views and the message handler, then
	 * starts the template loader thread. The loader posts INIT_VIEW, which dismisses the dialog.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greetingcard_main);
		
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Must run before the handler exists because it binds rgSurface, tvCopy and the sliding
		// layout that later cases use.
		initValues();
		((BitmapDrawable) findViewById(R.id.menu).getBackground())
				.setTileModeY(TileMode.REPEAT);
		((BitmapDrawable) findViewById(R.id.menu).getBackground())
				.setTileModeX(TileMode.REPEAT);
		conSumerApp = ((ConsumerApplication) getApplication());
		// Created on the UI thread, so every case below runs there even when posted from the
		// loader or print threads.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Sent when seekPrintMate fails. It offers to turn on Wi-Fi and scan a QR code
				// through onDialogClick.
				case MSG_ERROR:
					progressDialog.dismiss();
					AlertDialog temdialoag = new AlertDialog.Builder(GCardMain.this)
							.setIcon(android.R.drawable.btn_star_big_on)
							.setTitle("Warning")
							.setMessage(R.string.wifi_warning)
							.setPositiveButton("Yes", onDialogClick)
							.setNegativeButton("No", onDialogClick).create();
					
					temdialoag.show();
					break;
				// Sent by the print button and by both PrintMateListener callbacks. Compositing
				// runs on a new thread to keep the UI responsive.
				case MSG_DISCOVERED:
					new Thread() {
						public void run() {
							handleImage();
						};
					}.start();
					break;
				case MSG_UPLOAD_SUCCESS:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();

					}
					break;
				// The loader's reply when it was started with isCreated false. It refreshes
				// cLayers from the chosen template.
				case MSG_CANCEL_PROGRESSDIALOG:
					cLayers = templateList.get(indexInLayouts)
							.getLayers().getLayers();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				// Builds the popups before binding the main views, then opens the template popup
				// over the content so a template is chosen first. If that popup is dismissed with
				// cLayers still null, its dismiss listener finishes the activity.
				case INIT_VIEW:
					initPopWindows();
					initMainView();
					if (slMain.getIsLeftMenuVisible()) {
						scrollToContent();
					}
					popMenu.showAtLocation((View) findViewById(R.id.content),
							Gravity.RIGHT, 0, 0);
					progressDialog.dismiss();
					break;
				// msg.obj is the clicked grid position. indexInLayouts was set to the same
				// position before this message was processed, because onItemClick returns before
				// the looper runs it.
				case MSG_TEMPLATE_ITEMCLICK:
					int position = (Integer) msg.obj;

					if (layouts.size() != 0) {
						boolean isContainsLayout = false;
						
						for (PhotoLayout gl : layouts) {
							if (templateList.get(position).getCatalog()
									.equals(gl.getCatalog())) {
								isContainsLayout = true;
								break;
							}
						}

						if (isContainsLayout) {
							// Window focus may not have arrived yet, so the layout rates are
							// computed here. initLayoutWidthHeight skips templates already present
							// in layoutRates, so the later focus call does not scale layers twice.
							if (isFirstTime) {
								initLayoutWidthHeight();
								
							}
							
							// Collects every mask image of every layout in the clicked catalog, in
							// layouts order. Indexing the result by grid position relies on one
							// mask per layout and on layouts listing the catalog in the same order
							// as templateList.
							template_array.clear();
							
							for (PhotoLayout gl : layouts) {
								if (templateList.get(position).getCatalog()
										.equals(gl.getCatalog())) {
									
									for (Layer glr : gl.getLayers().getLayers()) {
										if (glr.getType().equals(
												layerType.mask.name())) {
											template_array.add(glr.getImage());
										}
									}
								}
							}

							String path = AssetsSaver.getInstance().getFolder(0)
									+ template_array.get(position);
							
							// The cache is keyed by file path. On a miss the mask is decoded at
							// print size times the template's rate: a 1200x1800 template at rate
							// 0.5 gives a 600x900 bitmap, which is then cached.
							Bitmap tempBmp = BitmapCache.getInstance(GCardMain.this).getBitmapFromCache(path);
							SoftReference<Bitmap> sBgBmp = null;
							
							System.gc();
							
							if (tempBmp != null) {
								sBgBmp = new SoftReference<Bitmap>(tempBmp);
							} else {
								tempBmp = PrintsHelper.getInstance(GCardMain.this).createThumbnail(path,
									(int) ((templateList.get(position).getWidth()) * layoutRates.get(templateList.get(position))),
									(int) ((templateList.get(position).getHeight()) * layoutRates.get(templateList.get(position))));
								sBgBmp = new SoftReference<Bitmap>(tempBmp);
								
								BitmapCache.getInstance(GCardMain.this).addBitmapToCache(path,
										sBgBmp.get());
							}
							
							
							// Walks backwards so removals do not shift unvisited indices. It drops
							// placeholders, photos and alerts from the previous template and keeps
							// only the background view.
							for (int i = rlytMain.getChildCount() - 1; i >= 0; i--) {
								if (rlytMain.getChildAt(i) != conImageTemplate) {
									rlytMain.removeView(rlytMain.getChildAt(i));
								}
							}
							

							conImageTemplate.setImageBitmap(sBgBmp.get());
							cLayers = templateList.get(indexInLayouts)
									.getLayers().getLayers();
							// The current-card thumbnail is twice the settings button's width,
							// square.
							int currentCardWidth = Integer.parseInt(String.valueOf(findViewById(R.id.ibtnSetting).getWidth())) * 2;
							ibtnCurrentCard.setImageBitmap(PrintsHelper.getInstance(GCardMain.this).createThumbnail(
									AssetsSaver.getInstance().getFolder(0)
											+ templateList.get(position)
													.getThumbnail(), currentCardWidth, currentCardWidth));

							// Adds a placeholder over each hole. They are replaced one by one as
							// fitHoleImages fills the holes.
							addHoleThumb();

							// On later template switches, holes are refilled in order from photos
							// already in the print-order list.
							if (!isFirstTime) {
								index = -1;
								fitHoleImages(false, false);
							}

							popMenu.dismiss();
						}
					}

					break;
				// Queued ahead of MSG_TEMPLATE_ITEMCLICK on the same looper, so the dialog appears
				// before the slower template handling starts.
				case SHOW_LOADING:
					Log.e("SHOW", "SHOW DIALOG");
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
					break;
				}
			}
		};

		// An empty catalog name skips mask pre-caching. isCreated true makes the loader answer
		// with INIT_VIEW.
		new ParseGreetingCardXml("", true).start();

		imgList = new HashMap<Integer, ImageView>();
	}

	// Initialize the View
	private void initValues() {
		// The button is measured with UNSPECIFIED specs because layout has not happened yet. The
		// left menu then spans the screen minus that button's width.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		View ibtnLeftMenu = findViewById(R.id.ibtnLeftMenu);
		ibtnLeftMenu.measure(w, h);
		menuPadding = ibtnLeftMenu.getMeasuredWidth();
		screenWidth = wm.getDefaultDisplay().getWidth();
		content = findViewById(R.id.content);
		menu = findViewById(R.id.menu);
		slMain = (SlidingLayout) findViewById(R.id.slMain);
		slMain.setScrolledView(content);
		slMain.setScrollEnd(this);
		slMain.setLeftMenuWidth(screenWidth - menuPadding);
		settings = getSharedPreferences("default_settings",
				Context.MODE_PRIVATE);
		// Copies default to 1 when never saved. The same number is shown in the copy counter and
		// in the total label.
		Integer pringsCopy = settings.getInt("print_copies", 1);
		rgSurface = (RadioGroup) findViewById(R.id.rgSurface);
		tvCopy = (TextView) findViewById(R.id.tvCopy);
		tvCopy.setText(String.valueOf(pringsCopy));
		tvCurrentCard2 = (TextView) findViewById(R.id.tvCurrentCard2);
		tvCurrentCard2.setText(String.format(getResources().getString(R.string.total_prints_num), pringsCopy));
	}

	@Override
	public void onScrollToContent() {
		// With content visible, touches reach the card again. The total-prints label is refreshed
		// from the copy counter, which may have changed in the menu.
		contentMain.setInterceptTouch(false);
		tvCurrentCard2.setText(String.format(getResources().getString(R.string.total_prints_num),
				Integer.parseInt(tvCopy.getText().toString())));
	}

	@Override
	public void onScrollToLeftMenu() {
		// While the left menu is open, the content layout intercepts touches, and
		// holeLayerTouchEvent then declines them.
		contentMain.setInterceptTouch(true);
	}

	// Show Leftp Menu
	private void scrollToMenu() {
		slMain.scrolltoLeftMenu();
	}

	// Show Content
	private void scrollToContent() {
		slMain.scrollToContent();
	}

	// Use Byte Bit Decode Bitmap
	public Bitmap decodeSampledBitmapFromResourceMemOpt(
			InputStream inputStream, int reqWidth, int reqHeight) {

		// Reads the whole stream into a buffer that grows to (count + len) * 2 when full; the
		// first 1024-byte read grows it from 0 to 2048. inSampleSize stays 1, so the image is
		// decoded at full size. Any exception yields null, and the stream is left open for the
		// caller.
		byte[] byteArr = new byte[0];
		byte[] buffer = new byte[1024];
		int len = 0;
		int count = 0;

		try {
			while ((len = inputStream.read(buffer)) > -1) {

				if (len != 0) {
					if (count + len > byteArr.length) {

						byte[] newbuf = new byte[(count + len) * 2];
						System.arraycopy(byteArr, 0, newbuf, 0, count);
						byteArr = newbuf;
					}
					System.arraycopy(buffer, 0, byteArr, count, len);
					count += len;
				}
			}
			final Options options = new Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(byteArr, 0, count, options);
			options.inSampleSize = 1;

			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeByteArray(byteArr, 0, count, options);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Initial MainView
	private void initMainView() {
		// Lists are created lazily so a second call keeps existing contents.
		if (template_array == null) {
			template_array = new ArrayList<String>();
		}
		if (templateList == null) {
			templateList = new ArrayList<PhotoLayout>();
		}
		if (photoPaths == null) {
			photoPaths = new ArrayList<PrintOrderInfo>();
		}
		tvCurrentCard = (TextView) findViewById(R.id.tvCurrentCard);
		ibtnCurrentCard = (ImageButton) findViewById(R.id.ibtnCurrentCard);
		
		vgIndicator = (ViewGroup) findViewById(R.id.llytIndicator);
		contentMain = (MyRelativeLayout) findViewById(R.id.contentMain);
		pageViews = new ArrayList<View>();
		rlytMain = (RelativeLayout) findViewById(R.id.rlytGCMain);
		conImageTemplate = (ImageView) findViewById(R.id.imgCurrentTemplate);
		// Taps on the card area open the photo chooser for whichever hole contains the touch
		// point.
		rlytMain.setOnTouchListener(addHoleImageTouch);
		mViewPageAdapter = new MyViewPagerAdapter();
		
		
		// The settings button's width is read directly, which is 0 if it has not been laid out
		// yet.
		int currentCardWidth = findViewById(R.id.ibtnSetting).getWidth();
		LayoutParams rlp = (LayoutParams) ibtnCurrentCard.getLayoutParams();
		rlp.width = currentCardWidth;
		rlp.height = currentCardWidth;
		
		ibtnCurrentCard.setLayoutParams(rlp);
	}

	// Initialize the popupwindows
	private void initPopWindows() {

		/* PopUp Window for Layouts */
		final View view = LayoutInflater.from(this).inflate(
				R.layout.greetingcard_template_catelog, null);
		// Full-screen template popup. A background drawable plus outside-touchable and focusable
		// lets a touch outside or the back key dismiss it.
		popMenu = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);

		BitmapDrawable dw = new BitmapDrawable();
		popMenu.setBackgroundDrawable(dw);
		popMenu.setOutsideTouchable(true);
		popMenu.setFocusable(true);
		// Besides closing the dialog, dismissing the popup with no template chosen (cLayers null)
		// finishes the activity. onPause dismissal counts too.
		popMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (cLayers == null)
					finish();
			}
		});

		rgSurface = (RadioGroup) findViewById(R.id.rgSurface);

		/* For Choose Photos */
		final View cPhotoView = LayoutInflater.from(this).inflate(
				R.layout.greetingcard_choose_photo, null);
		popPhoto = new PopupWindow(cPhotoView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, false);
		popPhoto.setBackgroundDrawable(new BitmapDrawable());
		popPhoto.setOutsideTouchable(true);
		popPhoto.setFocusable(true);
		gvList = (GridView) view.findViewById(R.id.gcMenuList);
		tvBorderTitle = (TextView) view.findViewById(R.id.tvBorderName);
		tvBorderTitle.setText(getResources().getString(R.string.select_border));

		RadioGroup mCatelogTab = (RadioGroup) view
				.findViewById(R.id.rgpTemplateCatelog);
		// One radio tab per catalog display string, each with a 15 dp right margin converted
		// through screen density.
		for (String st : templateCatelogList) {

			RadioButton catelogTab = (RadioButton) View.inflate(this,
					R.layout.greetingcard_template_tab, null);
			catelogTab.setText(st);

			RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl.setMargins(0, 0, (int) (15 * getResources()
					.getDisplayMetrics().density), 0);

			mCatelogTab.addView(catelogTab, rl);

			catelogTab.setOnClickListener(onCatelogTabClick);
		}

		// Checks the first tab and fills the grid with its layouts. templateList is appended to,
		// not cleared, so this expects to run once.
		if (mCatelogTab != null && mCatelogTab.getChildCount() > 0) {
			((RadioButton) mCatelogTab.getChildAt(0)).setChecked(true);

			if (templateList == null) {
				templateList = new ArrayList<PhotoLayout>();

			}
			for (PhotoLayout lay : layouts) {
				if (templateCatelogList.get(0).equals(lay.getCatalog())) {
					templateList.add(lay);
				}
			}

			GCardTemplateAdapter gcListAdapter = new GCardTemplateAdapter(
					GCardMain.this, templateList);

			gvList.setAdapter(gcListAdapter);
			gcListAdapter.notifyDataSetChanged();

			gvList.setOnItemClickListener(templateItemClick);
		}
	}

	/**
	 * Choose Border Catelog Listener
	 */
	private View.OnClickListener onCatelogTabClick = new View.OnClickListener() {
		// Rebuilds templateList from the layouts whose catalog equals the tapped tab's text, the
		// same display strings the loader stored, then gives the grid a fresh adapter.
		public void onClick(View v) {
			if (gvList != null) {
				if (templateList == null) {
					templateList = new ArrayList<PhotoLayout>();
				}
				templateList.clear();
				for (PhotoLayout lay : layouts) {
					if (((RadioButton) v).getText().toString()
							.equals(lay.getCatalog())) {
						templateList.add(lay);
					}
				}
				((RadioButton) v).setChecked(true);
				GCardTemplateAdapter gcListAdapter = new GCardTemplateAdapter(
						GCardMain.this, templateList);
				gvList.setAdapter(gcListAdapter);
				gcListAdapter.notifyDataSetChanged();
				gvList.setOnItemClickListener(templateItemClick);
			}
		}
	};

	/**
	 * Only records the position and queues messages. The template itself is applied later by the
	 * MSG_TEMPLATE_ITEMCLICK case on the UI looper.
	 */
	private OnItemClickListener templateItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mHandler.sendEmptyMessage(SHOW_LOADING);
			final Message msg = new Message();
			msg.obj = position;
			msg.what = MSG_TEMPLATE_ITEMCLICK;
			mHandler.sendMessage(msg);
			indexInLayouts = position;
			tvBorderTitle.setText(getResources().getString(
					R.string.change_border));

		}
	};

	/**
	 * The positive button enables Wi-Fi and opens the QR scanner, whose result arrives in
	 * onActivityResult under SCAN_QR. Any other button only closes the dialog.
	 */
	private DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				WifiManager wifiMS = (WifiManager) getSystemService(WIFI_SERVICE);
				// 打开wifi
				wifiMS.setWifiEnabled(true);

				Intent iUDP = new Intent(GCardMain.this, Barcodescan.class);
				startActivityForResult(iUDP, SCAN_QR);
				break;

			default:

				break;
			}
		}

	};

	/**
	 * Hole Layer Touch Event
	 */
	private View.OnTouchListener holeLayerTouchEvent = new View.OnTouchListener() {
		// Touch handler for a filled hole. Returning false lets the view's own touch handling run,
		// which is how holeLayerClickEvent fires.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// When the content layout would intercept (left menu open), the event is declined.
			if (contentMain.onInterceptTouchEvent(event)) {
				return false;
			}
			
			// A press within twice the alert icon's size from the hole's top-left corner shows the
			// low-definition dialog. It closes itself after 3000 ms.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& ivAlert != null && ivAlert.getVisibility() == View.VISIBLE
					&& event.getX() < ivAlert.getWidth() * 2
					&& event.getY() < ivAlert.getHeight() * 2) {
				final Dialog ad = new Dialog(GCardMain.this,
						R.style.low_definition_dialog);
				ad.setContentView(View.inflate(GCardMain.this,
						R.layout.low_definition_dialog, null));
				ad.show();

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ad.dismiss();
					}
				}, 3000);

				return true;
			}
			((GCardImageView) v).handleTouchEvent(event);
			Boolean rel = true;
			// After GCardImageView handles the gesture, its mark flag decides whether the event
			// also goes on to click handling.
			if (((GCardImageView) v).mark) {
				rel = false;
			}
			return rel;
		}
	};

	/**
	 * Hole Layer Click Listener
	 */
	private View.OnClickListener holeLayerClickEvent = new View.OnClickListener() {
		// Toggles the photo chooser. The hole's tag, its layer index, becomes the target for the
		// next fitHoleImages call.
		@Override
		public void onClick(View v) {

			if (!popPhoto.isShowing()) {
				popPhoto.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				index = Integer.parseInt(v.getTag().toString());
			} else {
				popPhoto.dismiss();
			}
		}
	};

	/**
	 * Card Content Touch: show the photo chooser for the touched hole
	 */
	private View.OnTouchListener addHoleImageTouch = new View.OnTouchListener() {
		// Hit-tests touches on the card container against hole layers. Requesting no interception
		// stops parents such as the sliding layout from taking the gesture.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float ex = event.getX();
			float ey = event.getY();
			v.getParent().requestDisallowInterceptTouchEvent(true);
			if (isClick) {
				isClick = false;
			} else {
				isClick = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Layer maskLayer = getCurrentMaskLayer();
					// Layer x values are relative to the mask, which is centred horizontally, so
					// half the spare width is added.
					int xOffset = (v.getWidth() - maskLayer.getWidth()) / 2;
					for (int i = 0; i < cLayers.size(); i++) {
						if (cLayers.get(i).getType()
								.equals(layerType.hole.name())
								&& ex > cLayers.get(i).getX() + xOffset) {
							int x = cLayers.get(i).getX() + xOffset;
							if (ex < cLayers.get(i).getWidth() + x) {
								// Layer coordinates are relative to the centered template
								float top = cLayers.get(i).getY()
										+ v.getHeight() / 2;
								float halfLayoutHeight = templateList.get(
										indexInLayouts).getHeight() / 2;
								if (ey > top
										- layoutRates.get(templateList
												.get(indexInLayouts))
										* halfLayoutHeight) {
									int height = cLayers.get(i).getHeight();
									float bottom = cLayers.get(i).getY()
											+ height + v.getHeight() / 2;
									float halfHeight = templateList.get(
											indexInLayouts).getHeight() / 2;
									if (ey < bottom
											- layoutRates.get(templateList
													.get(indexInLayouts))
											* halfHeight) {
										// The break leaves only the layer loop. The touch is
										// consumed whether or not a hole was hit.
										index = i;
										if (!popPhoto.isShowing()) {
											popPhoto.showAtLocation(v,
													Gravity.BOTTOM, 0, 0);
										} else {
											popPhoto.dismiss();
										}
										break;
									}
								}
							}
						}
					}
					break;
				}
			}
			return true;
		}
	};

	/**
	 * Dispatches the screen's buttons by id.
	 */
	public void imageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnCancel:

			if (popPhoto.isShowing()) {
				popPhoto.dismiss();
			}
			break;
		case R.id.ibtnHome:
			// Clears the application's greeting-card flag before leaving, as onBackPressed does.
			conSumerApp.setIsGreetingCard(false);
			finish();
			break;
		case R.id.ibtnSetting:
			Intent iSettings = new Intent(GCardMain.this, Setting.class);
			startActivity(iSettings);
			break;
		// Toggles the template popup, first sliding the content back into view if the left menu is
		// open.
		case R.id.ibtnCurrentCard:
			if (popMenu.isShowing()) {
				popMenu.dismiss();
			} else {
				if (slMain.getIsLeftMenuVisible()) {
					scrollToContent();

				}
				popMenu.setAnimationStyle(R.style.PopupAnimation);
				popMenu.showAtLocation((View) findViewById(R.id.content),
						Gravity.RIGHT, 0, 0);
			}
			break;
		case R.id.ibtnLeftMenu:
			if (slMain.getIsLeftMenuVisible()) {
				scrollToContent();
			} else {
				scrollToMenu();
			}
			break;
		// Shows progress, then MSG_DISCOVERED starts handleImage on a worker thread.
		case R.id.ibtnPrint:
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			mHandler.sendEmptyMessage(MSG_DISCOVERED);
			break;
		case R.id.ibtnTakeCamera: // From Camera
			if (popPhoto.isShowing()) {
				popPhoto.dismiss();
			}
			PackageManager pm = getPackageManager();
			if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				Toast.makeText(this, R.string.no_camera_found,
						Toast.LENGTH_LONG).show();
			} else {
				// The previous path is kept so a cancelled capture can restore it. The camera
				// writes to a new DCIM/Camera file named by the current time in milliseconds,
				// passed as EXTRA_OUTPUT.
				originalPhotoPath = photoPath;
				photoPath = Environment.getExternalStorageDirectory()
						+ "/DCIM/Camera/" + System.currentTimeMillis() + ".jpg";
				final File fl = new File(photoPath);
				if (!fl.exists()) {
					fl.getParentFile().mkdirs();
				}
				Uri uri = Uri.fromFile(fl);
				Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				iCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(iCamera, TAKE_CAMERA);
			}
			break;
		case R.id.ibtnChooseLibrary: // From Choose
			// Sets the greeting-card flag before FolderList opens. onActivityResult then checks
			// the app's GC-cancel flag rather than the result code.
			conSumerApp.setIsGreetingCard(true);
			Intent iFolderList = new Intent(GCardMain.this, FolderList.class);
			startActivityForResult(iFolderList, TAKE_LIBRARY);
			break;
		case R.id.ibtnClose:
			if (popMenu.isShowing()) {
				popMenu.dismiss();

			}
			break;
		// The counter is kept between 1 and 99 by the two buttons.
		case R.id.ibtnDown:// REDUCE Printes Copy
			String cContent = tvCopy.getText().toString();
			if (!cContent.equals("1")) {
				tvCopy.setText(String.valueOf(Integer.parseInt(cContent) - 1));
			}
			break;
		case R.id.ibtnUp:// Plus Printes Copy
			int printsCopy = Integer.parseInt((String) tvCopy.getText());
			if (printsCopy != 99) {
				tvCopy.setText(String.valueOf(printsCopy + 1));
			}
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// super already finishes the activity. The flag is cleared as on the home button.
		super.onBackPressed();
		conSumerApp.setIsGreetingCard(false);
		finish();
	}

	/**
	 * Caculate Card Width and Height
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// First focus gain is the first point at which rlytMain has real dimensions, so layer
		// scaling happens then.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !isViewSlided) {
			isViewSlided = true;
		}
		if (isFirstTime) {
			if (hasFocus) {
				isFirstTime = false;
				initLayoutWidthHeight();
			}
		}
	}

	/**
	 * Get Menu Item Click Set Menu Adapter
	 * */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		// Pairs names and images by index, so imageResourceArray must be at least as long as
		// menuNameArray.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.greetingcard_menu_item, new String[] { "itemImage",
						"itemText" }, new int[] { R.id.gcMenuitem_image,
						R.id.gcMenuitem_text });
		return simperAdapter;

	}

	/**
	 * Get callback from Activity Return Photo Path
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results of the QR scanner, the folder list and the camera.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCAN_QR) {
			if (resultCode == RESULT_OK) {
				String qrStr = data.getStringExtra("RESULT");
				// The first two lines of the scanned text are passed to WifiHelper.Connect with
				// the WPA cipher. A one-line code throws ArrayIndexOutOfBoundsException, which the
				// outer catch turns into the failure toast.
				String[] pakage = qrStr.split("\n");
				if (pakage == null || pakage.length == 0) {
					return;
				}
				try {
					boolean isOK = WifiHelper.getInstance(GCardMain.this)
							.Connect(pakage[0], pakage[1],
									WifiHelper.WifiCipherType.WIFICIPHER_WPA);
					if (isOK) {
						try {
							// Waits 50 × 100 ms, five seconds in all, on the UI thread before
							// searching for a printer.
							for (int i = 0; i < 50; i++) // 最多5秒
							{
								Thread.sleep(100);
							}
							// This activity is the listener. Discovery and error callbacks both
							// lead to handleImage; an IOException here shows the Wi-Fi warning
							// instead.
							PrintMateHelper.getInstance().seekPrintMate(
									GCardMain.this);
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_ERROR);
						}
					} else {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.connect_network_failed),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(this, getResources().getString(R.string.connect_network_failed), Toast.LENGTH_LONG).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(
						this,
						getResources().getString(R.string.cancel_qrcode),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == TAKE_LIBRARY && !conSumerApp.getIsGCCancelChoose()) {
			fitHoleImages(true, false);
			conSumerApp.setIsGCCancelChoose(true);
		} else if (resultCode == RESULT_OK && requestCode == TAKE_CAMERA) {
			fitHoleImages(false, true);
		} else if (originalPhotoPath != null) {
			photoPath = originalPhotoPath;

		}
	}

	/**
	 * Shows the alert icon when the photo, measured against the hole it fills, would print below
	 * the size's pixel minimum. Photo, hole and template are each normalised so width is the
	 * shorter side.
	 */
	private void addAlertIcon(View v) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(((GCardImageView) v).getImagePath(), opts);
		int outWidth = opts.outWidth;
		int outHeight = opts.outHeight;
		boolean isAddedAlert = false;
		String size = templateList.get(indexInLayouts)
				.getSize();

		float r = 0f;
		float photoWidth;
		float photoHeight;

		if (opts.outWidth < opts.outHeight) {
			photoWidth = opts.outWidth;
			photoHeight = opts.outHeight;
		} else {
			photoWidth = opts.outHeight;
			photoHeight = opts.outWidth;
		}

		float holeWidth;
		float holeHeight;

		if (((GCardImageView) v).getBitmapWidth() < ((GCardImageView) v)
				.getBitmapHeight()) {
			holeWidth = ((GCardImageView) v).getBitmapWidth();
			holeHeight = ((GCardImageView) v).getBitmapHeight();
		} else {
			holeWidth = ((GCardImageView) v).getBitmapHeight();
			holeHeight = ((GCardImageView) v).getBitmapWidth();
		}

		float layerWidth;
		float layerHeight;
		float lRate = layoutRates.get(templateList.get(indexInLayouts));
		if (templateList.get(indexInLayouts).getWidth() > templateList
				.get(indexInLayouts).getHeight()) {
			layerHeight = templateList.get(indexInLayouts).getWidth()
					* lRate;
			layerWidth = templateList.get(indexInLayouts).getHeight()
					* lRate;
		} else {
			layerWidth = templateList.get(indexInLayouts).getWidth()
					* lRate;
			layerHeight = templateList.get(indexInLayouts).getHeight()
					* lRate;
		}

		// r is the larger of the hole-to-template ratios, so dividing the photo by r gives its
		// size at print scale.
		if (holeWidth / layerWidth > holeHeight
				/ layerHeight) {
			r = holeWidth / layerWidth;
		} else {
			r = holeHeight / layerHeight;
		}

		float longOne;
		float shortOne;

		// Worked case: template 1200x1800 at rate 0.5 gives 600x900; hole 300x450 gives r 0.5; a
		// 1000x1500 photo becomes 2000x3000. That meets the 4x6 minimum of 1200x1800, so no alert.
		// Sizes other than the three never alert.
		if (photoHeight > photoWidth) {
			longOne = photoHeight / r;
			shortOne = photoWidth / r;
		} else {
			shortOne = photoHeight / r;
			longOne = photoWidth / r;
		}
		
		Log.e("LONGSHORT", longOne + ":" + shortOne);
		
		if (size.equals(sizeId.size_id_4x6.name())) {
			if (longOne < 1800 || shortOne < 1200) {
				isAddedAlert = true;
			}
		} else if (size.equals(sizeId.size_id_5x7.name())) {
			if (longOne < 2100 || shortOne < 1500) {
				isAddedAlert = true;
			}
		} else if (size.equals(sizeId.size_id_6x8.name())) {
			if (longOne < 2400 || shortOne < 1800) {
				isAddedAlert = true;
			}
		}
		

		// The hole's tag is a boxed Integer, matching the keys fitHoleImages stored.
		ImageView holeAlert = imgList.get(v.getTag());
		// ivAlert tracks the icon of the tapped hole so holeLayerTouchEvent can test presses
		// against it.
		if (index != -1) {
			ivAlert = holeAlert;
		}

		if (isAddedAlert) {
			holeAlert.setVisibility(View.VISIBLE);
		} else {
			holeAlert.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 剪裁照片并填充至模板中的视图
	 * 
	 * @param isSelectedByTouching
	 *            是否通过点击孔或点击Thumbnail选择的图片
	 * @param isFromCamera
	 *            是否通过拍照选择图片
	 */
	@SuppressLint("SimpleDateFormat")
	private void fitHoleImages(boolean isSelectedByTouching, boolean isFromCamera) {
		// Scale and rotation are recomputed on every call.
		degree = 0;
		
		if (isFromCamera) { // Get Photos From Camera
			// Takes the newest MediaStore image by DATE_ADDED. If its file was modified in the
			// current second, it is used instead and the file the camera was told to write is
			// deleted. Otherwise that file is handed to the media scanner.
			String[] str = { Media._ID, Media.DATA, Media.MIME_TYPE,
					Media.DATE_ADDED, Media.BUCKET_ID };
			Cursor cur = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, str, null,
					null, Media.DATE_ADDED);
			if (cur == null) {
				return;
			}
			cur.moveToLast();
			String path = cur.getString(cur
					.getColumnIndexOrThrow(Media.DATA));
			SimpleDateFormat sdf = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss");
			String dateTime = sdf.format(new File(path).lastModified());
			String nowTime = sdf.format(Calendar.getInstance().getTime());
			if (!dateTime.equals(nowTime)) {
				new MediaScannerClient(getBaseContext(), photoPath,
						"image/png");
			} else {
				new File(photoPath).delete();
				photoPath = path;
			}

			// printer's rotation
			try {
				// Camera photos take their rotation from EXIF orientation; any other orientation
				// leaves degree at 0.
				ExifInterface exifInterface = new ExifInterface(photoPath);
				int orientation = exifInterface
						.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			Log.e("DEGREE", degree + "");

		}

		// no counts hole layers seen (from 0), layerNo counts all layers, and cIndex is the layer
		// that receives the photo.
		int no = -1;
		int cIndex = -1;
		int layerNo = -1;

		// With a tapped hole, every photo in this call targets that layer. Otherwise cIndex
		// follows the current hole.
		if (index != -1) {
			cIndex = index;
		}
		
		if (cLayers == null) {
			cLayers = templateList.get(indexInLayouts).getLayers()
					.getLayers();
		}
		for (Layer layer : cLayers) {
			layerNo++;
			if (layer.getType().equals(layerType.hole.name())) {
				no++;
				
				if (index == -1) {
					cIndex = layerNo;
				}
				// A camera photo fills one hole; the loop stops at the second hole.
				if (isFromCamera) {
					if (no > 0) {
						break;
					}
				} else {
					// A library photo chosen by tapping fills one hole. Otherwise hole number no
					// takes order size − no − 1: with three orders, hole 0 gets order 2 and hole 2
					// gets order 0. Filling stops once holes outnumber orders.
					if (isSelectedByTouching && no > 0) {
						break;
					}
					if (conSumerApp.getPrintOrderInfos() != null
							&& conSumerApp.getPrintOrderInfos().size() > 0
							&& no < conSumerApp.getPrintOrderInfos().size()) {
						photoPath = conSumerApp
								.getPrintOrder(
										conSumerApp.getPrintOrderInfos().size()
												- no - 1).path;
						if (!isSelectedByTouching) {
							ivAlert = null;
						}
					} else {
						break;
					}
				}

				if (photoPath == null || "".equals(photoPath)) {
					break;
				}

				// Bounds-only decode: reads dimensions without allocating pixels.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoPath, opts);
				int photoWidth = opts.outWidth;
				int photoHeight = opts.outHeight;

				int holeWidth = cLayers.get(cIndex).getWidth();
				int holeHeight = cLayers.get(cIndex).getHeight();
				
				if (!isFromCamera) {
					degree = 0;
				}
				// Library photos are turned 90 degrees when one of photo and hole is portrait and
				// the other landscape.
				if ((photoHeight > photoWidth && holeHeight < holeWidth && !isFromCamera)
						|| (photoHeight < photoWidth && holeHeight > holeWidth && !isFromCamera)) {
					degree += 90;
				}

				if (isFromCamera || degree > 0) {
					// Dimensions are swapped for quarter turns so the aspect comparison below uses
					// the displayed orientation.
					if (degree == 90 || degree == 270) {
						int tempTh = photoHeight;
						photoHeight = photoWidth;
						photoWidth = tempTh;
					}
					Log.e("WIDTH&HEIGHT", photoHeight + ":" + photoWidth);
				}

				// Grows the hole box to the photo's aspect so the photo covers the hole. A 400x300
				// hole and a 4000x2000 photo give 0.5 < 0.75, so the width becomes 300 × 4000 /
				// 2000 = 600. The zero checks prevent division by zero.
				if (holeWidth != 0 && photoWidth != 0 && ((float) (photoHeight) / photoWidth > (float) holeHeight
						/ holeWidth)) {

					holeHeight = holeWidth * photoHeight / photoWidth;
				} else if (photoHeight != 0) {

					holeWidth = holeHeight * photoWidth / photoHeight;
				}
				
				// Decodes at twice the target size, then rotates and scales to the exact box. A
				// null bitmap at either stage ends the loop.
				SoftReference<Bitmap> sbmap = new SoftReference<Bitmap>(PrintsHelper
						.getInstance(this).createThumbnail(photoPath,
								holeWidth * 2, holeHeight * 2));
				
				if (sbmap.get() != null) {
					if (isFromCamera || degree > 0) {
						Matrix m = new Matrix();
						m.reset();
						m.postRotate(degree);
						
						sbmap = new SoftReference<Bitmap>(Bitmap
								.createBitmap(sbmap.get(), 0, 0, sbmap.get().getWidth(), sbmap.get()
										.getHeight(), m, false));
					}
					SoftReference<Bitmap> sbitmap = new SoftReference<Bitmap>(Bitmap
							.createScaledBitmap(sbmap.get(), holeWidth,
									holeHeight, false));
					
					if (sbitmap.get() != null) {
						System.gc();
						if (popPhoto != null && popPhoto.isShowing()) {
							popPhoto.dismiss();
						}
						// Walks backwards so removals keep indices valid. It removes the previous
						// photo of the tapped hole and the placeholder or alert tagged with
						// cIndex, and takes the untagged background out so it can be re-added on
						// top.
						for (int i = rlytMain.getChildCount() - 1; i >= 0; i--) {
							View cView = rlytMain.getChildAt(i);
							if (cView instanceof GCardImageView) {
								if ((Integer) cView.getTag() == index) {
									rlytMain.removeViewAt(i);
								}
							} else if (cView instanceof ImageView
									&& cView.getTag() == null) {
								conImageTemplate = (ImageView) cView;
								if (rlytMain.getChildCount() > 0) {
									rlytMain.removeViewAt(i);
								}

							} else {
								if (cIndex == (Integer) cView.getTag()) {
									if (rlytMain.getChildCount() > 0) {
										if (cView instanceof ImageView) {
											rlytMain.removeViewAt(i);
										} else if (cView instanceof RelativeLayout) {
											rlytMain.removeViewAt(i);
										}
									}
								}
							}
						}
						
						// The tag is the layer index, which later hit tests, removals and imgList
						// lookups rely on.
						GCardImageView gcIv = new GCardImageView(GCardMain.this);
						gcIv.setImageBitmap(sbitmap.get());
						gcIv.setTag(cIndex);
						gcIv.setImagePath(photoPath);
						gcIv.optionSize = opts.inSampleSize;
						// 置孔位的坐标
						RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
								cLayers.get(cIndex).getWidth(), cLayers
										.get(cIndex).getHeight());
						// -1 is RelativeLayout.TRUE. The margins add half the space the mask
						// leaves around it: a 1080-wide container and a 900-wide mask add 90 to
						// the layer's x.
						lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
						lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
						Layer maskLayer = getCurrentMaskLayer();
						lp1.leftMargin = cLayers.get(cIndex).getX()
								+ (rlytMain.getWidth() - maskLayer
										.getWidth()) / 2;
						lp1.topMargin = cLayers.get(cIndex).getY()
								+ (rlytMain.getHeight() - maskLayer
										.getHeight()) / 2;
						rlytMain.addView(gcIv, lp1);
						gcIv.setOnTouchListener(holeLayerTouchEvent);
						gcIv.setOnClickListener(holeLayerClickEvent);

						// The resolution check waits until the view has drawn, when its bitmap
						// size is known.
						gcIv.setOnFinishDraw(new GCIVFinishDraw() {

							@Override
							public boolean onFinishDraw(View v) {
								addAlertIcon(v);

								return true;
							}
						});

						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						// Re-added last, full size, so the mask frame draws above the hole photos.
						rlytMain.addView(conImageTemplate, rlp);

						// The alert icon sits 5 px inside the hole's top-left corner and is
						// registered under the layer index. addAlertIcon decides its visibility.
						ivAlert = new ImageView(this);
						LayoutParams rlpIv = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						ivAlert.setBackgroundResource(R.drawable.alert);
						ivAlert.setTag(cIndex);
						rlpIv.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
						rlpIv.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
						rlpIv.leftMargin = cLayers.get(cIndex).getX()
								+ (rlytMain.getWidth() - maskLayer
										.getWidth()) / 2 + 5;
						rlpIv.topMargin = cLayers.get(cIndex).getY()
								+ (rlytMain.getHeight() - maskLayer
										.getHeight()) / 2 + 5;

						rlytMain.addView(ivAlert, rlpIv);
						imgList.put(cIndex, ivAlert);

						System.gc();

						// Records the camera photo in the application's print orders, replacing
						// the entry at no if it exists or appending otherwise.
						if (isFromCamera) {
							if (conSumerApp.getPrintOrderInfos().size() > no) {
								PrintOrder po = conSumerApp.getPrintOrder(no);
								po.setPath(photoPath);
								conSumerApp.setPrintOrder(no, po);
							} else {
								conSumerApp
										.addPrintOrderInfo(new PrintOrderInfo(
												new PrintOrder(photoPath)));
							}
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Add Initialize Hole Thumbnail
	 */
	private void addHoleThumb() {

		// Each placeholder is 20 px larger than its hole and tagged with the layer's index, so
		// fitHoleImages can find and remove it. indexOf returns the first equal layer.
		if (rlytMain != null && cLayers != null) {
			for (Layer l : cLayers) {
				if (l.getType().equals(layerType.hole.name())) {
					RelativeLayout rlHoleThumb = new RelativeLayout(this);
					LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
					ImageView img = new ImageView(this);
					img.setBackgroundResource(R.drawable.default_thumb);
					rlHoleThumb.addView(img, lp);
					rlHoleThumb.setTag(cLayers.indexOf(l));
					// 置孔位的坐标
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
							l.getWidth() + 20, l.getHeight() + 20);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
					Layer maskLayer = getCurrentMaskLayer();
					lp1.leftMargin = l.getX()
							+ (rlytMain.getWidth() - maskLayer.getWidth()) / 2;
					lp1.topMargin = l.getY()
							+ (rlytMain.getHeight() - maskLayer.getHeight()) / 2;
					rlytMain.addView(rlHoleThumb, lp1);
				}
			}
		}
	}

	/**
	 * Get Current Click Mask Layer
	 * 
	 * @return Mask Layer
	 */
	public Layer getCurrentMaskLayer() {
		// Returns the first mask layer, or null if there is none. Callers read its size directly,
		// so templates are expected to contain a mask.
		Layer layer = null;
		for (Layer l : cLayers) {
			if (l.getType().equals(layerType.mask.name())) {
				layer = l;
				break;
			}
		}
		return layer;
	}

	/**
	 * Writes a JPEG at quality 100 into the app's temp folder, named by the current milliseconds.
	 * Returns null when the bitmap is null, storage is not mounted or the file cannot be opened.
	 */
	public String save(Bitmap bmp) {
		String picPath = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (bmp == null) {
				return null;
			}
			String p = ((ConsumerApplication) getApplication()).getTmpFolder();
			picPath = p + "/" + System.currentTimeMillis() + ".jpeg";
			final File fl = new File(picPath);
			if (!fl.exists()) {
				fl.getParentFile().mkdirs();
				try {
					fl.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				FileOutputStream fou = new FileOutputStream(fl);
				bmp.compress(CompressFormat.JPEG, 100, fou);
				try {
					fou.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
		return picPath;
	}

	/***
	 * Scan MediaScanner
	 * 
	 */
	public class MediaScannerClient implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private String mPath;
		private String mMimeType;
		private MediaScannerConnection mConnection;

		/**
		 * Connects at once. Scanning starts in onMediaScannerConnected and the connection closes
		 * in onScanCompleted, so the object lives only as long as the callbacks hold it.
		 */
		public MediaScannerClient(Context ctx, String path, String mimeType) {
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(ctx, this);
			mConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, mMimeType);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mConnection.disconnect();
		}

	}

	/**
	 * Slide at First View
	 * 
	 */
	class MyViewPageChangeListener implements
			android.support.v4.view.ViewPager.OnPageChangeListener {

		/**
		 * Set by onPageSelected when a different page becomes current. The next settled scroll
		 * refills the holes from print orders once, then clears it.
		 */
		private boolean isFinishLoaded = false;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			Log.e("LCK", position + ":" + positionOffset + ":"
					+ positionOffsetPixels);
			// Both offsets are non-negative, so a zero sum means the pager has settled exactly on
			// a page.
			if (positionOffsetPixels + positionOffset == 0) {
				boolean isDefaultThumb = true;
				if (isFinishLoaded) {
					if (conSumerApp.getPrintOrderInfos().size() > 0) {
						index = -1;
						fitHoleImages(false, false);
						isDefaultThumb = false;
					}
					isFinishLoaded = false;
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (imageViews == null || imageViews.length == 0) {
				return;
			}
			for (int i = 0; i < imageViews.length; i++) {

			}
			// Finds the untagged background view of the selected page, wrapping the position by
			// the page count.
			for (int i = 0; i < ((RelativeLayout) pageViews.get(
					position % pageViews.size()))
					.getChildCount(); i++) {
				View cv = ((RelativeLayout) pageViews.get(position % pageViews.size())).getChildAt(i);
				if (cv instanceof ImageView && cv.getTag() == null) {
					conImageTemplate = (ImageView) cv;
					break;
				}
			}

			// Evaluated before rlytMain is reassigned, so it is true only when the page actually
			// changed.
			isFinishLoaded = (rlytMain != pageViews
					.get(position));

			// Drops photo views from the page being left before the new page becomes rlytMain.
			if (rlytMain != null) {
				for (int i = 0; i < rlytMain.getChildCount(); i++) {
					if (rlytMain.getChildAt(i) instanceof GCardImageView) {
						rlytMain.removeViewAt(i);

					}
				}
			}

			rlytMain = (RelativeLayout) pageViews.get(position);

			int currentCardWidth = Integer.parseInt(String.valueOf(findViewById(R.id.ibtnSetting).getWidth()));
			
			ibtnCurrentCard.setImageBitmap(PrintsHelper.getInstance(GCardMain.this).createThumbnail(
					AssetsSaver.getInstance().getFolder(0)
							+ templateList.get(position)
									.getThumbnail(), currentCardWidth, currentCardWidth));

			LayoutParams rlp = (LayoutParams) ibtnCurrentCard.getLayoutParams();
			rlp.width = currentCardWidth;
			rlp.height = currentCardWidth;
			ibtnCurrentCard.setLayoutParams(rlp);
		}
	}

	/**
	 * Init First View Adapter
	 * 
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		
		/**
		 * Holds the page background bitmap most recently loaded or created.
		 */
		private SoftReference<Bitmap> bmps = null;

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page instead of reusing old
			// ones.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}

		@Override
		public Object instantiateItem(View container, int position) {
			Log.d("LCK_instantiate", ":" + position);

			if (pageViews.size() == 0) {
				return null;
			}

			// Each page is a RelativeLayout holding the template background. conImageTemplate is
			// replaced by each new page's image view.
			RelativeLayout itemContent = new RelativeLayout(GCardMain.this);
			conImageTemplate = new ImageView(GCardMain.this);
			String path = new File(AssetsSaver.getInstance().getFolder(0)
					+ template_array.get(position
							% pageViews.size())).getAbsolutePath();
			
			bmps = new SoftReference<Bitmap>(BitmapCache.getInstance(GCardMain.this).getBitmapFromCache(path));
			if (bmps.get() != null) {
				conImageTemplate.setImageBitmap(bmps.get());
			} else {
				// On a cache miss, the background is decoded at screen size and cached under its
				// absolute path.
				bmps = new SoftReference<Bitmap>(PrintsHelper.getInstance(GCardMain.this).createThumbnail(path,
						getResources().getDisplayMetrics().widthPixels,
						getResources().getDisplayMetrics().heightPixels));
				
				conImageTemplate.setImageBitmap(bmps.get());
				
				BitmapCache.getInstance(GCardMain.this).addBitmapToCache(path, bmps.get());
		
			}
			
			ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			itemContent.addView(conImageTemplate, rlp);
			// A failure to attach the page is ignored, and the page is still returned.
			try {
				((ViewPager) container).addView(itemContent, 0);
			} catch (Exception e) {
			}
			// Stores the built page in place of whatever pageViews held at that slot.
			pageViews.set(position
					% pageViews.size(), itemContent);
			View itemView = pageViews.get(position
					% pageViews.size());
			// Makes the touched page the current card and hit-tests its holes. Unlike
			// addHoleImageTouch, layer coordinates are compared without any centring offset.
			itemView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float ex = event.getX();
					float ey = event.getY();
					rlytMain = (RelativeLayout) v;
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if (isClick) {
						isClick = false;
					} else {
						isClick = true;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Layer maskLayer = getCurrentMaskLayer();
							for (int i = 0; i < cLayers.size(); i++) {
								if (cLayers.get(i).getType()
										.equals(layerType.hole.name())) {
									if (ex > cLayers.get(i).getX()) {
										int x = cLayers.get(i).getX();
										if (ex < cLayers.get(i).getWidth() + x) {
											if (ey > cLayers.get(i).getY()) {
												int height = cLayers.get(i)
														.getHeight();
												if (ey < cLayers.get(i).getY()
														+ height) {
													index = i;
													if (!popPhoto.isShowing()) {
														popPhoto.showAtLocation(
																v,
																Gravity.BOTTOM,
																0, 0);
													} else {
														popPhoto.dismiss();
													}
													break;
												}
											}
										}
									}
								}
							}
							break;
						}
					}

					return true;
				}
			});
			System.gc();
			return itemView;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.greeting_card_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from ever showing, even though
		// onCreateOptionsMenu inflates it.
		return false;
	}

	/**
	 * Caculate Template Width and Height
	 */
	protected void initLayoutWidthHeight() {
		// The available area is the card container minus the page indicator. Each template is
		// fitted into it by its print aspect, and all its layers are scaled in place.
		LinearLayout llytIndicator = (LinearLayout) findViewById(R.id.llytIndicator);
		if (rlytMain != null) {
			float w = rlytMain.getWidth();
			float h = rlytMain.getHeight() - llytIndicator.getHeight();
			float hwRate = 0;
			int bgHeight = 0;
			for (PhotoLayout layout : layouts) {

				if (layoutRates == null) {
					layoutRates = new HashMap<PhotoLayout, Float>();
				}
				// Checking containsKey first means each template's layers are scaled only once. A
				// second pass would shrink them again.
				if (!layoutRates.containsKey(layout)) {
					// Landscape templates use the height-to-width of the print, for example
					// 1200/1800. Portrait ones use the inverse. A size outside the three keeps the
					// previous template's values.
					if (layout.getWidth() > layout.getHeight()) {
						if (layout.getSize().equals(sizeId.size_id_4x6.name())) {
							hwRate = 1200f / 1800f;
							bgHeight = 1200;
						} else if (layout.getSize().equals(
								sizeId.size_id_5x7.name())) {
							hwRate = 1500f / 2100f;
							bgHeight = 1500;
						} else if (layout.getSize().equals(
								sizeId.size_id_6x8.name())) {
							hwRate = 1800f / 2400f;
							bgHeight = 1800;
						}
					} else {
						if (layout.getSize().equals(sizeId.size_id_4x6.name())) {
							hwRate = 1800f / 1200f;
							bgHeight = 1800;
						} else if (layout.getSize().equals(
								sizeId.size_id_5x7.name())) {
							hwRate = 2100f / 1500f;
							bgHeight = 2100;
						} else if (layout.getSize().equals(
								sizeId.size_id_6x8.name())) {
							hwRate = 2400f / 1800f;
							bgHeight = 2400;
						}
					}

					float newHeight;
					float newWidth;
					// Fits by height when the area is relatively wider. A 1080x1500 area with
					// portrait 4x6 (1.5) has 1.39 < 1.5, giving a height of 1500, a width of 1000
					// and a rate of 1500/1800 ≈ 0.833.
					if (h / w < hwRate) {
						newHeight = h;
						newWidth = newHeight / hwRate;
					} else {
						newWidth = w;
						newHeight = newWidth * hwRate;
					}

					float rate = newHeight / bgHeight;
					Log.d("LCK_rate",
							"1:" + hwRate + "_" + newWidth + "_" + newHeight
									/ bgHeight + ":" + rate);
					layoutRates.put(layout, rate);

					for (int j = 0; j < layout.getLayers().size(); j++) {
						Log.d("LCK_getY()", layout.getLayers().getLayers()
								.get(j).getY()
								+ ":"
								+ (int) (layout.getLayers().getLayers().get(j)
										.getY() * rate)
								+ ":"
								+ layout.getLayers().getLayers().get(j).getY()
								* rate);
						// Layer x, y, width and height are multiplied by the rate and truncated to
						// int, so later hit tests and placements work in screen pixels.
						layout.getLayers()
								.getLayers()
								.get(j)
								.setX(
										(int) (layout.getLayers().getLayers()
												.get(j).getX() * rate));

						layout.getLayers()
								.getLayers()
								.get(j)
								.setY(
										(int) (layout.getLayers().getLayers()
												.get(j).getY() * rate));

						layout.getLayers()
								.getLayers()
								.get(j)
								.setWidth(
										(int) (layout.getLayers().getLayers()
												.get(j).getWidth() * rate));

						layout.getLayers()
								.getLayers()
								.get(j)
								.setHeight(
										(int) (layout.getLayers().getLayers()
												.get(j).getHeight() * rate));

					}
				}
			}
		}
	}
	

	/**
	 * Size的枚举
	 * <ul>
	 * <li>size_id_4x6</li>
	 * <li>size_id_5x7</li>
	 * <li>size_id_6x8</li>
	 * </ul>
	 * 
	 */
	enum sizeId {
		/**
		 * Names compared against PhotoLayout.getSize() strings to pick print pixel sizes and the
		 * type codes 1 to 3.
		 */
		size_id_4x6, size_id_5x7, size_id_6x8
	}

	/**
	 * Layer的枚举
	 * <ul>
	 * <li>hole</li>
	 * <li>mask</li>
	 * <li>caption</li>
	 * </ul>
	 * 
	 */
	enum layerType {
		/**
		 * Names compared against Layer.getType() strings; only hole and mask layers are acted on.
		 */
		hole, mask, caption
	}

	/**
	 * 按尺寸缩放图片
	 * 
	 * @param bgimage
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
		// 获取图片的宽和高
		int width = bgimage.getWidth();
		// Scales x and y independently with a filtered matrix: 200x100 to 100x100 uses factors 0.5
		// and 1.
		int height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,
				matrix, true);
		return bitmap;
	}

	private class ParseGreetingCardXml extends Thread {
		/**
		 * Chooses the reply: true posts INIT_VIEW, false posts MSG_CANCEL_PROGRESSDIALOG.
		 */
		private boolean isCreatedLoading = true;
		private String catalogName;

		public ParseGreetingCardXml() {
		}

		/**
		 * catalog names the catalog whose mask bitmaps are pre-cached while loading.
		 */
		public ParseGreetingCardXml(String catalog, boolean isCreated) {
			super();
			isCreatedLoading = isCreated;
			catalogName = catalog;
		}

		public void run() {
			// Runs off the UI thread and loads templates only while layouts is empty, so a second
			// run skips loading and just posts its reply.
			if (layouts == null) {
				layouts = new LinkedList<PhotoLayout>();
			}
			if (templateCatelogList == null) {
				templateCatelogList = new ArrayList<String>();
			}

			if (layouts.size() == 0) {
				if (assetsSaver == null) {
					assetsSaver = AssetsSaver.getInstance();
				}
				
				TempLates lyts = assetsSaver.getPhotoLayouts(GCardMain.this,
						2);

				for (int i = 0; i < lyts.getSize(); i++) {
					for (PhotoLayout layout : lyts.get(i).layouts) {
						layouts.add(layout);

						Class<?> stringsClass = null;
						try {
							// Each layout's catalog key is looked up as an R.string field by
							// reflection. It is then replaced with the localized string that tabs
							// and tab filtering compare against.
							stringsClass = Class.forName("com.vallenor.mobile.create.R$string");
						} catch (ClassNotFoundException e1) {
							e1.printStackTrace();
						}
						Field field = null;
						try {
							field = stringsClass.getDeclaredField(layout.getCatalog());
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
						int catalog = 0;
						try {
							catalog = (Integer) field.get(stringsClass);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						
						layout.setCatalog(getString(catalog));
						

						// A catalog is recorded the first time it appears. The condition
						// catalogName != "" compares references, so the "" literal passed from
						// onCreate, being the same interned string, skips pre-caching.
						if (!templateCatelogList.contains(layout.getCatalog())) {
							templateCatelogList.add(layout.getCatalog());
							for (int j = 0; j < layout.getLayers().size()
									&& catalogName != ""; j++) {
								if (layout
										.getLayers()
										.getLayers()
										.get(j)
										.getType()
										.equals(layerType.mask.name())
										&& layout.getCatalog().equals(
												catalogName)) {
									
									String path = new File(
											AssetsSaver.getInstance()
													.getFolder(0)
													+ layout.getLayers()
															.getLayers().get(j)
															.getImage()).getAbsolutePath();
									System.gc();
									
									Bitmap tempBmp = BitmapCache.getInstance(GCardMain.this).getBitmapFromCache(path);
									SoftReference<Bitmap> sBgBmp = null;
									
									if (tempBmp != null) {
										sBgBmp = new SoftReference<Bitmap>(tempBmp);
									} else {
										sBgBmp = new SoftReference<Bitmap>(PrintsHelper.getInstance(GCardMain.this).createThumbnail(
											path,
											(int) (layout.getLayers().getLayers().get(j).getWidth()),
											(int) (layout.getLayers().getLayers().get(j).getHeight())));
										
										 BitmapCache.getInstance(GCardMain.this).addBitmapToCache(path,
												sBgBmp.get());
									}
									tempBmp.recycle();
								}
							}
						}
					}
				}
			}

			// While paused, the reply is kept in pendingMsg for onResume instead of being posted.
			if (!isPaused) {
				if (isCreatedLoading) {
					mHandler.sendEmptyMessage(INIT_VIEW);
				} else {
					mHandler.sendEmptyMessage(MSG_CANCEL_PROGRESSDIALOG);
				}
			} else {
				pendingMsg = isCreatedLoading ? INIT_VIEW : MSG_CANCEL_PROGRESSDIALOG;
			}
		}
	}

	@Override
	public void onPrintMateDiscovered(PrintMate printMate) {
		// Discovery and error both continue to handleImage.
		mHandler.sendEmptyMessage(MSG_DISCOVERED);
	}

	@Override
	public void onError(String error) {
		mHandler.sendEmptyMessage(MSG_DISCOVERED);
	}

	/**
	 * Handle photos these were selected and added to templates.
	 */
	private void handleImage() {
		// Runs on a worker thread. It describes every placed photo plus the mask to ImageProcessor
		// in print pixels, writes the composite into the temp folder, and swaps the print orders
		// for a single order of that image.
		if (mPrintProcess == null) {
			mPrintProcess = new PrintProcess();
		}

		String size = templateList.get(indexInLayouts).getSize();
		LinearLayout llytIndicator = (LinearLayout) findViewById(R.id.llytIndicator);
		View templateBg = null;

		System.gc();

		float rate = layoutRates.get(templateList.get(indexInLayouts));
		LayoutInfo li = null;
		int typeSize = 0;
		String tempFolder = ((ConsumerApplication) getApplication())
				.getTmpFolder();

		File f = new File(tempFolder);
		if (!f.exists()) {
			f.mkdirs();
		}

		// The composite is named after the mask image, inside the app's temp folder.
		String bmpPath = tempFolder + "/" + getCurrentMaskLayer().getImage();

		// init layout
		li = new LayoutInfo();

		li.setDestImageFileName(bmpPath);

		li.setTargetHeight(templateList.get(indexInLayouts).getHeight());
		li.setTargetWidth(templateList.get(indexInLayouts).getWidth());

		// Print type codes: 1 for 4x6, 2 for 5x7, 3 for 6x8, and 0 for any other size.
		if (size.equals(sizeId.size_id_4x6.name())) {
			typeSize = 1;
		} else if (size.equals(sizeId.size_id_5x7.name())) {
			typeSize = 2;
		} else if (size.equals(sizeId.size_id_6x8.name())) {
			typeSize = 3;
		}

		for (int i = 0; i < rlytMain.getChildCount(); i++) {
			View v = rlytMain.getChildAt(i);
			if (v instanceof ImageView && v.getTag() == null) { // Background
				templateBg = v;
			}
		}

		for (int i = 0; i < rlytMain.getChildCount(); i++) {
			View v = rlytMain.getChildAt(i);
			if (v instanceof GCardImageView) {

				// Screen bitmap size divided by the rate gives the hole's size in print pixels.
				float holeBmpWidth = ((GCardImageView) v).getBitmapWidth()
						/ rate, holeBmpHeight = ((GCardImageView) v)
						.getBitmapHeight() / rate;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(((GCardImageView) v).getImagePath(),
						opts);


				int photoWidth;
				int photoHeight;

				// Uses the field degree, which holds the rotation from the most recent
				// fitHoleImages call.
				if (degree == 90 || degree == 270) {
					photoHeight = opts.outWidth;
					photoWidth = opts.outHeight;
				} else {
					photoWidth = opts.outWidth;
					photoHeight = opts.outHeight;
				}

				float scaleWidth = holeBmpWidth / photoWidth;
				float scaleHeight = holeBmpHeight / photoHeight;

				System.gc();
				float w, h;
				float screenWidth = rlytMain.getWidth() - 10
						* getResources().getDisplayMetrics().density;
				float screenHeight = rlytMain.getHeight()
						- (llytIndicator.getHeight());
				float hwRate = (float) (templateList.get(indexInLayouts)
						.getHeight())
						/ (templateList.get(indexInLayouts).getWidth());

				// Recomputes the fitted card size on screen from the background view, using the
				// same aspect test as initLayoutWidthHeight.
				if ((screenHeight / screenWidth) > hwRate) {
					w = templateBg.getWidth();
					h = w * hwRate;
				} else {
					h = templateBg.getHeight();
					w = h / hwRate;
				}

				GCardImageView gciv = ((GCardImageView) v);
				float orientationAngle = -degree;
				// Combines the user's rotation with the orientation correction and passes its
				// negation to the layer.
				int rotateDegree = (int) Math.round(gciv.rotation
						- orientationAngle);
				LayoutLayer layerItem = new LayoutLayer();
				layerItem.setSrcImageFile(gciv.getImagePath());
				layerItem.setImgRotation(-rotateDegree);
				layerItem.setImgWidth((int) (opts.outWidth * scaleWidth));
				layerItem.setImgHeight((int) (opts.outHeight * scaleHeight));
				// The centre is made relative to the card's left edge. With container width 1080,
				// card width 1000 and bounds 100 to 500, px = (600 − 1080 + 1000) / 2 = 260, or
				// 520 in print pixels at rate 0.5.
				int px = (int) ((gciv.maxX + gciv.minX - (rlytMain.getWidth()) + w) / 2);
				int py = (int) ((gciv.maxY + gciv.minY - (rlytMain.getHeight()) + h) / 2);

				layerItem.setImgCenterX((int) (px / rate));
				layerItem.setImgCenterY((int) (py / rate));

				layerItem.setRegionCenterX((int) (px / rate));
				layerItem.setRegionCenterY((int) (py / rate));
				layerItem.setRegionWidth((int) (w / rate));
				layerItem.setRegionHeight((int) (h / rate));
				li.addLayer(layerItem);
				System.gc();
			}
		}

		// The mask is added after the photos and covers the whole template, centred at half its
		// width and height.
		LayoutLayer layerItem2 = new LayoutLayer();
		layerItem2
				.setSrcImageFile(AssetsSaver.getInstance().getFolder(0)
						+ getCurrentMaskLayer().getImage());
		layerItem2.setImgRotation(0);
		PhotoLayout lipl = templateList.get(indexInLayouts);
		layerItem2.setImgWidth(lipl.getWidth());
		layerItem2.setImgHeight(lipl.getHeight());
		layerItem2.setImgCenterX((lipl.getWidth() >> 1));
		layerItem2.setImgCenterY((lipl.getHeight() >> 1));
		layerItem2.setRegionCenterX((lipl.getWidth() >> 1));
		layerItem2.setRegionCenterY((lipl.getHeight() >> 1));
		layerItem2.setRegionWidth(lipl.getWidth());
		layerItem2.setRegionHeight(lipl.getHeight());
		li.addLayer(layerItem2);
		System.gc();
		ImageProcessor ip = new ImageProcessor();
		ip.processLayout(li);
		System.gc();

		// The current photo orders are moved into photoPaths so onResume can restore them. The
		// application's list then holds only the composite, with the counter's copy count.
		for (PrintOrderInfo pp : conSumerApp.getPrintOrderInfos()) {
			photoPaths.add(pp);
		}
		conSumerApp.getPrintOrderInfos().clear();
		final PrintOrder po = new PrintOrder(bmpPath, typeSize, surface);
		po.isSet = true;
		po.removedPath = "a";
		po.setAmount(Integer.parseInt(tvCopy.getText().toString()));
		conSumerApp.addPrintOrderInfo(new PrintOrderInfo(po));
		Intent iUploadPhotos = new Intent(this, UploadPhotos.class);
		iUploadPhotos.putExtra("JOB_TYPE", 2);
		startActivity(iUploadPhotos);
		
		 // The dialog belongs to the UI thread, so it is dismissed through the handler before the
		 // activity finishes.
		 mHandler.post(new Runnable() {
	
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		 });

		finish();
	}

	public class PrintProcess extends PrintProgressListener {
		/**
		 * Clears the shared order wrapper, registers this listener, queues one order with the
		 * counter's copies as job type 2, and starts printing.
		 */
		public void upload(String bmpPath, int size, int surface) {
			PrintOrderWrapper.getInstance().clear();
			// 设置打印包的状态变化接口
			PrintOrderWrapper.getInstance().setPrintProgressListener(this);

			PrintOrder po = new PrintOrder(bmpPath, size, surface);
			po.setAmount(Integer.parseInt(tvCopy.getText().toString()));
			PrintOrderWrapper.getInstance().addOrder(po);
			PrintOrderWrapper.getInstance().setJobType(2);
			PrintOrderWrapper.getInstance().printOrders(GCardMain.this);
		}

		@Override
		public void onFinishedOnePrint(int total, int current, int datalen,
				int sendlen) {

		}

		@Override
		public void actionResult(Object jobID, int id, Result result) {
			// Only action id 3 is acted on; it dismisses the progress dialog through
			// MSG_UPLOAD_SUCCESS.
			switch (id) {
			case 3:
				mHandler.sendEmptyMessage(MSG_UPLOAD_SUCCESS);
				break;
			}
		}

		@Override
		public void onQurePrinitOrderFinished(PrintJobInfo[] pos, Result result) {

		}

		public void onPrinitFinished(Result result) {

		}

		@Override
		public void onPrinitOrderCreated(String orderNo, int state) {

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		// The greeting uses the saved contact name, or an empty name if none is stored.
		String contactName = settings.getString(
				"contact_name", "");
		((TextView) findViewById(R.id.tvContactName)).setText(getResources()
				.getString(R.string.hello)
				+ ", " + contactName);
		super.onResume();
		// Delivers a loader reply that arrived while paused, then clears it so it is sent once.
		isPaused = false;
		if (pendingMsg != -1) {
			mHandler.sendEmptyMessage(pendingMsg);
			pendingMsg = -1;
		}

		// Puts back the photo orders that handleImage moved aside.
		if (photoPaths != null && photoPaths.size() > 0) {
			conSumerApp.setPrintOrderInfos(photoPaths);
		}

	}

	@Override
	protected void onPause() {
		// Dismissing the template popup runs its dismiss listener, which finishes the activity if
		// no template has been chosen.
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (popMenu != null && popMenu.isShowing()) {
			popMenu.dismiss();
		}

		isPaused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps a late focus event from starting initLayoutWidthHeight after destruction.
		isFirstTime = false;

	}
}

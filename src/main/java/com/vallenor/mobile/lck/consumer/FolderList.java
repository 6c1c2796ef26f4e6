/*
 * Shows the device's image folders so the user can open one and pick photos to print or to use in
 * a collage. A background ScanThread runs loadFolders, which reads MediaStore newest-first and
 * builds one ImageFolderInfo per bucket, with a cover from getFolderCover and a count from
 * getImageCount. It passes each folder to mHandler on the UI thread, which adds a row. The
 * isHandling flag makes the worker wait until the handler has processed its previous message.
 * Photos already chosen live in ConsumerApplication's print order list and appear in the bottom
 * strip; removing one updates the per-folder badges kept in signFolders and tvSelectedCounts.
 * onResume restarts the scan and rebuilds those counts, and onStop stops the scan and saves the
 * scroll position.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.adapter.ImageListAdapter;
import com.vallenor.mobile.lck.adapter.SelectListAdapter;
import com.vallenor.mobile.lck.entity.ImageFolderInfo;
import com.vallenor.mobile.lck.entity.ImageInfo;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.view.MyHorizontialListView;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Screen that lists image folders and holds the current photo selection; the print size and copy
 * count chosen in its popup become the defaults for orders that were not set one by one.
 */
public class FolderList extends BaseActivity implements UIinterface{
	ImageButton ibtnEdit,ibtnPrint;
	LinearLayout llytBottom;
	Button ibtnMakeCollage;
	private TextView tvCount;
	private TextView tvPrintCopy;
	private LinearLayout data;
	private ConsumerApplication conSumerApp;
	/**
	 * Passed alertWidth and alertHeight whenever the size radio changes, then notified so the
	 * strip redraws.
	 */
	private SelectListAdapter mSelectedlstAdapter;//已经选中的照片 adapter
	private LayoutInflater mInflater;
	private int  screenWidth;//窗口宽度 
	private Handler mHandler;
	/**
	 * Set on the first drag over the ScrollView; after that, added rows no longer scroll back to
	 * the saved position, so the user's own scroll is kept.
	 */
	private boolean isSvPageScolled=false;
	/**
	 * Handoff flag between ScanThread and mHandler: the worker sleeps in 20 ms steps while it is
	 * true, sets it before each sendMessage, and the handler clears it after handling any message,
	 * so at most one scan message is queued at a time.
	 */
	private boolean isHandling=false;
	private Object isHandlingObj=new Object();
	private PopupWindow popPrintSettings;
	private RadioGroup rgPrintSize;
	OrderSummary os;
	private ScrollView svPage;
	LinkedList<String> extens=null;
	/**
	 * Folder rows that show a selection badge, keyed by the folder path exactly as ImageFolderInfo
	 * holds it (not lowercased), so updateSelCount4Folder can change the badge in place.
	 */
	private HashMap<String,View> tvSelectedCounts;
	/**
	 * Lowercased folder path mapped to how many selected photos come from that folder; rebuilt in
	 * onResume and stays null until a resume finds at least one selection.
	 */
	private HashMap<String,Integer> signFolders;
	private int alertWidth;//单张的裁剪宽(压缩后) 
	private int alertHeight; //单张的裁剪高(压缩后)
	/**
	 * Order waiting for the user's answer in confirmDialog; set by the strip click handler and
	 * removed by the btnYes branch of buttonClick.
	 */
	PrintOrderInfo RemovingPrintOrder;
	Dialog confirmDialog;
	/**
	 * Keys already turned into rows: bucket ids in loadFolders, parent paths in getFiles. onResume
	 * resets it to null before starting a new scan.
	 */
	private List<String> scanList;
	MyHorizontialListView selectedList;
	/**
	 * MIME types that are kept; befiltered needs an exact, case-sensitive match, so a value such
	 * as "image/Jpeg" is dropped.
	 */
	private String[] filter={
			"image/jpeg",
			"image/jpg",
			"image/JPEG",
			"image/JPG",
			"image/png",
			"image/PNG"};

	/**
	 * Set in onStop; loadFolders and getImageCount check it on every cursor row and return early,
	 * and onResume uses it to decide whether to start a new scan.
	 */
	private boolean isStopScan=false;
	private ScanThread sThread;
	
	/**
	 * Builds the folder-row handler, wires the selection strip, sizes the bottom bar, creates the
	 * print-settings popup and restores its saved size and copies, then sets up the buttons for
	 * collage, greeting-card or print mode.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_list);
		conSumerApp=(ConsumerApplication)getApplication();
		Log.e("FOLDLIST", "onCreate");
		// what 0 adds a folder row built from the ImageFolderInfo in msg.obj, and what 2 adds a
		// spinner placeholder; every message ends by clearing isHandling so the waiting scan
		// thread can go on.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					ImageFolderInfo holder=(ImageFolderInfo) msg.obj;
					View convertView =mInflater.inflate(R.layout.folder_item, null);
					((ImageView) convertView.findViewById(R.id.icon)).setImageBitmap(holder.getImage());
					TextView tvName = (TextView) convertView.findViewById(R.id.name);
					tvName.setText(holder.getfolderName());
					tvName.setMaxWidth(screenWidth/2);
					((TextView) convertView.findViewById(R.id.picturecount)).setText("("+holder.getImageCount()+")");
					// The badge shows only when some selected photos come from this folder; the
					// row is registered once per path so later removals can lower its count.
					if(signFolders!=null&&holder.getCollageCount()!=null&&holder.getCollageCount().intValue()>0){//如果在制作的拼贴里面包含此文件夹的图片
						convertView.findViewById(R.id.tvCollageSignCount).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.iconCollageSign).setVisibility(View.VISIBLE);
						TextView tvSelectedCount=(TextView) convertView.findViewById(R.id.tvCollageSignCount);
						tvSelectedCount.setText(String.valueOf(holder.getCollageCount()));
						if(!tvSelectedCounts.containsKey(holder.getPath()))
							tvSelectedCounts.put(holder.getPath(),convertView);
					}
					else
					{
						convertView.findViewById(R.id.tvCollageSignCount).setVisibility(View.GONE);
						convertView.findViewById(R.id.iconCollageSign).setVisibility(View.GONE);
					}
					convertView.setTag(holder);
					convertView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							ImageFolderInfo info =(ImageFolderInfo) v.getTag();
							Intent intent = new Intent(FolderList.this,ImageList.class);
							intent.putExtra("path", info.getPath());
							intent.putExtra("bucketId", info.getBucketId());
							startActivity(intent);
							finish();
						}
					});
					// Removes the spinner posted by a what 2 message before the real row is added.
					for(int i=0;i<data.getChildCount();i++)
					{
						View cv=data.getChildAt(i);
						if(cv instanceof ProgressBar)
							data.removeViewAt(i);
					}
					data.addView(convertView);
					// Rows arrive one at a time, so the saved position is clamped to the current
					// content height and retried with each new row until the user drags; for
					// example, a saved y of 1200 with content 800 high scrolls to 800 first.
					Point p= conSumerApp.getFolderScrollPoint();
					if(!isSvPageScolled&&p!=null)
					{
						if(data.getHeight()>p.y)
							svPage.smoothScrollTo(p.x,p.y);
						else
							svPage.smoothScrollTo(p.x,data.getHeight());
					}
					break;
				case 2: {
					LinearLayout.LayoutParams LLWW = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					LLWW.gravity = Gravity.CENTER;
					ProgressBar pb = new ProgressBar(FolderList.this);
					pb.setLayoutParams(LLWW);
					data.addView(pb);
					break;
				}
				default:
					break;
				}
				synchronized(isHandlingObj){
					isHandling=false;
				}
			};
		};
		screenWidth= getResources().getDisplayMetrics().widthPixels;
		data = (LinearLayout) findViewById(R.id.data);
		svPage=(ScrollView) findViewById(R.id.help_page);
		svPage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any move event sets the flag for the rest of this activity's life; returning
				// false lets the ScrollView still handle the touch.
				if(event.getAction()==MotionEvent.ACTION_MOVE)
					isSvPageScolled=true;
				return false;
			}
		});
		mInflater = LayoutInflater.from(this);
		// Starting a collage (the "collage" extra is present) or a greeting card begins with an
		// empty selection.
		if(getIntent().getStringExtra("collage")!=null||conSumerApp.getIsGreedingCard())
			conSumerApp.getPrintOrderInfos().clear();
		tvSelectedCounts=new HashMap<String, View>();
		mSelectedlstAdapter=new SelectListAdapter(getApplicationContext(),true);
		selectedList=(MyHorizontialListView) findViewById(R.id.hlvSelectedList);
		selectedList.setAdapter(mSelectedlstAdapter);
		// A strip item carries a tag whose text before the first "|" is its order index. If any
		// selected order has a removedPath equal to this photo's path (including the clicked order
		// itself when it has one), a confirmation dialog is shown and removal waits for btnYes.
		// Otherwise the order is removed at once. A tap without a tag shows the low-definition
		// notice and closes it after 3 seconds.
		selectedList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(conSumerApp.getPrintOrderInfos().size()!=0){
					if(v.getTag()!=null)
					{
						int index=Integer.parseInt(v.getTag().toString().split("\\|")[0]);
						String path;
						if(conSumerApp.getPrintOrder(index).removedPath==null)
							path=conSumerApp.getPrintOrder(index).path;
						else
							path=conSumerApp.getPrintOrder(index).removedPath;
						for (PrintOrderInfo poi:conSumerApp.getPrintOrderInfos()) {
							if(poi.getPrintOrder().removedPath!=null&&poi.getPrintOrder().removedPath.equals(path))
							{
								confirmDialog = new Dialog(FolderList.this,R.style.low_definition_dialog);
								View view = View.inflate(FolderList.this, R.layout.confirm_dialog, null);
								((TextView) view.findViewById(R.id.tvContent)).setText(R.string.w_unsel_edited_image);
								confirmDialog.setContentView(view);
								confirmDialog.show();
								RemovingPrintOrder=poi;
								return;
							}
						}
						// Removes by position, so the index parsed from the tag has to match the
						// list order the strip was drawn from.
						conSumerApp.getPrintOrderInfos().remove(index);
						selectedList.mDataChanged=true;
						mSelectedlstAdapter.notifyDataSetChanged();
						updateTvCountText();
						updateIbtnState();
						// Lowers the badge of the folder this photo came from, using removedPath
						// when the order has one.
						updateSelCount4Folder(path);
					}
					else{
						final Dialog ad = new Dialog(FolderList.this,R.style.low_definition_dialog);
						ad.setContentView(View.inflate(getApplicationContext(),R.layout.low_definition_dialog, null));
						ad.show();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ad.dismiss();
							}
						}, 3000);
					}
				}
			}
		});
		llytBottom=(LinearLayout) findViewById(R.id.llytBottom);
		// Measuring the settings button with UNSPECIFIED specs gives its natural height before
		// layout.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		ImageButton icon = (ImageButton) findViewById(R.id.ibtnPrintSetting);
		icon.measure(w, h);
		// Bottom bar height = screen width / 4.3 + button height + 10 dp; for example, 1080 px
		// wide, density 3 and a 120 px button give 251.16 + 120 + 30, truncated to 401 px.
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				(int)(((double)getResources().getDisplayMetrics().widthPixels/4.3)+icon.getMeasuredHeight()+10*getResources().getDisplayMetrics().density));
		rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		llytBottom.setLayoutParams(rl2);
		//popupwindow for set the print settings
		View view = LayoutInflater.from(this).inflate(R.layout.print_menu,
				null);
		popPrintSettings = new PopupWindow(
				view, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A non-null background lets the PopupWindow close on an outside touch or Back on older
		// Android versions.
		popPrintSettings.setBackgroundDrawable(new BitmapDrawable());
		//设置允许在外点击消失 
		popPrintSettings.setOutsideTouchable(true);
		//这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景 
		popPrintSettings.setFocusable(true);
		// The saved print settings are written and applied when the popup closes, not on each
		// change.
		popPrintSettings.setOnDismissListener(popSettingDismissListener);
		SharedPreferences settings = getSharedPreferences("default_settings", MODE_PRIVATE);
		// Size codes 1, 2 and 3 select the first, second and third radio button; when nothing is
		// saved, both values default to 1, and a code outside 1–3 leaves no button checked.
		int defaultSize=settings.getInt("print_size", 1);
		int defaultCopies=settings.getInt("print_copies", 1);
		tvPrintCopy=(TextView) view.findViewById(R.id.tvCopy);
		tvPrintCopy.setText(String.valueOf(defaultCopies));
		rgPrintSize=(RadioGroup)view.findViewById(R.id.rgSize);
		rgPrintSize.setOnCheckedChangeListener(rgOnCheckedChangeListener);
		// Checking a button here fires rgOnCheckedChangeListener, which gives the strip adapter
		// its first pixel size.
		switch(defaultSize){
			case 1:
				((RadioButton)rgPrintSize.getChildAt(0)).setChecked(true);
				break;
			case 2:
				((RadioButton)rgPrintSize.getChildAt(1)).setChecked(true);
				break;
			case 3:
				((RadioButton)rgPrintSize.getChildAt(2)).setChecked(true);
				break;
		}
		// In collage make mode only Cancel is shown; in collage start mode print, edit and
		// settings are hidden and Make Collage is shown.
		if(conSumerApp.getIsCollage()){//如果是拼贴制作 
			if(conSumerApp.getIsMake()){
				llytBottom.setVisibility(View.GONE);
				findViewById(R.id.btnHome).setVisibility(View.GONE);
				findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
				findViewById(R.id.btnMakeCollage).setVisibility(View.GONE);
				findViewById(R.id.ibtnEdit).setVisibility(View.GONE);
			}
			else{
				((ImageButton) findViewById(R.id.btnPrint)).setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.ibtnEdit)).setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.ibtnPrintSetting)).setVisibility(View.GONE);
				((Button) findViewById(R.id.btnMakeCollage)).setVisibility(View.VISIBLE);
			}
		}
		if(conSumerApp.getIsGreedingCard())
			llytBottom.setVisibility(View.GONE);
		
		if(conSumerApp.getPrintOrderInfos().size()==0&&!conSumerApp.isFromHomeForFolderList()){
			findViewById(R.id.btnHome).setBackgroundResource(R.drawable.ibtn_home);
		}else{
			findViewById(R.id.btnHome).setBackgroundResource(R.drawable.ibtn_previous);
		}
		ibtnEdit = (ImageButton) findViewById(R.id.ibtnEdit);
		ibtnPrint=(ImageButton) findViewById(R.id.btnPrint);
		ibtnMakeCollage=(Button) findViewById(R.id.btnMakeCollage);
		// Needs the three button fields assigned just above.
		updateIbtnState();
   PrintsHelper.getInstance(this).setTextSizeForPrintSize(((RadioButton)rgPrintSize.getChildAt(0)),
           ((RadioButton)rgPrintSize.getChildAt(1)),((RadioButton)rgPrintSize.getChildAt(2)));
	}
	/**
	 * Maps the checked radio button to size code 1–3 (1 if none matches), saves size and copies,
	 * then refreshes. updateTvCountText writes the copy count into orders that are not set one by
	 * one before updateSelectedImages also writes the size.
	 */
	private PopupWindow.OnDismissListener popSettingDismissListener=new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			int size=1;
			switch (rgPrintSize.getCheckedRadioButtonId()) {
			case R.id.rbtnSize4x6:
				size=1;
				break;
			case R.id.rbtnSize5x7:
				size=2;
				break;
			case R.id.rbtnSize6x8:
				size=3;
				break;
			}
			SharedPreferences settings = getSharedPreferences("default_settings", MODE_PRIVATE);
			// The text only changes through imageButtonClick, which keeps it between 1 and 99, so
			// parsing it does not fail.
			int printCopies=Integer.parseInt(tvPrintCopy.getText().toString());
			settings.edit().putInt("print_size", size).commit();
			settings.edit().putInt("print_copies", printCopies).commit();
			updateTvCountText();
			updateIbtnState();
			updateSelectedImages(size, printCopies);
		}
		// Only orders with isSet false take the new defaults; each changed order is written back
		// through setPrintOrder.
		private void updateSelectedImages(int size,int printCopies){
		int count=conSumerApp.getPrintOrderInfos().size();
		for (int i=0;i<count;i++) {
			PrintOrder p=conSumerApp.getPrintOrder(i);
			if(!p.isSet){
				p.setSize(size);
				p.setAmount(printCopies);
				conSumerApp.setPrintOrder(i, p);
			}
		}
		}
	};
	/**
	 * Turns the chosen size into pixel dimensions and gives them to the strip adapter before it
	 * redraws.
	 */
	private RadioGroup.OnCheckedChangeListener rgOnCheckedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			getCheckedWidthHeight();
			mSelectedlstAdapter.alertHeight=alertHeight;
			mSelectedlstAdapter.alertWidth=alertWidth;
			mSelectedlstAdapter.notifyDataSetChanged();
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.folder_list, menu);
		return true;
	}
	/**
	 * The folder is the path before its last "/", e.g. "/sdcard/DCIM/Camera/a.jpg" gives
	 * "/sdcard/DCIM/Camera". The lowercased signFolders entry is lowered by one. If that folder
	 * has a badge row, currentCount is the count before lowering: when it was 3 the badge shows 2,
	 * and when it was 1 the badge shows 0 and is hidden with its icon.
	 */
	private void updateSelCount4Folder(String path){
		String folderPath=path.substring(0, path.lastIndexOf("/"));
		if(signFolders!=null&&signFolders.containsKey(folderPath.toLowerCase(Locale.getDefault()))){
			int selCount=signFolders.get(folderPath.toLowerCase(Locale.getDefault()));
			signFolders.remove(folderPath.toLowerCase(Locale.getDefault()));
			signFolders.put(folderPath.toLowerCase(Locale.getDefault()), selCount-1);
		}
		if(tvSelectedCounts.containsKey(folderPath))
		{
			TextView tv =(TextView)tvSelectedCounts.get(folderPath).findViewById(R.id.tvCollageSignCount);
			// A row is registered only when signFolders had a count for its folder, so this lookup
			// expects that entry to be there.
			int currentCount=signFolders.get(folderPath.toLowerCase(Locale.getDefault()))+1;
			if(currentCount>1)
				tv.setText(String.valueOf(currentCount-1));
			else if(currentCount==1)
			{
				tv.setText(String.valueOf(currentCount-1));
				tv.setVisibility(View.GONE);
				tvSelectedCounts.get(folderPath).findViewById(R.id.iconCollageSign).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Sets the pixel size for the checked print size; with no known button checked, the previous
	 * values stay (0 until the first change).
	 */
	private void getCheckedWidthHeight(){
		switch (rgPrintSize.getCheckedRadioButtonId()) {
		case R.id.rbtnSize4x6:
			alertWidth=1200;
			alertHeight=1800;
			break;
		case R.id.rbtnSize5x7:
			alertWidth=1500;
			alertHeight=2100;
			break;
		case R.id.rbtnSize6x8:
			alertWidth=1800;
			alertHeight=2400;
			break;
		}
	}
	/**
	 * Same size-code mapping as the popup's dismiss listener, defaulting to 1.
	 */
	private int getCheckedSize(){
		int s=1;
		switch (rgPrintSize.getCheckedRadioButtonId()) {
			case R.id.rbtnSize4x6:
				s=1;
				break;
			case R.id.rbtnSize5x7:
				s=2;
				break;
			case R.id.rbtnSize6x8:
				s=3;
				break;
		}
		return s;
	}
	/**
	 * Walks a directory tree recursively, skipping hidden entries and treating a file as an image
	 * when its uppercased extension is in getExtens. The first image in each directory posts a
	 * spinner. Each parent folder not yet in scanList gets its cover from BitmapCache, keyed by
	 * folder path, or a new quarter-screen thumbnail of that file, and is then posted as a what 0
	 * row.
	 */
	private void getFiles(String path, UIinterface ui) {
		File f = new File(path);
		File[] files = f.listFiles();
		ImageFolderInfo ifi = new ImageFolderInfo();
		if (null != files) {
			if (null == scanList) {
				scanList = new ArrayList<String>();
			}
			int imageCount=0;
			for (int i = 0; i < files.length; i++) {
				File ff = files[i];
				if (!ff.isHidden()) {
					if (ff.isDirectory()) {
						getFiles(ff.getPath(), ui);
					} else {
						String fName = ff.getName();
						if(fName.indexOf(".")>-1){
							// Text after the last dot, uppercased: "photo.jpg" gives "JPG", which
							// matches; "photo.png" gives "PNG", which does not.
							String end = fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toUpperCase();
							if (getExtens().contains(end)) {//如果是图片
								// imageCount is local to each call, so each directory level posts
								// its own spinner on its first image.
								if(1==++imageCount){//如果是第一张图片
									// Waits until the handler has processed the previous message
									// before posting another.
									while (true) {
										if (!isHandling)
											break;
										try {
											Thread.sleep(20);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									isHandling=true;
									Message msg=new Message();
									msg.what=2;
									mHandler.sendMessage(msg);
								}
								if(!scanList.contains(ff.getParent())){
									SoftReference<Bitmap> bmp=new SoftReference<Bitmap>(BitmapCache	.getInstance(this).getBitmapFromCache(ff.getParent()));
									if(bmp==null||bmp.get()==null)
									{
										int screenWidth=getResources().getDisplayMetrics().widthPixels;
										bmp=new SoftReference<Bitmap>(PrintsHelper.getInstance(this).createThumbnail(ff.getPath(), screenWidth / 4, screenWidth / 4));
									}
									String fp=ff.getParent();
									ifi.setPath(fp);
									ifi.setName(ff.getParentFile().getName());
									ifi.setImage(bmp.get());
									ifi.setCount(getImageCount(fp));
									if(signFolders!=null&&signFolders.containsKey(ff.getParent().toLowerCase(Locale.getDefault()))){
										ifi.setCollageCount(signFolders.get(fp.toLowerCase(Locale.getDefault())));
									}
									System.gc();
									scanList.add(ff.getParent());
		
									while (true) {
										if (!isHandling)
											break;
											try {
												Thread.sleep(20);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
									}
									isHandling=true;
									Message msg=new Message();
									msg.what=0;
									msg.obj=ifi;
									mHandler.sendMessage(msg);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Created lazily with uppercase entries only, because getFiles uppercases the extension before
	 * the lookup.
	 */
	public LinkedList<String> getExtens() {
		if (extens == null) {
			extens = new LinkedList<String>();
			extens.add("JPEG");
			extens.add("JPG");

		}
		return extens;
	}
	public void cancelClick(View v){
		onBackPressed();
	}
	/**
	 * One click handler for several views, dispatched by id: confirm-dialog Yes/No, edit, the
	 * settings popup, print and make collage.
	 */
	public void buttonClick(View v)
	{
		switch (v.getId()) {
		case R.id.btnYes:{
			// Removes the pending order by object rather than by index, then lowers its folder's
			// badge using its removedPath.
			conSumerApp.getPrintOrderInfos().remove(RemovingPrintOrder);
			mSelectedlstAdapter.notifyDataSetChanged();
			updateTvCountText();
			updateIbtnState();
			updateSelCount4Folder(RemovingPrintOrder.getPrintOrder().removedPath);
			if(confirmDialog!=null&&confirmDialog.isShowing())
				confirmDialog.dismiss();
			break;}
		case R.id.btnNo:
			if(confirmDialog!=null&&confirmDialog.isShowing())
				confirmDialog.dismiss();
			break;
		case R.id.ibtnEdit:
			gotoEditImage();
			break;
		case R.id.ibtnPrintSetting:
			//如果已经展示 
			if (popPrintSettings.isShowing()) {
				popPrintSettings.dismiss();
			} else {
				// A fresh copy of print_menu is inflated only to measure the popup's natural size
				// for placement. With the button at (900,1700), 150×150, and a 400×300 popup, x =
				// 900 − 300 + 50 = 650 and y = 1700 − 300 + 21 = 1421, which puts the popup above
				// the button.
				View view = LayoutInflater.from(this).inflate(R.layout.print_menu, null);
				int[] location = new int[2];       
			       v.getLocationOnScreen(location);      
				int w = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				view.measure(w, h);
				//显示PopupWindow 
				popPrintSettings.showAtLocation((View) findViewById(R.id.llytMain), Gravity.LEFT|Gravity.TOP,location[0]-view.getMeasuredWidth()*3/4+(v.getWidth()*1/3), 
						 location[1]-view.getMeasuredHeight()+v.getHeight()/7);
			}
			break;
		case R.id.btnPrint:
			// Needs a selection. Orders whose size is still -1 take the checked size, surface -1
			// and the current copy count; orders that already have a size are left unchanged. Then
			// the order summary opens: Continue starts the activity it names and closes this one,
			// and Previous refreshes this screen.
			if(conSumerApp.getPrintOrderInfos().size()!=0){
				int size=-1;
				int surface=-1;
				switch (rgPrintSize.getCheckedRadioButtonId()) {
				case R.id.rbtnSize4x6:
					size=1;
					break;
				case R.id.rbtnSize5x7:
					size=2;
					break;
				case R.id.rbtnSize6x8:
					size=3;
					break;
				}
				for (int i = 0; i < conSumerApp.getPrintOrderInfos().size(); i++) {
					if(conSumerApp.getPrintOrder(i).getSize()==-1){
						conSumerApp.getPrintOrder(i).setSize(size);
						conSumerApp.getPrintOrder(i).setSurface(surface);
						conSumerApp.getPrintOrder(i).setAmount(Integer.parseInt((String) tvPrintCopy.getText()));
					}
				}
				
				 // Kept in a field so onActivityResult can pass results to the summary while it is
				 // open.
				 os=new OrderSummary(this);
			    
			    	os.showOrderView();
			    	os.setDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
						}
					});
			    	os.setContinueClickListener(new OnClickListener() {
			    		public void onClick(View arg0) 
			    		{
			    			
			    			Intent prints = new Intent(FolderList.this,os.getNextActivity());
			    			FolderList.this.startActivity(prints);
			    			FolderList.this.finish();
			    		}
			    	});
			    	os.setPreviousClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							dismissOrderSummary();		
						}
					});
				}
			break;
		case R.id.btnMakeCollage:
			// The collage screen is opened only with a selection, and this screen closes in either
			// collage mode.
			if(conSumerApp.getPrintOrderInfos().size()!=0){
				gotoCollage();
				finish();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Does nothing without a selection. When activities are registered and an edit is under way,
	 * it returns RESULT_OK to the caller instead of starting a new EditImage. In both cases it
	 * finishes and clears the editing flag.
	 */
	private void gotoEditImage(){
		if(conSumerApp.getPrintOrderInfos().size()!=0){
			Intent iEditImage =new Intent(FolderList.this,EditImage.class);
			List<Activity> acts= conSumerApp.getActivityList();
			if(acts!=null&&acts.size()!=0&&conSumerApp.getIsEditing()){
				setResult(RESULT_OK);
			}
			else{
				startActivity(iEditImage);
			}
			finish();
			conSumerApp.setIsEditing(false);
		}
	}
	/**
	 * In make mode no new activity is started; callers set RESULT_OK so the existing collage
	 * screen takes over.
	 */
	private void gotoCollage(){
		if(!conSumerApp.getIsMake()){
			Intent iCollage=new Intent(this,CollageMain.class);
			startActivity(iCollage);
		}
	}
	
	/**
	 * Refreshes the strip and counts after the summary closes, and lowers the folder badge once
	 * for each photo the summary removed.
	 */
	private void dismissOrderSummary(){
		selectedList.mDataChanged=true;
		mSelectedlstAdapter.notifyDataSetChanged();
		updateTvCountText();
		updateIbtnState();
		ArrayList<String> lis=os.getPathsDeleted();
		if(lis!=null){
			for(String path:lis){
	    		updateSelCount4Folder(path);
			}
		}
	}
	/**
	 * Results, such as a QR code scan, go to the order summary only while it is showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(os!=null&&os.isShowing())
			os.handleQRcodeResult(requestCode, resultCode, data);
	}
	/**
	 * In collage mode only the number of photos is shown. Otherwise each order not set one by one
	 * counts the popup's copy value and is also given that amount; orders set one by one count
	 * their own amount. For example, three orders with copies 2, one of them set to 5, show 2 + 2
	 * + 5 = 9 prints.
	 */
	private void updateTvCountText(){
		String selected=String.format(getResources().getString(R.string.photo_selected), conSumerApp.getPrintOrderInfos().size());
		String selPrints;
		if(conSumerApp.getIsCollage())
			selPrints=selected;
		else
		{
			Integer printCopies=Integer.parseInt(tvPrintCopy.getText().toString());
			int total_num=0;
			for(int i=0;i<conSumerApp.getPrintOrderInfos().size();i++){
				PrintOrder p=conSumerApp.getPrintOrder(i);
				if(!p.isSet){
					total_num+=printCopies;
					p.setAmount(printCopies);
					conSumerApp.setPrintOrder(i, p);
				}
				else
					total_num+=p.getAmount();
			}
			selPrints=selected+", "+String.format(getResources().getString(R.string.prints_num), total_num);
		}
		tvCount.setText(selPrints);
	}
	/**
	 * With no selection the action buttons show their inactive icons and the home button matches
	 * how the screen was reached; with a selection the home icon is left as it is.
	 */
	@SuppressLint("NewApi")
	private void updateIbtnState(){
		if(conSumerApp.getPrintOrderInfos().size()==0){
			ibtnEdit.setBackgroundResource(R.drawable.icon_edit_xx);
			ibtnPrint.setBackgroundResource(R.drawable.icon_print_xx);
			ibtnMakeCollage.setBackgroundResource(R.drawable.icon_layout_xx);
			if(conSumerApp.isFromHomeForFolderList()){
				findViewById(R.id.btnHome).setBackgroundResource(R.drawable.ibtn_previous);
			}else{
				findViewById(R.id.btnHome).setBackgroundResource(R.drawable.ibtn_home);
			}
		}else{
			ibtnEdit.setBackgroundResource(R.drawable.ibtn_icon_edit);
			ibtnPrint.setBackgroundResource(R.drawable.ibtn_icon_print_color);
			ibtnMakeCollage.setBackgroundResource(R.drawable.ibtn_icon_layout);
		}
	}
	/**
	 * Copy stepper kept between 1 and 99: Down does nothing at "1" and Up does nothing at 99.
	 */
	public void imageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnDown:
			String cContent=tvPrintCopy.getText().toString();
			if(!cContent.equals("1"))
				tvPrintCopy.setText(String.valueOf(Integer.parseInt(cContent)-1));
			break;
		case R.id.ibtnUp:
			int printsCopy=Integer.parseInt((String) tvPrintCopy.getText());
			if(printsCopy!=99)
				tvPrintCopy.setText(String.valueOf(printsCopy+1));
			break;
		}
	}

	/**
	 * Runs on ScanThread. Reads every external image, newest modified first, so folders appear in
	 * order of their latest photo. Rows are skipped when under the app's own folder, of a MIME
	 * type not in filter, or missing on disk. The first row of each bucket builds the cover, posts
	 * a spinner, then posts the folder row with its count. Returns as soon as isStopScan is set.
	 */
	private void loadFolders() throws IOException {
		Cursor cursor = null;
		Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
		cursor = getContentResolver().query(mImageUri, null, null, null,MediaStore.Images.Media.DATE_MODIFIED+" DESC");

		if (cursor != null) {
			// Thumbnail side = quarter screen width minus 4 dp; for 1080 px at density 3 that is
			// 270 − 12 = 258 px.
			int mImageThumbSize=(int)(getResources().getDisplayMetrics().widthPixels/4-4*getResources().getDisplayMetrics().density);
			if(null==scanList)
				scanList=new ArrayList<String>();
			while (cursor.moveToNext()) {
				if(isStopScan)
					return;
				String picUrls = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
				Integer picId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				String imgType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
				// The app folder is matched with a trailing "/", so only files inside that folder
				// are excluded.
				if ("" != picUrls&&!picUrls.contains(((ConsumerApplication) getApplication()).getAppFolder()+"/")&&!befiltered(imgType) ){
					File f=new File(picUrls);
					if(!f.exists())
						continue;
					String sDirUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
					String sDirId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID));
					// One row per bucket id, however many of its images follow in the cursor.
					if(!scanList.contains(sDirId)){
						SoftReference<Bitmap> bmp=new SoftReference<Bitmap>(getFolderCover(picId,picUrls,Integer.parseInt(sDirId),mImageThumbSize));
						while (true) {
							if (!isHandling)
								break;
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						synchronized(isHandlingObj)
						{
							isHandling=true;
						}
						Message msg=new Message();
						msg.what=2;
						mHandler.sendMessage(msg);
						
						ImageFolderInfo ifi=new ImageFolderInfo();
						String fp=f.getParent();
						ifi.setPath(fp);
						ifi.setName( sDirUrl);
						ifi.setImage(bmp.get());
						ifi.setCount(getImageCount( sDirId));
						ifi.setBucketId(sDirId);
						if(signFolders!=null&&signFolders.containsKey(fp.toLowerCase(Locale.getDefault()))){
							ifi.setCollageCount(signFolders.get(fp.toLowerCase(Locale.getDefault())));
						}
						System.gc();
						// onResume may set scanList to null before starting a new scan; in that
						// case this scan stops instead of posting.
						if(null!=scanList){
							scanList.add(sDirId);
	
							while (true) {
								if (!isHandling)
									break;
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							synchronized(isHandlingObj)
							{
								isHandling=true;
							}
							Message msg2=new Message();
							msg2.what=0;
							msg2.obj=ifi;
							mHandler.sendMessage(msg2);
						}
						else
							return;
					}
				}
			}
			cursor.close();
		}
	}
	/**
	 * Returns true for a MIME type that should be skipped: "image/png" gives false, while
	 * "image/gif" or a null type gives true.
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
	 * In collage make mode, goes back to the collage screen with RESULT_OK. Otherwise, when
	 * reached from home or with nothing selected, closes EditImage and shows the home dialog. With
	 * a selection it returns to EditImage if that is still alive, and otherwise shows the home
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		if(conSumerApp.getIsCollage()&&conSumerApp.getIsMake()){//如果是拼贴制作 则回到拼贴制作界面 
			gotoCollage();
			setResult(RESULT_OK);
			finish();
		}
		else{
			if(conSumerApp.isFromHomeForFolderList()||conSumerApp.getPrintOrderInfos().size()==0)
			{
				conSumerApp.closeActivity(EditImage.class);
				PrintsHelper.getInstance(this).startHomeActivityDialog(this,null);
			}
			else
			{
				if(conSumerApp.isActivityAlive(EditImage.class)){
					gotoEditImage();
				}
				else if(conSumerApp.getPrintOrderInfos().size()>0)
					PrintsHelper.getInstance(this).startHomeActivityDialog(this, null);
			}
		}
	}

	/**
	 * Stops the running scan and saves the scroll position so the next folder list can restore it.
	 */
	@Override
	protected void onStop() {
		isStopScan=true;
		conSumerApp.setFolderScrollPoint(new Point(svPage.getScrollX(),svPage.getScrollY()));
		super.onStop();
		Log.e("FOLDLIST", "onStop");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("FOLDLIST", "onDestroy");
	}


    /**
     * Counts a bucket's images whose MIME type passes filter, whose sides are both at least 50 px
     * and whose aspect ratio is under 10 both ways. For example, 4000×3000 counts, while 2000×150
     * (ratio 13.3) and 40×40 do not. Sizes come from the shared allImgWidHeight cache, then EXIF
     * ImageWidth/ImageLength, then a bounds-only decode, and every result is cached. If isStopScan
     * is set midway, a partial count is returned.
     */
    private int getImageCount(String directoryId){
    	int rel=0;
    	String[] columns = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.MIME_TYPE
				,MediaStore.Images.ImageColumns.BUCKET_ID };
    	String whereClause =MediaStore.Images.ImageColumns.BUCKET_ID+ " = " + directoryId; 
    	Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, whereClause, null,MediaStore.Images.Media.DATE_MODIFIED);
    	if(null!=cursor){
			while (cursor.moveToNext()) {
				if(isStopScan)
					return rel;
				String imgType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
				String fp=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				Integer id=Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
				if(!befiltered(imgType)){
				int imgWidth;
            	int imgHeight;
            	if(ImageListAdapter.allImgWidHeight.containsKey(id))
            	{
            		imgWidth=ImageListAdapter.allImgWidHeight.get(id).getWidth();
            		imgHeight=ImageListAdapter.allImgWidHeight.get(id).getHeight();
            	}
            	else{
            		ExifInterface exif = null;
            		try {
            			exif = new ExifInterface(fp);
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            		if(exif==null||exif.getAttribute("ImageWidth")==null||exif.getAttribute("ImageLength")==null)
            		{
            			BitmapFactory.Options op=new BitmapFactory.Options();
            			op.inJustDecodeBounds=true;
            			// A bounds-only decode reads the header without allocating pixels; on
            			// failure the sizes are -1, and the 50 px check then rejects the image.
            			BitmapFactory.decodeFile(fp,op);
            			imgWidth=op.outWidth;
            			imgHeight=op.outHeight;
            		}
            		else{
            			imgWidth=Integer.parseInt(exif.getAttribute("ImageWidth"));
            			imgHeight=Integer.parseInt(exif.getAttribute("ImageLength"));
            		}
            		ImageListAdapter.allImgWidHeight.put(id, new ImageInfo(imgWidth, imgHeight));
            	}
            	if(imgHeight>=50&&imgWidth>=50){
            		float floatRadio=(float)imgHeight/imgWidth;
            		float floatRadio2=(float)imgWidth/imgHeight;
            		if(floatRadio<10&&floatRadio2<10)
            			rel++;
            	}
				}
			}
			cursor.close();
		}
    	return rel;
    }
    /**
     * Tries the given image first, using the same size and ratio rules as getImageCount. If it
     * does not qualify, it walks the bucket oldest-first and stops at the first image that does. A
     * cover comes from BitmapCache by id or from a new thumbnail. If the thumbnail fails, the
     * broken-image drawable is used and the path is added to the app's broken list. The result is
     * cached under the id. Returns null when no image qualifies.
     */
    private Bitmap getFolderCover(int picId,String picUrls,int bucketId,int mImageThumbSize){
    	Bitmap rel=null;
    	ExifInterface exif = null;
    	int imgWidth;
    	int imgHeight;
    	if(ImageListAdapter.allImgWidHeight.containsKey(picId))
    	{
    		imgWidth=ImageListAdapter.allImgWidHeight.get(picId).getWidth();
    		imgHeight=ImageListAdapter.allImgWidHeight.get(picId).getHeight();
    	}
    	else{
	    	try {
				exif = new ExifInterface(picUrls);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		if(exif==null||exif.getAttribute("ImageWidth")==null||exif.getAttribute("ImageLength")==null)
    		{
    			BitmapFactory.Options op=new BitmapFactory.Options();
    			op.inJustDecodeBounds=true;
    			BitmapFactory.decodeFile(picUrls,op);
    			imgWidth=op.outWidth;
    			imgHeight=op.outHeight;
    		}
    		else{
    			imgWidth=Integer.parseInt(exif.getAttribute("ImageWidth"));
    			imgHeight=Integer.parseInt(exif.getAttribute("ImageLength"));
    		}
    		ImageListAdapter.allImgWidHeight.put(picId, new ImageInfo(imgWidth, imgHeight));
    	}
    	if(imgHeight>=50&&imgWidth>=50){
			float floatRadio=(float)imgHeight/imgWidth;
			float floatRadio2=(float)imgWidth/imgHeight;
			if(floatRadio<10&&floatRadio2<10)
			{
				rel=BitmapCache.getInstance(getApplicationContext()).getBitmapFromCache(String.valueOf(picId));
				if (rel == null) {
					rel = PrintsHelper.getInstance(this).getThumbnail(getContentResolver(),true,picUrls, picId, mImageThumbSize,mImageThumbSize);
					if(null==rel)
					{
						rel=BitmapFactory.decodeResource(getResources(),R.drawable.image_broken);
						ConsumerApplication ca=(ConsumerApplication) getApplication();
						ca.getBrokenImageList().add(picUrls);
					}
				}
				BitmapCache.getInstance(getApplicationContext()).addBitmapToCache(String.valueOf(picId), rel);
				return rel;
			}
    	}
    	
    	String[] columns = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.MIME_TYPE
				,MediaStore.Images.ImageColumns.BUCKET_ID };
    	String whereClause =MediaStore.Images.ImageColumns.BUCKET_ID+ " = " + bucketId; 
    	Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, whereClause, null,MediaStore.Images.Media.DATE_MODIFIED+" ASC");
    	if(null!=cursor){
			while (cursor.moveToNext()) {
				String picUrl = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
				String imgType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
				if ("" != picUrls&&!befiltered(imgType)){
					if(!new File(picUrls).exists())
					{
						continue;
					}
					else{
						Integer id=Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
		            	if(ImageListAdapter.allImgWidHeight.containsKey(id))
		            	{
		            		imgWidth=ImageListAdapter.allImgWidHeight.get(id).getWidth();
		            		imgHeight=ImageListAdapter.allImgWidHeight.get(id).getHeight();
		            	}
		            	else{
		            		exif = null;
		            		try {
		            			exif = new ExifInterface(picUrl);
		            		} catch (IOException e) {
		            			e.printStackTrace();
		            		}
		            		if(exif==null||exif.getAttribute("ImageWidth")==null||exif.getAttribute("ImageLength")==null)
		            		{
		            			BitmapFactory.Options op=new BitmapFactory.Options();
		            			op.inJustDecodeBounds=true;
		            			BitmapFactory.decodeFile(picUrl,op);
		            			imgWidth=op.outWidth;
		            			imgHeight=op.outHeight;
		            		}
		            		else{
		            			imgWidth=Integer.parseInt(exif.getAttribute("ImageWidth"));
		            			imgHeight=Integer.parseInt(exif.getAttribute("ImageLength"));
		            		}
		            		ImageListAdapter.allImgWidHeight.put(id, new ImageInfo(imgWidth, imgHeight));
		            	}
		            	if(imgHeight>=50&&imgWidth>=50){
		            		float floatRadio=(float)imgHeight/imgWidth;
		            		float floatRadio2=(float)imgWidth/imgHeight;
		            		if(floatRadio<10&&floatRadio2<10)
		            		{
		            			rel=BitmapCache.getInstance(getApplicationContext()).getBitmapFromCache(id.toString());
		            			if (rel == null) {
		            				rel = PrintsHelper.getInstance(this).getThumbnail(getContentResolver(),true,picUrl, id, mImageThumbSize,mImageThumbSize);
		            				if(null==rel)
		            				{
		            					rel=BitmapFactory.decodeResource(getResources(),R.drawable.image_broken);
		            					ConsumerApplication ca=(ConsumerApplication) getApplication();
		            					ca.getBrokenImageList().add(picUrl);
		            				}
		            			}
		            			BitmapCache.getInstance(getApplicationContext()).addBitmapToCache(id.toString(), rel);
		            			// Stops at the first qualifying image, so rel holds that cover.
		            			break;
		            		}
		            	}
					}
				}
			}
			cursor.close();
		}	
		return rel;
    	
    }

	@Override
	public void onPause() {
		super.onPause();
		Log.e("FOLDLIST", "onPause");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.e("FOLDLIST", "onResume");
		// A new scan starts when no thread exists, the last one has ended, or onStop stopped it;
		// the old rows and scanList are cleared so every folder is posted again.
		if (sThread == null || !sThread.isAlive() || isStopScan) {
			scanList=null;
			data.removeAllViews();
			isStopScan=false;
			sThread = new ScanThread();
			// run() then gives itself the lowest Android thread priority through Process.
			sThread.setPriority(Thread.MAX_PRIORITY);
			sThread.setName("ScanFolders");
			sThread.start();
		}
		// 删除已选择图片中被手动删除的图片
		for (int i = conSumerApp.getPrintOrderInfos().size() - 1; i >= 0 && conSumerApp.getPrintOrderInfos().size() != 0; i--) {
			String filePath;
			if (conSumerApp.getPrintOrder(i).removedPath != null)
				filePath = conSumerApp.getPrintOrder(i).removedPath;
			else
				filePath = conSumerApp.getPrintOrder(i).path;

			if (!new File(filePath).exists())
				conSumerApp.getPrintOrderInfos().remove(i);
		}
		// tvCount is first looked up here, so updateTvCountText should only run after the first
		// onResume.
		tvCount = (TextView) findViewById(R.id.tvSelectedCount);
		updateTvCountText();

		if (conSumerApp.getPrintOrderInfos().size() > 0) {
			if (signFolders == null) {
				signFolders = new HashMap<String, Integer>();
			}
			// Counts selections per lowercased folder path: two photos in /sdcard/DCIM/Camera and
			// one in /sdcard/Pictures give {"/sdcard/dcim/camera": 2, "/sdcard/pictures": 1}.
			signFolders.clear();
			for (PrintOrderInfo info : conSumerApp.getPrintOrderInfos()) {
				PrintOrder printOrder = info.getPrintOrder();
				String fName;
				if (printOrder.removedPath != null)
					fName = printOrder.removedPath.substring(0, printOrder.removedPath.lastIndexOf("/"));
				else
					fName = printOrder.path.substring(0, printOrder.path.lastIndexOf("/"));
				fName = fName.toLowerCase(Locale.getDefault());
				if (!signFolders.containsKey(fName))
					signFolders.put(fName, 1);
				else
					signFolders.put(fName, signFolders.get(fName) + 1);
			}
		}
		mSelectedlstAdapter.notifyDataSetChanged();
		updateTvCountText();
	}
	
	

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
	/**
	 * Runs loadFolders off the UI thread; a failure in it is only printed, and the list keeps the
	 * rows already posted.
	 */
	private class ScanThread extends Thread {
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			try {
				loadFolders();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
}

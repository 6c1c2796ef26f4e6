/*
 * Shows a full-screen dialog that summarises the user's print order, grouped into four size
 * sections (35, 46, 57, 68), and lets the user change copy counts, remove photos, and continue or
 * cancel. init() reads the application's order list, sorts each PrintOrder into a per-size list of
 * KeyValuePair, and binds each list to a listAdapter shown in a MockListView. Each edit updates
 * both the application's order list and the matching adapter list, then recomputes the header
 * counts and totals. Continue fetches hub and printer info on a worker thread; the result comes
 * back through printListener and reaches executeOK on the UI thread. A scanned QR code can join a
 * wifi network and then search for a print device. recycle() nulls the shared static context and
 * the views, so the object must not be used after the dialog is dismissed.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.util.WifiHelper;
import com.vallenor.mobile.lck.view.MockListView;
import com.vallenor.mobile.lck.view.TTextView;
import com.vallenor.mobile.util.lck.api.PrintHubInfo;
import com.vallenor.mobile.util.lck.api.PrintJobInfo;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.PrintProgressListener;
import com.vallenor.mobile.util.lck.api.PrinterInfo;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;
import com.vallenor.mobile.util.lck.discover.PrintMate;
import com.vallenor.mobile.util.lck.discover.PrintMateHelper;
import com.vallenor.mobile.util.lck.discover.PrintMateListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Both the summary text and the buttons of the overlay dialogs are routed to onClick here, and
 * device discovery reports back through the PrintMateListener callbacks.
 */
public class OrderSummary implements OnClickListener,PrintMateListener {

	/**
	 * Set in init when the job type name equals the collage string. It switches the row layout,
	 * synchronous thumbnails, a single visible section and disabled expand/collapse.
	 */
	boolean isCollage = false;

	public OrderSummary() {

	};

	/**
	 * init must run before the activity is stored. A context that is not an Activity leaves
	 * activity null until setActivity is called, and every getActivity() use then fails.
	 */
	public OrderSummary(Context context) {
		init(context);
		if (context instanceof Activity) activity = (Activity) context;
	};

	private View conView;
	private Dialog dSummary;
	/**
	 * Static, so every instance shares the context set by the last init. recycle() nulls it, and
	 * callbacks check it for null to detect a dismissed summary.
	 */
	private static Context mContext;
	/**
	 * Position in the application's order list of the row whose delete button was last tapped. It
	 * is written by ibtnClickListener and read by the removal confirmation.
	 */
	private int delIndex = 0;

	protected ConsumerApplication conSumerApp;
	/**
	 * Recomputed by updateTotalCountForItem against the hub's maximum. When true, executeOK shows
	 * the limit dialog instead of continuing.
	 */
	private boolean isPrintsExceedLimit=false;
	/**
	 * Defaults to the upload screen. printListener switches it to the validation activity when
	 * print sizes fail validation, and the caller reads it through getNextActivity.
	 */
	Class<?>  nextAct = UploadPhotos.class;
	public Class<?> getNextActivity(){
		return nextAct;
	}

	public void init(Context context) {
		conView = View.inflate(context, R.layout.order_summary, null);
		conSumerApp = (ConsumerApplication) context.getApplicationContext();
		dSummary = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
		dSummary.setContentView(conView);
		// The listener returns false, so the key event is not consumed and the dialog still
		// handles the back key itself after cancelDialog has run.
		dSummary.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					if (conView != null) {
						cancelDialog(conView.findViewById(R.id.ibtnCancel));
					}
				}
				return false;
			}
		});
		
		// Any dismissal, including one from outside this class, releases the views and the static
		// context. The null check stops a second recycle when cancelDialog has already cleared
		// dSummary.
		dSummary.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(dSummary!=null){
					recycle();
				}
				
			}
		});
		
		// OrderSummary for default PrintOrder Size and Copies
		SharedPreferences settings = context.getSharedPreferences(
				"default_settings", Context.MODE_PRIVATE);
		// Orders the user has not adjusted (isSet false) take these defaults. If no defaults are
		// stored, the size is 1 (the 46 group) and there is one copy.
		int defaultSize = settings.getInt("print_size", 1);
		int defaultCopies = settings.getInt("print_copies", 1);
		
		// keep the context
		OrderSummary.mContext = context;
		// Must run after mContext is set, because getSystemInfo reads the display metrics through
		// it. The metrics are used later for overlay widths and padding.
		getSystemInfo();
		ImageButton ibtnCancel = (ImageButton) conView.findViewById(R.id.ibtnCancel);
		ImageButton ibtnOK = (ImageButton) conView.findViewById(R.id.ibtnOK);
		ibtnCancel.setOnClickListener(onOKCancelListener);
		ibtnOK.setOnClickListener(onOKCancelListener);
		tvSummary = (TextView) conView.findViewById(R.id.tvSummary);
		tvSummary.setOnClickListener(this);

		dialogContainer = (RelativeLayout) conView.findViewById(R.id.dialogContainer);
		// Clears the click listener but leaves the container clickable, presumably so taps on the
		// overlay do not reach the order lists underneath.
		dialogContainer.setOnClickListener(null);
		
		
		int totalPrints = 0;
		int totalImages = 0;

		View v35 = conView.findViewById(R.id.rlyt35);
		View v46 = conView.findViewById(R.id.rlyt46);
		View v57 = conView.findViewById(R.id.rlyt57);
		View v68 = conView.findViewById(R.id.rlyt68);
		
		tvPrints35 = (TTextView) conView.findViewById(R.id.ttv35);
		tvPrints46 = (TTextView) conView.findViewById(R.id.ttv46);
		tvPrints57 = (TTextView) conView.findViewById(R.id.ttv57);
		tvPrints68 = (TTextView) conView.findViewById(R.id.ttv68);	

		tvPrints35.setPrintsContent(context.getString(R.string.order_summary_prints_count));
		tvPrints46.setPrintsContent(context.getString(R.string.order_summary_prints_count));
		tvPrints57.setPrintsContent(context.getString(R.string.order_summary_prints_count));
		tvPrints68.setPrintsContent(context.getString(R.string.order_summary_prints_count));
		
		v35.setClickable(true);
		v46.setClickable(true);
		v57.setClickable(true);
		v68.setClickable(true);

		v35.setOnClickListener(itemClickListener);
		v46.setOnClickListener(itemClickListener);
		v57.setOnClickListener(itemClickListener);
		v68.setOnClickListener(itemClickListener);

		rlyt35 = (RelativeLayout) conView.findViewById(R.id.rlyt35);
		rlyt46 = (RelativeLayout) conView.findViewById(R.id.rlyt46);
		rlyt57 = (RelativeLayout) conView.findViewById(R.id.rlyt57);
		rlyt68 = (RelativeLayout) conView.findViewById(R.id.rlyt68);
		String jobType = PrintOrderWrapper.getInstance().getJobTypeName(context);

		// Compares against a localised string, so collage mode depends on the wrapper returning
		// exactly that resource text.
		if(jobType!=null&&jobType.equals(context.getString(R.string.collage_print))){
			isCollage = true;
		}
		if(!isCollage){
			setTextforTV46(context);
		}
		// Counts every order, so each KeyValuePair records its position in the application's list
		// at build time. For example, the third order gets index 2 whatever group it lands in.
		int indexInSelectList = -1;
		for (PrintOrderInfo info : conSumerApp.getPrintOrderInfos()) {
			PrintOrder po = info.getPrintOrder();
			// The totals are taken before unset orders receive the default copy count, so the
			// first summary line uses the amounts the orders had on entry.
			totalPrints += po.getAmount();
			totalImages += 1;

			indexInSelectList++;
			if(!po.isSet){
				po.setSize(defaultSize);
				po.setAmount(defaultCopies);
			}
			
			// Size codes map to groups as 1 to 46, 2 to 57, 3 to 68 and 4 to 35. Any other code
			// falls into the 46 group. Each group list stays null until an order of that size
			// appears.
			switch (po.getSize()) {
			case 1:
				if (po46 == null) {
					po46 = new ArrayList<OrderSummary.KeyValuePair>();
				}
				po46.add(new KeyValuePair(indexInSelectList, po));
				break;
			case 2:
				if (po57 == null) {
					po57 = new ArrayList<OrderSummary.KeyValuePair>();
				}
				po57.add(new KeyValuePair(indexInSelectList, po));
				break;
			case 3:
				if (po68 == null) {
					po68 = new ArrayList<OrderSummary.KeyValuePair>();
				}
				po68.add(new KeyValuePair(indexInSelectList, po));
				break;
			case 4:
				if (po35 == null) {
					po35 = new ArrayList<OrderSummary.KeyValuePair>();
				}
				po35.add(new KeyValuePair(indexInSelectList, po));
				break;
			default:
				if (po46 == null) {
					po46 = new ArrayList<OrderSummary.KeyValuePair>();
				}
				po46.add(new KeyValuePair(indexInSelectList, po));
				break;
			}

		}

		updateTotalCount(totalPrints, totalImages);
		
		// A section with orders shows its copy total in the header. A section without orders is
		// hidden together with its separator. Separators are first hidden here and then shown
		// again below as needed.
		if (po35 != null) {
			tvPrints35.setNoContent(String.valueOf(calcTotalPrints(po35)));
			conView.findViewById(R.id.order_line_35).setVisibility(View.GONE);
		}else{
			if(isCollage||po35==null){
				rlyt35.setVisibility(View.GONE);
				conView.findViewById(R.id.order_line_35).setVisibility(View.GONE);
			}
			
		}
		if (po46 != null) {
			tvPrints46.setNoContent(String.valueOf(calcTotalPrints(po46)));
			conView.findViewById(R.id.order_line_46).setVisibility(View.GONE);
		}else{
			if(isCollage||po46==null){
				rlyt46.setVisibility(View.GONE);
				conView.findViewById(R.id.order_line_46).setVisibility(View.GONE);
			}
			
		
		}
		if (po57 != null) {
			tvPrints57.setNoContent(String.valueOf(calcTotalPrints(po57)));
			conView.findViewById(R.id.order_line_57).setVisibility(View.GONE);
		}else{
			if(isCollage||po57==null){
				rlyt57.setVisibility(View.GONE);
				conView.findViewById(R.id.order_line_57).setVisibility(View.GONE);
			}
			
		
		}
		if (po68 != null) {
			tvPrints68.setNoContent(String.valueOf(calcTotalPrints(po68)));
			
		}else{
			if(isCollage||po68==null){
				rlyt68.setVisibility(View.GONE);
			}
		
		}
		// A separator below a section is shown only when some later section also has orders. For
		// example, with only the 35 and 68 groups filled, line_35 is shown, while line_46 and
		// line_57 stay hidden.
		if((po35!=null&&po46!=null)||(po35!=null&&po57!=null)||(po35!=null&&po68!=null)){
			conView.findViewById(R.id.order_line_35).setVisibility(View.VISIBLE);
		}
		if((po46!=null&&po57!=null)||(po46!=null&&po68!=null)){
			conView.findViewById(R.id.order_line_46).setVisibility(View.VISIBLE);
		}
		if((po57!=null&&po68!=null)){
			conView.findViewById(R.id.order_line_57).setVisibility(View.VISIBLE);
		}
		// In collage mode, size selects the one section whose list is bound, in the order 46, then
		// 57, then 68. It stays -1 otherwise, and then all four lists get adapters, empty ones
		// included.
		int size = -1;
		if(isCollage){
			ViewGroup pView = (ViewGroup) rlyt46.getParent();
			// Hides every ImageView directly under the sections' parent, which covers the arrow
			// icons, because collage sections do not expand or collapse.
			for(int i=0;i<pView.getChildCount();i++){
				View cv = pView.getChildAt(i);
				if(cv instanceof ImageView){
					cv.setVisibility(View.GONE);
				}
			}
			if(po46!=null){
				size=0;
			}else if(po57!=null){
				size=1;
			}else if(po68!=null){
				size=2;
			}
		}
		// set the list adapters
		if (size==-1) {
			adapter35 = new listAdapter(po35);
			lv35 = (MockListView) conView.findViewById(R.id.lv35);
			lv35.setAdapter(adapter35);

			adapter46 = new listAdapter(po46);
			lv46 = (MockListView) conView.findViewById(R.id.lv46);
			lv46.setAdapter(adapter46);

			adapter57 = new listAdapter(po57);
			lv57 = (MockListView) conView.findViewById(R.id.lv57);
			lv57.setAdapter(adapter57);

			adapter68 = new listAdapter(po68);
			lv68 = (MockListView) conView.findViewById(R.id.lv68);
			// A second adapter instance is attached here, so adapter68 and the 68 list's own
			// adapter are different objects over the same po68 list.
			lv68.setAdapter(new listAdapter(po68));
		}else{
			if(size==0){
				adapter46 = new listAdapter(po46);
				lv46 = (MockListView) conView.findViewById(R.id.lv46);
				lv46.setAdapter(adapter46);	
				lv46.setVisibility(View.VISIBLE);
			}else if(size==1){
				adapter57 = new listAdapter(po57);
				lv57 = (MockListView) conView.findViewById(R.id.lv57);
				lv57.setAdapter(adapter57);	
				lv57.setVisibility(View.VISIBLE);
			}else if(size==2){
				adapter68 = new listAdapter(po68);
				lv68 = (MockListView) conView.findViewById(R.id.lv68);
				lv68.setAdapter(new listAdapter(po68));	
				lv68.setVisibility(View.VISIBLE);
			}
		}
		
		img35 = (ImageView) conView.findViewById(R.id.imgArrow0);
		img46 = (ImageView) conView.findViewById(R.id.imgArrow);
		img57 = (ImageView) conView.findViewById(R.id.imgArrow2);
		img68 = (ImageView) conView.findViewById(R.id.imgArrow3);

		// Tag 0 means the arrow is in its collapsed state. updateImgArrow flips it to 1 and back
		// each time a section is toggled.
		img35.setTag(0);
		img46.setTag(0);
		img57.setTag(0);
		img68.setTag(0);
		if(isCollage){
			img35.setImageResource(R.drawable.arrow_down);
			img46.setImageResource(R.drawable.arrow_down);
			img57.setImageResource(R.drawable.arrow_down);
			img68.setImageResource(R.drawable.arrow_down);
		}

		// init the PopupWindow to confirm the removal
		View view = LayoutInflater.from(context).inflate(R.layout.prompt_canceljob, null);
		// The popup is created once and reused for every delete tap. Setting it focusable lets it
		// take key events and outside touches while shown.
		popPromptCancelJob = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		popPromptCancelJob.setFocusable(true);
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
	
		// Measuring with an unspecified width makes getMeasuredHeight available before the popup
		// is first shown. ibtnClickListener needs that height to center the popup on the tapped
		// row.
		view.measure(w, 0);
		
		TextView tvContent = (TextView) view.findViewById(R.id.tvPromptContent);
		tvContent.setText(R.string.hint_remove_from_order);

		view.findViewById(R.id.btnYes).setOnClickListener(removeItemConfirmClickListener);
		view.findViewById(R.id.btnNo).setOnClickListener(removeItemConfirmClickListener);
		

	}

	private void setTextforTV46(Context context) {
	}

	/**
	 * Matches only the ASCII characters 0 to 9, not other Unicode digits.
	 */
	boolean isDigit(char c){
		if(c>='0'&&c<='9'){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Collage mode fills one number (total prints) into its format string, and print mode fills
	 * two (prints, then images). Both use the static context, so this must not run after recycle.
	 */
	private void updateTotalCount(int totalPrints, int totalImages) {
		if(isCollage){
			String txtSummary=String.format(mContext.getString(R.string.order_summary_for_collage), totalPrints);
			tvSummary.setText(txtSummary);
		}else{
			String txtSummary=String.format(mContext.getString(R.string.order_summary_for_prints), totalPrints, totalImages);
			tvSummary.setText(txtSummary);
		}
	}
	/**
	 * Setting the spannable text replaces the plain text, and the alert icon is bounded to its
	 * minimum size so setCompoundDrawables can draw it. The 10 dp padding is converted to pixels
	 * through the display density.
	 */
	void updateTvSummaryDigitColor(){
		if(isPrintsExceedLimit){
			SpannableStringBuilder builder=convertDigitToRed(tvSummary.getText().toString());
			tvSummary.setText(builder);
				
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.alert);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			
			tvSummary.setCompoundDrawables(drawable, null, null, null);
			tvSummary.setCompoundDrawablePadding((int)(10*dm.density));

			
		}else{
			tvSummary.setCompoundDrawables(null, null, null, null);
		}
	}
	
	/**
	 * Colors only the first run of consecutive digits. For example, in "Total 12 prints, 3 photos"
	 * the scan sets start=6 at '1' and end=8 at the space, so only "12" turns red.
	 */
	private SpannableStringBuilder convertDigitToRed(String txtSummary) {
		int start=-1;
		int end=-1;
		for(int i=0;i<txtSummary.length();i++){
			char c = txtSummary.charAt(i);
			if(isDigit(c)){
				if(start==-1)
				start=i;
				continue;
			}else{
				if(start!=-1){
					end=i;
					break;
				}
			}
		}
		SpannableStringBuilder builder=new SpannableStringBuilder(txtSummary);
		ForegroundColorSpan redSpan=new ForegroundColorSpan(Color.RED);
		builder.setSpan(redSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return builder;
	}

	/**
	 * Runs only after handleQRcodeResult has registered it. Each scan result refreshes the
	 * helper's network list, and a pending QR result is consumed at most once.
	 */
	private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
					){
				WifiHelper.getInstance(getActivity()).updateWifiList(mWifiManager.getScanResults());
				
				if(QRCodeResult!=null&& !QRCodeResult.isEmpty() ){ 
					String[] qrStr = QRCodeResult.split("\n");
					// Cleared before connecting, so later scan broadcasts do not retry the same
					// network.
					QRCodeResult=null;
					if(qrStr==null||qrStr.length==0 ){
						return; 
					}else {
						boolean con = false;
						// Drops a trailing carriage return so that CRLF-terminated codes yield a
						// clean SSID. The password line, if any, is used as it is.
						qrStr[0]=qrStr[0].replace("\r", "");
						String ssid = qrStr[0];
						String pwd=""; 
						if(qrStr.length>1){
							pwd = qrStr[1];
						}
						// An empty password selects an open network, and any other password
						// selects WPA. For example, "Shop\r\nabc123" gives SSID "Shop" with WPA,
						// while "Shop" alone connects without a password.
						if(pwd.equals("")){
							con = WifiHelper.getInstance(mContext).autoConnectPrintPlace(ssid, pwd, WifiHelper.WifiCipherType.WIFICIPHER_NOPASS);
						}
						else {
							con = WifiHelper.getInstance(mContext).autoConnectPrintPlace(ssid, pwd, WifiHelper.WifiCipherType.WIFICIPHER_WPA);

						}
						
						if(!con){
							dismissDialog();
							Toast.makeText(mContext, mContext.getResources().getString(R.string.connect_network_failed),1).show();

						}		
					}
				}
				
				
				
			}
		}
	};
	
	/**
	 * Fires on every connectivity change. Discovery starts only after a scan has filled the wifi
	 * list and the device has a non-zero IP address and an SSID, which means the join has actually
	 * completed.
	 */
	private BroadcastReceiver mWifiConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				if(WifiHelper.getInstance(getActivity()).getWifiList()!=null){
					if((mWifiManager.getConnectionInfo().getIpAddress()==0)||mWifiManager.getConnectionInfo().getSSID()==null){
						return;
					}else{
						// Connect to the PrintMate
				       	Runnable rConnect = new Runnable() {
		
							@Override
							public void run() {
								try {
									PrintMateHelper.getInstance().seekPrintMate(OrderSummary.this);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						};
						// Calling run() directly executes the search synchronously on the thread
						// delivering the broadcast, not on a new thread.
						rConnect.run();
					}
				}
			}
		}
	};
	
	/**
	 * Sums copy amounts, not rows. For example, two photos with 2 and 3 copies give 5.
	 */
	private int calcTotalPrints(List<KeyValuePair> pos) {
		int count = 0;
		for (KeyValuePair pk : pos) {
			count += pk.pOrder.getAmount();
		}
		return count;
	}

	/**
	 * The hub info request has no listener, so its result only refreshes the wrapper's cached
	 * PrintHubInfo, which updateTotalCountForItem later reads. The method returns false in every
	 * case.
	 */
	public boolean showOrderView() {
		if (dSummary != null && !dSummary.isShowing()) {
			dSummary.show();
			
			// refresh the print hub info
			PrintOrderWrapper.getInstance().getPrintHubInfo(mContext, false, null);
			
		}
		return false;
	}

	public boolean isShowing() {
		return dSummary != null && dSummary.isShowing();
	}

	private boolean dismissOrderView() {
		boolean result = false;
		if (dSummary != null) {
			dSummary.dismiss();
			result = true;
		}
		return result;
	}

	class ViewHolder {
		ImageView img;
		TextView tvCopies;
		ImageButton ibtnDelete;
		ImageButton ibtnDown;
		ImageButton ibtnUp;
	}

	private ArrayList<Integer> delIndexsInGallery;
	private ArrayList<String> delPaths;

	/**
	 * Gallery indexes and paths of removed photos collect across removals and stay null if nothing
	 * was removed. recycle() clears both, so callers must read them before the summary is
	 * released.
	 */
	public ArrayList<Integer> getIndexsDeleted() {
		return delIndexsInGallery;
	}

	public ArrayList<String> getPathsDeleted() {
		return delPaths;
	}

	/**
	 * Rows are inflated fresh on every getView call, without convertView reuse. getView is also
	 * called with a null parent just to queue thumbnail loading, and the view it returns is then
	 * discarded.
	 */
	class listAdapter extends BaseAdapter {
		private List<KeyValuePair> list = null;
		/**
		 * Positions still waiting for a thumbnail. Only one ThumbLoader runs at a time, and each
		 * finished load starts the next queued position.
		 */
		List<Integer> positionList = new ArrayList<Integer>();
		public listAdapter() {

		}

		public listAdapter(List<KeyValuePair> poList) {
			list = poList;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns null once recycle has cleared the static context, which also stops the
			// chained thumbnail loads.
			if (mContext == null) {
				return null;
			}
			View itemView = null;
			
			if(isCollage){
				itemView = View.inflate(mContext, R.layout.orderlist_item_collage, null);
			}else{
				itemView = View.inflate(mContext, R.layout.orderlist_item, null);
			}
			
			ImageView img = (ImageView) itemView.findViewById(R.id.imgThumb);
			TextView tvCopies = (TextView) itemView.findViewById(R.id.tvCopy);
			ImageButton ibtnDelete = (ImageButton) itemView.findViewById(R.id.ibtnDelete);
			ImageButton ibtnDown = (ImageButton) itemView.findViewById(R.id.ibtnDown);
			ImageButton ibtnUp = (ImageButton) itemView.findViewById(R.id.ibtnUp);
			int size = list.get(position).pOrder.getSize();
			PrintOrder po = list.get(position).pOrder;
			// Get thumbnail from the cache
			SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(BitmapCache.getInstance(mContext).getBitmapFromCache(po.path));
			// If the thumbnail is not cached, create it (in the background for prints)
			if (sBmp.get() == null) {
				if(isCollage){
					sBmp = new SoftReference<Bitmap>( PrintsHelper.getInstance(mContext).createThumbnail(po.path, 100, 100));
					
				}else{
					positionList.add(position);
					img.setImageResource(R.drawable.roll_photo_bg);
					// A load already in progress leaves this position queued. onPostExecute picks
					// it up later from positionList.
					if(loader==null){
						loader = new ThumbLoader();
						loader.p=position;
						loader.size=size;
						loader.execute(po.path);
					}
				}
			
			}
			// On a print-mode cache miss the soft reference holds null, so this call replaces the
			// placeholder with no image until the loader fills the row.
			img.setImageBitmap(sBmp.get());
			tvCopies.setText(String.valueOf(po.getAmount()));
			// Each button carries the group's size code as its tag. ibtnClickListener uses it to
			// find the adapter that owns the row.
			ibtnDelete.setTag(size);
			ibtnDelete.setOnClickListener(ibtnClickListener);
			ibtnDown.setTag(size);
			ibtnDown.setOnClickListener(ibtnClickListener);
			ibtnUp.setTag(size);
			ibtnUp.setOnClickListener(ibtnClickListener);
			return itemView;
		}

		ThumbLoader loader;
		public class ThumbnailHolder{
			public ThumbnailHolder (String i,Bitmap b,int position,int size){
				this.bitmap = b;
				this.info = i;
				p=position;
				this.size = size;
			}
			int p;
			public Bitmap bitmap;
			public String info;
		    int size;
		}
		class ImageItem{
			ImageView iView;
			String path;
			public ImageItem(String p,ImageView view){
				path = p;
				iView = view;
			}
		}
		class ThumbLoader extends AsyncTask<String, Void, ThumbnailHolder>{
			int p;
			int size;
			/**
			 * Captured at construction, so the background work keeps the context even if recycle
			 * nulls the static field meanwhile.
			 */
			Context ctx = mContext;
			@Override
			protected ThumbnailHolder doInBackground(String... params) {
				String path = params[0];
				// A thumbnail that cannot be decoded is replaced with the broken-image drawable,
				// and its path is recorded in the application's broken list. The cast assumes the
				// context is an Activity.
				Bitmap bmp = PrintsHelper.getInstance(ctx).createThumbnail(path, 100, 100);				
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(ctx.getResources(),
							R.drawable.image_broken);
					ConsumerApplication ca =(ConsumerApplication) ((Activity)ctx).getApplication();
					ca.getBrokenImageList().add(path);
				}
				
				return new ThumbnailHolder(path, bmp, p,size);
			}
			@Override
			protected void onPostExecute(ThumbnailHolder result) {
				if(mContext==null){
					return;
				}else{
					Log.e("THUMBLOADER", "onPostExcute_"+result.p);
					// Clearing loader lets the next getView call start a new task.
					loader = null;
					String path = result.info;
					SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(result.bitmap);
					if (bitmap.get() != null) {
						BitmapCache.getInstance(mContext).addBitmapToCache(path, bitmap.get());
							MockListView lvView=null;
							// Uses the same size-to-group mapping as init: 1 to 46, 2 to 57, 3 to
							// 68 and 4 to 35. The row is looked up by child index in that list
							// view and updated only if it still exists.
							if(size==1){
								lvView = lv46;
							}else if(size==2){
								lvView = lv57;
							}else if(size==3){
								lvView = lv68;
							}else if(size==4){
								lvView = lv35;
							}
							
							if(lvView!=null&&lvView.getChildAt(result.p)!=null&&lvView.getChildAt(result.p).findViewById(R.id.imgThumb)!=null){
								ImageView iView = (ImageView) lvView.getChildAt(result.p).findViewById(R.id.imgThumb);
								iView.setImageBitmap(bitmap.get());
							}
					}
					// Removing the Integer object, not the int, deletes the value rather than the
					// element at that index. Calling getView on the head of the queue then starts
					// its load.
					positionList.remove((Integer)result.p);
					if (positionList.size() > 0) {
						getView(positionList.get(0), null, null);
					}
					
				}
				
			}
		}
		
	}

	/**
	 * Runs when the user answers the delete popup. Yes removes the order identified by delIndex
	 * from the application list, the group header count, the list view and the adapter, and closes
	 * the summary when no orders remain.
	 */
	private android.view.View.OnClickListener removeItemConfirmClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			popPromptCancelJob.dismiss();
			
			if (v.getId() == R.id.btnYes) {
				View view=vDel;
				MockListView lv;
				int position;
				// Rows are nested one level deeper when the button sits inside a LinearLayout, so
				// the walk up to the MockListView and row view differs by one parent.
				if(view.getParent() instanceof LinearLayout){
					lv = (MockListView) view.getParent().getParent().getParent();
					position=lv.getIndex((View) view.getParent().getParent());
				}else{
					lv = (MockListView) view.getParent().getParent();
					position = lv.getIndex((View) view.getParent());
				}
				
				listAdapter mAdapter = null;
				int index = delIndex;
				PrintOrder po = conSumerApp.getPrintOrder(index);
				if(delIndexsInGallery==null){
					delIndexsInGallery = new ArrayList<Integer>();
				}
				// The gallery index and the path are recorded before removal. removedPath takes
				// precedence over path when it is set, so callers get the original photo location.
				delIndexsInGallery.add(po.indexInGallery);
				if(delPaths==null){
					delPaths = new ArrayList<String>();				
				}
				String path="";
				if(conSumerApp.getPrintOrder(index).removedPath==null){
					path=conSumerApp.getPrintOrder(index).path;
				}else{
					path=conSumerApp.getPrintOrder(index).removedPath;
				}
				delPaths.add(path);
				conSumerApp.getPrintOrderInfos().remove(index);
				// Subtracts this photo's full copy amount from its group header. The PrintOrder
				// object stays usable after being removed from the list.
				updatePrints(po, false, po.getAmount(), view);
				lv.removeViewAt(position);
				updateTotalCountForItem();
				
				switch (po.getSize()) {
				case 1:
					mAdapter = adapter46;
					
					break;
				case 2:
					mAdapter = adapter57;
					break;
				case 3:
					mAdapter = adapter68;
					break;
				case 4:
					mAdapter = adapter35;
					break;
				}
				mAdapter.list.remove(position);
				// Existing queue entries refer to positions from before the removal. Calling
				// getView for each remaining row queues again those whose thumbnails are still
				// missing.
				mAdapter.positionList.clear(); // rows to load shift; the loop below lists them again
				if (mAdapter != null) {
					
						for (int i = 0; i < mAdapter.getCount(); i++) {
							mAdapter.getView(i, null, null);
						}
					
				}
				noPrintOrderandGoBack(view);
					
				}
			
		}
	};

	/**
	 * Handles delete, decrease and increase for one row. It locates the row's adapter and
	 * position, matches the photo path to find the order's index in the application list, and then
	 * refreshes the counts and totals.
	 */
	private OnClickListener ibtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			listAdapter mAdapter = null;
			// The tag is the size code set in getView, and it selects the adapter of the section
			// that contains the button.
			int fromSize = (Integer) v.getTag();
			switch (fromSize) {
			case 1:
				mAdapter = adapter46;
				break;
			case 2:
				mAdapter = adapter57;
				break;
			case 3:
				mAdapter = adapter68;
				break;
			case 4:
				mAdapter = adapter35;
				break;
			}

			MockListView mockListView;
			int position;

			if(v.getParent() instanceof LinearLayout){
				mockListView = (MockListView) v.getParent().getParent().getParent();
				position = mockListView.getIndex((View) v.getParent().getParent());
			}else{
				mockListView = (MockListView) v.getParent().getParent();
				position = mockListView.getIndex((View) v.getParent());
			}
			// Finds the first order with the same path. If no path matches, index ends equal to
			// the list size.
			int index=0;
			for(PrintOrderInfo ppo:conSumerApp.getPrintOrderInfos()){
				if(mAdapter.list.get(position).pOrder.path.equals(ppo.getPrintOrder().path)){
					break;
				}
				index++;
			}
			delIndex=index;
			
			
			
			PrintOrder po = conSumerApp.getPrintOrder(index);
			switch (v.getId()) {
			case R.id.ibtnDelete:
				View pView = (View) v.getParent();
				
				vDel=v;
				
				View vPopContent = popPromptCancelJob.getContentView();

				// Drops the popup from the row and shifts it up by half the row height plus half
				// the popup height. That centers it vertically on the row, using the height
				// measured in init.
				popPromptCancelJob.showAsDropDown(pView, 0, -(pView.getHeight()/2+vPopContent.getMeasuredHeight()/2));

				break;
			case R.id.ibtnDown:
				// Copy counts stay within 1 to 99. Taps at either limit return before anything is
				// stored, so the totals are not recomputed.
				if (po.getAmount() > 1) {
					po.setAmount(po.getAmount() - 1);
					po.isSet = true;
					updatePrints(po, false, 1, v);
				} else {
					return;
				}
				conSumerApp.setPrintOrder(index, po);
				mAdapter.list.set(position, new KeyValuePair(index, po));
				TextView tv = null;

				// The count label is the first TextView among the button's siblings. Its text is
				// parsed and changed by one, in step with the order's amount.
				ViewGroup vg = (ViewGroup) v.getParent();
				for (int i = 0; i < vg.getChildCount(); i++) {
					View cv = vg.getChildAt(i);
					if (cv instanceof TextView) {
						tv = (TextView) cv;
						break;
					}
				}
				int number = Integer.parseInt(tv.getText().toString());
				if (number > 1) {
					tv.setText(String.valueOf(--number));
				}
				updateTotalCountForItem();
				break;
			case R.id.ibtnUp:
				if (po.getAmount() < 99) {
					po.setAmount(po.getAmount() + 1);
					po.isSet = true;
					updatePrints(po, true, 1, v);
				} else {
					return;
				}
				conSumerApp.setPrintOrder(index, po);
				mAdapter.list.set(position, new KeyValuePair(index, po));
				
				
				tv = null;

				vg = (ViewGroup) v.getParent();
				for (int i = 0; i < vg.getChildCount(); i++) {
					View cv = vg.getChildAt(i);
					if (cv instanceof TextView) {
						tv = (TextView) cv;
						break;
					}

				}

				number = Integer.parseInt(tv.getText().toString());
				if (number < 99) {
					tv.setText(String.valueOf(++number));
				}
				updateTotalCountForItem();
				break;
			default:
				break;
			}
			// Resets the summary text from the fresh totals. This replaces the text that
			// updateTotalCountForItem just set.
			int totalPrints = 0;
			int totalImages = 0;
			for (PrintOrderInfo p : conSumerApp.getPrintOrderInfos()) {
				PrintOrder printOrder = p.getPrintOrder();
				totalPrints += printOrder.getAmount();
				totalImages += 1;
			}
			
			updateTotalCount(totalPrints, totalImages);
			
		}
	};

	/**
	 * 
	 * @param printOrder
	 * @param isAdd
	 * @param number
	 *            : how much prints changed.
	 */
	private void updatePrints(PrintOrder printOrder, boolean isAdd, int number,View v) {
		// Adds or subtracts number on the header count of the order's size group. For example, a
		// header of 5 with a removed photo of 2 copies becomes 3, and unknown sizes fall back to
		// the 46 header.
		TTextView ttv = null;
		int count=0;
		switch (printOrder.getSize()) {
		case 1:
			ttv = tvPrints46;
			break;
		case 2:
			ttv = tvPrints57;
			break;
		case 3:
			ttv = tvPrints68;
			break;
		case 4:
			ttv = tvPrints35;
			break;
		default:
			ttv = tvPrints46;
			break;
		}

		if (isAdd) {
			count = Integer.valueOf(ttv.getNoCount());
			count += number;
			ttv.setNoContent(String.valueOf(count));
		} else {
			count = Integer.valueOf(ttv.getNoCount());
			count = count - number;
			ttv.setNoContent(String.valueOf(count));
		}
		
	}

	/**
	 * Pairs an order with its position in the application list at the time init built the groups.
	 * That index is not updated after removals.
	 */
	class KeyValuePair {
		int index;
		PrintOrder pOrder;

		public KeyValuePair() {

		}

		public KeyValuePair(int i, PrintOrder po) {
			index = i;
			pOrder = po;
		}
	}

	private MockListView lv35;
	private MockListView lv46;
	private MockListView lv57;
	private MockListView lv68;
	private ImageView img35;
	private ImageView img46;
	private ImageView img57;
	private ImageView img68;
	listAdapter adapter35;
	listAdapter adapter46;
	listAdapter adapter57;
	listAdapter adapter68;
	
	DisplayMetrics dm=null;
	private TextView tvSummary;

	private TTextView tvPrints68;

	private TTextView tvPrints57;
	private TTextView tvPrints46;
	private TTextView tvPrints35;
	private RelativeLayout rlyt35;
	private RelativeLayout rlyt46;
	private RelativeLayout rlyt57;
	private RelativeLayout rlyt68;

	List<OrderSummary.KeyValuePair> po35 = null;
	List<OrderSummary.KeyValuePair> po46 = null;
	List<OrderSummary.KeyValuePair> po57 = null;
	List<OrderSummary.KeyValuePair> po68 = null;

	/**
	 * Toggles a section's list open or closed when its header is tapped, except in collage mode. A
	 * non-null tag on the list marks an animation in progress, so taps during it are ignored.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!isCollage) {
				switch (v.getId()) {
				case R.id.rlyt35:
					if (lv35.getTag() == null) {
						lv35.startAnimation(new ViewExpandAnimation(lv35, img35));
					}
					break;
				case R.id.rlyt46:
					if (lv46.getTag() == null) {
						lv46.startAnimation(new ViewExpandAnimation(lv46, img46));
					}
					break;
				case R.id.rlyt57:
					if (lv57.getTag() == null) {
						lv57.startAnimation(new ViewExpandAnimation(lv57, img57));
					}
					break;
				case R.id.rlyt68:
					if (lv68.getTag() == null) {
						lv68.startAnimation(new ViewExpandAnimation(lv68, img68));
					}
					break;
				}
			}

		}
	};

	/**
	 * Expands or collapses a view by animating its bottom margin between 0 and minus its measured
	 * height. The view must be a direct child of a LinearLayout for the layout params cast to
	 * work.
	 */
	class ViewExpandAnimation extends Animation {
		private LinearLayout.LayoutParams mViewLayoutParams;
		private View mAnimationView;
		private ImageView imgArrow;

		public ViewExpandAnimation(View view, ImageView img) {
			mAnimationView = null;
			mViewLayoutParams = null;
			mStart = 0;
			mEnd = 0;
			// duration 100ms
			setDuration(100);
			// At first time Init
			mAnimationView = view;
			mViewLayoutParams = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();

			mStart = mViewLayoutParams.bottomMargin;
			// A non-zero margin means the view is collapsed, so it animates to 0 to expand.
			// Otherwise it collapses to minus its height. For example, a 300 px list at margin 0
			// reaches -150 at half time and -300 at the end.
			mEnd = mStart != 0 ? 0 : -view.getMeasuredHeight();

			view.setVisibility(View.VISIBLE);

			imgArrow = img;
			// Flips the arrow as the animation starts, and setting the tag blocks further toggles
			// until applyTransformation clears it.
			updateImgArrow(imgArrow);

			mAnimationView.setTag(0);
		}

		private int mStart;
		private int mEnd;

		public ViewExpandAnimation(View view, int duration, int height) {
			mAnimationView = null;
			mViewLayoutParams = null;
			mStart = 0;
			mEnd = 0;
			setDuration(duration);
			// At first time Init
			mAnimationView = view;
			mViewLayoutParams = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();

			mStart = mViewLayoutParams.bottomMargin;
			mEnd = mStart != 0 ? 0 : -view.getMeasuredHeight();

			view.setVisibility(View.VISIBLE);
		}

		public ViewExpandAnimation(View view) {
			mAnimationView = null;
			mViewLayoutParams = null;
			mStart = 0;
			mEnd = 0;
			// duration 100ms
			setDuration(100);
			// At first time Init
			mAnimationView = view;
			mViewLayoutParams = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();

			mStart = mViewLayoutParams.bottomMargin;
			mEnd = mStart != 0 ? 0 : -view.getMeasuredHeight();

			view.setVisibility(View.VISIBLE);
		}
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// Intermediate frames interpolate the margin linearly. The final frame sets the exact
			// end value, hides a collapsed view with GONE, and clears the in-progress tag.
			if (interpolatedTime < 1f) {
				mViewLayoutParams.bottomMargin = mStart + (int) ((mEnd - mStart) * interpolatedTime);
				mAnimationView.requestLayout();
			} else {
				mViewLayoutParams.bottomMargin = mEnd;
				mAnimationView.requestLayout();
				if (mEnd != 0)
					mAnimationView.setVisibility(View.GONE);
				// Update anim-flag
				mAnimationView.setTag(null);
			}
		}

		@Override
		public boolean hasEnded() {
			return super.hasEnded();
		}
	}

	/**
	 * An arrow without a tag is left unchanged. Tag 0 shows the down arrow and becomes 1, and tag
	 * 1 shows the right arrow and becomes 0.
	 */
	private void updateImgArrow(ImageView img) {

		if (img.getTag() != null) {

			int tag = (Integer) img.getTag();
			if (tag == 0) {
				img.setImageResource(R.drawable.arrow_down);
				img.setTag(1);
			} else {
				img.setImageResource(R.drawable.arrow_right);
				img.setTag(0);
			}

		}

	}

	private void getSystemInfo() {
		dm = mContext.getResources().getDisplayMetrics();
	}


	/**
	 * Recounts prints and images from the application list and checks the print limit. Only a
	 * cached PrintHubInfo updates the limit flag and its highlight, so without hub info the
	 * previous flag value stays.
	 */
	private void updateTotalCountForItem() {
		int totalPrints = 0;
		int totalImages = 0;
		
		for(PrintOrderInfo poi:conSumerApp.getPrintOrderInfos()){
			PrintOrder po = poi.getPrintOrder();
			totalPrints += po.getAmount();
			totalImages += 1;
		}
		PrintHubInfo phi = PrintOrderWrapper.getInstance().getPrintHubInfo();
		if(phi!=null){
			// A maximum of 0 or -1 means no limit. For example, a maximum of 50 with 51 prints
			// sets the flag, and 50 prints clears it.
			if(phi.getMaxPrints()<totalPrints&&phi.getMaxPrints()!=0&&phi.getMaxPrints()!=-1){
				isPrintsExceedLimit =true;
			}else{
				isPrintsExceedLimit =false;
			}
			updateTvSummaryDigitColor();
	
		}
		updateTotalCount(totalPrints, totalImages);
		
	}
	public Dialog getOrderSummary() {
		return dSummary;
	}

	RelativeLayout dialogContainer;

	/**
	 * Replaces any overlay content with a centered spinner. The -1 passed to addRule is
	 * RelativeLayout.TRUE.
	 */
	public void showProgressBar() {
		if (dialogContainer != null) {
			dialogContainer.removeAllViews();
			ProgressBar pb = new ProgressBar(mContext);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			dialogContainer.addView(pb,lp);
			dialogContainer.setVisibility(View.VISIBLE);
		}
	}

	public void setContinueClickListener(android.view.View.OnClickListener continueClick) {
		okClickListener = continueClick;

	}

	public void setDismissListener(OnDismissListener onDismiss) {
	}

	private OnClickListener okClickListener;
	private OnClickListener cancelClickListener;
	private PopupWindow popPromptCancelJob;
	private View vDel;

	public void setPreviousClickListener(android.view.View.OnClickListener previousClick) {
		cancelClickListener = previousClick;

	}

	/**
	 * Unregisters the wifi receivers and drops the views, lists, listeners and the shared static
	 * context. Callbacks that check mContext then return early, and further calls that use views
	 * or mContext will fail.
	 */
	public void recycle() {
		
		unregisterWifiReceivers();
		dSummary=null;
		conView=null;
		mContext=null;
		isCollage = false;
		tvSummary=null;
		po35 = null;
		po46 = null;
		po57 = null;
		po68 = null;
		img35 = img46=img57=img68 = null;
		lv35=lv46 = lv57 = lv68 = null;
		tvPrints68=tvPrints57= tvPrints46= tvPrints35 =null;
		rlyt35 = rlyt46 = rlyt57 = rlyt68 = null;
		adapter35 = adapter46 = adapter57 = adapter68 = null;
		okClickListener=null;
		cancelClickListener=null;
		popPromptCancelJob=null;
		vDel = null;
		delIndexsInGallery = null;
		delPaths = null;
		System.gc();
	}
	/**
	 * Stays true unless the user proceeds through executeOK, so callers can tell a cancel from a
	 * continue after the dialog closes.
	 */
	public boolean isCancel = true;

	private android.view.View.OnClickListener onOKCancelListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibtnCancel:
				cancelDialog(v);
				break;
			case R.id.ibtnOK:
				// Hub info is fetched only when none is cached, and printer info is fetched every
				// time. Both report to printListener from the worker thread.
				showProgressBar();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						if(PrintOrderWrapper.getInstance().getPrintHubInfo()==null){
							PrintOrderWrapper.getInstance().getPrintHubInfo(mContext, false, printListener);
						}
						PrintOrderWrapper.getInstance().getPrinterInfo(mContext, false, printListener);
					}
				}).start();
				
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Requires setPreviousClickListener to have been called first. The caller's listener runs
	 * before the dialog is dismissed and released.
	 */
	private void cancelDialog(View v) {
		isCancel = true;
		cancelClickListener.onClick(v);
		dismissOrderView();
		recycle();
	}

	/**
	 * Does nothing when the order is empty. Otherwise it either shows the limit dialog or hands
	 * off to the continue listener and releases this object.
	 */
	private void executeOK(View v) {
		if (conSumerApp.getPrintOrderInfos().size() > 0) {
			if(isPrintsExceedLimit){
				showPrintsExceededDialog();
			}
			else{
				showProgressBar();
				okClickListener.onClick(v);
				isCancel = false;
				recycle();
			}

			
		}
	}
	
	/**
	 * Called after removals. Once the last order is gone, the summary behaves as if the user had
	 * pressed cancel.
	 */
	private void noPrintOrderandGoBack(View v) {
		if (conSumerApp.getPrintOrderInfos().size() ==0) {
			isCancel = true;
			cancelClickListener.onClick(v);
			dismissOrderView();
			recycle();
		}
	}
	
	public void dismissDialog(){
		dialogContainer.setVisibility(View.GONE);
	}
	/**
	 * Guards unregisterWifiReceivers so that receivers are unregistered only after
	 * handleQRcodeResult has registered them.
	 */
	private boolean isWifiReceiversRegistered = false;
	private void unregisterWifiReceivers() {
		if (isWifiReceiversRegistered && getActivity() != null) {
			getActivity().unregisterReceiver(mWifiScanReceiver);
			getActivity().unregisterReceiver(mWifiConnectionReceiver);
			isWifiReceiversRegistered = false;
		}
	}
	private ConnectVPM tConncectVPM;
	private WifiManager mWifiManager;
	String QRCodeResult;

	// The scanned QR code holds the SSID and an optional password on separate lines;
	// the network is joined once the wifi scan results arrive.
	public void handleQRcodeResult (int requestCode, int resultCode, Intent intent){
		
		// Request code 0 matches the scanner started from the QR button in onClick. The raw text
		// is kept for the scan receiver, which does the actual join.
		if (requestCode == 0) { 
		       if(resultCode == Activity.RESULT_OK){
		           String rel = intent.getStringExtra("RESULT");
		           QRCodeResult = rel;
					String[] qrStr = rel.split("\n");
					if(qrStr==null||qrStr.length==0 ){
						return; 
					}else {
						try{
							qrStr[0]=qrStr[0].replace("\r", "");
							String ssid = qrStr[0];
							
							String pwd=""; 
							if(qrStr.length>1){
								pwd = qrStr[1];
							}
							showProgressBar();
							
							// Unregisters any earlier pair before registering again, so repeated
							// scans do not register the receivers twice.
							unregisterWifiReceivers();
							getActivity().registerReceiver(mWifiScanReceiver,
									new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
							
							mWifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
					        mWifiManager.startScan();
					        // Clearing the helper's list makes the connectivity receiver wait
					        // until fresh scan results arrive before it searches.
					        WifiHelper.getInstance(getActivity()).setWifiListNull();
							getActivity().registerReceiver(mWifiConnectionReceiver,
									new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
							isWifiReceiversRegistered = true;
							
						}
						catch(Exception e){
							
							Toast.makeText(mContext, mContext.getResources().getString(R.string.connect_network_failed),1).show();

						}
						
					}
		       }else if(resultCode == Activity.RESULT_CANCELED){
		             Toast.makeText(mContext, mContext.getResources().getString(R.string.cancel_qrcode),1).show();
		       }
		  }   

		
	}
	
	private Activity activity;
	public Activity getActivity() { return activity; }
	public void setActivity(Activity activity) { this.activity = activity; }
	
	/* (non-Javadoc)
	 * @see com.vallenor.mobile.util.lck.discover.PrintMateListener#onPrintMateDiscovered(com.vallenor.mobile.util.lck.discover.PrintMate)
	 */
	@Override
	public void onPrintMateDiscovered(PrintMate printMate) {
		// Ignored once the summary is recycled. Otherwise it stores the device IP, stops the
		// polling loop and continues the order on the UI thread, because discovery calls back off
		// it.
		if(mContext!=null){
		SharedPreferrenceUtil.saveString(mContext, R.string.spsn_pm_ip, printMate.getIP());
		isStopConnect=true;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissDialog();
				executeOK(conView.findViewById(R.id.ibtnOK));
			}
		});
		}
		
	}
	/**
	 * Repeats the UDP search every 500 ms until a discovery or an error sets isStopConnect, then
	 * clears its own field.
	 */
	private class ConnectVPM extends Thread {
		
		@Override
		public void run() {
			while(!isStopConnect){
			PrintMateHelper.getInstance().seekPrintMateByUDPThread(OrderSummary.this);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			}
			tConncectVPM=null;
		}
	}
	public boolean isStopConnect=false;
	@Override
	public void onError(String error) {
		// Hides the overlay on the UI thread and stops any polling loop.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissDialog();
			}
		});
		isStopConnect=true;
	}
	
	/**
	 * Fills the two messages with the 46 and 35 size labels, in an order that depends on the
	 * wrapper's saved flag. The overlay is three quarters of the screen width, for example 810 px
	 * on a 1080 px display.
	 */
	void showValidationDialog(){
		if (dialogContainer != null) {
			dialogContainer.removeAllViews();
			View view = View.inflate(mContext, R.layout.dialog_ordersummary_validation, null);
			LayoutParams lp = new LayoutParams(dm.widthPixels*3/4,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			String notSupport = "";
			String wouldChange = "";
			if(PrintOrderWrapper.getInstance().isNoritsuSupport3RWrapper()){
				notSupport = String.format(mContext.getString(R.string.txt_odsvalidation_not_supported), mContext.getString(com.vallenor.mobile.util.R.string.l_size46_left),mContext.getString(com.vallenor.mobile.util.R.string.l_size35_left));
				wouldChange = String.format(mContext.getString(R.string.txt_odsvalidation_doyou_change), mContext.getString(com.vallenor.mobile.util.R.string.l_size35_left),mContext.getString(com.vallenor.mobile.util.R.string.l_size46_left));
			}else{
				wouldChange = String.format(mContext.getString(R.string.txt_odsvalidation_doyou_change), mContext.getString(com.vallenor.mobile.util.R.string.l_size46_left),mContext.getString(com.vallenor.mobile.util.R.string.l_size35_left));
				notSupport = String.format(mContext.getString(R.string.txt_odsvalidation_not_supported), mContext.getString(com.vallenor.mobile.util.R.string.l_size35_left),mContext.getString(com.vallenor.mobile.util.R.string.l_size46_left));
			}
			((TextView)view.findViewById(R.id.tvNotSupport)).setText(notSupport);
			((TextView)view.findViewById(R.id.tvWouldChange)).setText(wouldChange);
			dialogContainer.addView(view,lp);
			dialogContainer.setVisibility(View.VISIBLE);
			
			conView.findViewById(R.id.btnChange).setOnClickListener(this);
			conView.findViewById(R.id.btnRemove).setOnClickListener(this);
		}
	}
	
	void showNotConnectedDialog(){
		if (dialogContainer != null) {
			dialogContainer.removeAllViews();
			View view = View.inflate(mContext, R.layout.dialog_ordersummary_notconnect, null);
			LayoutParams lp = new LayoutParams(dm.widthPixels*3/4,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			dialogContainer.addView(view,lp);
			dialogContainer.setVisibility(View.VISIBLE);
			
			conView.findViewById(R.id.ibtnDone).setOnClickListener(this);
			conView.findViewById(R.id.ibtnQR).setOnClickListener(this);
		}
	}
	
	/**
	 * The message shows the hub's maximum print count, so cached PrintHubInfo must exist before
	 * this is called.
	 */
	void showPrintsExceededDialog(){
		if (dialogContainer != null) {
			dialogContainer.removeAllViews();
			View view = View.inflate(mContext, R.layout.dialog_ordersummary_exceedlimit, null);
			LayoutParams lp = new LayoutParams(dm.widthPixels*3/4,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);

			((TextView)view.findViewById(R.id.tvPrintsExceedLimit)).setText(String.format(mContext.getString(R.string.txt_maxprintlimit_exceeded), PrintOrderWrapper.getInstance().getPrintHubInfo().getMaxPrints()));
			dialogContainer.addView(view,lp);
			dialogContainer.setVisibility(View.VISIBLE);
			view.findViewById(R.id.btnClose).setOnClickListener(this);
		}
	}
	
	/**
	 * Delegates to the application and needs a non-null activity and context.
	 */
	boolean validatePrintsizes(){
		return ((ConsumerApplication)getActivity().getApplication()).validateAllPrintSize(mContext);

	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.btnClose:
			dismissDialog();
			break;
		case R.id.tvSummary:
			if(isPrintsExceedLimit){
				showPrintsExceededDialog();
			}
			break;
		case R.id.ibtnQR:
			// Turns wifi on before launching the scanner, so that the scan started in
			// handleQRcodeResult can run.
			WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			manager.setWifiEnabled(true);
			Intent iUDP = new Intent(mContext,Barcodescan.class);
			getActivity().startActivityForResult(iUDP,0);
			break;
		
		case R.id.ibtnDone:
			dismissDialog();
			break;
		case R.id.btnChange:
			PrintOrderWrapper.getInstance().saveNoritsuSupport3RWrapper(PrintOrderWrapper.getInstance().isNoritsuSupport3R());
			SharedPreferrenceUtil.saveBoolean(mContext,com.vallenor.mobile.util.R.string.sps_isnoritsu_3r, PrintOrderWrapper.getInstance().isNoritsuSupport3RWrapper());
			setTextforTV46(mContext);
			dismissDialog();
			break;
		case R.id.btnRemove:
			// Removes every size-1 order. The loop runs from the end so that each removal does not
			// shift indexes still to be visited, and each photo's gallery index and path are
			// recorded as for a single delete.
			lv46.removeAllViews();
			tvPrints46.setNoContent("0");
			int toCount = conSumerApp.getPrintOrderInfos().size()-1;
			for(int i=toCount;i>-1;i--){
				PrintOrderInfo pOrderInfo=conSumerApp.getPrintOrderInfos().get(i);
				if(pOrderInfo.getPrintOrder().getSize()==1){
					PrintOrder rpo = pOrderInfo.getPrintOrder();
					if(delIndexsInGallery==null){
						delIndexsInGallery = new ArrayList<Integer>();
					}
					delIndexsInGallery.add(rpo.indexInGallery);
					if(delPaths==null){
						delPaths = new ArrayList<String>();
					}
					delPaths.add(rpo.removedPath==null?rpo.path:rpo.removedPath);
					conSumerApp.getPrintOrderInfos().remove(i);
				}
			}	
			if(adapter46!=null&&adapter46.list!=null){
				adapter46.list.clear();
				adapter46.positionList.clear();
			}
			updateTotalCountForItem();
			dismissDialog();
			// Passes the cancel button so the previous-screen listener receives the same view as
			// on a normal cancel.
			noPrintOrderandGoBack(conView.findViewById(R.id.ibtnCancel));
			break;
			
		}
	}
	
/**
 * Receives the answers to the hub and printer info requests made from onOKCancelListener. Only
 * actionResult does anything, and it returns early once the summary is recycled.
 */
PrintProgressListener printListener = new PrintProgressListener() {
		@Override
		public void onPrinitOrderCreated(String ordernumber, int errorcode) {
		}
		
		@Override
		public void onQurePrinitOrderFinished(PrintJobInfo[] orders, com.vallenor.mobile.util.lck.api.Result r) {
		}
		
		@Override
		public void actionResult(Object result, int type, com.vallenor.mobile.util.lck.api.Result r) {
			if(mContext!=null){
				if(com.vallenor.mobile.util.lck.api.Result.SUCCESS==r){
					// Only result type 15 is handled on success, and it carries the PrinterInfo to
					// store. Other successful types are ignored, while any failure shows the
					// not-connected overlay.
					if(type==15){
						PrintOrderWrapper.getInstance().setPrinterInfo(mContext,(PrinterInfo) result);
						
						if(!validatePrintsizes()){
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// When a print size fails validation, the next screen becomes
									// the validation activity. The totals are then refreshed so
									// executeOK sees the current limit flag.
									nextAct = OrderSummaryValidationActivity.class;
									updateTotalCountForItem();
									executeOK(conView.findViewById(R.id.ibtnOK));
								}
							});
							
							
						}else{
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									updateTotalCountForItem();
									executeOK(conView.findViewById(R.id.ibtnOK));
								}
							});
							
						}
					}
				}
				else{
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showNotConnectedDialog();
						}
					});
				}
			}
		}
		
		@Override
		public void onFinishedOnePrint(int orderIndex, int printIndex,
				int copyIndex, int currentProgress) {
			
		}
	};

}

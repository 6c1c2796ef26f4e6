/*
 * Runs the step that finds a print server on the network and uploads the queued print orders to
 * it. Discovery starts in onResume. A QR-code Wi-Fi join can also start it, through a ConnectVPM
 * polling thread. onPrintMateDiscovered posts MSG_CONNECTION, and mHandler then either asks for
 * contact details or calls goToUpload. goToUpload runs PrintProcess.upload, which fills
 * PrintOrderWrapper and starts printOrders. The wrapper's callbacks report progress, the order
 * number and completion back to PrintProcess. All view changes go through mHandler or
 * runOnUiThread, while boolean flags carry the connection and upload state between callbacks,
 * threads and lifecycle methods.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.util.WifiHelper;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintHubCaller;
import com.vallenor.mobile.util.lck.api.PrintJobInfo;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.PrintProgressListener;
import com.vallenor.mobile.util.lck.api.Result;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;
import com.vallenor.mobile.util.lck.discover.PrintMate;
import com.vallenor.mobile.util.lck.discover.PrintMateHelper;
import com.vallenor.mobile.util.lck.discover.PrintMateListener;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements PrintMateListener so discovery results reach onPrintMateDiscovered and failures reach
 * onError.
 */
public class UploadPhotos extends BaseActivity implements PrintMateListener {
	/**
	 * Message codes read by mHandler. Worker threads and wrapper callbacks send these instead of
	 * touching views, so each code must stay distinct.
	 */
	private final int MSG_DIALOG = 1; // 弹出提示框
	private final int MSG_UPLOAD_PROCESS = 2; // 显示上传的图片数目及进度
	private final int MSG_UPLOAD_FAILED = 3; // 上传失败
	private final int MSG_ERROR = 4; // 服务未响应或wifi未连上
	private final int MSG_DISCONNECTED = 5; // 重新扫瞄二维码
	private final int MSG_PROGRESS = 6; // 显示缓冲进度条
	private final int MSG_CONNECTION = 7; // 连接成功
	/**
	 * Set in onPause when the cancel-job popup was visible, and read in onResume to show it again
	 * over btnCancel.
	 */
	private boolean isPopupShowingBefore = false;

	private Button btnContinue; // 下一步
	private Button btnQRScan; // 扫瞄二维码
	private Button btnCancel; // 取消
	private Button btnBack; // 回退到主界面
	private Button btnYes; // 确认是否取消打印
	private Button btnNo; // 不取消打印
	private TextView tvReconncet; // 连接提示
	private TextView tvPrintProcess; // 打印进度提示
	private TextView tvContent; // 内容提示
	private LinearLayout llytReconnect; // 容纳重新连接内容的layout
	private LinearLayout llytContactInfo; // 联系方式
	/**
	 * One listener instance created in onCreate and reused for the upload and for getPrinterInfo.
	 */
	private PrintProcess pProcess;
	private ProgressBar pdUpload; // 上传进度条
	private ProgressDialog progressDialog; // 打印时显示的圆形进度条

	/**
	 * Filled by onPrinitOrderCreated when the status is not 1. It is kept across recreation in
	 * onSaveInstanceState and passed to PrintSummary.
	 */
	private String strOrderNO; // 标记一个已上传的DPS文件在Consumer Kiosk上
	private PopupWindow popPromptCancelJob; // 点击取消按钮后提示是否取消打印的popup
	private AlertDialog dialog;
	private ConsumerApplication conSumerApp;
	private LinkedList<String> filter;
	private ConnectVPM tConncectVPM;
	/**
	 * Stays null until a QR-code join succeeds. ConnectVPM loops while it is false; the back key,
	 * onBackPressed and MSG_UPLOAD_PROCESS set it true.
	 */
	private Boolean isStopConnect; // 是否中止二维码连接打印服务器
	private boolean isUploading = false; // 标识是否正在上传
	private boolean isFinishUploading = false; // 标识打印服务器的打印任务是否已经完成
	private int reconnectedCount = 0; // 自动重新尝试连接wifi的次数
	/**
	 * True by default. onRestoreInstanceState clears it when an upload was running, so onResume
	 * skips discovery and onWindowFocusChanged resumes the job instead.
	 */
	private boolean isCreateJob = true; // 标志生命周期中会否进行UPLOAD PHOTOS
	private boolean isConnectedVPM = false; // 是否连接VPM与否

	/**
	 * flagRetryCheckPHstatus is true while confirmDialogRETRY is showing, and it switches
	 * btnYes/btnNo in buttonClick from cancel-job handling to answering the retry prompt.
	 */
	private Dialog confirmDialogRETRY;
	boolean flagRetryCheckPHstatus = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PROGRESS:
				/**
				 * 自动尝试重新连wifi中, 显示圆形进度条
				 */
				if (progressDialog != null && !isStopConnect) {
					progressDialog.show();
				}
				break;
			case MSG_ERROR:
				llytReconnect.setVisibility(View.VISIBLE); // 如果发生错误, 则显示提示WIFI连接错误字样
				// arg1 is the retry number set by onError, 1 or 2, shown in the retry text.
				tvReconncet.setText(String.format(getResources().getString(
						R.string.retry2conncet), msg.arg1)); // 每重新尝试一次则提示一次
				break;
			case MSG_DISCONNECTED:
				llytReconnect.setVisibility(View.GONE);
				tvContent.setText(R.string.upload_photos_content_failed);
				btnQRScan.setVisibility(View.VISIBLE);
				btnContinue.setVisibility(View.GONE);
				llytContactInfo.setVisibility(View.GONE);
				// Clearing isConnectedVPM makes a recreated activity show this failed state again
				// from onWindowFocusChanged.
				isConnectedVPM = false;
				break;
			case MSG_DIALOG:
				/**
				 * 如果本界面在前台，则弹出对话框提示用户连接wifi
				 */
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				String packageName = getPackageName();
				List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
				if (appTask == null
						|| appTask.size() <= 0
						|| appTask.get(0).topActivity.toString().contains(
								packageName)) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel(); // 关闭进度条提示框
					}
					// The dialog is built once and reused on later MSG_DIALOG messages.
					if (dialog == null) {
						dialog = new AlertDialog.Builder(UploadPhotos.this)
								.setIcon(android.R.drawable.btn_star_big_on)
								.setMessage(R.string.wifi_warning)
								.setNeutralButton(R.string.qr_scan, onDialogClick) // 显示扫瞄二维码连接WI-FI路由器的按钮
								.setNegativeButton(R.string.cancel, onDialogClick) // 取消扫瞄二维码连接WI-FI路由器的按钮
								.create();
					}
					dialog.show();
				}
				break;
			case MSG_UPLOAD_PROCESS:
				/**
				 * 此消息用于显示上传的图片数目及确定的进度条
				 */
				llytReconnect.setVisibility(View.GONE);
				btnQRScan.setVisibility(View.GONE);
				tvReconncet.setText(getResources().getString(
						R.string.upload_photos_content));
				// Marks the connection phase over, which ends the ConnectVPM loop once upload
				// progress arrives.
				isStopConnect = true;
				if (dialog != null) {
					dialog.dismiss();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// arg1 is the total order count and arg2 is the zero-based index, so arg1=3,
				// arg2=0 shows file 1 of 3. A total of 0 leaves the text unchanged.
				if (msg != null && msg.arg1 != 0
						&& conSumerApp.getPrintOrderInfos().size() > 0) {
					tvPrintProcess.setText(String.format(getResources()
							.getString(R.string.uploading_photos), msg.arg2 + 1,
							msg.arg1));
				}
				if (msg.obj != null) {
					// obj is the "fileSize|cur" string from onFinishedOnePrint, so "2048|512" sets
					// max 2048 and progress 512. The first message from goToUpload has no obj and
					// skips this.
					String[] objs = msg.obj.toString().split("\\|"); // 多文件打印时，每个文件上传的进度
					pdUpload.setMax(Integer.parseInt(objs[0])); // 当前需要上传文件的大小
					pdUpload.setProgress(Integer.parseInt(objs[1])); // 当前上传的文件大小
					pdUpload.setVisibility(View.VISIBLE);
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				break;
			case MSG_UPLOAD_FAILED:
				// A non-cancelable failure dialog that the delayed runnable closes after 3000 ms,
				// before it finishes the activity.
				final Dialog failedDialog = new Dialog(UploadPhotos.this,
						R.style.low_definition_dialog);
				View contentView = View.inflate(UploadPhotos.this,
						R.layout.low_definition_dialog, null);
				contentView.findViewById(R.id.imgAlert).setVisibility(
						View.GONE);
				((TextView) contentView.findViewById(R.id.tvContent))
						.setText(R.string.upload_failed);
				failedDialog.setContentView(contentView);
				failedDialog.setCancelable(false);
				failedDialog.setCanceledOnTouchOutside(false);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						failedDialog.dismiss();
						finishActivities();
					}
				}, 3000);
				/**
				 * 判断MAIN是否显示为标识. 过滤程序运行时崩溃时(内存紧张)，返回上一页
				 */
				if (findViewById(R.id.main).isShown()) {
					failedDialog.show();
				} else {
					finishActivities();
				}
				// Re-enables the back button that goToUpload disabled.
				btnBack.setClickable(true);
				break;
			case MSG_CONNECTION:
				// Ignored when isCreateJob is false; onWindowFocusChanged handles that restored
				// case instead.
				if (isCreateJob) {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					btnContinue.setVisibility(View.VISIBLE); // 联系信息需用户预留，否则不能图片上传
					btnContinue.setClickable(true);
					btnQRScan.setVisibility(View.GONE);
					tvContent.setText(R.string.upload_photos_content);
					llytReconnect.setVisibility(View.GONE);
					isConnectedVPM = true;
					// 检查是否有联系方式
					settings = getSharedPreferences("default_settings",
							MODE_PRIVATE);
					// Uploads straight away only when a contact name or phone is stored; if both
					// are empty, the contact form is shown first.
					if (settings.getString("contact_name", "").equals("")
							&& settings.getString("contact_tel", "").equals("")) {
						llytContactInfo.setVisibility(View.VISIBLE);
						tvContent.setText(getResources().getString(
								R.string.contact_prompt));
					} else {
						goToUpload();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Attached to progressDialog, which is otherwise not cancelable. Back stops a running
	 * ConnectVPM loop and closes the dialog. Returning false leaves the event to the default
	 * handling.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (tConncectVPM != null && tConncectVPM.isAlive()) {
					isStopConnect = true;
					isScanned = false;
				}
				dialog.dismiss();
			}
			return false;
		}
	};
	/**
	 * Set true after a QR-code Wi-Fi join; onError then shows the spinner instead of counting
	 * automatic retries.
	 */
	Boolean isScanned = false;

	SharedPreferences settings;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_photo);

		conSumerApp = (ConsumerApplication) getApplication();
		llytContactInfo = (LinearLayout) findViewById(R.id.llytContactInfo);
		btnQRScan = (Button) findViewById(R.id.ibtn_scan_qr);
		llytReconnect = (LinearLayout) findViewById(R.id.llytReconnect);
		// 限定reconn_bar宽度为524, 高度53
		ViewGroup.LayoutParams lp = findViewById(R.id.reconn_bar)
				.getLayoutParams();
		float density = getResources().getDisplayMetrics().density;
		lp.width = (int) (524 * density / 2);
		lp.height = (int) (53 * density / 2);
		findViewById(R.id.reconn_bar).setLayoutParams(lp);

		tvReconncet = (TextView) findViewById(R.id.tvReconnect);
		tvReconncet.setText(getResources().getString(R.string.connecting_vpm));
		btnContinue = (Button) findViewById(R.id.ibtn_context_next);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnBack = (Button) findViewById(R.id.btnBack);
		pdUpload = (ProgressBar) findViewById(R.id.pbUpload);
		// 限定pbUpload宽度为524, 高度53
		ViewGroup.LayoutParams lp2 = pdUpload.getLayoutParams();
		lp2.width = (int) (524 * density / 2);
		lp2.height = (int) (53 * density / 2);
		pdUpload.setLayoutParams(lp2);

		llytReconnect.setVisibility(View.VISIBLE);
		pProcess = new PrintProcess();
		tvPrintProcess = (TextView) findViewById(R.id.tvUploadProcess);
		tvContent = (TextView) findViewById(R.id.tvUpContent);
		View view = LayoutInflater.from(this).inflate(R.layout.prompt_canceljob,
				null);
		// The cancel-job popup is inflated once and made focusable; btnYes and btnNo live in its
		// view.
		popPromptCancelJob = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popPromptCancelJob.setFocusable(true);
		btnYes = (Button) view.findViewById(R.id.btnYes);
		btnNo = (Button) view.findViewById(R.id.btnNo);

		((BitmapDrawable) (findViewById(R.id.main).getBackground()))
				.setTileModeY(Shader.TileMode.REPEAT);
		((BitmapDrawable) (findViewById(R.id.main).getBackground()))
				.setTileModeX(Shader.TileMode.REPEAT);

		// Not cancelable by touch or back; back is handled only through onKeyListener.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(onKeyListener);
		}

		// Registers the callbacks PrintHubCaller uses to show retry progress and the
		// continue/cancel prompt.
		PrintHubCaller.getInstance().setUploadStatusCallBack(
				uploadStatusCallBack);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts discovery again on every resume while a new job is to be created.
		if (isCreateJob) {
			PrintMateHelper.getInstance().seekPrintMateByUDPThread(this);
		}
		// Shows the popup again if onPause had hidden it.
		if (isPopupShowingBefore && popPromptCancelJob != null) {
			popPromptCancelJob.showAsDropDown(btnCancel);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records whether the popup was up, so onResume can show it again.
		if (popPromptCancelJob != null && popPromptCancelJob.isShowing()) {
			isPopupShowingBefore = true;
			popPromptCancelJob.dismiss();
		} else {
			isPopupShowingBefore = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The "bundle" flag lets onRestoreInstanceState tell this activity's own saved state
		// apart.
		outState.putBoolean("bundle", true);
		outState.putBoolean("isUploading", isUploading);
		outState.putString("orderNO", strOrderNO);
		outState.putBoolean("isConnectedVPM", isConnectedVPM);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getBoolean("bundle")) {
			isUploading = savedInstanceState.getBoolean("isUploading");
			// isCreateJob becomes the opposite of isUploading, which steers onResume and
			// onWindowFocusChanged after recreation.
			if (isUploading) {
				isCreateJob = false;
			} else {
				isCreateJob = true;
			}
			strOrderNO = savedInstanceState.getString("orderNO");
			isConnectedVPM = savedInstanceState.getBoolean("isConnectedVPM");
			Log.e("dddddddd", "restoreIns " + isCreateJob);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only after a restore with an upload in progress. If connected, it rebuilds the
		// upload UI and calls goToUpload, which sets isCreateJob back to true, so this branch runs
		// once. If not connected, isCreateJob stays false and each focus gain shows the QR-scan
		// state again.
		if (hasFocus && !isCreateJob) {
			if (isConnectedVPM) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				btnContinue.setVisibility(View.VISIBLE); // 联系信息需用户预留，否则不能图片上传
				btnContinue.setClickable(true);
				btnQRScan.setVisibility(View.GONE);
				tvContent.setText(R.string.upload_photos_content);
				llytReconnect.setVisibility(View.GONE);
				goToUpload();
				tvContent.setText(getResources().getString(
						R.string.upload_photos_content));
				llytContactInfo.setVisibility(View.GONE);
			} else {
				llytReconnect.setVisibility(View.GONE);
				tvContent.setText(R.string.upload_photos_content_failed);
				btnQRScan.setVisibility(View.VISIBLE);
				btnContinue.setVisibility(View.GONE);
				llytContactInfo.setVisibility(View.GONE);
			}
		} else if (popPromptCancelJob != null && popPromptCancelJob.isShowing()
				&& btnNo != null) {
			int yesHeight = btnYes.getHeight();
			int noHeight = btnNo.getHeight();
			if (yesHeight != noHeight) {
				int max = yesHeight > noHeight ? yesHeight : noHeight;
				btnYes.setHeight(max);
				btnNo.setHeight(max);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first stops a running QR connection. During an upload it asks for confirmation
		// through the popup. Only otherwise does it leave normally.
		if (tConncectVPM != null && tConncectVPM.isAlive()) {
			isStopConnect = true;
			isScanned = false;
			progressDialog.dismiss();
		} else if (isUploading) {
			popPromptCancelJob.showAsDropDown(btnCancel);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_photos, menu);
		return true;
	}

	/**
	 * Dispatches on the clicked view's id. btnYes and btnNo serve both the cancel popup and the
	 * retry dialog.
	 */
	public void buttonClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			PrintsHelper.getInstance(this)
					.startHomeActivityDialog(this, null);
			break;
		case R.id.btnCancel:
			// 如果已经开始打印, 则弹出提示框提示是否取消打印
			if (isUploading) {
				popPromptCancelJob.showAsDropDown(v);
			} else {
				finish();
			}
			break;
		case R.id.btnYes:
			// 是否取消打印, 点是则取消打印, 点否则取消弹出框
			if (!flagRetryCheckPHstatus) {
				cancelPrintJob();
				popPromptCancelJob.dismiss();
				showProgressDialog();
			} else {
				// Yes stores 1 and No stores 0 in handleUploadStatus, then notify wakes a thread
				// waiting on the PrintHubCaller instance. Both the write and notify must happen
				// while holding that monitor.
				synchronized (PrintHubCaller.getInstance()) {
					PrintHubCaller.getInstance().handleUploadStatus = 1;
					PrintHubCaller.getInstance().notify();
					flagRetryCheckPHstatus = false;
					confirmDialogRETRY.dismiss();
				}
			}
			break;
		case R.id.btnNo:
			if (!flagRetryCheckPHstatus) {
				// 如果确定已经开始打印，则点取消还会继续打印
				popPromptCancelJob.dismiss();
				finishUpload();
			} else {
				progressDialog.dismiss();
				synchronized (PrintHubCaller.getInstance()) {
					PrintHubCaller.getInstance().handleUploadStatus = 0;
					PrintHubCaller.getInstance().notify();
					flagRetryCheckPHstatus = false;
					confirmDialogRETRY.dismiss();
				}
			}
			break;
		// Pressed after filling in the contact form; goToUpload stores the entered values.
		case R.id.ibtn_context_next:
			goToUpload();
			tvContent.setText(getResources().getString(
					R.string.upload_photos_content));
			llytContactInfo.setVisibility(View.GONE);
			break;
		case R.id.btnContinue:
			// 检查是否有联系方式
			settings = getSharedPreferences("default_settings", MODE_PRIVATE);
			if (settings.getString("contact_name", "").equals("")
					&& settings.getString("contact_tel", "").equals("")) {
				llytContactInfo.setVisibility(View.VISIBLE);
				tvContent.setText(getResources().getString(
						R.string.contact_prompt));
			} else {
				goToUpload();
			}
			break;
		case R.id.ibtn_scan_qr:
			// Turns Wi-Fi on before scanning so the joined network can be used. Request code 0
			// matches onActivityResult.
			WifiManager wifiMng = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiMng.setWifiEnabled(true);
			Intent iUDP = new Intent(this, Barcodescan.class);
			startActivityForResult(iUDP, 0);
			break;
		}
	}

	private void cancelPrintJob() {
		// Cancels through the wrapper and clears the upload flag and the application's card,
		// collage and make modes.
		PrintOrderWrapper.getInstance().cancelPrintJob(false,
				getApplicationContext());
		isUploading = false;
		conSumerApp.setIsGreetingCard(false);
		conSumerApp.setIsCollage(false);
		conSumerApp.setIsMake(false);
	}

	private void goToUpload() {
		// Disables back for the upload; MSG_UPLOAD_FAILED turns it on again.
		if (btnBack.isClickable()) {
			btnBack.setClickable(false);
		}
		btnContinue.setVisibility(View.GONE);
		btnCancel.setVisibility(View.VISIBLE);

		String contactName = ((EditText) findViewById(R.id.etContactName))
				.getText().toString();
		SharedPreferences settings = getSharedPreferences("default_settings",
				MODE_PRIVATE);
		// Non-empty contact fields are passed to the wrapper and saved, so later visits skip the
		// contact form.
		if (contactName != null && !contactName.equals("")) {
			PrintOrderWrapper.getInstance().setUsername(contactName);
			settings.edit().putString("contact_name", contactName).commit();
		}
		String contactTel = ((EditText) findViewById(R.id.etContactTel))
				.getText().toString();
		if (contactTel != null && !contactTel.equals("")) {
			PrintOrderWrapper.getInstance().setTelephone(contactTel);
			settings.edit().putString("contact_tel", contactTel).commit();
		}

		// The first progress message has the order total in arg1 and index 0, with no obj, so it
		// updates the text only.
		Message msg = new Message();
		msg.arg1 = conSumerApp.getPrintOrderInfos().size();
		msg.arg2 = 0;
		msg.what = MSG_UPLOAD_PROCESS;
		mHandler.sendMessage(msg);

		// In the restored case, isCreateJob is set back to true before uploading, and pProcess is
		// registered as the listener again after upload.
		if (isCreateJob) {
			pProcess.upload();
		} else {
			isCreateJob = true;
			pProcess.upload();
			PrintOrderWrapper.getInstance().setPrintProgressListener(pProcess);
		}

		// The spinner stays up until the first MSG_UPLOAD_PROCESS dismisses it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		});
	}

	/**
	 * Receives PrintOrderWrapper callbacks. Most are relayed to mHandler or runOnUiThread, and
	 * they read and write the activity's flags.
	 */
	public class PrintProcess extends PrintProgressListener {

		public void upload() {
			PrintOrderWrapper.getInstance().setPrintProgressListener(this);
			if (settings == null) {
				settings = getSharedPreferences("default_settings",
						MODE_PRIVATE);
			}
			// The stored size and copies both default to 1, and the size is mapped through
			// getDefaultPrintSize before use.
			int defaultSize = settings.getInt("print_size", 1);
			int defaultCopies = settings.getInt("print_copies", 1); // 默认打印1份

			defaultSize = PrintsHelper.getInstance(UploadPhotos.this).getDefaultPrintSize(defaultSize);
			for (int i = 0; i < conSumerApp.getPrintOrderInfos().size(); i++) {
				PrintOrder p = conSumerApp.getPrintOrder(i);
				// Takes the contact details from preferences only when the wrapper has none; the
				// check repeats each iteration but sets the same values.
				if (PrintOrderWrapper.getInstance().getUsername() == null
						|| PrintOrderWrapper.getInstance().getUsername()
								.equals("")) {
					PrintOrderWrapper.getInstance().setUsername(
							settings.getString("contact_name", ""));
				}
				if (PrintOrderWrapper.getInstance().getTelephone() == null
						|| PrintOrderWrapper.getInstance().getTelephone()
								.equals("")) {
					PrintOrderWrapper.getInstance().setTelephone(
							settings.getString("contact_tel", ""));
				}

				// Orders without their own size and count take the defaults from settings.
				if (!p.isSet) {
					// 如果没有设置过数量和尺寸, 则使用设置页面的默认打印尺寸和份数
					p.setAmount(defaultCopies);
					p.setSize(defaultSize);
				}
				// 如果图片不存在，则不进行upload

				File f = new File(p.path);
				// Orders whose image file is missing are skipped without notice.
				if (f != null && f.exists()) {
					PrintOrderWrapper.getInstance().addOrder(p);
				}
			}
			// A missing JOB_TYPE extra reads as -1 and becomes job type 0.
			if (getIntent().getIntExtra("JOB_TYPE", -1) == -1) {
				PrintOrderWrapper.getInstance().setJobType(0);
			} else {
				PrintOrderWrapper.getInstance().setJobType(
						getIntent().getIntExtra("JOB_TYPE", 0));
			}

			// isUploading is set before printOrders, so back and cancel offer the confirmation
			// popup; exceptions thrown here are ignored.
			try {
				isUploading = true;
				PrintOrderWrapper.getInstance().printOrders(UploadPhotos.this);
			} catch (Exception e) {
			}

		}

		public void onPrinitFinished(Result result) {
			isUploading = false;
			Intent iSummary = new Intent(UploadPhotos.this, PrintSummary.class);
			iSummary.putExtra("orderNO", strOrderNO);
			UploadPhotos.this.startActivity(iSummary);
			UploadPhotos.this.finish();
		}

		@Override
		public void onQurePrinitOrderFinished(PrintJobInfo[] poi, Result res) {
		}

		@Override
		public void onPrinitOrderCreated(String ordNO, int status) {
			// Status 1 shows the job-creation failure dialog and finishes after 3000 ms; any other
			// status stores the order number for PrintSummary.
			if (status == 1) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						final Dialog failedDialog = new Dialog(
								UploadPhotos.this, R.style.low_definition_dialog);
						View contentView = View
								.inflate(UploadPhotos.this,
										R.layout.low_definition_dialog, null);
						contentView.findViewById(R.id.imgAlert).setVisibility(
								View.GONE);
						((TextView) contentView.findViewById(R.id.tvContent))
								.setText(R.string.creating_job_failed);
						failedDialog.setContentView(contentView);
						failedDialog.setCancelable(false);
						failedDialog.setCanceledOnTouchOutside(false);
						failedDialog.show();

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								failedDialog.dismiss();
								finishActivities();
							}
						}, 3000);
					}
				});
			} else {
				strOrderNO = ordNO;
			}
		}

		@Override
		public void actionResult(Object orderNo, int cmd, Result result) {
			switch (cmd) {
			case 1:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						UploadPhotos.this.finish();
					}
				});
				break;
			case 15:
				/**
				 * 读取打印机详细信息. 主要是处理是否支持3R打印问题
				 */
				PrintOrderWrapper.getInstance().saveNoritsuSupport3RWrapper(
						PrintOrderWrapper.getInstance().isNoritsuSupport3R());
				SharedPreferrenceUtil.saveBoolean(UploadPhotos.this,
						com.vallenor.mobile.util.R.string.sps_isnoritsu_3r,
						PrintOrderWrapper.getInstance()
								.isNoritsuSupport3RWrapper());
				break;
			case 3:
				if (result == Result.SUCCESS) {
					// The flag is set first because finishUpload checks it.
					isFinishUploading = true; // 表明打印完成
					finishUpload();
				} else if (result == Result.FAILURE_UPLOADING_CANCELED) {
					// UPLOADING CANCELED
					finishActivities();
				} else {
					// 打印失败，如果其中有一个失败，则终止打印
					mHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
				}
				break;
			case 20:
				// 当前打印在队列中的编号
				if (orderNo instanceof Integer) {
					// Converts a zero-based queue index to a position, so 0 becomes 1.
					noInQueue = ((Integer) orderNo).intValue() + 1;
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onFinishedOnePrint(int total, int processing, int fileSize,
				int cur) {
			Message msg = new Message();
			msg.arg1 = total;
			msg.arg2 = processing;
			msg.obj = fileSize + "|" + cur;
			msg.what = MSG_UPLOAD_PROCESS;
			mHandler.sendMessage(msg);
		}
	}

	private void finishUpload() {
		// Moves to PrintSummary only once the upload succeeded and the cancel popup is closed;
		// otherwise the No button calls this again later.
		if (!popPromptCancelJob.isShowing() && isFinishUploading) {
			Intent iSummary = new Intent(UploadPhotos.this, PrintSummary.class);
			// 增加订单编号
			iSummary.putExtra("orderNO", strOrderNO);
			// 增加当前打印在队列的编号
			iSummary.putExtra("NO", noInQueue);
			startActivity(iSummary);
			finishActivities();
		}
	}

	private void finishActivities() {
		// Clears the application modes, deletes temporary images on a background thread and closes
		// the activity.
		conSumerApp.setIsGreetingCard(false);
		conSumerApp.setIsCollage(false);
		conSumerApp.setIsMake(false);
		new ClearTmpImage().start();
		finish();
	}

	/**
	 * Deletes files in the application's temp folder whose extension, uppercased, is in filter.
	 * Subfolders and files without a dot are kept.
	 */
	private class ClearTmpImage extends Thread {

		@Override
		public void run() {
			filter = new LinkedList<String>();
			filter.add("jpeg");
			filter.add("jpg");
			filter.add("JPEG");
			filter.add("JPG");
			filter.add("png");
			filter.add("PNG");
			String path = ((ConsumerApplication) getApplication())
					.getTmpFolder();
			// listFiles returns null when the path is not a readable directory, which the null
			// check covers.
			File[] tempFiles = new File(path).listFiles();
			String fName;
			String end;
			if (tempFiles != null) {
				for (File f : tempFiles) {
					if (!f.isDirectory()) {
						fName = f.getName();
						if (fName.indexOf(".") > -1) {
							// The extension is taken after the last dot and uppercased, so
							// "img.01.png" gives "PNG" and "a.jpeg" gives "JPEG".
							end = fName.substring(fName.lastIndexOf(".") + 1,
									fName.length()).toUpperCase(Locale
									.getDefault());
							if (filter.contains(end)) { // 确保文件内容是图片类型的再删除，以免误删文件
								f.delete();
								Log.d("Delete File", f.getName());
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 0) { // 二维码扫描的请求码是0
			if (resultCode == RESULT_OK) { // 成功扫描到Barcode, 返回SSID和PSK
				// The scanned text holds the SSID on the first line and an optional password on
				// the second; the carriage return is removed to handle CRLF.
				String[] qrStr = intent.getStringExtra("RESULT").split("\n");
				// 如果第一行SSID为空，则认为二维码无效
				if (qrStr == null || qrStr.length == 0) {
					return;
				}
				try {
					boolean conResult;
					qrStr[0] = qrStr[0].replace("\r", "");
					String ssid = qrStr[0];
					String pwd = "";
					if (qrStr.length > 1) {
						pwd = qrStr[1];
					}

					// An empty password joins the network without encryption; any other password
					// joins it as WPA.
					if (pwd.equals("")) {
						conResult = WifiHelper.getInstance(this).Connect(ssid,
								pwd, WifiHelper.WifiCipherType.WIFICIPHER_NOPASS);
					} else {
						conResult = WifiHelper.getInstance(this).Connect(ssid,
								pwd, WifiHelper.WifiCipherType.WIFICIPHER_WPA);
					}
					if (conResult) {
						// 持续搜索服务端的活动状态，直到服务端的消息返回
						try {
							// After joining, marks the scan and starts a one-time seekPrintMate,
							// then the repeating ConnectVPM search.
							isScanned = true;
							PrintMateHelper.getInstance().seekPrintMate(this);
							if (tConncectVPM == null || !tConncectVPM.isAlive()) {
								tConncectVPM = new ConnectVPM();
							}
							if (isStopConnect == null || isStopConnect) {
								isStopConnect = false;
							}
							// A Thread can be started only once, so start is called only when the
							// thread is still NEW.
							if (tConncectVPM.getState() == Thread.State.NEW) {
								tConncectVPM.start();
							}
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_DISCONNECTED);
						}

					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.connect_network_failed),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.connect_network_failed),
							Toast.LENGTH_LONG).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cancel_qrcode),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Repeats UDP discovery every 500 ms until isStopConnect turns true, then posts MSG_PROGRESS.
	 */
	private class ConnectVPM extends Thread {
		@Override
		public void run() {
			while (!isStopConnect) {
				PrintMateHelper.getInstance().seekPrintMateByUDPThread(
						UploadPhotos.this);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mHandler.sendEmptyMessage(MSG_PROGRESS);
		}
	}

	@Override
	public void onPrintMateDiscovered(PrintMate printMate) {
		SharedPreferrenceUtil.saveString(getApplicationContext(),
				R.string.spsn_pm_ip, printMate.getIP());
		// isConnect lets only the first discovery post MSG_CONNECTION; printer info is requested
		// on every discovery, with pProcess receiving the result.
		if (!isConnect) {
			mHandler.sendEmptyMessage(MSG_CONNECTION);
		}
		isConnect = true;
		PrintOrderWrapper.getInstance().getPrinterInfo(this, false, pProcess);
	}

	Boolean isConnect = false;

	@Override
	public void onError(String error) {
		// Before any discovery, with Wi-Fi on and no QR scan, two automatic retries are made
		// (counts 0 and 1 show attempts 1 and 2). After that the QR-scan state is shown; after a
		// scan, only the spinner is shown.
		if (!isConnect) {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			// 重连两次后还未连上就提示扫描二维码
			if (reconnectedCount < 2 && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
					!isScanned) {
				Message msg = new Message();
				msg.arg1 = reconnectedCount + 1;
				msg.what = MSG_ERROR;
				mHandler.sendMessage(msg);
				PrintMateHelper.getInstance().seekPrintMateByUDPThread(this);
				reconnectedCount++;
			} else if (isScanned) {
				mHandler.sendEmptyMessage(MSG_PROGRESS);
			} else {
				mHandler.sendEmptyMessage(MSG_DISCONNECTED);
			}
		}

	}

	/**
	 * Handles the Wi-Fi warning dialog: neutral opens the QR scanner with request code 0, and
	 * negative shows the failed text.
	 */
	private DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE: // 检测wifi信号
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(UploadPhotos.this);
					}
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					PrintMateHelper.getInstance().seekPrintMate(
							UploadPhotos.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case Dialog.BUTTON_NEUTRAL: // 扫描二维码按钮
				WifiManager wifiMng = (WifiManager) getSystemService(WIFI_SERVICE);
				wifiMng.setWifiEnabled(true);
				Intent iUDP = new Intent(UploadPhotos.this, Barcodescan.class);
				startActivityForResult(iUDP, 0);
				break;
			case Dialog.BUTTON_NEGATIVE: // 取消按钮
				tvContent.setText(R.string.upload_photos_content_failed);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Both helpers check the dialog's state first, so repeated calls have no effect.
	 */
	void showProgressDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Stays -1 until actionResult cmd 20 reports a queue position.
	 */
	int noInQueue = -1;

	/**
	 * onPromptWait sets flagRetryCheckPHstatus, so the next btnYes or btnNo click in buttonClick
	 * answers PrintHubCaller through handleUploadStatus instead of acting on the cancel popup.
	 */
	PrintHubCaller.UploadStatusCallBack uploadStatusCallBack = new PrintHubCaller.UploadStatusCallBack() {

		@Override
		public void onRetryProgress(int finishedFileNum) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			});
		}

		@Override
		public void onPromptWait(final String promptContent) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View view = View.inflate(UploadPhotos.this,
							R.layout.confirm_dialog, null);
					((TextView) view.findViewById(R.id.tvContent))
							.setText(promptContent);
					((Button) view.findViewById(R.id.btnYes))
							.setText(getString(R.string._continue));
					((Button) view.findViewById(R.id.btnNo))
							.setText(getString(R.string.cancel));
					confirmDialogRETRY = new Dialog(UploadPhotos.this,
							R.style.low_definition_dialog);
					confirmDialogRETRY.setContentView(view);
					confirmDialogRETRY.setCanceledOnTouchOutside(false);
					confirmDialogRETRY.setCancelable(false);
					confirmDialogRETRY.show();
					flagRetryCheckPHstatus = true;
				}
			});
		}
	};

}

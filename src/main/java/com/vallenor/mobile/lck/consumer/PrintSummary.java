/*
 * Shows a placed print order: its number, the photo count for each size, its position in the queue
 * and, when unlocking is needed, a 2D code of the order number. The unlock button sends the typed
 * code through PrintOrderWrapper. printProgressListener then posts a success or failure dialog
 * through mhandler, which is created in onCreate on the main thread, and the dialog closes itself
 * after 3 seconds. onDestroy clears pending posts and any open result dialog.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintJobInfo;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.PrintProgressListener;
import com.vallenor.mobile.util.lck.api.Result;

import java.lang.ref.SoftReference;

public class PrintSummary extends BaseActivity {

	private String strOrderNO;

	EditText etUnlockCode;

	private Handler mhandler;
	private Dialog mResultDialog;

	/**
	 * This is one more than the zero-based queue index a listener reports. The first value comes
	 * from the "NO" extra, which defaults to 1.
	 */
	private int nummberInQueue = 0;
	PrintProgressListener finishAssetsUploadListener = new PrintProgressListener() {

		@Override
		public void onQurePrinitOrderFinished(PrintJobInfo[] pos, Result result) {
		}

		@Override
		public void onPrinitOrderCreated(String orderNo, int state) {
		}

		@Override
		public void onFinishedOnePrint(int totalImages, int finishedImages, int dataLength, int sendLength) {
		}

		@Override
		public void actionResult(Object anything, int action, Result result) {
			// action 20 reports the job's position in the print queue
			if (action == 20) {
				Log.e("PrintSummary", anything + "");
				if (anything instanceof Integer) {
					int no = (Integer) anything;
					nummberInQueue = no + 1;
					String str=getString(R.string.number_in_queue);
					// The queue string is split around its "%1" placeholder, and the three views
					// are filled only if there are exactly two parts.
					final String strs[] =str.split("%1");
					if (strs.length == 2) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								((TextView) findViewById(R.id.tvQueue1)).setText(strs[0]);
								((TextView) findViewById(R.id.tvQueue2)).setText(String.valueOf(nummberInQueue));
								((TextView) findViewById(R.id.tvQueue3)).setText(strs[1].substring(3));
							}
						}).start();
						
					}
				}
			}
		}
	};

	private TextView.OnEditorActionListener unlockSoftKeyAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean rel = false;
			// On the keyboard's Done action, the keyboard is hidden and the action is consumed.
			// Any other action returns false and is left to default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				rel = true;
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Toast.makeText(PrintSummary.this, "Building in progress!!!!!", Toast.LENGTH_LONG).show();
			}
			return rel;
		}
	};
	private PrintProgressListener printProgressListener = new PrintProgressListener() {

		@Override
		public void onQurePrinitOrderFinished(PrintJobInfo[] pos, Result result) {
		}

		@Override
		public void onPrinitOrderCreated(String orderNo, int state) {
		}

		@Override
		public void onFinishedOnePrint(int totalImages, int finishedImages, int dataLength, int sendLength) {
		}

		@Override
		public void actionResult(Object anything, int action, final Result rel) {
			// The result is handled through mhandler, so the dialog is built on the main thread
			// whatever thread reports it.
			mhandler.post(new Runnable() {

				@Override
				public void run() {
					// Both branches show the same layout with the alert image hidden, and differ
					// only in the message. mResultDialog keeps the latest dialog so onDestroy can
					// close it.
					if (rel == Result.SUCCESS) {
						final Dialog ad = new Dialog(PrintSummary.this, R.style.low_definition_dialog);
						View contentV = View.inflate(getApplicationContext(), R.layout.low_definition_dialog, null);
						((TextView) contentV.findViewById(R.id.tvContent)).setText(R.string.unlock_success);
						contentV.findViewById(R.id.imgAlert).setVisibility(View.GONE);
						ad.setContentView(contentV);
						mResultDialog = ad;
						ad.show();
						// The dialog dismisses itself after 3000 ms. onDestroy removes this
						// runnable if it is still pending.
						mhandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								ad.dismiss();
							}
						}, 3000);
					} else {

						final Dialog ad = new Dialog(PrintSummary.this, R.style.low_definition_dialog);
						View contentV = View.inflate(getApplicationContext(), R.layout.low_definition_dialog, null);
						((TextView) contentV.findViewById(R.id.tvContent)).setText(R.string.unlock_fail);
						contentV.findViewById(R.id.imgAlert).setVisibility(View.GONE);
						ad.setContentView(contentV);
						mResultDialog = ad;
						ad.show();
						mhandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								ad.dismiss();
							}
						}, 3000);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_summary);
		// The order number from the intent is registered with the application as a print job
		// before it is shown.
		strOrderNO = getIntent().getStringExtra("orderNO");
		((ConsumerApplication) getApplication()).addPrintJob(strOrderNO);

		String printInfo = PrintOrderWrapper.getInstance().getPrintInfo(this);
		// Entries are separated by '@' and each is "name,count". For example, "4R,3@6R,0" gives a
		// single line for 4R, because zero counts are skipped. A count that is not an integer
		// throws NumberFormatException.
		String pInfos[] = printInfo.split("@");
		String infoString = "";
		for (String str : pInfos) {
			String[] strs = str.split("\\,");
			if (Integer.parseInt(strs[1]) != 0) {
				infoString += "" + strs[0] + ": " + String.format(getResources().getString(R.string._photos), Integer.parseInt(strs[1])) + "\n";
			}
		}
		TextView tvContent = (TextView) findViewById(R.id.tvContentInfo);
		tvContent.setText(infoString);
		TextView tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);
		tvOrderNo.setText(getResources().getString(R.string.order_no) + ":" + strOrderNO);

		etUnlockCode = (EditText) findViewById(R.id.etUnlockCode);
		etUnlockCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etUnlockCode.setOnEditorActionListener(unlockSoftKeyAction);

		// Any touch on the main layout takes focus from the code field, hides the keyboard and is
		// consumed.
		findViewById(R.id.llytMain).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
		});

		if (PrintOrderWrapper.getInstance().ifNeedUnlock()) {
			// The barcode box is measured with unspecified specs to get its natural height before
			// layout has run. The code's side is that height minus 20 dp, so 200 px at density 2
			// gives 160 px.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			View v = findViewById(R.id.rlytBarCode);
			v.measure(w, h);

			float density = getResources().getDisplayMetrics().density;
			int qrWidth = (int) (v.getMeasuredHeight() - 20 * density);
			try {
				SoftReference<Bitmap> bmpBarCode = new SoftReference<Bitmap>(PrintsHelper.getInstance(getApplicationContext()).CreateTwoDCode(strOrderNO, qrWidth, qrWidth));
				((ImageView) findViewById(R.id.imgBarCode)).setImageBitmap(bmpBarCode.get());
				((TextView) findViewById(R.id.tvBarCodeNo)).setText(strOrderNO);
			} catch (WriterException e) {
				// If encoding fails, the trace is printed and the image and number views are left
				// unset.
				e.printStackTrace();
			}

		} else {
			((TextView) findViewById(R.id.tvContentBottom)).setText(R.string.show_pickup);
		}
		// The handler is used only to post runnables, and handleMessage adds nothing beyond the
		// default.
		mhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
			}
		};
		nummberInQueue = getIntent().getIntExtra("NO", 1);
		String str = getString(R.string.number_in_queue);
		String strs[] = str.split("%1");
		if (strs.length == 2) {
			((TextView) findViewById(R.id.tvQueue1)).setText(strs[0]);
			((TextView) findViewById(R.id.tvQueue2)).setText(String.valueOf(nummberInQueue));
			((TextView) findViewById(R.id.tvQueue3)).setText(strs[1].substring(2));
		}

	}

	public void buttonClick(View v) {
		// The unlock button sends the typed code, and any other button routed here finishes the
		// activity.
		if (v.getId() == R.id.btnUnlock) {
			PrintOrderWrapper.getInstance().unLockJob(this, false, etUnlockCode.getText().toString(),
					printProgressListener);
		} else {

			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.print_summary, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Pending dismiss runnables are dropped so none runs after destruction, and a dialog still
		// showing is closed so its window does not outlive the activity.
		mhandler.removeCallbacksAndMessages(null);
		if (mResultDialog != null && mResultDialog.isShowing()) {
			mResultDialog.dismiss();
		}
		mResultDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the inflated menu from being displayed.
		return false;
	}
}

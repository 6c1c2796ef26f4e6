/*
 * Takes an unlock code and submits it through PrintOrderWrapper's unLockJob with this activity's
 * listener. Only actionResult reacts: it posts to mHandler to show a dialog with success or
 * failure text, which dismisses itself after 3 seconds. onDestroy clears pending handler tasks and
 * any dialog still showing.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.lck.api.PrintJobInfo;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.PrintProgressListener;
import com.vallenor.mobile.util.lck.api.Result;

public class UnlockActivity extends Activity {
	private EditText etUnlockJob;
	/**
	 * Created on the main thread; it carries listener results to the UI and schedules dialog
	 * dismissals, and processes no messages of its own.
	 */
	private Handler mHandler;
	private Dialog mResultDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeY(Shader.TileMode.REPEAT);
		((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeX(Shader.TileMode.REPEAT);
		etUnlockJob = (EditText) findViewById(R.id.etUnlockCode);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Removing every pending callback cancels queued result posts and 3-second dismissals, so
		// none of them runs against the destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if (mResultDialog != null && mResultDialog.isShowing()) {
			mResultDialog.dismiss();
		}
		mResultDialog = null;
		super.onDestroy();
	}

	/**
	 * Any view other than btnUnlock closes the screen with a slide-out-right exit animation and no
	 * enter animation.
	 */
	public void buttonClick(View v) {
		if (v.getId() == R.id.btnUnlock) {
			// The code is passed exactly as typed, with no trimming or empty check.
			PrintOrderWrapper.getInstance().unLockJob(this, false,
					etUnlockJob.getText().toString(), printProgressListener);
		} else {
			finish();
			overridePendingTransition(0, R.anim.push_activity_right_out);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_unlock, menu);
		return true;
	}

	private PrintProgressListener printProgressListener = new PrintProgressListener() {

		@Override
		public void onQurePrinitOrderFinished(PrintJobInfo[] pos,
				Result result) {

		}

		@Override
		public void onPrinitOrderCreated(String orderNo, int state) {

		}

		@Override
		public void onFinishedOnePrint(int total, int current, int datalen, int sendlen) {

		}

		@Override
		public void actionResult(Object anything, int id,
				final Result rel) {

			// Posting to mHandler runs the dialog code on the main thread, whichever thread calls
			// actionResult.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only Result.SUCCESS counts as success; any other value, including null,
					// shows the failure text.
					if (rel == Result.SUCCESS) {
						final Dialog ad = new Dialog(UnlockActivity.this,
								R.style.low_definition_dialog);
						View contentV = View.inflate(getApplicationContext(),
								R.layout.low_definition_dialog, null);
						((TextView) (contentV.findViewById(R.id.tvContent)))
								.setText(R.string.unlock_success);
						contentV.findViewById(R.id.imgAlert).setVisibility(
								View.GONE);
						ad.setContentView(contentV);
						// Only the latest dialog is tracked; an earlier one is still closed by its
						// own delayed runnable.
						mResultDialog = ad;
						ad.show();
						// The dismissal is scheduled on the same handler, so onDestroy's
						// removeCallbacksAndMessages cancels it.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								ad.dismiss();
							}
						}, 3000);
					} else {
						final Dialog ad = new Dialog(UnlockActivity.this,
								R.style.low_definition_dialog);
						View contentV = View.inflate(getApplicationContext(),
								R.layout.low_definition_dialog, null);
						((TextView) (contentV.findViewById(R.id.tvContent)))
								.setText(R.string.unlock_fail);
						contentV.findViewById(R.id.imgAlert).setVisibility(
								View.GONE);
						ad.setContentView(contentV);
						mResultDialog = ad;
						ad.show();
						mHandler.postDelayed(new Runnable() {
							public void run() {
								ad.dismiss();
							}
						}, 3000);
					}
				}
			});

		}
	};
}

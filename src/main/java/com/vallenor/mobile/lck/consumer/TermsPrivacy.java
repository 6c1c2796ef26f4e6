/*
 * Shows the terms and privacy pages in a two-page ViewPager, with tab labels, a sliding cursor
 * image, and Accept and Exit buttons. onCreate opens a loading dialog that cannot be cancelled. It
 * then starts a worker thread that checks whether the EULA URL is reachable and posts the answer
 * to mHandler. On the main thread, mHandler fills listViews with either two WebViews or two
 * offline text pages, and only then installs the adapter and the page listener. listViews is
 * shared by the handler, addDisconnectedContent and the WebViewClient error path, which swaps the
 * web pages for offline ones.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class TermsPrivacy extends Activity {
	private ImageView imgCursor;
	private TextView tvTerms;
	private TextView tvPrivacy;
	private ViewPager vpMain;
	private Button btnAccept;
	private Button btnExit;
	/**
	 * Half the screen width in pixels, set in initImageAnimation; together with imgCursorWidth it
	 * places the cursor under each tab.
	 */
	private int offset = 0;
	private int imgCursorWidth;
	private int imgSeparateWidth;
	/**
	 * Pages for the pager, always added terms first and privacy second, so index 0 is terms and 1
	 * is privacy, matching the tab clicks.
	 */
	private List<View> listViews;
	private View termsView;
	private View privacyView;
	private WebView wvTerms;
	private WebView wvPrivacy;
	/**
	 * Stays up until a WebView page finishes, the offline pages are built, or the activity pauses;
	 * back presses are ignored while it shows.
	 */
	private AlertDialog loadingDialog;

	private Handler mHandler;
	private final int MSG_PINGHOST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_privacy);
		((ConsumerApplication)getApplication()).add(this);
		Log.e("TermsPrivacy", "onCreate");
		// On API levels above 9 this lifts the main thread's StrictMode limits, so network access
		// on that thread is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeY(Shader.TileMode.REPEAT);
		((BitmapDrawable)findViewById(R.id.main).getBackground()).setTileModeX(Shader.TileMode.REPEAT);
		// The handler must exist before initViewPager starts the thread that sends to it. Its
		// message is handled only after onCreate returns, so the cursor fields set by
		// initImageAnimation are ready when the page listener is attached.
		initmHandler();
		initTextView();
		initViewPager();
		initImageAnimation();
		
		Log.d("TermsPrivacy", "onCreate");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getBoolean("m")) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("m", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.terms_privacy, menu);
		return true;
	}

	private void initmHandler() {
		// A Handler made without a Looper binds to the calling thread, here the main thread, so
		// the views below are built on the UI thread.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_PINGHOST:
					boolean isInternetConnected = (Boolean) msg.obj;
					LayoutInflater layoutInflater = getLayoutInflater();
					if (isInternetConnected) {

						termsView = layoutInflater.inflate(R.layout.terms,
								null);
						wvTerms = (WebView) termsView.findViewById(R.id.wvTerms);
						wvTerms.setBackgroundColor(0);
						// Only wvTerms gets MyWebViewClient, so only its page finishing dismisses
						// the loading dialog, and only its load error switches to offline pages.
						wvTerms.getSettings().setJavaScriptEnabled(true);
						wvTerms.setWebViewClient(new MyWebViewClient());
						wvTerms.loadUrl(getResources().getString(
								R.string.content_eula));

						privacyView = layoutInflater.inflate(R.layout.privacy,
								null);
						wvPrivacy = (WebView) privacyView.findViewById(R.id.wvPrivacy);
						wvPrivacy.setBackgroundColor(0);
						wvPrivacy.getSettings().setJavaScriptEnabled(true);
						wvPrivacy.loadUrl(getResources().getString(
								R.string.content_privacy));

						listViews.add(termsView);
						listViews.add(privacyView);
					} else {
						addDisconnectedContent();
					}

					// The adapter is set only once listViews is filled; it holds this same list,
					// not a copy.
					vpMain.setAdapter(new MyPagerAdapter(listViews));
					vpMain.setCurrentItem(0);
					vpMain.setOnPageChangeListener(new MyOnPageChangeListener());
					break;
				}
			}
		};
	}

	private View.OnClickListener textViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvTerms:
				vpMain.setCurrentItem(0);
				break;
			case R.id.tvPrivacy:
				vpMain.setCurrentItem(1);
				break;

			}
		}
	};

	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// DOWN shows the pressed look; UP runs the button's action and then restores the
			// normal look. No bounds check is made, so lifting the finger anywhere still triggers
			// the action. Returning false leaves the event unconsumed.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// touch down
				v.setBackgroundResource(R.drawable.term_privacy_btn_dn);
				((Button)v).setTextColor(getResources().getColor(R.color.kodak_yellow));
				break;
			case MotionEvent.ACTION_UP:// touch up
				switch (v.getId()) {
				case R.id.ibtnAccept:
					setResult(Activity.RESULT_OK);
					SharedPreferences firstLoading = getSharedPreferences(
							"first_loading", MODE_PRIVATE);
					// commit writes synchronously, so the flag is stored before Dashboard starts
					// and this screen finishes.
					firstLoading.edit().putBoolean("EULA", false).commit();
					Intent iDashboard = new Intent(TermsPrivacy.this,
							Dashboard.class);
					startActivity(iDashboard);
					finish();
					break;
				case R.id.ibtnExit:
					setResult(Activity.RESULT_CANCELED);
					Intent intent = new Intent();
					// Both this Exit path and onBackPressed send the "exitApp" broadcast and then
					// call the application's Exit.
					intent.setAction("exitApp");
					sendBroadcast(intent);
					((ConsumerApplication)getApplication()).Exit();
					finish();
					break;
				}
				v.setBackgroundResource(R.drawable.term_privacy_btn_up);
				((Button)v).setTextColor(getResources().getColor(R.color.terms_privacy_btn));
				break;
			}
			return false;
		} 
	};

	private void initTextView() {
		tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
		tvTerms = (TextView) findViewById(R.id.tvTerms);
		tvPrivacy.setOnClickListener(textViewClickListener);
		tvTerms.setOnClickListener(textViewClickListener);
		btnAccept = (Button) findViewById(R.id.ibtnAccept);
		btnExit = (Button) findViewById(R.id.ibtnExit);
		btnAccept.setOnTouchListener(buttonTouchListener);
		btnExit.setOnTouchListener(buttonTouchListener);
	}

	/**
	 * instantiateItem adds the list's view at its own index and returns that view as the key, so
	 * isViewFromObject is a plain identity check, and destroyItem removes the same view.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			View view = mListViews.get(arg1);
			((ViewPager) arg0).addView(view, arg1);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	private void initViewPager() {
		vpMain = (ViewPager) findViewById(R.id.vPager);

		listViews = new ArrayList<View>();

		// Cannot be cancelled by back or an outside touch; it closes only through the dismiss
		// calls in this class.
		loadingDialog = new AlertDialog.Builder(this).create();
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		// Only the EULA URL is probed; its result decides for both pages. The Boolean travels to
		// the main thread as msg.obj with code MSG_PINGHOST.
		new Thread() {
			@Override
			public void run() {
				boolean isInternetConnected = true;
				if (!HttpUtils.isUrlAvailable(getString(R.string.content_eula))) {
					isInternetConnected = false;
				}
				Message msg = new Message();
				msg.what = MSG_PINGHOST;
				msg.obj = isInternetConnected;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * True only when an active network exists and reports connected; a null NetworkInfo (no active
	 * network) gives false.
	 */
	public boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Selecting a page slides the cursor image and makes the chosen tab's text white while the
	 * other uses the title color.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		int one = offset + imgCursorWidth;

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				// With a 1080-pixel screen (offset 540), a 200-pixel cursor and a zero separator
				// width, page 0 animates x from 540 + 170 + 0 = 710 to 0, and page 1 from 170 to
				// 540.
				animation = new TranslateAnimation(offset + (offset - imgCursorWidth) / 2 + imgSeparateWidth, 0, 0, 0);
				tvTerms.setTextColor(getResources().getColor(R.color.white));
				tvPrivacy.setTextColor(getResources().getColor(
						R.color.terms_privacy_title));
				break;
			case 1:
				animation = new TranslateAnimation((offset - imgCursorWidth) / 2, offset + imgSeparateWidth, 0, 0);
				tvTerms.setTextColor(getResources().getColor(
						R.color.terms_privacy_title));
				tvPrivacy.setTextColor(getResources().getColor(R.color.white));
				break;
			}
			if (animation != null) {
				// TranslateAnimation does not move the view's layout, so fill-after keeps the
				// cursor drawn at the end position once the 300 ms run ends.
				animation.setFillAfter(true);
				animation.setDuration(300);
				imgCursor.startAnimation(animation);
			}

		}

	}

	/**
	 * The cursor width comes from the decoded bitmap resource. The matrix centers the image in the
	 * first half of the screen: with width 1080 and cursor 200, offset is 540 and the shift is
	 * (540 - 200) / 2 = 170.
	 */
	private void initImageAnimation() {
		imgCursor = (ImageView) findViewById(R.id.cursor);
		imgCursorWidth = BitmapFactory.decodeResource(getResources(),
				R.drawable.term_privacy_select).getWidth();
		imgSeparateWidth = findViewById(R.id.imgSeparate).getWidth();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		offset = (width / 2);
		Matrix matrix = new Matrix();
		matrix.postTranslate((offset - imgCursorWidth) / 2, 0);
		imgCursor.setImageMatrix(matrix);
	}

	/**
	 * Builds one centered page for terms and one for privacy. Each fills the
	 * eula_disconnected_internet format string with a title and its URL, and turns web addresses
	 * into links.
	 */
	private void addDisconnectedContent() {
		String dataString = getResources().getString(
				R.string.eula_disconnected_internet);

		float density = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The same LayoutParams object is reused for both text views.
		rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		RelativeLayout rlytTerms = new RelativeLayout(this);
		TextView tvTerms = new TextView(this);
		tvTerms.setTextColor(getResources().getColor(R.color.white));
		tvTerms.setAutoLinkMask(Linkify.WEB_URLS);
		// The local tvPrivacy is declared only further down, so here tvPrivacy is still the tab
		// field. Text is 3/5 of the tab size, for example 30 px becomes 18 px.
		tvTerms.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvPrivacy.getTextSize() * 3f / 5f);
		tvTerms.setText(String.format(dataString, getResources().getString(
				R.string.eula_title_terms), getResources().getString(
				R.string.content_eula)));
		rlytTerms.addView(tvTerms, rl);

		RelativeLayout rlytPrivacy = new RelativeLayout(this);
		TextView tvPrivacy = new TextView(this);
		tvPrivacy.setTextColor(getResources().getColor(R.color.white));
		tvPrivacy.setAutoLinkMask(Linkify.WEB_URLS);
		// The local tvPrivacy now hides the field, so this.tvPrivacy is needed to reach the tab's
		// text size.
		tvPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.tvPrivacy.getTextSize() * 3f / 5f);
		tvPrivacy.setText(String.format(dataString, getResources().getString(
				R.string.eula_title_privacy), getResources().getString(
				R.string.content_privacy)));
		rlytPrivacy.addView(tvPrivacy, rl);

		// These are appended, so callers must first remove any web pages; the error path does so,
		// and the handler's offline branch starts from an empty list.
		listViews.add(rlytTerms);
		listViews.add(rlytPrivacy);

		// No WebView will finish loading in this state, so the dialog is closed here instead.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Links open inside the same WebView; returning true tells it the host has handled the
		 * URL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

		}

		/**
		 * The web pages are swapped for offline text, a new adapter is built over the same list,
		 * and the pager returns to page 0.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			listViews.remove(termsView);
			listViews.remove(privacyView);
			addDisconnectedContent();
			vpMain.setAdapter(new MyPagerAdapter(listViews));
			vpMain.setCurrentItem(0);
			vpMain.invalidate();
			
		}

	}

	@Override
	public void onBackPressed() {
		// Otherwise this takes the same exit path as the Exit button.
		if(loadingDialog != null && loadingDialog.isShowing()){
			return;
		}
		Log.e("OnBackPressed", "onBackPressed");
		setResult(Activity.RESULT_CANCELED);
		Intent intent = new Intent();
		intent.setAction("exitApp");
		sendBroadcast(intent);
		((ConsumerApplication)getApplication()).Exit();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// loadingDialog is created during onCreate, so it is non-null by the time the activity
		// pauses.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		Log.e("TermsPrivacy", "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("Create", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("Create", "onDestroy");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("Create", "onRestart");
	}
}

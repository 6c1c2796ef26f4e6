/*
 * Checks a server for a newer build of the running app and, when one exists, either opens an
 * already cached APK for installation or hands the download to the store app's service. Callers
 * take the shared instance from getInstance and call checkDownload, which checks the cache
 * directory, URL and package info on the calling thread. A background thread then requires Wi-Fi
 * and a reachable URL, reads the version file and compares its code with the installed
 * versionCode. startAutoCheck repeats the check hourly through a shared timer, and results reach
 * the listener as one of three codes.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.vallenor.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AutoUpdate {

	/**
	 * Prefixed with the new version code, so version 42 is saved as 42kodak_lck_app.apk in the
	 * external cache directory.
	 */
	private final String OUT_FILE_NAME = "kodak_lck_app.apk";

	String UR;
	Context mCon;
	boolean started;
	/**
	 * Cleared on every failure path and after a download hand-off, so the next getInstance builds
	 * a fresh object; the up-to-date path keeps it.
	 */
	static AutoUpdate adp;
	final int TIME_OUT = 6000;

	/**
	 * Set only after the version file was read, so a failed check is retried on the next timer
	 * tick.
	 */
	Calendar lastCheckedDate;

	TimerTask mTimerTask;
	static Timer mTimer;
	private ICallbackAutoCheck mCallback;

	private AutoUpdate(Context con, String ur) {
		this.mCon = con;
		if (ur != null) {
			UR = ur;
		}
	}

	/**
	 * The listener is replaced on each call; the timer passes null, so automatic checks report
	 * nothing.
	 */
	public void checkDownload(final Context con, String ur, final ICallbackAutoCheck listener) {
		setAutobackListener(listener);
		File papa = con.getExternalCacheDir();
		if (papa == null) {
			// fail to get cache dir
			adp = null;
			this.setListenerPrompt(CB_NO_CONNECTION);
			return;
		}
		this.UR = ur;
		if (ur == null) {
			adp = null;
			this.setListenerPrompt(CB_NO_CONNECTION);
			return;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			adp = null;
			this.setListenerPrompt(CB_NO_CONNECTION);
			return;
		}
		final int versionCode = packageInfo.versionCode;

		// Only a connected Wi-Fi network counts, so a device on mobile data alone gets
		// CB_NO_CONNECTION.
		Thread th = new Thread() {
			public void run() {
				ConnectivityManager conm = (ConnectivityManager) mCon.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo neinfo = conm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (neinfo == null || !neinfo.isConnected()) {
					adp = null;
					AutoUpdate.this.setListenerPrompt(CB_NO_CONNECTION);
					return;
				} else {
					if (!HttpUtils.isUrlAvailable(UR)) {
						AutoUpdate.this.setListenerPrompt(CB_NO_CONNECTION);
						adp = null;
						return;
					}
				}
				UpdateData udp = checkForUpdate();
				if (udp == null) {
					adp = null;
					AutoUpdate.this.setListenerPrompt(CB_NO_CONNECTION);
					return;
				}
				log(udp.toString());
				log("current version " + versionCode + "   ");
				int dc = udp.getVersionCode();
				lastCheckedDate = Calendar.getInstance();
				// For example, server code 12 against installed 11 takes the download branch,
				// while 11 or lower reports CB_UP2DATE.
				if (dc <= versionCode) {
					AutoUpdate.this.setListenerPrompt(CB_UP2DATE);
				} else {
					// A thread arriving while another is downloading only reports CB_DOWNLOADING,
					// because started stays true until downLoad returns.
					if (started) {
						AutoUpdate.this.setListenerPrompt(CB_DOWNLOADING);
					}
					if (dc > versionCode && !started) {
						started = true;
						AutoUpdate.this.setListenerPrompt(CB_DOWNLOADING);
						downLoad(udp.uri, dc);
						started = false;
					}
				}
			};
		};
		th.start();
	}

	private UpdateData checkForUpdate() {
		URL ur = null;
		HttpURLConnection huc = null;
		InputStream inp = null;
		try {
			ur = new URL(UR);
			log("URL:" + ur);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		UpdateData data = new UpdateData();

		try {
			huc = (HttpURLConnection) ur.openConnection();
			huc.setConnectTimeout(TIME_OUT);
			huc.setRequestMethod("GET");
			inp = huc.getInputStream();

			BufferedReader inps = null;
			String enco = huc.getContentEncoding();
			if (enco != null)
				inps = new BufferedReader(new InputStreamReader(inp, enco));
			else
				inps = new BufferedReader(new InputStreamReader(inp));

			// Every line of the body goes to UpdateData.put, which sorts URI lines from version
			// lines.
			for (;;) {
				String line = inps.readLine();
				if (line == null)
					break;
				data.put(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
			log("update IO EXCPTION");
		}

		return data;
	}

	/**
	 * An existing APK for this version is offered for install; otherwise an empty .tmp file is
	 * created and its path is sent to the service as the destination.
	 */
	private void downLoad(String uri, int versionCode) {
		String dest = versionCode + this.OUT_FILE_NAME;
		File papa = mCon.getExternalCacheDir();
		papa.mkdirs();
		dest = papa.getAbsolutePath() + "/" + dest;
		File fl = new File(dest);
		if (fl.exists()) {
			showDialog(mCon, fl);
		} else {
			File fl1 = new File(dest + ".tmp");
			try {
				fl1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				adp = null;
				return;
			}
			Intent in = new Intent("com.vallenor.mobile.lck.store.AutoUpdate");
			in.putExtra("AutoUpdateURL", uri);
			in.putExtra("AutoUpdateDEST", fl1.getAbsolutePath());
			in.setPackage("com.vallenor.mobile.lck.store");// the downloader is the store app's service
			// If the store app's service is not installed, nothing is started and no further
			// callback is made.
			if (mCon.getPackageManager().resolveService(in, 0) != null) {
				mCon.startService(in);
			}
			adp = null;
		}
	}

	private void showDialog(Context con, File dest) {

		Intent in = new Intent(Intent.ACTION_VIEW);
		Uri mru = Uri.fromFile(dest);
		in.setDataAndType(mru, "application/vnd.android.package-archive");
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		con.startActivity(in);
		adp = null;
	}

	/**
	 * An existing instance keeps its first URL; only its context is swapped, so ur is ignored
	 * here.
	 */
	public static AutoUpdate getInstance(Context con, String ur) {
		if (adp == null) {
			adp = new AutoUpdate(con, ur);
		} else {
			adp.setNewContext(con);
		}
		return adp;
	}

	private void log(String s) {
		Log.d("AUTO UPDATE:", s);
	}

	class UpdateData {
		String version;// version code
		String uri;// APP FILE URI

		/**
		 * Lines starting with "http:" become the URI; any other non-empty line overwrites version,
		 * so the last one wins.
		 */
		public void put(String s) {
			if (s.startsWith("http:")) {
				uri = s;
			} else {
				if (s != null && !s.equals(""))
					version = s;
			}
		}

		public int getVersionCode() {
			if (version != null) {
				try {
					return Integer.parseInt(version);
				} catch (Exception e) {
				}
			}
			// A missing or unparseable version yields the largest int, which exceeds any installed
			// code and so leads to a download.
			return Integer.MAX_VALUE;
		}

		public String toString() {
			return version + "\n" + uri;
		}
	}

	public void setNewContext(Context con) {
		mCon = con;
	}

	/**
	 * The task is built once and reused, and a TimerTask can only be scheduled once, so a second
	 * call on the same instance throws IllegalStateException.
	 */
	public void startAutoCheck(long delay) {
		if (adp == null || UR == null) {
			return;
		}
		if (mTimer == null) {
			mTimer = new Timer("AutoUpdate");
		}

		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {

				@Override
				public void run() {

					int nowDate = Calendar.getInstance().get(Calendar.DATE);
					// Compares only the day of the month, so a check is skipped on the same day
					// number of a later month.
					if (lastCheckedDate == null || nowDate != lastCheckedDate.get(Calendar.DATE)) {
						checkDownload(mCon, UR, null);
					}
				}
			};
		}

		mTimer.schedule(mTimerTask, delay, 60 * 60 * 1000);
	}

	public void cancelAutoUpdateTimer() {
		// A cancelled Timer cannot be reused, so the field is cleared for startAutoCheck to create
		// a new one.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public interface ICallbackAutoCheck {
		/**
		 * @param errorCode
		 *            Use CB_NO_CONNECTION, CB_DOWNLOADING, CB_UP2DATE
		 */
		public void promptMsg(int errorCode);
	}

	public static final int CB_NO_CONNECTION = 0x01;
	public static final int CB_UP2DATE = 0x02;
	public static final int CB_DOWNLOADING = 0x03;

	/**
	 * Set automatic update callback monitoring
	 * 
	 * @param autoBackListener
	 */
	public void setAutobackListener(ICallbackAutoCheck autoBackListener) {
		this.mCallback = autoBackListener;
	}

	private void setListenerPrompt(int promptCode) {
		if (this.mCallback != null) {
			mCallback.promptMsg(promptCode);
		}
	}
}

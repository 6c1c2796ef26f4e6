/*
 * Gives one device identifier per install and keeps it in private SharedPreferences. On first use
 * it is taken from there, or generated as an uppercase hex MD5 in this order: the Wi-Fi MAC, then
 * the lowercased ANDROID_ID if longer than 14 characters and not the excluded value, otherwise a
 * random UUID. The eager static singleton only reads preferences while its id is still null.
 */
package com.vallenor.mobile.util.lck.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class OpenUDID {

	public static final String PREF_KEY         = "openudid";
	public static final String PREFS_NAME       = "openudid_prefs";
	
	public static  final String TAG = OpenUDID.class.getSimpleName();
	
	private static OpenUDID udidInstance = new OpenUDID();
	
	private String _openUdid;
	
	public static OpenUDID getInstance(Context currentContext)
	{
		if(udidInstance._openUdid == null)
		{
			// Runs only until an id is held; after that, calls return the cached instance.
			udidInstance.syncContext(currentContext);
		}
		return udidInstance;
	}	
	
	private void syncContext(Context mContext)
	{
		SharedPreferences mPreferences = mContext.getSharedPreferences(OpenUDID.PREFS_NAME, Context.MODE_PRIVATE);
		String _keyInPref = mPreferences.getString(OpenUDID.PREF_KEY,null);
		if(_keyInPref == null)
		{
			generateOpenUDIDInContext(mContext);
			SharedPreferences.Editor e = mPreferences.edit();
			// Stored so later launches read the same id instead of generating a new one.
			e.putString(OpenUDID.PREF_KEY, _openUdid);
			// commit writes synchronously before getInstance returns.
			e.commit();
		}
		else
		{
			_openUdid = _keyInPref;
			Log.d(TAG, "retrieve udid from cache:"+_openUdid);
		}
	}
	
	public String getOpenUDID()
	{
		return _openUdid;
	}
	
	@SuppressLint("DefaultLocale")
	private void generateOpenUDIDInContext(Context mContext)
	{
		Log.d(TAG,"Generating openUDID");
		{
		    generateWifiId(mContext);
		    // A null id here means the MAC read failed or returned null, so the ANDROID_ID path is
		    // tried.
		    if(_openUdid != null)
		    {
		    	Log.d(TAG,"created from WiFiMac:"+_openUdid);
		    }
		    else
		    {
		    	//the AndroidId
		    	String _androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		    	if(_androidId != null)
		    	{
		    		_androidId = _androidId.toLowerCase();
		    	}
		    	
		    	// A null id, or one of 14 characters or fewer, falls back to a random UUID.
		    	if(_androidId != null && _androidId.length() > 14)
		    	{
		    		// This single value is replaced by a random UUID instead of being hashed.
		    		if(_androidId.equals("9774d56d682e549c"))
		    		{
		    			generateRandomNumber();
		    			Log.d(TAG,"created from Random Number(AndroidV2.2 issue):"+_openUdid);
		    		}
		    		else
		    		{
		    			Log.d(TAG,"AndroidId:"+_androidId);
		    			_openUdid = Md5(_androidId);
		    			Log.d(TAG,"created from AndroidId:"+_openUdid);
		    		}
		    	}
		    	else
		    	{
		    		generateRandomNumber();
		    		Log.d(TAG,"created from Random Number:"+_openUdid);
		    	}
		    }
		}
	}
	
	@SuppressLint("MissingPermission")
	private void generateWifiId(Context mContext)
	{
		try {
			WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddr = wifiInf.getMacAddress();
			if (macAddr != null) {
				Log.d(TAG,"WiFiMac:"+macAddr);
				_openUdid = Md5(macAddr);
			} else {
				Log.w(TAG, "cannot fetch the wireless MAC address!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void generateRandomNumber()
	{
		     _openUdid = Md5(UUID.randomUUID().toString());
	}
	
	@SuppressLint("DefaultLocale")
	private String Md5(String input)
	{
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(input.getBytes(), 0, input.length());
		byte[] p_md5Data = m.digest();	
		String mOutput = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			int b = (int) (0xFF & p_md5Data[i]);
			// Pads bytes below 16 with a leading zero: 0x0A becomes "0a", and then "0A" after
			// uppercasing.
			if (b <= 0xF) {
				mOutput += "0";
			}
			mOutput += Integer.toHexString(b);
		}
		
		return mOutput.toUpperCase();
	}
}

/*
 * Joins Wi-Fi networks through WifiManager. The instance is tied to an application context and
 * rebuilt when another one is passed. The last scan list is stored by the caller through
 * updateWifiList. autoConnectPrintPlace connects only to an SSID in that list. Connect checks its
 * input, builds a WifiConfiguration for the cipher type, drops saved entries with the same SSID,
 * and then adds and enables the new one.
 */
package com.vallenor.mobile.lck.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Joins Wi-Fi networks (the print place's, or one named by a QR code) and keeps the last scan list. */
public class WifiHelper {
	private static final String TAG = "WifiHelper";
	private static WifiHelper instance;
	private final Context context;
	private final WifiManager wifiManager;
	private List<ScanResult> wifiList;

	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
	}

	private WifiHelper(Context c) {
		context = c.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiHelper getInstance(Context c) {
		// Application contexts are compared, so callers passing different activities of the same
		// app share one instance.
		if (instance == null || instance.context != c.getApplicationContext())
			instance = new WifiHelper(c);
		return instance;
	}

	public List<ScanResult> getWifiList() {
		return wifiList;
	}

	public void updateWifiList(List<ScanResult> list) {
		// The list is kept as given, and reads see it until the next update or setWifiListNull.
		wifiList = list;
	}

	public void setWifiListNull() {
		wifiList = null;
	}

	/** Joins the network only when the last scan saw it. */
	public boolean autoConnectPrintPlace(String ssid, String password, WifiCipherType type) {
		List<ScanResult> list = wifiList;
		if (list != null)
			for (ScanResult sr : list)
				if (ssid.equals(sr.SSID) || ("\"" + ssid + "\"").equals(sr.SSID))
					return Connect(ssid, password, type);
		return false;
	}

	/** Adds the network (replacing an older entry of that name) and switches to it. */
	public boolean Connect(String ssid, String password, WifiCipherType type) {
		// SSIDs are limited to 32 bytes, counted in UTF-8 bytes, so "Café" counts 5. WPA
		// passphrases must be 8 to 63 characters.
		int len = ssid == null ? 0 : ssid.getBytes(StandardCharsets.UTF_8).length;
		if (len == 0 || len > 32 || ssid.indexOf('\n') >= 0 || type == WifiCipherType.WIFICIPHER_INVALID
				|| type == WifiCipherType.WIFICIPHER_WPA && (password.length() < 8 || password.length() > 63)) {
			Log.w(TAG, "not a network: " + ssid);
			return false;
		}
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes text SSIDs and keys wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WifiCipherType.WIFICIPHER_WEP) {
			// WEP uses key slot 0 with shared-key authentication.
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			// WIFICIPHER_WPA takes this branch and uses a pre-shared key.
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		// Removing saved entries with the same quoted SSID leaves only the new configuration. The
		// list may be null, for example while Wi-Fi is off.
		List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
		if (existing != null)
			for (WifiConfiguration c : existing)
				if (config.SSID.equals(c.SSID))
					wifiManager.removeNetwork(c.networkId);
		int netId = wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure; enableNetwork(id, true) disables the other networks,
		// so the device switches to this one.
		return netId >= 0 && wifiManager.enableNetwork(netId, true);
	}

	/** Android's "avoid poor connections" drops a hub network that has no internet: it must be off. */
	public boolean isNeedDisablePoorNetworkAvoidance() {
		// Reads the global setting with a default of 0; true means it is on (1) and must be turned
		// off.
		return Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0) == 1;
	}
}

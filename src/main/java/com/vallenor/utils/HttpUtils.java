/*
 * Probes whether a URL answers over HTTP, returning false instead of throwing on any failure.
 */
package com.vallenor.utils;

import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

public class HttpUtils {
	private static final String TAG = "HttpUtils";

	/**
	 * whether the address answers an HTTP request with a success code
	 */
	public static boolean isUrlAvailable(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Each timeout is 5000 ms, so an unreachable host costs at most about five seconds to
			// connect.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			// Codes 200 to 399 count as available: 204 passes, 404 fails.
			return code >= 200 && code < 400;
		} catch (Exception e) {
			Log.w(TAG, "url not available: " + url, e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

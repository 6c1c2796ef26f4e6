package com.vallenor.mobile.util.lck.api;

import android.content.Context;

/**
 * Callback given a Context and a push message as a JSON string.
 */
public interface IPHEventHandler {
	public void handleEvent(Context c,String PushJsonString);
}

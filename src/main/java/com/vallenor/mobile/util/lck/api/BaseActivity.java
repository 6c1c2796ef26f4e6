package com.vallenor.mobile.util.lck.api;

import android.app.Activity;

/**
 * The app's screens: one given a hub event handler listens for the hub's pushes
 * (Notification_UDP, UDP port 9879) and hands each to the handler on the UI thread.
 */
public class BaseActivity extends Activity {
	private Notification_UDP notificationServer;
	private IPHEventHandler phEventHandler;

	public void setPHEventHandler(IPHEventHandler handler) {
		phEventHandler = handler;
		if (notificationServer == null) {
			notificationServer = new Notification_UDP();
			notificationServer.setDataReceiver(new Notification_UDP.DataReceiver() {
				public void onDataRecived(final String s) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (phEventHandler != null)
								phEventHandler.handleEvent(BaseActivity.this, s);
						}
					});
				}
			});
		}
	}

	public void stopNotificationUDPServer() {
		if (notificationServer != null) {
			notificationServer.onDestroy();
			notificationServer = null;
		}
	}
}

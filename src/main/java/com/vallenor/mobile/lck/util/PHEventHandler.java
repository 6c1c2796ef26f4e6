/*
 * Parses a hub push and acts on its "event" code. The code is compared, in order, with integer
 * resources. ServiceAlive and ServiceStartsReady tell the listener the hub is up; ServiceShutdown
 * tells it the hub is down and also shows a toast. Every other known code only picks a message,
 * and at most one toast is shown per push.
 */
package com.vallenor.mobile.lck.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.lck.api.IPHEventHandler;

import org.json.JSONObject;

/**
 * Handles the print hub's pushes (JSON with the event code in "event", the codes are the
 * integer resources ServiceAlive, PrinterOutofPaper …): the service events update the
 * screen's hub state, the others are shown to the user.
 */
public class PHEventHandler implements IPHEventHandler {
	private static final String TAG = "PHEventHandler";
	private static final int[] PRINTER_ERRORS = { R.integer.PrinterDoorOpened, R.integer.PrinterHighTemperature,
			R.integer.PrinterLowTemperature, R.integer.PrinterNotConnected, R.integer.PrinterOutofPaper,
			R.integer.PrinterOutofRibbon, R.integer.PrinterPaperJam, R.integer.NoScrapBox };
	/**
	 * May be null; then service events change no state, and only the shutdown toast appears.
	 */
	private APIServiceState apiService;

	public interface APIServiceState {
		void upldateFlag(boolean hasSever);
	}

	public void setAPIService(APIServiceState state) {
		apiService = state;
	}

	@Override
	public void handleEvent(Context c, String PushJsonString) {
		int event;
		try {
			// Pushes that are not JSON, or that lack an integer "event", are logged and dropped.
			event = new JSONObject(PushJsonString).getInt("event");
		} catch (Exception e) {
			Log.w(TAG, "not a hub event: " + PushJsonString);
			return;
		}
		// 0 means no toast, which is what the two service-up events and unknown codes leave.
		int msg = 0;
		if (event == c.getResources().getInteger(R.integer.ServiceAlive)
				|| event == c.getResources().getInteger(R.integer.ServiceStartsReady)) {
			if (apiService != null)
				apiService.upldateFlag(true);
		} else if (event == c.getResources().getInteger(R.integer.ServiceShutdown)) {
			if (apiService != null)
				apiService.upldateFlag(false);
			msg = R.string.event_service_down;
		} else if (event == c.getResources().getInteger(R.integer.NotEnoughSpace)) {
			msg = R.string.event_no_space;
		} else if (event == c.getResources().getInteger(R.integer.PrintFailed)) {
			msg = R.string.event_print_failed;
		} else if (event == c.getResources().getInteger(R.integer.PrinterConnected)) {
			msg = R.string.event_printer_connected;
		} else {
			// Every printer error maps to the same message, so matching more than once does not
			// change the result.
			for (int id : PRINTER_ERRORS)
				if (event == c.getResources().getInteger(id))
					msg = R.string.event_printer_error;
		}
		if (msg != 0)
			Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	}
}

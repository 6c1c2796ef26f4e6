/*
 * Shows a custom toast inflated from R.layout.toast, with an icon, a text and a cancel view that
 * hides it, then hides the soft keyboard of the calling Activity. With no Handler the work runs
 * inline; otherwise it is posted to that handler's thread. The int overload resolves a string
 * resource and delegates.
 */
package com.vallenor.mobile.util.lck.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.images.Toast;

public class DialogBuilderKodak {
	public static void showToast(Handler han, Context con, final int drawable, int txt,int dura) {
		showToast(han, con, drawable, con.getString(txt),dura);
	}

	public static void showToast(Handler han, final Context c, final int drawable, final String txt,final int dura) {
		// The application context is used for inflating and for the toast; c itself is still cast
		// to Activity below, so c must be an Activity.
		final Context con= c.getApplicationContext(); 
		Runnable run = new Runnable() {

			@Override
			public void run() {
				String message = txt;
				LayoutInflater inflate = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v =  inflate.inflate(R.layout.toast,  null);
				final TextView tv = (TextView) v.findViewById(R.id.text_view);
				tv.setText(message);
				int dra= drawable;
				// 0 means no icon was given, so the alert drawable is used.
				if(drawable==0){
					dra= R.drawable.alert_64;
				}
				tv.setCompoundDrawablesWithIntrinsicBounds(dra, 0, 0, 0);
				// This Toast is the project's own class, which provides hide for the cancel view.
				final Toast ta= Toast.makeText(con, v,dura);

				v.findViewById(R.id.cancel_toast).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ta.hide();
					}
				});
				ta.show();

				Activity ac= (Activity)c;
				InputMethodManager imm= (InputMethodManager)ac.getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(ac.getWindow().getDecorView().getWindowToken(), 0); 
			}
		};

		if(han==null){
			run.run();
		}else{
			han.post(run);
		}
	}
}

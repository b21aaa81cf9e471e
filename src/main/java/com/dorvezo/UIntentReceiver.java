/*
 * Relays the utoggleplayback and ustop broadcasts as intents with the same actions to a service in
 * this package, forwarding the toggle's "mode" extra; other actions do nothing. A failed toggle
 * start is dropped silently, while a failed stop is logged.
 */
package com.dorvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.sample.castcompanionlibrary.utils.LogUtils;

public class UIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "upnpn_player";

	@Override
	public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      String ptag = "play";
	      try {
	        // A missing "mode" extra yields null, replacing the "play" default, so a null mode can
	        // be forwarded.
	        ptag = intent.getStringExtra("mode");
	      } catch (Exception e) {}
	      if (action != null) {
	        if (action.equals("com.dorvezo.action.utoggleplayback")) {
	          try {
	        	Intent stintent = new Intent("com.dorvezo.action.utoggleplayback");
	        	stintent.setPackage("com.dorvezo");
	        	stintent.putExtra("mode", ptag);
	            context.startService(stintent);
	          } catch (Exception e) {
	          }
	        } else if (action.equals("com.dorvezo.action.ustop")) {
	              try {
	                // Stop carries no extras; setting the package keeps the implicit intent inside
	                // this app.
	                context.startService(new Intent("com.dorvezo.action.ustop").setPackage("com.dorvezo"));
	              } catch (Exception e) {
	                LogUtils.LOGE(TAG, "onReceive(): Failed to stop application");
	              }
	        }
	      }
	}
}

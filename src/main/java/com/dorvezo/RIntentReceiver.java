/*
 * Relays two broadcast actions to a service in this package: a playback toggle, which forwards its
 * "mode" extra, and a stop. Any other action is ignored, and failures to start the service are
 * silently dropped.
 */
package com.dorvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "airn_player";

	@Override
	public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      // getStringExtra returns null when "mode" is absent, overwriting this default, so the
	      // forwarded mode can be null.
	      String ptag = "play";
	      try {
	        ptag = intent.getStringExtra("mode");
	      } catch (Exception e) {}
	      if (action != null) {
	        if (action.equals("com.dorvezo.action.toggleplayback")) {
	          try {
	        	Intent stintent = new Intent("com.dorvezo.action.toggleplayback");
	        	// Restricts the implicit service intent to this app's package.
	        	stintent.setPackage("com.dorvezo");
	        	stintent.putExtra("mode", ptag);
	            context.startService(stintent);
	          } catch (Exception e) {
	          }
	        } else if (action.equals("com.dorvezo.action.stop")) {
	              try {
	                context.startService(new Intent("com.dorvezo.action.stop").setPackage("com.dorvezo"));
	              } catch (Exception e) {
	              }
	        }
	      }
	}
}

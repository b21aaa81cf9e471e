/*
 * Saves the "device" extra of a broadcast into default shared preferences: under "upnpdevice" when
 * the "type" extra contains "upnp", under "airdevice" when it contains "air". A type containing
 * both writes both keys; one containing neither writes nothing.
 */
package com.dorvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class mediareceiver extends BroadcastReceiver {

	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		String did = intent.getStringExtra("device");
		String type = intent.getStringExtra("type");
		if (type.contains("upnp")) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit().putString(
					"upnpdevice", did);
			editor.apply();
			
		}
		if (type.contains("air")) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs
					.edit().putString("airdevice", did);
			editor.apply();
			
		}
	}
}

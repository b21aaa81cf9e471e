package com.dorvezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Shows nothing itself: hands the picked media to the player of the chosen device and finishes.
 */
public class BrowserActivity extends Activity {

    /**
     * Read by Getfile and StreamingServer for resources and the cache dirs.
     */
    public static Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        Bundle media = getIntent().getBundleExtra("media");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent;
        // A stored renderer is used before a stored AirPlay device.
        if (prefs.getString("upnpdevice", null) != null) {
            intent = new Intent(this, upnpPlayerActivity.class);
            intent.putExtra("device", prefs.getString("upnpdevice", null));
        } else if (prefs.getString("airdevice", null) != null) {
            intent = new Intent(this, airPlayerActivity.class);
            intent.putExtra("device", prefs.getString("airdevice", null));
        } else {
            Toast.makeText(this, "No device chosen. Choose a UPnP or AirPlay device first.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        intent.putExtra("media", media);
        startActivity(intent);
        finish();
    }
}

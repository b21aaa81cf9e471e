package com.dorvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "Transcoding";

	@Override
	public void onReceive(Context context, Intent intent) {
	  try {
		if(tracode.rtmpProcess!=null) {
	  		tracode.rtmpProcess.destroy();
		} 
      } catch (Exception e) {
    	  e.printStackTrace();
      }
	  try {
		if(tracode.ffmpegProcess!=null) {
	  		tracode.ffmpegProcess.destroy();
		}
      } catch (Exception e) {
    	  e.printStackTrace();
      }
	}
}

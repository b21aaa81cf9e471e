/*
 * Destroys the rtmp and ffmpeg processes held in Transcoder's static fields on any broadcast, each
 * in its own try so a failure on the first still lets the second be stopped.
 */
package com.dorvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "Transcoding";

	@Override
	public void onReceive(Context context, Intent intent) {
	  try {
		if(Transcoder.rtmpProcess!=null) {
	  		Transcoder.rtmpProcess.destroy();
		} 
      } catch (Exception e) {
    	  e.printStackTrace();
      }
	  try {
		if(Transcoder.ffmpegProcess!=null) {
	  		Transcoder.ffmpegProcess.destroy();
		}
      } catch (Exception e) {
    	  e.printStackTrace();
      }
	}
}

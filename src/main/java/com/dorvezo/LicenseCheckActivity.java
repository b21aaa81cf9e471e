package com.dorvezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.dorvezo.mediaserver.HttpService;

import java.util.HashMap;
import java.util.Map;

public abstract class LicenseCheckActivity extends Activity  {
		
	 LicenseCheckerCallback mLicenseCheckerCallback;
     LicenseChecker mChecker;
     /**
      * Last raw response code passed to rescd.
      */
     int rcdr;
     SharedPreferences prefs;
     /**
      * Captured from CastActivity.clsac when the check starts; the Exit button finishes it along
      * with this activity.
      */
     Activity othca;

     /**
      * Static, so the outcome is shared by every instance; it starts true and reads as allowed
      * until a refusal or an error sets it false.
      */
     static boolean licensed = true;
     static boolean didCheck = false;
     static boolean checkingLicense = false;
     
     static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA09dwHkqtquhJbnQDogs/M01qapXYabR9ssVuUVbU1T+hc9lIINqb/7j4FWPJotKomPyj5IRGaceBaIx8sZIY2NwvfrQkPdiG79ZIHFdpOMbRnWfTT+fjqbIH4cXIje5GmeWPtvMnI4h4i3KZ/ILDLrq3BLFBv31qCr9H5rjgmWV+dmbbHI+uFHmReyi1mSc8WOaeZ+hlKusHT97kDOJ/YCqzk6X8xXgMrlGD0qz/uyWfVJI28JV8IVshquXW8WzjJkt0oJLrm03+wzdnmP6VmVqDIvezOmv48PG40mSSGj1MDwf8BW3sDRPC4ralIU0ZYzo2U35YrDnf7yT2UjnX7QIDAQAB";
     // Placeholder salt; replace with the app's own random bytes.
     private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

     /**
      * Created in checkLicense on the calling thread; displayResult posts to it so the progress
      * indicator is changed there, whatever thread the callback runs on.
      */
     Handler mHandler;

     private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
            	setProgressBarIndeterminateVisibility(false);
            }
        });
     }

     /**
      * Clears didCheck and marks a check in progress before handing the callback to the checker;
      * the retry button also comes through here.
      */
     protected void doCheck() {
    	 didCheck = false;
         checkingLicense = true;
         setProgressBarIndeterminateVisibility(true);
         mChecker.checkAccess(mLicenseCheckerCallback);
     }
     
     /**
      * Captures the cast activity and a handler first, because callbacks and dialogs triggered by
      * this check depend on both.
      */
     protected void checkLicense() {
    	 Log.i("LICENSE", "checkLicense");
    	 
    	 othca = CastActivity.clsac;
         mHandler = new Handler();

         // Try to use more data here. ANDROID_ID is a single point of attack.
         String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

         // Library calls this when it's done.
         mLicenseCheckerCallback = new MyLicenseCheckerCallback();
         // Construct the LicenseChecker with a policy.
         mChecker = new LicenseChecker(
        	this, new ServerManagedPolicy(this,
                   new AESObfuscator(SALT, getPackageName(), deviceId)),
                   BASE64_PUBLIC_KEY);

         doCheck();
     }
     
     /**
      * Builds a non-cancelable alert; type "y" adds a buy button, "r" a retry button, and any
      * other value leaves only Exit.
      */
     protected void dialog(String result, String title, String type) {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(result).setTitle(title).setCancelable(false);
         
         if (type == "y") {
             // Open the store page of this app
             builder.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                         Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                 Uri.parse("http://market.android.com/details?id="
                                         + getPackageName()));
                         startActivity(marketIntent);
                         // Finishing right after launching the store means returning does not land
                         // back on this screen.
                         finish();
                       }
             });
         } else if (type == "r") {
             builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                         // Reruns the same checker; the dialog closes itself when a button is
                         // pressed.
                         doCheck();                     
                   }
             });            
         }       
         
         // Exit button: closes the cast activity, stops the HTTP service and finishes
         builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 // Null when CastActivity.clsac was null at the time checkLicense ran.
                 if (othca != null) {
                   othca.finish();
                 }
                 Intent httpServiceIntent = new Intent(LicenseCheckActivity.this.getApplicationContext(), HttpService.class);
                 getApplicationContext().stopService(httpServiceIntent);
                 finish();
               }
         });
         
         AlertDialog alert = builder.create();
         alert.show();
     }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Null if checkLicense was never called; otherwise lets the checker clean up with the
	        // activity.
	        if (mChecker != null)
	            mChecker.onDestroy();
	    }
	    
	    /**
	     * Each outcome handler does nothing once the activity is finishing, so no dialog appears
	     * over a closing screen.
	     */
	    protected class MyLicenseCheckerCallback implements LicenseCheckerCallback {

			public void paid(int reason) {
				Log.i("LICENSE", "allow");
				if (!isFinishing()) {           
					displayResult(getString(R.string.allow));
                                               
					// didCheck true with checkingLicense false marks a finished check.
					licensed = true;
					checkingLicense = false;
					didCheck = true;
				}
			}

			public void notpaid(int reason) {
				if (!isFinishing()) {
					// Reason 801 is only sent to analytics under the label shown: no dialog
					// appears, and the flags stay as doCheck left them, so checkingLicense stays
					// true.
					if(reason == 801) {
						Map<String, String> m = new HashMap<String, String>();  
						m.put("device",Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
						m.put("LE",Integer.toString(reason) + ": Error Contacting Licensing Server");
				        GoogleAnalytics.getInstance(LicenseCheckActivity.this).newTracker(getPackageName()).send(m);
					} else {
						// Don't allow
						
						displayResult(getString(R.string.dont_allow));

						String result = String.format(getString(R.string.unlicensed_dialog_body));
						String title = String.format(getString(R.string.unlicensed_dialog_title));

						licensed = false;
						checkingLicense = false;
						didCheck = true;
						
						// Buy-or-exit dialog; the analytics event with reason and device id is
						// sent after it is shown.
						dialog(result, title, "y");
						
						Map<String, String> m = new HashMap<String, String>();  
						m.put("device",Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
						m.put("LE",Integer.toString(reason) + ": Licensing response np");
				        GoogleAnalytics.getInstance(LicenseCheckActivity.this).newTracker(getPackageName()).send(m);
					}
				}
			}

			public void applicationError(int errorCode) {
				Log.i("LICENSE", "error: " + errorCode);
				if (!isFinishing()) {
					// Refuses access on any library error, but unlike a refusal it leaves the
					// progress indicator running and offers retry.
					licensed = false;
					// Application error: offer a retry
					String result = String.format(getString(R.string.unlicensed_dialog_retry_body));
					// The error code fills the resource's placeholder, so code 3 shows as 3 in the
					// title.
					String title = String.format(getString(R.string.application_error),errorCode);

					checkingLicense = false;
					didCheck = true;
					dialog(result, title, "r");
				}
			}

			/**
			 * Maps a raw code: 0 and 2 go to paid, 1 to notpaid, and any other value is only
			 * stored; for example, rescd(2) logs allow and sets licensed true.
			 */
			public void rescd(int reason) {
                // Set the response code
                rcdr = reason;
                if (rcdr == 0 || rcdr == 2){
        			paid(rcdr);           	
                } else if (rcdr == 1) {
        			notpaid(rcdr); 	
                }
                if (isFinishing()) {           
                }
			}
	    }
}

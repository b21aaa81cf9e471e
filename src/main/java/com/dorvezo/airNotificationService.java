/*
 * Runs as an Android service that keeps an ongoing notification with play/pause and close buttons
 * for an AirPlay device, and sends those commands to the device. onCreate reads the saved
 * "airdevice" address and builds the notification; onStartCommand then handles toggle, stop and
 * visibility actions. Toggling sends a playback rate of 1 or 0 on a background task, updates the
 * static play flag, the play state of four other screens and the button icon, and on play starts a
 * timer that keeps resending play. Older devices are reached by plain HTTP POSTs, others through
 * the authenticated socket kept as a static field of airPlayerActivity.
 */
package com.dorvezo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.utils.LogUtils;
import com.dorvezo.airplay.auth.AirPlayAuth;
import com.dorvezo.airplay.auth.AuthUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class airNotificationService extends Service {

	private static final String TAG = "airplay";

	/**
	 * Static so it survives across commands. A toggle without a "mode" extra flips it; one with a
	 * mode sets it to that mode.
	 */
	public static boolean play = false;

	/**
	 * Shared by notify, cancel and startForeground, and used as the request code of the content
	 * PendingIntent, so every post replaces the same notification.
	 */
	private static int NOTIFICATION_ID = 1;

	/**
	 * Set from the "visible" extra; while true the service runs in the foreground and
	 * togglePlayback reposts the notification.
	 */
	private boolean mVisible = false;
	/**
	 * Toggle and stop actions and the button click intents are handled only when this is true.
	 */
	boolean mIsIcsOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final String ACTION_VISIBILITY = "com.dorvezo.action.notificationvisibility";
	public static final String ACTION_STOP = "com.dorvezo.action.stop";
	public static final String ACTION_TOGGLE_PLAYBACK = "com.dorvezo.action.toggleplayback";

	private VideoCastConsumerImpl mConsumer;
	private VideoCastManager mCastManager;

	private String mApplicationId;
	private Class<?> mTargetActivity;
	private String pmode;
	private BroadcastReceiver mBroadcastReceiver;
	private SharedPreferences upnpPrefs;
	private int mStatus;
	private String aDevice;
	private String deviceIp;
	private int dport;
	/**
	 * Repeating play timer; togglePlayback starts it on play, and pause, stop and destroy cancel
	 * it.
	 */
	private Timer mPlayTimer;
	/**
	 * Created with the service, so UpdatePlayTask uses it to run togglePlayback on the service's
	 * thread instead of the Timer thread.
	 */
	private final Handler mHandler = new Handler();

	private boolean isPlaying;
	private Bitmap mVideoArtBitmap;
	private Uri mVideoArtUri;
	private Notification mNotification;
	/**
	 * Notification content made by build; togglePlayback changes its play/pause image, so build
	 * must run before any toggle.
	 */
	private RemoteViews rvp;
	private String url;

	@Override
	public void onCreate() {
		super.onCreate();
		// Building here makes mNotification and rvp exist before onStartCommand can toggle
		// playback or enter the foreground.
		readPersistedData();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, which is ignored.
		if (intent != null) {
			upnpPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String action = intent.getAction();
			if (ACTION_TOGGLE_PLAYBACK.equals(action) && mIsIcsOrAbove) {
				// With a mode extra, play becomes true only when the mode contains "play"; e.g.
				// "pause" sets it false and sends rate 0.
				pmode = intent.getStringExtra("mode");
				if (pmode != null) {
					play = pmode.contains("play");
					togglePlayback(pmode);
				} else {
					// Without a mode the flag is flipped: play true sends "pause", play false
					// sends "play".
					if (play) {
						play = false;
						pmode = "pause";
						togglePlayback(pmode);
					} else if (!play) {
						play = true;
						pmode = "play";
						togglePlayback(pmode);
					}
				}
			} else if (ACTION_STOP.equals(action) && mIsIcsOrAbove) {
				stopApplication();
			} else if (ACTION_VISIBILITY.equals(action)) {
				mVisible = intent.getBooleanExtra("visible", false);
				// Foreground needs a built notification; without one, or when hidden, the service
				// leaves the foreground and its notification is removed.
				if (mVisible && mNotification != null) {
					startForeground(NOTIFICATION_ID, mNotification);
				} else {
					stopForeground(true);
				}
			}
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	private void removeNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_ID);
	}

	@Override
	public void onDestroy() {
		// Releases everything the service holds: the notification, any registered receiver, the
		// cast consumer and the play timer.
		removeNotification();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		if (mCastManager != null && mConsumer != null) {
			mCastManager.removeVideoCastConsumer(mConsumer);
			mCastManager = null;
		}
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
	}

	/**
	 * Builds the custom notification view and the ongoing notification, storing them in rvp and
	 * mNotification; the content uses the aDevice field and the static play flag.
	 */
	private RemoteViews build(String device, boolean isPlaying,
			Class<?> targetActivity) {
		if (mTargetActivity == null) {
			mTargetActivity = airPlayerActivity.class;
		}
		// Tapping the notification opens the target activity above its parent stack, with the
		// device passed in both the target and the root intent.
		Intent contentIntent = new Intent(this, mTargetActivity);
		contentIntent.putExtra("device", aDevice);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(mTargetActivity);
		stackBuilder.addNextIntent(contentIntent);
		stackBuilder.editIntentAt(0).putExtra("device", aDevice);

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		rvp = rv;
		// Buttons get click intents only on Ice Cream Sandwich or later.
		if (mIsIcsOrAbove) {
			addPendingIntents(rv, play);
		}

		Bitmap b = BitmapFactory.decodeResource(getResources(),
				R.drawable.airplay_icon);
		rv.setImageViewBitmap(R.id.iconView, b);
		rv.setTextViewText(R.id.titleView, "AirPlay");
		rv.setTextViewText(R.id.subTitleView, "");

		mNotification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.web)
				.setContentIntent(resultPendingIntent).setContent(rv)
				.setAutoCancel(false).setOngoing(true).build();
		mNotification.contentView = rv;
		return rv;
	}

	/**
	 * Both buttons send broadcasts limited to this app's package; they share request code 0 but
	 * differ by action, so they get separate PendingIntents.
	 */
	private void addPendingIntents(RemoteViews rv, boolean isPlaying) {
		// playback/pause button
		Intent playbackIntent = new Intent(ACTION_TOGGLE_PLAYBACK);
		playbackIntent.setPackage(getPackageName());
		PendingIntent playbackPendingIntent = PendingIntent.getBroadcast(this,
				0, playbackIntent, 0);

		// close button
		Intent stopIntent = new Intent(ACTION_STOP);
		stopIntent.setPackage(getPackageName());
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0,
				stopIntent, 0);

		rv.setOnClickPendingIntent(R.id.playPauseView, playbackPendingIntent);
		rv.setOnClickPendingIntent(R.id.removeView, stopPendingIntent);
	}

	/**
	 * Loads the device from preferences, then on a background task sends GET /scrub to older
	 * devices and parses the "duration:" and "position:" lines with US number format, truncated to
	 * int; e.g. "duration: 120.5" gives 120. For other devices the response stays "None" and
	 * nothing matches.
	 */
	private void fetchPlaybackPosition() {

		upnpPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String did = upnpPrefs.getString("airdevice", null);
		if (did != null) {
			aDevice = did;

		}
		new AsyncTask<Void, Void, Void>() {

			public Void doInBackground(Void... params) {
				String httpresponse;
				DefaultHttpClient defaultHttpClient = HttpRequestHelper
						.createHttpClient();
				ResponseHandler<String> rHandler = new BasicResponseHandler();
				try {
					httpresponse = "None";
					if (airPlayerActivity.oldatv) {
						HttpGet httpGet = new HttpGet(aDevice + "/scrub");
						httpGet.addHeader("User-Agent",
								"iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
						httpGet.addHeader("Content-Length", "0");
						httpresponse = defaultHttpClient.execute(
								httpGet, rHandler);
					}

					Pattern dur = Pattern.compile("duration:(.+)");
					Matcher matcher = dur.matcher(httpresponse);
					if (matcher.find()) {
						try {
							Number curpos = NumberFormat.getInstance(Locale.US).parse(
									matcher.group(1).trim());
							final int duration = curpos.intValue();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Pattern cpos = Pattern.compile("position:(.+)");
					matcher = cpos.matcher(httpresponse);
					if (matcher.find()) {
						try {
							Number curpos = NumberFormat.getInstance(Locale.US).parse(
									matcher.group(1).trim());
							final int cp = curpos.intValue();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {

			}
		}.execute();
	}

	/**
	 * Sends the rate with a new session ID, tells the four screens the state and swaps the button
	 * icon; rvp must already be built.
	 */
	private void togglePlayback(String pmode) {
		if (pmode.contains("play")) {
			setPlaybackRate("1", aDevice, UUID.randomUUID().toString());
			Dorvezo.setAirPlayState("play");
			CastActivity.setAirPlayState("play");
			ServerActivity.setAirPlayState("play");
			ChannelActivity.setAirPlayState("play");
			rvp.setImageViewResource(R.id.playPauseView,
					R.drawable.ic_av_pause_sm_dark);
			// The old timer is cancelled first so a single timer runs.
			if (mPlayTimer != null) {
				mPlayTimer.cancel();
				mPlayTimer = null;
			}

			// First run after 10 s, then every 5 s; but each run calls this method again, which
			// replaces the timer, so in practice rate 1 is resent about every 10 s.
			mPlayTimer = new Timer();
			mPlayTimer.scheduleAtFixedRate(new UpdatePlayTask(), 10 * 1000,
					5 * 1000);

		} else {

			// Rate 0 pauses, and the timer is stopped so play is not resent.
			setPlaybackRate("0", aDevice, UUID.randomUUID().toString());
			if (mPlayTimer != null) {
				mPlayTimer.cancel();
				mPlayTimer = null;
			}
			Dorvezo.setAirPlayState("pause");
			CastActivity.setAirPlayState("pause");
			ServerActivity.setAirPlayState("pause");
			ChannelActivity.setAirPlayState("pause");
			rvp.setImageViewResource(R.id.playPauseView,
					R.drawable.ic_av_play_sm_dark);
		}
		// A shown notification is posted again, so it shows the new play/pause icon.
		if (mVisible) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(NOTIFICATION_ID, mNotification);
		}
	}

	/**
	 * Cancels the timer, stops transcoding, stops and forgets the device, and hides the AirPlay
	 * bar on four screens; an error in these steps is logged and stopSelf still runs.
	 */
	private void stopApplication() {
		try {
			if (mPlayTimer != null) {
				mPlayTimer.cancel();
				mPlayTimer = null;
			}
			airPlayerActivity.killTranscoding();
			clearSavedDevice();
			Dorvezo.hideAirBar();
			CastActivity.hideAirBar();
			ServerActivity.hideAirBar();
			ChannelActivity.hideAirBar();

		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Failed to disconnect application", e);
		}
		stopSelf();
	}

	/**
	 * The stop request is started before the key is removed; its background task keeps the current
	 * aDevice if the key is already gone.
	 */
	private void clearSavedDevice() {
		stopAirPlay();
		SharedPreferences.Editor editor = upnpPrefs.edit().remove("airdevice");
		editor.apply();
	}

	/**
	 * Sends /stop on a background task: to older devices by HTTP POST with a fresh session ID, to
	 * others through the shared authenticated socket, which is created and authenticated first,
	 * with pairing as the fallback, when it is null.
	 */
	private void stopAirPlay() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				upnpPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String did = upnpPrefs.getString("airdevice", null);
				if (did != null) {
					aDevice = did;

				}
				try {
					if (airPlayerActivity.oldatv) {
						URL stopUrl = new URL(aDevice + "/stop");
						HttpURLConnection con = (HttpURLConnection) stopUrl
								.openConnection();
						con.setUseCaches(false);
						con.setDoOutput(true);
						con.setRequestMethod("POST");
						con.setRequestProperty("Connection", "keep-alive");
						con.setRequestProperty("X-Apple-Session-ID",
								UUID.randomUUID().toString());
						con.setRequestProperty("User-Agent",
								"iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
						con.setRequestProperty("Content-Type",
								"text/parameters");
						con.setRequestProperty("Content-Length", "0");
						con.connect();
						con.getResponseCode();
					} else {
						if (aDevice != null) {
							String[] hostPort = aDevice.replace("http://", "").split(
									":");
							deviceIp = hostPort[0];
							dport = Integer.parseInt(hostPort[1]);
							if (airPlayerActivity.socket != null) {
								AuthUtils.postData(airPlayerActivity.socket,
										"/stop", "text/parameters", new byte[0],
										airPlayerActivity.socketHeaders());
							} else {
								try {
									airPlayerActivity.airPlayAuth = new AirPlayAuth(
											new InetSocketAddress(deviceIp,
													dport),
											"YOUR_CLIENT_ID@YOUR_PRIVATE_KEY_HEX");
									try {
										airPlayerActivity.socket = airPlayerActivity.airPlayAuth.authenticate();
									} catch (Exception e) {
										airPlayerActivity.socket = airPlayerActivity.airPlayAuth
												.doPairing(CastActivity.ctx);
									}
									AuthUtils
											.postData(airPlayerActivity.socket, "/stop",
													"text/parameters",
													new byte[0], airPlayerActivity.socketHeaders());

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							// With no device in the field the preference is read again; if it is
							// absent too, nothing is sent.
							upnpPrefs = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());
							String dgid = upnpPrefs.getString("airdevice", null);
							if (dgid != null) {
								aDevice = dgid;

								String[] hostPort = aDevice.replace("http://", "")
										.split(":");
								deviceIp = hostPort[0];
								dport = Integer.parseInt(hostPort[1]);
								if (airPlayerActivity.socket != null) {
									AuthUtils.postData(
											airPlayerActivity.socket, "/stop", "text/parameters",
											new byte[0], airPlayerActivity.socketHeaders());
								} else {
									try {
										airPlayerActivity.airPlayAuth = new AirPlayAuth(
												new InetSocketAddress(deviceIp,
														dport),
												"YOUR_CLIENT_ID@YOUR_PRIVATE_KEY_HEX");
										try {
											airPlayerActivity.socket = airPlayerActivity.airPlayAuth
													.authenticate();
										} catch (Exception e) {
											airPlayerActivity.socket = airPlayerActivity.airPlayAuth
													.doPairing(CastActivity.ctx);
										}
										AuthUtils.postData(
												airPlayerActivity.socket, "/stop",
												"text/parameters",
												new byte[0], airPlayerActivity.socketHeaders());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {

				// Runs on the main thread after the request and cancels any play timer that is
				// left.
				if (mPlayTimer != null) {
					mPlayTimer.cancel();
					mPlayTimer = null;
				}

			}
		}.execute();
	}

	/**
	 * Sets playback speed on the device dev; val must be a decimal integer, "1" to play and "0" to
	 * pause, and ses is sent as the session ID to older devices.
	 */
	private void setPlaybackRate(final String val, final String dev,
			final String ses) {

		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					if (airPlayerActivity.oldatv) {
						URL rateUrl = new URL(dev + "/rate?value=" + val);
						HttpURLConnection con = (HttpURLConnection) rateUrl
								.openConnection();
						con.setUseCaches(false);
						con.setDoOutput(true);
						con.setRequestMethod("POST");
						con.setRequestProperty("Connection", "keep-alive");
						con.setRequestProperty("X-Apple-Session-ID", ses);
						con.setRequestProperty("Content-Type", "text/parameters");
						con.setRequestProperty("Content-Length",
								"0");
						con.connect();
						con.getResponseCode();
					} else {
						if (dev != null) {
							String[] hostPort = dev.replace("http://", "").split(":");
							deviceIp = hostPort[0];
							dport = Integer.parseInt(hostPort[1]);
							// The static socket is shared with airPlayerActivity and reused across
							// requests; when null it is created here and kept for later calls.
							if (airPlayerActivity.socket != null) {
								AuthUtils.postData(airPlayerActivity.socket,
										"/rate?value=" + Long.parseLong(val, 10), "text/parameters", new byte[0],
										airPlayerActivity.socketHeaders());
							} else {
								try {
									airPlayerActivity.airPlayAuth = new AirPlayAuth(
											new InetSocketAddress(deviceIp,
													dport),
											"YOUR_CLIENT_ID@YOUR_PRIVATE_KEY_HEX");
									try {
										airPlayerActivity.socket = airPlayerActivity.airPlayAuth.authenticate();
									} catch (Exception e) {
										airPlayerActivity.socket = airPlayerActivity.airPlayAuth
												.doPairing(CastActivity.ctx);
									}
									AuthUtils
											.postData(
													airPlayerActivity.socket,
													"/rate?value="
															+ Long.parseLong(val,
																	10),
													"text/parameters",
													new byte[0], airPlayerActivity.socketHeaders());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {

			}
		}.execute();
	}

	/**
	 * A saved device marks isPlaying true; the notification is built either way.
	 */
	private void readPersistedData() {
		upnpPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String did = upnpPrefs.getString("airdevice", null);
		if (did != null) {
			aDevice = did;

			isPlaying = true;
		}
		mTargetActivity = airPlayerActivity.class;
		build(aDevice, isPlaying, mTargetActivity);

	}

	/**
	 * Timer callbacks run on the Timer thread, so each tick posts the play toggle to mHandler, and
	 * the notification views are changed on the service's thread.
	 */
	private class UpdatePlayTask extends TimerTask {

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					togglePlayback("play");
				}
			});
		}
	}

}

/*
 * Keeps an ongoing custom notification for a UPnP/DLNA renderer and turns its buttons into
 * AVTransport Play, Pause and Stop actions. On creation it reads the saved device id from default
 * shared preferences, looks the device up in the registry of the UPnP service held by
 * CastActivity, and builds the notification. Each start intent reloads the device and then handles
 * a toggle, stop or visibility action. Toggles and stops send the UPnP action on a new thread and
 * push the new state to several activities. build fills remoteViews and mNotification, which
 * togglePlayback edits and reposts, so onCreate must run before any toggle.
 */
package com.dorvezo;

import static com.google.sample.castcompanionlibrary.utils.LogUtils.LOGD;
import static com.google.sample.castcompanionlibrary.utils.LogUtils.LOGE;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.net.URL;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

@SuppressLint("NewApi")
public class UNotificationService extends Service {

	/**
	 * onStartCommand matches on these action strings; the notification's buttons send the toggle
	 * and stop actions as package-scoped broadcasts.
	 */
	public static final String ACTION_VISIBILITY = 
			"com.dorvezo.action.unotificationvisibility";
	public static final String ACTION_STOP = "com.dorvezo.action.ustop";
	public static final String ACTION_TOGGLE_PLAYBACK = 
			"com.dorvezo.action.utoggleplayback";
	private static final String TAG = "upnpplay";
	/**
	 * The one id used to post, cancel and foreground the notification, and also the request code
	 * of its content PendingIntent.
	 */
	private static int NOTIFICATION_ID = 1;

	private int mStatus;
	private Uri mVideoArtUri;
	private Bitmap mVideoArtBitmap;
	private Notification mNotification;
	private Class<?> mTargetActivity;
	private String mApplicationId;
	private boolean mVisible;
	private BroadcastReceiver mBroadcastReceiver;
	private VideoCastConsumerImpl mConsumer;
	private VideoCastManager mCastManager;
	/**
	 * The toggle and stop actions, and the button click intents, are only handled on API 14 and
	 * above.
	 */
	boolean mIsIcsOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/**
	 * Static, so every instance reads the same value. A toggle without a "mode" extra flips it;
	 * one with a mode sets it to that mode.
	 */
	public static boolean play;
	/**
	 * Mode last passed to togglePlayback, either the caller's "mode" extra or "play"/"pause".
	 */
	private String pmode;
	private RemoteViews remoteViews;
	private SharedPreferences preferences;
	private  AndroidUpnpService upnpService;
	/**
	 * aDevice holds the saved device UDN string from the "upnpdevice" preference and travels to
	 * the activity as the "device" extra.
	 */
	private String aDevice, url;
	private Device sDevice;
	private boolean isPlaying;
	/**
	 * AVTransport service of the loaded device; it keeps its earlier value if a later load fails.
	 */
	private org.jupnp.model.meta.Service service;
	private Uri iuri;

	@Override
	public void onCreate() {
		super.onCreate();
		readPersistedData();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With START_STICKY the system may restart the service with a null intent, which is only
		// logged.
		if (intent != null) {
			// The device is reloaded on every command because the saved id may have changed since
			// onCreate.
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String did = preferences.getString("upnpdevice", null);
			if(did != null){
				loadDevice(did);
				aDevice = did;
				isPlaying = true;
			}
			String action = intent.getAction();
			// An explicit "mode" extra is used as given and sets the shared play flag; without one,
			// the flag is flipped and its new value picks the action.
			if (ACTION_TOGGLE_PLAYBACK.equals(action) && mIsIcsOrAbove) {
				LOGD(TAG, "onStartCommand(): Action: ACTION_TOGGLE_PLAYBACK");
				pmode = intent.getStringExtra("mode");
				if(pmode != null){
					LOGD(TAG, "onStartCommand(): ACTION_TOGGLE_PLAYBACK recd with "+ 
							intent.getStringExtra("mode"));
					// Matching is by substring, so "play" sets the flag true and "pause" sets it
					// false.
					play = pmode.contains("play");
					togglePlayback(pmode);
				}else{
					LOGD(TAG, "onStartCommand(): ACTION_TOGGLE_PLAYBACK Not recd with extra:"
							+ " current play mode: " + play);
					if(play){
						play = false;
						pmode = "pause";
						togglePlayback(pmode);
					}else{
						play = true;
						pmode = "play";
						togglePlayback(pmode);
					}
				}
			} else if (ACTION_STOP.equals(action) && mIsIcsOrAbove) {
				LOGD(TAG, "onStartCommand(): Action: ACTION_STOP");
				stopApplication();
			} else if (ACTION_VISIBILITY.equals(action)) {
				// A missing "visible" extra counts as false and takes the service out of the
				// foreground.
				mVisible = intent.getBooleanExtra("visible", false);
				LOGD(TAG, "onStartCommand(): Action: ACTION_VISIBILITY " + mVisible);
				if (mVisible && mNotification != null) {
					LOGD(TAG, "onStartCommand(): Starting Service");
					startForeground(NOTIFICATION_ID, mNotification);
				} else {
					LOGD(TAG, "onStartCommand(): Stopping Service");
					stopForeground(true);
				}

			} else {
				LOGD(TAG, "onStartCommand(): Action: none");
			}

		} else {
			LOGD(TAG, "onStartCommand(): Intent was null");
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	private void removeNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	/**
	 * Removes the notification, then detaches a registered receiver and cast consumer when they
	 * are set.
	 */
	@Override
	public void onDestroy() {
		LOGD(TAG, "onDestroy was called");
		removeNotification();
		if (null != mBroadcastReceiver) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if ((null != mCastManager) && (null != mConsumer)) {
			mCastManager.removeVideoCastConsumer(mConsumer);
			mCastManager = null;
		}
	}

	/**
	 * Builds the notification layout and the Notification itself and keeps both in fields for
	 * togglePlayback. A tap opens mTargetActivity, upnpPlayerActivity by default, above its
	 * declared parent stack, with the device id as the "device" extra.
	 */
	private RemoteViews build(String device, boolean isPlaying, 
			Class<?> targetActivity) {

		if (mTargetActivity == null) {
			mTargetActivity = upnpPlayerActivity.class;
		} 

		final Intent contentIntent = new Intent(this, mTargetActivity);
		contentIntent.putExtra("device", aDevice);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(mTargetActivity);
		stackBuilder.addNextIntent(contentIntent);
		// Index 0 is the stack root: the first parent if one is declared, otherwise the content
		// intent itself, so the root also gets the device id.
		stackBuilder.editIntentAt(0).putExtra("device", aDevice);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so the newest device id is used.
		final PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

		final RemoteViews rv = new RemoteViews(getPackageName(), R.layout.custom_notification);
		remoteViews = rv;
		if (mIsIcsOrAbove) {
			// Before API 14 the layout gets no play/pause or remove click handlers.
			addPendingIntents(rv, play);
		}
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.utv);
		rv.setImageViewBitmap(R.id.iconView, b);
		rv.setTextViewText(R.id.titleView, "UPNP/DLNA Device");
		rv.setTextViewText(R.id.subTitleView, "");
		// since we are targeting pre-ICS as well, we have to use
		// NotificationCompat.Builder instead of Notification.Builder
		mNotification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.web)
		.setContentIntent(resultPendingIntent)
		.setContent(rv)
		.setAutoCancel(false)
		.setOngoing(true)
		.build();

		// Setting contentView directly as well keeps the custom layout on the built Notification.
		mNotification.contentView = rv;
		return rv;
	}

	/**
	 * Both PendingIntents use request code 0 but carry different actions, so the system keeps them
	 * as two separate PendingIntents.
	 */
	private void addPendingIntents(RemoteViews rv, boolean isPlaying) {

		Intent playbackIntent = new Intent(ACTION_TOGGLE_PLAYBACK);
		playbackIntent.setPackage(getPackageName());
		PendingIntent playbackPendingIntent = PendingIntent.getBroadcast(this, 0,
				playbackIntent, 0);

		Intent stopIntent = new Intent(ACTION_STOP);
		stopIntent.setPackage(getPackageName());
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, 
				stopIntent, 0);

		rv.setOnClickPendingIntent(R.id.playPauseView, playbackPendingIntent);
		rv.setOnClickPendingIntent(R.id.removeView, stopPendingIntent);
	}

	/**
	 * A mode containing "play" sends Play, any other mode sends Pause, each on a new thread so the
	 * network call stays off the calling thread. The icon shows the next action: pause while
	 * playing, play while paused.
	 */
	private void togglePlayback(String pmode) {
		if(pmode.contains("play")){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Instance "0" is the AVTransport instance addressed; any exception, such
						// as one caused by a missing service, is only printed.
						executePlayAction(upnpService, service, "0");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			Dorvezo.setUpnpPlayState("play");
			CastActivity.setUpnpPlayState("play");
			ServerActivity.setUpnpPlayState("play");
			ChannelActivity.setUpnpPlayState("play");
			remoteViews.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_pause_sm_dark);
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						pause(service, "0");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			Dorvezo.setUpnpPlayState("pause");
			CastActivity.setUpnpPlayState("pause");
			ServerActivity.setUpnpPlayState("pause");
			ChannelActivity.setUpnpPlayState("pause");
			remoteViews.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_play_sm_dark);
		}
		// A shown notification is posted again, so it shows the new play/pause icon.
		if (mVisible) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, mNotification);
		}
	}

	/**
	 * Resolves the UDN against root devices in the registry, keeps its AVTransport service, and
	 * turns the first icon's URI into an absolute one through the RemoteDevice cast. Any exception
	 * is swallowed, so fields set before the failing step keep their new values and the rest keep
	 * their old ones.
	 */
	public void loadDevice(String deviceid) {
		try {
			upnpService = CastActivity.upnps.getupnpservice();
			UDN deviceUDN = UDN.valueOf(deviceid);
			Device device = upnpService.getRegistry().getDevice(deviceUDN, true);
			sDevice = device;
			service = device.findService(new UDAServiceType("AVTransport"));
			RemoteDevice remotedevice = (RemoteDevice)device;
			if(sDevice.hasIcons()) {
				Icon icon = sDevice.getIcons()[0];
				URL url = remotedevice.normalizeURI(icon.getUri());
				String iu = url.toString();
				iuri = Uri.parse(iu);
			}						
		}catch (Exception e) {
		}
	}

	/**
	 * Builds a Stop invocation for the given instance and hands it to the control point; the
	 * callbacks do nothing with the outcome.
	 */
	private void executeStopAction(AndroidUpnpService upnpService, org.jupnp.model.meta.Service player, String instanceId) {
		Action action = player.getAction("Stop");
		ActionInvocation stop = new ActionInvocation(action);
		stop.setInput("InstanceID", new UnsignedIntegerFourBytes(instanceId));

		ActionCallback stopCallback = new ActionCallback(stop) {

			@Override
			public void success(ActionInvocation invocation) {
				
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		upnpService.getControlPoint().execute(stopCallback);
	}

	/**
	 * Same pattern as Stop, with Speed "1" requesting normal playback speed.
	 */
	private void executePlayAction(AndroidUpnpService upnpService, org.jupnp.model.meta.Service player, String instanceId) {
		Action action = player.getAction("Play");
		ActionInvocation play = new ActionInvocation(action);
		play.setInput("InstanceID", new UnsignedIntegerFourBytes(instanceId));
		play.setInput("Speed", "1");
		ActionCallback playCallback = new ActionCallback(play) {

			@Override
			public void success(ActionInvocation invocation) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		upnpService.getControlPoint().execute(playCallback);
	}

	private void executePauseAction(AndroidUpnpService upnpService, org.jupnp.model.meta.Service player, String instanceId) {
		Action action = player.getAction("Pause");
		ActionInvocation pause = new ActionInvocation(action);
		pause.setInput("InstanceID", new UnsignedIntegerFourBytes(instanceId));
		ActionCallback pauseCallback = new ActionCallback(pause) {

			@Override
			public void success(ActionInvocation invocation) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		upnpService.getControlPoint().execute(pauseCallback);
	}

	/**
	 * stop and pause use the service's current upnpService rather than taking one.
	 */
	public void stop(org.jupnp.model.meta.Service player, String instanceId) {
		executeStopAction(upnpService, player, instanceId);
	}
	
	public void pause(org.jupnp.model.meta.Service player, String instanceId) {
		executePauseAction(upnpService, player, instanceId);
	}

	/**
	 * Sends Stop on a new thread, ends transcoding, forgets the saved device and hides the UPnP
	 * bars. Clearing the preference first means a later start does not reload the device. stopSelf
	 * runs even when a step throws.
	 */
	private void stopApplication() {
		try {
			LOGD(TAG, "Calling stopApplication");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						stop(service, "0");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			upnpPlayerActivity.killTranscoding();
			clearSavedDevice();
			Dorvezo.hideUpnpBar();
			CastActivity.hideUpnpBar();
			ServerActivity.hideUpnpBar();
			ChannelActivity.hideUpnpBar();
			upnpd();
		} catch (Exception e) {
			LOGE(TAG, "Failed to disconnect application", e);
		}
		stopSelf();
	}

	/**
	 * apply writes the removal in the background; preferences is set in onCreate, so this needs
	 * the service to be created first.
	 */
	public void clearSavedDevice(){
		SharedPreferences.Editor editor = preferences.edit().remove("upnpdevice");
		editor.apply();
	}

	public void upnpd(){
	}

	/**
	 * Loads the saved device if one exists and always builds the notification, so mNotification
	 * exists before any visibility or toggle intent arrives.
	 */
	private void readPersistedData() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (upnpService == null)
			upnpService = CastActivity.upnps.getupnpservice();

		String did = preferences.getString("upnpdevice", null);
		if(did != null){
			loadDevice(did);
			aDevice = did;
			isPlaying = true;
		}
		mTargetActivity = upnpPlayerActivity.class;
		build(aDevice, isPlaying, mTargetActivity);
	}
}

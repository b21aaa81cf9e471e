/*
 * Drives a UPnP renderer. onCreate looks up the renderer named by the UDN in the intent and its
 * AVTransport service. Then it either sends the given media through playUpnp or wires up the
 * play/pause button. playUpnp runs SetAVTransportURI, Play and the subscription on a background
 * thread and records the outcome in mPlaybackState, which onPostExecute shows before it broadcasts
 * and finishes. Later play and pause requests go out as broadcasts; only the Stop menu item calls
 * the renderer directly.
 */
package com.dorvezo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.dorvezo.airPlayerActivity.PlaybackState;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The UPnP counterpart of airPlayerActivity. With "media" and "device" (a UDN) it plays the media
 * on that renderer and finishes. With only "device" it shows that renderer's controls.
 */
public class upnpPlayerActivity extends ActionBarActivity {

    private AndroidUpnpService upnpService;
    /**
     * The renderer's AVTransport service, set by loadDevice; every action built in this class
     * targets it.
     */
    private Service service;
    private String uDevice;
    private MediaInfo mSelectedMedia;
    /**
     * Written from the background task and its action callbacks, then read on the UI thread by
     * onPostExecute and updatePlayButton.
     */
    private PlaybackState mPlaybackState;
    private TextView mTitleView;
    private ImageView mPlayPause;
    private ProgressBar mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity1);
        loadViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        upnpService = CastActivity.upnps.getupnpservice();
        uDevice = getIntent().getStringExtra("device");
        // The device is looked up before the branch below, so playUpnp finds service already set.
        loadDevice(uDevice);
        if (getIntent().hasExtra("media")) {
            // The media arrives as a bundle converted to MediaInfo; its content id is the URI
            // handed to the renderer.
            mSelectedMedia = Utils.toMediaInfo(getIntent().getBundleExtra("media"));
            playUpnp();
        } else if (uDevice != null) {
            // Without media, the controls assume the renderer is already playing and show pause.
            mPlaybackState = PlaybackState.PLAYING;
            updatePlayButton(mPlaybackState);
            mPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
        }
    }

    /**
     * Finds the renderer in the registry and its AVTransport. Without a device, or with one that is
     * gone, service stays null and the actions sent to it then fail.
     */
    private void loadDevice(String deviceid) {
        try {
            // The second argument, true, limits the lookup to root devices.
            Device sDevice = upnpService.getRegistry().getDevice(UDN.valueOf(deviceid), true);
            service = sDevice.findService(new UDAServiceType("AVTransport"));
            // A throw in either lookup skips this, so the title keeps its text from the layout.
            mTitleView.setText(sDevice.getDetails().getFriendlyName());
        } catch (Exception e) {
        }
    }

    /**
     * Sets the URI, then sends Play only if that succeeded, then subscribes to the renderer's
     * events. onPostExecute runs whatever the outcome, like playAir's: it stores the device, shows
     * the notification and finishes.
     */
    private void playUpnp() {
        // BUFFERING shows the spinner until onPostExecute redraws the button.
        mPlaybackState = PlaybackState.BUFFERING;
        updatePlayButton(mPlaybackState);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // get() blocks until the action completes, so mPlaybackState already holds
                    // this step's outcome when it is checked below.
                    upnpService.getControlPoint().execute(new ActionCallback(new SetAVTransportURI(service, "0", mSelectedMedia.getContentId())) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            mPlaybackState = PlaybackState.PLAYING;
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            // A refused URI sets IDLE, which skips both Play and the subscription.
                            mPlaybackState = PlaybackState.IDLE;
                        }
                    }).get();
                    // PLAYING here only means the URI was accepted; a failed Play can still reset
                    // it to IDLE before onPostExecute.
                    if (mPlaybackState == PlaybackState.PLAYING) {
                        ActionInvocation play = new ActionInvocation(service.getAction("Play"));
                        // InstanceID 0 is the renderer's default transport instance, the same one
                        // SetAVTransportURI used; Speed "1" is normal playback.
                        play.setInput("InstanceID", new UnsignedIntegerFourBytes("0"));
                        play.setInput("Speed", "1");
                        upnpService.getControlPoint().execute(new ActionCallback(play) {
                            @Override
                            public void success(ActionInvocation invocation) {
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mPlaybackState = PlaybackState.IDLE;
                            }
                        }).get();
                        // The subscription is executed without get(), so the task returns without
                        // waiting for it.
                        upnpService.getControlPoint().execute(new LoggingSubscriptionCallback(service, 600));
                    }
                } catch (Exception e) {
                    // Reached, for example, when the renderer is no longer in the registry.
                    mPlaybackState = PlaybackState.IDLE;
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // updatePlayButton runs here, on the UI thread, because views cannot be touched
                // from doInBackground.
                updatePlayButton(mPlaybackState);
                Toast.makeText(upnpPlayerActivity.this, "Loading.. to UPnP device Completed, Status: " + mPlaybackState.toString(), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent("com.dorvezo.upnp");
                intent.putExtra("type", "upnp");
                intent.putExtra("device", uDevice);
                sendBroadcast(intent);
                // setPackage limits the service intent to this app's package.
                Intent sintent = new Intent("com.dorvezo.action.unotificationvisibility");
                sintent.setPackage("com.dorvezo");
                sintent.putExtra("visible", true);
                startService(sintent);
                Intent rintent = new Intent("com.dorvezo.action.utoggleplayback");
                rintent.putExtra("mode", "play");
                sendBroadcast(rintent);
                UNotificationService.play = true;
                finish();
            }
        }.execute();
    }

    /**
     * The same tag protocol as airPlayerActivity.togglePlayPause; the renderer is reached through
     * the utoggleplayback broadcast, as ServerActivity's bar does.
     */
    private void togglePlayPause() {
        // The tag holds the drawable id now shown. loadViews seeds it with the pause icon, so the
        // first tap sends pause.
        int drawableId = (Integer) mPlayPause.getTag();
        // Any tag other than the pause icon counts as paused, so this branch switches the button
        // to pause and asks for play.
        if (drawableId != R.drawable.ic_av_pause_dark) {
            mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
            mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_pause_dark));
            UNotificationService.play = true;
            Intent pintent = new Intent("com.dorvezo.action.utoggleplayback");
            pintent.putExtra("mode", "play");
            sendBroadcast(pintent);
        } else {
            mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
            mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_play_dark));
            UNotificationService.play = false;
            Intent pintent = new Intent("com.dorvezo.action.utoggleplayback");
            pintent.putExtra("mode", "pause");
            sendBroadcast(pintent);
        }
    }

    /**
     * Sends Stop to the renderer; the next tap on the button then sends play.
     */
    private void ustop() {
        try {
            // Stop is sent without waiting, and both callbacks ignore the outcome, so the button
            // turns to play even if the renderer refused.
            upnpService.getControlPoint().execute(new ActionCallback(new Stop(service)) {
                @Override
                public void success(ActionInvocation invocation) {
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
        mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_play_dark));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id that onOptionsItemSelected checks for.
        menu.add(0, 0, 0, "Stop").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            ustop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Destroys the processes held by Transcoder, as airPlayerActivity.killTranscoding does.
     */
    public static void killTranscoding() {
        airPlayerActivity.killTranscoding();
    }

    /**
     * BUFFERING swaps the button for the spinner, as in airPlayerActivity.
     */
    private void updatePlayButton(PlaybackState state) {
        switch (state) {
            case PLAYING:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
                break;
            case BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                mLoading.setVisibility(View.VISIBLE);
                break;
            // Any state other than PLAYING or BUFFERING, such as IDLE, shows the play icon.
            default:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
                break;
        }
    }

    private void loadViews() {
        mTitleView = (TextView) findViewById(R.id.textView1);
        mPlayPause = (ImageView) findViewById(R.id.imageView2);
        mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_pause_dark));
        mLoading = (ProgressBar) findViewById(R.id.progressBar1);
    }
}

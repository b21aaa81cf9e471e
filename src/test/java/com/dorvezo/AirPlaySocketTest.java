package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dorvezo.mediaserver.MediaServer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The socket paths of the players, the notification and the bar: a receiver that answers /server-info with 403 and wants PIN pairing. */
@RunWith(RobolectricTestRunner.class)
public class AirPlaySocketTest {
    private AirReceiver receiver;
    private Application app;

    @Before
    public void setUp() throws Exception {
        receiver = new AirReceiver(true);
        app = RuntimeEnvironment.getApplication();
        Host.launch();
        // As after a play to this receiver: it is the stored AirPlay device, on the socket path.
        app.sendBroadcast(new Intent("com.dorvezo.upnp").putExtra("type", "air").putExtra("device", receiver.url()));
        Host.run();
        airPlayerActivity.oldatv = false;
        airPlayerActivity.socket = null;
        airNotificationService.play = false;
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
    }

    /** airPlayerActivity: /server-info 403, so the player pairs (PIN dialog), verifies and sends /play on the socket. */
    @Test
    public void playerPairsThenPlaysOverSocket() {
        airPlayerActivity.oldatv = true;
        MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        md.putString(MediaMetadata.KEY_TITLE, "Clip");
        MediaInfo media = new MediaInfo.Builder("http://127.0.0.1:8540/clip.mp4?a=1&b=2").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4").setMetadata(md).build();
        Robolectric.buildActivity(airPlayerActivity.class, new Intent(app, airPlayerActivity.class)
                .putExtra("media", Utils.fromMediaInfo(media)).putExtra("device", receiver.url())).setup();
        typePin();
        assertTrue(Host.idle(() -> ShadowToast.showedToast("Loading.. to AirPlay device Completed, Status: PLAYING")));
        assertTrue(receiver.requests.contains("POST /play"));
        assertTrue(receiver.requests.contains("play http://127.0.0.1:8540/clip.mp4?a=1&b=2"));
    }

    /** The notification's toggle pairs and sends /rate on the socket; stop sends /stop on the same one. */
    @Test
    public void notificationToggleAndStopGoOverSocket() {
        app.sendBroadcast(new Intent("com.dorvezo.action.toggleplayback"));
        typePin();
        assertTrue(Host.idle(() -> receiver.requests.contains("POST /rate?value=1")));
        app.sendBroadcast(new Intent("com.dorvezo.action.stop"));
        assertTrue(Host.idle(() -> receiver.requests.contains("POST /stop")));
        assertEquals(1, receiver.requests.stream().filter(r -> r.equals("POST /pair-pin-start")).count());
    }

    /** ServerActivity's AirPlay bar + pairs, reads /scrub (position 30) and seeks to 50 on the socket. */
    @Test
    public void serverBarSeeksOverSocket() {
        String udn = MediaServer.getLDevice().getIdentity().getUdn().getIdentifierString();
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class,
                new Intent(app, ServerActivity.class).putExtra("device", udn)).setup().get();
        server.findViewById(R.id.aforView).performClick();
        typePin();
        assertTrue(Host.idle(() -> receiver.requests.contains("POST /scrub?position=50")));
        assertTrue(receiver.requests.indexOf("GET /scrub") < receiver.requests.indexOf("POST /scrub?position=50"));
    }

    /** Types the receiver's PIN into the app's PIN dialog and presses OK, as a user would. */
    private void typePin() {
        AlertDialog[] pin = new AlertDialog[1];
        assertTrue(Host.idle(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getView() instanceof EditText) {
                    pin[0] = (AlertDialog) d;
                }
            }
            return pin[0] != null;
        }));
        ((EditText) shadowOf(pin[0]).getView()).setText(receiver.pin);
        pin[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}

package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.dorvezo.mediaserver.MediaServer;

import java.util.Arrays;

import org.jupnp.model.meta.LocalDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ServerActivity's UPnP and AirPlay bars; also the helpers the player tests share. */
@RunWith(RobolectricTestRunner.class)
public class ControlBarsTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A new stand-in renderer in the app's registry; returns its UDN as the app stores it. */
    static String addRenderer() throws Exception {
        LocalDevice renderer = Renderer.create();
        CastActivity.upnps.getupnpservice().getRegistry().addDevice(renderer);
        Renderer.calls.clear();
        return renderer.getIdentity().getUdn().toString();
    }

    /** ServerActivity on the local media server, started as CastActivity starts it. */
    static ServerActivity openLocalServer() {
        Intent intent = new Intent(CastActivity.ctx, ServerActivity.class)
                .putExtra("device", MediaServer.getLDevice().getIdentity().getUdn().toString());
        return Robolectric.buildActivity(ServerActivity.class, intent).setup().get();
    }

    private static void click(ServerActivity activity, int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    @Test
    public void upnpBarControlsStoredRenderer() throws Exception {
        Host.launch();
        // A remembered renderer that has left the registry gets no bar.
        prefs().edit().putString("upnpdevice", "uuid:gone").commit();
        assertEquals(View.GONE, openLocalServer().findViewById(R.id.ucontainer).getVisibility());
        String udn = addRenderer();
        prefs().edit().putString("upnpdevice", udn).commit();
        ServerActivity activity = openLocalServer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ucontainer).getVisibility());

        // The bar starts on the pause icon: the first tap pauses, the next plays.
        click(activity, R.id.uplayPauseView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Pause")));
        click(activity, R.id.uplayPauseView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Play")));
        // The renderer is 40 s into 10 min: +30 s seeks to 70 s.
        click(activity, R.id.uforView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Seek 00:01:10")));
        // In a track's second half, 3:20 of 5:00: +30 s seeks to 3:50 and -30 s to 2:50.
        Renderer.position = new String[] {"00:05:00", "00:03:20"};
        click(activity, R.id.uforView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Seek 00:03:50")));
        click(activity, R.id.upreView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Seek 00:02:50")));
        // -30 s at 0:10 seeks to the start, and +30 s at 4:50 of 5:00 to total-30.
        Renderer.position = new String[] {"00:10:00", "00:00:10"};
        click(activity, R.id.upreView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Seek 00:00:00")));
        Renderer.position = new String[] {"00:05:00", "00:04:50"};
        click(activity, R.id.uforView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Seek 00:04:30")));
        Renderer.position = new String[] {"00:10:00", "00:00:40"};

        click(activity, R.id.udiconView);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(upnpPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(udn, player.getStringExtra("device"));

        click(activity, R.id.ustopView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Stop")));
        assertEquals(Arrays.asList("Pause", "Play", "Seek 00:01:10", "Seek 00:03:50", "Seek 00:02:50", "Seek 00:00:00", "Seek 00:04:30", "Stop"),
                Renderer.calls);
        assertFalse(prefs().contains("upnpdevice"));
        assertEquals(View.GONE, activity.findViewById(R.id.ucontainer).getVisibility());
    }

    /** In a locale with a decimal comma too: the receiver's "120.000000" is still 120 s. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void airBarControlsStoredReceiverOverHttp() throws Exception {
        AirReceiver air = new AirReceiver(false);
        airPlayerActivity.oldatv = true;
        Host.launch();
        prefs().edit().putString("airdevice", air.url()).commit();
        ServerActivity activity = openLocalServer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.acontainer).getVisibility());

        click(activity, R.id.aplayPauseView);
        assertTrue(Host.idle(() -> air.requests.contains("POST /rate?value=0")));
        click(activity, R.id.aplayPauseView);
        assertTrue(Host.idle(() -> air.requests.contains("POST /rate?value=1")));
        // The receiver is at 30 s of 120 s: +20 s reads /scrub, then seeks to 50 s.
        click(activity, R.id.aforView);
        assertTrue(Host.idle(() -> air.requests.contains("POST /scrub?position=50")));
        assertTrue(air.requests.indexOf("GET /scrub") < air.requests.indexOf("POST /scrub?position=50"));

        click(activity, R.id.adiconView);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(airPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(air.url(), player.getStringExtra("device"));

        click(activity, R.id.astopView);
        assertTrue(Host.idle(() -> air.requests.contains("POST /stop")));
        assertFalse(prefs().contains("airdevice"));
        assertEquals(View.GONE, activity.findViewById(R.id.acontainer).getVisibility());
        air.close();
    }
}

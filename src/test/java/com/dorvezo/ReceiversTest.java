package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mediareceiverStoresByType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        new mediareceiver().onReceive(app, new Intent("com.dorvezo.upnp").putExtra("type", "upnp").putExtra("device", "uuid:r1"));
        assertEquals("uuid:r1", prefs.getString("upnpdevice", null));
        assertNull(prefs.getString("airdevice", null));
        new mediareceiver().onReceive(app, new Intent("com.dorvezo.upnp").putExtra("type", "air").putExtra("device", "http://127.0.0.1:7000"));
        assertEquals("http://127.0.0.1:7000", prefs.getString("airdevice", null));
        assertEquals("uuid:r1", prefs.getString("upnpdevice", null));
    }

    private Intent relay(BroadcastReceiver receiver, Intent intent) {
        receiver.onReceive(app, intent);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void controlReceiversStartNotificationServices() {
        String[][] actions = {{"toggleplayback", "stop"}, {"utoggleplayback", "ustop"}};
        BroadcastReceiver[] receivers = {new RIntentReceiver(), new UIntentReceiver()};
        for (int i = 0; i < 2; i++) {
            String toggle = "com.dorvezo.action." + actions[i][0];
            Intent started = relay(receivers[i], new Intent(toggle).putExtra("mode", "pause"));
            assertEquals(toggle, started.getAction());
            assertEquals("com.dorvezo", started.getPackage());
            assertEquals("pause", started.getStringExtra("mode"));

            String stop = "com.dorvezo.action." + actions[i][1];
            assertEquals(stop, relay(receivers[i], new Intent(stop)).getAction());
            assertNull(relay(receivers[i], new Intent("com.dorvezo.action.other")));
        }
    }

    @Test
    public void tIntentReceiverEndsTranscoding() throws Exception {
        Process ffmpeg = new ProcessBuilder("sleep", "30").start();
        tracode.ffmpegProcess = ffmpeg;
        try {
            new TIntentReceiver().onReceive(app, new Intent("com.dorvezo.action.stop"));
            assertTrue(ffmpeg.waitFor(5, TimeUnit.SECONDS));
            assertFalse(ffmpeg.isAlive());
        } finally {
            ffmpeg.destroyForcibly();
            tracode.ffmpegProcess = null;
        }
    }
}

/*
 * Tests UNotificationService and airNotificationService by driving them with their visibility and
 * toggle intents. They then check which commands reach a Renderer or an AirReceiver. The
 * notification with id 1 is inflated from its RemoteViews into a real view tree, so its play/pause
 * and close buttons can be clicked, with Host.run executing whatever the clicks start. Each test
 * first resets the service's static play flag to false, which fixes the sequence of play and pause
 * commands the assertions expect.
 */
package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The notifications' play/pause and close buttons, toggles with and without "mode", visibility. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Makes the service's notification visible and returns its views as the status bar shows them. */
    private View show(String visibility) {
        // No component is set, so Host.run resolves the service from the action and package
        // through the package manager.
        app.startService(new Intent(visibility).setPackage("com.dorvezo").putExtra("visible", true));
        Host.run();
        // The views are inflated once and kept, so later taps still work after the notification
        // has been removed.
        return shadowOf(nm()).getNotification(1).contentView.apply(app, new FrameLayout(app));
    }

    private void tap(View notification, int id) {
        notification.findViewById(id).performClick();
        Host.run();
    }

    private void hide(String visibility) {
        app.startService(new Intent(visibility).setPackage("com.dorvezo").putExtra("visible", false));
        Host.run();
        // Hiding cancels notification 1.
        assertNull(shadowOf(nm()).getNotification(1));
    }

    @Test
    public void upnpNotification() throws Exception {
        Host.launch();
        ControlBarsTest.prefs().edit().putString("upnpdevice", ControlBarsTest.addRenderer()).commit();
        // Starting from false, a bare toggle flips the flag to play, giving "Play". The "pause"
        // broadcast sends Pause and leaves the flag on pause, so the next bare toggle plays again:
        // Play, Pause, Play.
        UNotificationService.play = false;
        View notification = show(UNotificationService.ACTION_VISIBILITY);

        // Without "mode" the button flips the shared flag; "mode" is sent as given and sets the flag.
        tap(notification, R.id.playPauseView);
        assertTrue(Host.idle(() -> Renderer.calls.size() == 1));
        app.sendBroadcast(new Intent(UNotificationService.ACTION_TOGGLE_PLAYBACK).putExtra("mode", "pause"));
        assertTrue(Host.idle(() -> Renderer.calls.size() == 2));
        tap(notification, R.id.playPauseView);
        assertTrue(Host.idle(() -> Renderer.calls.size() == 3));
        assertEquals(Arrays.asList("Play", "Pause", "Play"), Renderer.calls);

        // The close button is tapped after hiding, on the view tree that was kept, and must send
        // Stop, clear the stored renderer and stop the service.
        hide(UNotificationService.ACTION_VISIBILITY);
        tap(notification, R.id.removeView);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Stop")));
        assertFalse(ControlBarsTest.prefs().contains("upnpdevice"));
        assertTrue(Host.stopped.contains(UNotificationService.class));
    }

    @Test
    public void airNotification() throws Exception {
        AirReceiver air = new AirReceiver(false);
        airPlayerActivity.oldatv = true;
        Host.launch();
        ControlBarsTest.prefs().edit().putString("airdevice", air.url()).commit();
        airNotificationService.play = false;
        View notification = show(airNotificationService.ACTION_VISIBILITY);
        // The post time is recorded and the clock advanced one second, so a repost can be told
        // apart by a later time.
        long shown = shadowOf(nm()).getActiveNotifications()[0].getPostTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        tap(notification, R.id.playPauseView);
        assertTrue(Host.idle(() -> air.requests.size() == 1));
        // The toggle posts the notification again, so the status bar shows its new icon.
        assertTrue(shadowOf(nm()).getActiveNotifications()[0].getPostTime() > shown);
        app.sendBroadcast(new Intent(airNotificationService.ACTION_TOGGLE_PLAYBACK).putExtra("mode", "pause"));
        assertTrue(Host.idle(() -> air.requests.size() == 2));
        tap(notification, R.id.playPauseView);
        assertTrue(Host.idle(() -> air.requests.size() == 3));
        // On the receiver, rate 1 plays and rate 0 pauses.
        assertEquals(Arrays.asList("POST /rate?value=1", "POST /rate?value=0", "POST /rate?value=1"), air.requests);

        // Destroyed while playing, the service ends its play timer.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).max(Comparator.comparingLong(Thread::getId)).get();
        // Host.run sees the stop request and destroys the service, and that must end the timer
        // within the five-second join.
        app.stopService(new Intent(app, airNotificationService.class));
        Host.run();
        timer.join(5000);
        assertFalse(timer.isAlive());
        // Cleared so that the check at the end only sees the stop caused by the close button.
        Host.stopped.clear();

        // The earlier stop removed the service's controller, so this start creates the service
        // anew.
        hide(airNotificationService.ACTION_VISIBILITY);
        tap(notification, R.id.removeView);
        assertTrue(Host.idle(() -> air.requests.contains("POST /stop")));
        assertFalse(ControlBarsTest.prefs().contains("airdevice"));
        assertTrue(Host.stopped.contains(airNotificationService.class));
        air.close();
    }
}

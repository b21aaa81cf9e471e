/*
 * Follows a local movie from ServerActivity's list into BrowserActivity and checks which player it
 * starts, depending on the stored "upnpdevice" and "airdevice" prefs. pickLocalMovie opens the
 * local server, clicks the first entry twice, takes the intent ServerActivity starts and sets up
 * BrowserActivity with it. The single test runs this three times, removing one pref per round.
 */
package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.google.sample.castcompanionlibrary.utils.Utils;
import com.dorvezo.mediaserver.MediaServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An item picked in ServerActivity goes through BrowserActivity to the chosen device's player. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** Picks the first movie of the local media server and runs BrowserActivity on what ServerActivity starts. */
    private static BrowserActivity pickLocalMovie() throws Exception {
        ServerActivity server = ControlBarsTest.openLocalServer();
        ListView list = server.getListView();
        // The root of the local server lists three entries; the first leads to a list with one
        // entry, the movie.
        assertTrue(Host.idle(() -> list.getCount() == 3));
        server.onListItemClick(list, null, 0, 0);
        assertTrue(Host.idle(() -> list.getCount() == 1));
        server.onListItemClick(list, null, 0, 0);
        Intent browser = shadowOf(server).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
    }

    @Test
    public void localItemGoesToStoredRendererInProxyForm() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        new FileOutputStream(new File(movies, "clip.mp4")).close();
        // The empty clip.mp4 must exist before new MediaServer() so that the server lists it.
        new MediaServer();
        Host.launch();
        String udn = ControlBarsTest.addRenderer();
        // With both prefs set, the UPnP renderer is the one chosen.
        ControlBarsTest.prefs().edit().putString("upnpdevice", udn).putString("airdevice", "http://127.0.0.1:1").commit();

        BrowserActivity browser = pickLocalMovie();
        // BrowserActivity.ctx points to the running instance after setup.
        assertEquals(browser, BrowserActivity.ctx);
        Intent player = shadowOf(browser).getNextStartedActivity();
        assertEquals(upnpPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(udn, player.getStringExtra("device"));
        // The content id is the local server's base URL followed by the item's own URL, here the
        // item at 1-0.
        assertEquals("http://127.0.0.1:8540/http://127.0.0.1:8540/1-0",
                Utils.toMediaInfo(player.getBundleExtra("media")).getContentId());
        assertEquals("video/mp4", Utils.toMediaInfo(player.getBundleExtra("media")).getContentType());
        assertTrue(browser.isFinishing());

        // With only an AirPlay device stored, the item goes to airPlayerActivity.
        ControlBarsTest.prefs().edit().remove("upnpdevice").commit();
        // A fresh BrowserActivity is built from a new pick, so the earlier, finishing one is not
        // reused.
        player = shadowOf(pickLocalMovie()).getNextStartedActivity();
        assertEquals(airPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1", player.getStringExtra("device"));

        // With neither, it says so and finishes.
        ControlBarsTest.prefs().edit().remove("airdevice").commit();
        browser = pickLocalMovie();
        assertNull(shadowOf(browser).getNextStartedActivity());
        // With no device stored, no player is started and the toast begins with "No device
        // chosen".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No device chosen"));
        assertTrue(browser.isFinishing());
    }
}

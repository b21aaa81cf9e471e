/*
 * Robolectric tests that start upnpPlayerActivity against a renderer added by
 * ControlBarsTest.addRenderer and check, through Renderer.calls, which UPnP actions reach it. Both
 * tests call Host.launch before adding the renderer. The start helper builds the activity from an
 * intent, and the xml helper parses a string into its root element. One test gives media and a
 * device and expects the activity to finish after four renderer calls, leaving the device stored,
 * a notification posted and UNotificationService.play set. The other gives only a device and
 * drives the renderer through the activity's own controls.
 */
package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.utils.Utils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** upnpPlayerActivity plays media on a renderer, or shows a renderer's controls. */
@RunWith(RobolectricTestRunner.class)
public class UpnpPlayerActivityTest {

    /**
     * Points the intent at upnpPlayerActivity in the test application, so callers only add extras,
     * then runs the activity through setup (create, start and resume) and returns it.
     */
    private static upnpPlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(upnpPlayerActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), upnpPlayerActivity.class)).setup().get();
    }

    /**
     * Returns the root element of a parsed string; the factory is left at its defaults, so it is
     * not namespace-aware. It is nested below because the metadata's val attribute is itself an
     * XML document.
     */
    private static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    @Test
    public void playsMediaStoresDeviceAndShowsNotification() throws Exception {
        Host.launch();
        String udn = ControlBarsTest.addRenderer();
        String url = "http://127.0.0.1:8540/http://127.0.0.1:8540/1-0";
        MediaInfo media = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4").setMetadata(new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)).build();
        // The media goes in through Utils.fromMediaInfo, and the device as the renderer's UDN
        // string returned by addRenderer.
        upnpPlayerActivity activity = start(new Intent().putExtra("media", Utils.fromMediaInfo(media)).putExtra("device", udn));

        // Waits through Host.idle until the activity has finished itself and exactly four calls
        // are recorded. The subList(0, 2) and subList(2, 4) checks below need all four present.
        assertTrue(Host.idle(() -> activity.isFinishing() && Renderer.calls.size() == 4));
        // Order matters for these two calls: the URI is set before Play is sent.
        assertEquals(Arrays.asList("SetAVTransportURI " + url, "Play"), Renderer.calls.subList(0, 2));
        // The metadata is XML; its val attribute holds the InstanceID element, XML that names the URI.
        Element instance = xml(xml(Renderer.metaData).getAttribute("val"));
        // Checks that the URI inside the metadata is the same URL sent with SetAVTransportURI.
        assertEquals(url, ((Element) instance.getElementsByTagName("AVTransportURI").item(0)).getAttribute("val"));
        // The subscription, and the Play that the utoggleplayback broadcast sends through UNotificationService.
        assertEquals(new HashSet<>(Arrays.asList("Subscribe", "Play")), new HashSet<>(Renderer.calls.subList(2, 4)));
        // The chosen renderer's UDN is kept in the "upnpdevice" preference read through
        // ControlBarsTest.prefs.
        assertEquals(udn, ControlBarsTest.prefs().getString("upnpdevice", null));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1 on the activity's NotificationManager shadow.
        assertNotNull(shadowOf(nm).getNotification(1));
        assertTrue(UNotificationService.play);
    }

    /**
     * Here "upnpdevice" is set beforehand and no media extra is given. The activity must then only
     * show controls: the exact list at the end allows no SetAVTransportURI, Subscribe or other
     * calls.
     */
    @Test
    public void deviceOnlyShowsRendererControls() throws Exception {
        Host.launch();
        String udn = ControlBarsTest.addRenderer();
        // commit writes synchronously, so the preference is in place before the activity is
        // created.
        ControlBarsTest.prefs().edit().putString("upnpdevice", udn).commit();
        upnpPlayerActivity activity = start(new Intent().putExtra("device", udn));
        // The renderer's name that addRenderer registers is shown as the title.
        assertEquals("Test Renderer", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());

        // imageView2 toggles playback: the first click sends Pause and the second sends Play. Each
        // click is awaited before the next one.
        activity.findViewById(R.id.imageView2).performClick();
        assertTrue(Host.idle(() -> Renderer.calls.contains("Pause")));
        activity.findViewById(R.id.imageView2).performClick();
        assertTrue(Host.idle(() -> Renderer.calls.contains("Play")));
        // Menu item 0 stops the renderer.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertTrue(Host.idle(() -> Renderer.calls.contains("Stop")));
        assertEquals(Arrays.asList("Pause", "Play", "Stop"), Renderer.calls);
    }
}

/*
 * Drives airPlayerActivity under Robolectric against an AirReceiver whose /server-info answers
 * 200, so no pairing happens, and checks the requests the receiver logs, in order. start targets
 * an intent at the activity and sets it up, while media packs a MediaInfo bundle and a device URL
 * into that intent. Each test launches Host before starting the player and closes its receiver at
 * the end. The last test gives only a device, so the player just polls /scrub and sends controls.
 */
package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.SeekBar;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.dorvezo.mediaserver.ContentTree;
import com.dorvezo.mediaserver.MediaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** airPlayerActivity's HTTP path: a receiver whose /server-info answers 200. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayerActivityTest {

    /**
     * setup() runs create, start and resume, so the player has begun talking to the receiver by
     * the time the test starts waiting.
     */
    private static ActivityController<airPlayerActivity> start(Intent intent) {
        return Robolectric.buildActivity(airPlayerActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), airPlayerActivity.class)).setup();
    }

    /**
     * The "media" extra is the MediaInfo converted to a Bundle by Utils.fromMediaInfo, and
     * "device" is the receiver's base URL; the title is fixed at "clip".
     */
    private static Intent media(String url, String mime, String device) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "clip");
        MediaInfo media = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime).setMetadata(metadata).build();
        return new Intent().putExtra("media", Utils.fromMediaInfo(media)).putExtra("device", device);
    }

    @Test
    public void playsOverHttpThenStoresDevice() throws Exception {
        // false makes /server-info answer 200 and lets every other path through without
        // pair-verify.
        AirReceiver air = new AirReceiver(false);
        Host.launch();
        ActivityController<airPlayerActivity> player = start(media("http://127.0.0.1:1/clip.mp4", "video/mp4", air.url()));
        // The wait succeeds only once the player is finishing and the receiver has also seen POST
        // /rate?value=1.
        assertTrue(Host.idle(() -> player.get().isFinishing() && air.requests.contains("POST /rate?value=1")));
        // The player must probe /server-info before it sends the media with /play.
        assertEquals(Arrays.asList("GET /server-info", "POST /play"), air.requests.subList(0, 2));
        assertTrue(airPlayerActivity.oldatv);
        // After a successful play, the receiver URL is kept under "airdevice" in the prefs that
        // ControlBarsTest.prefs returns.
        assertEquals(air.url(), ControlBarsTest.prefs().getString("airdevice", null));
        player.destroy();
        air.close();
    }

    @Test
    public void localImageGoesAsPhoto() throws Exception {
        // An empty p.jpg must exist before new MediaServer(), so that node "3-0" of ContentTree
        // has a resource URL to hand to the player.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        new FileOutputStream(new File(pictures, "p.jpg")).close();
        new MediaServer();
        AirReceiver air = new AirReceiver(false);
        Host.launch();
        ActivityController<airPlayerActivity> player =
                start(media(ContentTree.getNode("3-0").getItem().getFirstResource().getValue(), "image/jpeg", air.url()));
        assertTrue(Host.idle(() -> player.get().isFinishing()));
        // An image/jpeg item goes out as PUT /photo instead of POST /play.
        assertEquals(Arrays.asList("GET /server-info", "PUT /photo"), air.requests.subList(0, 2));
        player.destroy();
        air.close();
    }

    /** In a locale with a decimal comma too, the receiver's "120.000000" is 120 s. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceOnlyPollsScrubAndControls() throws Exception {
        AirReceiver air = new AirReceiver(false);
        // Set before the player starts, so the test does not depend on what an earlier test left
        // in this static.
        airPlayerActivity.oldatv = true;
        Host.launch();
        // The intent has no "media" extra, only the device, so nothing is sent to play.
        ActivityController<airPlayerActivity> player = start(new Intent().putExtra("device", air.url()));
        SeekBar seekBar = (SeekBar) player.get().findViewById(R.id.seekBar1);
        // The receiver is at 30 s of 120 s.
        assertTrue(Host.idle(() -> seekBar.getMax() == 120000 && seekBar.getProgress() == 30000));
        // The progress comes from GET /scrub, whose "position: 30.000000" with duration 120 maps
        // to 30000 of 120000 ms.
        assertTrue(air.requests.contains("GET /scrub"));

        // Clicking imageView2 must lead to POST /rate?value=0.
        player.get().findViewById(R.id.imageView2).performClick();
        assertTrue(Host.idle(() -> air.requests.contains("POST /rate?value=0")));
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself;
        // 65400 ms then reaches the receiver as position=65.
        seekBar.setProgress(65400);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue(Host.idle(() -> air.requests.contains("POST /scrub?position=65")));
        player.destroy();
        air.close();
    }
}

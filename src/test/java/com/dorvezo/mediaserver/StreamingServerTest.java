package com.dorvezo.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;

import com.dorvezo.BrowserActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The StreamingServer that HttpService runs on 127.0.0.1:8540. */
@RunWith(RobolectricTestRunner.class)
public class StreamingServerTest {

    private ServiceController<HttpService> service;
    /**
     * status and contentRange are set by each fetch, so they describe only the latest request.
     */
    private int status;
    private String contentRange;

    @Before
    public void startService() {
        // BrowserActivity.ctx is set before the service is created.
        BrowserActivity.ctx = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate without binding it.
        service = Robolectric.buildService(HttpService.class).create();
    }

    @After
    public void stopService() {
        // Destroying the service after each test releases port 8540 for the next one.
        service.destroy();
    }

    @Test
    public void servesFilesByRangeAndProxiesRemoteUrls() throws Exception {
        // Each byte equals its index, so any range's contents equal its offsets.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        Files.write(movie.toPath(), data);

        // a renderer's seek: the byte range of a file given by its absolute path
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), fetch(movie.getAbsolutePath(), "bytes=10-19"));
        // bytes=10-19 is inclusive: ten bytes at indexes 10 to 19. The header reports the file's
        // total of 100 bytes.
        assertEquals(206, status);
        assertEquals("bytes 10-19/100", contentRange);
        // For a 404, fetch reads the error stream, so no exception is thrown and only the status
        // is checked.
        fetch(movie.getAbsolutePath() + ".missing", null);
        assertEquals(404, status);

        // (a local item's URL, mapped back to its file, is fetched in MediaServerTest)

        // a remote URL is fetched from its origin
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/live/index.m3u8", ex -> {
            byte[] body = "#EXTM3U\n#EXTINF:10,\nseg0.ts\n".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // ffmpeg picks the MPEG-TS muxer from the .ts extension, so this is an MP3 tone in a TS
        // container.
        File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mp3.ts");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=1",
                "-c:a", "libmp3lame", mp3.getAbsolutePath()).inheritIO().start().waitFor());
        origin.createContext("/live/seg0.ts", ex -> {
            // The segment is sent with its exact length, so the client knows where the body ends.
            ex.sendResponseHeaders(200, mp3.length());
            Files.copy(mp3.toPath(), ex.getResponseBody());
            ex.close();
        });
        origin.start();
        try {
            String remote = "http://localhost:" + origin.getAddress().getPort() + "/live/index.m3u8";
            // A path of "/" plus a full URL is fetched from that origin, and the playlist comes
            // back unchanged, with its relative seg0.ts line not rewritten.
            assertEquals("#EXTM3U\n#EXTINF:10,\nseg0.ts\n", new String(fetch("/" + remote, null)));
            assertEquals(200, status);

            // getfile probes a fetched mp3 segment with ffmpeg and remuxes it to aac
            File remuxed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "remuxed.ts");
            // A second StreamingServer is built only to call getfile directly, and it is stopped
            // once that work is done.
            StreamingServer other = new StreamingServer(0, "/");
            other.getfile(remuxed, remote.replace("index.m3u8", "seg0.ts"), null, null, null);
            // The test relies on getfile's work being queued on AsyncTask.SERIAL_EXECUTOR, which
            // runs tasks one at a time in order. Waiting on an empty task queued after it
            // therefore means the remux has finished.
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get();
            other.stop();
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
                    remuxed.getAbsolutePath()).start();
            String codecs = new String(probe.getInputStream().readAllBytes());
            assertTrue(codecs, codecs.contains("aac") && !codecs.contains("mp3"));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void transcodesLocalClipsToHlsAndFlv() throws Exception {
        String b64 = clip("clip.mp4", 1);
        // The HLS playlist is requested as /tcode/, then the clip's base64 path, then /trans.m3u8.
        String playlist = new String(fetch("/tcode/" + b64 + "/trans.m3u8", null));
        assertEquals(200, status);
        // A one-second clip should give a VOD playlist whose first segment is test0.ts, lasting
        // 1.0 seconds.
        assertTrue(playlist, playlist.contains("#EXT-X-PLAYLIST-TYPE:VOD") && playlist.contains("test0.ts")
                && playlist.contains("#EXTINF:1.0"));
        // A repeated request must return the identical playlist, without the tags being added a
        // second time.
        assertEquals(playlist, new String(fetch("/tcode/" + b64 + "/trans.m3u8", null))); // a repeated request adds no tags
        // The segment is fetched under the same prefix as the playlist, by the name the playlist
        // gives.
        byte[] segment = fetch("/tcode/" + b64 + "/test0.ts", null);
        assertEquals(200, status);
        assertEquals(0x47, segment[0]); // an MPEG-TS sync byte

        // another URL gets its own transcode, not the first one's playlist
        playlist = new String(fetch("/tcode/" + clip("clip2.mp4", 3) + "/trans.m3u8", null));
        // An EXTINF of 3.0 can only come from the three-second clip2, so this URL got its own
        // transcode.
        assertTrue(playlist, playlist.contains("#EXTINF:3.0"));

        // FLV from ffmpeg's standard output
        byte[] flv = fetch("/transcode/" + b64 + "/trans.flv", null);
        assertEquals(200, status);
        // An FLV file starts with the three ASCII bytes FLV.
        assertEquals("FLV", new String(flv, 0, 3));
    }

    /** A one-colour clip of the given seconds in the cache folder; gives its path in url-safe base64. */
    private static String clip(String name, int seconds) throws Exception {
        // ffmpeg's lavfi colour source makes a blue 32x32 clip; the .mp4 extension selects the
        // container.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=32x32:d=" + seconds,
                clip.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // Url-safe base64 uses - and _ in place of + and /, so the path fits in one URL path
        // segment.
        return Base64.getUrlEncoder().encodeToString(clip.getAbsolutePath().getBytes());
    }

    private byte[] fetch(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8540" + path).openConnection();
        // The long timeout allows for ffmpeg transcoding before the first byte arrives.
        c.setReadTimeout(60000);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        // getResponseCode is read first so the status is known before choosing which stream to
        // read.
        status = c.getResponseCode();
        contentRange = c.getHeaderField("Content-Range");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws for statuses of 400 and above, so those bodies are read from the
        // error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}

/*
 * Robolectric tests of Getfile's downloads from a JDK HttpServer on 127.0.0.1. Before each test,
 * startOrigin makes a one-second MP3 tone in MPEG-TS with ffmpeg and starts an origin. The origin
 * answers .m3u8 paths with a fixed playlist, .ts paths with that segment, and any other path with
 * "hello". It keeps the last request's headers in received. One test checks that get sends stored
 * cookies or, when there are none, a Cast user agent. The other checks that getfileP rewrites
 * playlists, falls back offline and remuxes MP3 segments. ffmpeg and ffprobe must be on the PATH.
 */
package com.dorvezo.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dorvezo.BrowserActivity;
import com.dorvezo.Dorvezo;
import com.koushikdutta.async.http.Multimap;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Getfile's downloads from a stand-in origin on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GetfileTest {

    private HttpServer origin;
    private String base;
    /**
     * Each request overwrites this, so reading it straight after a Getfile call shows that call's
     * headers.
     */
    private Headers received;
    private final File cast2tv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV");

    @Before
    public void startOrigin() throws Exception {
        // Getfile is only called after the static BrowserActivity.ctx holds the application
        // context.
        BrowserActivity.ctx = RuntimeEnvironment.getApplication();
        cast2tv.mkdirs();
        File segment = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mp3.ts");
        // Makes a one-second sine tone encoded as MP3 inside an MPEG-TS container. The -y flag
        // overwrites a file left by an earlier run.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=1",
                "-c:a", "libmp3lame", "-f", "mpegts", segment.getAbsolutePath()).inheritIO().start();
        // A failed ffmpeg run stops the test here instead of serving a missing segment later.
        assertEquals(0, p.waitFor());
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://localhost:" + origin.getAddress().getPort();
        origin.createContext("/", ex -> {
            received = ex.getRequestHeaders();
            String path = ex.getRequestURI().getPath();
            // The playlist's three segment lines are relative (seg0.ts), root-relative
            // (/abs/seg1.ts) and absolute (base/live/seg2.ts), so each resolution case is
            // exercised.
            byte[] body = path.endsWith(".m3u8")
                    ? ("#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\n/abs/seg1.ts\n#EXTINF:10,\n" + base + "/live/seg2.ts\n").getBytes()
                    : path.endsWith(".ts") ? Files.readAllBytes(segment.toPath()) : "hello".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
    }

    @After
    public void stopOrigin() {
        origin.stop(0);
    }

    @Test
    public void getWaitsForTheDownloadAndFallsBackToCookiesThenCastUserAgent() throws Exception {
        File file = new File(cast2tv, "a.txt");
        Dorvezo.xc.setCookie(base + "/a.txt", "k=v");
        // get returns only after the download is written, so the file can be read at once; the
        // cookie set for that URL in Dorvezo.xc goes out with the request.
        assertEquals("hello", new String(Files.readAllBytes(new Getfile().get(base + "/a.txt", file, null).toPath())));
        assertEquals("k=v", received.getFirst("Cookie"));

        // With the cookie store cleared, the request must carry a Cast user agent and no Cookie
        // header.
        Dorvezo.xc.removeAllCookies(null);
        new Getfile().get(base + "/a.txt", file, null);
        // String.valueOf keeps the check from throwing if no User-Agent header was sent at all.
        assertTrue(String.valueOf(received.get("User-Agent")).contains("Mozilla/5.0 (CrKey"));
        assertEquals(null, received.getFirst("Cookie"));
    }

    @Test
    public void getfilePRewritesPlaylistsFallsBackOfflineAndRemuxesMp3Segments() throws Exception {
        Multimap query = new Multimap();
        query.add("token", "t1");
        // The query multimap holds the request's token parameter, as a server would pass it.
        File playlist = new Getfile().getfileP(base + "/live/index.m3u8?token=t1", query);
        // Each rewritten segment line starts with this literal prefix followed by the origin's
        // base URL.
        String proxy = "403&http://127.0.0.1:8540/" + base;
        // Tag lines pass through unchanged. seg0.ts resolves against /live/ to base/live/seg0.ts,
        // /abs/seg1.ts resolves against the host to base/abs/seg1.ts, and the absolute entry stays
        // base/live/seg2.ts. The token does not appear on the rewritten lines.
        assertEquals(List.of("#EXTM3U", "#EXTINF:10,", proxy + "/live/seg0.ts", "#EXTINF:10,", proxy + "/abs/seg1.ts",
                "#EXTINF:10,", proxy + "/live/seg2.ts"), Files.readAllLines(playlist.toPath()));

        // an origin that can't be reached gives the offline placeholder playlist
        int closed;
        // A port that was just bound and released has no listener, so connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        File offline = new Getfile().getfileP("http://localhost:" + closed + "/live/off.m3u8", query);
        // The placeholder playlist is recognised by its #EXT-X-ENDLIST tag.
        assertTrue(Files.readString(offline.toPath()).contains("#EXT-X-ENDLIST"));

        // an mp3 segment is probed with ffmpeg and remuxed to aac
        File segment = new Getfile().getfileP(base + "/live/seg0.ts", query);
        // ffprobe prints one codec name per stream, with no prefix because of csv=p=0. After the
        // remux it must list aac and no mp3.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
                segment.getAbsolutePath()).start();
        String codecs = new String(probe.getInputStream().readAllBytes());
        assertTrue(codecs, codecs.contains("aac") && !codecs.contains("mp3"));
    }
}

/*
 * Checks in one Robolectric test that AndroidServer relays a remote file. A JDK HttpServer acts as
 * the origin on a free port and serves a fixed body. AndroidServer is started on another free port
 * and asked for the origin URL appended to its own address, and the body it returns must match the
 * origin's. Both servers are stopped in a finally block.
 */
package com.dorvezo.mediaserver;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AndroidServer answers a GET with the file that Getfile fetched from the origin. */
@RunWith(RobolectricTestRunner.class)
public class AndroidServerTest {

    @Test
    public void answersGetWithTheFetchedFile() throws Exception {
        // The CAST2TV folder in Downloads is created before the server runs, as GetfileTest does
        // before using Getfile.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV").mkdirs();
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/media/note.txt", ex -> {
            byte[] body = "a fetched file".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        int port;
        // Binding to port 0 and closing at once yields a port that is free now, for startserver,
        // which takes a concrete port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AndroidServer.startserver("127.0.0.1", port);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/http://localhost:" + origin.getAddress().getPort() + "/media/note.txt").openConnection();
            // The longer read timeout allows for the server fetching from the origin before it
            // answers.
            c.setReadTimeout(20000);
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals("a fetched file", new String(in.readAllBytes()));
            }
        } finally {
            // Stopping both servers in finally releases their ports even when an assertion fails.
            AndroidServer.server.stop();
            origin.stop(0);
        }
    }
}

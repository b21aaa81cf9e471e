/*
 * Serves each HTTP request from a NanoHTTPD base by branching on the URI. Three fixed names stream
 * the shared transcoder output, and /tcode paths serve an HLS playlist and its segments written by
 * a background transcode. /transcode starts an FLV transcode and streams the process output, while
 * /http paths fetch a remote URL into a folder under Downloads and then serve the local copy; any
 * other URI goes to serveFile under the web root. State shared across requests lives in static
 * fields of Transcoder and in the static lasf flag, which alternates segment file names. getfile
 * fetches in an AsyncTask with a chain of header retries and may remux with a bundled ffmpeg, and
 * get downloads with AsyncHttpClient and blocks until done.
 */
package com.dorvezo.mediaserver;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import com.google.android.vending.licensing.util.Base64;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.NameValuePair;
import com.dorvezo.BrowserActivity;
import com.dorvezo.CastActivity;
import com.dorvezo.HttpRequestHelper;
import com.dorvezo.R;
import com.dorvezo.Dorvezo;
import com.dorvezo.Transcoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;
import org.chromium.media.MediaPlayerBridge;

/**
 * HTTP server on one port whose serve method dispatches by URI prefix, with download helpers that
 * fill local files for serve to return.
 */
public class StreamingServer extends NanoHTTPD {


    /**
     * Holds the last streaming Response built by serve; each streaming branch overwrites it.
     */
    private Response streamingResponse = null;
    private String streamFile = null;
    private Process tffmpegProcess = null;

    /**
     * Root passed to serveFile for the final fall-through branch, where the last argument is true.
     */
    private File homeDir;
    /**
     * Same directory as homeDir, but used for files fetched by the /http branch and for local
     * media items, with false as the last serveFile argument.
     */
    private File myRootDir;
    /**
     * Holds "0" or "1" and flips after each mp3-to-aac remux in getfile. It picks between t.ts and
     * tt.ts in serve, and between t1 and t2 names in getfile, so consecutive segments land in
     * different files.
     */
    public static String lasf = "0";

    /**
     * Local folder under the public Downloads directory where proxied playlists and segments are
     * written and then served from.
     */
    private File exSd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV");
    private boolean res = false;
    private File sfile = null;

    /**
     * The base class receives the absolute form of wwwroot, while homeDir and myRootDir keep the
     * File as given, which may be relative.
     */
    public StreamingServer(int port, String wwwroot) throws IOException {
        super(port, new File(wwwroot).getAbsoluteFile());
        homeDir = new File(wwwroot);
        myRootDir = homeDir;
    }

    /**
     * Rewrites an HLS playlist in place so a player treats it as on-demand with breaks between
     * segments. The whole file is read into memory first, because FileWriter with append false
     * truncates it. Example: "#EXTM3U", "#EXTINF:10,", "test0.ts", "#EXT-X-ENDLIST" becomes
     * "#EXTM3U", "#EXT-X-PLAYLIST-TYPE:VOD", "#EXTINF:10,", "test0.ts", "#EXT-X-DISCONTINUITY ".
     * An empty file makes lines.get(-1) throw IndexOutOfBoundsException, which the callers in
     * serve catch and print.
     */
    public void removeLine(File file, int lineIndex) throws IOException {
        List<String> lines = new LinkedList<String>();
        Scanner reader = new Scanner(new FileInputStream(file), "UTF-8");
        while (reader.hasNextLine()) {
            lines.add(reader.nextLine());
        }
        reader.close();
        // Only a final line containing ENDLIST is dropped, so the playlist stays open while the
        // transcoder may still append segments.
        if (lines.get(lines.size() - 1).contains("ENDLIST")) {
            lines.remove(lines.size() - 1);
        }
        BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
        for (String line : lines) {
            if (line.equals("#EXTM3U")) {
                // Each #EXTM3U line gets the VOD type tag written straight after it on the same
                // write, joined with CRLF.
                writer.write(line + "\r\n" + "#EXT-X-PLAYLIST-TYPE:VOD" + "\r\n");
            } else if (line.contains(".ts")) {
                // The discontinuity tag is written with a trailing space. The exact-match filter
                // below depends on that space to recognise the tags this method wrote earlier.
                writer.write(line + "\r\n" + "#EXT-X-DISCONTINUITY " + "\r\n");
            } else if (!line.equals("#EXT-X-PLAYLIST-TYPE:VOD") && !line.equals("#EXT-X-DISCONTINUITY ")) {
                // the tags above, written by an earlier request for this playlist, are not written twice
                writer.write(line + "\r\n");
            }

        }
        writer.flush();
        writer.close();
    }

    /**
     * Returns true only when f resolves to a path strictly below base. Canonical paths resolve
     * ".." and symbolic links before comparing. A trailing separator is added to the base so that
     * a sibling such as /x/dir2/a does not match base /x/dir, and f equal to base itself returns
     * false.
     */
    private static boolean isInsideDir(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Returns true if any line of the file contains the given substring. The loop reads to the end
     * even after a match, so the cost is the whole file each time.
     */
    public boolean readLine(File file, String lineIndex) throws IOException{
        boolean le = false;
        Scanner reader = new Scanner(new FileInputStream(file), "UTF-8");
        while (reader.hasNextLine()) {
            String ldt =(reader.nextLine());
            if(ldt.contains(lineIndex))le = true;
        }
        reader.close();
        return le;
    }

    /*
     * Once segment testN.ts has been served, deletes the older segments test(N-10)..test(N-5).ts
     */
    private void deleteOldSegments(File f) {
        // Both substrings are tested on the full absolute path, so a "test" in a parent directory
        // name also passes this check.
        if (f.getAbsolutePath().contains(".ts") && f.getAbsolutePath().contains("test")) {
            // The file name must be "test", then digits, then ".ts"; for example test12.ts gives
            // seg 12. Any other shape throws NumberFormatException from parseInt.
            int seg = Integer.parseInt(f.getName().replace("test", "").replace(".ts", ""));
            // Example: seg 12 deletes test2.ts through test7.ts, a window of six files, and leaves
            // test8..test11 for a player still reading behind. Segments below 10 delete nothing.
            if (seg >= 10) {
                for (int i = seg - 10; i <= seg - 5; i++) {
                    try {
                        File df = new File(f.getParent(), "test" + i + ".ts");
                        if (df.exists()) {
                            df.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // Each branch assigns res, and a single return at the end sends it, except the redirect
        // and local-item paths in /http, which return early.
        Response res;
        // The three fixed live names share one body and differ only in MIME type. Each wraps
        // Transcoder.fis, the output the transcoder is currently writing, and the 404 stays in
        // place while no ffmpeg process exists.
        if (uri.equalsIgnoreCase("/tlive.mpg")) {
            res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
            if(Transcoder.ffmpegProcess != null) {

                InputStream ins = new BufferedInputStream(Transcoder.fis);
                // ins is never null after new, so this test passes whenever ffmpegProcess is still
                // set after wrapping.
                if (ins != null && Transcoder.ffmpegProcess != null){
                    // The ETag is a hex form of a random int, so it differs per response; for
                    // example nextInt returning -1 gives "ffffffff".
                    String etag = Integer.toHexString(new Random().nextInt());
                    res = new Response("200 OK", "video/mpeg", ins);
                    res.addHeader("ETag", etag);
                    res.addHeader("Connection", "Keep-alive");
                    res.addHeader("Accept-Ranges", "bytes");
                    // isStreaming is set on the Response, which comes from the NanoHTTPD base, for
                    // this open-ended body.
                    res.isStreaming = true;
                    streamingResponse = res;
                }
            }
        }else if (uri.equalsIgnoreCase("/test.flv")) {
            res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
            if(Transcoder.ffmpegProcess != null) {

                InputStream ins = new BufferedInputStream(Transcoder.fis);
                if (ins != null && Transcoder.ffmpegProcess != null){
                    String etag = Integer.toHexString(new Random().nextInt());
                    res = new Response("200 OK", "video/flv", ins);
                    res.addHeader("ETag", etag);
                    res.addHeader("Connection", "Keep-alive");
                    res.addHeader("Accept-Ranges", "bytes");
                    res.isStreaming = true;
                    streamingResponse = res;
                }
            }
        }else if (uri.equalsIgnoreCase("/alive.mp3")) {
            res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
            if(Transcoder.ffmpegProcess != null) {

                InputStream ins = new BufferedInputStream(Transcoder.fis);
                if (ins != null && Transcoder.ffmpegProcess != null){
                    String etag = Integer.toHexString(new Random().nextInt());
                    res = new Response("200 OK", "audio/mp3", ins);
                    res.addHeader("ETag", etag);
                    res.addHeader("Connection", "Keep-alive");
                    res.addHeader("Accept-Ranges", "bytes");
                    res.isStreaming = true;
                    streamingResponse = res;
                }
            }
        }
        else
        if(uri.startsWith("/tcode"))
        {
            // Playlist requests have the form /tcode/<web-safe Base64 of the source
            // URL>/trans.m3u8. Segment requests under /tcode carry .ts and are handled below.
            if(uri.contains(".m3u8"))
            {
                // Example: "/tcode/aHR0cDovL2EvYi5tcDQ/trans.m3u8" becomes "aHR0cDovL2EvYi5tcDQ"
                // after both replacements.
                String urt = uri.replaceFirst("/tcode/", "");
                urt = urt.replace("/trans.m3u8", "");
                String ut;
                try {
                    // Decodes the web-safe Base64 back to the source URL. When decoding fails, the
                    // raw path segment is used as the URL.
                    ut = new String(Base64.decodeWebSafe(urt));
                } catch (Exception e1) {
                    ut = urt;
                    e1.printStackTrace();
                }
                // The fixed playlist name that the m3u8 transcode is expected to write in the
                // Downloads subfolder.
                File ffr = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Cast2TV", "test.m3u8");
                // a playlist left by another URL's transcode (or by an earlier run) is not this URL's
                if (Transcoder.currentUrl == null || !ut.contentEquals(Transcoder.currentUrl)) ffr.delete();

                // With no playlist on disk, a new transcode starts when no URL is current or the
                // URL changed. When the URL matches and Transcoder.frame is set, the running
                // transcode is left alone and only waited for; otherwise it is restarted.
                if (!ffr.exists()) {
                    String utf = ut;
                    if(Transcoder.currentUrl == null){
                        // The transcode runs on its own thread so this request thread can wait and
                        // then check for the playlist file.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Any earlier ffmpeg process is destroyed first, so only one
                                // transcode writes the playlist and its segments.
                                if (Transcoder.ffmpegProcess != null) {
                                    Transcoder.ffmpegProcess.destroy();
                                }
                                Transcoder.transcode(utf, BrowserActivity.ctx.getApplicationContext(), "m3u8");
                            }
                        }).start();
                        try {
                            // Blocks the request for 20 s so ffmpeg has time to write test.m3u8
                            // before the check below.
                            Thread.sleep(20000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }else {
                        if(!ut.contentEquals(Transcoder.currentUrl)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Transcoder.ffmpegProcess != null) {
                                        Transcoder.ffmpegProcess.destroy();
                                    }
                                    Transcoder.transcode(utf, BrowserActivity.ctx.getApplicationContext(), "m3u8");
                                }
                            }).start();
                            try {
                                Thread.sleep(20000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }else {
                            // Same URL with frame set means the current transcode is kept, and
                            // this request only waits.
                            if(Transcoder.frame) {
                                try {
                                    Thread.sleep(20000);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Transcoder.ffmpegProcess != null) {
                                            Transcoder.ffmpegProcess.destroy();
                                        }
                                        Transcoder.transcode(utf, BrowserActivity.ctx.getApplicationContext(), "m3u8");
                                    }
                                }).start();
                                try {
                                    Thread.sleep(20000);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Second chance: one more 20 s wait, so a request can block up to 40 s before a
                // fallback playlist is served.
                if (!ffr.exists()) {
                    try {
                        Thread.sleep(20000);
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                    if (!ffr.exists()) {
                        String line;
                        // Fallback: a one-segment playlist with ENDLIST is written to e.m3u8 in
                        // the external cache directory, and that file is what the response then
                        // returns.
                        ffr = new File(BrowserActivity.ctx.getExternalCacheDir(), "e.m3u8");

                        try {
                            FileOutputStream fOut = new FileOutputStream(ffr);
                            OutputStreamWriter output = new OutputStreamWriter(fOut);
                            try {
                                // CRLF-separated tags: VOD type, version 3, sequence 0, target
                                // duration 11 s, then one 10.08 s entry pointing at a fixed remote
                                // segment, ending with ENDLIST.
                                line = "#EXTM3U\r\n" + "#EXT-X-PLAYLIST-TYPE:VOD\r\n" + "#EXT-X-VERSION:3\r\n" + "#EXT-X-MEDIA-SEQUENCE:0\r\n" + "#EXT-X-ALLOW-CACHE:YES\r\n" + "#EXT-X-TARGETDURATION:11\r\n" + "#EXTINF:10.080000," + "\r\n" + "http://googledrive.com/host/FOLDER_ID_PLACEHOLDER/etn.ts" + "\r\n" + "#EXT-X-ENDLIST";
                                output.write(line + "\r\n");
                                output.flush();
                            } finally {
                                fOut.close();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    else {
                        try {
                            // The playlist appeared during the second wait, so it is rewritten
                            // with the VOD and discontinuity tags before it is sent.
                            removeLine(ffr, 10);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }  else {
                    try {
                        // The playlist already existed, so it is rewritten in place before it is
                        // served.
                        removeLine(ffr, 10);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // The 404 stays only if the playlist file cannot be opened; FileInputStream then
                // throws, and the catch leaves res unchanged.
                res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
                try {
                    InputStream ins = new FileInputStream(ffr);

                    if (ins != null) {
                        String etag = Integer.toHexString(new Random().nextInt());
                        res = new Response("200 OK", "application/x-mpegURL", ins);
                        res.addHeader("ETag", etag);
                        res.addHeader("Connection", "Keep-alive");
                        res.addHeader("Accept-Ranges", "bytes");
                        // The CORS header lets players running in a web page of another origin
                        // read the playlist.
                        res.addHeader("Access-Control-Allow-Origin", "*");
                        res.isStreaming = true;
                        streamingResponse = res;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            else
            if(uri.contains(".ts"))
            {
                // The greedy pattern strips everything up to the last slash after /tcode/, so
                // "/tcode/abc/test3.ts" becomes "test3.ts".
                String ut = uri.replaceAll("/tcode/.*/","");
                res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
                try {
                    File segDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Cast2TV");
                    File segFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Cast2TV" + "/" + ut);
                    // The canonical-path check stops a name with ".." or a link from reading
                    // outside the segment folder. The thrown FileNotFoundException reaches the
                    // catch below and leaves the 404.
                    if (!isInsideDir(segDir, segFile)) {
                        throw new FileNotFoundException(ut);
                    }
                    InputStream ins = new FileInputStream(segFile);

                    if (ins != null) {
                        String etag = Integer.toHexString(new Random().nextInt());
                        res = new Response("200 OK", "video/MP2T", ins);
                        res.addHeader("ETag", etag);
                        res.addHeader("Connection", "Keep-alive");
                        res.addHeader("Accept-Ranges", "bytes");
                        res.addHeader("Access-Control-Allow-Origin", "*");
                        res.isStreaming = true;
                        streamingResponse = res;

                        // Old segments are deleted on a background task after the response is
                        // built, so serving the current one is not delayed by file deletion.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {
                                // The path is rebuilt from ut, so deleteOldSegments parses the
                                // same last path element, for example test12.ts.
                                deleteOldSegments(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Cast2TV" + "/" + ut));
                                return null;
                            }
                        }.execute();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            else {
                // Any other /tcode path yields a null response.
                res = null;
            }
        }
        else
        if(uri.startsWith("/transcode"))
        {
            // Same decoding as the playlist branch, but for /transcode/<Base64>/trans.flv, and
            // every request here starts a new FLV transcode.
            String urt = uri.replaceFirst("/transcode/", "");
            urt = urt.replace("/trans.flv", "");
            String ut;
            try {
                ut = new String(Base64.decodeWebSafe(urt));
            } catch (Exception e1) {
                ut = urt;
                e1.printStackTrace();
            }

            String utf = ut;
            // The old process is destroyed and a new FLV transcode starts on a separate thread, so
            // Transcoder.ffmpegProcess is replaced while this thread sleeps.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Transcoder.ffmpegProcess != null) {
                            Transcoder.ffmpegProcess.destroy();
                    }
                    Transcoder.transcode(utf,BrowserActivity.ctx.getApplicationContext(), "flv");
                }
            }).start();
            try {
                // Waits 5 s, then up to three more 5 s periods while the process stdout has no
                // bytes available, for at most 20 s in all.
                Thread.sleep(5000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // A null ffmpegProcess here throws NullPointerException, and the catch below ends
                // the waiting early.
                if (Transcoder.ffmpegProcess.getInputStream().available() <= 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (Transcoder.ffmpegProcess.getInputStream().available() <= 0) {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (Transcoder.ffmpegProcess.getInputStream().available() <= 0) {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            Transcoder.ffmpegProcess.getInputStream().available();
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
            try {
                if (Transcoder.ffmpegProcess != null) {
                    // The response body is the ffmpeg process stdout itself, so the client reads
                    // the FLV as it is produced.
                    InputStream ins = new BufferedInputStream(Transcoder.ffmpegProcess.getInputStream());
                    if (ins != null) {
                        String etag = Integer.toHexString(new Random().nextInt());
                        res = new Response("200 OK", "video/x-flv", ins);
                        res.addHeader("ETag", etag);
                        res.addHeader("Connection", "Keep-alive");
                        res.addHeader("Accept-Ranges", "bytes");
                        res.addHeader("Access-Control-Allow-Origin", "*");
                        res.isStreaming = true;
                        streamingResponse = res;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }else if(uri.startsWith("/http")) {
            String ut = uri.replaceFirst("/", "");

            if(ut.contains("8540/tcode"))  {
                ut = ut.replaceAll(".*:8540","");
                res = serve(ut, method, header, parms, files);
            }
            else {
                // Used as the local name only if guessFileName throws; the empty catch keeps the
                // default.
                String m3u8fn = "t.m3u8";
                try {
                    m3u8fn = URLUtil.guessFileName(ut, null,null);
                }catch (Exception e1){}
                // The name may be replaced below by a fixed name that depends on the kind of URL.
                File nfile = new File(exSd, m3u8fn);
                InputStream input = null;
                try {
                    // The CORS entry goes into the request header Properties that are later passed
                    // to serveFile.
                    header.put("Access-Control-Allow-Origin", "*");

                    // Rebuild the query string from the received parms
                    Enumeration e1 = parms.propertyNames();
                    // Example: parms a=1 and b=2 give "?a=1&b=2&". The pair order follows the
                    // Properties enumeration, which has no fixed order.
                    String upp = "?";
                    while (e1.hasMoreElements()) {
                        String value = (String) e1.nextElement();
                        upp = upp + value + "=" + parms.getProperty(value) + "&";
                    }
                    if (ut.contains(".ts")) {
                        // The string literal comparison picks t.ts when lasf is "1" and tt.ts
                        // otherwise.
                        if (lasf == "1") {
                            nfile = new File(exSd, "t.ts");
                        } else {
                            nfile = new File(exSd, "tt.ts");
                        }
                    }
                    // A plain .m3u URL is saved as t.m3u, while .m3u8 keeps its guessed name.
                    if (ut.contains(".m3u") && !ut.contains(".m3u8")) {
                        nfile = new File(exSd, "t.m3u");

                    }if(ut.contains("veetle") && ut.contains(".m3u8")){
                            ut = ut.replace(".m3u8", ".m3u");
                        nfile = new File(exSd, "t.m3u");
                    }
                    try {
                        if (upp.length() > 1) {
                            if (upp.charAt(upp.length() - 1) == '&') {
                                upp = upp.substring(0, (upp.length() - 1));
                                if (ut.contains("?"))
                                    ut = ut + "&" + upp.substring(1, upp.length());
                                 else ut = ut + upp;
                            }
                        }
                        // Decodes percent escapes, then rebuilds through the multi-argument URI
                        // constructor, which quotes characters illegal in each part. A malformed
                        // URL throws here and lands in the fallback catch.
                        String urlStr = URLDecoder.decode(ut);
                        URL url = new URL(urlStr);
                        URI u = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                                    url.getQuery(), url.getRef());

                        String u1 = ut.replace("//", "**");
                        String rootPath = u1.substring(0, u1.indexOf("/"));
                        rootPath = rootPath.replace("**", "//");
                        // When the URL has no host or contains ".tst", it is prefixed with a fixed
                        // proxy base.
                        if (u.getHost() == null || (ut.contains(".tst"))) {
                            ut = "http://cors-proxy.example/" + ut;
                        }

                        // A prefixed URL is not fetched here. The client gets a 301 redirect to
                        // it, with Location and CORS headers, and the method returns at once.
                        if (ut.contains("cors-proxy.example")) {
                            Response r = new Response("301 Moved Permanently", "text/html", "<html><body>Redirected: <a href=\"" + ut + "\">" + ut + "</a>" + "</body></html>");
                            r.addHeader("Location", ut);
                            r.addHeader("Access-Control-Allow-Origin", "*");

                            return r;
                        }
                        // A URL aimed at this device's own media server address is served from
                        // local content instead of being fetched.
                        if (ut.contains(MediaServer.getAddressn())) {
                            String nu = ut.replace("http://" + MediaServer.getAddressn() + ":" + MediaServer.port, "");
                            // Strip the leading slash to get the item id
                            String itemId = nu.replaceFirst("/", "");
                            itemId = URLDecoder.decode(itemId);
                            String newUri = null;
                            // If the id is a known content node that is an item, its full file
                            // path is served. Otherwise the stripped path itself goes to
                            // serveFile.
                            if (ContentTree.hasNode(itemId)) {
                                // If it's an item get full path
                                ContentNode node = ContentTree.getNode(itemId);
                                if (node.isItem()) {
                                    newUri = node.getFullPath();
                                }
                            }
                            if (newUri != null) {
                                nu = newUri;
                            }
                            // The local file is served with DLNA streaming headers, and the Server
                            // header carries the Android release.
                            res = serveFile(nu, header, myRootDir, false);
                            res.addHeader("realTimeInfo.dlna.org", "DLNA.ORG_TLAG=*");
                            res.addHeader("contentFeatures.dlna.org", "");
                            res.addHeader("transferMode.dlna.org", "Streaming");
                            // Set server string
                            res.addHeader("Server", "DLNADOC/1.50 UPnP/1.0 Cling/2.0 Cast2TV/1.0 Android/" + Build.VERSION.RELEASE);
                            return res;
                        } else {
                            if (ut.contains("abrs=lo")) ut = ut.replace("abrs=lo", "abrs=hi");
                            if (ut.contains("abrs=mo")) ut = ut.replace("abrs=mo", "abrs=hi");
                            if (ut.contains("abr=lo")) ut = ut.replace("abr=lo", "abr=hi");
                            if (ut.contains("abr=mo")) ut = ut.replace("abr=mo", "abr=hi");

                            // The encoded string form of the parsed URI is the address that is
                            // finally fetched.
                            ut = u.toString();
                            HttpParams  params1 = null;
                            while (e1.hasMoreElements()) {
                                String value = (String) e1.nextElement();
                                params1.setParameter(value, parms.getProperty(value));
                            }
                            // get blocks until the download finishes, then nfile names the local
                            // file that the end of this branch serves.
                            nfile = get(ut, nfile, null);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        OutputStream output = null;
                        if(ut.contains(".m3u8")) {
                            FileOutputStream fOut = new FileOutputStream(nfile);
                            OutputStreamWriter output1 = new OutputStreamWriter(fOut);
                            try {
                                String line = "#EXTM3U\r\n" + "#EXT-X-PLAYLIST-TYPE:VOD\r\n" + "#EXT-X-VERSION:3\r\n" + "#EXT-X-MEDIA-SEQUENCE:0\r\n" + "#EXT-X-ALLOW-CACHE:YES\r\n" + "#EXT-X-TARGETDURATION:11\r\n" + "#EXTINF:10.080000," + "\r\n" + "https://drive.google.com/uc?export=download&id=FILE_ID_PLACEHOLDER&etn.ts" + "\r\n" + "#EXT-X-ENDLIST";
                                output1.write(line + "\r\n");
                                output1.flush();
                            } finally {
                                fOut.close();
                            }
                        }
                        else{
                        File fft = new File(exSd, "t1.ts");
                        nfile = fft;
                        // The bundled raw resource etn is copied in 5 KiB chunks, and nfile is
                        // redirected to t1.ts so that copy is served.
                        input = BrowserActivity.ctx.getResources().openRawResource(R.raw.etn);
                        output = new FileOutputStream(nfile);
                        try {
                            byte[] buffer = new byte[5 * 1024];
                            int bytesRead;
                            while ((bytesRead = input.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                            output.flush();
                        } finally {
                            output.close();
                        }}
                        if (nfile.getName().contains("t1.aac")) {
                            File fft = new File(exSd, "t1.ts");
                            nfile = fft;
                            input = BrowserActivity.ctx.getResources().openRawResource(R.raw.etn);
                            output = new FileOutputStream(nfile);
                            try {
                                byte[] buffer = new byte[5 * 1024];
                                int bytesRead;
                                while ((bytesRead = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                                output.flush();
                            } finally {
                                output.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // input is set only in the fallback copy, so on other paths close throws
                    // NullPointerException, which is caught and printed.
                    try {
                        input.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Whatever nfile ends as, whether the downloaded file, the placeholder playlist or
                // t1.ts, is served by absolute path.
                String up = nfile.getAbsolutePath();
                res = serveFile(up, header, myRootDir, false);
            }
        }else res = serveFile(uri, header, homeDir, true);

        return res;
    }

    /**
     * Starts the download on an AsyncTask and returns sfile at once, before the task has written
     * it. ml is the base path prepended to relative playlist entries, and ml1 is the host
     * prepended to entries starting with "/". Playlists, segments and other files each follow
     * their own branch below.
     */
    public File getfile(File sfile, String ut, String ml, String ml1, HttpParams params1) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                InputStream input = null;
                File nfile = sfile;
                FileOutputStream fOut = null;
                File file = sfile;
                // Playlist branch: fetch with retries, rewrite each entry to point back at this
                // server, and write the result into sfile.
                if (ut.contains(".m3u8")) {
                    boolean ts = false;
                    int rc;
                    // First attempt uses only params1. Each later attempt runs only while the
                    // status is not 200, changing headers each time: an iPad media user agent, a
                    // TV browser user agent, Cookie and User-Agent taken from
                    // MediaPlayerBridge.headers, then two cookie and Referer variants.
                    HttpResponse hres = HttpRequestHelper.doHttpGetRes(ut, params1);
                    rc = hres.getStatusLine().getStatusCode();
                    if (rc != 200) {
                        HashMap<String, String> headersMap = new HashMap<String, String>();
                        headersMap.put("User-Agent", "AppleCoreMedia/1.0.0.8C148 (iPad; U; CPU OS 4_2_1 like Mac OS X; en_us)");
                        hres = HttpRequestHelper.doHttpGetRes(ut, headersMap, params1);
                        rc = hres.getStatusLine().getStatusCode();
                    }
                    if (rc != 200) {
                        HashMap<String, String> headersMap = new HashMap<String, String>();
                        headersMap.put("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
                        hres = HttpRequestHelper.doHttpGetRes(ut, headersMap, params1);
                        rc = hres.getStatusLine().getStatusCode();
                    }
                    if (rc != 200) {
                        try {
                            HashMap hMap = new HashMap<String, String>();
                            // Only entries whose key contains "Cookie" or "User-Agent" are copied.
                            // A null map throws NullPointerException, which the catch prints, and
                            // rc keeps its last value.
                            HashMap<String, String> headrsMap = MediaPlayerBridge.headers;
                            for (Map.Entry<String, String> entry : headrsMap.entrySet()) {
                                if (entry.getKey().contains("Cookie")) {
                                    hMap.put(entry.getKey(), entry.getValue());
                                } else {
                                    if (entry.getKey().contains("User-Agent")) {
                                        hMap.put(entry.getKey(), entry.getValue());
                                    }
                                }

                            }
                            hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                            rc = hres.getStatusLine().getStatusCode();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (rc != 200) {
                        try {
                            String ml1 = ut.replace("http://", "").replace("https://", "").replaceAll("/.*", "");
                            String pr = "http://";
                            if (ut.contains("https")) {
                                pr = "https://";
                            }
                            HashMap<String, String> hMap = new HashMap<String, String>();
                            hMap.put("Cookie", Dorvezo.xc.getCookie(ut));
                            hMap.put("Referer", pr + ml1);
                            hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                            rc = hres.getStatusLine().getStatusCode();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (rc != 200) {
                        try {
                            // Last attempt uses the origin of Dorvezo.sty, its cookie for that
                            // origin, and Dorvezo.sty itself as Referer.
                            String ml1 = Dorvezo.sty.replace("http://", "").replace("https://", "").replaceAll("/.*", "");
                            String pr = "http://";
                            if (Dorvezo.sty.contains("https")) {
                                pr = "https://";
                            }
                            HashMap<String, String> hMap = new HashMap<String, String>();
                            hMap.put("Cookie", Dorvezo.xc.getCookie(pr + ml1));
                            hMap.put("Referer", Dorvezo.sty);
                            hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                            rc = hres.getStatusLine().getStatusCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (rc == 200) {
                        try {
                            try {
                                try {
                                    input = hres.getEntity().getContent();
                                    fOut = new FileOutputStream(file);
                                    try {
                                        OutputStreamWriter output = new OutputStreamWriter(fOut);
                                        try {
                                            String line;
                                            BufferedReader r = new BufferedReader(new InputStreamReader(input));
                                            for (line = r.readLine(); line != null; line = r.readLine()) {

                                                // For URLs containing one specific host name, only
                                                // nested .m3u8 entries are rewritten, and segment
                                                // lines pass through unchanged.
                                                if (ut.contains("googlevideo")) {

                                                    // Tag lines that mention .m3u8 start with "#EXT-"
                                                    // and are skipped, so only bare variant entries are
                                                    // rewritten.
                                                    if (line.contains(".m3u8") && !line.startsWith("#EXT-")) {
                                                        ts = true;
                                                        if (!line.startsWith("http")) {
                                                            if (line.startsWith("/")) {
                                                                line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + ml1 + line;
                                                            } else {
                                                                line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + ml + "/" + line;
                                                            }
                                                        } else {
                                                            line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + line;
                                                        }
                                                    }
                                                    output.write(line + "\r\n");
                                                } else {
                                                    if (line.contains("#EXT-X-KEY")) {
                                                        // Every "http" in a key line is replaced, so the key
                                                        // URI is fetched through this server's /http route.
                                                        line = line.replace("http", "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/http");
                                                    }
                                                    if (line.contains(".ts")) {
                                                        ts = true;
                                                        if (!line.startsWith("http")) {
                                                            if (line.startsWith("/")) {
                                                                line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + ml1 + line;
                                                            } else {
                                                                line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + ml + "/" + line;
                                                            }
                                                        } else {
                                                            line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + line;
                                                        }
                                                    }


                                                    // Any .aac entry is replaced outright by a fixed
                                                    // remote segment URL, and it counts as a media
                                                    // entry.
                                                    if (line.contains(".aac")) {
                                                        ts = true;
                                                        line = "http://googledrive.com/host/FOLDER_ID_PLACEHOLDER/etn.ts";
                                                    }

                                                    if (line.contains(".m3u8") && !line.startsWith("#EXT-")) {
                                                        ts = true;
                                                        if (!line.startsWith("http")) {
                                                            if (line.startsWith("/")) {
                                                                line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + ml1 + line;
                                                            } else {
                                                                line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + ml + "/" + line;
                                                            }
                                                        } else {
                                                            line = "403&http://" + MediaServer.getAddressn() + ":" + MediaServer.port + "/" + line;
                                                        }
                                                    }
                                                    // When ml contains a certain site name, lines
                                                    // containing "iphonelow" are dropped; every other
                                                    // line is written as rewritten.
                                                    if (ml.contains("twitch.tv")) {
                                                        if (!line.contains("iphonelow")) {

                                                            output.write(line + "\r\n");

                                                        }
                                                    } else {
                                                        output.write(line + "\r\n");
                                                    }
                                                }
                                            }
                                            // When no segment or variant entry was seen, a fixed
                                            // 10.08 s segment and ENDLIST are appended, so the
                                            // player gets a playable list.
                                            if (!ts) {
                                                line = "#EXT-X-TARGETDURATION:11\r\n" + "#EXTINF:10.080000," + "\r\n" + "https://drive.google.com/uc?export=download&id=FILE_ID_PLACEHOLDER&etn.ts" + "\r\n" + "#EXT-X-ENDLIST";
                                                output.write(line);
                                            }
                                            output.flush();
                                        } finally {
                                            fOut.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } finally {
                                    fOut.close();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } finally {
                            try {
                                input.close();
                                fOut.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Every attempt failed, so a full one-segment placeholder playlist is
                        // written into sfile; if the file cannot be opened, the task ends with no
                        // file written.
                        file = nfile;
                        try {
                            fOut = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }
                        OutputStreamWriter output = new OutputStreamWriter(fOut);
                        try {
                            String line;
                            line = "#EXTM3U\r\n" + "#EXT-X-PLAYLIST-TYPE:VOD\r\n" + "#EXT-X-VERSION:3\r\n" + "#EXT-X-MEDIA-SEQUENCE:0\r\n" + "#EXT-X-ALLOW-CACHE:YES\r\n" + "#EXT-X-TARGETDURATION:11\r\n" + "#EXTINF:10.080000," + "\r\n" + "https://drive.google.com/uc?export=download&id=FILE_ID_PLACEHOLDER&etn.ts" + "\r\n" + "#EXT-X-ENDLIST";
                            output.write(line + "\r\n");
                            output.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                fOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Segment branch for .ts or .aac URLs, using the same retry chain as the
                    // playlist branch.
                    if (ut.contains(".ts") || ut.contains(".aac")) {
                        int rc;
                        HttpResponse hres = HttpRequestHelper.doHttpGetRes(ut, params1);
                        rc = hres.getStatusLine().getStatusCode();
                        if (rc != 200) {
                            HashMap<String, String> headersMap = new HashMap<String, String>();
                            headersMap.put("User-Agent", "AppleCoreMedia/1.0.0.8C148 (iPad; U; CPU OS 4_2_1 like Mac OS X; en_us)");
                            hres = HttpRequestHelper.doHttpGetRes(ut, headersMap, params1);
                            rc = hres.getStatusLine().getStatusCode();
                        }
                        if (rc != 200) {
                            HashMap<String, String> headersMap = new HashMap<String, String>();
                            headersMap.put("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
                            hres = HttpRequestHelper.doHttpGetRes(ut, headersMap, params1);
                            rc = hres.getStatusLine().getStatusCode();
                        }
                        if (rc != 200) {
                            try {
                                HashMap hMap = new HashMap<String, String>();
                                HashMap<String, String> headrsMap = MediaPlayerBridge.headers;
                                for (Map.Entry<String, String> entry : headrsMap.entrySet()) {
                                    if (entry.getKey().contains("Cookie")) {
                                        hMap.put(entry.getKey(), entry.getValue());
                                    } else {
                                        if (entry.getKey().contains("User-Agent")) {
                                            hMap.put(entry.getKey(), entry.getValue());
                                        }
                                    }

                                }
                                hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                                rc = hres.getStatusLine().getStatusCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (rc != 200) {
                            try {
                                String ml1 = ut.replace("http://", "").replace("https://", "").replaceAll("/.*", "");
                                String pr = "http://";
                                if (ut.contains("https")) {
                                    pr = "https://";
                                }
                                HashMap<String, String> hMap = new HashMap<String, String>();
                                hMap.put("Cookie", Dorvezo.xc.getCookie(ut));
                                hMap.put("Referer", pr + ml1);
                                hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                                rc = hres.getStatusLine().getStatusCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (rc != 200) {
                            try {
                                String ml1 = Dorvezo.sty.replace("http://", "").replace("https://", "").replaceAll("/.*", "");
                                String pr = "http://";
                                if (Dorvezo.sty.contains("https")) {
                                    pr = "https://";
                                }
                                HashMap<String, String> hMap = new HashMap<String, String>();
                                hMap.put("Cookie", Dorvezo.xc.getCookie(pr + ml1));
                                hMap.put("Referer", Dorvezo.sty);
                                hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                                rc = hres.getStatusLine().getStatusCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (rc == 200) {

                                // Downloads go to t1.ts, or t2.ts when lasf is "1". .aac URLs use
                                // t1.aac or t2.aac by the same rule.
                                File fft = new File(exSd, "t1.ts");

                                if (lasf == "1") {
                                    fft = new File(exSd, "t2.ts");
                                }
                                if (ut.contains(".aac")) {
                                    fft = new File(exSd, "t1.aac");
                                    if (lasf == "1") {
                                        fft = new File(exSd, "t2.aac");
                                    }
                                }
                                file = fft;
                                OutputStream output = null;
                                try {
                                    try {
                                        try {
                                            input = hres.getEntity().getContent();
                                            output = new FileOutputStream(file);
                                            try {
                                                // The body is copied in 5 KiB chunks to the local
                                                // segment file.
                                                byte[] buffer = new byte[5 * 1024];
                                                int bytesRead;
                                                while ((bytesRead = input.read(buffer)) != -1) {
                                                    output.write(buffer, 0, bytesRead);
                                                }
                                                output.flush();
                                            } finally {
                                                output.close();
                                            }
                                        } finally {
                                            output.close();
                                            input.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } finally {
                                    try {
                                        input.close();
                                        output.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Prepares an ffmpeg executable in the cache directory. It is
                                // copied once, from the raw resource on Lollipop and later, or
                                // from libffmpeg.so in the app's lib directory on earlier
                                // versions, and later calls reuse the copy.
                                try {
                                    String tcode = "no";
                                    File fffile = new File(BrowserActivity.ctx.getApplicationContext().getCacheDir(), "ffmpeg");
                                    if (!fffile.exists()) {

                                        File flfile = new File(BrowserActivity.ctx.getApplicationInfo().dataDir + "/lib", "libffmpeg.so");
                                        InputStream ins;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ins = BrowserActivity.ctx.getApplicationContext().getResources().openRawResource(R.raw.ffmpeg);
                                        } else {
                                            ins = new FileInputStream(flfile);
                                        }
                                        OutputStream os = new FileOutputStream(fffile);
                                        try {
                                            byte[] buffer = new byte[10 * 1024];
                                            int bytesRead;
                                            while ((bytesRead = ins.read(buffer)) != -1) {
                                                os.write(buffer, 0, bytesRead);
                                            }
                                            os.flush();
                                        } finally {
                                            os.close();
                                            ins.close();
                                        }
                                    }
                                    try {
                                        // chmod and setExecutable both mark the copied binary
                                        // runnable; a failed chmod is only printed.
                                        Runtime.getRuntime().exec("chmod 777 " + fffile.getAbsolutePath());


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    fffile.setExecutable(true);
                                    // When CastActivity.exp is false, the segment is probed and
                                    // remuxed only if needed; when it is true, it is always fully
                                    // re-encoded.
                                    if (!CastActivity.exp) {

                                        // Probe the segment's streams; remux when the audio is mp3 without aac
                                        String commandStr = fffile.getAbsolutePath() + " -i " + file.getAbsolutePath();
                                        String[] cmd = commandStr.split(" ");
                                        ProcessBuilder fp = new ProcessBuilder(cmd);
                                        Map<String, String> environment = fp.environment();
                                        // LD_LIBRARY_PATH points at the app's lib directory so the
                                        // binary can load its shared libraries, and HOME is set to
                                        // Downloads.
                                        environment.put("LD_LIBRARY_PATH", BrowserActivity.ctx.getApplicationContext().getApplicationInfo().dataDir + "/lib");
                                        environment.put("HOME", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                                        // ffmpeg prints stream details on stderr, so merging it
                                        // into stdout lets the loop below read them.
                                        Process ffmpegProcess = fp.redirectErrorStream(true).start();
                                        String line;
                                        String tcd = "";
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
                                        while ((line = reader.readLine()) != null) {

                                            if (line.contains("Stream") && line.contains("Audio")) {
                                                // Audio stream lines are concatenated with "<yy>"
                                                // between them, so the check below sees every audio
                                                // track.
                                                tcd += line + "<yy>";

                                            }
                                            if (line.contains("Stream") && line.contains("Video")) {

                                            }
                                        }

                                        if (ffmpegProcess != null) {
                                            ffmpegProcess.destroy();
                                        }
                                        // Example: "Stream #0:1: Audio: mp3, 44100 Hz" with no aac
                                        // track sets tcode to "yes". A file that already has any
                                        // aac track is left as downloaded.
                                        if (tcd.contains("mp3") && !tcd.contains("aac")) {
                                            tcode = "yes";

                                        }
                                        if (tcode == "yes") {
                                            // lasf flips before the remux, so the next download
                                            // and the next serve request use the other file name.
                                            if (lasf == "1") {
                                                lasf = "0";
                                            } else lasf = "1";

                                            // Copies the video stream and re-encodes audio to AAC
                                            // at 44.1 kHz, stereo, 96 kbit/s. It writes over sfile
                                            // (via nfile) with -y, so the remux result replaces
                                            // the target name.
                                            commandStr = fffile.getAbsolutePath() + " -y -i " + file.getAbsolutePath() + " -strict experimental -vcodec copy -acodec aac -ar 44100 -ac 2 -b:a 96k -bsf:a aac_adtstoasc " + nfile.getAbsolutePath();
                                            cmd = commandStr.split(" ");
                                            ProcessBuilder process = new ProcessBuilder(cmd);
                                            ffmpegProcess = process.redirectErrorStream(true).start();
                                            reader = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
                                            // Reading to end of output waits for ffmpeg to exit,
                                            // so the output file is complete before destroy is
                                            // called.
                                            while (((line = reader.readLine()) != null)) {

                                            }
                                        }
                                        if (ffmpegProcess != null) {
                                            ffmpegProcess.destroy();
                                        }
                                    } else {
                                        // Full re-encode: timestamps are regenerated to start at
                                        // zero, video goes to H.264 at 25 fps and 800 kbit/s, and
                                        // audio goes to 96 kbit/s stereo AAC, written into nfile.
                                        String commandStr = fffile.getAbsolutePath()
                                                + " -y -async 1 -fflags +genpts+igndts -i " + file.getAbsolutePath()

                                                + " -filter_complex setpts=PTS-STARTPTS;asetpts=N/SR/TB -fflags +genpts+igndts -async 1 -preset ultrafast -acodec aac -strict experimental -ar 44100 -ac 2 -b:a 96k -vcodec h264 -r 25 -b:v 800k "

                                                + nfile.getAbsolutePath();
                                        String[] cmd = commandStr.split(" ");
                                        ProcessBuilder fp = new ProcessBuilder(cmd);
                                        Map<String, String> environment = fp.environment();
                                        environment.put("LD_LIBRARY_PATH", BrowserActivity.ctx.getApplicationContext().getApplicationInfo().dataDir + "/lib");
                                        environment.put("HOME", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                                        Process ffmpegProcess = fp.redirectErrorStream(true).start();
                                        String line;
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
                                        while ((line = reader.readLine()) != null) {

                                        }
                                        if (ffmpegProcess != null) {
                                            ffmpegProcess.destroy();
                                        }
                                    }


                                } catch (Exception fex) {
                                    fex.printStackTrace();
                                }

                        }
                        else{
                            // Every attempt failed, so the bundled etn resource is copied into
                            // t1.ts in place of the segment.
                            File fft = new File(exSd, "t1.ts");
                            InputStream input1 = null;
                            OutputStream output1 = null;
                            nfile = fft;
                            input1 = BrowserActivity.ctx.getResources().openRawResource(R.raw.etn);
                            try {
                                output1 = new FileOutputStream(nfile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            try {
                                try {
                                    byte[] buffer = new byte[5 * 1024];
                                    int bytesRead;
                                    while ((bytesRead = input1.read(buffer)) != -1) {
                                        output1.write(buffer, 0, bytesRead);
                                    }
                                    output1.flush();
                                } finally {
                                    output1.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    input1.close();
                                    output1.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else {
                        // Any other file keeps the name guessed from its URL, or "test" if
                        // guessing throws, and uses the same retry chain.
                        String fileName = "test";
                        try {
                            fileName = URLUtil.guessFileName(ut, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int rc;
                        HttpResponse hres = HttpRequestHelper.doHttpGetRes(ut, params1);
                        rc = hres.getStatusLine().getStatusCode();
                        if (rc != 200) {
                            HashMap<String, String> headersMap = new HashMap<String, String>();
                            headersMap.put("User-Agent", "AppleCoreMedia/1.0.0.8C148 (iPad; U; CPU OS 4_2_1 like Mac OS X; en_us)");
                            hres = HttpRequestHelper.doHttpGetRes(ut, headersMap, params1);
                            rc = hres.getStatusLine().getStatusCode();
                        }
                        if (rc != 200) {
                            HashMap<String, String> headersMap = new HashMap<String, String>();
                            headersMap.put("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
                            hres = HttpRequestHelper.doHttpGetRes(ut, headersMap, params1);
                            rc = hres.getStatusLine().getStatusCode();
                        }
                        if (rc != 200) {
                            try {
                                HashMap hMap = new HashMap<String, String>();
                                HashMap<String, String> headrsMap = MediaPlayerBridge.headers;
                                for (Map.Entry<String, String> entry : headrsMap.entrySet()) {
                                    if (entry.getKey().contains("Cookie")) {
                                        hMap.put(entry.getKey(), entry.getValue());
                                    } else {
                                        if (entry.getKey().contains("User-Agent")) {
                                            hMap.put(entry.getKey(), entry.getValue());
                                        }
                                    }

                                }
                                hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                                rc = hres.getStatusLine().getStatusCode();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (rc != 200) {
                            try {
                                String ml1 = ut.replace("http://", "").replace("https://", "").replaceAll("/.*", "");
                                String pr = "http://";
                                if (ut.contains("https")) {
                                    pr = "https://";
                                }
                                HashMap<String, String> hMap = new HashMap<String, String>();
                                hMap.put("Cookie", Dorvezo.xc.getCookie(ut));
                                hMap.put("Referer", pr + ml1);
                                hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                                rc = hres.getStatusLine().getStatusCode();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (rc != 200) {
                            try {
                                String ml1 = Dorvezo.sty.replace("http://", "").replace("https://", "").replaceAll("/.*", "");
                                String pr = "http://";
                                if (Dorvezo.sty.contains("https")) {
                                    pr = "https://";
                                }
                                HashMap<String, String> hMap = new HashMap<String, String>();
                                hMap.put("Cookie", Dorvezo.xc.getCookie(pr + ml1));
                                hMap.put("Referer", Dorvezo.sty);
                                hres = HttpRequestHelper.doHttpGetRes(ut, hMap, params1);
                                rc = hres.getStatusLine().getStatusCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (rc == 200) {
                            try {
                                input = hres.getEntity().getContent();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The body is saved under exSd with the guessed name, overwriting any
                            // earlier file of that name.
                            File fft = new File(exSd, fileName);
                            file = fft;
                            OutputStream output = null;
                            try {
                                output = new FileOutputStream(file);
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                byte[] buffer = new byte[5 * 1024];
                                int bytesRead;
                                while ((bytesRead = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                                output.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    output.close();
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // On failure, the bundled blank_html resource is written under the
                            // guessed name instead.
                            File fft = new File(exSd, fileName);
                            InputStream input1 = null;
                            OutputStream output1 = null;
                            nfile = fft;
                            input1 = BrowserActivity.ctx.getResources().openRawResource(R.raw.blank_html);
                            try {
                                output1 = new FileOutputStream(nfile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            try {
                                try {
                                    byte[] buffer = new byte[5 * 1024];
                                    int bytesRead;
                                    while ((bytesRead = input1.read(buffer)) != -1) {
                                        output1.write(buffer, 0, bytesRead);
                                    }
                                    output1.flush();
                                } finally {
                                    output1.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    input1.close();
                                    output1.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
               }
        }.execute();
    // The caller gets this path back while the task may still be writing it.
    return sfile;
    }
    /**
     * Downloads url into file and blocks until the transfer ends. Headers come from head when
     * given; otherwise from a fixed set for one host, then Cookie and User-Agent from
     * MediaPlayerBridge.headers, then a cookie lookup. The last fallback is a TV browser user
     * agent.
     */
    public File get(String url, File file, Headers head) {

        AsyncHttpGet hGet = new AsyncHttpGet(url);
        if (head != null) {
            for (NameValuePair h : head.getMultiMap()) {

                hGet.addHeader(h.getName(), h.getValue());
            }
        } else {
            // URLs containing one specific host name get a fixed Referer and a desktop browser
            // user agent.
            if (url.contains("streamlive")) {
                hGet.addHeader("Referer", "https://www.streamlive.to/view/68952/A&E");
                hGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.93 Safari/537.36");
            }
            else if (MediaPlayerBridge.headers != null) {
                HashMap<String, String> headrsMap = MediaPlayerBridge.headers;
                for (Map.Entry<String, String> entry : headrsMap.entrySet()) {
                    if (entry.getKey().contains("Cookie")) {
                        hGet.addHeader(entry.getKey(), entry.getValue());
                    } else {
                        if (entry.getKey().contains("User-Agent")) {
                            hGet.addHeader(entry.getKey(), entry.getValue());
                        }
                    }

                }
            }
            else {

                try {
                    String ml1 = "";
                    // With Dorvezo.sty null, ml1 stays empty and the scheme stays http.
                    if (Dorvezo.sty != null) {
                        ml1 = Dorvezo.sty.replace("http://", "").replace("https://","").replaceAll("/.*", "");
                    }
                    String pr = "http://";
                    if (Dorvezo.sty != null && Dorvezo.sty.contains("https")) {
                        pr = "https://";
                    }
                    // The cookie for the exact URL is tried first, then the cookie for
                    // Dorvezo.sty's origin. If neither exists, only the user agent is set.
                    if (Dorvezo.xc.getCookie(url) != null) {
                        hGet.addHeader("Cookie", Dorvezo.xc.getCookie(url));
                        hGet.addHeader("Referer", Dorvezo.sty);

                    } else {
                        if (Dorvezo.xc.getCookie(pr + ml1) != null) {
                            hGet.addHeader("Cookie", Dorvezo.xc.getCookie(pr + ml1));
                            hGet.addHeader("Referer", Dorvezo.sty);

                        } else
                            hGet.addHeader("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");



                    }

                } catch (Exception e) {
                    // Any exception during the cookie lookup falls back to the TV browser user
                    // agent alone.
                    hGet.addHeader("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
                }
            }
        }
        try {
            // executeFile streams the body to the file path, and get() on the returned future
            // blocks this thread until the download completes or fails.
            file = AsyncHttpClient.getDefaultInstance().executeFile(hGet, file.getAbsolutePath(), new AsyncHttpClient.FileCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
                    // A failed transfer is only printed in the callback; the failure then surfaces
                    // from get() and is caught below.
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    System.out.println("Response Code: " + source.code());
                    System.out.println("Response Headers: " + source.headers().toString());
                    System.out.println("Response code 200: " + result.getAbsolutePath());
                }
            }).get();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Returns the file from the future, or the argument unchanged if the download threw.
        return file;
    }

}

/*
 * Serves files over HTTP. The constructor binds to this device's own address and starts a daemon
 * accept loop, which hands each connection to a new thread running handle. handle parses the
 * request line, headers and query string, calls serve, and passes the Response to sendResponse,
 * which writes the status, headers and body. serveFile does the file work, including byte ranges.
 * theMimeTypes is filled once when the class loads and is shared with MediaServer. stop closes the
 * listening socket, which ends the loop.
 */
package com.dorvezo.mediaserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * The small HTTP server under StreamingServer: a thread for the listening socket and one for
 * each connection, one request per connection. The request goes to serve(); the response is
 * sent and the connection closed.
 */
public class NanoHTTPD {

    public static final String
            HTTP_OK = "200 OK",
            HTTP_PARTIALCONTENT = "206 Partial Content",
            HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable",
            HTTP_NOTFOUND = "404 Not Found",
            HTTP_BADREQUEST = "400 Bad Request";

    public static final String
            MIME_PLAINTEXT = "text/plain",
            MIME_HTML = "text/html",
            MIME_DEFAULT_BINARY = "application/octet-stream";

    // MIME types by file extension, also read by MediaServer for its items
    static final HashMap<String, String> theMimeTypes = new HashMap<String, String>();

    static {
        // Pairs of extension and MIME type, read two at a time below; a later pair with the same
        // extension would overwrite an earlier one.
        String[] types = {
                "htm", "text/html", "html", "text/html", "txt", "text/plain", "xml", "text/xml",
                "mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
                "webm", "video/webm", "3gp", "video/3gpp", "mov", "video/quicktime", "flv", "video/x-flv",
                "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/MP2T", "m3u8", "application/x-mpegURL",
                "m3u", "audio/x-mpegurl", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
                "ogg", "audio/ogg", "wav", "audio/x-wav", "flac", "audio/flac",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp"};
        for (int i = 0; i < types.length; i += 2) {
            theMimeTypes.put(types[i], types[i + 1]);
        }
    }

    private final File myRootDir;
    private final ServerSocket myServerSocket;
    private final Thread myThread;

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        myRootDir = wwwroot;
        // Created unbound so that SO_REUSEADDR can be set before bind, letting a restarted server
        // take the port while old connections linger in TIME_WAIT.
        myServerSocket = new ServerSocket();
        myServerSocket.setReuseAddress(true);
        // Binds to the single address from getAddressn, not to all interfaces, so the server
        // answers only on that address.
        myServerSocket.bind(new InetSocketAddress(MediaServer.getAddressn(), port));
        myThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // accept throws once stop closes the socket, which ends this loop.
                    while (true) {
                        final Socket s = myServerSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                handle(s);
                            }
                        }).start();
                    }
                } catch (IOException ioe) {
                    // the socket was closed by stop()
                }
            }
        });
        myThread.setDaemon(true);
        myThread.start();
    }

    public void stop() {
        try {
            myServerSocket.close();
            // join waits for the accept loop to exit; connection threads already started keep
            // running.
            myThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // Every method is served the same way, as a file under myRootDir with directory listing
        // on; parms and files are not used here.
        return serveFile(uri, header, myRootDir, true);
    }

    public class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        public Properties header = new Properties();
        // true: the body is sent until its stream ends, whatever its length
        public boolean isStreaming = false;

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /**
         * Text bodies are encoded as UTF-8 and get an exact Content-Length, which sendResponse
         * uses to bound the copy.
         */
        public Response(String status, String mimeType, String txt) {
            this.status = status;
            this.mimeType = mimeType;
            byte[] bytes;
            try {
                bytes = txt.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = txt.getBytes();
            }
            this.data = new ByteArrayInputStream(bytes);
            addHeader("Content-Length", "" + bytes.length);
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }

    private void handle(Socket s) {
        try {
            InputStream is = s.getInputStream();
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged
            // whatever their encoding.
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
            String line = in.readLine();
            if (line == null) {
                s.close();
                return;
            }
            String[] req = line.split(" ");
            Properties header = new Properties();
            Properties parms = new Properties();
            Properties files = new Properties();
            // Header names are lowercased so serveFile can look up "range" however the client
            // spelled it. A repeated header keeps its last value. Reading stops at the blank line,
            // and any request body is left unread.
            for (line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                int p = line.indexOf(':');
                if (p > 0) {
                    header.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
                }
            }
            Response r;
            // A request line without a URI, such as a bare "GET", gets 400.
            if (req.length < 2) {
                r = new Response(HTTP_BADREQUEST, MIME_PLAINTEXT, "Bad request");
            } else {
                String uri = req[1];
                int q = uri.indexOf('?');
                if (q >= 0) {
                    // Query pairs are split on '&' and '=': "a=1&b" gives a=1 and b="". A pair
                    // starting with '=' has e == 0 and is dropped.
                    for (String pair : uri.substring(q + 1).split("&")) {
                        int e = pair.indexOf('=');
                        if (e > 0) {
                            parms.put(decode(pair.substring(0, e), true), decode(pair.substring(e + 1), true));
                        } else if (pair.length() > 0) {
                            parms.put(decode(pair, true), "");
                        }
                    }
                    uri = uri.substring(0, q);
                }
                // The path is decoded with '+' kept literal, so "/a+b.mp4" names a file with a
                // plus; in query values '+' becomes a space.
                r = serve(decode(uri, false), req[0], header, parms, files);
                if (r == null) {
                    r = new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
                }
            }
            // req[0] is passed so that a HEAD request gets headers but no body.
            sendResponse(s, r, req[0]);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The socket is closed on every path, so only one request is served per connection,
            // even when the client asked for keep-alive.
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static String decode(String str, boolean plusIsSpace) {
        try {
            // Escaping '+' as %2B before decoding stops URLDecoder from turning it into a space; a
            // malformed escape returns the string undecoded.
            return URLDecoder.decode(plusIsSpace ? str : str.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    private void sendResponse(Socket s, Response r, String method) throws IOException {
        OutputStream out = s.getOutputStream();
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.status).append("\r\n");
        if (r.mimeType != null) {
            sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
        }
        // -1 means no known length: the body is then copied until its stream ends.
        long length = -1;
        Enumeration<?> e = r.header.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = r.header.getProperty(key);
            if (key.equalsIgnoreCase("Content-Length")) {
                // A streaming response drops any Content-Length header and leaves length at -1, so
                // its body is read to the end.
                if (r.isStreaming) {
                    continue;
                }
                length = Long.parseLong(value);
            }
            sb.append(key).append(": ").append(value).append("\r\n");
        }
        // Connection: close is added unless the response set a header with exactly the key
        // "Connection", matching handle closing the socket.
        if (r.header.getProperty("Connection") == null) {
            sb.append("Connection: close\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes("ISO-8859-1"));
        if (r.data != null) {
            try {
                if (!"HEAD".equals(method)) {
                    byte[] buf = new byte[16 * 1024];
                    int read;
                    // Each read asks for at most the remaining length, so exactly Content-Length
                    // bytes are sent even if the stream holds more. For a 206 of bytes 100-199,
                    // length starts at 100 and the copy stops when it reaches 0.
                    while (length != 0 && (read = r.data.read(buf, 0, length < 0 || length > buf.length ? buf.length : (int) length)) != -1) {
                        out.write(buf, 0, read);
                        if (length > 0) {
                            length -= read;
                        }
                    }
                }
            } finally {
                // The body stream is closed even for HEAD or a failed write, which releases the
                // file handle.
                r.data.close();
            }
        }
        out.flush();
    }

    /**
     * Serves the file at uri under homeDir: whole (200) or the byte range the Range header asks
     * for (206), a listing for a folder where allowed, 404 otherwise.
     */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        // uri is resolved as a child of homeDir; with the root "/" that HttpService passes,
        // "/sdcard/a.mp4" resolves to that same absolute path.
        File f = new File(homeDir, uri);
        if (f.isDirectory() && allowDirectoryListing) {
            String base = uri.endsWith("/") ? uri : uri + "/";
            StringBuilder msg = new StringBuilder("<html><body><h1>Directory " + uri + "</h1>");
            File[] list = f.listFiles();
            if (list != null) {
                for (File c : list) {
                    String name = c.getName() + (c.isDirectory() ? "/" : "");
                    msg.append("<a href=\"").append(base).append(name).append("\">").append(name).append("</a><br/>");
                }
            }
            msg.append("</body></html>");
            return new Response(HTTP_OK, MIME_HTML, msg.toString());
        }
        if (!f.isFile()) {
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        String mime = null;
        int dot = f.getName().lastIndexOf('.');
        if (dot >= 0) {
            mime = theMimeTypes.get(f.getName().substring(dot + 1).toLowerCase(Locale.US));
        }
        if (mime == null) {
            mime = MIME_DEFAULT_BINARY;
        }
        try {
            long fileLen = f.length();
            String range = header == null ? null : header.getProperty("range");
            if (range != null && range.startsWith("bytes=")) {
                // The limit -1 keeps a trailing empty part: "bytes=500-" splits into "500" and "",
                // which leaves end at the last byte.
                String[] se = range.substring("bytes=".length()).split("-", -1);
                long start;
                long end = fileLen - 1;
                try {
                    if (se[0].length() == 0) {
                        // A suffix range: "bytes=-100" on a 1000-byte file gives start 900 and end
                        // 999.
                        start = fileLen - Long.parseLong(se[1]);
                    } else {
                        start = Long.parseLong(se[0]);
                        if (se.length > 1 && se[1].length() > 0) {
                            // An end past the file is clamped: "bytes=0-5000" on a 1000-byte file
                            // becomes 0-999.
                            end = Math.min(Long.parseLong(se[1]), fileLen - 1);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    start = 0;
                }
                // A suffix longer than the file, such as "bytes=-5000" on 1000 bytes, gives start
                // -4000, which is raised to 0.
                if (start < 0) {
                    start = 0;
                }
                // A start beyond the file or an end before the start is refused: "bytes=1000-" on
                // a 1000-byte file gets 416, with the full size in Content-Range.
                if (start >= fileLen || end < start) {
                    Response res = new Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    return res;
                }
                FileInputStream fis = new FileInputStream(f);
                // skip moves the stream to start, so the length-bounded copy in sendResponse sends
                // bytes start through end.
                fis.skip(start);
                Response res = new Response(HTTP_PARTIALCONTENT, mime, fis);
                res.addHeader("Content-Length", "" + (end - start + 1));
                res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
                res.addHeader("Accept-Ranges", "bytes");
                return res;
            }
            Response res = new Response(HTTP_OK, mime, new FileInputStream(f));
            res.addHeader("Content-Length", "" + fileLen);
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        } catch (IOException ioe) {
            // A file that exists but cannot be opened is reported as 404.
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
    }
}

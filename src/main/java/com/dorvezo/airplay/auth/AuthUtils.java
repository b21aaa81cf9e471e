package com.dorvezo.airplay.auth;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

/**
 * HTTP/1.1 requests written on an already connected (and, for most paths, verified) receiver
 * socket. The connection is kept open, so each request reads exactly one response back.
 */
public class AuthUtils {

    public static byte[] postData(Socket socket, String path, String contentType, byte[] data, Map<String, String> headers) throws IOException {
        return request(socket, "POST", path, contentType, data, headers);
    }

    public static byte[] getData(Socket socket, String path, String contentType, byte[] data, Map<String, String> headers) throws IOException {
        return request(socket, "GET", path, contentType, data, headers);
    }

    /**
     * Writes the request and returns the body of the response. A status other than 2xx throws,
     * so a refused request is told apart from an empty answer. Requests on one socket are taken
     * in turn, since the socket is shared by the activity, the service and their timers.
     */
    private static byte[] request(Socket socket, String method, String path, String contentType, byte[] data, Map<String, String> headers) throws IOException {
        synchronized (socket) {
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(" ").append(path).append(" HTTP/1.1\r\n");
            sb.append("Host: ").append(socket.getInetAddress().getHostAddress()).append(":").append(socket.getPort()).append("\r\n");
            sb.append("Connection: keep-alive\r\n");
            sb.append("Content-Type: ").append(contentType).append("\r\n");
            sb.append("Content-Length: ").append(data.length).append("\r\n");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
            }
            sb.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(sb.toString().getBytes("UTF-8"));
            out.write(data);
            out.flush();

            InputStream in = socket.getInputStream();
            String status = readLine(in);
            String[] parts = status.split(" ");
            int code = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int length = 0;
            String line;
            while ((line = readLine(in)).length() > 0) {
                int c = line.indexOf(':');
                if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(c + 1).trim());
                }
            }
            byte[] body = new byte[length];
            int off = 0;
            while (off < length) {
                int r = in.read(body, off, length - off);
                if (r < 0) {
                    throw new EOFException("Connection closed by receiver");
                }
                off += r;
            }
            if (code / 100 != 2) {
                throw new IOException("Receiver answered " + status + " to " + method + " " + path);
            }
            return body;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("Connection closed by receiver");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}

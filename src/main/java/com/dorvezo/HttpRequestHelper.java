/*
 * Runs blocking HTTP GETs with Apache HttpClient. Each call builds a fresh client with fixed
 * timeouts and applies the optional request parameters and headers. Every exception is turned into
 * a synthetic 503 response instead of being thrown.
 */
package com.dorvezo;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.Map;

/**
 * Plain GETs for the proxy and the players. A request that fails gives a response whose status
 * is not 200 (503), never null, so callers can read the status line at once.
 */
public class HttpRequestHelper {

    public static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        // Milliseconds: 15000 to connect and 30000 of read silence before execute throws, which
        // then becomes the 503 below.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        return new DefaultHttpClient(params);
    }

    public static HttpResponse doHttpGetRes(String url, HttpParams params) {
        return doHttpGetRes(url, null, params);
    }

    public static HttpResponse doHttpGetRes(String url, Map<String, String> headers, HttpParams params) {
        try {
            HttpGet get = new HttpGet(url);
            if (params != null) {
                get.setParams(params);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Entries with a null value are skipped, so a caller can put optional headers
                    // in the map without checking them.
                    if (header.getValue() != null) {
                        get.addHeader(header.getKey(), header.getValue());
                    }
                }
            }
            return createHttpClient().execute(get);
        } catch (Exception e) {
            Log.e("HttpRequestHelper", "GET " + url + " failed", e);
            // The exception text becomes the reason phrase; this response carries no entity, so
            // callers must check the status before reading a body.
            return new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_SERVICE_UNAVAILABLE, e.toString());
        }
    }
}

package com.dorvezo.mediaserver;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Runs the StreamingServer on port 8540 while the service lives. Its root is "/": the server is
 * given absolute paths (ContentTree's files and the downloaded ones).
 */
public class HttpService extends Service {

    private StreamingServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        // the folder Getfile and StreamingServer download into
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV").mkdirs();
        try {
            server = new StreamingServer(MediaServer.port, "/");
        } catch (IOException e) {
            Log.e("HttpService", "server not started", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

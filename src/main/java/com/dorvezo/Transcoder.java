package com.dorvezo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Transcodes a URL with ffmpeg: "m3u8" writes HLS (test.m3u8, test0.ts, test1.ts, ...) into
 * Downloads/Cast2TV, where StreamingServer's /tcode serves it; "flv" writes FLV to ffmpeg's
 * standard output.
 */
public class Transcoder {

    public static Process ffmpegProcess = null;
    // No rtmp process is started here; the players and TIntentReceiver end it if one is set.
    public static Process rtmpProcess = null;
    public static InputStream fis = null;
    public static String currentUrl = null;
    public static boolean frame = false;

    public static void transcode(String url, Context context, String format) {
        currentUrl = url;
        frame = false;
        try {
            // extract the ffmpeg binary into the cache folder on first use, as Getfile does
            File fffile = new File(context.getCacheDir(), "ffmpeg");
            if (!fffile.exists()) {
                InputStream ins = context.getResources().openRawResource(R.raw.ffmpeg);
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
            fffile.setExecutable(true);
            File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Cast2TV");
            outDir.mkdirs();
            if (format.equals("m3u8")) {
                // the caller has ended the old ffmpeg, which writes its last playlist as it ends
                if (ffmpegProcess != null) {
                    ffmpegProcess.waitFor();
                }
                new File(outDir, "test.m3u8").delete();
            }
            List<String> cmd = new ArrayList<String>(Arrays.asList(fffile.getAbsolutePath(), "-y", "-i", url,
                    "-preset", "ultrafast", "-acodec", "aac", "-ar", "44100", "-ac", "2", "-b:a", "96k",
                    "-vcodec", "h264", "-r", "25", "-b:v", "800k"));
            if (format.equals("m3u8")) {
                cmd.addAll(Arrays.asList("-f", "hls", "-hls_time", "10", "-hls_list_size", "0",
                        "-hls_segment_filename", new File(outDir, "test%d.ts").getAbsolutePath(),
                        new File(outDir, "test.m3u8").getAbsolutePath()));
            } else {
                cmd.addAll(Arrays.asList("-f", "flv", "pipe:1"));
            }
            ProcessBuilder fp = new ProcessBuilder(cmd);
            Map<String, String> environment = fp.environment();
            environment.put("LD_LIBRARY_PATH", context.getApplicationInfo().dataDir + "/lib");
            environment.put("HOME", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            Process process = fp.start();
            ffmpegProcess = process;
            fis = process.getInputStream();
            // ffmpeg reports its progress on stderr; "frame=" tells that frames are encoded
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("frame=")) {
                    frame = true;
                }
            }
        } catch (Exception e) {
            Log.e("Transcoder", "transcoding failed", e);
        }
    }
}

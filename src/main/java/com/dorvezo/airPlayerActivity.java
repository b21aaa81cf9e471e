/*
 * Sends one media item to an AirPlay receiver, then leaves a notification service to drive
 * playback. onCreate reads the intent and takes one of two paths. With a "media" extra it rebuilds
 * the MediaInfo, works out the receiver's host and port, cleans the content URL and calls playAir.
 * playAir probes /server-info: a 200 selects plain HTTP requests, and any other status selects an
 * authenticated socket from AirPlayAuth. With only a "device" extra it shows controls and polls
 * the receiver's position. The static oldatv, airPlayAuth and socket are set by playAir and read
 * by the rate, scrub and position requests, so they outlive the activity that set them.
 */
package com.dorvezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.dorvezo.airplay.auth.AirPlayAuth;
import com.dorvezo.airplay.auth.AuthUtils;
import com.dorvezo.mediaserver.ContentNode;
import com.dorvezo.mediaserver.ContentTree;
import com.dorvezo.mediaserver.MediaServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.me.lewisdeane.ldialogs.BaseDialog;
import uk.me.lewisdeane.ldialogs.CustomDialog;

public class airPlayerActivity extends ActionBarActivity {

    /**
     * Passed to every AirPlayAuth this class builds, in playAir, setPlaybackRate, seekTo and
     * fetchPlaybackPosition.
     */
    static final String STORED_AUTH_TOKEN = "YOUR_AIRPLAY_AUTH_TOKEN";
    /**
     * True once /server-info answered 200. It then sends rate, scrub and position requests over
     * HttpURLConnection or HttpClient; when false they go through the shared socket. Being static,
     * it keeps its value for a later instance opened with only "device".
     */
    public static boolean oldatv = true;
    public static AirPlayAuth airPlayAuth;
    /**
     * The authenticated connection used while oldatv is false. Any path that finds it failing or
     * null replaces it through authenticate, or doPairing if that throws.
     */
    public static Socket socket;

    private static final String TAG = "airPlayerActivity";
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private final float mAspectRatio = (9f / 16);
    private MediaInfo mSelectedMedia;
    private Timer mSeekbarTimer;
    private Timer mControlersTimer; // hide the controlers
    private boolean mControlersVisible;
    /**
     * Whole seconds parsed from the device's /scrub reply. UpdateSeekbarTask multiplies by 1000
     * before showing it.
     */
    private int mDuration;
    private TextView mStartText;
    private TextView mEndText;
    private SeekBar mSeekbar;
    private ProgressBar mLoading;
    private ImageView mPlayPause;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private TextView mAuthorView;
    private View mControlers;
    private View mContainer;
    private ImageView mCoverArt;
    private Point mDisplaySize;
    private PlaybackState mPlaybackState;
    /**
     * A random id for this activity, sent as X-Apple-Session-ID on the plain-HTTP /play and /scrub
     * requests.
     */
    private String sessionId;
    private AQuery mAquery;
    /**
     * The content URL as sent to the device, after the prefix cleanup in onCreate.
     */
    private String sURI;
    private String mimeType;
    private int mPosition;
    private String aDevice;
    private int DATV = 0;
    private int PAIR = 1;
    private String dip;
    private int dport;
    String pin = "none";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity1);
        loadViews();
        mAquery = new AQuery(this);
        setupActionBar();
        // Any exception from the first seekbar setup is swallowed, so view lookups that failed
        // don't stop the activity from opening.
        try {
            setseekbar();
        } catch (Exception e) {
        }
        // The "media" extra starts playback. The "device"-only branch just shows controls for a
        // receiver that is already playing.
        if (getIntent().hasExtra("media")) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // rebuildMediaInfo must run before sURI is read below, because for audio it may
                // append ";" to the content id that gets sent.
                mSelectedMedia = Utils.toMediaInfo(getIntent().getBundleExtra("media"));
                rebuildMediaInfo();
                String device;
                device = b.getString("device");
                aDevice = device;
                sessionId = UUID.randomUUID().toString();
                String hostPort[] = device.replace("http://","").split(":");
                dip = hostPort[0];
                dport = Integer.parseInt(hostPort[1]);
                sURI = mSelectedMedia.getContentId();
                // Strips a fixed proxy prefix so the receiver fetches the media URL directly.
                if (sURI.startsWith("https://cors-anywhere.herokuapp.com/")) {
                    sURI = sURI.replace("https://cors-anywhere.herokuapp.com/","");
                }
                if (sURI.startsWith("403&")) {
                    sURI = sURI.replaceAll("4(.*)http","http");
                }
            }
            playAir();
        } else if (getIntent().hasExtra("device")) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                sessionId = UUID.randomUUID().toString();
                String device = b.getString("device");
                aDevice = device;
                mPlaybackState = PlaybackState.PLAYING;
                updatePlaybackLocation();
                restartTrickplayTimer();
                updatePlayButton(mPlaybackState);
                setseekbar();
            }
        }
    }

    /**
     * Headers for every AuthUtils call on the socket path. The map holds only a User-Agent.
     */
    public static HashMap socketHeaders() {
        HashMap hMap = new HashMap();
        hMap.put("User-Agent", "MediaControl/1.0");
        return hMap;
    }

    private void playAir() {
        // BUFFERING swaps the play button for the spinner while the background request runs.
        mPlaybackState = PlaybackState.BUFFERING;
        updatePlayButton(mPlaybackState);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HashMap<String, String> headersMap = new HashMap<String, String>();
                    headersMap.put("User-Agent", "AirPlay/320.20");
                    headersMap.put("Content-Length", "0");
                    // The probe picks the protocol. A 200 means the receiver accepts
                    // unauthenticated HTTP. Any other status leads to the AirPlayAuth socket path.
                    // A network failure throws and lands in the IOException handler below.
                    int rcode = HttpRequestHelper.doHttpGetRes(aDevice + "/server-info", headersMap, null).getStatusLine().getStatusCode();
                    if (rcode == 200) {
                        oldatv = true;
                        HttpURLConnection urlcon1 = null;
                        if (mSelectedMedia.getContentType().contains("image")) {
                            File file;
                            if (sURI.contains(MediaServer.getAddress())) {
                                String itemId = sURI.replace("http://" + MediaServer.getAddress() + "/", "").replaceFirst("/", "");
                                itemId = URLDecoder.decode(itemId);
                                String newUri = null;
                                // An item node in ContentTree maps the id to its full file path.
                                // Otherwise the decoded id itself is used as the path.
                                if (ContentTree.hasNode(itemId)) {
                                    ContentNode node  = ContentTree.getNode(itemId);
                                    if (node.isItem()) {
                                        newUri = node.getFullPath();
                                    }
                                }
                                if (newUri != null) {
                                    itemId = newUri;
                                }
                                file = new File(itemId);
                            } else {
                                // A remote image is first copied to the external cache under "tmp"
                                // plus its MIME subtype, e.g. "image/jpeg" gives "tmpjpeg", so its
                                // length is known for Content-Length.
                                file = new File(getExternalCacheDir(), "tmp" + mSelectedMedia.getContentType().replace("image/", ""));
                                InputStream input = new URL(sURI).openStream();
                                OutputStream output = new FileOutputStream(file);
                                try {
                                    byte[] buffer = new byte[5 * 1024]; // or other buffer size
                                    int read;

                                    while ((read = input.read(buffer)) != -1) {
                                        output.write(buffer, 0, read);
                                    }

                                    output.flush();
                                } finally {
                                    output.close();
                                    input.close();
                                }
                            }
                            // Images go as a raw-bytes PUT to /photo, with the file's length as
                            // Content-Length and a 15-second connect and read timeout.
                            String u1 = aDevice + "/photo";
                            URL url1 = new URL(u1);
                            urlcon1 = (HttpURLConnection) url1.openConnection();
                            urlcon1.setDoInput(true);
                            urlcon1.setDoOutput(true);
                            urlcon1.setConnectTimeout(15000);
                            urlcon1.setReadTimeout(15000);
                            urlcon1.setRequestMethod("PUT");
                            // Every photo gets its own asset key and session id, unlike the /play
                            // request, which reuses sessionId.
                            urlcon1.setRequestProperty("X-Apple-AssetKey", UUID.randomUUID().toString());
                            urlcon1.setRequestProperty("X-Apple-Transition", "Dissolve");
                            urlcon1.setRequestProperty("Content-Length", "" + file.length());
                            urlcon1.setRequestProperty("User-Agent", "MediaControl/1.0");
                            urlcon1.setRequestProperty("X-Apple-Session-ID", UUID.randomUUID().toString());
                            BufferedOutputStream out = new BufferedOutputStream(urlcon1.getOutputStream());
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                            byte[] buffer = new byte[32768];
                            int i;
                            try {
                                while ((i = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, i);
                                }
                            } finally {
                                in.close();
                                out.close();
                            }
                        } else {
                            Map map = new HashMap();
                            map.put("Content-Type", "text/parameters");
                            // The /play body is two "key: value" lines in text/parameters form.
                            // Content-Length is the body's byte count in the platform charset,
                            // which writeBytes matches for ASCII URLs.
                            String u = "Content-Location: " + sURI + "\nStart-Position: 0.0\n";
                            String u1 = aDevice + "/play";
                            URL url1 = new URL(u1);
                            urlcon1 = (HttpURLConnection) url1.openConnection();
                            urlcon1.setUseCaches(false);
                            urlcon1.setDoOutput(true);
                            urlcon1.setRequestMethod("POST");
                            urlcon1.setRequestProperty("Connection", "keep-alive");
                            urlcon1.setRequestProperty("X-Apple-Session-ID", sessionId);
                            urlcon1.setRequestProperty("Content-Type", "text/parameters");
                            urlcon1.setRequestProperty("Content-Length", Integer.toString(u.getBytes().length));
                            if (map.size() > 0) {
                                Object[] keys = map.keySet().toArray();
                                for (int i = 0; i < keys.length; i++) {
                                    urlcon1.setRequestProperty((String) keys[i], (String) map.get(keys[i]));
                                }
                            }
                            DataOutputStream wr = new DataOutputStream(urlcon1.getOutputStream());
                            wr.writeBytes(u);
                            wr.flush();
                            wr.close();
                        }
                        // Blocks until the receiver replies, and it is read again below. The toast
                        // after it is shown whatever the status.
                        urlcon1.getResponseCode();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(airPlayerActivity.this, "Play request sent to device", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // 401 means the device asks for a password
                        if (urlcon1.getResponseCode() == 401) {
                            mPlaybackState = PlaybackState.IDLE;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(airPlayerActivity.this, "Password needed!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Every status other than 401 counts as PLAYING.
                            mPlaybackState = PlaybackState.PLAYING;
                        }
                    } else {
                        oldatv = false;
                        String hostPort[] = aDevice.replace("http://","").split(":");
                        dip = hostPort[0];
                        dport = Integer.parseInt(hostPort[1]);
                        airPlayAuth = new AirPlayAuth(new InetSocketAddress(dip,dport),STORED_AUTH_TOKEN);
                        try {
                            if (mSelectedMedia.getContentType().contains("image")) {
                                try {
                                    // Authentication is tried first. Any exception from it falls
                                    // back to pairing, which is given this activity.
                                    socket = airPlayAuth.authenticate();
                                } catch (Exception e) {
                                    socket = airPlayAuth.doPairing(airPlayerActivity.this);
                                }
                                // Images on the socket path still go to /play, with CRLF line
                                // endings.
                                String content = "Content-Location: " + sURI + "\r\nStart-Position: 0.0\r\n";
                                if (socket != null) {
                                    // The reply is dropped. The call is made only for the request
                                    // it sends.
                                    AuthUtils.postData(socket, "/play", "text/parameters" ,content.getBytes("UTF-8"), socketHeaders());
                                    mPlaybackState = PlaybackState.PLAYING;
                                }
                            } else {
                                try {
                                    socket = airPlayAuth.authenticate();
                                } catch (Exception e) {
                                    socket = airPlayAuth.doPairing(airPlayerActivity.this);
                                }
                                // Images on this path go as text/parameters. Other types send an
                                // XML plist with sURI escaped as XML text.
                                String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\"><dict><key>Content-Location</key><string>" +
                                        TextUtils.htmlEncode(sURI) + "</string><key>Start-Position</key><real>0.0</real></dict></plist>";
                                if (socket != null) {
                                    AuthUtils.postData(socket, "/play", "application/x-apple-binary-plist" ,content.getBytes("UTF-8"), socketHeaders());
                                    mPlaybackState = PlaybackState.PLAYING;
                                }
                            }
                        } catch (Exception e) {
                            Log.d("ap-pl-res", "Playback Error");
                            mPlaybackState = PlaybackState.IDLE;
                            e.printStackTrace();
                        }
                    }
                } catch (NullPointerException e) {
                    mPlaybackState = PlaybackState.IDLE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(airPlayerActivity.this, "Sorry, We are unable to receive any video to play.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ClientProtocolException e) {
                    mPlaybackState = PlaybackState.IDLE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(airPlayerActivity.this, "Sorry, We are unable to Play this video, due to network error.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    mPlaybackState = PlaybackState.IDLE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(airPlayerActivity.this, "Sorry, We are unable to Play this video, due to network error.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (IOException e) {
                    mPlaybackState = PlaybackState.IDLE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(airPlayerActivity.this, "Sorry, We are unable to Play this video, due to network error.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                return null;
            }

            // Runs on the main thread after doInBackground, and AsyncTask makes the mPlaybackState
            // set there visible here. The timers started here are cancelled by onDestroy once
            // finish() runs.
            @Override
            protected void onPostExecute(Void result) {
                updatePlaybackLocation();
                restartTrickplayTimer();
                updatePlayButton(mPlaybackState);
                setseekbar();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(airPlayerActivity.this, "Loading.. to AirPlay device Completed, Status: " + mPlaybackState.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                // Announces the AirPlay device, shows the notification through an explicit-package
                // service start, and broadcasts "play". After that the activity closes, leaving
                // control to the notification.
                Intent intent = new Intent("com.dorvezo.upnp");
                intent.putExtra("type", "air");
                intent.putExtra("device", aDevice);
                sendBroadcast(intent);
                Intent sintent = new Intent("com.dorvezo.action.notificationvisibility");
                sintent.setPackage("com.dorvezo");
                sintent.putExtra("visible", true);
                startService(sintent);
                Intent rintent = new Intent("com.dorvezo.action.toggleplayback");
                rintent.putExtra("mode", "play");
                sendBroadcast(rintent);
                airNotificationService.play = true;
                finish();
            }
        }.execute();
    }

    /**
     * Replaces mSelectedMedia with a new MediaInfo that keeps the title and content type and
     * attaches two fixed images chosen by MIME family. The contains checks run in order image,
     * audio, video, application, so e.g. "application/x-mpegurl" takes the fourth branch.
     */
    private void rebuildMediaInfo() {
        String yturl = mSelectedMedia.getContentId();
        mimeType = mSelectedMedia.getContentType();
        final String title = mSelectedMedia.getMetadata().getString(MediaMetadata.KEY_TITLE);
        if (mimeType.contains("image")) {
            mSelectedMedia = buildMediaInfo( title, yturl, "http://pixabay.com/static/uploads/photo/2012/04/14/16/38/black-34538_640.png","http://farm7.staticflickr.com/6178/6166880264_936a6f3771_b.jpg",mimeType);
        } else if (mimeType.contains("audio")) {
            String murl = yturl.replace("//","");
            if (murl.contains(";") || (murl.contains("/") && !murl.endsWith("/"))) { } else {
                if (murl.endsWith("/")) {
                    yturl += ";";
                } else {
                    yturl += "/;";
                }
            }
            mSelectedMedia = buildMediaInfo( title, yturl, "http://upload.wikimedia.org/wikipedia/commons/1/1c/DecibelAudioPlayerLogo.png","http://www.psdgraphics.com/file/world-music-icon.jpg",mimeType);
        } else if (mimeType.contains("video")) {
            if (yturl.contains(".flv")) {
                yturl.replace(".flv", ".ts");
            }
            if (yturl.contains(".mkv")) {
                yturl.replace(".mkv", ".mp4");
            }
            mSelectedMedia = buildMediaInfo( title, yturl, "http://upload.wikimedia.org/wikipedia/commons/thumb/8/87/HTML5_video_icon.svg/120px-HTML5_video_icon.svg.png","http://www.streamingmedia.com/Images/ArticleImages/ArticleImage.10310.jpg",mimeType);
        } else if (mimeType.contains("application")) {
            mSelectedMedia = buildMediaInfo( title, yturl, "http://a.fsdn.com/sd/topics/internet_64.png","http://images.example/streaming-video.jpg",mimeType);
        } else {
            mSelectedMedia = buildMediaInfo( title, yturl, "http://farm7.staticflickr.com/6178/6166880264_936a6f3771_b.jpg","http://farm7.staticflickr.com/6178/6166880264_936a6f3771_b.jpg",mimeType);
        }
    }

    /**
     * Decides from the ImageView tag, set in loadViews, not from mPlaybackState. The tag starts as
     * the pause icon, so the first tap sends rate 0 (pause) and the next sends rate 1 (resume).
     */
    private void togglePlayPause() {
        int drawableId = (Integer) mPlayPause.getTag();
        if (drawableId != R.drawable.ic_av_pause_dark) {
            mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
            mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_pause_dark));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        setPlaybackRate("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
            mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_play_dark));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        setPlaybackRate("0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Sends a playback rate, "1" to play and "0" to pause, on a background task. The HTTP path
     * posts it as a query parameter with an empty body. The socket path parses val as a base-10
     * long.
     */
    private void setPlaybackRate(final String val) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (oldatv) {
                        HttpURLConnection urlcon1;
                        String u1 = aDevice + "/rate?value=" + val;
                        URL url1 = new URL(u1);
                        urlcon1 = (HttpURLConnection) url1.openConnection();
                        urlcon1.setUseCaches(false);
                        urlcon1.setDoOutput(true);
                        urlcon1.setRequestMethod("POST");
                        urlcon1.setRequestProperty("Connection", "keep-alive");
                        urlcon1.setRequestProperty("User-Agent", "AirPlay/320.20");
                        urlcon1.setRequestProperty("Content-Type", "text/parameters");
                        urlcon1.setRequestProperty("Content-Length", "0");
                        urlcon1.connect();
                        urlcon1.getResponseCode();
                    } else {
                        // Any failure on the first socket post, such as a null or dropped socket,
                        // rebuilds AirPlayAuth, authenticates or pairs again, and retries once. A
                        // second failure is only printed by the outer catch.
                        try {
                            AuthUtils.postData(socket, "/rate?value=" + Long.parseLong(val, 10), "text/parameters", new byte[]{}, socketHeaders());
                        } catch (Exception e) {
                            String hostPort[] = aDevice.replace("http://","").split(":");
                            dip = hostPort[0];
                            dport = Integer.parseInt(hostPort[1]);
                            airPlayAuth = new AirPlayAuth(new InetSocketAddress(dip,dport), STORED_AUTH_TOKEN);
                            try {
                                socket = airPlayAuth.authenticate();
                            } catch (Exception e2) {
                                socket = airPlayAuth.doPairing(airPlayerActivity.this);
                            }
                            AuthUtils.postData(socket, "/rate?value=" + Long.parseLong(val, 10), "text/parameters", new byte[]{}, socketHeaders());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Seeks to val whole seconds. The socket path re-authenticates and retries once, the same way
     * setPlaybackRate does.
     */
    private void seekTo(final String val) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (oldatv) {
                        HttpURLConnection urlcon1;
                        // The position goes as a query parameter with an empty body, tagged with
                        // this activity's session id.
                        String u1 = aDevice + "/scrub?position=" + val;
                        URL url1 = new URL(u1);
                        urlcon1 = (HttpURLConnection) url1.openConnection();
                        urlcon1.setUseCaches(false);
                        urlcon1.setDoOutput(true);
                        urlcon1.setRequestMethod("POST");
                        urlcon1.setRequestProperty("Connection", "keep-alive");
                        urlcon1.setRequestProperty("X-Apple-Session-ID", sessionId);
                        urlcon1.setRequestProperty("User-Agent", "iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
                        urlcon1.setRequestProperty("Content-Type", "text/parameters");
                        urlcon1.setRequestProperty("Content-Length", "0");
                        urlcon1.connect();
                        urlcon1.getResponseCode();
                    } else {
                        try {
                            AuthUtils.postData(socket, "/scrub?position=" + Long.parseLong(val, 10), "text/parameters", new byte[]{}, socketHeaders());
                        } catch (Exception e) {
                            String hostPort[] = aDevice.replace("http://","").split(":");
                            dip = hostPort[0];
                            dport = Integer.parseInt(hostPort[1]);
                            airPlayAuth = new AirPlayAuth(new InetSocketAddress(dip,dport), STORED_AUTH_TOKEN);
                            try {
                                socket = airPlayAuth.authenticate();
                            } catch (Exception e2) {
                                socket = airPlayAuth.doPairing(airPlayerActivity.this);
                            }
                            AuthUtils.postData(socket, "/scrub?position=" + Long.parseLong(val, 10), "text/parameters", new byte[]{}, socketHeaders());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Asks the device for its position only while PLAYING. Otherwise seekInfo stays "None",
     * nothing matches, and mDuration and mPosition keep their values. Both fields are written here
     * on a background thread.
     */
    private void fetchPlaybackPosition() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A new HttpClient for each poll, so nothing is reused between ticks.
                DefaultHttpClient defaultHttpClient = HttpRequestHelper.createHttpClient();
                ResponseHandler<String> rHandler = new BasicResponseHandler();
                HttpGet httpGet;
                try {
                    String seekInfo = "None";
                    if (mPlaybackState == PlaybackState.PLAYING) {
                        if (oldatv) {
                            httpGet = new HttpGet(aDevice + "/scrub");
                            httpGet.addHeader("User-Agent", "iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
                            httpGet.addHeader("Content-Length", "0");
                            seekInfo = defaultHttpClient.execute(httpGet, rHandler);
                        } else {
                            // The socket left by playAir is reused. It is rebuilt only when null.
                            if (socket != null) {
                                seekInfo = new String(AuthUtils.getData(socket, "/scrub", "text/parameters", new byte[]{}, socketHeaders()), "UTF-8");
                            } else {
                                String hostPort[] = aDevice.replace("http://", "").split(":");
                                dip = hostPort[0];
                                dport = Integer.parseInt(hostPort[1]);
                                airPlayAuth = new AirPlayAuth(new InetSocketAddress(dip, dport), STORED_AUTH_TOKEN);
                                try {
                                    socket = airPlayAuth.authenticate();
                                } catch (Exception e) {
                                    socket = airPlayAuth.doPairing(airPlayerActivity.this);
                                }
                                seekInfo = new String(AuthUtils.getData(socket, "/scrub", "text/parameters", new byte[]{}, socketHeaders()), "UTF-8");
                            }
                        }
                    }
                    // ".+" stops at the line end. The device writes '.' as its decimal mark, so
                    // the US format reads it in any locale: "duration: 123.45" gives 123, since
                    // intValue truncates.
                    Pattern pattern = Pattern.compile("duration:(.+)");
                    Matcher matcher = pattern.matcher(seekInfo);
                    if (matcher.find()) {
                        try {
                            // A parse failure leaves the old value in place and doesn't stop the
                            // position parse below.
                            mDuration = NumberFormat.getInstance(Locale.US).parse(matcher.group(1).trim()).intValue();
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    Pattern pattern1 = Pattern.compile("position:(.+)");
                    Matcher matcher1 = pattern1.matcher(seekInfo);
                    if (matcher1.find()) {
                        try {
                            mPosition = NumberFormat.getInstance(Locale.US).parse(matcher1.group(1).trim()).intValue();
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();

    }

    /**
     * Each call replaces the seekbar and play button listeners, so calling it more than once is
     * harmless.
     */
    private void setseekbar() {
            updateSeekbar(mPosition, mDuration);
            mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    stopTrickplayTimer();
                    // Progress holds milliseconds set by UpdateSeekbarTask, so it is divided by
                    // 1000 for whole seconds: 65000 sends "65".
                    seekTo(Integer.toString(seekBar.getProgress() / 1000));
                    restartTrickplayTimer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                    // Polling stops while dragging so the one-second refresh doesn't move the
                    // thumb under the finger.
                    stopTrickplayTimer();
                    stopControllersTimer();
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    mStartText.setText(Utils.formatMillis(arg1));
                }
            });
            mPlayPause.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
    }

    /**
     * Requests image 1; buildMediaInfo adds the large image second. If getImageUrl throws, for
     * example with no media in device-only mode, a fixed image is shown instead.
     */
    private void updatePlaybackLocation() {
        stopControllersTimer();
        try {
            setCoverArtStatus(Utils.getImageUrl(mSelectedMedia, 1));
        } catch (Exception e) {
            setCoverArtStatus("http://www.streamingmedia.com/Images/ArticleImages/ArticleImage.10310.jpg");
        }

        // Controls are shown after each location update. HideControllersTask hides them.
        updateControlersVisibility(true);
    }

    private void play(int position) {
        restartTrickplayTimer();
    }

    /**
     * Changes only local state and the button. No request is sent. PAUSED and IDLE go to PLAYING
     * and restart polling. PLAYING goes to PAUSED, and the timer keeps ticking, but
     * fetchPlaybackPosition then asks nothing. BUFFERING stays as it is.
     */
    private void togglePlayback() {
        stopControllersTimer();
        switch (mPlaybackState) {
            case PAUSED:
                mPlaybackState = PlaybackState.PLAYING;
                restartTrickplayTimer();
                break;
            case IDLE:
                mPlaybackState = PlaybackState.PLAYING;
                restartTrickplayTimer();
                break;
            case PLAYING:
                mPlaybackState = PlaybackState.PAUSED;
                break;
            default:
                break;
        }
        updatePlayButton(mPlaybackState);
    }

    /**
     * AQuery loads the image in the background. A null URL hides the cover view.
     */
    private void setCoverArtStatus(String url) {
        if (url != null) {
            mAquery.id(mCoverArt).image(url);
            mCoverArt.setVisibility(View.VISIBLE);
        } else {
            mCoverArt.setVisibility(View.GONE);
        }
        // Passes the stored seconds unscaled, unlike UpdateSeekbarTask, which converts to
        // milliseconds.
        updateSeekbar(mPosition, mDuration);
    }

    /**
     * A cancelled Timer can't be scheduled again, so restartTrickplayTimer always builds a new
     * one.
     */
    private void stopTrickplayTimer() {
        try {
            if (null != mSeekbarTimer) {
                mSeekbarTimer.cancel();
            }
        } catch (Exception e) { }
    }

    private void restartTrickplayTimer() {
        try {
            stopTrickplayTimer();
            mSeekbarTimer = new Timer();
            // The first tick comes after 100 ms and then one every second, on the Timer's own
            // thread. UpdateSeekbarTask moves the work to the main thread.
            mSeekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
        } catch (Exception e) { }
    }

    private void stopControllersTimer() {
        try {
            if (null != mControlersTimer) {
                mControlersTimer.cancel();
            }
        } catch (Exception e) { }
    }

    private void updateControlersVisibility(boolean show) {
        if (show) {
            getSupportActionBar().show();
            mControlers.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().hide();
            // INVISIBLE keeps the controls' layout space, so the cover art doesn't shift.
            mControlers.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Destroys the processes held by Transcoder, if any. Failures are only logged.
     */
    public static void killTranscoding() {
    try{
        if (Transcoder.ffmpegProcess != null) {
            Transcoder.ffmpegProcess.destroy();
        }
        if (Transcoder.rtmpProcess != null) {
            Transcoder.rtmpProcess.destroy();
        }
    } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled so their threads don't keep posting to a destroyed activity.
        stopControllersTimer();
        stopTrickplayTimer();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateSeekbar(int position, int duration) {
        // SeekBar clamps progress to the max in force at that moment. A position above the
        // previous max shows clamped until the next call.
        mSeekbar.setProgress(position);
        mSeekbar.setMax(duration);
        mStartText.setText(Utils.formatMillis(position));
        mEndText.setText(Utils.formatMillis(duration));
    }

    /**
     * Shows a one-button error dialog. Confirm dismisses it, and cancel and neutral do nothing.
     * The window animation is set before show so it applies to the opening.
     */
    private void errorAlert(String Message) {
        final CustomDialog.Builder builder = new CustomDialog.Builder
                (this, "Error!!!", "OK");
        builder.content(Message);
        builder.darkTheme(false);
        builder.typeface(Typeface.SANS_SERIF);
        builder.titleTextSize(18);
        builder.contentTextSize(15);
        builder.buttonTextSize(13);
        builder.titleAlignment(BaseDialog.Alignment.CENTER);
        builder.titleColor("#673ab7");
        builder.contentColor(R.color.black);
        builder.positiveColor("#FFFFFF");
        builder.negativeColor("#000000");
        builder.positiveBackground(R.color.apptheme_primary);
        builder.rightToLeft(false);
        final CustomDialog customDialog = builder.build();
        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimationTopRightIn;
        customDialog.getWindow().setAttributes(lp);
        customDialog.setClickListener(new CustomDialog.ClickListener() {
            @Override
            public void onConfirmClick() {
                customDialog.dismiss();
            }

            @Override
            public void onCancelClick() {
            }

            @Override
            public void onNeutralClick() {
            }
        });
        customDialog.show();
    }

    /**
     * Only the drawable changes here, not the tag that togglePlayPause reads. BUFFERING hides the
     * button and shows the spinner, and every other state does the reverse.
     */
    private void updatePlayButton(PlaybackState state) {
        switch (state) {
            case PLAYING:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
                break;
            case IDLE:
            case PAUSED:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
                break;
            case BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                mLoading.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes fullscreen on a black background with dimmed system bars. Portrait
        // restores the bars and a white background. The SDK check is there because these system UI
        // flags need API 14.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            mContainer.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            mContainer.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.ab_transparent_democastoverlay));
    }

    private void loadViews() {
        mTitleView = (TextView) findViewById(R.id.textView1);
        mAuthorView = (TextView) findViewById(R.id.textView3);
        mStartText = (TextView) findViewById(R.id.startText);
        mEndText = (TextView) findViewById(R.id.endText);
        mSeekbar = (SeekBar) findViewById(R.id.seekBar1);
        mPlayPause = (ImageView) findViewById(R.id.imageView2);
        // The tag must be set before togglePlayPause runs, since it unboxes getTag() and a null
        // tag would throw.
        mPlayPause.setTag(Integer.valueOf(R.drawable.ic_av_pause_dark));
        mLoading = (ProgressBar) findViewById(R.id.progressBar1);
        mControlers = findViewById(R.id.controllers);
        mContainer = findViewById(R.id.container);
        mCoverArt = (ImageView) findViewById(R.id.coverArtView);
    }

    /*
    * Build a MediaInfo with title, two images and content type
    */
    private static MediaInfo buildMediaInfo(String title, String url, String imgUrl, String bigImageUrl, String mime) {
        // Every media type is tagged MEDIA_TYPE_MOVIE. imgUrl is image 0 and bigImageUrl image 1,
        // which updatePlaybackLocation asks for.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
        movieMetadata.addImage(new WebImage(Uri.parse(bigImageUrl)));
        return new MediaInfo.Builder(
                url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(mime)
                .setMetadata(movieMetadata).build();
    }

    /**
     * Each tick starts an asynchronous position fetch, then at once shows the stored values, so
     * the seekbar shows the previous poll's result, one tick behind. Seconds are turned into
     * milliseconds for the seekbar and time labels.
     */
    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    fetchPlaybackPosition();
                    updateSeekbar(mPosition * 1000, mDuration * 1000);
                }
            });
        }
    }

    /**
     * Hides the action bar and controls on the main thread and records that they are hidden.
     */
    private class HideControllersTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateControlersVisibility(false);
                    mControlersVisible = false;
                }
            });
        }
    }

    /**
     * BUFFERING exists only while playAir's request is running. PAUSED is reached only through
     * togglePlayback.
     */
    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

}

/*
 * Lets the user browse a UPnP ContentDirectory on one chosen device and pass a picked media item
 * to BrowserActivity as a Cast MediaInfo, while two controller bars steer playback on a remembered
 * renderer and on a remembered "airdevice". Navigation keeps two parallel stacks: mCurrentPath
 * holds container ids with the shown folder on top, and mListState holds scroll states so going
 * back can restore the parent's position. Each browse is an asynchronous Browse action on the
 * jUPnP control point, and its result is applied to the adapter on the UI thread. The bars follow
 * the "upnpdevice" and "airdevice" preference keys in onCreate and onResume, and static fields
 * expose their views and icons so static methods can hide them or set their play state; this works
 * only after onCreate has run. Relative seeks first read the current position, through
 * GetPositionInfo or a /scrub request, and then send an absolute target.
 */
package com.dorvezo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.dorvezo.airplay.auth.AirPlayAuth;
import com.dorvezo.airplay.auth.AuthUtils;
import com.dorvezo.image.ImageLoader;
import com.dorvezo.mediaserver.MediaServer;
import com.dorvezo.mediaserver.SeekAction;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * The static bar and icon fields point at the views of the most recently created instance; the
 * static helpers that read them catch the exception thrown while they are still null.
 */
@SuppressLint("NewApi")
public class ServerActivity extends ListActivity {

    private static final String LOGTAG = "DLNA Server";
    /**
     * Set in onCreate to the ucontainer view, so hideUpnpBar and setUpnpPlayState can reach the
     * UPnP controller bar without an instance.
     */
    public static View upnpBar;
    private static final Logger log = Logger.getLogger(ServerActivity.class.getName());

    /**
     * The UPnP ContentDirectory standard gives the root container the object id "0", so the first
     * browse lists the server's top level.
     */
    private static final String ROOT_DIRECTORY = "0";
    private static String aDevice;
    public static View airBar;
    public static SharedPreferences up;
    /**
     * Holds this activity statically; airSeekTo's re-pairing passes it as the context.
     */
    public static Context ctx;
    private SharedPreferences upd;
    /**
     * Replaced on every showAirBar call and sent as the X-Apple-Session-ID header by the
     * plain-HTTP seek in airSeekTo.
     */
    private static String sessionId;
    /**
     * Host and port parsed from aDevice, written only while rebuilding
     * airPlayerActivity.airPlayAuth after a failed socket request.
     */
    private String dip;
    private int dport;
    /**
     * Container ids from the root down to the folder shown now. Its top is the id that
     * getFiles(boolean) browses, and popping the last entry closes the activity.
     */
    private Stack<String> mCurrentPath = new Stack<String>();
    /**
     * Scroll states captured by getFiles(String) before each descent. getFiles(true) pops one to
     * put a returning folder back at its earlier position.
     */
    private Stack<Parcelable> mListState = new Stack<Parcelable>();
    private FileArrayAdapter mFileAdapter;
    /**
     * Either the local MediaServer device or a device found in the registry; getFiles compares
     * against the local one to pick where to look up ContentDirectory.
     */
    private Device<?, ?, ?> mCurrentServer;
    private String mRestoreServer;

    private ImageView upnpStop;
    private ImageView upnpPlay;
    private ImageView upnpNext;
    private ImageView upnpPrev;
    /**
     * AVTransport service of sDevice, found in showUpnpBar. The forward and back buttons read its
     * position and send seeks through it.
     */
    private Service service;

    private ImageView airStop;
    private ImageView airPlay;
    private ImageView airNext;
    private ImageView airPrev;
    private mediareceiver upnprecr;
    /**
     * Static so setUpnpPlayState, itself static, can swap the button image.
     */
    public static Drawable upnpPauseIcon;
    public static Drawable upnpPlayIcon;

    public static Drawable airPauseIcon;
    public static Drawable airPlayIcon;

    private IntentFilter iufilter;

    /**
     * Renderer behind the UPnP bar. It stays null when showUpnpBar finds no device, and
     * showUpnpPlayer then starts the player without a device extra.
     */
    private Device sDevice;
    private ImageLoader imageLoader;
    private ImageView upnpDeviceIcon;
    private ImageView airDeviceIcon;
    private VideoCastManager mCastManager;
    private IVideoCastConsumer mCastConsumer;
    private MiniController mMini;
    private AndroidUpnpService supnpService;
    /**
     * Whole seconds taken from the last /scrub reply. They are written on airSeekBy's background
     * thread and read in its onPostExecute.
     */
    private int airDuration=0;
    private int airPosition=0;
    private Activity ac;
    private View upnpview;
    private View airview;
    private static Activity sa;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_fragment);

        getListView().setBackgroundColor(Color.LTGRAY);
        getListView().setDivider(new ColorDrawable(Color.LTGRAY));

        // The same AndroidUpnpService that CastActivity holds is used here for the registry and
        // for every control point action.
        supnpService = CastActivity.upnps.getupnpservice();

        // The starting intent must carry a "device" extra holding a UDN string; without extras
        // this line throws and the activity fails to start.
        String duid = getIntent().getExtras().getString("device");
        UDN deviceUDN = UDN.valueOf(duid);
        // Strips the "(DeviceIdentity) UDN:" prefix from the identity's text form, leaving the
        // local device's UDN string to compare against the requested one.
        String luuid = MediaServer.getLDevice().getIdentity().toString().replace("(DeviceIdentity) UDN:","").trim();
        if (luuid.contains(duid))
        {
            mCurrentServer=MediaServer.getLDevice();
        }
        else
        {
        // With true the registry is searched for root devices only. An unknown UDN yields null, in
        // which case getFiles does nothing and the title lookup below throws into its empty catch.
        mCurrentServer = supnpService.getRegistry().getDevice(deviceUDN,true);
        }

        // The adapter has to exist before browsingMode, which installs it and starts the root
        // browse.
        mFileAdapter = new FileArrayAdapter(this);
        browsingMode(mCurrentServer);
        if (savedInstanceState != null) {
            mRestoreServer = savedInstanceState.getString("current_server");
            // The saved path takes the place of the root entry browsingMode has pushed. Its list
            // state stays below the saved ones in place of the top one, which the browse of the
            // saved folder pops to restore that folder's position.
            mCurrentPath.clear();
            mCurrentPath.addAll(savedInstanceState.getStringArrayList("path"));
            mListState.addAll(savedInstanceState.getParcelableArrayList("list_state"));
            getFiles(true);
        } else {
            mListState.push(getListView().onSaveInstanceState()); // Save root state which is dummy
        }
        try
        {
            ActionBar ab = getActionBar();
            ab.setTitle(mCurrentServer.getDetails().getFriendlyName());
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        catch (Exception e)
        {}


        // Preferences hold the remembered devices under "upnpdevice" and "airdevice"; those keys
        // decide which controller bars appear.
        upd = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        up=upd;
        ctx=this;


        upnpview = findViewById(R.id.ucontainer);
        upnpBar=upnpview;

        upnpPauseIcon=getResources().getDrawable(R.drawable.ic_av_pause_light);
        upnpPlayIcon=getResources().getDrawable(R.drawable.ic_av_play_light);

        upnpDeviceIcon=(ImageView)findViewById(R.id.udiconView);
        upnpPlay=(ImageView)findViewById(R.id.uplayPauseView);
        // The tag tracks the button state. The pause id means playback is running, so a tap in
        // toggleUpnpPlayPause sends "pause".
        upnpPlay.setTag(R.drawable.ic_av_pause_light);
        upnpStop=(ImageView)findViewById(R.id.ustopView);
        upnpPrev=(ImageView)findViewById(R.id.upreView);
        upnpNext=(ImageView)findViewById(R.id.uforView);
        upnpStop.setOnClickListener(upnpclistner);
        upnpPlay.setOnClickListener(upnpclistner);
        upnpPrev.setOnClickListener(upnpclistner);
        upnpNext.setOnClickListener(upnpclistner);

        upnpDeviceIcon.setOnClickListener(upnpclistner);

        airview = findViewById(R.id.acontainer);
        airBar=airview;

        airPauseIcon=getResources().getDrawable(R.drawable.ic_av_pause_light);

        airPlayIcon=getResources().getDrawable(R.drawable.ic_av_play_light);

        airDeviceIcon=(ImageView)findViewById(R.id.adiconView);
        airPlay=(ImageView)findViewById(R.id.aplayPauseView);
        airPlay.setTag(R.drawable.ic_av_pause_light);
        airStop=(ImageView)findViewById(R.id.astopView);
        airPrev=(ImageView)findViewById(R.id.apreView);
        airNext=(ImageView)findViewById(R.id.aforView);
        airStop.setOnClickListener(airlistner);
        airPlay.setOnClickListener(airlistner);
        airPrev.setOnClickListener(airlistner);
        airNext.setOnClickListener(airlistner);

        airDeviceIcon.setOnClickListener(airlistner);

        // A key stored with a null value leaves the bar as the layout defines it, because the call
        // is skipped.
        if (upd.contains("upnpdevice"))
            {
                String did = upd.getString("upnpdevice", null);
                if (did != null)
                {
                    showUpnpBar(did);
                }
            }

        if (upd.contains("airdevice"))
        {
            String did = upd.getString("airdevice", null);
            if (did != null)
            {
                showAirBar(did);
            }
        }

        // The mini controller is added here and its listener removed in onDestroy; the cast
        // consumer is registered only between onResume and onPause.
        mCastManager = CastApplication.getCastManager(this);
        mMini = (MiniController) findViewById(R.id.miniController3);
        mCastManager.addMiniController(mMini);
        mCastConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onFailed(int resourceId, int statusCode) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Utils.showToast(ServerActivity.this, R.string.connection_temp_lost);
            }

            @Override
            public void onConnectivityRecovered() {
                Utils.showToast(ServerActivity.this, R.string.connection_recovered);
            }

            @Override
            public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
                // The shown flag is set before the delayed post, so later device detections
                // schedule nothing more.
                if (!CastPreference.isFtuShown(ServerActivity.this)) {
                    CastPreference.setFtuShown(ServerActivity.this);

                    Handler h = new Handler();
                    // showFtu runs on the main thread 1000 ms after the first detection.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFtu();
                        }
                    }, 1000);// show ftu
                }
            }
        };
        // Passes false as the second argument while trying to resume an existing Cast session.
        mCastManager.reconnectSessionIfPossible(this, false);
    }

    /**
     * Installs the adapter, records the server and browses its root, which pushes the first list
     * state and path entry.
     */
    private void browsingMode(Device<?, ?, ?> server) {
        setListAdapter(mFileAdapter);

        mCurrentServer = server;

        getFiles(ROOT_DIRECTORY);

        ((TextView) getListView().getEmptyView()).setText("No Items Found. Searching...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the Close action that onOptionsItemSelected maps to finish.
        menu.add(0, 0, 0, "Close").setIcon(R.drawable.ic_clear_wh).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                this.finish();
                break;
            // The action bar's home button goes up one folder, the same as the back key.
            case android.R.id.home:
                popback();
                break;

        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A container opens a new level through getFiles(String); any other object is treated as a
        // playable item.
        if (mFileAdapter.getItem(position) instanceof Container) {
            getFiles(((Container) mFileAdapter.getItem(position)).getId());
        } else {
                DIDLObject content = mFileAdapter.getItem(position);
                // Only the first resource is used: its value is the media URL and its protocol
                // info gives the MIME type.
                String url = content.getFirstResource().getValue();
                String mime =content.getFirstResource().getProtocolInfo().getContentFormatMimeType().toString();
                String aart;
                try
                {
                    // An item without an album art URI gives null here, so toString throws and the
                    // catch falls back to a fixed image URL.
                    aart=((URI)content.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)).toString();
                }
                catch (Exception e)
                {
                    aart="http://farm7.staticflickr.com/6178/6166880264_936a6f3771_b.jpg";
                    e.printStackTrace();
                }
                // The art URL serves as both the small and the large image, and the object id is
                // passed as the subtitle argument.
                MediaInfo selectedMedia = buildMediaInfo(content.getTitle(), content.getId(), content.getCreator(), url, aart, aart, mime);
                handleNavigation(selectedMedia, true);
            }

    }

    @Override
    public void onBackPressed() {
        // At the root the path holds only "0", so popping it empties the stack and the activity
        // finishes; otherwise the parent folder is browsed again and its scroll state popped.
        mCurrentPath.pop();
        if (mCurrentPath.empty()) {
            finish();
        } else {
            getFiles(true);
        }
    }
    /**
     * Same steps as onBackPressed, reached through the action bar's home button.
     */
    public void popback() {
        mCurrentPath.pop();
        if (mCurrentPath.empty()) {
            finish();
        } else {
            getFiles(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty string stands for no server, so the saved bundle always carries the key.
        outState.putString("current_server", mCurrentServer != null
                ? mCurrentServer.getIdentity().getUdn().toString() : "");
        outState.putStringArrayList("path", new ArrayList<String>(mCurrentPath));
        // Update latest state
        mListState.pop();
        mListState.push(getListView().onSaveInstanceState());
        outState.putParcelableArrayList("list_state", new ArrayList<Parcelable>(mListState));
    }

    private void getFiles(String directory) {
        // The current list's state is saved before the id is pushed, so the entry belongs to the
        // folder being left and is restored when the user comes back.
        mListState.push(getListView().onSaveInstanceState());
        mCurrentPath.push(directory);
        getFiles(false);
    }

    /**
     * True reuses the state stack to restore the scroll position, false starts at the top. The
     * browsing code is the same for the local and remote servers apart from where ContentDirectory
     * is looked up.
     */
    private void getFiles(boolean restoreListState) {
        if (mCurrentServer != null) {
            if (mCurrentServer.equals(MediaServer.getLDevice())) {
                Device d = MediaServer.getLDevice();
                // The service type is matched by namespace and name without a version.
                Service<?, ?> service = d.findService(new ServiceType("schemas-upnp-org",
                        "ContentDirectory"));

                // Lists only the direct children of the container id on top of mCurrentPath; the
                // reply arrives on a control point thread.
                supnpService.getControlPoint().execute(new Browse(service, mCurrentPath.peek(), BrowseFlag.DIRECT_CHILDREN) {

                    @Override
                    public void updateStatus(Status status) {

                    }

                    @Override
                    public void received(ActionInvocation actionInvocation, final DIDLContent didl) {

                        // Adapter and ListView changes must happen on the UI thread, hence the
                        // hop.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFileAdapter.clear();
                                // Containers are added before items, so folders head the list.
                                for (Container c : didl.getContainers()) {
                                    mFileAdapter.add(c);
                                }

                                for (Item i : didl.getItems()) {
                                    mFileAdapter.add(i);
                                }

                                if (restoreListState) {
                                    // Each restoring browse pops exactly one state, matching the
                                    // single push that getFiles(String) made when this folder was
                                    // left.
                                    getListView().onRestoreInstanceState(mListState.pop());
                                } else {
                                    // A newly opened folder starts scrolled to the first row.
                                    getListView().setSelectionFromTop(0, 0);
                                }
                            }
                        });
                    }

                    // On failure the list keeps its previous contents and the stacks keep whatever
                    // was already pushed.
                    @Override
                    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                    }
                });

            }
            else {
                // The remote case looks the service up on mCurrentServer itself.
                Service<?, ?> service = mCurrentServer.findService(new ServiceType("schemas-upnp-org",
                        "ContentDirectory"));
                supnpService.getControlPoint().execute(new Browse(service, mCurrentPath.peek(), BrowseFlag.DIRECT_CHILDREN) {

                    @Override
                    public void updateStatus(Status status) {

                    }

                    @Override
                    public void received(ActionInvocation actionInvocation, final DIDLContent didl) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFileAdapter.clear();
                                for (Container c : didl.getContainers()) {
                                    mFileAdapter.add(c);
                                }

                                for (Item i : didl.getItems()) {
                                    mFileAdapter.add(i);
                                }

                                if (restoreListState) {
                                    getListView().onRestoreInstanceState(mListState.pop());
                                } else {
                                    getListView().setSelectionFromTop(0, 0);
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                    }
                });
            }
        }
    }
    @Override
    protected void onDestroy() {

        // Undoes the mini controller registration made in onCreate.
        if (null != mCastManager) {
            mMini.removeOnMiniControllerChangedListener(mCastManager);
        }
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // Registers the consumer and raises the UI counter; onPause reverses both, so the calls
        // come in pairs.
        mCastManager = CastApplication.getCastManager(this);
        if (null != mCastManager) {
            mCastManager.addVideoCastConsumer(mCastConsumer);
            mCastManager.incrementUiCounter();
        }
        // Unlike onCreate, a missing key hides the bar here, so a device forgotten while this
        // activity was paused disappears on return.
        if (upd.contains("upnpdevice"))
        {
            String did = upd.getString("upnpdevice", null);
            if (did != null)
            {
                showUpnpBar(did);
            }
        } else upnpBar.setVisibility(View.GONE);

        if (upd.contains("airdevice"))
        {
            String did = upd.getString("airdevice", null);
            if (did != null)
            {
                showAirBar(did);
            }
        } else airBar.setVisibility(View.GONE);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Relies on mCastManager having been set in onCreate or onResume.
        mCastManager.decrementUiCounter();
        mCastManager.removeVideoCastConsumer(mCastConsumer);
        super.onPause();
    }

    private void showFtu() {
    }

    /**
     * Picks the Cast metadata type from the MIME type and wraps the URL as a buffered stream. For
     * example, "audio/mpeg" gives MEDIA_TYPE_MUSIC_TRACK, and a type matching none of video, audio
     * or image keeps the movie default.
     */
    private static MediaInfo buildMediaInfo(String title,
                                             String subTitle, String studio, String url, String imgUrl,
                                             String bigImageUrl, String mime) {
        if (url.contains(".mkv")) {
            url.replace(".mkv", ".mp4");
        }
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (mime.contains("video")) {
            movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        } else if (mime.contains("audio")) {
            movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        } else if (mime.contains("image")) {
            movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
        }

        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        // Both images are added, so the metadata carries two entries even when they share a URL.
        movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
        movieMetadata.addImage(new WebImage(Uri.parse(bigImageUrl)));

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime)
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * Sends the MediaInfo as a bundle to BrowserActivity; autoStart fills both the "shouldStart"
     * and "local" extras.
     */
    private void handleNavigation(MediaInfo info, boolean autoStart) {
        // create an intent for the proper activity
        Intent intent = new Intent(this, BrowserActivity.class);

        // attach the media information in the intent
        intent.putExtra("media", com.google.sample.castcompanionlibrary.utils.Utils.fromMediaInfo(info));
        intent.putExtra("shouldStart", autoStart);

        intent.putExtra("local", autoStart);

        startActivity(intent);
    }

    /**
     * Shows the UPnP bar for the renderer with the given UDN, remembers it with its AVTransport
     * service, and loads its first icon. Any exception ends the method quietly.
     */
    public void showUpnpBar(String deviceid) {
        try {
            // The field may still be null when this runs before onCreate has assigned it.
            if (supnpService == null)
                supnpService = CastActivity.upnps.getupnpservice();

            upnpview.setVisibility(View.VISIBLE);
            UDN deviceUDN = UDN.valueOf(deviceid);
            Device device = supnpService.getRegistry().getDevice(
                    deviceUDN, true);
            // A remembered renderer that has left the registry gets no bar.
            if (device == null)
                upnpview.setVisibility(View.GONE);

            sDevice = device;
            service = device.findService(new UDAServiceType("AVTransport"));
            // A device that is not a RemoteDevice throws ClassCastException here, which the catch
            // absorbs before any icon is loaded.
            RemoteDevice remotedevice = (RemoteDevice) device;
            imageLoader = new ImageLoader(ServerActivity.this);
            if (sDevice.hasIcons())
            {
                Icon icon = sDevice.getIcons()[0];
                // normalizeURI turns the icon's possibly relative URI into an absolute URL for the
                // device; only the first icon is shown, with 48 passed to DisplayImage.
                URL url = remotedevice.normalizeURI(icon.getUri());
                String iu = url.toString();
                imageLoader.DisplayImage(iu, upnpDeviceIcon,48);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Only stores the address, starts a new session id and shows the bar; it never contacts the
     * device.
     */
    public void showAirBar(String deviceid)
    {
        try
        {
            aDevice = deviceid;
            // Each call starts a fresh random session id, which airSeekTo sends as the session
            // header.
            sessionId = UUID.randomUUID().toString();
            airview.setVisibility(View.VISIBLE);
        }
        catch(Exception ex) {

        }
    }

    /**
     * Sends a Seek to the given time target through the control point; instanceId is not used in
     * the request.
     */
    private void executeSeekAction(AndroidUpnpService upnpService, Service player, final String instanceId,String tgt) {
        upnpService.getControlPoint().execute(new SeekAction(player, tgt));

    }
    /**
     * Two-step relative seek: GetPositionInfo reads the elapsed time and the callback sends a Seek
     * to elapsed plus reqd seconds.
     */
    private void executeInfoAction(final AndroidUpnpService upnpService, final Service player, final String instanceId, final int reqd) {

        GetPositionInfo gp=new GetPositionInfo(player) {

            @Override
            public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                // Example: reqd=30, elapsed 100, total 600 gives tc=130. tc is clamped to total-30
                // when it passes the total, and to 0 when it falls before the start.
                int totald= (int) positionInfo.getTrackDurationSeconds();
                int ct = (int) positionInfo.getTrackElapsedSeconds();
                int tc = ct+reqd;
                if (tc>totald)
                    tc=totald-30;
                if (tc<0)
                    tc=0;
                // ModelUtil formats the seconds as the time string that SeekAction sends.
                String str=ModelUtil.toTimeString(tc);
                executeSeekAction(upnpService, player, instanceId, str);
            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMessage) {
                // A failed position read only logs, and no seek is sent.
                System.out.println("failed "+actionInvocation.toString());
            }
        };
        upnpService.getControlPoint().execute(gp);
    }

    /**
     * Routes the UPnP bar buttons: the icon opens the player, forward and back seek by 30 seconds
     * on instance "0", and stop and play/pause go out as broadcasts to whatever receiver listens
     * for those actions.
     */
    private View.OnClickListener upnpclistner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.udiconView:
                    showUpnpPlayer();
                    break;

                case R.id.uplayPauseView:
                    toggleUpnpPlayPause();
                    break;

                case R.id.uforView:
                    executeInfoAction(supnpService,service,"0",30);
                    break;

                case R.id.ustopView:
                    Intent rintent = new Intent("com.dorvezo.action.ustop");
                    sendBroadcast(rintent);
                    break;

                case R.id.upreView:
                    executeInfoAction(supnpService,service,"0",-30);
                    break;

            }
        }
    };

    private void showUpnpPlayer()
    {
        // The UDN extra is added only when showUpnpPlayer finds a resolved renderer.
        Intent intent = new Intent(this, upnpPlayerActivity.class);
        if(sDevice!=null)
            intent.putExtra("device",sDevice.getIdentity().getUdn().toString());

        startActivity(intent);
    }

    private void toggleUpnpPlayPause()
    {

        // The tag must hold the Integer set in onCreate or setUpnpPlayState, or this unboxing
        // fails.
        int drawableId = (Integer)upnpPlay.getTag();
        // Any tag other than the pause id counts as paused, so the tap asks for "play". The
        // button's image and tag are not changed here; setUpnpPlayState does that.
        if(drawableId != R.drawable.ic_av_pause_light) {
            UNotificationService.play=true;
            Intent pintent = new Intent("com.dorvezo.action.utoggleplayback");
            pintent.putExtra("mode","play");
            sendBroadcast(pintent);
        }
        else {

            UNotificationService.play=false;
            Intent pintent = new Intent("com.dorvezo.action.utoggleplayback");
            pintent.putExtra("mode", "pause");
            sendBroadcast(pintent);
        }
    }

    /**
     * Static, so other components can hide the bar. The catch covers the case where no
     * ServerActivity has set upnpBar yet.
     */
    public static void hideUpnpBar()
    {
        try {
            upnpBar.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * Any mode containing "play" shows the pause icon and tag, so "playing" gives pause while
     * "paused" gives the play icon, because "paused" does not contain "play".
     */
    public static void setUpnpPlayState(String mode)
    {
        try
        {
            ImageView p = (ImageView)upnpBar.findViewById(R.id.uplayPauseView);
            if (mode.contains("play"))
            {

                p.setTag(R.drawable.ic_av_pause_light);
                p.setImageDrawable(upnpPauseIcon);
            }
            else
            {
                p.setTag(R.drawable.ic_av_play_light);
                p.setImageDrawable(upnpPlayIcon);
            }

        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Routes the air bar buttons the same way as the UPnP bar, but seeks in 20-second steps and
     * uses the action names without the "u" prefix.
     */
    private View.OnClickListener airlistner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.adiconView:
                    showAirPlayer();
                    break;

                case R.id.aplayPauseView:
                    toggleAirPlayPause();
                    break;

                case R.id.aforView:
                    airSeekBy(20);
                    break;

                case R.id.astopView:
                    Intent rintent = new Intent("com.dorvezo.action.stop");
                    sendBroadcast(rintent);
                    break;

                case R.id.apreView:
                    airSeekBy(-20);
                    break;
            }
        }
    };
    /**
     * Reads duration and position from the device's /scrub reply on a background thread, then on
     * the UI thread works out a target and hands it to airSeekTo.
     */
    private void airSeekBy(final int tg)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    DefaultHttpClient client = HttpRequestHelper.createHttpClient();
                    ResponseHandler<String> rHandler = new BasicResponseHandler();
                    String data=null;
                    // The airPlayerActivity.oldatv flag picks plain HTTP; otherwise the request
                    // goes over airPlayerActivity.socket through AuthUtils.
                    if (airPlayerActivity.oldatv) {
                        HttpGet httpGet = new HttpGet(aDevice + "/scrub");
                        httpGet.addHeader("User-Agent", "iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
                        httpGet.addHeader("Content-Length", "0");
                        // BasicResponseHandler returns the body as a string and throws for a
                        // status of 300 or more, which the outer catch absorbs, leaving both
                        // fields unchanged.
                        data=client.execute(httpGet, rHandler);
                    }
                    else {
                        try {
                            data = new String(AuthUtils.getData(airPlayerActivity.socket, "/scrub", "text/parameters", new byte[0],airPlayerActivity.socketHeaders()), "UTF-8");
                        }
                        catch (Exception ex)
                        {
                            // Re-authenticate with the device and retry
                            String address = ServerActivity.aDevice.replace("http://", "");
                            String[] split = address.split(":");
                            ServerActivity.this.dip = split[0];
                            ServerActivity.this.dport = Integer.parseInt(split[1]);
                            airPlayerActivity.airPlayAuth = new AirPlayAuth(
                                    new InetSocketAddress(ServerActivity.this.dip, ServerActivity.this.dport),
                                    "YOUR_AIRPLAY_CLIENT_ID@YOUR_AIRPLAY_PRIVATE_KEY");
                            try {
                                // authenticate is tried first; if it throws, pairing runs with
                                // this activity as context and its socket is used instead.
                                airPlayerActivity.socket = airPlayerActivity.airPlayAuth.authenticate();
                            } catch (Exception e) {
                                airPlayerActivity.socket = airPlayerActivity.airPlayAuth.doPairing(ServerActivity.this);
                            }
                            // The retry happens once; if it throws too, the outer catch ends the
                            // fetch and the seek below works from the previous values.
                            data = new String(AuthUtils.getData(airPlayerActivity.socket, "/scrub", "text/parameters", new byte[0],airPlayerActivity.socketHeaders()), "UTF-8");
                        }
                    }
                    // "." stops at a line break, so each group is the rest of its own line. For
                    // "duration: 120.5", airDuration becomes 120, because intValue() truncates.
                    // The device writes a dot as its decimal mark, whatever this phone's locale.
                    Pattern dur = Pattern.compile("duration:(.+)");
                    Matcher matcher =dur.matcher(data);
                    if (matcher.find())
                    {
                        try
                        {
                            // A value that will not parse is logged and airDuration keeps its
                            // earlier value.
                            airDuration= NumberFormat.getInstance(Locale.US).parse(matcher.group(1).trim()).intValue();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    // Same parsing as for duration, applied to the position line.
                    Pattern cpos=Pattern.compile("position:(.+)");
                    matcher =cpos.matcher(data);
                    if (matcher.find())
                    {
                        try
                        {
                            airPosition= NumberFormat.getInstance(Locale.US).parse(matcher.group(1).trim()).intValue();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();

                }
                return null;
            }
            @Override
            protected void onPostExecute(Void res)
            {

                // Seek target in seconds. With airPosition set, a step larger than the position
                // keeps the current position, and otherwise moves airPosition by tg. Example:
                // tg=20, airPosition=30, airDuration=120 gives 19, then 50, so 50 is sent.
                // tg=-20, airPosition=30 gives 10. With airPosition=0 the target stays tg-1.
                int ptg=(tg-1);
                if (airPosition != 0)
                {
                    if (ptg>airPosition)
                        ptg=airPosition;
                    else
                        ptg=airPosition+tg;
                }
                // Past the end, the target falls back to 20 seconds before the duration.
                // airDuration and airPosition are fields, so a failed fetch leaves the previous
                // call's values in place.
                if (ptg> airDuration)

                {
                    // Example: airDuration 120, airPosition 110, tg 20 gives 19, then 130, which
                    // passes 120, so 100 is sent.
                    ptg= airDuration-20;

                    airSeekTo(Integer.toString(ptg));
                }
                else
                {
                    airSeekTo(Integer.toString(ptg));
                }

            }
        }.execute();
    }
    /**
     * Sends an absolute seek, in seconds, to the air device on a background thread, either as a
     * plain HTTP POST or over the authenticated socket with one re-authentication and retry on
     * failure.
     */
    private void airSeekTo(final String val)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                try
                {
                    // Reloads the preferences and the remembered "airdevice" address, so the
                    // request goes to the stored device even if aDevice was set elsewhere.
                    upd = PreferenceManager.getDefaultSharedPreferences(
                            ServerActivity.this.getApplicationContext());
                    if (upd.contains("airdevice"))
                    {
                        String did = upd.getString("airdevice", null);
                        if (did != null)
                        {
                            aDevice = did;
                        }
                    }

                    if (airPlayerActivity.oldatv) {
                        // The target travels in the query string and the body stays empty, as the
                        // zero Content-Length states.
                        URL connectURL = new URL(aDevice + "/scrub?position=" + val);
                        HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
                        conn.setUseCaches(false);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Connection", "keep-alive");
                        conn.setRequestProperty("X-Apple-Session-ID", sessionId);
                        conn.setRequestProperty("User-Agent", "iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
                        conn.setRequestProperty("Content-Type", "text/parameters");
                        conn.setRequestProperty("Content-Length", "0");


                        conn.connect();

                        // Reading the response code makes the request actually go out and wait for
                        // the reply; the code itself is not checked.
                        conn.getResponseCode();
                    } else {
                        try
                        {
                            // val must be a base-10 integer string; "50" gives the path
                            // /scrub?position=50.
                            AuthUtils.postData(airPlayerActivity.socket, "/scrub?position=" + Long.parseLong(val,10), "text/parameters", new byte[0],airPlayerActivity.socketHeaders());

                        }
                        catch (Exception ex)
                        {
                            // Re-authenticate with the device and retry
                            String address = ServerActivity.aDevice.replace("http://", "");
                            String[] split = address.split(":");
                            ServerActivity.this.dip = split[0];
                            ServerActivity.this.dport = Integer.parseInt(split[1]);
                            airPlayerActivity.airPlayAuth = new AirPlayAuth(
                                    new InetSocketAddress(ServerActivity.this.dip, ServerActivity.this.dport),
                                    "YOUR_AIRPLAY_CLIENT_ID@YOUR_AIRPLAY_PRIVATE_KEY");
                            try {
                                airPlayerActivity.socket = airPlayerActivity.airPlayAuth.authenticate();
                            } catch (Exception e) {
                                // Pairing here uses the static ctx, the most recently created
                                // ServerActivity, instead of ServerActivity.this.
                                airPlayerActivity.socket = airPlayerActivity.airPlayAuth.doPairing(ctx);
                            }
                            // A second failure lands in the outer catch and is only logged.
                            AuthUtils.postData(airPlayerActivity.socket, "/scrub?position=" + Long.parseLong(val,10), "text/parameters", new byte[0],airPlayerActivity.socketHeaders());
                        }
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void res)
            {

            }
        }.execute();
    }
    private void showAirPlayer()
    {
        // The address extra is included only when showAirBar or airSeekTo has set aDevice.
        Intent intent = new Intent(this, airPlayerActivity.class);
        if (aDevice != null)
        {
            intent.putExtra("device",aDevice);
        }
        startActivity(intent);
    }

    /**
     * Static for the same reason as hideUpnpBar; the catch covers airBar still being null.
     */
    public static void hideAirBar()
    {
        try {
            airBar.setVisibility(View.GONE);
        } catch (Exception ex)
        {

        }
    }

    /**
     * Same mapping as setUpnpPlayState: a mode containing "play" shows the pause icon and sets the
     * pause tag.
     */
    public static void setAirPlayState(String mode)
    {
        try
        {
            ImageView p = (ImageView)airBar.findViewById(R.id.aplayPauseView);
            if (mode.contains("play"))
            {

                p.setTag(R.drawable.ic_av_pause_light);
                p.setImageDrawable(airPauseIcon);
            }
            else
            {
                p.setTag(R.drawable.ic_av_play_light);
                p.setImageDrawable(airPlayIcon);
            }
        }
        catch (Exception ex)
        {

        }
    }

    private void toggleAirPlayPause()
    {

        // The same tag protocol as toggleUpnpPlayPause, for the second controller bar.
        int drawableId = (Integer)airPlay.getTag();
        // A paused state sends "play", otherwise "pause", and records the choice in
        // airNotificationService.play before broadcasting.
        if(drawableId != R.drawable.ic_av_pause_light) {
            airNotificationService.play=true;
            Intent pintent = new Intent("com.dorvezo.action.toggleplayback");
            pintent.putExtra("mode","play");
            sendBroadcast(pintent);
        }
        else {

            airNotificationService.play=false;
            Intent pintent = new Intent("com.dorvezo.action.toggleplayback");
            pintent.putExtra("mode", "pause");
            sendBroadcast(pintent);
        }
    }


}

/*
 * Builds the launcher screen as a single ListView of UPnP devices. A registry listener fills the
 * list once the UPnP service is bound. A tap either opens a media server for browsing or picks a
 * renderer. The device choice is not kept here: setdevice broadcasts it, and a receiver stores it
 * in preferences, which BrowserActivity reads. onCreate sets the static fields before binding, and
 * onDestroy detaches the listener before unbinding.
 */
package com.dorvezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvezo.mediaserver.HttpService;
import com.dorvezo.mediaserver.MediaServer;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * The launcher: runs the licence check, starts the HTTP service, binds the UPnP service and lists
 * the registry's devices. A media server opens ServerActivity; a renderer or an AirPlay receiver
 * becomes the device that mediareceiver stores.
 */
public class CastActivity extends LicenseCheckActivity {

    /**
     * Set to this in each onCreate, so with more than one instance these point at the most
     * recently created one.
     */
    public static Activity clsac;
    public static Context ctx;
    /**
     * Created in onCreate just before binding, and onDestroy unbinds through the same object.
     */
    public static upnpcon upnps;
    // Experimental transcoding, read by Getfile and StreamingServer.
    public static boolean exp = false;

    private ArrayAdapter<Device> listAdapter;
    /**
     * One listener instance, so onDestroy removes exactly the object it registered.
     */
    private dlistener registryListener = new dlistener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clsac = this;
        ctx = this;

        ListView lv = new ListView(this);
        listAdapter = new ArrayAdapter<Device>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // ArrayAdapter's default view shows the Device's toString(); this replaces it with
                // the friendly name.
                tv.setText(getItem(position).getDetails().getFriendlyName());
                return tv;
            }
        };
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = listAdapter.getItem(position);
                String udn = device.getIdentity().getUdn().toString();
                // ContentDirectory is checked first, so a device offering both services opens the
                // browser instead of being stored as the renderer; a device with neither does
                // nothing on tap.
                if (device.findService(new UDAServiceType("ContentDirectory")) != null) {
                    Intent intent = new Intent(CastActivity.this, ServerActivity.class);
                    intent.putExtra("device", udn);
                    startActivity(intent);
                } else if (device.findService(new UDAServiceType("AVTransport")) != null) {
                    // The UDN string is what gets stored, since only a string fits the broadcast
                    // extra and the preference it ends up in.
                    setdevice("upnp", udn);
                    Toast.makeText(CastActivity.this, "UPnP device: " + device.getDetails().getFriendlyName(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        setContentView(lv);

        // Started, not bound, so the HTTP service keeps running apart from this activity's
        // lifetime.
        startService(new Intent(getApplicationContext(), HttpService.class));
        upnps = new upnpcon();
        // onServiceConnected runs later and asynchronously, so nothing after this line may assume
        // the registry is ready.
        bindService(new Intent(this, AndroidUpnpServiceImpl.class), upnps, Context.BIND_AUTO_CREATE);

        checkLicense();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the connection never completed or was lost, upnpService is null and there is no
        // registry to detach from.
        if (upnps.getupnpservice() != null) {
            upnps.getupnpservice().getRegistry().removeListener(registryListener);
        }
        unbindService(upnps);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "AirPlay device");
        // Ids 0 and 1 are what onOptionsItemSelected switches on; the check state starts from the
        // static exp, so it matches the setting kept across instances.
        menu.add(0, 1, 1, "Experimental transcoding").setCheckable(true).setChecked(exp);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                final EditText input = new EditText(this);
                input.setHint("http://host:port");
                new AlertDialog.Builder(this).setTitle("AirPlay device").setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Trimmed, so input of only spaces counts as empty and leaves the
                                // stored device unchanged.
                                String did = input.getText().toString().trim();
                                if (did.length() == 0) {
                                    Toast.makeText(CastActivity.this, "No address: the AirPlay device stays as it was", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                setdevice("air", did);
                                Toast.makeText(CastActivity.this, "AirPlay device: " + did, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
                return true;
            case 1:
                // exp is static, so the toggle holds for the whole process without being passed
                // along.
                exp = !exp;
                item.setChecked(exp);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * mediareceiver stores the device under "upnpdevice" or "airdevice", by type.
     */
    private void setdevice(String type, String did) {
        Intent intent = new Intent("com.dorvezo.upnp");
        // setPackage confines the implicit broadcast to this app's own receiver.
        intent.setPackage(getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("device", did);
        sendBroadcast(intent);
    }

    // The control bars live in ServerActivity; the notifications and the players control
    // playback, so this screen has no bar to update.
    public static void setUpnpPlayState(String mode) {
    }

    public static void hideUpnpBar() {
    }

    public static void setAirPlayState(String mode) {
    }

    public static void hideAirBar() {
    }

    /**
     * The connection to AndroidUpnpServiceImpl. Once bound, the local media server joins the
     * registry and the list follows the registry's devices.
     */
    public class upnpcon implements ServiceConnection {

        /**
         * Null until onServiceConnected and again after onServiceDisconnected; callers check it
         * before use, as onDestroy does.
         */
        private AndroidUpnpService upnpService;

        public AndroidUpnpService getupnpservice() {
            return upnpService;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;
            // jUPnP's service leaves starting the UPnP stack to its user.
            upnpService.get().startup();
            Registry registry = upnpService.getRegistry();
            // The local server is added before the listener, so it reaches the list through the
            // replay loop below.
            registry.addDevice(MediaServer.getLDevice());
            registry.addListener(registryListener);
            // Devices registered before addListener get no deviceAdded callback, so they are
            // replayed by hand; a device that arrives both ways is added once because of the
            // position check in deviceAdded.
            for (Device device : registry.getDevices()) {
                registryListener.deviceAdded(registry, device);
            }
            // Sends a discovery search, so devices already on the network answer now instead of at
            // their next announcement.
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    }

    private class dlistener extends DefaultRegistryListener {

        @Override
        public void deviceAdded(Registry registry, final Device device) {
            // Registry callbacks arrive off the UI thread, and the adapter may only be changed on
            // it.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (listAdapter.getPosition(device) < 0) {
                        listAdapter.add(device);
                    }
                }
            });
        }

        @Override
        public void deviceRemoved(Registry registry, final Device device) {
            runOnUiThread(new Runnable() {
                public void run() {
                    listAdapter.remove(device);
                }
            });
        }
    }
}

/*
 * Robolectric tests of CastActivity as launched by Host.launch, which binds the jUPnP service,
 * starts the launcher activity and runs the services it starts. They cover three things: the
 * licence dialog shown on start, the error dialog with its retry button, and the device list with
 * its clicks and two menu entries. Results that come later are awaited with Host.idle, which
 * reruns the looper and services until a condition holds. The tests share static state, namely
 * CastActivity.upnps, CastActivity.exp and the default shared preferences.
 */
package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvezo.mediaserver.HttpService;
import com.dorvezo.mediaserver.MediaServer;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.registry.Registry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastActivityTest {

    /**
     * Re-read on each use, because every new dialog replaces the latest one that Robolectric
     * reports.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsUnlicensedDialogWhoseExitStopsAll() {
        CastActivity activity = Host.launch();
        // No dialog exists until the licence check has answered, so the test waits for one.
        Host.idle(() -> dialog() != null);
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog()).getTitle().toString());
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadowOf(dialog()).getMessage().toString());

        // The negative button is the exit, which must finish the activity and stop HttpService.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the looper is idled here, not Host.run: Host.run drains the stopped-service
        // records, and the check below reads one of them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HttpService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void applicationErrorOffersRetry() {
        CastActivity activity = Host.launch();
        Host.idle(() -> dialog() != null);
        // Kept so that the wait below can tell a newly shown dialog from both earlier ones.
        AlertDialog unlicensed = dialog();
        // Error code 3 reaches the title through the application_error format string.
        activity.mLicenseCheckerCallback.applicationError(3);
        AlertDialog error = dialog();
        assertEquals(activity.getString(R.string.application_error, 3), shadowOf(error).getTitle().toString());
        assertEquals(activity.getString(R.string.retry_button), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Retry runs the check again, which the licence server refuses again.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only once a third dialog has replaced both the unlicensed and the error dialog.
        assertTrue(Host.idle(() -> dialog() != error && dialog() != unlicensed));
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void listsDevicesAndPicksThem() throws Exception {
        CastActivity activity = Host.launch();
        // The list is the single child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Registry registry = CastActivity.upnps.getupnpservice().getRegistry();
        LocalDevice renderer = Renderer.create();
        registry.addDevice(renderer);
        // The count is 2 because the list holds the app's own media server as well as the added
        // renderer.
        assertTrue(Host.idle(() -> list.getCount() == 2));
        // The order of the two entries is not fixed, so the server's index is found first and the
        // renderer sits at 1 - server.
        int server = list.getItemAtPosition(0).equals(MediaServer.getLDevice()) ? 0 : 1;
        assertEquals("Dorvezo Media Server", ((Device) list.getItemAtPosition(server)).getDetails().getFriendlyName());

        // A media server opens ServerActivity on its UDN.
        list.performItemClick(null, server, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MediaServer.getLDevice().getIdentity().getUdn().toString(), started.getStringExtra("device"));

        // A renderer becomes the UPnP device through mediareceiver.
        list.performItemClick(null, 1 - server, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(renderer.getIdentity().getUdn().toString(), prefs.getString("upnpdevice", null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Test Renderer"));

        // An AirPlay receiver's address becomes the AirPlay device.
        shadowOf(activity).clickMenuItem(0);
        ((EditText) shadowOf(dialog()).getView()).setText("http://127.0.0.1:7000");
        // Menu entry 0 opens a dialog whose view is an EditText; its positive button stores the
        // text under "airdevice".
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:7000", prefs.getString("airdevice", null));
        // An empty entry leaves it as it was.
        shadowOf(activity).clickMenuItem(0);
        // The field is left untouched here, so the entry is empty.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:7000", prefs.getString("airdevice", null));

        // The other entry switches the experimental transcoding.
        boolean exp = CastActivity.exp;
        // Menu entry 1 flips the static CastActivity.exp, and the second click restores it for
        // later tests.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(!exp, CastActivity.exp);
        shadowOf(activity).clickMenuItem(1);

        // A device that leaves the registry leaves the list.
        registry.removeDevice(renderer);
        // Removing the renderer from the registry brings the count back to the server alone.
        assertTrue(Host.idle(() -> list.getCount() == 1));
    }
}

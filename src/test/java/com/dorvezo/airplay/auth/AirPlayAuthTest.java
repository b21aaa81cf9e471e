/*
 * Robolectric tests of AirPlayAuth's PIN pairing against an AirReceiver run in the same process. A
 * new receiver and client are built before each test, and the receiver is closed after it. The
 * pair helper runs doPairing on its own thread while the test thread pumps the main looper, so the
 * PIN dialog can appear and be answered; it then waits for the resulting socket. The tests check
 * that an unpaired identity can't authenticate, that the right PIN gives a socket usable with
 * AuthUtils and a pairing that lasts, and that a wrong PIN fails and pairs nothing.
 */
package com.dorvezo.airplay.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.dorvezo.AirReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AirPlayAuthTest {
    /**
     * Its requests list records each request line the receiver handles and is counted after
     * pairing.
     */
    private AirReceiver receiver;
    private AirPlayAuth auth;

    @Before
    public void setUp() throws Exception {
        receiver = new AirReceiver(true);
        String[] hp = receiver.url().replace("http://", "").split(":");
        auth = new AirPlayAuth(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), "YOUR_CLIENT_ID@YOUR_PRIVATE_KEY_HEX");
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
    }

    /** An unpaired identity is refused; PIN pairing then gives a verified socket for requests. */
    @Test
    public void pairsByPinThenRequestsGoOverVerifiedSocket() throws Exception {
        // Before any pairing, authenticate must throw; any exception counts as a refusal.
        try {
            auth.authenticate();
            fail("unpaired identity verified");
        } catch (Exception expected) {
        }
        // Relies on the receiver accepting PIN 1234; the other test relies on it refusing 9999.
        Socket socket = pair("1234");
        // A scrub POST sets the position and a GET reads it back over the same verified socket.
        // The reply "position: 50.0" shows the value was taken as a number.
        AuthUtils.postData(socket, "/scrub?position=50", "text/parameters", new byte[0], new HashMap<String, String>());
        String scrub = new String(AuthUtils.getData(socket, "/scrub", "text/parameters", new byte[0], new HashMap<String, String>()), "UTF-8");
        assertTrue(scrub, scrub.contains("position: 50.0"));
        auth.authenticate().close(); // the pairing lasts: a new connection verifies without a PIN
        // Exactly one pair-pin-start shows that the second authenticate verified with the stored
        // pairing instead of starting a new PIN exchange.
        assertEquals(1, receiver.requests.stream().filter(r -> r.equals("POST /pair-pin-start")).count());
    }

    @Test
    public void wrongPinIsRefusedAndLeavesTheIdentityUnpaired() throws Exception {
        // A refused PIN makes doPairing throw, which task.get in the pair helper rethrows as an
        // ExecutionException.
        try {
            pair("9999");
            fail("wrong PIN paired");
        } catch (ExecutionException expected) {
        }
        try {
            auth.authenticate();
            fail("identity paired by a wrong PIN");
        } catch (Exception expected) {
        }
    }

    /** Runs doPairing on a background thread and types the PIN into its dialog, as a user would. */
    private Socket pair(String pin) throws Exception {
        // doPairing gets a real activity as its context because it shows a dialog.
        final Context activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The FutureTask captures either the socket or doPairing's exception for the final get.
        FutureTask<Socket> task = new FutureTask<>(() -> auth.doPairing(activity));
        new Thread(task).start();
        // Both waiting loops share this 10-second deadline.
        long end = System.currentTimeMillis() + 10000;
        // The dialog is raised from the background thread through the main looper, so the looper
        // is idled until a dialog exists. The sleep gives the pairing thread time to run.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        // The positive button submits the typed PIN to doPairing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Keeps idling the main looper while the pairing exchange finishes, so any main-thread
        // work it waits on still runs.
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Returns the socket, or rethrows doPairing's failure wrapped in an ExecutionException; it
        // throws a TimeoutException if the task is still not done.
        return task.get(1, TimeUnit.SECONDS);
    }
}

package com.dorvezo;

import android.app.Activity;

/**
 * A screen of the larger program; only what the other classes call is here.
 */
public class ChannelActivity extends Activity {

    // The control bars live in ServerActivity; the notifications and the players control
    // playback, so this screen has no bar to update.
    public static void ursp(String mode) {
    }

    public static void urap() {
    }

    public static void rsp(String mode) {
    }

    public static void rap() {
    }
}

package com.dorvezo;

import android.app.Activity;

/**
 * A screen of the larger program; only what the other classes call is here.
 */
public class ChannelActivity extends Activity {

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
}

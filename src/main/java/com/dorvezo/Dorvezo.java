package com.dorvezo;

import android.app.Activity;
import android.webkit.CookieManager;

/**
 * A screen of the larger program; only what the other classes read is here.
 */
public class Dorvezo extends Activity {

    // The page the media came from; "" when there is none.
    public static String sty = "";
    public static CookieManager xc = CookieManager.getInstance();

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

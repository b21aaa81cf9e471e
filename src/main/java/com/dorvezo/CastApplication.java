/*
 * Hands out the application's VideoCastManager through a static accessor that any context can
 * call.
 */
package com.dorvezo;

import android.app.Application;
import android.content.Context;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

public class CastApplication extends Application {

    /**
     * The one VideoCastManager of the application.
     */
    public static VideoCastManager getCastManager(Context context) {
        return VideoCastManager.initialize(context);
    }
}

// Stand-in for the cast companion library's log helpers (the library is not served).
package com.google.sample.castcompanionlibrary.utils;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}

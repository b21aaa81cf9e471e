/*
 * Keeps one flag under ftu_shown in the default shared preferences: isFtuShown reads false until
 * setFtuShown stores true, and nothing here clears it.
 */
package com.dorvezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CastPreference {

    private static final String FTU_SHOWN_KEY = "ftu_shown";

    public static boolean isFtuShown(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(FTU_SHOWN_KEY, false);
    }

    public static void setFtuShown(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // apply writes to disk in the background but updates memory at once, so a following
        // isFtuShown already sees true.
        sharedPref.edit().putBoolean(FTU_SHOWN_KEY, true).apply();
    }
}

/*
 * Shows a long toast with the text of a string resource.
 */
package com.dorvezo;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    public static void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_LONG).show();
    }
}

// Stand-in for the cast companion library's mini controller view (the library is not served).
// No cast session ever exists here, so it is an empty view (the layout keeps it gone).
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

public class MiniController extends LinearLayout {

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeOnMiniControllerChangedListener(VideoCastManager listener) {
    }
}

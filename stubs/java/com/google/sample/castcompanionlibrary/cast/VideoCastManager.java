// Stand-in for the cast companion library's VideoCastManager (the library is not served).
// A Chromecast is a device: none is ever found here, so no consumer is ever told of one.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;

import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.util.HashSet;
import java.util.Set;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final Set<IVideoCastConsumer> mConsumers = new HashSet<IVideoCastConsumer>();
    private final Set<MiniController> mMiniControllers = new HashSet<MiniController>();
    private int mUiCounter;

    private VideoCastManager() {
    }

    public static synchronized VideoCastManager initialize(Context context) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public synchronized void addMiniController(MiniController miniController) {
        mMiniControllers.add(miniController);
    }

    public synchronized void addVideoCastConsumer(IVideoCastConsumer consumer) {
        if (consumer != null) {
            mConsumers.add(consumer);
        }
    }

    public synchronized void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public synchronized void incrementUiCounter() {
        mUiCounter++;
    }

    public synchronized void decrementUiCounter() {
        if (mUiCounter > 0) {
            mUiCounter--;
        }
    }

    // There is no earlier session to go back to: no device is ever found.
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
    }
}

// Stand-in for the licensing library's LicenseChecker (the library is not served). There is no
// licence server here: every check is refused with the server's "not licensed" response code,
// delivered later on the main thread as the library calls back asynchronously. Nothing ever
// reports licensed.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private static final int NOT_LICENSED = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.rescd(NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}

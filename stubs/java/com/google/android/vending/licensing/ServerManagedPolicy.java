// Stand-in for the licensing library's policy (the library is not served); the refusing
// LicenseChecker stand-in never consults it.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}

// Stand-in for the licensing library's obfuscator (the library is not served); nothing is
// stored, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

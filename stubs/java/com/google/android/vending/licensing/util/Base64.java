// Stand-in for the licensing library's Base64 helper (the library is not served): the
// URL-safe decoding ('-' and '_', padding optional) the streaming server's paths use.
package com.google.android.vending.licensing.util;

public class Base64 {

    private Base64() {
    }

    // Throws IllegalArgumentException on input that is not URL-safe Base64.
    public static byte[] decodeWebSafe(String s) {
        return java.util.Base64.getUrlDecoder().decode(s);
    }
}

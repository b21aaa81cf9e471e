/*
 * Carries a single byte array, stored by reference without copying.
 */
package com.dorvezo.airplay.auth;

class PairSetupPin2Response {
    public final byte[] PROOF;
    public PairSetupPin2Response(final byte[] PROOF) {
        this.PROOF = PROOF;
    }
}

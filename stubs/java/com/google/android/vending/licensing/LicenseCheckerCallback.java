// Stand-in for the licensing library's callback (the library is not served), with the four
// methods LicenseCheckActivity implements.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void paid(int reason);

    void notpaid(int reason);

    void applicationError(int errorCode);

    void rescd(int reason);
}

// Stand-in for the Google Play licensing library (not served): holds nothing, obfuscates nothing.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

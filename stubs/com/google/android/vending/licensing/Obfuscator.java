// Stand-in for the Google Play licensing library (not served): the obfuscator type.
package com.google.android.vending.licensing;

public interface Obfuscator {
}

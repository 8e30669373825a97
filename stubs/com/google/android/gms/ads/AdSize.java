/* Stand-in for the ads SDK's AdSize (the SDK is not served here): only the banner size the app uses. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize e = new AdSize();

    private AdSize() {
    }
}

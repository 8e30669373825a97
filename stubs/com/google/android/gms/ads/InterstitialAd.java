/* Stand-in for the ads SDK's interstitial (the SDK is not served here): it loads at once and its show only logs. */
package com.google.android.gms.ads;

import android.util.Log;

public class InterstitialAd {
    private final String adUnitId;
    private boolean loaded;

    public InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("ads", "interstitial shown: " + adUnitId);
    }
}

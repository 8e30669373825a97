/*
 * Stand-in for the ads SDK's rewarded ad (the SDK is not served here): it loads at once, and once shown
 * it hands its reward item to the listener.
 */
package com.google.android.gms.ads;

import android.util.Log;

import com.google.android.gms.ads.e.b_2;

public class RewardedAd {
    /** The reward amount of the stand-in's ad unit. */
    private static final int REWARD_AMOUNT = 3;

    public interface Listener {
        void onUserEarnedReward(b_2 item);
    }

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Listener listener) {
        loaded = false;
        Log.i("ads", "rewarded ad shown: " + adUnitId);
        listener.onUserEarnedReward(new b_2(REWARD_AMOUNT));
    }
}

/* Stand-in for the ads SDK's reward item (the SDK is not served here), under the obfuscated names the app calls. */
package com.google.android.gms.ads.e;

public class b_2 {
    private final int amount;

    public b_2(int amount) {
        this.amount = amount;
    }

    /** The reward amount. */
    public int J() {
        return amount;
    }
}

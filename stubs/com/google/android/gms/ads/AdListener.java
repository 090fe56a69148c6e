// Stand-in for the ad SDK, which is not served here: only the members that MainActivity calls.
package com.google.android.gms.ads;

/** Told by AdView whether its banner loaded. */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}

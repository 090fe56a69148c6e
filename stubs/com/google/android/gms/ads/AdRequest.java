// Stand-in for the ad SDK, which is not served here: only the members that MainActivity calls.
package com.google.android.gms.ads;

/** A banner request; it carries nothing, as MainActivity sets nothing on it. */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

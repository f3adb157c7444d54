// Stand-in for Play Services' ad listener (com.google.android.gms.ads.AdListener); the stand-in
// ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

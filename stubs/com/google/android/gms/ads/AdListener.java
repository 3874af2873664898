package com.google.android.gms.ads;

/**
 * Stand-in for the ad listener of the Google Mobile Ads SDK.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK entry point: there is no ad service here.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}

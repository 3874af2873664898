/*
 * Wraps one GoogleApiClient built from the activity. Signing in starts a connect and signing out
 * disconnects. The signed-in state is read straight from isConnected, so it reads false until the
 * asynchronous connect has finished.
 */
package com.tordevia.stranger.util;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the Google Play Games connection of the activity; signed in means connected.
 */
public class GameHelper {
    private GoogleApiClient mGoogleApiClient;

    public GameHelper(Activity activity) {
        mGoogleApiClient = new GoogleApiClient(activity);
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        mGoogleApiClient.connect();
    }

    public void signOut() {
        mGoogleApiClient.disconnect();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }
}

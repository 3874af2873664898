package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Google Play services sign-in client: no account service is reached, it is
 * connected from connect() until disconnect().
 */
public class GoogleApiClient {
    private Context mContext;
    private boolean mConnected;

    public GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }
}

package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Splunk MINT's crash-reporting client (a hosted service these builds cannot
 * reach): it keeps no session and sends nothing, it only logs what the app asks of it.
 */
public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for key " + apiKey);
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.i(TAG, "user " + userIdentifier);
    }
}

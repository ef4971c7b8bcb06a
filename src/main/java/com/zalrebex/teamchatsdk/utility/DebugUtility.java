package com.zalrebex.teamchatsdk.utility;

import android.util.Log;

/**
 * App-wide logging. Debug lines are written when Constants.DEBUG is on, or when the "Teamchat"
 * log tag is made loggable at DEBUG level at run time; errors are always written.
 */
public class DebugUtility {

    private static final String TAG = "Teamchat";

    public static void debugLog(String message) {
        if (Constants.DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void printStackTrace(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}

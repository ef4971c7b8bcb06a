package com.zalrebex.teamchatsdk.utility;

import android.content.Context;

/**
 * Network state checks.
 */
public class NetworkUtility {

    /**
     * @return true when there is a connected active network (the same test as AppUtility's)
     */
    public static boolean isNetworkAvailable(Context context) {
        return AppUtility.isNetworkAvailable(context);
    }
}

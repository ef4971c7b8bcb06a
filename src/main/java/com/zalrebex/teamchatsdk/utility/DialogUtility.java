package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * Small user notices.
 */
public class DialogUtility {

    /**
     * Shows a short toast. Must be called on the main thread.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

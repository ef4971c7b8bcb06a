package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Boolean flags about fetched data ("fetched_chatlets", "fectshed_contacts"), kept apart from
 * AppConstants in their own SharedPreferences file.
 */
public class SharedPrefrencesUtils {

    private static final String PREFS_NAME = "teamchat_shared_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored flag, false when it was never set
     */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void clearAppConstants(Context context) {
        prefs(context).edit().clear().apply();
    }
}

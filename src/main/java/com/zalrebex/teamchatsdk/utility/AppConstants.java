package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value store of the SDK's settings and state (room in view, request ids, feature
 * flags, saved environment ...), kept in a private SharedPreferences file.
 */
public class AppConstants {

    private static final String PREFS_NAME = "teamchat_app_constants";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAppConstant(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveAppConstant(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveAppConstant(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveAppConstant(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * @return the stored text, or null when the key was never saved
     */
    public static String getAppConstantString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static boolean getAppConstantBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * For flags that are on until turned off (sandboxing, pass-code protection, sound).
     */
    public static boolean getAppConstantBooleanWithDefaultTrue(Context context, String key) {
        return prefs(context).getBoolean(key, true);
    }

    public static int getAppConstantInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getAppConstantLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void clearAppConstants(Context context) {
        prefs(context).edit().clear().apply();
    }
}

/*
 * Keeps the SDK's display settings and session state in one shared instance per application
 * context. The instance is read from the "teamchat_info" preferences file when getInstance first
 * sees that context. Callers change the public fields or call setState in memory, and only save
 * writes them back, with a commit that blocks until done. Clear resets both memory and the file.
 * getInstance must run before save or Clear, because only it sets the preferences handle they use.
 */
package com.zalrebex.teamchatsdk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings the host app sets (host URL, list selector, icons, separator colour, navigation
 * title) and the session state. They are kept in their own preferences file, so they survive a
 * restart, and are loaded once per process.
 */
public class TeamchatInfo {

    private static final String PREFERENCES_NAME = "teamchat_info";
    /**
     * The shared instance, replaced whenever getInstance is given a different application context.
     */
    private static TeamchatInfo sInstance;

    public int chatListItemSelectorID;
    public int mediaIconID;
    public int chatletIconID;
    public String tableViewSeparatorColor;
    public String navigationTitle;
    public String hostURL;
    private Teamchat.TCSessionState state = Teamchat.TCSessionState.TCSessionStateInactive;
    private SharedPreferences mPreferences;
    private Context mApplicationContext;

    public static synchronized TeamchatInfo getInstance(Context context) {
        // A new Application (a new process) loads afresh.
        if (sInstance == null || sInstance.mApplicationContext != context.getApplicationContext()) {
            sInstance = new TeamchatInfo();
            sInstance.mApplicationContext = context.getApplicationContext();
            SharedPreferences preferences = sInstance.mApplicationContext
                    .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            sInstance.mPreferences = preferences;
            // The defaults here match Clear: 0 for the resource ids, null for the strings and an
            // inactive state.
            sInstance.chatListItemSelectorID = preferences.getInt("chatListItemSelectorID", 0);
            sInstance.mediaIconID = preferences.getInt("mediaIconID", 0);
            sInstance.chatletIconID = preferences.getInt("chatletIconID", 0);
            sInstance.tableViewSeparatorColor = preferences.getString("tableViewSeparatorColor", null);
            sInstance.navigationTitle = preferences.getString("navigationTitle", null);
            sInstance.hostURL = preferences.getString("hostURL", null);
            // The state is stored by enum constant name, and valueOf throws
            // IllegalArgumentException for a stored name that matches no TCSessionState constant.
            sInstance.state = Teamchat.TCSessionState.valueOf(preferences.getString("state",
                    Teamchat.TCSessionState.TCSessionStateInactive.name()));
        }
        return sInstance;
    }

    /**
     * Writes every field, including state, through the handle set by getInstance; the context
     * argument is not read.
     */
    public synchronized void save(Context context) {
        mPreferences.edit()
                .putInt("chatListItemSelectorID", chatListItemSelectorID)
                .putInt("mediaIconID", mediaIconID)
                .putInt("chatletIconID", chatletIconID)
                .putString("tableViewSeparatorColor", tableViewSeparatorColor)
                .putString("navigationTitle", navigationTitle)
                .putString("hostURL", hostURL)
                .putString("state", state.name())
                .commit();
    }

    public Teamchat.TCSessionState getState() {
        return state;
    }

    /**
     * Changes memory only, so call save to keep the new state across a restart.
     */
    public void setState(Teamchat.TCSessionState state) {
        this.state = state;
    }

    /**
     * Back to the defaults, in memory and in the stored file.
     */
    public synchronized void Clear() {
        chatListItemSelectorID = 0;
        mediaIconID = 0;
        chatletIconID = 0;
        tableViewSeparatorColor = null;
        navigationTitle = null;
        hostURL = null;
        state = Teamchat.TCSessionState.TCSessionStateInactive;
        // clear() empties the whole file, so the next load falls back to the same defaults set
        // above.
        mPreferences.edit().clear().commit();
    }
}

/*
 * Application subclass that wires the Teamchat SDK to analytics and crash reporting at startup. It
 * forwards every SDK event to TrackingHelper, which posts it to Mixpanel. It starts a Splunk MINT
 * session keyed by the configuration's bugSense key and tagged with the current user's email.
 * Whenever the SDK reports a destroyed activity, it flushes Mixpanel.
 */
package com.zalrebex.teamchat.config;

import com.splunk.mint.Mint;
import com.zalrebex.teamchat.AnalyticsTracker.TrackingHelper;
import com.zalrebex.teamchatsdk.app.TeamchatApplication;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONObject;

public class TCApplication extends TeamchatApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Teamchat.registerForEvents(new Teamchat.teamchatEventListener() {
            @Override
            public void onNewEvent(String event, JSONObject properties, boolean allowDuplicates) {
                // The duplicate flag is passed through unchanged, so the SDK decides which events
                // are limited to once a day.
                TrackingHelper.TrackEvent(TCApplication.this, event, properties, allowDuplicates);
            }
        });
        initializeSplunkMint();
        Teamchat.setActivityDestroyListner(new Teamchat.ActivityDestroyListner() {
            @Override
            public void onDestroyActivity() {
                DebugUtility.debugLog("on destory-mixpanel");
                TrackingHelper.onDestroy(TCApplication.this);

            }
        });
    }

    private void initializeSplunkMint() {
        // Any exception from starting the session or setting the user is logged, and startup
        // continues without crash reporting.
        try {
            Mint.initAndStartSession(getApplicationContext(), EnvironmentConfig.currentConfiguration(getApplicationContext()).getBugSenseAppKey());
            Mint.setUserIdentifier(CurrentUserInfo.currentUserEmailAddress(getApplicationContext()));

        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }
}

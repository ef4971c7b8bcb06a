package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.teamchatsdk.app.TeamchatApplication;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.network.event.ConnectionManagementService;
import com.zalrebex.teamchatsdk.network.event.RestClient;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * Base of the screens that need a signed-in user. Without one the logged-out screen is shown
 * instead. While such a screen is in the foreground the server event stream runs; it stops when
 * the app goes to the background.
 */
public class PrivateBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first-run profile screen comes before the session is active, so only a missing
        // user counts as signed out.
        if (CurrentUserInfo.currentUserInfo(this) == null) {
            DebugUtility.debugLog("No signed-in user, showing the logged-out screen");
            AppUtility.expireSession(this);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startService(new Intent(this, ConnectionManagementService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moving between the app's screens keeps one of them visible; only leaving the app stops
        // the stream.
        if (!TeamchatApplication.isActivityVisible()) {
            stopService(new Intent(this, ConnectionManagementService.class));
            RestClient.abortEventStream();
        }
    }
}

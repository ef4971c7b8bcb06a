/*
 * Prepares the SDK when the process starts. It turns on the app lock and resets cached chatlet
 * state after an upgrade. It then sets up fonts, the image loader and the database (on a
 * background thread), restores a saved session and starts posting queued messages. A connectivity
 * receiver retries pending messages, media uploads and acknowledgements whenever a network is
 * available. The static activityVisible flag is changed only through activityResumed and
 * activityPaused.
 */
package com.zalrebex.teamchatsdk.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDexApplication;

import com.zalrebex.teamchatsdk.applock.LockManager;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.ModelManager;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.sdk.TeamchatStateManager;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.FontUtils;
import com.zalrebex.teamchatsdk.utility.SharedPrefrencesUtils;

/**
 * TeamchatApplication
 */

public class TeamchatApplication extends MultiDexApplication {
    /**
     * Starts true and keeps whatever activityResumed or activityPaused last set, so screens must
     * call those from their own lifecycle.
     */
    private static boolean activityVisible = true;

    @Override
    public void onCreate() {
        super.onCreate();

        //Enable lock for application
        LockManager.getInstance().enableAppLock(this);
        handleAppUpgrade();
        initApplication();

        IntentFilter inf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The permission argument means only senders holding ACCESS_NETWORK_STATE can deliver
        // broadcasts to this receiver.
        registerReceiver(mNetworkStateReceiver, inf, Manifest.permission.ACCESS_NETWORK_STATE,
                null);

        updateStates();
        ModelManager.sharedModelManager().prepareAndStartPostingPendingMessages(this);
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver(mNetworkStateReceiver);
        DatabaseManager.getInstance(getApplicationContext()).closeConnection();
        super.finalize();
    }

    private void updateStates() {
        // State is restored only when there is no active session and a stored user exists;
        // otherwise nothing changes.
        if (!Teamchat.hasActiveSession(this)) {
            CurrentUserInfo user = CurrentUserInfo.currentUserInfo(this);
            if (user != null) {
                //Set host url from the stored user information
                Teamchat.setHostURL(user.getBaseUrl(), this);
                //Update current user information
                TeamchatStateManager.updateCredentials(this);
            }
        }

    }

    private void handleAppUpgrade() {
        // Runs once per upgrade. A higher installed version code clears fetched_chatlets so
        // chatlets are fetched again, and the new code is stored so later starts skip this step.
        if (AppUtility.getVersionCode(this) > AppConstants.getAppConstantInt(this,
                "app_version_code")) {
            SharedPrefrencesUtils.setBoolean(this, "fetched_chatlets", false);
            AppConstants.saveAppConstant(this, "app_version_code", AppUtility.getVersionCode(this));
        }
    }

    private void initApplication() {
        FontUtils.init(getApplicationContext());
        TeamchatImageLoader.init(getApplicationContext());
        initializeDatabase();
    }

    private void initializeDatabase() {
        // Opening the database off the main thread keeps onCreate from blocking. The thread is
        // started but not joined.
        Thread t = new Thread() {
            @Override
            public void run() {
                // check and init DB
                DatabaseManager.getInstance(getApplicationContext());

            }
        };
        t.start();
    }

    /**
     * Static, so one instance is registered for the process. Each connectivity change that finds a
     * network available flushes the three pending queues in this order.
     */
    private static BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtility.isNetworkAvailable(context)) {
                ModelManager.sharedModelManager().postPendingMessages(context);
                ModelManager.sharedModelManager().uploadRichMediaFilesToCloud(context);
                ModelManager.sharedModelManager().postPendingAcklowledgements(context);
            }
        }
    };

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}

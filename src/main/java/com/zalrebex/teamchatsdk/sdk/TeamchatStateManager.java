/*
 * Stores the SDK's app validation and the user's credentials in AppConstants under "SDK_" keys.
 * The app ID and e-mail are also mirrored in static fields. Each credential setter saves its value
 * and then calls initializeDatabaseIfAllParametersAreSet, so the database is opened only once the
 * app ID, host URL, user ID and token are all present. validateAppUsingAPIkey is the only method
 * that saves the app ID and key, and clear removes only the user's credentials. One instance per
 * process is created lazily by getInstatce.
 */
package com.zalrebex.teamchatsdk.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * SDK session state: the validated app (ID and API key), the signed-in user's credentials (ID,
 * e-mail, token) and the setup flags. The app and the credentials are kept in AppConstants, so
 * they survive a restart; resetTeamchatSession clears them with the other app constants.
 */
public class TeamchatStateManager {

    /**
     * These key names are the stored format, so renaming one leaves the values already saved on
     * devices unread.
     */
    private static final String KEY_APP_ID = "SDK_appID";
    private static final String KEY_API_KEY = "SDK_apiKey";
    private static final String KEY_APP_ID_VERIFIED = "SDK_appID_verified";
    private static final String KEY_USER_ID = "SDK_userID";
    private static final String KEY_USER_EMAIL = "SDK_userEmailID";
    private static final String KEY_AUTH_TOKEN = "SDK_authToken";

    /**
     * Created on the first getInstatce call and kept for the whole process; it holds the
     * application context.
     */
    private static TeamchatStateManager mInstance;

    /**
     * Static mirrors loaded from storage in the constructor. appID is then updated by validation,
     * and userEmailID by setUserEmailID and clear; the getters read storage instead.
     */
    public static String appID;
    public static String userEmailID;
    public static boolean isInitialSetupDone;
    public static boolean loggingEnabled;

    private final Context mContext;
    /**
     * In memory only: initializeDatabase does not set it, only setDatabaseInitialized does, and
     * clear resets it.
     */
    private boolean mDatabaseInitialized;

    public interface ParametersInitializationCheckCompletionHandler {
        void onParametersInitializationCheckCompletion(boolean success, String message);
    }

    private TeamchatStateManager(Context context) {
        mContext = context.getApplicationContext();
        // The constructor runs once, so these statics hold what was stored at first use until a
        // setter changes them.
        appID = AppConstants.getAppConstantString(mContext, KEY_APP_ID);
        userEmailID = AppConstants.getAppConstantString(mContext, KEY_USER_EMAIL);
    }

    public static synchronized TeamchatStateManager getInstatce(Context context) {
        if (mInstance == null) {
            mInstance = new TeamchatStateManager(context);
        }
        return mInstance;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public String getAppID() {
        return AppConstants.getAppConstantString(mContext, KEY_APP_ID);
    }

    /**
     * The API key saved with the app ID; RegistrationAPI signs with it.
     */
    public String getAPIKey() {
        return AppConstants.getAppConstantString(mContext, KEY_API_KEY);
    }

    public void setAuthToken(String authToken, Context context) {
        // Null is stored as "", and getTCAuthToken turns both back into null.
        AppConstants.saveAppConstant(mContext, KEY_AUTH_TOKEN, authToken == null ? "" : authToken);
        // Database initialization is tried after every change, and succeeds once the last missing
        // parameter has been saved; storage itself uses the application context.
        initializeDatabaseIfAllParametersAreSet(context);
    }

    public void setUserEmailID(String emailID, Context context) {
        userEmailID = emailID;
        AppConstants.saveAppConstant(mContext, KEY_USER_EMAIL, emailID == null ? "" : emailID);
        initializeDatabaseIfAllParametersAreSet(context);
    }

    /**
     * A user ID of 0 or less reads back as not logged in, see getTCUserID.
     */
    public void setUserID(long userID, Context context) {
        AppConstants.saveAppConstant(mContext, KEY_USER_ID, userID);
        initializeDatabaseIfAllParametersAreSet(context);
    }

    /**
     * Null when no user ID is stored.
     */
    public Long getTCUserID() {
        long userID = AppConstants.getAppConstantLong(mContext, KEY_USER_ID);
        // For example, a stored 0 (never saved, or cleared) gives null, and 42 gives 42.
        return userID > 0 ? Long.valueOf(userID) : null;
    }

    public String getTCUserEmailID() {
        return emptyToNull(AppConstants.getAppConstantString(mContext, KEY_USER_EMAIL));
    }

    public String getTCAuthToken() {
        return emptyToNull(AppConstants.getAppConstantString(mContext, KEY_AUTH_TOKEN));
    }

    public boolean isdatabaseInitialized() {
        return mDatabaseInitialized;
    }

    public void setDatabaseInitialized(boolean databaseInitialized) {
        mDatabaseInitialized = databaseInitialized;
    }

    /**
     * Reports whether the app ID, the host URL and the user's credentials (ID and token) are all set.
     */
    public void checkWetherUserHasSetAllRequiredParametersWithCompletionHandler(
            ParametersInitializationCheckCompletionHandler handler, Context context) {
        // The checks run in order and only the first missing item is reported: with no app ID the
        // message is "App not initialized" even if the user is also signed out.
        String message = missingParameter(context);
        if (message == null) {
            // DatabaseManager.getInstance is called before the handler runs, so a successful
            // handler comes after it.
            initializeDatabase(context);
        }
        // Success means exactly that the message is null; the handler is called without a null
        // check.
        handler.onParametersInitializationCheckCompletion(message == null, message);
    }

    private String missingParameter(Context context) {
        if (TextUtils.isEmpty(getAppID())) {
            return "App not initialized";
        }
        // The host URL comes from Teamchat's settings, not from this class's keys.
        if (TextUtils.isEmpty(Teamchat.getHostURL(context))) {
            return "Host URL not set";
        }
        // The stored e-mail is not required here; the user ID and token are enough.
        if (getTCUserID() == null || getTCAuthToken() == null) {
            return "User not logged in";
        }
        return null;
    }

    /**
     * Forgets the signed-in user's credentials and the setup flags; the validated app stays.
     */
    public static void clear(Context context) {
        TeamchatStateManager stateManager = getInstatce(context);
        // 0 and "" are the values the getters treat as unset, so the user reads back as signed
        // out.
        AppConstants.saveAppConstant(stateManager.mContext, KEY_USER_ID, 0L);
        AppConstants.saveAppConstant(stateManager.mContext, KEY_USER_EMAIL, "");
        AppConstants.saveAppConstant(stateManager.mContext, KEY_AUTH_TOKEN, "");
        userEmailID = null;
        isInitialSetupDone = false;
        // The app ID, API key and verified flag stay in storage.
        stateManager.mDatabaseInitialized = false;
    }

    public static void initializeDatabaseIfAllParametersAreSet(Context context) {
        if (getInstatce(context).missingParameter(context) == null) {
            initializeDatabase(context);
        }
    }

    public static void initializeDatabase(Context context) {
        // Only obtains DatabaseManager's instance; any setup happens inside getInstance.
        DatabaseManager.getInstance(context);
    }

    /**
     * Copies the signed-in user's ID, e-mail and token from the stored current user.
     */
    public static void updateCredentials(Context context) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        // Without a stored current user nothing changes, and the earlier credentials stay.
        if (currentUserInfo == null) {
            return;
        }
        TeamchatStateManager stateManager = getInstatce(context);
        // Each of the three setters retries initialization, so once all three are saved the last
        // call at the latest opens the database, provided the app ID and host URL are set.
        stateManager.setUserID(CurrentUserInfo.currentUserID(context), context);
        stateManager.setUserEmailID(CurrentUserInfo.currentUserEmailAddress(context), context);
        stateManager.setAuthToken(CurrentUserInfo.currentUserGupshupToken(context), context);
    }

    /**
     * Validates the app with the server (POST appValidationURL with appId and apiKey). On success
     * the app ID and key are saved and "SDK_appID_verified" is set; the handler is told on the main
     * thread either way.
     */
    public static void validateAppUsingAPIkey(final Context context, final String apiKey, final String appId,
                                              final Teamchat.TeamchatCompletionHandler handler) {
        // The callbacks capture the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        new BaseAPI(appContext, new OnAPIResponseListener() {
            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onSuccess(Object dataModel) {
                // The key pair is saved only after the server accepts it, so a failed validation
                // leaves any previously saved app in place.
                AppConstants.saveAppConstant(appContext, KEY_APP_ID, appId);
                AppConstants.saveAppConstant(appContext, KEY_API_KEY, apiKey);
                AppConstants.saveAppConstant(appContext, KEY_APP_ID_VERIFIED, true);
                appID = appId;
                if (handler != null) {
                    handler.onTeamchatCompletion(true, null, "App validated");
                }
            }

            @Override
            public void onError(Object dataModel) {
                fail(((ResponseError) dataModel).getMessage());
            }

            @Override
            public void onFailure(Object dataModel) {
                fail(String.valueOf(dataModel));
            }

            @Override
            public void onCancel() {
                fail("canceled");
            }

            @Override
            public void onConnectionFailure() {
                fail("Connection failure");
            }

            private void fail(String error) {
                DebugUtility.debugLog("app validation failed: " + error);
                if (handler != null) {
                    handler.onTeamchatCompletion(false, error, null);
                }
            }
        }) {
            {
                // This instance initializer runs while the anonymous BaseAPI subclass is
                // constructed, before start, and sets the method, URL and the two parameters.
                mMethod = "POST";
                mUrl = AppConfiguration.currentConfiguration(appContext).getURL("appValidationURL");
                addParam("appId", appId);
                addParam("apiKey", apiKey);
                showErrorMessage(false);
            }

            @Override
            protected void handleHttpError(int status, Object json) {
                handleHttpErrorAsResponseError(status, json);
            }
        }.start();
    }

    private static String emptyToNull(String value) {
        // For stored strings, "" marks a cleared value, so it is reported the same as never saved.
        return TextUtils.isEmpty(value) ? null : value;
    }
}

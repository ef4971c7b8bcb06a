/*
 * Static entry point of an Android chat SDK. Host apps configure identity (auth token, email or
 * phone, user ID, host URL), appearance and chat-list filters through setters that persist to
 * TeamchatStateManager, TeamchatInfo or AppConstants. They then call initializeWithAppID,
 * initWithCompletionHandler, login or register, and open screens such as the room list or a chat
 * window. Session readiness rests on two pieces of shared state: the static
 * TeamchatStateManager.isInitialSetupDone flag and the saved TeamchatInfo session state.
 * initWithCompletionHandler sets the session to Active either at once or after a
 * chat-rooms-fetched broadcast, and several queries and screen launchers check that state or the
 * "SDK_appID_verified" constant before acting.
 */
package com.zalrebex.teamchatsdk.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.LogoutActivity;
import com.zalrebex.teamchatsdk.OpenGroupsActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.SettingsActivity;
import com.zalrebex.teamchatsdk.ViewMyProfileActivity;
import com.zalrebex.teamchatsdk.applock.AppLockActivity;
import com.zalrebex.teamchatsdk.applock.LockManager;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.Challenge;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.ModelManager;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.entity.ChallengeResponseSuccess;
import com.zalrebex.teamchatsdk.entity.RegistrationResponseSuccess;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.entity.VerifyEmailWithOTPResponseSuccess;
import com.zalrebex.teamchatsdk.network.GetChallengeAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.network.registration.RegistrationAPI;
import com.zalrebex.teamchatsdk.network.registration.VerifyEmailWithOTPAPI;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONObject;

public class Teamchat {

    /**
     * Chat-list filter state, written together by the include and exclude methods and cleared by
     * resetFilters. mFilterSet says whether a filter is in force, and mExlude says whether the
     * lists name entries to hide (true) or to show (false).
     */
    public static boolean mFilterSet;
    public static ArrayList<String> mFilterListGroups;
    public static ArrayList<String> mFilterListEmails;
    public static boolean mExlude;

    /**
     * Hold the context and handler of an initWithCompletionHandler call that is waiting for
     * mEventReceiver. Only one pending call is tracked, so a second waiting call replaces the
     * first one's handler.
     */
    static Context mTempContext;
    static TeamchatStartCompletionHandler mTempHandler;
    /**
     * Stored by login just before GetStartedActivity starts. This class never invokes it; it only
     * keeps it in a public field.
     */
    public static LoginCompletionHandler mTempLoginHandler;

    /**
     * Address-book sources chosen by setShowContactOptions; null until that method is called.
     */
    private static EnumSet<ContactType> mContactBookOption;

    /**
     * Host-supplied contact source, returned by getContactProvider; null until
     * setCustomAddressBookContactProvider is called.
     */
    private static AddressBookContactProvider mContactProvider;

    /**
     * Keys for two app-level booleans in AppConstants. They are read with a default of true, so
     * both features count as supported until the host turns them off.
     */
    private static final String SANDBOX = "sandboxing";
    private static final String PASSCODE = "Passcodeprotected";

    /**
     * Receives SDK event broadcasts while initWithCompletionHandler waits for chat rooms. On the
     * rooms-fetched event it completes the start through chatRoomsFetchCompletedWithInfo, which
     * also unregisters this receiver, and then clears the cached ChatRoom instance. Every other
     * event type is ignored.
     */
    private static final EventNotification.EventReceiver mEventReceiver = new EventNotification.EventReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            String eventName = intent.getStringExtra("event_type");
            if (eventName.equals("ChatRoomsFetchedNotification")) {
                chatRoomsFetchCompletedWithInfo(intent, mTempHandler, mTempContext);
                ChatRoom.clearInstance();
            }
        }
    };

    String validationAPI = "http://api.messenger.example/appsdk/api/components/apps/";

    /**
     * Set to true by initWithCompletionHandler once an app ID is stored; nothing in this class
     * sets it back to false.
     */
    public static boolean SDK;
    public static EnumSet<ContactType> getContactBookOption() {
        return mContactBookOption;
    }

    /**
     * Session states kept in TeamchatInfo. In this class only Active is ever set, and
     * getSessionState reports Inactive whenever the app ID is not verified, whatever state is
     * stored.
     */
    public enum TCSessionState {
        TCSessionStateInactive,

        TCSessionStateLoggedIn,

        TCSessionStateActive, // Set once initWithCompletionHandler has completed the initial setup

        TCSessionStateInvalidatedOnUserDelete,
    }

    /**
     * The single registered listener is kept in mTeamchatEventListener by registerForEvents, and
     * each registration replaces the previous one.
     */
    public interface teamchatEventListener {
        /**
         * @param eventname  String name of the event
         * @param isInternal whether the event is an internal one
         */
        void onNewEvent(String eventname, JSONObject eventData, boolean isInternal);
    }

    /**
     * One instance is held in mInitializationStatusListener and replaced on each call to
     * setInitializationStatusListener.
     */
    public interface InitializationStatusListener {
        void onStatusChange(String status);
    }

    public static InitializationStatusListener mInitializationStatusListener;
    public static teamchatEventListener mTeamchatEventListener;

    /**
     * Combined as an EnumSet and passed to setShowContactOptions, so several sources can be
     * enabled at once.
     */
    public enum ContactType {
        ShowLocalAddressBookContacts,
        ShowServerAddressBookContacts,
        ShowCustomAddressBookContacts
    }

    public interface ActivityDestroyListner {
        void onDestroyActivity();
    }

    /**
     * Plain holder for one contact, as returned in the list from
     * AddressBookContactProvider.customContacts.
     */
    public static class TCTeamchatContact {
        public String profileName;
        public String email;
        public String phone;
    }

    public static TeamchatJavaScriptBridge mJsInterface;

    /**
     * Read-only view of a chat room for host apps. Its fields are package-private and, in this
     * class, are filled only by teamChatGroupsWithTCChatRooms and teamChatGroupWithID. getName and
     * getGroupName return the same value.
     */
    public static class TeamchatGroup {
        String name;
        String groupID;
        TCGroupType groupType;

        public enum TCGroupType {
            OneToOne,
            Group
        }

        public String getName() {
            return name;
        }

        public String getGroupID() {
            return groupID;
        }

        public String getGroupName() {
            return name;
        }

        public TCGroupType getGroupTrype() {
            return groupType;
        }

        /**
         * Maps each ChatRoom to a TeamchatGroup in list order, using the room's display name. A
         * type equal to "n" in either case becomes Group, and a null type or any other value
         * becomes OneToOne. For example, type "N" gives Group and type null gives OneToOne. An
         * empty input yields an empty list.
         */
        static ArrayList<TeamchatGroup> teamChatGroupsWithTCChatRooms(ArrayList<ChatRoom> chatRooms, Context context) {
            ArrayList<TeamchatGroup> teamchatGroups = new ArrayList<TeamchatGroup>();

            for (ChatRoom chatRoom : chatRooms) {
                TeamchatGroup teamchatGroup = new TeamchatGroup();
                teamchatGroup.name = chatRoom.displayName(context);
                teamchatGroup.groupID = chatRoom.getRoomId();
                if (chatRoom.getType() != null && chatRoom.getType().equalsIgnoreCase("n")) {
                    teamchatGroup.groupType = TCGroupType.Group;
                } else {
                    teamchatGroup.groupType = TCGroupType.OneToOne;
                }
                teamchatGroups.add(teamchatGroup);
            }
            return teamchatGroups;
        }
    }

    public interface TeamchatJavaScriptBridge {
        public void onCallFromJavascript(Context context);
    }

    public interface AddressBookContactProvider {
        public ArrayList<TCTeamchatContact> customContacts();
    }


    /**
     * Returns the environments JSON of the AppConfiguration currently held for this context.
     */
    public static JSONObject allEnvironments(Context context) {
        return AppConfiguration.currentConfiguration(context).getEnvironments();
    }

    /**
     * Declared for initialization callbacks, while initializeWithAppID itself reports through
     * TeamchatCompletionHandler.
     */
    public interface TeamchatInitializationWithAppIDCompletionHandler {
        /**
         * @param success Whether the initialization completed without error.
         * @param error   Error message if the initialization failed.
         */
        public void onTeamchatInitializationWithAppIDCompletion(boolean success, String error);
    }

    public interface LoginCompletionHandler {
        /**
         * @param error Error message if the login failed.
         */
        public void onLoginCompletion(boolean success, String error);
    }

    /**
     * The token is stored in TeamchatStateManager, and getUserAuthontificationToken reads it back.
     */
    public static void setAuthenticationCode(String authenticationCode, Context context) {
        TeamchatStateManager.getInstatce(context).setAuthToken(authenticationCode, context);
    }

    public static void setUserEmailID(String emailID, Context context) {
        /**
         * Set emailID of user whose session has to be assocoated with TeamchatSDK
         *
         */
        TeamchatStateManager.getInstatce(context).setUserEmailID(emailID, context);
    }

    public static void setUserPhoneNumber(String phoneNumber, String country, Context context) {
        /**
         * Set phone number of the user whose session has to be assocoated with the SDK.
         */
        if (!(TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(country))) {
            String emailID = country.replace("+", "p") + "-" + phoneNumber + "@phone.messenger.example";
            TeamchatStateManager.getInstatce(context).setUserEmailID(emailID, context);

        }

    }

    public static void setLoggingEnabled(boolean loggingEnabled, Context context) {
        /**
         * Call to this method will enable the logging statements of the SDK if you set it to YES
         */
        TeamchatStateManager.getInstatce(context).setLoggingEnabled(loggingEnabled);
    }

    public static void setUserID(long clid, Context context) {
        TeamchatStateManager.getInstatce(context).setUserID(clid, context);
    }

    /**
     * Returns 0 instead of null when no ID is stored, so the unboxing to long cannot fail.
     */
    public static long getUserID(Context context) {
        Long csid = TeamchatStateManager.getInstatce(context).getTCUserID();
        if (csid == null) {
            csid = (long) 0;
        }
        return csid;
    }


    /**
     * Returns "" instead of null when no email is stored; getUserAuthontificationToken below does
     * the same for the token.
     */
    public static String getUserEmail(Context context) {
        String email = TeamchatStateManager.getInstatce(context).getTCUserEmailID();
        if (email == null) {
            email = "";
        }
        return email;
    }

    public static String getUserAuthontificationToken(Context context) {
        String authToken = TeamchatStateManager.getInstatce(context).getTCAuthToken();
        if (authToken == null) {
            authToken = "";
        }
        return authToken;
    }

    /**
     * Any int is stored here, including 0. save writes TeamchatInfo so the value outlives this
     * call.
     */
    public static void setChatListItemSelector(int chatListSel, Context context) {
        /**
         * ChatList is the screen that list all the chat messages.
         * To change the selector color or image of that list, use this API
         */
        TeamchatInfo.getInstance(context).chatListItemSelectorID = chatListSel;
        TeamchatInfo.getInstance(context).save(context);
    }

    /**
     * Values of 0 or below are ignored and leave the previous icon in place; setChatletIcon
     * follows the same rule.
     */
    public static void setMediaIcon(int mediaIcon, Context context) {
        /**
         * Use this call to set the picture of icon that will download media
         */
        if (mediaIcon > 0) {
            TeamchatInfo.getInstance(context).mediaIconID = mediaIcon;
            TeamchatInfo.getInstance(context).save(context);
        }
    }

    public static void setChatletIcon(int chatletIcon, Context context) {
        if (chatletIcon > 0) {
            TeamchatInfo.getInstance(context).chatletIconID = chatletIcon;
            TeamchatInfo.getInstance(context).save(context);
        }
    }

    /**
     * A null or empty color string is ignored and leaves the previous color.
     */
    public static void setTableViewSeparatorColor(String separatorColor, Context context) {
        if (!TextUtils.isEmpty(separatorColor)) {
            TeamchatInfo.getInstance(context).tableViewSeparatorColor = separatorColor;
            TeamchatInfo.getInstance(context).save(context);
        }
    }

    /**
     * The title is stored as given, null included, and getNavigationTitle returns it unchanged.
     */
    public static void setNavigationTitle(Context context, String navTitle) {
        /**
         * Set title to be displayed on navigation bar.
         */
        TeamchatInfo.getInstance(context).navigationTitle = navTitle;
        TeamchatInfo.getInstance(context).save(context);


    }

    public static String getNavigationTitle(Context context) {
        return TeamchatInfo.getInstance(context).navigationTitle;
    }


    /**
     * Reports chat rooms to the callback synchronously. It fails only when isInitialSetupDone is
     * false and the stored state is also not Active; either condition alone is enough to proceed.
     * On failure the list is null and error carries the text; on success error is "". The callback
     * is invoked on every path, so it must not be null.
     */
    public static void teamChatGroups(TeamchatGroupsLoaded teamChatGrumpsLaded, Context context) {

        String error = "";
        boolean succ = false;
        ArrayList<TeamchatGroup> teamchatGroups = null;
        if (!TeamchatStateManager.isInitialSetupDone && TeamchatInfo.getInstance(context).getState() != TCSessionState.TCSessionStateActive) {
            error = "InitWithCompletionHandler method is not called";
        } else {
            succ = true;
            ArrayList<ChatRoom> chatRooms = ChatRoom.allChatRoomsWithoutFilter(context);
            teamchatGroups = TeamchatGroup.teamChatGroupsWithTCChatRooms(chatRooms, context);
        }
        teamChatGrumpsLaded.onTeamchatGroupsLoaded(succ, teamchatGroups, error);

    }

    public interface TeamchatGroupsLoaded {
        public void onTeamchatGroupsLoaded(boolean success, ArrayList<TeamchatGroup> chatRooms, String error);
    }


    /**
     * This can be used to check if you teamchat session is active or not. It is useful in doing any UI validation or on any onResume methods of activity.
     */
    public static boolean hasActiveSession(Context context) {
        // True only when the app ID is verified and the stored session is Active. Unlike
        // teamChatGroups, it does not look at isInitialSetupDone.
        if (AppConstants.getAppConstantBoolean(context,"SDK_appID_verified") == true &&
                TeamchatInfo.getInstance(context).getState() == TCSessionState.TCSessionStateActive) {
            return true;
        }
        return false;

    }

    public interface TeamchatGroupCompletionHandler {
        public void onTeamchatGroupCompletion(TeamchatGroup chatRoom, String error, String message);
    }

    /**
     * Completes an initWithCompletionHandler call that was waiting for the rooms-fetched
     * broadcast. The receiver is unregistered first, so later events are not handled again. An
     * "Error" or "Msg" key in the event bundle means failure: the state manager is cleared and the
     * handler gets false with those strings. Otherwise setup is marked done and the Active state
     * is saved. A missing "event_user_info" bundle counts as success.
     */
    private static void chatRoomsFetchCompletedWithInfo(Intent userInfo,
                                                        TeamchatStartCompletionHandler teamchatGroupsCompletionHandler, Context context) {

        LocalBroadcastManager.getInstance(context).unregisterReceiver(mEventReceiver);
        String error = "";
        String msg = "";
        boolean succ = false;
        Bundle extras = userInfo.getExtras().getBundle("event_user_info");
        if (extras != null && (extras.containsKey("Error") || extras.containsKey("Msg"))) {
            // The strings are read only when a handler exists, because the handler is their only
            // consumer.
            if (teamchatGroupsCompletionHandler != null) {
                error = extras.getString("Error");
                msg = extras.getString("Msg");
            }
            TeamchatStateManager.clear(context);

        } else {
            succ = true;
            TeamchatStateManager.isInitialSetupDone = true;
            TeamchatInfo.getInstance(context).setState(TCSessionState.TCSessionStateActive);
            TeamchatInfo.getInstance(context).save(context);
        }

        if (teamchatGroupsCompletionHandler != null) {
            teamchatGroupsCompletionHandler.onTeamchatStartCompletionHandler(succ, error, msg);
        }
    }

    /**
     * Looks up one room synchronously. Unlike teamChatGroups, it checks only isInitialSetupDone,
     * takes the room's stored name rather than its display name, and leaves groupType null. An
     * unknown ID gives a null group with "Invalid group ID". The message argument is always null,
     * and the handler must not be null.
     */
    public static void teamChatGroupWithID(String groupID, TeamchatGroupCompletionHandler teamchatGroupCompletionHandler, Context context) {
        TeamchatGroup teamchatGroup = null;
        String error = "";
        if (TeamchatStateManager.isInitialSetupDone) {

            ChatRoom chatRoom = ChatRoom.chatRoomWithID(context, groupID);
            if (chatRoom != null) {
                teamchatGroup = new TeamchatGroup();
                teamchatGroup.name = chatRoom.getName();
                teamchatGroup.groupID = chatRoom.getRoomId();
            } else {
                error = "Invalid group ID";
            }
        } else {
            error = "InitWithCompletionHandler method is not called";
        }
        teamchatGroupCompletionHandler.onTeamchatGroupCompletion(teamchatGroup, error, null);
    }

    public interface TeamchatCompletionHandler {
        public void onTeamchatCompletion(boolean success, String error, String message);
    }

    /**
     * Wipes SDK state layer by layer in this order: state manager, TeamchatInfo, the database
     * file, both constant stores, then the model manager.
     */
    public static void resetTeamchatSession(Context context) {
        TeamchatStateManager.clear(context);
        TeamchatInfo.getInstance(context).Clear();
        DatabaseManager.getInstance(context).deleteDatabase();
        AppConstants.clearAppConstants(context);
        SharedPrefrencesUtils.clearAppConstants(context);
        ModelManager.sharedModelManager().clear();
    }


    public interface TeamchatStartCompletionHandler {

        /**
         * Reports the result of initWithCompletionHandler.
         */
        public void onTeamchatStartCompletionHandler(boolean success, String error, String message);
    }

    /**
     * Starts a session for an app whose ID is already stored. Without a stored ID the handler gets
     * false with "App not initialized". Otherwise the state manager checks the required parameters
     * and calls back. On success the database is initialized once, and the session becomes Active
     * either at once or after the rooms-fetched event. On failure the handler receives the check's
     * message.
     */
    public static void initWithCompletionHandler(final TeamchatStartCompletionHandler teamchatStartCompletionHandler, final Context context) {
        if (!TextUtils.isEmpty(TeamchatStateManager.getInstatce(context).getAppID())) {
            SDK = true;

            TeamchatStateManager.getInstatce(context).checkWetherUserHasSetAllRequiredParametersWithCompletionHandler(new TeamchatStateManager.ParametersInitializationCheckCompletionHandler() {
                @Override
                public void onParametersInitializationCheckCompletion(boolean success, String message) {
                    if (success == true) {
                        // The database flag stops ModelManager.initialize from running again on
                        // later calls.
                        if (!TeamchatStateManager.getInstatce(context).isdatabaseInitialized()) {
                            ModelManager.sharedModelManager().initialize(context);
                            TeamchatStateManager.getInstatce(context).setDatabaseInitialized(true);
                        }

                        // An already Active state skips the configuration check; only the static
                        // isInitialSetupDone flag is set, because the stored state is already
                        // Active.
                        if (getSessionState(context) != TCSessionState.TCSessionStateActive) {
                            // A completed configuration makes the session Active and reports
                            // success right away. Any other configuration state waits on
                            // mEventReceiver, and the result then comes from
                            // chatRoomsFetchCompletedWithInfo.
                            ModelManager.AppConfigurationState appConfigurationState = ModelManager.sharedModelManager().checkAppSatusAndProceed();
                            if (ModelManager.AppConfigurationState.AppConfigurationStateCompleted == appConfigurationState) {
                                //Initial setup should be done so that other API ate not called before initwithCompletionHandler
                                TeamchatStateManager.isInitialSetupDone = true;
                                TeamchatInfo.getInstance(context).setState(TCSessionState.TCSessionStateActive);
                                TeamchatInfo.getInstance(context).save(context);

                                if (teamchatStartCompletionHandler != null) {
                                    teamchatStartCompletionHandler.onTeamchatStartCompletionHandler(true, null, null);
                                }

                            } else {
                                // Wait for the chat rooms fetch event before reporting completion
                                mTempContext = context;
                                // Registered for the SDK's event intent name;
                                // chatRoomsFetchCompletedWithInfo unregisters it when the
                                // rooms-fetched event arrives.
                                LocalBroadcastManager.getInstance(context).registerReceiver(mEventReceiver,
                                        new IntentFilter(EventNotification.getIntentEventName(context)));
                                mTempHandler = teamchatStartCompletionHandler;
                            }
                        } else {
                            TeamchatStateManager.isInitialSetupDone = true;
                            if (teamchatStartCompletionHandler != null) {
                                teamchatStartCompletionHandler.onTeamchatStartCompletionHandler(true, null, null);
                            }
                        }
                    } else {
                        // The state manager is cleared only when a handler was passed; with a null
                        // handler the state is left as it is.
                        if (teamchatStartCompletionHandler != null) {
                            teamchatStartCompletionHandler.onTeamchatStartCompletionHandler(success, message, null);
                            TeamchatStateManager.clear(context);
                        }
                     }
                }
            }, context);
        } else {
            // The handler is dereferenced here without a null check, so it must not be null on
            // this path.
            teamchatStartCompletionHandler.onTeamchatStartCompletionHandler(false, "App not initialized", null);
        }
    }

    /**
     * Opens the room list only after the app ID is verified; otherwise it just shows a toast.
     */
    public static void showRoomList(Context context) {
        if (AppConstants.getAppConstantBoolean(context,"SDK_appID_verified") == true) {
            Intent intent = new Intent(context, ChatRoomsListActivity.class);
            context.startActivity(intent);
        } else {
            AppUtility.showToastMessage(context, "please validate the app");
        }

    }

    /**
     * Resets the saved active room ID and the cached ChatRoom before looking up roomID. A found
     * room has its unread count and latest message cleared, then ChatWindowActivity opens with the
     * ID in "intent_room_id". An unknown ID only shows a toast, and the active room ID stays
     * empty.
     */
    public static void openRoom(String roomID, Context context) {
        AppConstants.saveAppConstant(context, "active_room_id", "");
        ChatRoom.clearInstance();

        ChatRoom tccroomobj = ChatRoom.chatRoomWithID(context, roomID);
        if (tccroomobj == null) {

            AppUtility.showToastMessage(context, "No chat room found with the given ID");

        } else {
            tccroomobj.resetUnreadMessagesCount();
            tccroomobj.clearLatestMessage();

            Intent intent = new Intent(context, ChatWindowActivity.class);
            intent.putExtra("intent_room_id", roomID);
            context.startActivity(intent);
        }


    }

    /**
     * Requires both an app ID and a host URL. When both are present, the handler is not called
     * here: it is stored in mTempLoginHandler, and GetStartedActivity starts with the "SDK" flag
     * and the stored user email. The error paths call the handler directly, so it must not be
     * null.
     */
    public static void login(Context context, LoginCompletionHandler loginCompletionHandler) {
        if (!TextUtils.isEmpty(TeamchatStateManager.getInstatce(context).getAppID())) {
            if (!TextUtils.isEmpty(getHostURL(context))) {

                mTempLoginHandler = loginCompletionHandler;
                Intent intent = new Intent(context, GetStartedActivity.class);
                intent.putExtra("SDK", true);
                intent.putExtra("email_id_from_SDK",
                        TeamchatStateManager.userEmailID);
                context.startActivity(intent);
            } else {
                loginCompletionHandler.onLoginCompletion(false, "Host URL not set");
            }
        } else {
            loginCompletionHandler.onLoginCompletion(false, "App not initialized");
        }
    }

    public static void setCustomAddressBookContactProvider(AddressBookContactProvider customAddressBookContactProvider) {
        mContactProvider = customAddressBookContactProvider;
    }

    public static void setShowContactOptions(EnumSet<ContactType> option) {
        mContactBookOption = option;
    }

    /**
     * Returns true only when the session is Active and SettingsActivity was started; otherwise it
     * returns false and does nothing else.
     */
    public static boolean showSettings(Context context) {

        boolean b = false;
        if (TeamchatInfo.getInstance(context).getState() == TCSessionState.TCSessionStateActive) {

            Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
            b = true;
        } else {
            return b;
        }
        return b;
    }


    /**
     * Starts the activity without any session or verification check; showLoggedOutScreen,
     * showProfile and enablePassLock do the same.
     */
    public static void showPublicGroups(Context context) {
        Intent intent = new Intent(context, OpenGroupsActivity.class);
        context.startActivity(intent);
    }

    public static void showLoggedOutScreen(Context context) {

        Intent intent = new Intent(context, LogoutActivity.class);
        context.startActivity(intent);
    }

    /**
     * The token is saved under "gcm_reg_key" only when it is non-empty, so a null or empty token
     * keeps the old one.
     */
    public static void setRemoteNotificationsDeviceToken(String deviceToken, Context context) {
        if (!TextUtils.isEmpty(deviceToken)) {
            AppConstants.saveAppConstant(context, "gcm_reg_key", deviceToken);
        }
    }

    /**
     * Accepted only when an app ID exists and the session is not Active; otherwise it returns
     * false with nothing changed. A missing trailing slash is added, so "host/api" becomes
     * "host/api/", while null or empty is stored as given. The AppConfiguration is then reset and
     * the state manager is asked to initialize the database if the parameters are set.
     */
    public static boolean setHostURL(String hURL, Context context) {
        boolean response = false;
        if (!TextUtils.isEmpty(TeamchatStateManager.getInstatce(context).getAppID())) {
            if (TeamchatInfo.getInstance(context).getState() != TCSessionState.TCSessionStateActive) {
                if (!TextUtils.isEmpty(hURL) && !hURL.endsWith("/")) {
                    hURL = hURL + "/";
                }
                TeamchatInfo.getInstance(context).hostURL = hURL;
                TeamchatInfo.getInstance(context).save(context);
                AppConfiguration.resetCurrentConfiguration(context);
                TeamchatStateManager.initializeDatabaseIfAllParametersAreSet(context);
                response = true;
                return response;
            } else {
                return response;
            }
        }

        return response;


    }

    public static String getHostURL(Context context) {
        return TeamchatInfo.getInstance(context).hostURL;
    }

    /**
     * Reads the unread total from the database directly, with no session check.
     */
    public static int numberOfUnreadMessages(Context context) {
        DatabaseManager dataMnager = DatabaseManager.getInstance(context);
        int unreadmasageCount = dataMnager.totalUnreadMessagesCount();
        return unreadmasageCount;
    }

    public static void showProfile(Context context) {
        Intent intent = new Intent(context, ViewMyProfileActivity.class);
        context.startActivity(intent);
    }

    /**
     * Invitations go through TeamchatInviteHelper. For a null list the handler, if one was passed,
     * gets false with a fixed message, and nothing is sent.
     */
    public static void inviteContactsToTeamchat(ArrayList<TeamchatInviteContact> inviteContacts, TeamchatCompletionHandler inviteCompletionHandler, Context context) {
        if (inviteContacts != null) {
            TeamchatInviteHelper.inviteContacts(inviteContacts, inviteCompletionHandler, context);
        } else {
            if (inviteCompletionHandler != null) {
                inviteCompletionHandler.onTeamchatCompletion(false, "Invite emails array is nil", null);

            }
        }

    }

    public static class TeamchatInviteContact {
        public String emailID;
        public String name;
    }

    /**
     * Only one listener is kept; each call replaces the previous one, and null removes it.
     */
    public static void setInitializationStatusListener(InitializationStatusListener initializationStatusListener) {
        mInitializationStatusListener = initializationStatusListener;

    }

    public static void registerForEvents(teamchatEventListener teamchatEventListener) {
        mTeamchatEventListener = teamchatEventListener;
    }

    /**
     * Writes the per-user sandboxing flag through CurrentUserInfo.update. It is separate from the
     * app-level flag read by isAppSandboxEnabled.
     */
    public static void enableSandBoxing(Context context) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        currentUserInfo.setSandBoxingEnabled(true);
        currentUserInfo.update();
    }

    public static void disableSandBoxing(Context context) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        currentUserInfo.setSandBoxingEnabled(false);
        currentUserInfo.update();
    }

    public static boolean isSandBoxingEnabled(Context context) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        return currentUserInfo.sandBoxingEnabled();
    }

    /**
     * AppLockActivity receives "type" 0 from this method, 1 from disablePassLock and 2 from
     * resetPassCode, which also passes a prompt message. Each method starts the activity only when
     * the current passcode state allows it and shows a toast otherwise.
     */
    public static void enablePassLock(Context context) {
        if (!LockManager.getInstance().getAppLock().isPasscodeSet()) {
            Intent intent = new Intent(context, AppLockActivity.class);
            intent.putExtra("type", 0);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.passLock_is_already_enabled), Toast.LENGTH_SHORT).show();
        }
    }

    public static void disablePassLock(Context context) {
        if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
            Intent intent = new Intent(context, AppLockActivity.class);
            intent.putExtra("type", 1);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.passLock_is_not_enabled), Toast.LENGTH_SHORT).show();
        }

    }

    public static void resetPassCode(Context context) {
        if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
            Intent intent = new Intent(context, AppLockActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("message", context.getString(R.string.enter_old_passcode));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.passLock_is_not_enabled), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isPassLockEnabled() {
        return LockManager.getInstance().getAppLock().isPasscodeSet();
    }

    /**
     * An unverified app ID always reports Inactive, even when TeamchatInfo still holds another
     * state.
     */
    public static TCSessionState getSessionState(Context context) {
        if (AppConstants.getAppConstantBoolean(context,"SDK_appID_verified") == false)
            return TCSessionState.TCSessionStateInactive;
        return TeamchatInfo.getInstance(context).getState();

    }

    /**
     * Both image getters initialize the database before reading their image file.
     */
    public static class TeamchatSplashScreenWithLogo {
        public static Bitmap logoImage(Context context) {
            TeamchatStateManager.initializeDatabase(context);
            return AppUtility.getImage(context, "CoBrandingLogoImage.png");

        }

        public static Bitmap coBrandingImage(Context context) {
            TeamchatStateManager.initializeDatabase(context);
            return AppUtility.getImage(context, "CoBrandingImage.png");
        }
    }

    private void log(String log, Context context) {
        if (TeamchatStateManager.loggingEnabled) {
            Log.d("Teamchat", log);
        }
    }

    /**
     * Single host-supplied listener for activity destruction, replaced by each call to
     * setActivityDestroyListner.
     */
    public static ActivityDestroyListner mActivityOndestroyListner;

    public static void setActivityDestroyListner(
            ActivityDestroyListner activityDestroyListner) {
        mActivityOndestroyListner = activityDestroyListner;
    }


    public static AddressBookContactProvider getContactProvider() {
        return mContactProvider;
    }

    /**
     * The stored flag is read back by isAppSandboxEnabled, which returns true while nothing has
     * been stored yet; the passlock pair works the same way with PASSCODE.
     */
    public static void supportSandboxFeature(boolean yes, Context context) {
        AppConstants.saveAppConstant(context, SANDBOX, yes);
    }

    public static void supportPassLockFeature(boolean yes, Context context) {
        AppConstants.saveAppConstant(context, PASSCODE, yes);
    }

    public static boolean isAppPassCodeEnabled(Context context) {
        return AppConstants.getAppConstantBooleanWithDefaultTrue(context, PASSCODE);
    }

    public static boolean isAppSandboxEnabled(Context context) {
        return AppConstants.getAppConstantBooleanWithDefaultTrue(context, SANDBOX);
    }

    /**
     * Set the filter list of teamchat groups which you want to excude from chat list. If you pass names of groups, they will be
     * excluded from chat list.
     */
    public static void listOfTeamchatGroupsExcludingGroups(ArrayList<String> tcgroupsToFilter, ArrayList<String> emailIDToFilter) {
        // Each list is copied, so later changes to the caller's list do not affect the filter. A
        // null argument clears only that list. For example, passing groups ["A"] and null emails
        // hides group A with no email filter.
        if (tcgroupsToFilter != null) {
            mFilterListGroups = new ArrayList<String>(tcgroupsToFilter);
        } else {
            mFilterListGroups = null;
        }
        if (emailIDToFilter != null) {
            mFilterListEmails = new ArrayList<String>(emailIDToFilter);
        } else {
            mFilterListEmails = null;
        }

        mExlude = true;
        mFilterSet = true;
    }

    /**
     * Set the filter list of teamchat groups which you want to include in chat list. If you pass names of groups, they will be
     * included from chat list.
     */
    public static void listOfTeamchatGroupsIncludingGroups(ArrayList<String> tcgroupsToShow, ArrayList<String> emailIDToShow) {
        // Same copying and null rules as the excluding variant, but mExlude is false, so the lists
        // name what to show.
        if (tcgroupsToShow != null) {
            mFilterListGroups = new ArrayList<String>(tcgroupsToShow);
        } else {
            mFilterListGroups = null;
        }
        if (emailIDToShow != null) {
            mFilterListEmails = new ArrayList<String>(emailIDToShow);
        } else {
            mFilterListEmails = null;
        }

        mExlude = false;
        mFilterSet = true;
    }

    /**
     * Clears the lists and the set flag but leaves mExlude at its last value; mFilterSet false is
     * what disables filtering.
     */
    public static void resetFilters() {
        mFilterSet = false;
        mFilterListEmails = null;
        mFilterListGroups = null;
    }

    /**
     * Reads the static appID field directly instead of going through
     * getInstatce(context).getAppID(), as the other methods do.
     */
    public static String getAppID() {
        return TeamchatStateManager.appID;
    }

    /**
     * Needs a stored app ID and a host URL. Both missing cases report "App not initialized", and
     * the handler must not be null on every path.
     */
    public static void register(final Context context, String email, final TeamchatCompletionHandler handler) {
        if (!TextUtils.isEmpty(TeamchatStateManager.getInstatce(context).getAppID())) {

            if (!TextUtils.isEmpty(getHostURL(context))) {
                registerCall(context, email, handler);
            } else {
                handler.onTeamchatCompletion(false, "App not initialized", null);
            }
        } else {
            handler.onTeamchatCompletion(false, "App not initialized", null);
        }
    }

    public static void register(final Context context, String countryCode, String phone, final TeamchatCompletionHandler handler) {
        if (!TextUtils.isEmpty(TeamchatStateManager.getInstatce(context).getAppID())) {

            if (!TextUtils.isEmpty(getHostURL(context))) {
                String email = countryCode.replace("+", "p") + "-" + phone + "@phone.messenger.example";

                registerCall(context, email, handler);
            } else {
                handler.onTeamchatCompletion(false, "App not initialized", null);
            }
        } else {
            handler.onTeamchatCompletion(false, "App not initialized", null);
        }
    }


    /**
     * Runs registration as a chain: a challenge request first, then, if the challenge has a salt,
     * a registration request that uses this same listener. A successful registration saves the
     * email under "email_id", which validateVerificationCode later reads. A success of any other
     * type does not call the handler.
     */
    private static void registerCall(final Context context, final String email, final TeamchatCompletionHandler handler) {
        final OnAPIResponseListener registrationResponseListener = new OnAPIResponseListener() {

            @Override
            public void onSuccess(Object dataModel) {
                if (dataModel instanceof ChallengeResponseSuccess) {
                    ChallengeResponseSuccess challengeResponseSuccess = (ChallengeResponseSuccess) dataModel;
                    if (challengeResponseSuccess != null) {
                        Challenge challenge = challengeResponseSuccess.getChallenge();
                        if (!TextUtils.isEmpty(challenge.getSalt())) {
                            // Passing this sends the registration result back into this onSuccess,
                            // where it takes the RegistrationResponseSuccess branch.
                            RegistrationAPI registrationAPI = new RegistrationAPI(context, email, this);
                            registrationAPI.start();


                        } else {
                            handler.onTeamchatCompletion(false, "failed to get challenge token", null);
                        }
                    }
                } else {
                    if (dataModel instanceof RegistrationResponseSuccess) {
                        RegistrationResponseSuccess registrationResponseSuccess = (RegistrationResponseSuccess) dataModel;
                        if (registrationResponseSuccess != null && registrationResponseSuccess.getEmail() != null) {
                            // Saved so that validateVerificationCode can send the OTP for this
                            // address.
                            AppConstants.saveAppConstant(context, "email_id",
                                    registrationResponseSuccess.getEmail());
                            handler.onTeamchatCompletion(true, null, registrationResponseSuccess.getEmail());
                        } else {
                            handler.onTeamchatCompletion(false, "failed", null);
                        }
                    }
                }
            }

            @Override
            public void onError(Object error) {

                handler.onTeamchatCompletion(false, "error", null);
            }

            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onCancel() {

                handler.onTeamchatCompletion(false, "canceled", null);
            }

            @Override
            public void onFailure(Object dataModel) {

                handler.onTeamchatCompletion(false, "failed", null);
            }


            @Override
            public void onConnectionFailure() {

                handler.onTeamchatCompletion(false, "Connection failure", null);
            }
        };

        // Without a network connection no request is made, and the handler gets "noNetwork" at
        // once.
        if (AppUtility.isNetworkAvailable(context)) {
            GetChallengeAPI getChallengeAPI = new GetChallengeAPI(context,
                    registrationResponseListener);
            getChallengeAPI.start();
        } else {
            handler.onTeamchatCompletion(false, "noNetwork", null);


        }
    }


    /**
     * Sends the OTP together with the email saved by register under "email_id". On a
     * VerifyEmailWithOTPResponseSuccess it fetches the user config and, on either outcome of that
     * fetch, updates the credentials and reports success only if a profile name is stored. When no
     * profile name is stored, the handler is not called.
     */
    public static void validateVerificationCode(final Context context, String verificationCode, final TeamchatCompletionHandler handler) {
        final OnAPIResponseListener validateResponseOnAPI = new OnAPIResponseListener() {

            @Override
            public void onSuccess(Object dataModel) {

                if (dataModel instanceof VerifyEmailWithOTPResponseSuccess) {

                    final CurrentUserInfo currentUserInfo = CurrentUserInfo
                            .currentUserInfo(context);

                    currentUserInfo.getUserConfigWithCompletionHandler(context,
                            new OnCompletionListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    DebugUtility.debugLog("env on success " +
                                            currentUserInfo.getEnv());

                                    if (!TextUtils.isEmpty(CurrentUserInfo.currentUserProfileName(context))) {
                                        TeamchatStateManager.updateCredentials(context);

                                        handler.onTeamchatCompletion(true, null, "sucsess");
                                    }


                                }

                                @Override
                                public void onError(Object error) {

                                    DebugUtility.debugLog("env on error " + error);

                                    if (!TextUtils.isEmpty(CurrentUserInfo.currentUserProfileName(context))) {
                                        TeamchatStateManager.updateCredentials(context);
                                        handler.onTeamchatCompletion(true, null, "sucsess");

                                    }

                                }
                            });

                }

            }

            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onError(Object error) {
                // The error object is cast to ResponseError, so the API must report errors as that
                // type.
                ResponseError responseError = (ResponseError) error;

                handler.onTeamchatCompletion(false, responseError.getMessage(), null);
            }

            @Override
            public void onCancel() {
                handler.onTeamchatCompletion(false, "cancled", null);
            }

            @Override
            public void onFailure(Object error) {
                handler.onTeamchatCompletion(false, "Failure", null);
            }


            @Override
            public void onConnectionFailure() {
                handler.onTeamchatCompletion(false, "Connection failure", null);
            }
        };

        VerifyEmailWithOTPAPI verifyEmailWithOTPAPI = new VerifyEmailWithOTPAPI(
                context, AppConstants.getAppConstantString(context, "email_id"),
                verificationCode, validateResponseOnAPI);

        verifyEmailWithOTPAPI.start();
    }


    /**
     * A stored app ID equal to appID succeeds at once with "Already registered", with no network
     * call. Any other case validates the app through the state manager with the API key. The
     * handler must not be null on the first path.
     */
    public static void initializeWithAppID(String appID, String apiKey, final Context context, final TeamchatCompletionHandler initializationWithAppIDCompletionHandler) {
        String savedAppID = TeamchatStateManager.getInstatce(context).getAppID();
        if (!TextUtils.isEmpty(savedAppID) && savedAppID.equals(appID)) {
            initializationWithAppIDCompletionHandler.onTeamchatCompletion(true, null, "Already registered");

        } else {
            TeamchatStateManager.validateAppUsingAPIkey(context, apiKey, appID, initializationWithAppIDCompletionHandler);
        }
    }

    /**
     * Only the profile name and image are passed to UpdateProfile; the second and third arguments
     * are always null.
     */
    public static void updateProfile(String profileName, Uri profileImageURI, Context context, TeamchatCompletionHandler completeonhandler) {
        UpdateProfile programUpdate = new UpdateProfile();
        programUpdate.update(profileName, null, null, profileImageURI, context, completeonhandler);
    }

    /**
     * Static logger used by other callers. It writes under the "TeamchatSDK" tag only while
     * logging is enabled in TeamchatStateManager.
     */
    public static void log(String data) {
        if (TeamchatStateManager.isLoggingEnabled())
            Log.d("TeamchatSDK", data);
    }

    /**
     * Only one bridge is kept; each call replaces the previous one in mJsInterface.
     */
    public static void setJavascriptBridge(TeamchatJavaScriptBridge bridgeInterface) {
        mJsInterface = bridgeInterface;
    }

}

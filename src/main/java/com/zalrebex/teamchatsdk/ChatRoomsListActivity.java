/*
 * Shows the signed-in user's chat rooms as a searchable list and keeps that list in step with
 * local broadcast events, screen lifecycle and the user's menu actions. The in-memory room list,
 * loaded from ChatRoom.allChatRooms, is shared by the adapter, the event receiver and the room
 * actions. onCreate builds the list and starts contact, chatlet and push registration work. Events
 * then reorder, reset or remove rooms in place, and onResume reloads everything from the database.
 * Context-menu actions confirm with a dialog, call the ChatRoom network methods and then update
 * the local list.
 */
package com.zalrebex.teamchatsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.adapter.ChatRoomsListAdapter;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.applock.AppLockActivity;
import com.zalrebex.teamchatsdk.applock.LockManager;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.network.ContactsAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.GetChatletsAPI;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.notification.PushRegistration;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.ContactUtils;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamchatTextView;

public class ChatRoomsListActivity extends PrivateBaseActivity implements View.OnClickListener {

    /**
     * Handles four event kinds carried in the "event_type" extra: a room update, a cleared
     * conversation, a deleted room, and a new or added room. Each one changes mRoomList directly
     * rather than reloading it from the database. Room ids are compared without regard to case
     * throughout.
     */
    private final EventNotification.EventReceiver mEventReceiver = new EventNotification.EventReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("event_type");
            if (eventType.equals("ChatRoomUpdatedNotification")) {
                ChatRoom chatRoom = (ChatRoom) intent.getSerializableExtra("event_data");
                DebugUtility.debugLog("update count ");
                DebugUtility.debugLog("updateRoomList");
                // isNew is false here, so an existing room moves to the top only if its activity
                // date is newer than the current top room's.
                updateRoomList(eventType, chatRoom, false);
            } else if (eventType.equalsIgnoreCase("Clear_Conversation")) {
                String roomId = (String) intent.getSerializableExtra("event_data");
                if (roomId != null) {
                    // Only the first room with a matching id is reset. The adapter is notified
                    // even when no room matched.
                    for (ChatRoom chatRoom : mRoomList) {
                        if (chatRoom.getRoomId().equalsIgnoreCase(roomId)) {
                            chatRoom.resetLatestMessage();
                            break;
                        }
                    }
                    if (mChatRoomsListAdapter != null) {
                        mChatRoomsListAdapter.notifyDataSetChanged();
                    }
                }
            } else if (eventType.equalsIgnoreCase("Leave_And_Delete_Conversation")) {
                String roomId = (String) intent.getSerializableExtra("event_data");
                if (roomId != null) {
                    deleteRoom(roomId);
                }
            } else if (eventType.equalsIgnoreCase("NewChatRoomCreatedNotification") || eventType.equalsIgnoreCase("NewChatRoomAddedNotification")) {
                ChatRoom chatRoom = (ChatRoom) intent.getSerializableExtra("event_data");
                // isNew forces the room to the top even when its activity date is not newer than
                // the current first room's.
                updateRoomList(eventType, chatRoom, true);
            }
        }
    };
    /**
     * Holds the rooms in display order, most recent first. It is reassigned whenever the list is
     * reloaded from the database and is handed to the adapter through updataDataSet.
     */
    private ArrayList<ChatRoom> mRoomList;
    /**
     * Set at the end of onCreate so that the onResume that follows right away skips a second
     * reload of the list that was just built.
     */
    private boolean mResumeAfterOnCreate;
    private TeamchatTextView mNewUserText;
    private ChatRoomsListAdapter mChatRoomsListAdapter;
    private ImageView mNewChatButton;
    private ListView mListView;
    private Timer mTimer;
    private ArrayList<Contact> mAddedMember;
    /**
     * Holds the room chosen for "add members" from the moment invite runs until invitePeople
     * finishes. It connects the contacts picker result (request 999) back to that room.
     */
    private ChatRoom mChatRoomForInvite;
    private SearchView mSearchView;
    private MenuItem mSearchItem;
    private TextView mSearchNoResult;
    /**
     * Cleared in onStop and set in onStart. When it is false, updateRoomList still edits mRoomList
     * but does not notify the adapter.
     */
    private boolean mScreenActive = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTrackingHelper.sendUserData(this);
        // Resets these three stored values on every creation of the screen: the update number to
        // 0, and the two timestamps to -1.
        AppConstants.saveAppConstant(getApplicationContext(), "updateNumber", 0);
        AppConstants.saveAppConstant(getApplicationContext(), "nextScheduledUpdate", -1L);
        AppConstants.saveAppConstant(getApplicationContext(), "refreshTime", -1L);
        addLayout(R.layout.chat_room_list_layout);
        mNewUserText = (TeamchatTextView) findViewById(R.id.no_chats_for_new_user);
        setHomeButtonEnable(true);
        final String navTitle = Teamchat.getNavigationTitle(this);
        if (!TextUtils.isEmpty(navTitle)) {
            setTitle(navTitle);
        } else {
            setTitle(getString(R.string.chats));
        }
        if (!AppUtility.isNetworkAvailable(this)) {
            AppUtility.showAlert(this,
                    getString(R.string.network_failed_title),
                    getString(R.string.network_connectivity_error_msg));
        }
        mNewChatButton = (ImageView) findViewById(R.id.floating_action_new_caht);
        mNewChatButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // only clicks on opaque pixels of the button image count
                BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
                Bitmap bmp = drawable.getBitmap();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if ((x >= 0 && y >= 0 && x < bmp.getWidth() && y < bmp.getHeight())) {
                    final int pixel = bmp.getPixel(x, y);
                    if (Color.alpha(pixel) > 180) {
                        mNewChatButton.setClickable(true);
                    } else {
                        mNewChatButton.setClickable(false);
                    }
                } else {
                    mNewChatButton.setClickable(false);
                }
                return false;
            }
        });
        mNewChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppUtility.hideSoftKeyboard(ChatRoomsListActivity.this);
                // Collapses an open search before opening the contacts screen, so the list comes
                // back unfiltered.
                if (mSearchView != null
                        && mSearchItem != null && mSearchItem.isActionViewExpanded()) {
                    mSearchItem.collapseActionView();
                }
                final Intent intent = new Intent(ChatRoomsListActivity.this, ContactsActivity.class);
                intent.putExtra("moreparticipent", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // initializeList must run before registerForContextMenu because it assigns mListView.
        initializeList();
        fetchContacts();
        updateChatlets();
        registerForContextMenu(mListView);
        attachKeyboardListeners();
        mResumeAfterOnCreate = true;
        // The receiver is registered only after the list exists, so incoming events find mRoomList
        // already loaded. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, new IntentFilter(EventNotification.getIntentEventName(this)));
        setPassLock();
        registerForNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hadAdapter is captured before the refresh because, when no adapter exists,
        // refreshRoomList calls initializeList, which already updates the unread count and sends
        // the visit event itself. Sending them again here would count them twice.
        if (!mResumeAfterOnCreate) {
            final boolean hadAdapter = mChatRoomsListAdapter != null;
            refreshRoomList();
            if (hadAdapter) {
                updateTotalUnreadCount();
                sendHomeScreenVisitedEvent();
            }
        }
        mResumeAfterOnCreate = false;
    }

    /**
     * With an adapter, reloads and sorts the rooms from the database and rebinds them. Without
     * one, which happens when the list was empty at creation, it builds the list from scratch.
     */
    private void refreshRoomList() {
        if (mChatRoomsListAdapter != null) {
            sortRoomsList();
            refreshAdapter();
        } else {
            initializeList();
        }
    }

    /**
     * Reloads from the database and sorts with ChatRoom's own natural ordering. Any failure is
     * only printed, leaving whatever mRoomList was assigned.
     */
    private void sortRoomsList() {
        try {
            mRoomList = ChatRoom.allChatRooms(this);
            Collections.sort(mRoomList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the adapter only when at least one room exists. Otherwise it shows the new-user text
     * and mChatRoomsListAdapter stays null, which is why most callers check it for null.
     */
    private void initializeList() {
        mRoomList = ChatRoom.allChatRooms(this);
        mSearchNoResult = (TextView) findViewById(R.id.no_result_tv);
        mListView = (ListView) findViewById(R.id.chat_room_list);
        if (mRoomList != null
                && mRoomList.size() > 0
                ) {
            mNewUserText.setVisibility(View.GONE);
            // The adapter's filter reports how many rooms matched through this listener. A count
            // of 0 shows the no-result text, and any non-empty query is also sent to analytics.
            mChatRoomsListAdapter = new ChatRoomsListAdapter(this, mRoomList, new OnFilterListener() {
                @Override
                public void onFilter(int filtered) {
                    ChatRoomsListAdapter.ChatRoomFilter filter = (ChatRoomsListAdapter.ChatRoomFilter) mChatRoomsListAdapter.getFilter();
                    sendHomeScreenSearchEvent(filter.getFilerText().toString(), filtered);
                    if (filtered > 0) {
                        mSearchNoResult.setVisibility(View.GONE);
                    } else {
                        mSearchNoResult.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Adds a disabled copy of the list-item layout, with its divider hidden, as a
            // non-selectable footer without a footer divider.
            final View view = LayoutInflater.from(this).inflate(R.layout.chatroom_list_item, null, false);
            view.setEnabled(false);
            view.findViewById(R.id.chatroom_list_divider).setVisibility(View.GONE);
            mListView.addFooterView(view, null, false);
            mListView.setFooterDividersEnabled(false);
            mListView.setAdapter(mChatRoomsListAdapter);
        } else {
            DebugUtility.debugLog("new user");
            mNewUserText.setVisibility(View.VISIBLE);
        }
        updateTotalUnreadCount();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Resolves the tapped position through the adapter rather than indexing mRoomList
                // directly.
                ChatRoom chatRoom = mChatRoomsListAdapter.getCurrentChatRoom(position);
                if (chatRoom != null) {
                    // Clears the stored active room and the ChatRoom instance, and zeroes the
                    // room's unread state, before opening the chat window. Request code 10 routes
                    // its result back to onActivityResult.
                    AppConstants.saveAppConstant(ChatRoomsListActivity.this, "active_room_id", "");
                    ChatRoom.clearInstance();
                    chatRoom.resetUnreadMessagesCount();
                    chatRoom.clearLatestMessage();
                    final Intent chatWindowIntent = new Intent(ChatRoomsListActivity.this, ChatWindowActivity.class);
                    chatWindowIntent.putExtra("intent_room_id", chatRoom.getRoomId());
                    startActivityForResult(chatWindowIntent, 10);
                }
            }
        });
        sendHomeScreenVisitedEvent();
    }

    /**
     * The total is read from the database rather than summed over mRoomList. The null check on the
     * list only gates whether the count is updated.
     */
    private void updateTotalUnreadCount() {
        if (mRoomList != null
        ) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(this);
            int totalUnreadCount = databaseManager.totalUnreadMessagesCount();
            setUnreadMessageCount(totalUnreadCount);
        }
    }

    /**
     * Runs on every creation of the screen with error messages turned off. Only success stores the
     * flag, under the key spelled "fectshed_contacts".
     */
    private void fetchContacts() {
        final ContactsAPI contactsAPI = new ContactsAPI(ChatRoomsListActivity.this, new OnAPIResponseListener() {

            @Override
            public void onSuccess(final Object dataModel) {
                DebugUtility.debugLog("done fetching contacts");
                SharedPrefrencesUtils.setBoolean(ChatRoomsListActivity.this, "fectshed_contacts", true);
            }

            @Override
            public void onError(final Object dataModel) {
                DebugUtility.debugLog("done fetching contacts:error");
            }

            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onFailure(Object dataModel) {
            }

            @Override
            public void onCancel() {
                DebugUtility.debugLog("fetching contacts");
            }

            @Override
            public void onConnectionFailure() {
            }
        });
        contactsAPI.showErrorMessage(false);
        contactsAPI.start();
    }

    private void updateChatlets() {
        // Chatlets are fetched only until one fetch succeeds and sets "fetched_chatlets". Any
        // failure leaves the flag false, so the fetch is retried the next time the screen is
        // created.
        if (!SharedPrefrencesUtils.getBoolean(this, "fetched_chatlets")) {
            final GetChatletsAPI getChatletsAPI = new GetChatletsAPI(this, null, new OnAPIResponseListener() {

                @Override
                public void onSuccess(final Object dataModel) {
                    SharedPrefrencesUtils.setBoolean(ChatRoomsListActivity.this, "fetched_chatlets", true);
                }

                @Override
                public void onError(final Object dataModel) {
                }

                @Override
                public void onLoadingStart() {
                }

                @Override
                public void onFailure(final Object dataModel) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onConnectionFailure() {
                }
            });
            getChatletsAPI.showErrorMessage(false);
            getChatletsAPI.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_chat, menu);
        // Wires up the search view before the base class adds its own menu handling.
        initSearch(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugUtility.debugLog("hide the keyboard");
    }

    private void initSearch(Menu menu) {
        mSearchItem = menu.findItem(R.id.action_search_chat);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        AppUtility.setBackgroundForSearchView(mSearchView);
        mSearchView.setQueryHint(getString(R.string.search_hint_chat));
        // Each query change runs the adapter filter, whose match count comes back through
        // OnFilterListener. Returning false from both callbacks leaves the SearchView's default
        // handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (mChatRoomsListAdapter != null) {
                    mChatRoomsListAdapter.getFilter().filter(s);
                }

                if (mNewChatButton != null) {
                    if (s.length() > 0) {
                        // hide the compose button while a query is entered
                        mNewChatButton.setVisibility(View.GONE);
                    } else {
                        mNewChatButton.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onShowKeyboard(int keyboardHeight) {
        DebugUtility.debugLog("onShowKeyboard");
        if (mNewChatButton != null) {
            mNewChatButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onHideKeyboard() {
        DebugUtility.debugLog("onHideKeyboard");
        if (mNewChatButton != null) {
            mNewChatButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugUtility.debugLog("onStart");
        mScreenActive = true;
    }

    /**
     * Keeps the most recently active room first. A room already at index 0 is replaced in place.
     * Otherwise the room moves to the top only if it is newer than the current top room or isNew
     * is set. For example, with rooms [A, B, C], a newer update for C removes index 2 and inserts
     * at 0, giving [C, A, B]. An older update for B leaves the list unchanged. If there is no list
     * or adapter yet, the whole list is rebuilt instead.
     */
    private void updateRoomList(String eventType, ChatRoom chatRoom, boolean isNew) {
        if (mRoomList != null && mChatRoomsListAdapter != null) {
            int roomToUpdate = -1;

            for (ChatRoom room : mRoomList) {
                if (room.getRoomId().equalsIgnoreCase(chatRoom.getRoomId())) {
                    roomToUpdate = mRoomList.indexOf(room);
                    break;
                }
            }
            if (roomToUpdate == 0) {
                // replace the item if we have the room currently at index 0
                mRoomList.set(roomToUpdate, chatRoom);
                // Only the single visible row is redrawn, and only when the adapter's first entry
                // really is this room. This avoids rebuilding the whole list.
                final ChatRoom shownRoom = mChatRoomsListAdapter.getCurrentChatRoom(0);
                if (shownRoom != null && shownRoom.getRoomId().equalsIgnoreCase(chatRoom.getRoomId())) {
                    updateViewAtIndex(roomToUpdate);
                }
            } else if (shouldUpdateChatRoom(chatRoom) || isNew) {
                if (roomToUpdate != -1) {
                    // if we have the item in the list, we should get rid of it
                    mRoomList.remove(roomToUpdate);
                }
                mRoomList.add(0, chatRoom);
                // While the screen is stopped, the adapter is not notified. onResume reloads the
                // list from the database anyway.
                if (mScreenActive && mChatRoomsListAdapter != null) {
                    mChatRoomsListAdapter.updataDataSet(mRoomList);
                    mChatRoomsListAdapter.notifyDataSetChanged();
                }
            }
        } else {
            initializeList();
        }
        updateTotalUnreadCount();
        collapseSearchViewOnEvent();
    }

    /**
     * Compares activity dates against the current first room. Any exception, such as from an empty
     * list where get(0) fails, is logged and gives false.
     */
    private boolean shouldUpdateChatRoom(ChatRoom chatRoom) {
        boolean shouldUpdate = false;
        try {
            final ChatRoom room = mRoomList.get(0);
            if (chatRoom.getActivityDate() > room.getActivityDate()) {
                shouldUpdate = true;
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return shouldUpdate;
    }

    /**
     * Redraws one row in place. The adapter position is turned into a child index by subtracting
     * the first visible position. For example, index 0 with first visible position 3 gives child
     * -3, getChildAt returns null and the method returns without change. Any exception while
     * binding is logged and leaves the row partly updated.
     */
    private void updateViewAtIndex(int index) {
        try {
            final ViewGroup viewGroup = (ViewGroup) mListView.getChildAt(index - mListView.getFirstVisiblePosition());
            final ChatRoom chatRoom = mRoomList.get(index);
            if (viewGroup == null || chatRoom == null) {
                return;
            }
            TextView textViewGroup;
            TextView timeTextViewTime;
            TextView unreadTextViewCount;
            TextView textViewMsg;
            ImageView senderImage;

            String recentMessage;
            textViewGroup = (TextView) viewGroup.findViewById(R.id.echat_layout_group_item_textview_groupname);
            timeTextViewTime = (TextView) viewGroup.findViewById(R.id.echat_layout_group_item_textview_time);
            unreadTextViewCount = (TextView) viewGroup.findViewById(R.id.echat_layout_group_item_textview_unreadcount);
            textViewMsg = (TextView) viewGroup.findViewById(R.id.echat_layout_group_item_textview_msg);
            String senderName = "";
            senderImage = (ImageView) viewGroup.findViewById(R.id.profile_image);

            textViewGroup.setText(chatRoom.displayName(this));

            if (chatRoom.getActivityDate() != null && chatRoom.getActivityDate() > 0) {
                final String formatedTime = AppUtility.formatTimeForStream(chatRoom.getActivityDate(), this);
                if (!TextUtils.isEmpty(formatedTime)) {
                    timeTextViewTime.setText(formatedTime);
                }
            }

            final Message latestMessage = chatRoom.getLatestMessage(this);

            if (latestMessage != null) {
                User senderUser = latestMessage.fromUser();
                if (senderUser == null) {
                    senderUser = latestMessage.senderUser();
                }
                // Smart messages show their display name, and every other type shows its text.
                if (latestMessage.getType() != null && latestMessage.getType().shortValue() == Message.MessageType.Smart.ordinal()) {
                    recentMessage = latestMessage.getDisplayName();
                } else {
                    recentMessage = latestMessage.getText();
                }
                // A sender prefix is added only to Smart and Text messages. It is "Me: " for the
                // current user, otherwise the profile name with ": ". Failing both, it is the part
                // of the email before the first "@", without a colon.
                if (latestMessage.getType() != null
                        && (latestMessage.getType().shortValue() == Message.MessageType.Smart.ordinal()
                            || latestMessage.getType().shortValue() == Message.MessageType.Text.ordinal())
                        && senderUser != null) {
                    final long currentUserID = CurrentUserInfo.currentUserID(this);
                    if (senderUser.getUserId().longValue() == currentUserID) {
                        senderName = "Me: ";
                    } else {
                        if (!TextUtils.isEmpty(senderUser.getProfileName())) {
                            senderName = senderUser.getProfileName() + ": ";
                        } else {
                            String email = senderUser.getEmail();
                            if (email != null && email.contains("@")) {
                                email = email.substring(0, email.indexOf("@"));
                                senderName = email;
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(recentMessage)) {
                    textViewMsg.setText(senderName + " " + recentMessage);
                    // Replaces the plain text set just above with HTML-styled text: the sender in
                    // #404040 and the message in #808080.
                    final Spanned styledResult = Html.fromHtml("<font color=\"#404040\">"
                            + senderName + "</font>"
                            + "<font color=\"#808080\">"
                            + " " + recentMessage);
                    textViewMsg.setText(styledResult);
                } else {
                    textViewMsg.setText("");
                }
            }
            // The presence check uses getImageUrl, but the image loaded is displayImageUrl. If no
            // image URL is set, the view keeps whatever image it already had.
            if (!TextUtils.isEmpty(chatRoom.getImageUrl())) {
                final ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(
                        chatRoom.displayImageUrl(this),
                        senderImage,
                        TeamchatImageLoader.getDisplayRoundedImageOptions(this));
            }
            final long unreadMessagesCount = chatRoom.unreadMessagesCount(this);
            // The unread badge is hidden at 0 and shows the exact count otherwise.
            if (unreadMessagesCount > 0) {
                unreadTextViewCount.setText(String.valueOf(unreadMessagesCount));
                unreadTextViewCount.setVisibility(View.VISIBLE);
            } else {
                unreadTextViewCount.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Reloads all rooms from the database and rebinds the adapter, or builds the list if there is
     * no adapter. It then refreshes the unread total and search state like updateRoomList does.
     */
    private void update() {
        mRoomList = ChatRoom.allChatRooms(this);
        if (mChatRoomsListAdapter != null) {
            mChatRoomsListAdapter.updataDataSet(mRoomList);
            mChatRoomsListAdapter.notifyDataSetChanged();
        } else {
            initializeList();
        }
        updateTotalUnreadCount();
        collapseSearchViewOnEvent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugUtility.debugLog("onStop");
        mScreenActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. No broadcasts reach this screen after
        // destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Result of the chat window opened with request code 10. A new-conversation result
            // immediately opens the returned room with the same request code, so that window's
            // result is handled here too.
            case 10: {
                AppConstants.saveAppConstant(this, "active_room_id", "");
                ChatRoom.clearInstance();
                if (resultCode == Constants.RESULT_CODE_NEW_CONVERSATION) {
                    final String roomId = intent.getStringExtra("room_id");
                    final Intent chatWindowIntent = new Intent(this, ChatWindowActivity.class);
                    chatWindowIntent.putExtra("intent_room_id", roomId);
                    startActivityForResult(chatWindowIntent, 10);
                }
                break;
            }
            // Result of the contacts picker started by invite. The invite is sent only if a target
            // room is still stored in mChatRoomForInvite.
            case 999: {
                if (intent != null && intent.hasExtra("participants")) {
                    mAddedMember = intent.getExtras().getParcelableArrayList("participants");
                    DebugUtility.debugLog("from contacts: " + mAddedMember);
                    if (mChatRoomForInvite != null) {
                        invitePeople(mAddedMember);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ChatRoom chatRoom = mChatRoomsListAdapter.getCurrentChatRoom(info.position);
        if (chatRoom != null) {
            menu.setHeaderTitle(chatRoom.displayName(this));
            boolean userIsAdmin = chatRoom.isCurrentUserAdmin(this);
            if (userIsAdmin && chatRoom.getType() != null && chatRoom.getType().equalsIgnoreCase("n")) {
                menu.add(Menu.NONE, 1, 1, getString(R.string.option_leave_and_delete));
                if (!chatRoom.isClosed() && !chatRoom.isKicked()) {
                    menu.add(Menu.NONE, 2, 2, getString(R.string.option_clear_conv));
                }
                menu.add(Menu.NONE, 3, 3, getString(R.string.add_members));
            } else {
                menu.add(Menu.NONE, 4, 1, getString(R.string.option_leave_conv));
                if (!chatRoom.isClosed() && !chatRoom.isKicked()) {
                    menu.add(Menu.NONE, 2, 2, getString(R.string.option_clear_conv));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        hideSoftKeyboard();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ChatRoom chatRoom = mChatRoomsListAdapter.getCurrentChatRoom(info.position);
        if (item.getItemId() == 1) {
            leaveAndDelete(chatRoom);
        } else if (item.getItemId() == 2) {
            clearConversation(chatRoom);
        } else if (item.getItemId() == 3) {
            invite(chatRoom);
        } else if (item.getItemId() == 4) {
            leaveConversation(chatRoom);
        }
        return true;
    }

    /**
     * After confirmation, clears the room's messages and sets this screen's result to
     * RESULT_CODE_GROUP_INFO_CLEAR_MSGS. It only notifies the adapter, without reloading the room
     * list.
     */
    private void clearConversation(final ChatRoom chatRoom) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(getString(R.string.clear_conversation)).setMessage(getString(R.string.clear_conversation_confirmation)).setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                chatRoom.clearMessages(ChatRoomsListActivity.this, true);
                dialog.dismiss();
                setResult(Constants.RESULT_CODE_GROUP_INFO_CLEAR_MSGS);
                if (mChatRoomsListAdapter != null) {
                    mChatRoomsListAdapter.notifyDataSetChanged();
                }
                AppUtility.showToastMessage(context, getString(R.string.conversion_success_string));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * On a successful leave, the room is removed from the local list with deleteRoom. On error,
     * the list is unchanged and a toast names the room.
     */
    private void leaveConversation(final ChatRoom chatRoom) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(getResources().getString(R.string.leave_conversation)).setMessage(getResources().getString(R.string.private_leave_group_confirmation, chatRoom.getName())).setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                showProgress();
                chatRoom.leaveGroupWithCompletionHandler(ChatRoomsListActivity.this,
                        new OnCompletionListener() {
                            @Override
                            public void onSuccess(Object dataModel) {
                                hideProgress();
                                AppUtility.showToastMessage(context, getString(R.string.group_info_left_public_group, chatRoom.getName()));
                                deleteRoom(chatRoom.getRoomId());
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(Object errorMessage) {
                                dialog.dismiss();
                                hideProgress();
                                AppUtility.showToastMessage(context, "could not delete " + chatRoom.getName());
                            }
                        });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Closes the room on the server. Only a success value of Boolean true removes it locally.
     * Integer 404 or any error shows a failure toast, and any other success value only hides the
     * progress indicator.
     */
    private void leaveAndDelete(final ChatRoom chatRoom) {
        final String adminLeaveDelete = getString(R.string.admin_leave_and_delete_msg);
        final String leaveDeleteWarning = getString(R.string.admin_leave_and_delete_warning_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(getString(R.string.leave_and_delete)).setMessage(adminLeaveDelete + "\n\n" + leaveDeleteWarning).setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                showProgress();
                dialog.dismiss();
                chatRoom.closeGroupWithCompletionHandler(ChatRoomsListActivity.this,
                        new OnCompletionListener() {
                            @Override
                            public void onSuccess(Object dataModel) {
                                hideProgress();
                                if (dataModel instanceof Boolean && (Boolean) dataModel) {
                                    AppUtility.showToastMessage(ChatRoomsListActivity.this, chatRoom.getName() + " deleted");
                                    deleteRoom(chatRoom.getRoomId());
                                } else if (dataModel instanceof Integer && (Integer) dataModel == 404) {
                                    hideProgress();
                                    AppUtility.showToastMessage(ChatRoomsListActivity.this, "Failed to delete " + chatRoom.getName());
                                }
                            }

                            @Override
                            public void onError(Object errorMessage) {
                                hideProgress();
                                AppUtility.showToastMessage(ChatRoomsListActivity.this, "Failed to delete " + chatRoom.getName());
                            }
                        });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Finds the room by case-insensitive id, removes it from mRoomList and rebinds the adapter.
     * Any exception is logged and the list is left as it was.
     */
    private void deleteRoom(String roomId) {
        int roomToDelete = -1;
        try {
            for (ChatRoom room : mRoomList) {
                if (room.getRoomId().equalsIgnoreCase(roomId)) {
                    roomToDelete = mRoomList.indexOf(room);
                    break;
                }
            }
            mRoomList.remove(roomToDelete);
            refreshAdapter();
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Pushes the current mRoomList into the adapter and redraws. Nothing happens when no adapter
     * exists.
     */
    private void refreshAdapter() {
        try {
            if (mChatRoomsListAdapter != null) {
                mChatRoomsListAdapter.updataDataSet(mRoomList);
                mChatRoomsListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Stores the room first, because the picker result arrives later in onActivityResult under
     * request 999. The pending-member JSON and the current members' users are passed to the
     * contacts screen so it knows who is already in the room. Without a network connection, only
     * an alert is shown.
     */
    private void invite(final ChatRoom chatRoom) {
        mChatRoomForInvite = chatRoom;
        if (AppUtility.isNetworkAvailable(context)) {
            showProgress();
            ChatRoom.pendingMembersForRoom(context, chatRoom.getRoomId(), new OnCompletionListener() {
                @Override
                public void onSuccess(Object dataModel) {
                    final Intent intent = new Intent(ChatRoomsListActivity.this, ContactsActivity.class);
                    JSONArray pendingMemberlist = (JSONArray) dataModel;
                    if (pendingMemberlist != null)
                        intent.putExtra("existing pending members name", pendingMemberlist.toString());
                    List<RoomMember> roomMembers = chatRoom.getMembers();
                    ArrayList<User> list = new ArrayList<User>();
                    for (int i = 0; i < roomMembers.size(); i++) {
                        list.add(roomMembers.get(i).getRoomUser());
                    }
                    intent.putExtra("mode", 1);
                    intent.putExtra("existing room members names", list);
                    intent.putExtra("groupinfomembers", true);
                    hideProgress();
                    startActivityForResult(intent, 999);
                }

                @Override
                public void onError(Object errorMessage) {
                    hideProgress();
                    AppUtility.showToastMessage(ChatRoomsListActivity.this,
                            getString(R.string.couldnt_fetch_details));
                }
            });
        } else {
            AppUtility.showAlert(context, context.getString(R.string.network_failed_title), context.getString(R.string.network_connectivity_error_msg));
        }
    }

    /**
     * Member ids are sent as an empty array, and the contacts are turned into phone and email
     * arrays. Both the success and error paths clear mChatRoomForInvite. The toast count comes
     * from mAddedMember, for example 1 gives "1 member Added to …" and 3 gives "3 members Added to
     * …".
     */
    private void invitePeople(final ArrayList<Contact> participants) {
        showProgress();
        String[] memberids = new String[0];
        String[] memberPhones = ContactUtils.prepareMemberPhone(participants);
        String[] memberEmails = ContactUtils.prepareMemberEmail(participants);
        mChatRoomForInvite.addContacts(this, memberids, memberEmails, memberPhones,
                new OnCompletionListener() {
                    @Override
                    public void onSuccess(final Object dataModel) {
                        hideProgress();
                        DebugUtility.debugLog("invite contacts: " + dataModel);
                        ChatRoom chatRoom = (ChatRoom) dataModel;
                        chatRoom.getMembers(); // force loading members
                        mChatRoomForInvite.resetMembers();
                        if (mAddedMember.size() == 1)
                            AppUtility.showToastMessage(ChatRoomsListActivity.this, mAddedMember.size() + " member Added to " + mChatRoomForInvite.getName());
                        else
                            AppUtility.showToastMessage(ChatRoomsListActivity.this, mAddedMember.size() + " members Added to " + mChatRoomForInvite.getName());
                        mChatRoomForInvite = null;
                    }

                    @Override
                    public void onError(final Object errorMessage) {
                        hideProgress();
                        DebugUtility.debugLog("invite contacts: " + errorMessage);
                        mChatRoomForInvite = null;
                        AppUtility.showToastMessage(ChatRoomsListActivity.this, "Couldn't add");
                    }
                });
    }

    /**
     * Acts only when the no-result text is showing, meaning the current search matched nothing. In
     * that case an incoming list event hides the text and closes the search so the updated list is
     * visible.
     */
    private void collapseSearchViewOnEvent() {
        try {
            if (mSearchNoResult != null && mSearchNoResult.getVisibility() == View.VISIBLE) {
                mSearchNoResult.setVisibility(View.GONE);
                if (mSearchItem != null && mSearchItem.isActionViewExpanded()) {
                    mSearchItem.collapseActionView();
                }
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Reports the number of rooms currently in mRoomList together with the user's email and
     * organization.
     */
    private void sendHomeScreenVisitedEvent() {
        JSONObject json = new JSONObject();
        try {
            json.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            json.put("Org", CurrentUserInfo.currentUserOrganization(this.context));
            json.put("Number of Items", mRoomList.size());
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        AnalyticsTrackingHelper.TrackEvent(this, "Home screen visited", json, false);
    }

    private void sendHomeScreenSearchEvent(String textInput, int filtered) {
        // Empty queries, such as after clearing the search box, are not reported.
        if (!textInput.equalsIgnoreCase("")) {
            JSONObject json = new JSONObject();
            try {
                json.put("email", CurrentUserInfo.currentUserEmailAddress(this));
                json.put("Org", CurrentUserInfo.currentUserOrganization(this.context));
                json.put("Number of Items", filtered);
                json.put("TextInput", textInput);
            } catch (JSONException e) {
                DebugUtility.printStackTrace(e);
            }
            AnalyticsTrackingHelper.TrackEvent(this, "Home screen- Search", json, false);
        }
    }

    private void sendClientInformation() {
        try {
            new JSONObject();
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }


    /**
     * Opens the lock setup screen only when the user's settings ask for a lock screen and no
     * passcode is set yet. The "type" extra is therefore always 0 in this branch.
     */
    private void setPassLock() {
        if (CurrentUserInfo.currentUserInfo(this).showAppLockScreen()) {
            boolean enabled = LockManager.getInstance().getAppLock().isPasscodeSet();
            if (!enabled) {
                Intent intentLock = new Intent(this, AppLockActivity.class);
                intentLock.putExtra("type", enabled ? 1 : 0);
                startActivity(intentLock);
            }
        }
    }

    /**
     * Registers the device only when a stored "gcm_reg_key" exists and the saved device token is
     * empty, not yet sent, or different from that key. A null sent flag counts as not sent.
     */
    private void registerForNotification() {
        final String gsmRegistrationId = AppConstants
                .getAppConstantString(this, "gcm_reg_key");
        if (!TextUtils.isEmpty(gsmRegistrationId)) {
            String deviceToken = CurrentUserInfo.currentUserInfo(this).getDeviceToken();
            boolean deviceTokenSent = CurrentUserInfo.currentUserInfo(this).getDeviceTokenSent() != null ? CurrentUserInfo.currentUserInfo(this).getDeviceTokenSent() : false;
            if (!TextUtils.isEmpty(deviceToken) && deviceTokenSent && deviceToken.equals(gsmRegistrationId)) {
                DebugUtility.debugLog("xxxxx-already registerd");
            } else {
                final PushRegistration pushRegistration = new PushRegistration(this.context.getApplicationContext(), gsmRegistrationId);
                pushRegistration.registerDevice(null);
            }
        }
    }

    /**
     * Lets the adapter's filter report back how many rooms matched the current query.
     */
    public interface OnFilterListener {
        public void onFilter(int filtered);
    }
}

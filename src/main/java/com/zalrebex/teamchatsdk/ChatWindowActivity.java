/*
 * Shows one chat room as a scrolling message list with a text box, an attach menu and banners for
 * room states that block posting, and keeps that list in step with local broadcast events. The
 * room id comes from the launching intent. loadRoom reads the newest page of messages, inserts
 * synthetic date rows and an unread-count row, and hands a non-empty list to a
 * MessageHeightCalculationManager. That manager calls back onInitialSetupDone to build the
 * adapter, onSetupDone after an older page, and onNewMessage for each added or changed message,
 * which is routed into refreshList or updateOnMessageStatusChange on the UI thread. The handlers
 * share mMessages, whose indexes sit one below the ListView positions while the load-more header
 * exists, that is while mMessageHandler.hasMoreMessages is true; scrolling starts per-row timers
 * that mark unread messages read after 1.5 seconds on screen.
 */
package com.zalrebex.teamchatsdk;

import static com.zalrebex.teamchatsdk.dao.Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.adapter.ChatWindowMessagesAdapter;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.Message.MessageType;
import com.zalrebex.teamchatsdk.dao.Message.TCMessageAcknowledgementStatus;
import com.zalrebex.teamchatsdk.dao.Message.TextMessageState;
import com.zalrebex.teamchatsdk.dao.MessageHeightCalculationManager;
import com.zalrebex.teamchatsdk.dao.MessageNonDB;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo.PendingMessageState;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo.PendingMessageType;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.sdk.TeamchatInfo;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.TeamchatLocationManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.SmartMessageWebViewClient;
import garvevia.TeamchatTextView;

/**
 * Implements the height manager's listener, so measured messages come back through
 * onInitialSetupDone, onSetupDone and onNewMessage; onClick dispatches on the view id of the send,
 * attach and template buttons.
 */
public class ChatWindowActivity extends PrivateBaseActivity implements OnClickListener, MessageHeightCalculationManager.OnMessageHeightCalculatorListener {

    /**
     * Room shown by this window, looked up from mRoomId; stays null when the intent carries no
     * room id, and refreshRoom may reload it once the room's details arrive.
     */
    private ChatRoom mChatRoom;
    /**
     * Rows backing the list: stored messages plus MessageNonDB rows of type Date and
     * UnreadMessageCount. Index i here is ListView position i + 1 while the load-more header is
     * shown, and position i otherwise.
     */
    private ArrayList<Message> mMessages;
    /**
     * Last page returned by messagesBeforeTime. Its hasMoreMessages flag decides the one-row
     * header offset used in every position calculation, and its loadMoreFromTime is the starting
     * time for the next older page.
     */
    private ChatRoom.MessageHandler mMessageHandler;
    private ListView mList;
    private PopupMenu mPopupMenu;
    private ChatWindowMessagesAdapter mChatWindowMessagesAdapter;
    private String mRoomId;
    private long mCurrentUserId;
    /**
     * Unread messages counted when the room loaded; it sets the text of the unread-count row and
     * decides whether the first scroll targets that row.
     */
    private long mUnreadCount;
    /**
     * Index in mMessages of the inserted unread-count row, or -1 when none was inserted or after
     * the first scroll away from the bottom has marked it stale.
     */
    private int mNewUpdateMessageIndex = -1;

    private EditText mMessageText;
    private ImageView mMessageAttach, mMessageSend;
    private TextView mUpdateOverlay;
    private ImageView mUpArrow, mDownArrow;
    private View mLoadMoreLayout;
    /**
     * True while the arrow strip is on screen or sliding in; it keeps showArrowLayout from
     * restarting the slide-in each time a touch scroll begins.
     */
    private boolean mIsArrowLayoutVisible;

    private MessageHeightCalculationManager mMessageHeightCalculationManager;

    private CheckBox mCheckBox;
    private LinearLayout mMessageEditArea;
    private TextView mAdminOnlyText, mClosedGroupText;
    /**
     * Visible range from the previous onScroll call, in ListView positions with the header
     * counted; markAsReadOnScroll diffs the new range against these to find rows that entered or
     * left the screen.
     */
    private int mOldFirstVisibleItem = 0;
    private int mOldLastVisibleItem = 0;
    /**
     * Read timers keyed by mMessages index; startTimer cancels the earlier timer for an index
     * before storing a new one, so at most one live timer exists per index.
     */
    private final SparseArray<Timer> mTimerList = new SparseArray<Timer>();
    private PopupWindow mPopUp;
    /**
     * Created with the activity, so it posts to the UI thread; here it carries only the delayed
     * arrow-hide runnable.
     */
    private final Handler mHandler = new Handler();
    /**
     * Hides the arrow strip: slides it right by its own width over 500 ms, then marks it gone.
     * hideArrowLayout posts it with a 3 second delay and showArrowLayout removes pending posts, so
     * a new touch scroll within that window keeps the arrows.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mArrowLayout, "translationX", 0, mArrowLayout.getWidth());
            objectAnimator.setDuration(500);

            objectAnimator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag only after the slide-out ends lets the next
                    // showArrowLayout run its slide-in from the hidden position.
                    mIsArrowLayoutVisible = false;
                    mArrowLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });

            objectAnimator.start();
        }
    };

    /**
     * Receives the app's local broadcast events and dispatches on the event_type extra, compared
     * case-insensitively; event types not listed fall through and are ignored.
     */
    private final EventNotification.EventReceiver mEventReceiver = new EventNotification.EventReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("event_type");
            if (eventType.equalsIgnoreCase("ChatRoomMessageAddedNotification")) {
                // Added and updated messages both go through the height manager first and reach
                // the list later through onNewMessage.
                handleMessageAdd(intent);
            } else if (eventType.equalsIgnoreCase("ChatRoomMessageUpdatedNotification")) {
                handleMessageUpdate(intent);
            } else if (eventType.equalsIgnoreCase("ChatRoomKickedNotification")) {
                // Being removed from the room and the room being closed are handled alike: the
                // room is re-read and the editing controls recomputed.
                handleRoomStateChange(intent);
            } else if (eventType.equalsIgnoreCase("ChatRoomClosedNotification")) {
                handleRoomStateChange(intent);
            } else if (eventType.equalsIgnoreCase("ChatRoomUpdatedNotification")) {
                chatRoomUpdated(intent);
            } else if (eventType.equalsIgnoreCase("ChatRoomPostingMessageStateChangedNotification")) {
                // Only a message id arrives here; the message is re-read and flagged so
                // onNewMessage treats it as a status change.
                postingMessageStateChanged(intent);
            } else if (eventType.equalsIgnoreCase("RetryPendingMessageNotification")) {
                updateTextCellOnRetryOrDeleteForMessage(intent);
            } else if (eventType.equalsIgnoreCase("DiscardPendingMessageNotification")) {
                discardPendingMessage(intent);
            } else if (eventType.equalsIgnoreCase("TCChatRoomMessageReadRecieptAcknowledgedNotification")) {
                updateMessageReadReciptState(intent);
            }
        }
    };

    private RelativeLayout mArrowLayout;

    /**
     * Room conditions that restrict posting, computed by updateViewForChatRoomStatusAnimated.
     */
    private enum ChatWindowState {
        Default, Kicked, AdminOnly, Closed
    }

    /**
     * Last state computed by updateViewForChatRoomStatusAnimated.
     */
    private ChatWindowState chatWindowState;

    /**
     * Builds the screen in a fixed order: layout and SDK icons first, then view lookups, the
     * height manager that loadRoom needs, the room and its messages, the editor and the attach
     * menu. setUpMessageEditor runs before initializePopUpMenu because the popup anchors on
     * mMessageAttach, which the editor setup assigns. The event receiver is registered last and
     * removed in onDestroy.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.echat_screen_chat_message);

        // Swaps the attach and template icons for SDK-supplied ones; it needs the layout added
        // just above.
        setupViewsForSDK();

        setHomeButtonEnable(false);
        attachKeyboardListeners();

        mMessageEditArea = (LinearLayout) findViewById(R.id.echat_screen_chat_message_edit_area);
        mAdminOnlyText = (TextView) findViewById(R.id.admin_only_text);
        mClosedGroupText = (TextView) findViewById(R.id.closed_group_text);
        mUpdateOverlay = (TextView) findViewById(R.id.update_overlay);
        mArrowLayout = (RelativeLayout) findViewById(R.id.arrow_layout);
        mUpArrow = (ImageView) findViewById(R.id.up_arrow);
        mDownArrow = (ImageView) findViewById(R.id.down_arrow);

        // Used by the adapter and to show the current user as the you string in replied-by labels.
        mCurrentUserId = CurrentUserInfo.currentUserID(this);

        // Measures message rows inside the hidden height_calculation_layout and reports back
        // through this activity's listener callbacks, so it has to exist before loadRoom runs.
        mMessageHeightCalculationManager = new MessageHeightCalculationManager(this, (ViewGroup) findViewById(R.id.height_calculation_layout), this);

        final Intent intent = getIntent();

        if (intent != null && intent.hasExtra("intent_room_id")) {
            mRoomId = intent.getStringExtra("intent_room_id");
            // Records the open room in the app constants under active_room_id.
            AppConstants.saveAppConstant(this, "active_room_id", mRoomId);

            // The progress indicator stays up until loadRoom finds no messages or
            // onInitialSetupDone builds the list.
            showProgress();
            loadRoom();
            // Reads mChatRoom, so it runs after loadRoom has looked the room up.
            sendConversationScreenVisitEvent();
        }

        setUpMessageEditor();

        initializePopUpMenu();

        // Events arrive from here until onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, new IntentFilter(EventNotification.getIntentEventName(this)));
        // Fetches the room's details only when the stored room has no name; see refreshRoom.
        refreshRoom();
    }

    /**
     * Hides the keyboard and re-applies the title each time the window comes back, so a display
     * name changed while another screen was open shows up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtility.hideSoftKeyboard(this);
        if (mChatRoom != null && mChatRoom.displayName(this) != null) {
            setTitle(mChatRoom.displayName(this));
        }
    }

    /**
     * Counts the unread messages into mUnreadCount and returns it.
     */
    private long getUnreadMessagesCount() {

        // Reset first so repeated calls don't add up; loadRoom calls this before any Date or count
        // rows are inserted, so only stored messages are counted.
        mUnreadCount = 0;
        for (Message message : mMessages) {
            if (message.isUnread()) {
                mUnreadCount++;
            }
        }
        return mUnreadCount;
    }

    /**
     * Runs only when a room is loaded but its name is empty. On success loadRoom runs again, which
     * looks the room up by mRoomId and rebuilds the message list and title; on error nothing
     * changes and the current room stays.
     */
    private void refreshRoom() {

        if (mChatRoom != null && TextUtils.isEmpty(mChatRoom.getName())) {
            mChatRoom.refreshRoomInfoWithCompletionHandler(this, new OnCompletionListener() {

                @Override
                public void onError(Object errorObject) {
                    return;
                }

                @Override
                public void onSuccess(Object dataModel) {
                    try {
                        ChatRoom room = (ChatRoom) dataModel;
                        if (room != null) {
                            mChatRoom = room;
                            loadRoom();
                        }
                    } catch (Exception ex) {
                        // A payload of the wrong type or a failure during the reload is logged and
                        // not passed on.
                        DebugUtility.printStackTrace(ex);
                    }

                }
            });
        }
    }

    /**
     * Reads the room and its newest page of messages, decorates the page with synthetic rows and
     * sends it on for measuring, then hides the editing area when the room doesn't allow posting.
     * Does nothing when no room exists for mRoomId.
     */
    private void loadRoom() {

        mChatRoom = ChatRoom.chatRoomWithID(this, mRoomId);

        if (mChatRoom != null) {

            if (mChatRoom.displayName(this) != null) {
                setTitle(mChatRoom.displayName(this));
            }

            mMessages = new ArrayList<Message>();
            // The first page is requested with a time of 0; loadMore later passes loadMoreFromTime
            // for older pages. The handler's array is added into a new list, so the synthetic rows
            // inserted below don't go into the handler's array.
            mMessageHandler = mChatRoom.messagesBeforeTime(this, 0);
            mMessages.addAll(mMessageHandler.messageArray);
            // Counted before any synthetic row exists, so date and count rows never add to the
            // unread total.
            mUnreadCount = getUnreadMessagesCount();

            // Date rows go in before the unread-count row so that the count row's search can step
            // over them.
            insertDateMessageToMessageArray(mMessages);
            // The unread-count row needs at least one row and one unread message; with
            // mUnreadCount of 0 no row is added and mNewUpdateMessageIndex is left unchanged.
            if (mMessages.size() > 0 && mUnreadCount > 0) {
                insertUnreadMessageCountToMessagesArray(mMessages);
            }

            DebugUtility.debugLog("chat room id " + mChatRoom.getRoomId());
            if (mMessages != null && mMessages.size() > 0) {
                DebugUtility.debugLog("chat message count " + mMessages.size());
                // A page with rows goes to the manager, which measures it before the UI is built;
                // an empty page builds the UI here and hides the progress indicator at once.
                // loadMore passes true for older pages, this first page passes false.
                mMessageHeightCalculationManager.updateMessageHeight(mMessages, false);
            } else {
                hideProgress();
                initializeUI();
            }

            // Posting is hidden for non-admins of an admin-only room, for a closed room and for a
            // user removed from the room; only the first two show a banner.
            if (mChatRoom.getAdminOnly() && !mChatRoom.isCurrentUserAdmin(this)) {
                mMessageEditArea.setVisibility(View.GONE);
                mAdminOnlyText.setVisibility(View.VISIBLE);
            }

            if (mChatRoom.isClosed()) {
                mMessageEditArea.setVisibility(View.GONE);
                mClosedGroupText.setVisibility(View.VISIBLE);
            }

            if (mChatRoom.isKicked()) {
                mMessageEditArea.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Builds the list once messages are ready: title, load-more header, adapter over mMessages,
     * the first scroll position, and the scroll listener that drives the arrows, the unread-count
     * row and the read timers. Does nothing when no room is loaded.
     */
    private void initializeUI() {

        if (mChatRoom != null) {
            if (!TextUtils.isEmpty(mChatRoom.displayName(this))) {
                setTitle(mChatRoom.displayName(this));
            }

            DebugUtility.debugLog("Room name is ...." + mChatRoom.displayName(this));
            mList = (ListView) findViewById(R.id.chat_message_list);
            DebugUtility.debugLog("Before calling addLoadMoreListHeader method");

            // The header goes in before setAdapter, since older Android ListView versions refuse
            // headers added after an adapter is set; it is added only while older pages exist.
            addLoadMoreListHeader();

            mChatWindowMessagesAdapter = new ChatWindowMessagesAdapter(this, mMessages, mRoomId, mCurrentUserId);
            mList.setAdapter(mChatWindowMessagesAdapter);
            if (mMessages.size() > 0) {
                // First position: the unread-count row when there are unread messages, otherwise
                // the last row, each shifted by one for the header. Example: 30 rows with the
                // header present and nothing unread gives position 30.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnreadCount > 0) {
                            mList.setSelection(returnPositionAfterCheckingHasMoreMessages(mNewUpdateMessageIndex));
                        } else {
                            mList.setSelection(returnPositionAfterCheckingHasMoreMessages(mMessages.size() - 1));
                        }
                    }
                });
            }


            mList.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // The last row counts as fully on screen when the last visible position is the
                    // list's final position and that child's bottom lies within the list height.
                    int lastVisiblePosition = mList.getLastVisiblePosition();
                    int lastIndex = mList.getCount() - 1;
                    View lastChildView = mList.getChildAt(lastVisiblePosition - mList.getFirstVisiblePosition());
                    int listHeight = mList.getHeight();

                    // At the bottom the arrows are scheduled to hide; elsewhere a touch scroll
                    // shows them and settling to idle schedules their hiding 3 seconds later.
                    if (lastVisiblePosition == lastIndex && lastChildView != null && lastChildView.getBottom() <= listHeight) {
                        hideArrowLayout();
                    } else {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            hideArrowLayout();
                        } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                            showArrowLayout();
                        }

                        // Runs only while the last row is not fully visible, so scrolling that
                        // stays at the bottom leaves the unread-count row as it is.
                        if (mNewUpdateMessageIndex > 0 && mNewUpdateMessageIndex < mMessages.size()) {
                            //to mark this message as stale so that in next scroll does not hit this stale status.
                            mMessages.get(mNewUpdateMessageIndex).setStale(true);
                            mNewUpdateMessageIndex = -1;
                        }

                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // lastIndex is the ListView position of the final row: the last mMessages
                    // index plus one when the header is present. The top shows only the down
                    // arrow, the bottom shows only the up arrow and closes the new-updates
                    // overlay, and anywhere between shows both.
                    int lastIndex = mMessages.size() - 1;
                    if (mMessageHandler.hasMoreMessages) {
                        lastIndex++;
                    }

                    if (mList.getFirstVisiblePosition() == 0) {
                        mUpArrow.setVisibility(View.GONE);
                        mDownArrow.setVisibility(View.VISIBLE);
                    } else if (mList.getLastVisiblePosition() == lastIndex) {
                        mUpArrow.setVisibility(View.VISIBLE);
                        mDownArrow.setVisibility(View.GONE);
                        closeUpdatesOverlay();
                    } else {
                        mUpArrow.setVisibility(View.VISIBLE);
                        mDownArrow.setVisibility(View.VISIBLE);
                    }
                    // Every scroll callback, the first one after layout included, feeds the
                    // visible range into the read-timer bookkeeping.
                    markAsReadOnScroll(firstVisibleItem, visibleItemCount);
                }
            });
        }
    }

    /**
     * Converts an mMessages index to a ListView position by adding one for the load-more header.
     * Example: index 4 becomes 5 with the header and stays 4 without it; an indexOf miss of -1
     * becomes 0, the header's position.
     */
    private int returnPositionAfterCheckingHasMoreMessages(int lastIndex) {

        if (mMessageHandler.hasMoreMessages) {
            lastIndex++;
        }
        return lastIndex;
    }

    /**
     * Send posts the trimmed text only when the field is non-empty; attach opens the popup menu;
     * the template button opens the forms list.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.select_template) {
            startFormsListActivity();
        } else if (viewId == R.id.chat_message_attach) {
            if (mPopupMenu != null) {
                mPopupMenu.show();
            }
        } else if (viewId == R.id.chat_message_send) {
            if (!TextUtils.isEmpty(mMessageText.getText())) {
                String messageText = mMessageText.getText().toString();
                postMessageText(messageText.trim());
            }
        }
    }

    private void noNetworkAlert() {

        AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
    }

    /**
     * Opens the forms list for this room with request code 2 and hides the keyboard.
     */
    private void startFormsListActivity() {
        Intent intent = new Intent(this, ShowFormsListActivity.class);
        intent.putExtra("intent_room_id", mRoomId);
        startActivityForResult(intent, 2);
        AppUtility.hideSoftKeyboard(this);

    }

    /**
     * Handles results from the info screens (request 7), the search screen and the profile editor
     * (request 12). Results that end this conversation or start another are passed back with
     * setResult and the window finishes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 7 || requestCode == Constants.REQUEST_CODE_CHAT_SEARCH) {
            if (resultCode == Constants.RESULT_GROUP_ADMIN_DELETED) {
                Intent data = new Intent();
                data.putExtra("room_id", mRoomId);
                setResult(Constants.RESULT_GROUP_ADMIN_DELETED, data);
                finish();
            } else if (resultCode == Constants.RESULT_CODE_GROUP_INFO_CLEAR_MSGS) {

                // Clears the rows in place and sets hasMoreMessages to false, so the header offset
                // in every position calculation drops to zero together with the header's removal.
                mMessages.clear();
                if (mMessageHandler != null) {
                    mMessageHandler.hasMoreMessages = false;
                }
                if (mChatWindowMessagesAdapter != null) {
                    mChatWindowMessagesAdapter.notifyDataSetChanged();
                }
                removeLoadMoreListHeader();
            } else if (resultCode == Constants.RESULT_CODE_NEW_CONVERSATION || resultCode == Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION) {
                setResult(Constants.RESULT_CODE_NEW_CONVERSATION, intent);
                finish();
            }
        } else if (requestCode == 11 || requestCode == Constants.REQUEST_CODE_CHAT_SEARCH) {
            if (resultCode == Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION) {
                setResult(Constants.RESULT_CODE_NEW_CONVERSATION, intent);
                finish();
            }
        } else if (resultCode == Constants.RESULT_CODE_EDIT_PROFILE_FROM_CHATWINDOW) {

            // A profile edit that returns an imgUrl extra makes the adapter run resetMe and redraw
            // every row.
            if (requestCode == 12) {
                if (intent.hasExtra("imgUrl")) {
                    if (mChatWindowMessagesAdapter != null) {
                        mChatWindowMessagesAdapter.resetMe();
                        mChatWindowMessagesAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.navigation_chat_info, menu);
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Home closes the window, search opens the search screen, and info opens the one-to-one or
     * group info screen by the room's type string, both with request code 7 so onActivityResult
     * handles their outcome. Any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_search_chat_window) {
            final Intent searchIntent = new Intent(this, ChatWindowSearchActivity.class);
            startActivityForResult(searchIntent, Constants.REQUEST_CODE_CHAT_SEARCH);

        } else if (itemId == R.id.action_show_info) {
            DebugUtility.debugLog("room type:---" + mChatRoom.getType());
            // Type 1 rooms need a network connection before their info screen opens; type n rooms
            // open the group info screen without that check.
            if ("1".equals(mChatRoom.getType())) {
                if (AppUtility.isNetworkAvailable(context)) {
                    final Intent intent = new Intent(context, ChatInfoActivityOneToOne.class);
                    intent.putExtra("intent_room_id", mRoomId);
                    startActivityForResult(intent, 7);
                } else {
                    AppUtility.showAlert(context, getString(R.string.failed), getString(R.string.one_to_one_network));
                }

            } else if ("n".equals(mChatRoom.getType())) {

                final Intent intent = new Intent(context, GroupInfoActivity.class);
                intent.putExtra("intent_room_id", mRoomId);
                startActivityForResult(intent, 7);

            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Looks up the input, attach and send views and ties the send/attach toggle to every text
     * change.
     */
    private void setUpMessageEditor() {

        mMessageText = (EditText) findViewById(R.id.echat_screen_chat_message_input);
        mMessageAttach = (ImageView) findViewById(R.id.chat_message_attach);
        mMessageSend = (ImageView) findViewById(R.id.chat_message_send);

        mMessageText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setUpSendButtonStateForText(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Exactly one of attach and send is visible: attach for an empty field, send for any text,
     * even only spaces; postMessageText then rejects blank text with an alert.
     */
    private void setUpSendButtonStateForText(String text) {

        if (TextUtils.isEmpty(text) || text.length() <= 0) {
            mMessageAttach.setVisibility(View.VISIBLE);
            mMessageSend.setVisibility(View.GONE);
        } else {
            mMessageAttach.setVisibility(View.GONE);
            mMessageSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initialise the PopUp menu.
     */
    private void initializePopUpMenu() {

        // The popup is anchored on the attach icon, so mMessageAttach has to be assigned already.
        mPopupMenu = new PopupMenu(this, mMessageAttach);

        // Force the popup menu to show icons through its hidden helper.
        try {
            // Looks for the PopupMenu's private field named mPopup and calls
            // setForceShowIcon(true) on the helper it holds. If the field, the method or the call
            // fails, the exception is logged and the menu still opens, without forced icons.
            Field[] fields = mPopupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(mPopupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        // Items are inflated after the reflection step; the listener below handles the four media
        // items and location and returns true for every item.
        mPopupMenu.getMenuInflater().inflate(R.menu.attach_popup_menu, mPopupMenu.getMenu());

        mPopupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                final int itemId = item.getItemId();
                // The four media choices share one upload screen and pass the chosen item id as
                // menu_option along with the room id; FLAG_ACTIVITY_SINGLE_TOP reuses that screen
                // when it already sits on top.
                if (itemId == R.id.action_image || itemId == R.id.action_camera || itemId == R.id.action_share_contact || itemId == R.id.action_file) {
                    Intent intent = new Intent(context, RichMediaUploadActivity.class);
                    intent.putExtra("menu_option", item.getItemId());
                    intent.putExtra("room_id", mRoomId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);

                } else if (itemId == R.id.action_loc) {
                    // Sharing a location needs a network connection and enabled location settings;
                    // with settings off, a toast explains and the location manager's
                    // enableProvider is called instead.
                    if (AppUtility.isNetworkAvailable(context)) {
                        boolean isLocationSettingEnabled = TeamchatLocationManager.isLocationSettingsEnabled(context);
                        if (isLocationSettingEnabled) {
                            Intent intent = new Intent(context, LocationActivity.class);
                            intent.putExtra("intent_room_id", mRoomId);
                            intent.putExtra(Constants.LocationConstants.CALLER, 0);
                            startActivity(intent);
                        } else {
                            AppUtility.showToastMessage(context, getString(R.string.enable_smart_message_location_settings));
                            TeamchatLocationManager.enableProvider(context);
                        }
                    } else {
                        noNetworkAlert();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Clears the field before posting, which through the text watcher swaps send back to attach.
     * onClick passes text that is already trimmed, so whitespace-only input arrives empty, shows
     * the alert and puts the cursor at the start.
     */
    private void postMessageText(final String message) {

        DebugUtility.debugLog("posting message......");

        if (!TextUtils.isEmpty(message.trim())) {
            mMessageText.setText("");
            mChatRoom.postTextMessage(context, message);
        } else {
            AppUtility.showAlert(this, getString(R.string.failed), getString(R.string.enter_valid_message));
            mMessageText.setSelection(0);
        }

    }

    /**
     * Unregisters the receiver and cancels every read timer, so no mark-read task posts work after
     * the window is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventReceiver);
        cancelAllPreviousTimer();
    }

    /**
     * Merges one message from onNewMessage into the list. A non-stale row with the same id,
     * compared ignoring case, means an update: the current user's own update moves to the end;
     * someone else's either moves to the end or, when its row is on screen while the user reads
     * further up, leaves a stale copy in place and adds the live message at the end with the
     * new-updates overlay. No match means a new message, appended with a date row when its day
     * differs.
     */
    private synchronized void refreshList(final Message message) {
        boolean updated = false;
        int outdatedMsgIndex = -1;
        Message outdatedMsg = null;

        // Only the first non-stale match counts; stale copies left by earlier updates keep their
        // id and are skipped here.
        for (final Message msg : mMessages) {
            if (msg.getMessageId() != null && message.getMessageId() != null) {
                if (!msg.isStale() && msg.getMessageId().equalsIgnoreCase(message.getMessageId())) {
                    updated = true;
                    outdatedMsgIndex = mMessages.indexOf(msg);
                    outdatedMsg = msg;
                    break;
                }
            }
        }

        if (updated) {
            // The current user's own update: the old row and any later rows with the same id are
            // removed, date rows left empty are dropped, and the message is appended.
            if (message.isUpdatedByMe(this)) {
                if (outdatedMsgIndex != -1) {
                    mMessages.remove(outdatedMsg);
                    removeAllDuplicateMessageAfterIndex(mMessages, message, outdatedMsgIndex);
                    removeDateMessageOnMessageUpdate(mMessages, outdatedMsgIndex);
                    mMessages.add(message);

                    // index is the old row's ListView position; the view found there is redrawn in
                    // place only when the message was already the last row, otherwise the adapter
                    // redraws everything.
                    int index = outdatedMsgIndex;
                    if (mMessageHandler.hasMoreMessages) {
                        index++;
                    }
                    final View view = getViewByPosition(index);

                    //for last message
                    if (outdatedMsgIndex == mMessages.size() - 1 && view != null) {
                        DebugUtility.debugLog("Last message so get view and update");
                        updateView(view, message, true);
                        showLastReplied(view, message);
                    } else {
                        mChatWindowMessagesAdapter.notifyDataSetChanged();
                    }
                }

            } else {
                // Someone else's update: the branch taken depends on whether its old row is on
                // screen.
                int index = outdatedMsgIndex;
                if (mMessageHandler.hasMoreMessages) {
                    index++;
                }
                final View view = getViewByPosition(index);//could be null

                //in port
                if (view != null) {
                    DebugUtility.debugLog("in view port ");

                    int lastIndex = mMessages.size() - 1;
                    if (mMessageHandler.hasMoreMessages) {
                        lastIndex++;
                    }

                    // A last visible position of -1 means the list is not laid out yet and counts
                    // as being at the bottom. Example: 10 rows with the header, the row at index 3
                    // updated while positions 0 to 6 are visible: the view at position 4 exists
                    // and lastIndex is 10, so the stale-copy branch runs.
                    if (mList.getLastVisiblePosition() != -1 && mList.getLastVisiblePosition() != lastIndex) {
                        view.findViewById(R.id.stale_marker).setVisibility(View.VISIBLE);
                        // The copy is built from the new message, so the stale row in view shows
                        // the latest content; when the latest action has expired the row's web
                        // view is reloaded without changing its height, then the live message goes
                        // to the end and the overlay offers to jump there.
                        Message staleMessage = new Message(message);
                        mMessages.set(outdatedMsgIndex, staleMessage);
                        if (message.latestActionIsExpired()) {
                            updateView(view, message, false);
                        }
                        removeAllDuplicateMessageAfterIndex(mMessages, message, outdatedMsgIndex + 1);
                        mMessages.add(message);
                        staleMessage.setStale(true);
                        mChatWindowMessagesAdapter.notifyDataSetChanged();
                        showUpdatesOverlay();

                    } else {
                        // At the bottom the message simply moves to the end. If it already was the
                        // last row it is redrawn in place, otherwise the list refreshes and
                        // scrolls down; either way the new last row gets a read timer since it is
                        // the row in view.
                        mMessages.remove(outdatedMsg);
                        mMessages.add(message);

                        if (outdatedMsgIndex == mMessages.size() - 1) {
                            DebugUtility.debugLog("Last message got updated. so get view and update");
                            updateView(view, message, true);
                            showLastReplied(view, message);
                        } else {
                            updateList();
                        }
                        startTimer(mMessages.size() - 1);
                    }

                } else {//out of bounds
                    DebugUtility.debugLog("out view port ");

                    // Off screen: the message moves to the end and any date row left empty is
                    // removed; the overlay appears only when the user is not at the bottom.
                    mMessages.remove(outdatedMsg);
                    removeDateMessageOnMessageUpdate(mMessages, outdatedMsgIndex);
                    mMessages.add(message);

                    int lastIndex = mMessages.size() - 1;
                    if (mMessageHandler.hasMoreMessages) {
                        lastIndex++;
                    }
                    if (mList.getLastVisiblePosition() != -1 && mList.getLastVisiblePosition() != lastIndex) {

                        mChatWindowMessagesAdapter.notifyDataSetChanged();
                        showUpdatesOverlay();

                    } else {
                        updateList();
                    }
                }
            }
        } else {

            DebugUtility.debugLog("new message");
            // received & posted message
            if (message != null) {
                // Own messages always append and scroll to the bottom. For others, lastIndex is
                // taken before appending, so being at the bottom means the previous last row was
                // visible; only then does the list follow, otherwise the overlay appears.
                if (message.isSenderIsMe(this)) {
                    handleMessageInsertAtTheEnd(message);
                    updateList();
                } else {

                    int lastIndex = mMessages.size() - 1;
                    if (mMessageHandler.hasMoreMessages) {
                        lastIndex++;
                    }

                    handleMessageInsertAtTheEnd(message);
                    mChatWindowMessagesAdapter.notifyDataSetChanged();

                    if (mList.getLastVisiblePosition() != -1 && mList.getLastVisiblePosition() != lastIndex) {

                        showUpdatesOverlay();

                    } else {
                        updateList();
                    }
                }
            }
        }
        DebugUtility.debugLog("message handled ");
    }

    /**
     * Redraws a visible smart-message row in place without the adapter. The web view gets a fresh
     * client and reloads, blank first and then the message HTML or the error chatlet text, unless
     * the current user made the update and shouldReloadWebview says no. With setLayoutParameters,
     * an expired latest action with a known chatlet height fixes the web view to that height.
     */
    private void updateView(View view, Message message, boolean setLayoutParameters) {

        WebView smartMessageView = ((WebView) view.findViewById(R.id.smart_message));
        smartMessageView.setWebViewClient(new SmartMessageWebViewClient(context, message, message.getRoomId(), (ProgressBar) view.findViewById(R.id.progress)));
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);

        if (message.isUpdatedByMe(this) && !shouldReloadWebview(message)) {
            view.findViewById(R.id.progress).setVisibility(View.GONE);
        } else {
            smartMessageView.loadUrl("about:blank");
            if (!message.checkForErrorChatlet(this)) {
                smartMessageView.loadDataWithBaseURL(null, message.getHtmlText(), "text/html", "utf-8", null);
            } else {
                smartMessageView.loadDataWithBaseURL(null, getString(R.string.error_chatlet), "text/html", "utf-8", null);
            }
        }
        if (setLayoutParameters) {
            if (message.latestActionIsExpired() && message.getChatletHeight() != null) {
                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, message.getChatletHeight());
                smartMessageView.setLayoutParams(webViewParams);
            }
        }
        ((TextView) view.findViewById(R.id.sent_time)).setText(message.chatWindowTimeString());

        // Only smart messages show pending-post progress; the count appears only when the latest
        // pending item is a chatlet reply of either kind, and the icon spins while posting is in
        // progress.
        if (message.getType() == MessageType.Smart.ordinal()) {
            int yetToPostCount = message.pendingMessagesExcludingFailedMessageCount();
            if (yetToPostCount > 0) {
                View inProgressIcon = view.findViewById(R.id.in_progress);
                inProgressIcon.setVisibility(View.VISIBLE);
                TeamchatTextView count = (TeamchatTextView) view.findViewById(R.id.in_progress_count);
                if (message.latestPendingMessage().getType() == PendingMessageType.ChatletReply.ordinal() || message.latestPendingMessage().getType() == PendingMessageType.ChatletReplyWithMultipleRichMedia.ordinal()) {
                    count.setText(yetToPostCount + "");
                    count.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.progress_notifier_layout).setVisibility(View.VISIBLE);
                }
                if (message.postingInProgress()) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    inProgressIcon.startAnimation(animation);
                } else {
                    inProgressIcon.clearAnimation();
                }
            }
        }
    }

    /**
     * Maps a ListView position, header included, to its child view, which exists only for
     * positions on screen. Example: first visible 12, position 15 gives child 3; position 20 with
     * last visible 18 gives null, and so does a list that is not built yet.
     */
    private View getViewByPosition(final int pos) {

        DebugUtility.debugLog("position: " + pos);

        if (mList != null) {
            final int firstListItemPosition = mList.getFirstVisiblePosition();
            final int lastListItemPosition = mList.getLastVisiblePosition();
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return null;
            } else {
                final int childIndex = pos - firstListItemPosition;
                return mList.getChildAt(childIndex);
            }
        }
        return null;
    }

    /**
     * Removes every row from msgIndex to the end whose id equals the message's, ignoring case;
     * stepping index back after a removal re-checks the row that slid into that slot. Rows without
     * an id are kept.
     */
    private void removeAllDuplicateMessageAfterIndex(ArrayList<Message> messageslist, Message message, int msgIndex) {

        for (int index = msgIndex; index < messageslist.size(); index++) {
            Message msg = messageslist.get(index);
            if (msg.getMessageId() != null && message.getMessageId() != null) {
                if (msg.getMessageId().equalsIgnoreCase(message.getMessageId())) {
                    messageslist.remove(msg);
                    index--;
                }
            }
        }
    }

    /**
     * After a row was removed at msgIndex, drops date or unread-count rows left with nothing
     * beneath them: when the row now at msgIndex and the one before it are both such rows, the
     * earlier one goes and the check repeats one step up. Example: [Date A, m1, Date B, m2] with
     * m1 removed leaves Date B at 1 after Date A, so Date A is removed. At or past the end nothing
     * is removed.
     */
    private void removeDateMessageOnMessageUpdate(ArrayList<Message> messageslist, int msgIndex) {

        if (messageslist.size() > msgIndex) {
            Message message = messageslist.get(msgIndex);
            if (message != null && (message.isDate() || message.isUnreadMessageCount()) && msgIndex > 0) {
                Message previousMessage = messageslist.get(msgIndex - 1);
                if (previousMessage != null && (previousMessage.isDate() || previousMessage.isUnreadMessageCount())) {
                    messageslist.remove(previousMessage);
                    removeDateMessageOnMessageUpdate(messageslist, msgIndex - 1);
                }
            }
        }
    }

    /**
     * Manager callback for the first page: its measured list replaces mMessages before
     * initializeUI builds the adapter on it.
     */
    @Override
    public void onInitialSetupDone(ArrayList<Message> messages) {

        mMessages = messages;
        DebugUtility.debugLog("on initial set up done " + mMessages.size());
        initializeUI();
        hideProgress();
    }

    /**
     * Manager callback for each added or changed message, moved to the UI thread. The
     * state-updated flag set by postingMessageStateChanged is cleared before use, so the same
     * message passed later without the flag is merged by refreshList; failures are logged and the
     * message is dropped.
     */
    @Override
    public void onNewMessage(final Message msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (msg.isMessageStateUpdated()) {
                        msg.setMessageStateUpdated(false);
                        updateOnMessageStatusChange(msg);
                    } else {
                        refreshList(msg);
                    }
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            }
        });
    }

    /**
     * Inserts a date row before every message whose day differs from the one before it, plus one
     * at the top. Walking backwards means each insertion lands above pairs not yet checked, so
     * their indexes stay valid. Example: days [D1, D1, D2] become [Date D1, D1, D1, Date D2, D2].
     * Pairs with a null date get no row.
     */
    private void insertDateMessageToMessageArray(List<Message> newMessagesList) {

        if (newMessagesList != null && newMessagesList.size() > 0) {

            int size = newMessagesList.size();
            if (size > 1) {

                for (int index = size - 2; index >= 0; index--) {
                    Message message = newMessagesList.get(index);
                    Message messageNew = newMessagesList.get(index + 1);

                    if (message.getDate() != null && messageNew.getDate() != null) {
                        if (AppUtility.getNumberOfDaysDifferent(message.getDate(), messageNew.getDate()) > 0) {
                            insertDateMessageToMessagesArray(newMessagesList, index + 1, messageNew.getDate());
                        }
                    }
                }
            }

            insertDateMessageToMessagesArray(newMessagesList, 0, newMessagesList.get(0).getDate());
        }
    }

    /**
     * Appends a message and, when it starts a new day or is the only row, puts a date row just
     * before it.
     */
    private void handleMessageInsertAtTheEnd(Message messageNew) {
        mMessages.add(messageNew);
        if (shouldInsertDateCellBeforeMessage(messageNew, mMessages.size() - 1)) {
            insertDateMessageToMessagesArray(mMessages, mMessages.size() - 1, messageNew.getDate());
        }
    }

    /**
     * Compares against the row just before the appended message, which may be a date or count row
     * since those carry a date too. An index of 0, meaning the message is the only row, always
     * gets a date row.
     */
    private boolean shouldInsertDateCellBeforeMessage(Message messageNew, int index) {

        boolean shouldInsertDateCell;

        if (mMessages != null && mMessages.size() > 0 && index > 0) {

            long oldDate = mMessages.get(mMessages.size() - 2).getDate();
            long newDate = messageNew.getDate();

            if (AppUtility.getNumberOfDaysDifferent(oldDate, newDate) > 0) {
                shouldInsertDateCell = true;
            } else {
                shouldInsertDateCell = false;
            }

        } else {
            shouldInsertDateCell = true;
        }

        return shouldInsertDateCell;
    }

    /**
     * Builds a synthetic, non-stored row of type Date whose text is the formatted date and inserts
     * it at index, shifting later rows down.
     */
    private void insertDateMessageToMessagesArray(List<Message> newMessagesList, int index, long date) {

        Message message = new MessageNonDB();
        message.setDate(date);
        message.setText(AppUtility.formatDateFromMillis(date, context));
        message.setType((short) MessageType.Date.ordinal());

        newMessagesList.add(index, message);
    }

    /**
     * Places the unread-count row in front of the first unread message that follows a read one.
     * The scan starts at 1 because index 0 is the top date row; a date row in between is stepped
     * over, so the count row lands after that date. Example: [Date, m1 read, Date, m2 unread]
     * becomes [Date, m1, Date, Count, m2]. A list of one date row and one unread message gets the
     * count at 1; the scan stops after the first insertion.
     */
    private void insertUnreadMessageCountToMessagesArray(List<Message> newMessagesList) {


        for (int index = 1; index < newMessagesList.size(); index++) {
            if (index < newMessagesList.size() - 1) {
                Message oldMessage = newMessagesList.get(index);
                Message newMessage = newMessagesList.get(index + 1);

                if (newMessage.isDate()) {
                    newMessage = newMessagesList.get(++index + 1);
                }

                if (newMessage != null && newMessage.isUnread() && oldMessage != null && !oldMessage.isUnread()) {
                    addUnreadMessageCountToMessagesArray(newMessagesList, index + 1, newMessage.getDate());
                    break;
                }
            } else {
                if (index == 1) {//one message present
                    Message newMessage = newMessagesList.get(index);
                    if (newMessage != null && newMessage.isUnread()) {
                        addUnreadMessageCountToMessagesArray(newMessagesList, index, newMessage.getDate());
                    }
                }
            }
        }

    }

    /**
     * Builds the count row from mUnreadCount, using new_updates above one and new_update
     * otherwise, so 3 unread reads as 3 followed by the plural string; its index is kept in
     * mNewUpdateMessageIndex for the first scroll.
     */
    private void addUnreadMessageCountToMessagesArray(List<Message> newMessagesList, int index, long date) {

        Message message = new MessageNonDB();
        message.setDate(date);
        String newUpdateMessage;
        if (mUnreadCount > 1) {
            newUpdateMessage = mUnreadCount + " " + mResources.getString(R.string.new_updates);
        } else {
            newUpdateMessage = mUnreadCount + " " + mResources.getString(R.string.new_update);
        }
        message.setText(newUpdateMessage);
        message.setType((short) MessageType.UnreadMessageCount.ordinal());
        mNewUpdateMessageIndex = index;

        newMessagesList.add(index, message);
    }

    /**
     * Fetches the page older than loadMoreFromTime. The current first real message, at index 1
     * under the top date row, is added to the end of the new page so date rows are computed across
     * the boundary. Example: new page [m3 day1, m4 day2] plus m5 of day2 becomes [Date day1, m3,
     * Date day2, m4, m5]; onSetupDone then swaps the old top two rows for it.
     */
    private void loadMore() {
        if (mMessageHandler.hasMoreMessages) {
            mMessageHandler = mChatRoom.messagesBeforeTime(this, mMessageHandler.loadMoreFromTime);
            Message message = mMessages.get(1);
            mMessageHandler.messageArray.add(message);
            insertDateMessageToMessageArray(mMessageHandler.messageArray);
            // The manager measures a copy, and onSetupDone later splices
            // mMessageHandler.messageArray itself, which already holds the date rows.
            mMessageHeightCalculationManager.updateMessageHeight(new ArrayList<Message>(mMessageHandler.messageArray), true);

        }
        // mMessageHandler now describes the new page, so the header goes away as soon as no older
        // page remains and later position calculations drop the offset.
        if (!mMessageHandler.hasMoreMessages) {
            removeLoadMoreListHeader();
        }

    }

    /**
     * Adds the header at most once and only while older pages exist. Tapping its text swaps in a
     * progress bar and loads the next page; onSetupDone swaps the text back.
     */
    private void addLoadMoreListHeader() {

        if (mList != null && mMessageHandler != null && mMessageHandler.hasMoreMessages && mList.getHeaderViewsCount() == 0) {

            mLoadMoreLayout = LayoutInflater.from(this).inflate(R.layout.load_more_list_header, (ViewGroup) findViewById(R.id.load_more_root_view));
            mLoadMoreLayout.findViewById(R.id.load_more_text).setVisibility(View.VISIBLE);
            mLoadMoreLayout.findViewById(R.id.load_more_progress).setVisibility(View.GONE);
            mList.addHeaderView(mLoadMoreLayout);
            mLoadMoreLayout.findViewById(R.id.load_more_text).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoadMoreLayout.findViewById(R.id.load_more_text).setVisibility(View.GONE);
                    mLoadMoreLayout.findViewById(R.id.load_more_progress).setVisibility(View.VISIBLE);
                    loadMore();
                }
            });
        }
    }

    /**
     * Failures while removing the header are logged and ignored.
     */
    private void removeLoadMoreListHeader() {
        try {
            if (mList != null && mLoadMoreLayout != null) {
                mList.removeHeaderView(mLoadMoreLayout);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Click handler that redraws the rows, scrolls to the newest one (size minus one, or size with
     * the header) and closes the new-updates overlay.
     */
    public void newUpdates(View view) {
        mChatWindowMessagesAdapter.notifyDataSetChanged();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index;
                index = mMessages.size() - 1;
                if (mMessageHandler.hasMoreMessages) {
                    index = mMessages.size();
                }
                smoothlyScrollToPosition(index);
            }
        });
        closeUpdatesOverlay();
    }

    /**
     * Jumps to position 0, which is the load-more header when present.
     */
    public void onUpArrowClick(View v) {
        if (mList != null) {
            mList.setSelection(0);
        }
    }

    /**
     * Jumps to the last row: mMessages.size() - 1, or size() when the header shifts positions by
     * one.
     */
    public void onDownArrowClick(View v) {
        if (mList != null) {
            int index;
            index = mMessages.size() - 1;
            if (mMessageHandler.hasMoreMessages) {
                index = mMessages.size();
            }
            mList.setSelection(index);
        }

    }

    /**
     * Cancels any pending hide, makes the strip visible and slides it in from the right over 500
     * ms unless it is already showing.
     */
    private void showArrowLayout() {
        mHandler.removeCallbacks(mRunnable);
        mArrowLayout.setVisibility(View.VISIBLE);
        if (!mIsArrowLayoutVisible) {
            mIsArrowLayoutVisible = true;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mArrowLayout, "translationX", mArrowLayout.getWidth(), 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();
        }
    }

    /**
     * Schedules the slide-out 3 seconds later; a showArrowLayout before then cancels it.
     */
    private void hideArrowLayout() {
        mHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * Keyboard callback from the base class listeners attached in onCreate; moves the list to its
     * last row when there is one.
     */
    @Override
    protected void onShowKeyboard(final int holderHeight) {

        DebugUtility.debugLog("onShowKeyboard");

        if (mList != null && mMessages.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int index;
                    index = mMessages.size() - 1;
                    if (mMessageHandler.hasMoreMessages) {
                        index++;
                    }
                    mList.setSelection(index);
                }
            });
        }
    }

    /**
     * Diffs the visible ListView range against the previous one: positions leaving at the top or
     * bottom cancel their read timers, positions entering start them. Example: previous range 2 to
     * 8, new first 4 with 6 visible (last 9): positions 2 and 3 exit and 9 enters. The first call
     * starts from 0 to 0, so position 0 is not entered then; it holds the header or the top date
     * row, neither of which is timed.
     */
    private void markAsReadOnScroll(int firstVisibleItem, int visibleItemCount) {

        if (firstVisibleItem > mOldFirstVisibleItem) {
            for (int i = mOldFirstVisibleItem; i < firstVisibleItem; i++) {
                onExit(i);
            }
        }

        if (firstVisibleItem < mOldFirstVisibleItem) {
            for (int i = firstVisibleItem; i < mOldFirstVisibleItem; i++) {
                onEnter(i);
            }
        }

        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        if (lastVisibleItem < mOldLastVisibleItem) {
            for (int i = lastVisibleItem + 1; i <= mOldLastVisibleItem; i++) {
                onExit(i);
            }
        }

        if (lastVisibleItem > mOldLastVisibleItem) {
            for (int i = mOldLastVisibleItem + 1; i <= lastVisibleItem; i++) {
                onEnter(i);
            }
        }
        mOldFirstVisibleItem = firstVisibleItem;
        mOldLastVisibleItem = lastVisibleItem;
    }

    /**
     * Converts the position to an mMessages index and starts a read timer only for unread stored
     * messages; date and count rows, the header (index -1) and positions past the end are skipped.
     */
    private void onEnter(int position) {

        if (mMessageHandler.hasMoreMessages) {
            position -= 1;
        }
        if (position >= 0 && position < mMessages.size()) {
            Message message = mMessages.get(position);
            if (message != null && message.isUnread() && !message.isDate() && !message.isUnreadMessageCount()) {
                startTimer(position);
            }
        }
    }

    /**
     * Cancels the timer for this position's mMessages index; SparseArray.get gives null for an
     * index without a timer, and a cancelled timer stays stored until startTimer replaces it.
     */
    private void onExit(int position) {
        int i = position;
        if (mMessageHandler.hasMoreMessages) {
            i--;
        }
        Timer timer = mTimerList.get(i);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * After 1.5 s on screen the message is marked read on the UI thread. Each call cancels the
     * index's previous timer and makes a new one; a fired timer ends its own thread.
     */
    private void startTimer(final int position) {

        Timer previousTimer = mTimerList.get(position);
        if (previousTimer != null) {
            previousTimer.cancel();
        }
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Timer tasks run on a background thread, so the marking and its view work are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        markMessageAsRead(position);
                    }
                });
            }
        }, 1500);
        mTimerList.put(position, timer);
    }

    /**
     * Runs on the UI thread, posted by the read timer. The row is marked read only while its view
     * is still on screen. Stale copies are not written back with update().
     */
    private void markMessageAsRead(int position) {
        if (position < mMessages.size()) {
            final Message message = mMessages.get(position);

            if (message != null) {

                // Converts the index to a ListView position so the row's view can be found.
                int viewPosition = position;
                if (mMessageHandler.hasMoreMessages) {
                    viewPosition++;
                }

                final View view = getViewByPosition(viewPosition);

                if (view != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the Shown state, resets the room's unread count and reports the
                            // change for the state key before the save.
                            message.setState((short) Message.MessageState.Shown.ordinal());
                            mChatRoom.resetUnreadMessagesCount();
                            message.didChangeValueForKey("state");
                            if (!message.isStale()) {
                                message.update();
                            }
                            ImageView image = ((ImageView) view.findViewById(R.id.message_green_indicator));
                            // The read acknowledgement is sent only when the row's layout has the
                            // green unread indicator; hiding it and resetting the text colours
                            // show the row as read.
                            if (image != null) {
                                image.setVisibility(View.GONE);
                                message.markMessageWithAcknowledgementStatus(TCMessageAcknowledgementStatusRead, ChatWindowActivity.this);
                            }
                            TextView messageText = (TextView) view.findViewById(R.id.text_message);
                            if (messageText != null) {
                                messageText.setTextColor(mResources.getColor(R.color.chat_message_text_color));
                            }
                            TextView userActivityMessageText = (TextView) view.findViewById(R.id.user_activity_message);
                            if (userActivityMessageText != null) {
                                userActivityMessageText.setTextColor(mResources.getColor(R.color.chat_message_text_color));
                            }
                        }
                    });
                }


            }
        }
    }

    /**
     * Cancels every stored timer by walking the SparseArray by position and reading each key;
     * pending tasks of cancelled timers don't run.
     */
    private void cancelAllPreviousTimer() {
        for (int index = 0; index < mTimerList.size(); index++) {
            int key = mTimerList.keyAt(index);
            // get the object by the key.
            Timer timer = mTimerList.get(key);
            if (timer != null) {
                timer.cancel();
            }
        }
    }


    /**
     * Explains the stale marker unless the user earlier ticked don't-show-again, saved as
     * displayed_stale_indicator. The popup is built once: a message, the checkbox and an OK button
     * in a window 250 dp wide, that is 250 times density pixels, so 500 px at density 2. It is
     * focusable and closes on an outside touch; the checkbox is cleared each time it opens and OK
     * saves the preference only when ticked.
     */
    @SuppressLint("NewApi")
    public void staleIndicatorMessage(View v) {

        if (!AppConstants.getAppConstantBoolean(this, "displayed_stale_indicator")) {

            if (mPopUp == null) {
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.white_rounded_bg);

                TextView tv = new TextView(this);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextColor(Color.BLACK);
                tv.setText(getString(R.string.stale_indicator_message));

                mCheckBox = new CheckBox(this);
                mCheckBox.setText(getString(R.string.dont_show_me_again));

                Button btn = new Button(this);
                btn.setText(R.string.ok);
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (mCheckBox.isChecked()) {
                            AppConstants.saveAppConstant(ChatWindowActivity.this, "displayed_stale_indicator", true);
                        }
                        mPopUp.dismiss();
                    }
                });
                layout.addView(tv, params);
                layout.addView(mCheckBox, params);
                layout.addView(btn, params);

                float density = getResources().getDisplayMetrics().density;
                mPopUp = new PopupWindow(layout, (int) (250 * density), LayoutParams.WRAP_CONTENT, true);
                mPopUp.setOutsideTouchable(true);
                mPopUp.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }

            if (mPopUp != null && !mPopUp.isShowing()) {
                mCheckBox.setChecked(false);
                mPopUp.showAsDropDown(v);
            }
        }
    }

    /**
     * Redraws the rows and scrolls smoothly to the last position, size minus one or size with the
     * header; failures are logged.
     */
    private void updateList() {

        try {
            mChatWindowMessagesAdapter.notifyDataSetChanged();
            final int index;
            index = mMessages.size() - 1;
            if (mMessageHandler.hasMoreMessages) {
                smoothlyScrollToPosition(mMessages.size());
            } else {
                smoothlyScrollToPosition(index);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * getSelectedItemPosition is usually -1 in touch mode, so difference is roughly the distance
     * from the top. Beyond 5 rows the list jumps straight to the target, since
     * firstVisiblePosition plus difference equals toPosition, and the smooth scroll has little
     * left to travel. Example: selected -1 and target 20 give difference 21, setSelection(20),
     * then smoothScrollToPosition(20).
     */
    private void smoothlyScrollToPosition(int toPosition) {
        int firstVisiblePosition = mList.getSelectedItemPosition();
        int difference = toPosition - firstVisiblePosition;
        if (difference > 5) {
            mList.setSelection(firstVisiblePosition + difference);
        }
        mList.smoothScrollToPosition(toPosition);
    }

    private void showUpdatesOverlay() {
        mUpdateOverlay.setVisibility(View.VISIBLE);
    }

    private void closeUpdatesOverlay() {
        mUpdateOverlay.setVisibility(View.GONE);
    }

    /**
     * Sets the replied-by or commented-by label of a row redrawn in place, with the name in bold
     * and the current user shown as the you string; it is hidden when the adapter's rule hides it
     * or the sender has no profile name. It ends by jumping to the adapter's last row, shifted for
     * the header.
     */
    private void showLastReplied(View convertView, Message message) {
        TextView fromUserName = (TextView) convertView.findViewById(R.id.from_user_name);
        if (!ChatWindowMessagesAdapter.hideRepliedByText(message)) {
            final User fromUser = message.fromUser();
            if (fromUser != null) {
                if (!TextUtils.isEmpty(fromUser.getProfileName())) {
                    fromUserName.setVisibility(View.VISIBLE);
                    String text;
                    if (fromUser.getUserId() == mCurrentUserId) {
                        text = getString(R.string.you);
                    } else {
                        text = fromUser.getProfileName();
                    }
                    text = "<b>" + text + "</b>";
                    if (message.latestActionIsComment()) {
                        fromUserName.setText(Html.fromHtml(mResources.getString(R.string.commented_text, text)));
                    } else {
                        fromUserName.setText(Html.fromHtml(mResources.getString(R.string.replied_text, text)));
                    }
                } else {
                    fromUserName.setVisibility(View.GONE);
                }
            }
        } else {
            fromUserName.setVisibility(View.GONE);
        }
        mList.setSelection(returnPositionAfterCheckingHasMoreMessages(mChatWindowMessagesAdapter.getCount() - 1));
    }

    /**
     * Manager callback for an older page. The first two rows, the old top date row and the message
     * that loadMore copied onto the end of the page, are replaced by the page, which holds that
     * message again with the right date rows. Selecting page size minus one, plus one with the
     * header, brings that same message back into view at the top.
     */
    @Override
    public void onSetupDone(ArrayList<Message> messages) {

        try {
            mLoadMoreLayout.findViewById(R.id.load_more_text).setVisibility(View.VISIBLE);
            mLoadMoreLayout.findViewById(R.id.load_more_progress).setVisibility(View.GONE);

            mMessages.remove(0);
            mMessages.remove(0);
            mMessages.addAll(0, mMessageHandler.messageArray);

            mChatWindowMessagesAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        int index;
                        index = mMessageHandler.messageArray.size() - 1;

                        if (mMessageHandler.hasMoreMessages) {
                            index = mMessageHandler.messageArray.size();
                        }

                        mList.setSelection(index);
                    } catch (Exception ex) {
                        DebugUtility.printStackTrace(ex);
                    }
                }
            });

        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Sends the screen-visit analytics event with the user's email and organisation and the room's
     * message count, name, admin-only flag and the user's admin status; a JSON error skips the
     * event.
     */
    private void sendConversationScreenVisitEvent() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            properties.put("Number of Items", mChatRoom.getTotalMessages());
            properties.put("Group Name", mChatRoom.getName());
            properties.put("Adminonly group", mChatRoom.getAdminOnly() ? "Yes" : "No");
            properties.put("isAdmin", mChatRoom.isCurrentUserAdmin(this) ? "Yes" : "No");
            AnalyticsTrackingHelper.TrackEvent(ChatWindowActivity.this, "Conversation Screen Visited", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Added messages are measured by the height manager before they reach the list through
     * onNewMessage; payloads that are not messages are ignored.
     */
    private void handleMessageAdd(Intent notification) {
        Serializable eventData = notification.getSerializableExtra("event_data");
        if (eventData instanceof Message) {
            mMessageHeightCalculationManager.messageArrived((Message) eventData);
        }
    }

    /**
     * Updates take the same measuring path as additions; refreshList later tells them apart by
     * message id.
     */
    private void handleMessageUpdate(Intent notification) {
        Serializable eventData = notification.getSerializableExtra("event_data");
        if (eventData instanceof Message) {
            mMessageHeightCalculationManager.messageArrived((Message) eventData);
        }
    }

    /**
     * Re-reads the room and recomputes which editing controls the user sees.
     */
    private void handleRoomStateChange(Intent notification) {
        mChatRoom.refresh();
        updateViewForChatRoomStatusAnimated(true);
    }

    /**
     * Only events for this room, matched by the ChatRoomID key ignoring case, refresh the title
     * and editing controls.
     */
    private void chatRoomUpdated(Intent notification) {
        Bundle bundle = notification.getBundleExtra("event_user_info");
        String roomId = bundle.getString("ChatRoomID");
        if (roomId.equalsIgnoreCase(mChatRoom.getRoomId())) {
            setTitle(mChatRoom.displayName(this));
            updateViewForChatRoomStatusAnimated(true);
        }
    }

    /**
     * The payload is a message id; the stored message is re-read and flagged so onNewMessage sends
     * it to updateOnMessageStatusChange instead of refreshList. Ids without a stored message are
     * ignored.
     */
    private void postingMessageStateChanged(Intent notification) {
        Serializable eventData = notification.getSerializableExtra("event_data");
        Message message = Message.messageWithID(this, (String) eventData);
        if (message != null) {
            message.setMessageStateUpdated(true);
            mMessageHeightCalculationManager.messageArrived(message);
        }
    }

    /**
     * For a retried or deleted text message with a row after it in the list, a Normal state passes
     * to that next row. The message itself is then set to None whether or not it was found in the
     * list.
     */
    private void updateTextCellOnRetryOrDeleteForMessage(Intent notification) {
        PendingMessageInfo pendingMessageInfo = (PendingMessageInfo) notification.getSerializableExtra("event_data");
        Message updatedMessage = pendingMessageInfo.getMessage();
        if (updatedMessage.getType() == MessageType.Text.ordinal()) {
            int index = mMessages.indexOf(updatedMessage);

            if (index != -1 && (index + 1 < mMessages.size())) {
                Message nextTextMessage = mMessages.get(index + 1);
                if (updatedMessage.textMessageState() == TextMessageState.Normal) {
                    nextTextMessage.setTextMessageState(TextMessageState.Normal);
                }
            }
            updatedMessage.setTextMessageState(TextMessageState.None);
        }
    }

    /**
     * Discards a pending post. For anything but a chatlet reply the message leaves the window's
     * rows, the room's message and pending lists and the store; its index is read before removal
     * so setExtendedState can pass its Normal text state on. A chatlet reply keeps its message and
     * only drops its failed pending items. Either way the adapter redraws.
     */
    private void discardPendingMessage(Intent notification) {
        PendingMessageInfo pendingMessageInfo = (PendingMessageInfo) notification.getSerializableExtra("event_data");
        Message message = pendingMessageInfo.getMessage();
        if (pendingMessageInfo.getType() != PendingMessageType.ChatletReply.ordinal()) {
            setExtendedState(mMessages.indexOf(message));
            mMessages.remove(message);
            mChatRoom.getMessages().remove(message);
            mChatRoom.getPendingMessages().remove(pendingMessageInfo);
            Message.removeMessage(message);
        } else {
            message.removeAllFailedPendingMessages();
        }
        mChatWindowMessagesAdapter.notifyDataSetChanged();
    }

    /**
     * Computes the posting state; later checks win, so Closed beats Kicked, which beats AdminOnly.
     * Only Default shows the editing area again and hides both banners.
     */
    private void updateViewForChatRoomStatusAnimated(boolean animate) {

        ChatWindowState state = ChatWindowState.Default;
        if (mChatRoom.getAdminOnly() && !mChatRoom.isCurrentUserAdmin(this)) {
            state = ChatWindowState.AdminOnly;
        }
        if (mChatRoom.getStatus() == ChatRoom.ChatRoomState.Kicked.ordinal()) {
            state = ChatWindowState.Kicked;
        }
        if (mChatRoom.getStatus() == ChatRoom.ChatRoomState.Closed.ordinal()) {
            state = ChatWindowState.Closed;
        }

        chatWindowState = state;

        if (state == ChatWindowState.AdminOnly) {
            mMessageEditArea.setVisibility(View.GONE);
            mAdminOnlyText.setVisibility(View.VISIBLE);
        } else if (state == ChatWindowState.Closed) {
            mMessageEditArea.setVisibility(View.GONE);
            mClosedGroupText.setVisibility(View.VISIBLE);
        } else if (state == ChatWindowState.Kicked) {
            mMessageEditArea.setVisibility(View.GONE);
        } else {
            mMessageEditArea.setVisibility(View.VISIBLE);
            mAdminOnlyText.setVisibility(View.GONE);
            mClosedGroupText.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws a visible row after its posting state changed, working on the row's views directly:
     * sent time, in-progress and failed indicators for normal and extended layouts, rich-media
     * retry or waiting controls, the smart-message web view when shouldReloadWebview allows, and
     * the replied-by label. It ends with a smooth scroll to the row.
     */
    private void updateOnMessageStatusChange(Message message) {
        int messageIndex = returnPositionAfterCheckingHasMoreMessages(mMessages.indexOf(message));
        View view = getViewByPosition(messageIndex);
        ((TextView) view.findViewById(R.id.sent_time)).setText(message.chatWindowTimeString());

        if (!message.hasAtLeastOnePendingMessage()) {
            view.findViewById(R.id.in_progress_for_extended).setVisibility(View.GONE);
            view.findViewById(R.id.in_progress).setVisibility(View.GONE);
        }

        // A reload switches the row to the web view layout, hides the placeholder and rich-media
        // views and applies the stored chatlet height when one exists.
        if (shouldReloadWebview(message)) {
            WebView smartMessageView = ((WebView) view.findViewById(R.id.smart_message));
            smartMessageView.setWebViewClient(new SmartMessageWebViewClient(context, message, message.getRoomId(), (ProgressBar) view.findViewById(R.id.progress)));
            view.findViewById(R.id.progress).setVisibility(View.VISIBLE);

            smartMessageView.loadUrl("about:blank");
            if (!message.checkForErrorChatlet(this)) {
                smartMessageView.loadDataWithBaseURL(null, message.getHtmlText(), "text/html", "utf-8", null);
            } else {
                smartMessageView.loadDataWithBaseURL(null, getString(R.string.error_chatlet), "text/html", "utf-8", null);
            }
            view.findViewById(R.id.smart_message_holder_view).setVisibility(View.GONE);
            view.findViewById(R.id.richmedia_layout).setVisibility(View.GONE);
            view.findViewById(R.id.smart_message_layout).setVisibility(View.VISIBLE);
            if (message.getChatletHeight() != null) {
                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, message.getChatletHeight());
                smartMessageView.setLayoutParams(webViewParams);
            } else {
                Log.d("UI", "height:null");
            }
        }

        View inProgressForExtended = view.findViewById(R.id.in_progress_for_extended);
        View inProgressLayout = view.findViewById(R.id.progress_notifier_layout);
        View inProgressIcon = view.findViewById(R.id.in_progress);
        int yetToPostCount = message.pendingMessagesExcludingFailedMessageCount();
        // Extended rows have their own progress and failure views; this flag picks which set the
        // code below updates.
        boolean extended = message.textMessageState() == TextMessageState.Extended;
        if (yetToPostCount > 0) {
            if (extended) {
                inProgressForExtended.setVisibility(View.VISIBLE);
                if (message.postingInProgress()) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    inProgressForExtended.startAnimation(animation);
                } else {
                    inProgressForExtended.clearAnimation();
                }
            } else {
                inProgressLayout.setVisibility(View.VISIBLE);
                TeamchatTextView count = (TeamchatTextView) view.findViewById(R.id.in_progress_count);
                // The pending count shows when the latest pending item is of either chatlet-reply
                // type and is hidden for other types.
                if ((yetToPostCount > 0 && message.latestPendingMessage().getType() == PendingMessageType.ChatletReply.ordinal()) || message.latestPendingMessage().getType() == PendingMessageType.ChatletReplyWithMultipleRichMedia.ordinal()) {
                    count.setText(yetToPostCount + "");
                    count.setVisibility(View.VISIBLE);
                } else {
                    count.setVisibility(View.GONE);
                }
                if (message.postingInProgress()) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    inProgressIcon.startAnimation(animation);
                    // While a rich-media post is in progress its close, waiting and progress
                    // controls are hidden and only the spinning icon remains.
                    if (message.latestPendingMessage() != null && message.latestPendingMessage().getType() == PendingMessageType.RichMedia.ordinal()) {
                        view.findViewById(R.id.richmedia_close).setVisibility(View.GONE);
                        view.findViewById(R.id.richmedia_waiting).clearAnimation();
                        view.findViewById(R.id.richmedia_waiting).setVisibility(View.GONE);
                        view.findViewById(R.id.richmedia_progress).setVisibility(View.GONE);
                    }
                } else {
                    inProgressIcon.clearAnimation();
                }
            }
            // A stopped or failed rich-media post shows retry with progress reset to 0; one still
            // in Init shows the spinning waiting icon.
            if (message.hasAtLeastOnePendingMessage() && message.latestPendingMessage().getType() == PendingMessageType.RichMedia.ordinal()) {
                final PendingMessageInfo pendingMessageInfo = message.latestPendingMessage();
                if (pendingMessageInfo.getState() == PendingMessageInfo.PendingMessageState.UserForceStopped.ordinal()
                        || pendingMessageInfo.getState() == PendingMessageInfo.PendingMessageState.Failed.ordinal()) {

                    view.findViewById(R.id.richmedia_retry).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.richmedia_waiting).clearAnimation();
                    view.findViewById(R.id.richmedia_waiting).setVisibility(View.GONE);
                    view.findViewById(R.id.richmedia_close).setVisibility(View.GONE);
                    ((ProgressBar) view.findViewById(R.id.richmedia_progress)).setProgress(0);

                } else if (pendingMessageInfo.getState() == PendingMessageInfo.PendingMessageState.Init.ordinal()) {
                    view.findViewById(R.id.richmedia_retry).setVisibility(View.GONE);
                    view.findViewById(R.id.richmedia_waiting).setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    view.findViewById(R.id.richmedia_waiting).clearAnimation();
                    view.findViewById(R.id.richmedia_waiting).startAnimation(animation);
                }
            }
        } else {
            if (extended) {
                inProgressForExtended.clearAnimation();
                inProgressForExtended.setVisibility(View.GONE);
            } else {
                inProgressLayout.clearAnimation();
                inProgressLayout.setVisibility(View.GONE);
            }
        }
        View failedLayout = view.findViewById(R.id.failed_notifier_layout);
        TeamchatTextView failedCount = (TeamchatTextView) view.findViewById(R.id.failed_count);
        View failedForExtended = view.findViewById(R.id.failed_for_extended);
        // Failures: extended rows swap the spinner for the failed icon; normal rows show the
        // failed layout, with a count only for chatlet replies.
        if (message.hasFailedPendingMessage()) {
            if (extended) {
                failedForExtended.setVisibility(View.VISIBLE);
                inProgressForExtended.setVisibility(View.GONE);
            } else {
                failedLayout.setVisibility(View.VISIBLE);
                if (message.latestPendingMessage().getType() == PendingMessageType.ChatletReply.ordinal()) {
                    failedCount.setText(message.failedPendingMessageCount() + "");
                    failedCount.setVisibility(View.VISIBLE);
                } else {
                    failedCount.setVisibility(View.GONE);
                }
            }
        } else {
            failedForExtended.setVisibility(View.GONE);
            failedLayout.setVisibility(View.GONE);
        }
        if (!ChatWindowMessagesAdapter.hideRepliedByText(message)) {
            final User fromUser = message.fromUser();
            if (fromUser != null) {
                if (!TextUtils.isEmpty(fromUser.getProfileName())) {
                    view.findViewById(R.id.from_user_name).setVisibility(View.VISIBLE);
                    String text;
                    if (fromUser.getUserId() == mCurrentUserId) {
                        text = getString(R.string.you);
                    } else {
                        text = fromUser.getProfileName();
                    }
                    // Unlike showLastReplied, the name here is wrapped in a grey font tag rather
                    // than bold, and a comment is detected by the latest action string comment,
                    // ignoring case.
                    text = "<font color=\"#404040\">" + text + "</font>";
                    if (message.getLatestAction() != null && message.getLatestAction().equalsIgnoreCase("comment")) {
                        ((TeamchatTextView) view.findViewById(R.id.from_user_name)).setText(Html.fromHtml(mResources.getString(R.string.commented_text, text)));
                    } else {
                        ((TeamchatTextView) view.findViewById(R.id.from_user_name)).setText(Html.fromHtml(mResources.getString(R.string.replied_text, text)));
                    }
                } else {
                    view.findViewById(R.id.from_user_name).setVisibility(View.GONE);
                }
            } else {
                DebugUtility.debugLog("Form user is null ");
            }
        } else {
            view.findViewById(R.id.from_user_name).setVisibility(View.GONE);
        }
        // Scrolls smoothly to the updated row's position.
        smoothlyScrollToPosition(messageIndex);
    }

    /**
     * Decides whether a smart message's web view reloads: yes once its latest pending item is
     * Completed, when Failed only if its latest action has expired, and no for every other type or
     * state. If reading the latest pending item throws, the exception is printed and the starting
     * value of true is returned.
     */
    boolean shouldReloadWebview(Message message) {
        boolean reload = true;
        try {
            Short latestPendingMessageState = message.latestPendingMessage().getState();
            if (message.getType() == MessageType.Smart.ordinal() && latestPendingMessageState == PendingMessageState.Completed.ordinal()) {
                reload = true;
            } else if (message.getType() == MessageType.Smart.ordinal() && latestPendingMessageState == PendingMessageState.Failed.ordinal()) {
                reload = message.latestActionIsExpired();
            } else {
                reload = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reload;
    }

    /**
     * When the row at index is not the last and its text state is Normal, the next row takes the
     * Normal state; a null state or the last row leaves every row as is.
     */
    public void setExtendedState(int index) {

        if (index < mMessages.size() - 1) {
            if (mMessages.get(index).textMessageState() != null) {
                if (mMessages.get(index).textMessageState() == TextMessageState.Normal) {
                    Message nextTextMessage = mMessages.get(index + 1);
                    nextTextMessage.setTextMessageState(TextMessageState.Normal);
                }
            }

        }

    }

    /**
     * Applies icon resource ids from the SDK info instance to the attach and template buttons; ids
     * of 0 or below keep the layout's icons.
     */
    private void setupViewsForSDK() {

        TeamchatInfo insttance = TeamchatInfo.getInstance(this);


        if (insttance.mediaIconID > 0) {
            ImageView media = (ImageView) findViewById(R.id.chat_message_attach);
            media.setImageDrawable(getResources().getDrawable(insttance.mediaIconID));
        }

        if (insttance.chatletIconID > 0) {
            ImageView media = (ImageView) findViewById(R.id.select_template);
            media.setImageDrawable(getResources().getDrawable(insttance.chatletIconID));
        }
    }

    /**
     * Updates the read-receipt icon of a row on screen found by form id. Extended rows use the
     * extended receipt views and hide the normal ones, and the reverse for other rows. Delivered
     * and Read both show the delivered icon, DeliveredToAll and ReadByAll have icons of their own,
     * and any other status hides the receipt.
     */
    private void updateMessageReadReciptState(Intent intent) {

        Bundle userInfo = intent.getBundleExtra("event_user_info");
        String messageID = userInfo.getString("MessageID");

        intent.getBooleanExtra("isSmartMessage", false);

        final Message updatedMessage = Message.messageWithFormID(this, messageID);

        if (updatedMessage != null) {

            // indexOf gives -1 for a message not among the window's rows, which the header offset
            // turns into position 0.
            int messageIndex = returnPositionAfterCheckingHasMoreMessages(mMessages.indexOf(updatedMessage));

            final View view = getViewByPosition(messageIndex);

            ImageView readReciept;
            LinearLayout readRecieptLayout;

            // Any exception in the view work is caught and the row is left as it was.
            try {
                if (updatedMessage.textMessageState() == TextMessageState.Extended) {
                    readReciept = (ImageView) view.findViewById(R.id.read_ack_extended);
                    readRecieptLayout = (LinearLayout) view.findViewById(R.id.read_ack_extended_layout);
                    view.findViewById(R.id.read_ack_layout).setVisibility(View.GONE);
                } else {
                    readReciept = (ImageView) view.findViewById(R.id.read_ack);
                    readRecieptLayout = (LinearLayout) view.findViewById(R.id.read_ack_layout);
                    view.findViewById(R.id.read_ack_extended_layout).setVisibility(View.GONE);
                }

                short ackStatus = updatedMessage.getAcknowledgementStatus();

                if (ackStatus == TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered.ordinal() || ackStatus == TCMessageAcknowledgementStatusRead.ordinal()) {
                    readReciept.setImageResource(R.drawable.ack_delivered);
                    readRecieptLayout.setVisibility(View.VISIBLE);
                } else if (ackStatus == TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDeliveredToAll.ordinal()) {
                    readReciept.setImageResource(R.drawable.ack_all_delivered);
                    readRecieptLayout.setVisibility(View.VISIBLE);
                } else if (ackStatus == TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusReadByAll.ordinal()) {
                    readReciept.setImageResource(R.drawable.ack_all_read);
                    readRecieptLayout.setVisibility(View.VISIBLE);
                } else {
                    readRecieptLayout.setVisibility(View.GONE);
                }

            } catch (Exception ex) {

            }
        }
    }
}

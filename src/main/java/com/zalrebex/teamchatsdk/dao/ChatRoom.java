/*
 * Keeps one chat room as a database entity and holds the logic that syncs it with the server:
 * fetching room lists and single rooms, applying incoming messages and events, managing members
 * and admins, and queueing outgoing messages as pending messages. The member, message,
 * deleted-message and pending-message relations load lazily through the DaoSession and are cached
 * in fields. Many methods add to or remove from these cached lists directly and then call update()
 * to save the room. Bulk writes are wrapped in ModelManager's suspendDataProcessingQueue and
 * resumeDataProcessingQueue calls. Results go back through OnCompletionListener callbacks and
 * through local notifications sent by EventNotification, using the name and key constants declared
 * below.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.entity.TeamchatUser;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.ChangeRoomAdminAPI;
import com.zalrebex.teamchatsdk.network.chat.CreateNewRoomAPI;
import com.zalrebex.teamchatsdk.network.chat.DeleteGeneralAPI;
import com.zalrebex.teamchatsdk.network.chat.GeneralAPI;
import com.zalrebex.teamchatsdk.network.chat.GetPrivateRoomAPI;
import com.zalrebex.teamchatsdk.network.chat.GetPrivateRoomsForDeletedUserAPI;
import com.zalrebex.teamchatsdk.network.chat.InviteMembersToRoomAPI;
import com.zalrebex.teamchatsdk.network.chat.PostPrivateMessageAPI;
import com.zalrebex.teamchatsdk.network.chat.UpdateRoomInfoAPI;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering comes from compareTo, which sorts by activityDate with the newest first.
 * Because of this, Collections.sort on room lists puts the most recently active room at index 0.
 */
public class ChatRoom implements Serializable, Comparable<ChatRoom>{

    /**
     * MessageID and ChatRoomID are Bundle keys for the userInfo that goes with a local
     * notification. The other strings are notification names passed to
     * EventNotification.sendLocalNotification.
     */
    public static final String MessageID = "MessageID";
    public static final String NewChatRoomAddedNotification = "NewChatRoomAddedNotification";
    public static final String ChatRoomsFetchedNotification = "ChatRoomsFetchedNotification";
    public static final String ChatRoomUpdatedNotification = "ChatRoomUpdatedNotification";
    public static final String ChatRoomPostingMessageStateChangedNotification = "ChatRoomPostingMessageStateChangedNotification";
    public static final String ChatRoomClosedNotification = "ChatRoomClosedNotification";
    public static final String ChatRoomMessageAddedNotification = "ChatRoomMessageAddedNotification";
    public static final String ChatRoomMessageUpdatedNotification = "ChatRoomMessageUpdatedNotification";
    public static final String NewChatRoomCreatedNotification = "NewChatRoomCreatedNotification";
    public static final String ChatRoomID = "ChatRoomID";
    public static final String ChatRoomKickedNotification = "ChatRoomKickedNotification";
    public static final  String TCChatRoomMessageReadRecieptAcknowledgedNotification = "TCChatRoomMessageReadRecieptAcknowledgedNotification";

    /**
     * Holds the room whose id matches the "active_room_id" app constant. chatRoomWithID fills it
     * lazily and clearInstance empties it. The field has no room id attached to it, so it holds
     * one room at a time.
     */
    private static ChatRoom mInstance;
    private Boolean adminOnly;
    private Long createDate;
    private String imageUrl;
    private String name;

    /**
     * Unique identifier of the room.
     * Not-null value.
     */
    private String roomId;
    /**
     * Holds the ordinal of a ChatRoomState: Shown 0, Deleted 1, Kicked 2, Closed 3, in declaration
     * order. Code across the class compares it against ChatRoomState.X.ordinal().
     */
    private Short status;
    /**
     * Filled from server integers through a (short) cast, so only the low 16 bits of a larger
     * value are kept.
     */
    private Short totalMembers;
    private Short totalMessages;
    /**
     * Time of the newest message seen, as a long. updateLatestMessage only moves it forward, and
     * compareTo and latestMessageDate read it.
     */
    private Long activityDate;
    /**
     * isOneToOne treats "1" as a one-to-one room. insertChatRoom skips dictionaries whose type is
     * "e".
     */
    private String type;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient ChatRoomDao myDao;

    /**
     * Cached to-many relations. Null means not loaded yet, and the matching getter then queries
     * the DAO by roomId. A non-null list is the live list that other methods change directly.
     */
    private List<RoomMember> members;
    private List<Message> messages;
    private List<DeletedMessage> deletedMessages;

    private List<PendingMessageInfo> pendingMessages;
    /**
     * Id of the message that getLatestMessage should return. updateLatestMessage and
     * getLatestMessage set it, and resetLatestMessage clears it.
     */
    private String latestMessageId;

    private Boolean hideMemberProfile;
    private String bigImageUrl;

    public ChatRoom() {
    }

    public ChatRoom(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Sets every stored column. The relation lists stay null, so each loads from the DAO on first
     * access.
     */
    public ChatRoom(Long activityDate, Boolean adminOnly, Long createDate, String imageUrl, String name, String roomId, Short status, Short totalMembers, Short totalMessages, String type, String latestMessageId, Boolean hideMemberProfile, String bigImageUrl) {
        this.activityDate = activityDate;
        this.adminOnly = adminOnly;
        this.createDate = createDate;
        this.imageUrl = imageUrl;
        this.name = name;
        this.roomId = roomId;
        this.status = status;
        this.totalMembers = totalMembers;
        this.totalMessages = totalMessages;
        this.type = type;
        this.latestMessageId = latestMessageId;
        this.hideMemberProfile = hideMemberProfile;
        this.bigImageUrl = bigImageUrl;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity. After that, delete, update, refresh and every lazy
        // relation getter throw DaoException.
        myDao = daoSession != null ? daoSession.getChatRoomDao() : null;
    }

    public Long getActivityDate() {
        return activityDate;
    }

    public void setActivityDate(Long activityDate) {
        this.activityDate = activityDate;
    }

    public Boolean getAdminOnly() {
        return adminOnly;
    }

    public void setAdminOnly(Boolean adminOnly) {
        this.adminOnly = adminOnly;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unique identifier of the room.
     * Not-null value.
     *
     * @return room Id
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * Unique identifier of the room.
     * Not-null value.
     *
     * @param roomId room id which is unique value
     */
    public void setRoomId(String roomId) { this.roomId = roomId;}

    public Short getStatus() {
        return status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public Short getTotalMembers() {
        return totalMembers;
    }

    public void setTotalMembers(Short totalMembers) {
        this.totalMembers = totalMembers;
    }

    public Short getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(Short totalMessages) {
        this.totalMessages = totalMessages;
    }

    public String getType() {
        return type;
    }

    /**
     * Room Type, "1" if it is a one-to-one chat
     * @param type String containing the room type value
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getLatestMessageId() {
        return latestMessageId;
    }

    public void setLatestMessageId(String latestMessageId) {
        this.latestMessageId = latestMessageId;
    }

    public Boolean getHideMemberProfile() {
        return hideMemberProfile;
    }

    public void setHideMemberProfile(Boolean hideMemberProfile) {
        this.hideMemberProfile = hideMemberProfile;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Message> getMessages() {
        // Queries outside the lock and assigns only if the field is still null inside it. Two
        // threads that both miss may each run the query, but only the first result is kept and
        // returned to both.
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            // Loads by roomId, so roomId must be set before the first call; otherwise the query
            // runs against a null key.
            List<Message> messagesNew = targetDao._queryChatRoom_Messages(roomId);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        // Only the field is cleared. A list a caller already holds keeps its contents, and the
        // next getMessages queries again.
        messages = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DeletedMessage> getDeletedMessages() {
        // Same lazy pattern as getMessages. The deletedMessagesContains* checks and clearMessages
        // read this list of tombstones.
        if (deletedMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DeletedMessageDao targetDao = daoSession.getDeletedMessageDao();
            List<DeletedMessage> deletedMessagesNew = targetDao._queryChatRoom_DeletedMessages(roomId);
            synchronized (this) {
                if(deletedMessages == null) {
                    deletedMessages = deletedMessagesNew;
                }
            }
        }
        return deletedMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDeletedMessages() {
        deletedMessages = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RoomMember> getMembers() {
        // Same lazy pattern as getMessages. updateWithDictionary later replaces the cached list
        // with the members parsed from the server.
        if (members == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RoomMemberDao targetDao = daoSession.getRoomMemberDao();
            List<RoomMember> ChatRoomnew = targetDao._queryChatRoom_Members(roomId);
            synchronized (this) {
                if (members == null) {
                    members = ChatRoomnew;
                }
            }
        }
        return members;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMembers() {
        members = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PendingMessageInfo> getPendingMessages() {
        // Same lazy pattern as getMessages. candidatePendingMessages and the posting helpers read
        // and add to this list.
        if (pendingMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PendingMessageInfoDao targetDao = daoSession.getPendingMessageInfoDao();
            List<PendingMessageInfo> pendingMessagesNew = targetDao._queryChatRoom_PendingMessages(roomId);
            synchronized (this) {
                if(pendingMessages == null) {
                    pendingMessages = pendingMessagesNew;
                }
            }
        }
        return pendingMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPendingMessages() {
        pendingMessages = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here

    public static void getPrivateRoomsWithCompletionHandler(final Context context, final OnCompletionListener listener) {
        // Fetches the current user's rooms and merges them into local storage on a new thread. The
        // result is told to the listener, and ChatRoomsFetchedNotification is sent once any
        // response or failure arrives. An error body sends that notification with a null bundle,
        // while the failure callbacks attach an "Error" string.
        final CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        GetPrivateRoomsForDeletedUserAPI getPrivateRoomsService = new GetPrivateRoomsForDeletedUserAPI(context, new OnAPIResponseListener() {
            @Override
            public void onSuccess(final Object dataModel) {
                // rooms are processed off the calling thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        if (dataModel != null) {
                            Object jsonResponse = dataModel;
                            // An error body arrives through onSuccess as a JSONObject with an
                            // "error" key. In that case only the "reason" text goes to the
                            // listener and nothing is stored. Any other response is treated as the
                            // room array below.
                            if (jsonResponse instanceof JSONObject && ((JSONObject) jsonResponse).has("error")) {
                                try {
                                    if (listener != null)
                                        listener.onError(((JSONObject) jsonResponse).optString("reason"));
                                } catch (Exception ex) {
                                    DebugUtility.printStackTrace(ex);
                                }
                            } else {
                                success = true;
                            }
                            if (success) {
                                // Snapshot of the rooms already stored, taken before the merge. A
                                // non-empty snapshot selects the branch that marks missing rooms
                                // as kicked. An empty one selects the first-load branch that marks
                                // messages unread.
                                ArrayList<ChatRoom> existingChatRooms = allChatRooms(context);
                                boolean isLoggedAfterLogoutOrDelete;
                                if (existingChatRooms.size() > 0) {
                                    isLoggedAfterLogoutOrDelete = true;
                                } else {
                                    isLoggedAfterLogoutOrDelete = false;
                                }
                                // The processing queue is held off while every room is inserted.
                                // insertChatRoom also suspends and resumes around each room.
                                ModelManager.sharedModelManager().suspendDataProcessingQueue();
                                ArrayList<ChatRoom> newRooms = updateChatRoomsWithArray(context, (JSONArray) jsonResponse);
                                ModelManager.sharedModelManager().resumeDataProcessingQueue();
                                if (isLoggedAfterLogoutOrDelete) {
                                    // rooms that are no longer returned by the server are marked as kicked
                                    HashSet<ChatRoom> roomsToMarkAsKicked = new HashSet<ChatRoom>();
                                    // Works out the set difference of stored rooms minus returned
                                    // rooms. ChatRoom does not override equals or hashCode, so
                                    // removeAll matches by object identity: a stored room drops
                                    // out only when the merge returned that same instance.
                                    for (int index = 0; index < existingChatRooms.size(); index++) {
                                        roomsToMarkAsKicked.add(existingChatRooms.get(index));
                                    }
                                    HashSet<ChatRoom> newRoomsSet = new HashSet<ChatRoom>();
                                    for (int index = 0; index < newRooms.size(); index++) {
                                        newRoomsSet.add(newRooms.get(index));
                                    }
                                    roomsToMarkAsKicked.removeAll(newRoomsSet);
                                    for (ChatRoom room : roomsToMarkAsKicked) {
                                        // One-to-one rooms are never marked kicked. A group room
                                        // that is no longer returned gets Kicked status, and its
                                        // creator member loses the creator flag, so
                                        // isCurrentUserAdmin stops matching for it.
                                        if (!room.isOneToOne()) {
                                            room.status = (short) ChatRoomState.Kicked.ordinal();
                                            room.update();
                                            RoomMember adminMember = room.adminMember();
                                            if (adminMember != null) {
                                                adminMember.setIsCreator(false);
                                                adminMember.update();
                                            }
                                        }
                                    }
                                } else {
                                    // First load for this user, with no rooms stored before. Every
                                    // message of each merged room is set to Unread in the cached
                                    // lists.
                                    for (ChatRoom room : newRooms) {
                                        if (room.getMessages() != null) {
                                            for (Message message : room.getMessages()) {
                                                message.setState((short) Message.MessageState.Unread.ordinal());
                                            }
                                        }
                                    }
                                }
                                // Recorded on both branches once the merge succeeds, and saved
                                // straight away.
                                currentUserInfo.setStatus((short) CurrentUserInfo.UserState.RegisteredAfterDeletedFromOrg.ordinal());
                                currentUserInfo.update();
                                if (listener != null)
                                    listener.onSuccess(dataModel);
                            }
                            // Sent whenever a response arrived, including an error response. The
                            // listener is told above on success or error.
                            EventNotification.sendLocalNotification(context, ChatRoomsFetchedNotification, null, null);
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                // Each failure path tells the listener and also sends ChatRoomsFetchedNotification
                // with an "Error" string in the bundle. Observers can tell these apart from a
                // completed fetch, which sends a null bundle.
                if (listener != null)
                    listener.onError("failure");
                Bundle bundle = new Bundle();
                bundle.putString("Error", "failure");
                EventNotification.sendLocalNotification(context, ChatRoomsFetchedNotification, null, bundle);
            }

            @Override
            public void onError(Object dataModel) {
                if (listener != null)
                    listener.onError(dataModel);
                Bundle bundle = new Bundle();
                bundle.putString("Error", dataModel.toString());
                EventNotification.sendLocalNotification(context, ChatRoomsFetchedNotification, null, bundle);
            }

            @Override
            public void onConnectionFailure() {
                if (listener != null)
                    listener.onError("connection failure");
                Bundle bundle = new Bundle();
                bundle.putString("Error", "connection failure");
                EventNotification.sendLocalNotification(context, ChatRoomsFetchedNotification, null, bundle);
            }

            @Override
            public void onCancel() {

            }
        });
        getPrivateRoomsService.start();
    }

    /**
     * Returns the first cached member whose creator flag is set, or null when none is. The cast
     * assumes the relation list is an ArrayList, as the DAO query returns.
     */
    public RoomMember adminMember()  {
        RoomMember adminMember = null;
        ArrayList<RoomMember> roomMembers = (ArrayList<RoomMember>) getMembers();
        for(RoomMember member : roomMembers) {
            if (member.getIsCreator()){
                adminMember = member;
                break;
            }
        }
        return adminMember;
    }

    /**
     * A null type counts as a group room. The case-insensitive compare makes no difference for the
     * single digit "1".
     */
    public boolean isOneToOne() {
        boolean isOneToOne = false;
        if (type != null) {
            isOneToOne = type.equalsIgnoreCase("1");
        }
        return isOneToOne;
    }

    /**
     * For one-to-one rooms the name is the profile name of the first member who is not the
     * logged-in user. Group rooms use the stored name. Any exception, such as a detached entity or
     * a member without a user, is logged and the stored name is kept. A null or empty result
     * becomes "".
     */
    public String displayName(Context context) {
        String displayName = name;
        try {
            if (isOneToOne()) {
                long loggedUserId = CurrentUserInfo.currentUserID(context);
                for (RoomMember member : getMembers()) {
                    if (member.getUserId() != loggedUserId) {
                        displayName = member.getRoomUser().getProfileName();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        if (TextUtils.isEmpty(displayName))
            displayName = "";

        return displayName;
    }

    /**
     * Works like displayName but takes the other member's image URL and skips members with no
     * user. There is no try block, so a detached entity throws DaoException here. A group room
     * with no image returns null.
     */
    public String displayImageUrl(Context context) {
        String displayImageUrl = imageUrl;
        if (isOneToOne()) {
            long loggedUserId = CurrentUserInfo.currentUserID(context);
            for (RoomMember member : getMembers()) {
                if (member.getUserId() != loggedUserId) {
                    if (member.getRoomUser() != null){
                        displayImageUrl = member.getRoomUser().getImageUrl();
                        break;
                    }

                }
            }
        }

        return displayImageUrl;
    }

    /**
     * adminUserID is -1 when no member has the creator flag. A logged-in id of -1 would therefore
     * match a room with no admin.
     */
    public boolean isCurrentUserAdmin(Context context) {
        return (CurrentUserInfo.currentUserID(context) == adminUserID());
    }

    public long adminUserID() {
        RoomMember member = adminMember();
        // adminMember is called twice, and each call walks the member list; the second call's id
        // is the one returned.
        return (member != null ? adminMember().getUserId() : -1);
    }

    /**
     * -1 means not yet computed. resetUnreadMessagesCount, updateLatestMessage and clearMessages
     * set it back to -1, so the next call asks DatabaseManager again.
     */
    private long unreadMessagesCount = -1;

    /**
     * The count is computed once by DatabaseManager and then served from the field until one of
     * the resets runs.
     */
    public long unreadMessagesCount(Context context) {
        if (unreadMessagesCount == -1) {
            DatabaseManager manager = DatabaseManager.getInstance(context);
            unreadMessagesCount = manager.unreadMessagesCount(this);
        }

        return unreadMessagesCount;
    }

    /**
     * Sorts the cached list in place using Message's natural order, so everyone holding
     * getMessages() sees the new order. A sort failure is logged and the list is returned in its
     * old order.
     */
    public ArrayList<Message> allMessages() {
        try {
            Collections.sort(getMessages());
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return ((ArrayList<Message>)getMessages());
    }

    /**
     * One page of history. messageArray is the page, hasMoreMessages says whether older messages
     * exist before it, and loadMoreFromTime is the first message's date, which the caller passes
     * back as referencTime for the next older page.
     */
    public class MessageHandler {
        public boolean hasMoreMessages;
        public long loadMoreFromTime;
        public List<Message> messageArray;
    }
    /**
     * With referencTime > 0, returns up to one page of messages dated before the first message at
     * or after referencTime. Example with page size 20: reference index 30 gives lenght 10 and
     * subList(10, 30) with more=true, while index 15 gives lenght -5, actualLenght 15 and
     * subList(0, 15) with more=false. With referencTime 0, returns the newest page, widened to
     * hold every unread message.
     */
    public synchronized MessageHandler messagesBeforeTime(Context context,long referencTime) {
        MessageHandler messageHandler = new MessageHandler();
        try {
            long loadMore = 0;
            boolean isLoadMore = false;
            List<Message> messageArray = null;
            // Page size from configuration. In the newest-page branch it may be raised to the
            // unread count.
            int numberOfMessagesLoadedOnce = AppConfiguration.currentConfiguration(context).getNumberOfMessagesLoadedOnce();
            List<Message> allMessages = allMessages();
            int allMessagesSize = allMessages.size();
            if (referencTime > 0) {
                int referensIndex = -1;
                for (int i = 0; i < allMessages.size(); i++) {
                    Message message = allMessages.get(i);
                    if (message != null  && message.getDate() != null
                            && message.getDate() >= referencTime) {
                        referensIndex = i;
                        break;
                    }
                }
                if (referensIndex != -1) {
                    int lenght = referensIndex - numberOfMessagesLoadedOnce;
                    int actualLenght = 0;
                    if (lenght < 0) {
                        actualLenght = referensIndex;
                    } else {
                        actualLenght = numberOfMessagesLoadedOnce;
                    }
                    int startLocation = Math.max(0, lenght);
                    messageArray = allMessages.subList(startLocation, startLocation + actualLenght);
                    if (Math.max(0, lenght) > 0) {
                        isLoadMore = true;
                    } else {
                        isLoadMore = false;
                    }
                }
            }else {
                int unreadMessageIndex = -1;
                // Finds the first Unread message. Everything from there to the end counts as
                // unread when the window is sized.
                for (int i = 0; i < allMessages.size(); i++) {
                    Message message = allMessages.get(i);
                    if (message != null && (message.getState() != null && message.getState() == Message.MessageState.Unread.ordinal())) {
                        unreadMessageIndex = i;
                        break;
                    }
                }

                // Example: 100 messages, first unread at index 70, page size 20. That gives 30
                // unread, so the window becomes 30 and the result is subList(70, 100) with
                // hasMoreMessages true.
                if (unreadMessageIndex >= 0) {
                    int unreadMessagesCount = allMessages.size() - unreadMessageIndex;
                    numberOfMessagesLoadedOnce = Math.max(unreadMessagesCount, numberOfMessagesLoadedOnce);
                }
                // When every message fits in the window, the whole sorted list is returned and
                // hasMoreMessages stays false.
                if (allMessagesSize <= numberOfMessagesLoadedOnce) {
                    messageArray = allMessages;
                } else {
                    isLoadMore = true;
                    int startLocation = (allMessagesSize - numberOfMessagesLoadedOnce);
                    messageArray = allMessages.subList(startLocation, startLocation + numberOfMessagesLoadedOnce);
                }
            }

            // The date of the page's first message becomes loadMoreFromTime. It stays 0 for an
            // empty page.
            if ((messageArray != null) && (messageArray.size() > 0)) {
                loadMore = messageArray.get(0).getDate();
            }
            // Copies the page out of the subList view. A view over the cached list would throw
            // ConcurrentModificationException once that list is changed, for example when
            // updateMessageDict adds a message.
            messageHandler.messageArray = new ArrayList<> ();
            messageHandler.messageArray.addAll(messageArray);

            // Resets the text state of every message on the page. These are the shared Message
            // objects from the cached list, not copies.
            for (Message message : messageArray) {
                message.setTextMessageState(Message.TextMessageState.None);
            }

            messageHandler.hasMoreMessages = isLoadMore;
            messageHandler.loadMoreFromTime = loadMore;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return messageHandler;
    }

    /**
     * Returns what DatabaseManager.createChatRoomEntity builds for this id. The upsert paths below
     * use this for rooms not yet stored.
     */
    public static ChatRoom createEntity(Context context, String roomId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        return databaseManager.createChatRoomEntity(roomId);
    }

    /**
     * Upserts one room dictionary from the server. Rooms of type "e" and dictionaries without an
     * "_id" give null. A missing "type" or "_id" key throws JSONException, which is logged and
     * also gives null. A new entity gets empty relation lists so later code adds to them without
     * querying.
     */
    private static ChatRoom insertChatRoom(Context context,JSONObject roomDict)
    {
        // Suspend and resume bracket the whole body. The resume comes after the catch, so it runs
        // even when parsing throws.
        ModelManager.sharedModelManager().suspendDataProcessingQueue();
        ChatRoom chatRoom = null;
        try {
            String roomType = roomDict.getString("type");
            if (!roomType.equalsIgnoreCase("e")) {
                String roomID = roomDict.getString("_id");
                if (!TextUtils.isEmpty(roomID)) {
                    chatRoom = chatRoomWithID(context, roomID);
                    if(chatRoom == null) {
                        chatRoom = createEntity(context,roomID);
                        chatRoom.members = new ArrayList<RoomMember>();
                        chatRoom.messages = new ArrayList<Message>();
                        chatRoom.deletedMessages = new ArrayList<DeletedMessage>();
                    } else {
                        // Calling the getter first forces the lazy load. The empty list is only
                        // put in place if the DAO query itself gave null.
                        if (chatRoom.getMembers() == null)
                            chatRoom.members = new ArrayList<RoomMember>();

                        if (chatRoom.getMessages() == null)
                            chatRoom.messages = new ArrayList<Message>();

                        if (chatRoom.getDeletedMessages() == null)
                            chatRoom.deletedMessages = new ArrayList<DeletedMessage>();
                    }
                    // false means the dictionary's mostRecentMessage is applied as well.
                    chatRoom.updateWithDictionary(context,roomDict,false);
                    chatRoom.update();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ModelManager.sharedModelManager().resumeDataProcessingQueue();
        return chatRoom;
    }

    /**
     * Upserts each element in order and collects the non-null rooms. A null or empty array gives
     * an empty list. An element that is not a JSONObject throws, which ends the loop and returns
     * the rooms gathered so far.
     */
    private static ArrayList<ChatRoom> updateChatRoomsWithArray(Context context,JSONArray roomsArray)
    {
        ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
        if (roomsArray != null && roomsArray.length() > 0) {
            try {
                for (int i = 0; i < roomsArray.length(); i++) {
                    JSONObject roomDict = roomsArray.getJSONObject(i);
                    ChatRoom chatRoom = insertChatRoom(context, roomDict);
                    if (chatRoom != null)
                        chatRooms.add(chatRoom);
                }
            } catch (Exception ex) {
                DebugUtility.printStackTrace(ex);
            }
        }

        return chatRooms;
    }

    /**
     * Sends one incoming message or event to its room through updateMessageDict, creating the room
     * when it is not stored. The room is returned only when a message was applied. A missing
     * roomId, or a message rejected as deleted or stale, gives null.
     */
    private static ChatRoom updateRoomWithMessageDict(Context context, JSONObject messageDict) {
        try {
            String roomID = null;
            if(messageDict.has("roomId")){
                roomID = messageDict.getString("roomId");
            }

            if (!TextUtils.isEmpty(roomID)) {
                String notificationName = ChatRoomUpdatedNotification;
                ChatRoom room = chatRoomWithID(context, roomID);
                // For an unknown room an entity is created and full details are requested by URL.
                // That room object is passed along, so the response fills this same instance
                // rather than inserting a second one. The notification name becomes
                // NewChatRoomAddedNotification.
                if (room == null) {
                    DebugUtility.debugLog("new chatroom");
                    notificationName = NewChatRoomAddedNotification;
                    room = ChatRoom.createEntity(context,roomID);
                    getPrivateRoomWithURL(context,room.getUrl(context), null,true,false,room);

                } else {
                    DebugUtility.debugLog("chatroom is already there");
                    if (room.getMembers() == null)
                        room.members = new ArrayList<RoomMember>();

                    if (room.getMessages() == null)
                        room.messages = new ArrayList<Message>();

                    if (room.getDeletedMessages() == null)
                        room.deletedMessages = new ArrayList<DeletedMessage>();
                }
                // true makes updateMessageDict send its per-message notifications, which it does
                // only while this room is the active one.
                Message msg = room.updateMessageDict(context,messageDict, true, null);
                if (msg != null) {
                    String roomId = room.roomId;
                    if (roomId != null) {
                        Bundle userInfo = new Bundle();
                        userInfo.putString(ChatRoomID,roomId);
                        EventNotification.sendLocalNotification(
                                context,
                                notificationName,
                                room,
                                userInfo);
                    }
                    return room;
                }
            }

        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        return null;
    }

    /**
     * Fetches a room by URL, upserts it, marks it Shown and sends ChatRoomUpdatedNotification
     * before calling the listener. Unlike getPrivateRoomWithURL it does not suspend the processing
     * queue. Cancel and connection failure do not reach the listener.
     */
    public static void getPublicRoomWithURL(Context context, String roomURL, final OnCompletionListener listener, boolean updateInSecondaryQueue) {
        GetPrivateRoomAPI getPrivateRoomWithURLService = new GetPrivateRoomAPI(context,new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                JSONObject roomDict = (JSONObject) dataModel;
                ChatRoom addedChatRoom = insertChatRoom(context, roomDict);
                addedChatRoom.setStatus((short)ChatRoomState.Shown.ordinal());
                addedChatRoom.update();
                DebugUtility.debugLog("sending notification");
                String roomID = addedChatRoom.getRoomId();
                Bundle userInfo = new Bundle();
                userInfo.putString(ChatRoomID,roomID);
                EventNotification.sendLocalNotification(
                        context,
                        ChatRoomUpdatedNotification,
                        addedChatRoom,
                        userInfo);

                if (listener != null)
                    listener.onSuccess(addedChatRoom);

            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(final Object dataModel) {
                if (listener != null)
                    listener.onError(dataModel);
            }

            @Override
            public void onError(final Object dataModel) {
                if (listener != null)
                    listener.onError(dataModel);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {

            }
        });
        // The URL is written straight into the API object's mUrl field after construction, before
        // start.
        getPrivateRoomWithURLService.mUrl=roomURL;
        getPrivateRoomWithURLService.start();
    }

    /**
     * Public entry that passes false for both flags.
     */
    public static void getPrivateRoomWithURL(Context context, String roomURL, final OnCompletionListener listener,ChatRoom chatRoom) {
        getPrivateRoomWithURL(context, roomURL, listener, false, false,chatRoom);

    }
    /**
     * When chatRoom is given, that instance is updated in place instead of being looked up or
     * created. The room is set to Shown on every successful fetch, which is how the "joined" event
     * brings a kicked room back. Only onSuccess and onError reach the listener.
     */
    private static void getPrivateRoomWithURL(Context context, String roomURL, final OnCompletionListener listener, boolean updateInSecondaryQueue, boolean isSynchronous,final ChatRoom chatRoom) {
        GetPrivateRoomAPI getPrivateRoomWithURLService = new GetPrivateRoomAPI(context,new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                try {
                    // The queue is resumed on both the success path and the catch path, so the
                    // suspend is always paired.
                    ModelManager.sharedModelManager().suspendDataProcessingQueue();
                    JSONObject roomDict = (JSONObject) dataModel;
                    ChatRoom addedChatRoom = null;
                    if(chatRoom == null) {
                        addedChatRoom =  insertChatRoom(context, roomDict);
                    } else {
                        addedChatRoom = chatRoom;
                        addedChatRoom.updateWithDictionary(context,roomDict,false);
                    }
                    addedChatRoom.setStatus((short) ChatRoomState.Shown.ordinal());
                    addedChatRoom.update();
                    DebugUtility.debugLog("sending notification");
                    String roomID = addedChatRoom.getRoomId();
                    Bundle userInfo = new Bundle();
                    userInfo.putString(ChatRoomID,roomID);
                    EventNotification.sendLocalNotification(
                            context,
                            ChatRoomUpdatedNotification,
                            addedChatRoom,
                            userInfo);

                    if (listener != null)
                        listener.onSuccess(addedChatRoom);
                    ModelManager.sharedModelManager().resumeDataProcessingQueue();
                }catch (Exception e){
                    ModelManager.sharedModelManager().resumeDataProcessingQueue();
                    if (listener != null)
                        listener.onError("failed");
                }


            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(final Object dataModel) {

            }

            @Override
            public void onError(final Object dataModel) {
                if (listener != null)
                    listener.onError(dataModel);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {

            }
        });
        getPrivateRoomWithURLService.mUrl=roomURL;
        getPrivateRoomWithURLService.start();
    }


    /**
     * Splits contacts for the server: a contact with an email goes to the email list, the phone is
     * used only when the email is empty, and contacts with neither are dropped. No member ids are
     * sent.
     */
    public static void createRoomWithName(Context context, String roomName, String greetingMessage, ArrayList<Teamchat.TCTeamchatContact> comprehensiveContactArray, String imageName, String largeImageName, boolean adminOnly, boolean hideMemberProfile, OnCompletionListener listener)
    {

        String[] memberId = new String[0];
        ArrayList<String> emailsArrayList = new ArrayList<String>();
        ArrayList<String> phonesArrayList = new ArrayList<String>();

        for (Teamchat.TCTeamchatContact teamchatContact : comprehensiveContactArray) {
            if (!TextUtils.isEmpty(teamchatContact.email)) {
                emailsArrayList.add(teamchatContact.email);
            } else {
                if (!TextUtils.isEmpty(teamchatContact.phone)) {
                    phonesArrayList.add(teamchatContact.phone);
                }
            }
        }
        String[] emailsArray = emailsArrayList.toArray(new String[emailsArrayList.size()]);
        String[] phonesArray = phonesArrayList.toArray(new String[phonesArrayList.size()]);
        createRoomWithName(context, roomName, greetingMessage, imageName,  largeImageName, memberId, emailsArray, phonesArray, adminOnly,hideMemberProfile, listener);

    }

    /**
     * Creates a room on the server. The name falls back as getRoomName describes. On success the
     * returned room is upserted and NewChatRoomCreatedNotification is sent. The listener must not
     * be null, because every callback here calls it without a check.
     */
    public static void createRoomWithName(Context context, String name, String greetingMessage, String imageURL, String imageLargeURL, String[] membersArray, String[] emailsArray, String[] phonesArray, boolean adminOnly, boolean hideMemberProfile, OnCompletionListener listener)
    {
        //creating the room name
        String roomName = getRoomName(name,emailsArray,phonesArray);

        CreateNewRoomAPI createRoomAPIService = new CreateNewRoomAPI(context,roomName, greetingMessage, imageURL,imageLargeURL, membersArray, emailsArray, phonesArray, adminOnly,hideMemberProfile, new OnAPIResponseListener() {
            String msg = null;

            @Override
            public void onSuccess(Object dataModel) {
                ChatRoom addedChatRoom = null;
                if (dataModel != null) {
                    JSONObject roomDict = (JSONObject) dataModel;
                    if (roomDict != null) {
                        addedChatRoom = insertChatRoom(context, roomDict);
                        if (addedChatRoom != null) {
                            // A returned room that was stored as Deleted, for example after
                            // leaving, is set back to Shown so it appears again.
                            if (addedChatRoom.status == ChatRoomState.Deleted.ordinal()) {
                                addedChatRoom.status =(short)ChatRoomState.Shown.ordinal();
                                addedChatRoom.update();
                            }

                            Bundle userInfo = new Bundle();
                            userInfo.putString(ChatRoomID,addedChatRoom.getRoomId());
                            EventNotification.sendLocalNotification(
                                    context,
                                    NewChatRoomCreatedNotification,
                                    addedChatRoom,
                                    userInfo);

                        }
                    }

                }

                // Called even when the body was null or the upsert gave null, in which case the
                // listener receives null.
                listener.onSuccess(addedChatRoom);
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
            }


            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {

                listener.onError("connection_failure");
            }
        });
        createRoomAPIService.start();

    }

    /**
     * Applies one server message or event to this room and returns the stored Message, or null
     * when the input is rejected or throws. Steps: find the local message, drop deleted or stale
     * input, let the event type change room state, create or update the message, mark delivery,
     * advance the latest message, save, and notify only for the active room.
     */
    private Message updateMessageDict(Context context, JSONObject messageDict, boolean postNotifications, Message linkedMessage)
    {
        try {
            // A missing "type", "date", "text" or "_id" throws JSONException, which is caught at
            // the end and gives null.
            String eventType = messageDict.getString("type");
            long date = messageDict.getLong("date");
            boolean compareDateWhileUpdating = false;
            String seqId = null;
            Message  message = linkedMessage;
            StringBuffer bulkJoinedUserNames = null;
            JSONObject json = AppUtility.JSONObjectWithData(messageDict.getString("text"));

            String notificationName =  ChatRoomMessageUpdatedNotification;
            String messageId =  messageDict.getString("_id");
            String actualId = null;
            // When a linkedMessage is passed (a reply this client posted), lookup, tombstone and
            // staleness checks are skipped, and compareDateWhileUpdating stays false.
            if (message == null) {
                // Starts as true, so a smartmessage with no parseable text or an empty formid
                // counts as deleted and is dropped.
                boolean isDeletedMessage = true;
                boolean senderIsMe = false;
                if ((AppUtility.intForKeyPath(messageDict,"senderObj.userId") == (int)CurrentUserInfo.currentUserID(context))) {
                    senderIsMe = true;
                }
                // A smart message is identified by the formid inside its text. Its sender is taken
                // from the text's "currentsender", replacing the senderObj check.
                if (eventType.equalsIgnoreCase("smartmessage")) {
                    if (json != null) {
                        String  actualMessageId = json.getString("formid");
                        if (!TextUtils.isEmpty(actualMessageId)) {
                            message = Message.messageWithFormID(context,actualMessageId);
                            actualId = actualMessageId;
                            // The tombstone check is date-aware here: only a tombstone dated at or
                            // after the incoming date suppresses the message. Example: tombstone
                            // 1000 and incoming 900 is dropped, but incoming 1100 is applied.
                            isDeletedMessage = deletedMessagesContainsFromID(actualMessageId,date);
                        }

                        if ((AppUtility.intForKeyPath(json, "currentsender") == (int)CurrentUserInfo.currentUserID(context))) {
                            senderIsMe = true;
                        } else {
                            senderIsMe = false;
                        }
                    }
                } else {
                    DebugUtility.debugLog("message id "+ messageId);
                    if (!TextUtils.isEmpty(messageId)) {
                       message = Message.messageWithFormID(context,messageId);
                        // For other types, any tombstone with the same form id suppresses the
                        // message, whatever its date.
                        isDeletedMessage = deletedMessagesContainsFormId(messageId);
                    }
                }
                // Drops input already applied. Example: a local copy dated 500 and incoming 500
                // gives null, while incoming 501 goes on to the update.
                if(isDeletedMessage || (message != null && message.getDate() >= date)) {
                    message = null;
                    return null;
                }
                else {
                    // Input that passed the checks is applied with date comparison turned on
                    // inside Message.updateWithDictionary.
                    compareDateWhileUpdating = true;
                    if (senderIsMe) {
                        // For the current user's own messages, the server echoes the client seqId,
                        // which links the reply to the pending entry that sent it.
                        seqId = AppUtility.stringForKeyPath(messageDict, "seqId");
                        PendingMessageInfo pendingMessageInfo = null;
                        if (!TextUtils.isEmpty(seqId)) {
                            pendingMessageInfo = PendingMessageInfo.pendingMessageInfoWithSeqId(context,seqId);
                        }
                        if (pendingMessageInfo != null) {
                            // The seqId is kept only while the pending entry is waiting for a send
                            // response or has failed. A kept seqId marks that entry completed near
                            // the end.
                            if ((!pendingMessageInfo.isSentResponseNotReceived()) && (!pendingMessageInfo.isFailed())) {
                                seqId = null;
                            }

                            if (message == null) {
                                // Uses the local message made when posting, so the server copy
                                // replaces it instead of adding a duplicate.
                                message = pendingMessageInfo.getMessage();
                            }
                        }
                    }
                }
            }


            notificationName = ChatRoomMessageUpdatedNotification;
            String notificationName2 = null;
            boolean updateSender = false;
            // Defaults to Shown and is written to the room after the event branches. So any
            // ordinary message also moves a Kicked or Closed room back to Shown.
            short status = (short)ChatRoomState.Shown.ordinal();
            // A kick only changes the room when the target is the current user.
            // ChatRoomKickedNotification is queued only when this room is the active one. The
            // status itself is stored by the save near the end.
            if(eventType.equalsIgnoreCase("kicked")) {


                try {
                    DebugUtility.debugLog("member kicked!!!!" + messageDict);

                    JSONObject replacements = messageDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("target")) {
                        long target = replacements.getLong("target");
                        if (target == CurrentUserInfo.currentUserID(context)) {
                            DebugUtility.debugLog("current user !!!!");
                            status = (short)ChatRoomState.Kicked.ordinal();
                            if(roomId != null && roomId.equalsIgnoreCase((AppConstants.getAppConstantString(context,"active_room_id")))) {
                                DebugUtility.debugLog("current active room ");
                                notificationName2 = ChatRoomKickedNotification;
                            }

                        }
                        DebugUtility.debugLog("kicked");
                    }
                    update();
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }


            } else if (eventType.equalsIgnoreCase("left")) {

                try {
                    DebugUtility.debugLog("member left!!!!" + messageDict);

                    JSONObject replacements = messageDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("target")) {
                        String userId = replacements.getString("target");
                        User user = User.userWithID(userId,context);
                        if(user != null) {
                            RoomMember member = RoomMember.roomMemberWithRoom(this,user,context);
                            if(member != null) {
                                getMembers().remove(member);
                                member.delete();
                            }
                        }
                    }

                    update();

                    DebugUtility.debugLog("left");
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }

            } else if (eventType.equalsIgnoreCase("joined")) {
                // Two formats are accepted. Without "info", one user comes from
                // replacements.target. With "info", info.users lists each joined user with profile
                // data. Member ids join user id and room id, so user "42" in room "abc" gives
                // "42abc".
                try {
                    DebugUtility.debugLog("member joined>>>>>>>>" + messageDict);
                    User user = null;
                    if (!messageDict.has("info")) {
                        JSONObject replacements = messageDict.getJSONObject("replacements");
                        if (replacements != null && replacements.has("target")) {
                            String userId = replacements.getString("target");
                            DebugUtility.debugLog("joinned user..." + userId);
                                user = User.userWithID(userId, context);
                            // Unknown users are created from the numeric id. A non-numeric id
                            // throws NumberFormatException, which this branch's catch logs.
                            if (user == null)
                                user = User.createEntity(context, Long.parseLong(userId));
                            if (user != null) {
                                RoomMember member = RoomMember.roomMemberWithRoom(this, user, context);
                                if (member == null) {
                                    DebugUtility.debugLog("new room member");
                                    member = RoomMember.createEntity();
                                    member.setRoomUser(user);
                                    member.setId(userId + roomId);
                                    member.setRoomId(roomId);
                                    member.save(context);
                                    getMembers().add(member);


                                }
                                // A joined member, new or existing, is never marked as creator.
                                member.setIsCreator(false);
                                member.update();

                            }
                        }


                        DebugUtility.debugLog("joined");
                    } else {
                        JSONObject messageInfoObject = messageDict.getJSONObject("info");
                        if(messageInfoObject != null) {
                            if(messageInfoObject.has("users")) {
                                JSONArray messageUsersInfo = messageInfoObject.getJSONArray("users");
                                if(messageUsersInfo != null && messageUsersInfo.length() > 0) {
                                    for(int index = 0; index <messageUsersInfo.length();index++) {
                                        JSONObject roomMemberJSON = messageUsersInfo.getJSONObject(index);
                                        String userId = roomMemberJSON.getString("userId");
                                        user = User.userWithID(userId, context);
                                        if (user == null)
                                            user = User.createEntity(context, Long.parseLong(userId));
                                        user.updateWithDictionary(roomMemberJSON);
                                        RoomMember member = RoomMember.roomMemberWithRoom(this,user,context);
                                        if (member == null) {
                                            member = RoomMember.createEntity();
                                            member.setRoomUser(user);
                                            member.setId(userId+roomId);
                                            member.setRoomId(roomId);
                                            member.save(context);
                                            if(getMembers() == null)
                                                members = new ArrayList<>();
                                            getMembers().add(member);
                                        }
                                        // Names are only collected when more than two users
                                        // joined. Example: "A", "B", "C" gives "A, B, C", and
                                        // empty names are skipped.
                                        if(messageUsersInfo.length()>2) {
                                            if(bulkJoinedUserNames == null)
                                                bulkJoinedUserNames = new StringBuffer();
                                            String joineduserName = user.getProfileName();
                                            if (!TextUtils.isEmpty(joineduserName)) {
                                                bulkJoinedUserNames.append(joineduserName);
                                                if(index<messageUsersInfo.length()-1)
                                                    bulkJoinedUserNames.append(", ");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If this room was kicked, a join triggers a full refetch into this instance,
                    // and that refetch sets the room to Shown.
                    if(this.status == ChatRoomState.Kicked.ordinal()) {
                        ChatRoom.getPrivateRoomWithURL(context,this.getUrl(context),null,true,true,this);
                    }

                    update();

                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            }else if (eventType.equalsIgnoreCase("roomNameUpdate")) {
                try {
                    DebugUtility.debugLog("name changed!!!!" + messageDict);

                    JSONObject replacements = messageDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("newName")) {
                        DebugUtility.debugLog("changed name..." + replacements.getString("newName"));
                        name = replacements.getString("newName");
                    }
                    updateSender = true;
                    update();
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            } else if (eventType.equalsIgnoreCase("roomAdminOnlyUpdate")) {
                try {
                    DebugUtility.debugLog("admin only changed!!!!" + messageDict);

                    JSONObject replacements = messageDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("adminOnly")) {
                        DebugUtility.debugLog("changed admin only..." + replacements.getBoolean("adminOnly"));
                        adminOnly = replacements.getBoolean("adminOnly");
                    }
                    updateSender = true;
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            } else if (eventType.equalsIgnoreCase("adminchanged")) {
                try {
                    DebugUtility.debugLog("admin changed!!!!" + messageDict);

                    JSONObject replacements = messageDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("target")) {
                        long adminChanged = replacements.getLong("target");
                        DebugUtility.debugLog("new admin iddddddddd" + adminChanged + "size" + getMembers());
                        for (RoomMember member : getMembers()) {
                            DebugUtility.debugLog("member " + member.getId());
                            if (member.getUserId() == adminChanged) {
                                member.setIsCreator(true);
                            } else
                                member.setIsCreator(false);
                            member.update();
                        }
                    }


                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            } else if (eventType.equalsIgnoreCase("roomImgUpdate")) {
                try {
                    JSONObject replacements = messageDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("imgUrl")) {
                        imageUrl = URLDecoder.decode(replacements.getString("imgUrl"), "UTF8");

                    }
                    updateSender = true;
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            } else if (eventType.equalsIgnoreCase("roomDeleted")) {
                try {
                    status = (short)ChatRoomState.Closed.ordinal();
                    update();
                    notificationName2 = ChatRoomClosedNotification;
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            }
            this.status = status;
            // Input with no existing or pending local message creates one. Smart messages use the
            // formid as id. Others use the server _id and set the form id to the same value, which
            // is what the non-smart lookup searches by.
            if (message == null) {
                DebugUtility.debugLog("new message arrived");
                notificationName = ChatRoomMessageAddedNotification;
                if(!TextUtils.isEmpty(actualId)) {
                    message = Message.createEntity(context, actualId);
                } else {
                    message = Message.createEntity(context, messageId);
                    message.setFormId(messageId);
                }
                getMessages().add(message);
            } else {
                DebugUtility.debugLog("Update to existing message arrived");
            }

            // Returns whether the message changed, and only then is the per-message notification
            // sent.
            boolean messageUpdated = message.updateWithDictionary(context, messageDict, json, updateSender,compareDateWhileUpdating);
            if(!TextUtils.isEmpty(bulkJoinedUserNames)) {
                message.setBulkJoinedUserNames(bulkJoinedUserNames.toString());
            }
            // Messages from others are marked Delivered when their acknowledgement status is
            // unknown. They are also marked when the status is below DeliveredToAll and the
            // message is not yet Shown.
            if ((!message.isSenderIsMe(context)) && (message.getAcknowledgementStatus() == null
                    || (message.getAcknowledgementStatus() <Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDeliveredToAll.ordinal() &&
                    message.getState() != Message.MessageState.Shown.ordinal()))) {

                message.markMessageWithAcknowledgementStatus(Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered, context);
            }

            message.update();
            DebugUtility.debugLog("messageUpdated " + messageUpdated);
            DebugUtility.debugLog("activity date"+activityDate);
            DebugUtility.debugLog("message  date"+message.getDate());
                // Moves activityDate and latestMessageId forward only when this message is newer.
                updateLatestMessage(message);
            update();
            DebugUtility.debugLog("message saved " +notificationName);

            // Notifications and pending-message completion only happen when this room is the
            // active room. Elsewhere the stored data changes silently.
            if (roomId.equalsIgnoreCase(AppConstants.getAppConstantString(context,"active_room_id"))) {
                String messageID = message.getMessageId();
                if (postNotifications) {
                    if (messageID != null && messageUpdated) {
                        Bundle userInfo = new Bundle();
                        userInfo.putString(MessageID,messageID);
                        EventNotification.sendLocalNotification(
                                context,
                                notificationName,
                                message,
                                userInfo);
                        DebugUtility.debugLog("notification " +notificationName + " // "  + messageUpdated);
                    }

                    // The room-level notification (kicked or closed) is sent with the message as
                    // its object and the room id in the bundle.
                    if(!TextUtils.isEmpty(notificationName2)) {

                        Bundle userInfo = new Bundle();
                        userInfo.putString(ChatRoomID,roomId);
                        EventNotification.sendLocalNotification(
                                context,
                                notificationName2,
                                message,
                                userInfo);
                        DebugUtility.debugLog("other notification " +notificationName + "//"  + messageUpdated);
                    }
                }

                // Completes the pending entry that posted this message, so it leaves the candidate
                // list that postPendingMessages draws from.
                if (seqId != null)
                {
                    PendingMessageInfo.markAsCompletedMessageInfoWithSeqId(context,seqId);
                }
            }

            return message;
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Case-insensitive match on the tombstone's message id, without looking at dates.
     */
    private boolean deletedMessagesContainsMessageID(String messageID)
    {
        if (getDeletedMessages() != null) {
            for (DeletedMessage message : getDeletedMessages()) {
                if (message.getMessageId().equalsIgnoreCase(messageID)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive match on form id, with no date check. Used for non-smart messages in
     * updateMessageDict.
     */
    private boolean deletedMessagesContainsFormId(String formId)
    {
        if (getDeletedMessages() != null) {
            for (DeletedMessage message : getDeletedMessages()) {
                if (message.getFormId().equalsIgnoreCase(formId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on form id and counts a hit only when the tombstone is dated at or after the
     * incoming date.
     */
    private boolean deletedMessagesContainsFromID(String formID, long date)
    {
        if (getDeletedMessages() != null) {
            for (DeletedMessage message : getDeletedMessages()) {
                if (message.getFormId().equalsIgnoreCase(formID)){
                    if (message.getDate() >= date) {
                        return true;
                    }
                }
            }
        }


        return false;
    }

    private void refreshObject() {
    }

    /**
     * The active room comes from the mInstance cache, loaded once and then reused. Every other id,
     * including null, goes to DatabaseManager on each call.
     */
    public static ChatRoom chatRoomWithID(Context context, String roomID) {
        String currentRoomID = AppConstants.getAppConstantString(context,"active_room_id");
        if (roomID != null && currentRoomID != null && roomID.equalsIgnoreCase(currentRoomID)) {
            if (mInstance == null) {
                DatabaseManager databaseManager = DatabaseManager.getInstance(context);
                mInstance = databaseManager.getChatRoomWithID(roomID);
            }

            return mInstance;
        } else {
            DatabaseManager databaseManager = DatabaseManager.getInstance(context);
            return databaseManager.getChatRoomWithID(roomID);
        }
    }

    public static void clearInstance() {
        mInstance = null;
    }

    //update chat room data when get the room response from server.
    private void updateWithDictionary(Context context, JSONObject roomDict,boolean IgnoreLastMessages) {
        // Applies a full room dictionary: scalar fields, then member reconciliation, then
        // optionally the most recent message, then a save. Each stage has its own try, so a
        // failure in one stage does not stop the next.
        try {
            if ((roomDict != null) && (roomDict.length() > 0)) {

                try {
                    // Fields are set in order, and the first missing key stops the rest. Example:
                    // no "imgUrl" leaves the counts, adminOnly and hideMemberProfile unchanged
                    // while id, date, name and type are already set.
                    roomId = roomDict.getString("_id");
                    createDate = roomDict.getLong("createDate");
                    name = roomDict.getString("name");
                    type = roomDict.getString("type");
                    imageUrl = URLDecoder.decode(roomDict.getString("imgUrl"), "UTF8");
                    bigImageUrl = URLDecoder.decode(roomDict.getString("bigImgUrl"), "UTF8");
                    totalMessages = (short)roomDict.getInt("totalMessages");
                    totalMembers = (short)roomDict.getInt("totalMembers");
                    adminOnly = roomDict.getBoolean("adminOnly");
                    hideMemberProfile = roomDict.getBoolean("hideMemberProfile");
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }

                // Builds the member list the server sent, reusing stored members and creating new
                // ones with id userId+roomId. Each is then filled from its dictionary.
                ArrayList<RoomMember> currentMembers = new ArrayList<RoomMember>();
                try {
                    JSONArray members = roomDict.getJSONArray("members");
                    if(members != null) {
                        for (int index=0; index<members.length(); index++) {
                            JSONObject memberDict = (JSONObject)members.get(index);
                            String userID = memberDict.getString("userId");
                            User user = User.userWithID(userID,context);
                            if (user == null){
                                user = User.createEntity(context,Long.parseLong(userID));
                            }
                            DebugUtility.debugLog("user is " +user);
                            RoomMember roomMember = RoomMember.roomMemberWithRoom(this, user,context);
                            DebugUtility.debugLog("room member is " +roomMember);
                            if (roomMember == null){
                                roomMember = RoomMember.createEntity();
                                roomMember.setRoomUser(user);
                                roomMember.setRoomId(roomId);
                                roomMember.setId(userID + roomId);
                            }
                            roomMember.updateWithDictionary(context,memberDict);
                            currentMembers.add(roomMember);
                        }
                    }
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }


                // Stored members whose user id is not in the new set are deleted, and the cached
                // list is replaced by the new one. With no "members" array the new set is empty,
                // so every stored member is deleted.
                try {
                    // remove all other members that are not in this list
                    if (getMembers() == null) {
                        getMembers();
                    }
                    ArrayList<RoomMember> extraMembers = (ArrayList<RoomMember>) getMembers();

                    // Both maps are keyed by user id, so the membership check is a keyed lookup
                    // rather than a nested scan.
                    LongSparseArray<RoomMember> extra = new LongSparseArray<RoomMember>();
                    LongSparseArray<RoomMember> current = new LongSparseArray<RoomMember>();


                    for (int i = 0; i < extraMembers.size(); i++) {
                        extra.put(extraMembers.get(i).getRoomUser().getUserId(), extraMembers.get(i));
                    }

                    for (int i = 0; i < currentMembers.size(); i++) {
                        current.put(currentMembers.get(i).getRoomUser().getUserId(), currentMembers.get(i));
                    }

                    for (int i = 0; i < extra.size(); i++) {
                        long key = extra.keyAt(i);
                        RoomMember aMember = current.get(key);
                        if (aMember == null) {
                            RoomMember roomMember = extra.get(key);
                            DebugUtility.debugLog("roomMember: "+roomMember.getRoomUser().getProfileName());
                            roomMember.delete();
                            roomMember = null;
                        }
                    }
                    members = currentMembers;
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }




                try {
                    // Refresh and edit responses pass true to skip this step. Read and delivery
                    // receipts are not applied as messages.
                    if (!IgnoreLastMessages && roomDict.has("mostRecentMessage")) {
                        JSONObject messageDict = roomDict.getJSONObject("mostRecentMessage");
                        if (messageDict != null) {
                            String type = messageDict.getString("type");
                            if (!type.equalsIgnoreCase("msgRead") && !type.equalsIgnoreCase("msgDelivered")) {
                                updateMessageDict(context,messageDict, false, null);
                            }
                        }
                    }

                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }


                update();
                DebugUtility.debugLog("created group");
            }

        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Removes the member from the cached list and the database, lowers totalMembers by one and
     * saves the room. totalMembers must not be null.
     */
    public void removeMember(RoomMember member) {
        getMembers().remove(member);
        totalMembers = (short) (totalMembers - 1);
        member.delete();
        update();
    }

    /**
     * Asks the server to remove a member, but only if that member is in the cached list; otherwise
     * nothing happens. Returns false on every path, and the outcome arrives through the listener.
     */
    public boolean removeMember(final Context context, final RoomMember member, final  OnCompletionListener listener) {
        // The member URL from RoomMember has the user id appended directly.
        String url =  member.getMeberUrl(context)+member.getUserId();
        if (getMembers().contains(member)) {
            DeleteGeneralAPI removeRoomMemberAPIService = new DeleteGeneralAPI(context,url, new OnAPIResponseListener() {
                @Override
                public void onSuccess(Object dataModel) {
                    DebugUtility.debugLog("json object"+dataModel);
                    DebugUtility.debugLog("in on success}}}}}}}}}}}}}}}}}} "+dataModel);
                    boolean success = false;
                    JSONObject retDict = (JSONObject) dataModel;
                    if (retDict != null) {
                        try{
                            if (retDict.has("error")) {
                                String msg = retDict.getString("reason");
                                // An error body with statusCode 404 means the member is already
                                // gone on the server, so it counts as success and the local row is
                                // removed too.
                                if (retDict.getInt("statusCode") == 404) {
                                    success = true;
                                }
                            } else {
                                if(retDict.has("successful")&& retDict.getBoolean("successful")) {
                                    DebugUtility.debugLog("in on success "+retDict.getBoolean("successful"));
                                    success = true;
                                }
                            }
                        } catch (Exception ex) {
                            DebugUtility.printStackTrace(ex);
                        }
                    }
                    if (success) {
                        ModelManager.sharedModelManager().suspendDataProcessingQueue();
                        removeMember(member);
                        ModelManager.sharedModelManager().resumeDataProcessingQueue();
                    }

                    if(listener!=null) {
                        if (success)
                            listener.onSuccess(ChatRoom.this);
                        else
                            listener.onError("failed");
                    }
                }

                @Override
                public void onLoadingStart() {
                }

                @Override
                public void onFailure(Object dataModel) {
                    boolean success = false;
                    if (dataModel != null) {
                        try{
                            // A Failure with status 404 is treated the same way as the 404 error
                            // body in onSuccess.
                            Failure networkError  = (Failure)dataModel;
                            if (networkError.getStatusCode() == 404) {
                                success = true;
                            }
                        } catch (Exception ex) {
                            DebugUtility.printStackTrace(ex);
                        }
                    }
                    if (success) {
                        ModelManager.sharedModelManager().suspendDataProcessingQueue();
                        removeMember(member);
                        ModelManager.sharedModelManager().resumeDataProcessingQueue();
                        listener.onSuccess(ChatRoom.this);
                    } else {
                        listener.onError("failed");
                    }


                }

                @Override
                public void onError(Object dataModel) {
                    listener.onError(dataModel);
                }

                @Override
                public void onCancel() {
                    listener.onError("cancel");
                }

                @Override
                public void onConnectionFailure() {
                    listener.onError("connection_failure");
                }
            });

            removeRoomMemberAPIService.start();
        }
        return false;
    }

    public static void pendingMembersForRoom(final Context context, String roomID, final OnCompletionListener listener) {
        // Lists a room's pending invitees. The raw body goes to onSuccess, or the "reason" of an
        // error body goes to onError. The listener must not be null.
        String customUrl = AppConfiguration.currentConfiguration(context).getRoomsURL() + roomID + "/invitees";
        GeneralAPI completionService = new GeneralAPI(context, customUrl, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                try {
                    if (dataModel instanceof JSONObject && ((JSONObject) dataModel).has("error")) {
                        listener.onError(((JSONObject) dataModel).get("reason"));
                    } else {
                        listener.onSuccess(dataModel);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onLoadingStart() {


            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(null);
            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onCancel() {
                listener.onError(null);

            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection_failure");

            }
        });
        completionService.start();

    }

    public static void removePendingMemberForRoom(final Context context, final String roomID, final String inviteeID, final OnCompletionListener listener) {
        // Deletes one invitee. A 404 error body is reported as success with null, because the
        // invitee is already gone.
        String customUrl = AppConfiguration.currentConfiguration(context).getRoomsURL() + roomID + "/invitees/" + inviteeID;
        DebugUtility.debugLog("custom url is "+customUrl);
        DeleteGeneralAPI completionService = new DeleteGeneralAPI(context, customUrl, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                try {
                    if (dataModel instanceof JSONObject && ((JSONObject) dataModel).has("error")) {
                        if(((JSONObject) dataModel).optInt("statusCode") == 404){
                            listener.onSuccess(null);
                        } else {
                            listener.onError(((JSONObject) dataModel).get("reason"));
                        }
                    } else {
                        listener.onSuccess(dataModel);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {



                listener.onError("failed");
            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection_failure");

            }
        });
        completionService.start();

    }

    /**
     * Works out whose departure or kick the event is about. Events about the current user are
     * ignored, and the rest go through updateRoomWithMessageDict. Other event types keep the id 0,
     * so they are applied unless the current user id is 0.
     */
    public static void updateWithEventsDict(Context context, JSONObject eventDict)
    {
        try {

            String eventType = eventDict.getString("type");
            int kickedUserId = 0;
            if (eventType.equalsIgnoreCase("left") || eventType.equalsIgnoreCase("roomDeleted")) {
                if (eventDict.has("replacements")) {
                    JSONObject replacements = eventDict.getJSONObject("replacements");
                    if (replacements != null && replacements.has("target")) {
                        kickedUserId = replacements.getInt("target");
                    }
                }
            } else if (eventType.equalsIgnoreCase("kicked")) {
                // Kicks sent by "system" keep the id 0. Otherwise the sender field is read as an
                // integer id.
                if (!eventDict.getString("sender").equalsIgnoreCase("system")) {
                    kickedUserId = eventDict.getInt("sender");
                }
            }
            if (kickedUserId != CurrentUserInfo.currentUserID(context)) {
                    ChatRoom chatRoom = updateRoomWithMessageDict(context,eventDict);
                    chatRoom.update();
                    DebugUtility.debugLog("chat room updated");
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Loads stored rooms through findAllRooms with the Deleted ordinal. If a filter is set, it
     * then applies the Teamchat group-name and email filters. Exclude mode removes matches.
     * Include mode keeps only matches, and a room matching several entries is added once for each
     * match.
     */
    public static ArrayList<ChatRoom> allChatRooms(Context context) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        ArrayList<ChatRoom> allRooms = (ArrayList<ChatRoom>)databaseManager.findAllRooms((short)ChatRoomState.Deleted.ordinal());
        // The loops iterate this copy while removing from or adding to allRooms, which avoids
        // ConcurrentModificationException.
        ArrayList<ChatRoom> fullRoomlist = new ArrayList<ChatRoom>(allRooms);
        if (Teamchat.mFilterSet) {

            if (Teamchat.mExlude) {
                for (ChatRoom room : fullRoomlist) {
                    if (Teamchat.mFilterListGroups != null) {
                        for (String chatroomname : Teamchat.mFilterListGroups) {

                            if (room.displayName(context).equalsIgnoreCase(chatroomname)) {
                                allRooms.remove(room);
                            }
                        }
                    }
                    if (Teamchat.mFilterListEmails != null) {
                        for (String emali : Teamchat.mFilterListEmails) {
                            // The email filter only applies to one-to-one rooms and checks the
                            // email of each member who is not the logged-in user.
                            if (room.isOneToOne()) {
                                long loggedUserId = CurrentUserInfo.currentUserID(context);
                                for (RoomMember member : room.getMembers()) {
                                    if (member.getUserId() != loggedUserId) {
                                        if (emali.equalsIgnoreCase(User.userWithID(member.getUserId().toString(), context).getEmail())) {
                                            allRooms.remove(room);

                                        }
                                    }
                                }

                            }
                        }
                    }
                }

            } else {
                allRooms.clear();
                for (ChatRoom room : fullRoomlist) {
                    if (Teamchat.mFilterListGroups != null) {
                        for (String chatroomname : Teamchat.mFilterListGroups) {

                            if (room.displayName(context).equalsIgnoreCase(chatroomname)) {
                                allRooms.add(room);
                            }
                        }
                    }
                    if (Teamchat.mFilterListEmails != null) {
                        for (String emali : Teamchat.mFilterListEmails) {
                            if (room.isOneToOne()) {
                                long loggedUserId = CurrentUserInfo.currentUserID(context);
                                for (RoomMember member : room.getMembers()) {
                                    if (member.getUserId() != loggedUserId) {
                                        if (emali.equalsIgnoreCase(User.userWithID(member.getUserId().toString(), context).getEmail())) {
                                            allRooms.add(room);

                                        }
                                    }
                                }

                            }
                        }
                    }
                    }


            }
        }
        try {
            // Sorted newest first by compareTo. A sort failure is logged and the order left as is.
            Collections.sort(allRooms);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allRooms;
    }

    /**
     * Same stored-room query as allChatRooms, with no Teamchat filters applied.
     */
    public static ArrayList<ChatRoom> allChatRoomsWithoutFilter(Context context) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        ArrayList<ChatRoom> allRooms = (ArrayList<ChatRoom>)databaseManager.findAllRooms((short)ChatRoomState.Deleted.ordinal());

        try {
            Collections.sort(allRooms);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allRooms;

    }

    /**
     * activityDate of the newest room. It is 0 when there are no rooms, because the index error is
     * caught, and also when that room's activityDate is null.
     */
    public static long latestMessageDate(Context context) {
        long latestTime = 0L;
        try {
            ChatRoom firstChatRoom = allChatRooms(context).get(0);
            latestTime = firstChatRoom.getActivityDate();
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        return latestTime;
    }

    /**
     * Deletes the room's local messages, pending messages and their rich media, then resets the
     * latest-message and unread caches. Nothing happens when there are no messages. With
     * keepRecordOfLatestMessages, recent messages are first recorded as tombstones so later server
     * copies of them are rejected.
     */
    public void clearMessages(Context context,boolean keepRecordOfLatestMessages) {
        DebugUtility.debugLog("messages size " +allMessages().size());
        DebugUtility.debugLog("deleted messages size " +getDeletedMessages().size());
        ArrayList<Message> messages = (ArrayList<Message>) getMessages();
        ArrayList<PendingMessageInfo> pendingMessages = (ArrayList<PendingMessageInfo>) getPendingMessages();
        ArrayList<RichMediaInfo> richMedias=null;
        DatabaseManager manager = DatabaseManager.getInstance(context);
        if ((messages != null) && (messages.size() > 0)) {
            // keep the report of messages
            if (keepRecordOfLatestMessages) {
                long date;
                // Window edge is the user's private event time minus 30 seconds. Example:
                // 1,000,000 gives 970,000, so a message at 980,000 gets a tombstone and one at
                // 960,000 does not. actualDate is used in preference to date.
                long referencTime = CurrentUserInfo.currentUserPrivateEventTime(context) - 30*1000;
                ArrayList<Integer> latestMessageIndex=new ArrayList<Integer>();
                DebugUtility.debugLog("refernce time "+referencTime);
                for (Message message : messages) {
                    if(message.getActualDate() != null) {
                        date = message.getActualDate();
                    } else {
                        date = message.getDate();
                    }
                    if (date > referencTime) {
                        latestMessageIndex.add(messages.indexOf(message));
                    }
                }
                ArrayList<DeletedMessage> newDeletedMessages = new ArrayList<DeletedMessage>();
                if(latestMessageIndex.size() > 0) {
                    ArrayList<Message> latestMessages = new ArrayList<Message>();
                    for(int index=0; index<latestMessageIndex.size();index++) {
                        int messageIndexToRemove=latestMessageIndex.get(index);
                        latestMessages.add(messages.get(messageIndexToRemove));
                    }
                    // Reuses a stored tombstone for the same message id when there is one.
                    // Otherwise a new one is made with the room, message and form ids.
                    for (Message message : latestMessages) {
                        DeletedMessage deletedMessage = DeletedMessage.getDeletedMessage(context,message.getMessageId());
                        if (deletedMessage == null) {
                            deletedMessage = DeletedMessage.createDeletedMessageEntity(context,message.getMessageId());
                            deletedMessage.setRoomId(roomId);
                            deletedMessage.setMessageId(message.getMessageId());
                            deletedMessage.setFormId(message.getFormId());
                        }
                        if(message.getActualDate() != null) {
                            deletedMessage.setDate(message.getActualDate());
                        } else {
                            deletedMessage.setDate(message.getDate());
                        }
                        deletedMessage.update();
                        newDeletedMessages.add(deletedMessage);
                    }
                }
                // Both maps are keyed by message id. Old tombstones with no matching new one are
                // deleted, and the cached list becomes the new set.
                HashMap<String, DeletedMessage> newdeletedLongSparseArray = new HashMap<>();
                HashMap<String, DeletedMessage> olddeletedLongSparseArray = new HashMap<>();
                if(newDeletedMessages.size() >0) {
                    for (int index = 0; index < newDeletedMessages.size(); index++) {
                        newdeletedLongSparseArray.put(newDeletedMessages.get(index).getMessageId(), newDeletedMessages.get(index));
                    }
                }

                if(getDeletedMessages() != null && getDeletedMessages().size() > 0) {
                    for (int index = 0; index < getDeletedMessages().size(); index++) {
                        olddeletedLongSparseArray.put(getDeletedMessages().get(index).getMessageId(), getDeletedMessages().get(index));
                    }
                }

                if (getDeletedMessages() != null && getDeletedMessages().size() > 0) {

                    for (String deletmessageKey : olddeletedLongSparseArray.keySet()) {
                        if(newdeletedLongSparseArray.get(deletmessageKey) != null) {

                        } else {
                            DeletedMessage deletemessage = olddeletedLongSparseArray.get(deletmessageKey);
                            deletemessage.delete();
                        }
                    }
                }
                deletedMessages = newDeletedMessages;
            } else {
                // Without keeping records, every tombstone is deleted, so all messages may arrive
                // again later.
                if(getDeletedMessages().size() >0){
                    manager.deleteDeletedMessages((ArrayList<DeletedMessage>) getDeletedMessages());
                    deletedMessages = new ArrayList<DeletedMessage>();
                }

            }
            // Rich media attached to pending messages is gathered before the pending rows are
            // deleted, so its rows are deleted as well.
            if ((pendingMessages != null) && (pendingMessages.size() > 0)) {
                for (PendingMessageInfo pendingMessageInfo : pendingMessages) {
                    if (pendingMessageInfo != null && pendingMessageInfo.isRichMediaType()) {
                        if (richMedias == null)
                            richMedias = new ArrayList<>();
                        richMedias.addAll(pendingMessageInfo.getRichMediaInfo());
                    }
                }
            }
            if (messages != null) {
                manager.deleteMessages(messages);

            }
            if (pendingMessages != null) {
                manager.deletePendingMessages(pendingMessages);

            }
            if (richMedias != null) {
                manager.deleteRichMedias(richMedias);
            }

            // The cached lists are cleared after the database deletes, so the in-memory state
            // matches.
            getMessages().clear();
            getPendingMessages().clear();

            resetLatestMessage();
            resetUnreadMessagesCount();

            DebugUtility.debugLog("messages size " +allMessages().size());
            DebugUtility.debugLog("deleted messages size " +getDeletedMessages().size());



        }
    }

    /**
     * When totalMembers is known, the room is refreshed before leaving. A 403 on the refresh still
     * proceeds.
     */
    public boolean leaveGroupWithCompletionHandler(final Context context, final OnCompletionListener listener) {
        if(totalMembers != null) {
            refreshRoomInfoWithCompletionHandler(context,new OnCompletionListener () {

                @Override
                public void onSuccess(Object dataModel) {

                    leaveGroupAfterRefreshWithCompletionHandler(context,listener);

                }

                @Override
                public void onError(Object errorMessage) {
                    // Any error other than a 403 Failure, including null or a non-Failure object,
                    // goes straight to the listener without leaving. Returns false on every path,
                    // and the outcome arrives through the listener.
                    if (errorMessage != null) {
                        Failure networkError = errorMessage instanceof Failure ? (Failure) errorMessage : null;
                        if (networkError != null && networkError.getStatusCode() == 403) {
                            leaveGroupAfterRefreshWithCompletionHandler(context,listener);

                        } else {
                            listener.onError(errorMessage);
                        }
                    } else {
                        listener.onError(errorMessage);
                    }
                }

            });
        } else {
            leaveGroupAfterRefreshWithCompletionHandler(context,listener);
        }
        return false;

    }

    /**
     * When the user is listed as a member and the room is neither kicked nor closed, the server
     * removal runs first. Otherwise the room is only marked Deleted locally. Both paths clear
     * messages while keeping tombstones. Returns false on every path.
     */
    public boolean leaveGroupAfterRefreshWithCompletionHandler(final Context context, final OnCompletionListener listener) {
        long loggedUserId = CurrentUserInfo.currentUserID(context);
        int loggedUserIndex = -1;
        ArrayList<RoomMember> roomMembers = (ArrayList<RoomMember>) getMembers();
        for (RoomMember member : roomMembers) {
            if (loggedUserId == member.getUserId()) {
                loggedUserIndex = roomMembers.indexOf(member);
                break;
            }
        }
        // A kicked or closed room skips the server call, because the user is no longer an active
        // member there.
        if (status == ChatRoomState.Kicked.ordinal() || status ==  ChatRoomState.Closed.ordinal()) {
            loggedUserIndex = -1;
        }
        if (loggedUserIndex != -1) {
            removeMember(context,roomMembers.get(loggedUserIndex), new OnCompletionListener() {
                @Override
                public void onSuccess(Object dataModel) {
                    status = (short)ChatRoomState.Deleted.ordinal();
                    clearMessages(context,true);
                    update();
                    if (listener != null)
                        listener.onSuccess(null);

                }

                @Override
                public void onError(Object errorMessage) {
                    listener.onError(errorMessage);
                }
            });

        } else {

            status = (short)ChatRoomState.Deleted.ordinal();
            clearMessages(context,true);
            update();
            if (listener != null)
                listener.onSuccess(null);

        }

        return false;
    }

    /**
     * Asks the server to delete the room. A 404 error body also counts as success. Success marks
     * the room Deleted, clears messages and tombstones, and passes true to the listener. The
     * listener must not be null.
     */
    public void closeGroupWithCompletionHandler(final Context context, final OnCompletionListener listener) {
        DeleteGeneralAPI closeRoomService = new DeleteGeneralAPI(context, getUrl(context), new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                try {
                    JSONObject retDict = (JSONObject) dataModel;
                    if (retDict != null) {
                        boolean success = false;
                        if (retDict.has("error")) {
                            String msg = retDict.getString("reason");
                            if (retDict.getInt("statusCode") == 404) {
                                success = true;
                            }
                        } else {
                            if (retDict.optBoolean("successful")) {
                                success = true;
                            }
                        }

                        if (success) {
                            status = (short)ChatRoomState.Deleted.ordinal();
                            clearMessages(context,false);
                            update();
                            listener.onSuccess(true);
                        } else {
                            listener.onError(retDict.optString("reason", null));
                        }
                    }
                }catch (Exception ex){
                    DebugUtility.printStackTrace(ex);
                }

            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(null);

            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {
                listener.onError(null);

            }
        });
        closeRoomService.start();

    }

    public boolean postPrivateMessage(Context context, String message, boolean isSmartMessage, OnCompletionListener listener) {
        // No linked message or chatlet sequence number, and the synchronous flag is false.
        return postPrivateMessage(context, message, isSmartMessage, false,null,null,listener);
    }

    public boolean postPrivateMessage(Context context, String message, boolean isSmartMessage,Message linkedMessage,String chatletSeqNumber, OnCompletionListener listener) {
        return postPrivateMessage(context, message, isSmartMessage, false,linkedMessage,chatletSeqNumber,listener);
    }

    /**
     * Posts a message to the server and applies the echoed message through updateMessageDict.
     * Returns true on every path, and the outcome arrives through the listener, which must not be
     * null. An analytics event is sent for each outcome except cancel.
     */
    public boolean postPrivateMessage(final Context context, final String message, boolean isSmartMessage, boolean synchronoulsy, final Message linkedMessage, String chatletSeqNumber, final OnCompletionListener listener) {
        // A stored request counter is increased and saved before sending. Example: stored 41 sends
        // "42" and stores 42.
        long reqId = AppConstants.getAppConstantLong(context,"request_id")+1;
        AppConstants.saveAppConstant(context,"request_id",reqId);

        PostPrivateMessageAPI postMessageAPIService = new PostPrivateMessageAPI(context, getMessagesUrl(context), message, isSmartMessage, ""+reqId,chatletSeqNumber, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                JSONObject messageDict = (JSONObject) dataModel;
                if (messageDict != null) {
                    boolean shouldPostNotification = false;
                    // A reply to a linked message does not send per-message notifications from
                    // updateMessageDict. ChatRoomUpdatedNotification below is sent in both cases.
                    if (linkedMessage == null) {
                        shouldPostNotification = true;
                    }
                    Message newMessage = updateMessageDict(context,messageDict, shouldPostNotification, linkedMessage);
                    if (newMessage != null) {
                        // The echoed message moves to Delivered when its acknowledgement status is
                        // unknown or still Init.
                        if (newMessage.getAcknowledgementStatus() == null) {
                            newMessage.markMessageWithAcknowledgementStatus(Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered,context);
                        } else {
                            if (newMessage.getAcknowledgementStatus()== Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusInit.ordinal()) {
                                newMessage.markMessageWithAcknowledgementStatus(Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered,context);
                            }
                        }

                    }
                    Bundle userInfo = new Bundle();
                    userInfo.putString(ChatRoomID,roomId);
                    EventNotification.sendLocalNotification(
                            context,
                            ChatRoomUpdatedNotification,
                            ChatRoom.this,
                            userInfo);
                    listener.onSuccess(newMessage);
                    sendEvent(message, true, context,newMessage);
                } else {
                    listener.onError(null);
                    sendEvent(message, false, context,null);
                }
                ModelManager.sharedModelManager().resumeDataProcessingQueue();

            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError("failed");
                sendEvent(message, false, context,null);
                ModelManager.sharedModelManager().resumeDataProcessingQueue();
            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
                sendEvent(message, false, context,null);
                ModelManager.sharedModelManager().resumeDataProcessingQueue();
            }

            @Override
            public void onCancel() {
                listener.onError("canceled");
                ModelManager.sharedModelManager().resumeDataProcessingQueue();
            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection failure");
                sendEvent(message, false, context,null);
                ModelManager.sharedModelManager().resumeDataProcessingQueue();
            }
        });
        postMessageAPIService.showErrorMessage(false);
        postMessageAPIService.start();
        // Suspended after start, and resumed once in each terminal callback: success, failure,
        // error, cancel and connection failure.
        ModelManager.sharedModelManager().suspendDataProcessingQueue();

        return true;
    }

    /**
     * Reloads the room from the server without applying its most recent message. An error body
     * reports its "reason" through onError, and a good one updates this instance before onSuccess.
     * Cancel does not reach the listener.
     */
    public void refreshRoomInfoWithCompletionHandler(final Context context, final OnCompletionListener listener) {
        GeneralAPI refreshRoomAPIService = new GeneralAPI(context, getUrl(context), new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                boolean success = false;
                String msg = "";
                JSONObject roomDict = null;
                if (dataModel != null) {
                    try {
                        roomDict = (JSONObject) dataModel;
                        if (roomDict != null) {
                            if (roomDict.has("error")) {
                                msg = roomDict.getString("reason");
                            } else {
                                success = true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }
                if (success) {
                    ModelManager.sharedModelManager().suspendDataProcessingQueue();
                    updateWithDictionary(context,roomDict, true);
                    ModelManager.sharedModelManager().resumeDataProcessingQueue();
                    update();
                }

                if (listener != null) {
                    if (success) {
                        listener.onSuccess(ChatRoom.this);
                    } else {
                        listener.onError(msg);
                    }
                }
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                if (listener != null)
                    listener.onError(dataModel);
            }

            @Override
            public void onError(Object dataModel) {
                if (listener != null)
                    listener.onError(dataModel);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {
                listener.onError(null);

            }
        });

        refreshRoomAPIService.start();

    }

    /**
     * Sends new room settings and applies the server's returned room dictionary, skipping its last
     * message. An error body reports "reason" through onError. A null body calls neither listener
     * method.
     */
    public void updateRoomWithName(final Context context, String name, String thumbImage, String largeImage, boolean adminOnly,boolean hideMemberProfile, final OnCompletionListener listener) {
        UpdateRoomInfoAPI updateRoomInfoAPIService = new UpdateRoomInfoAPI(context,roomId, name, thumbImage, largeImage, adminOnly,hideMemberProfile, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                boolean success = false;
                JSONObject retDict = (JSONObject) dataModel;
                if (retDict != null) {
                    try {
                        if (retDict.has("error")) {
                            String msg = retDict.getString("reason");
                            if (listener != null)
                                listener.onError(msg);
                        } else {
                            success = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (success) {
                    ModelManager.sharedModelManager().suspendDataProcessingQueue();
                    updateWithDictionary(context,retDict, true);
                    refreshObject();
                    ModelManager.sharedModelManager().resumeDataProcessingQueue();

                    if (listener != null)
                        listener.onSuccess(ChatRoom.this);
                }
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(null);

            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection_failure");

            }
        });
        updateRoomInfoAPIService.start();
    }

    public void addContacts(final Context context, ArrayList<Teamchat.TCTeamchatContact> comprehensiveContactArray, final OnCompletionListener listener) {
        // Same email-before-phone split as the contact overload of createRoomWithName.
        String[] memberId = new String[0];
        ArrayList<String> emailsArrayList = new ArrayList<String>();
        ArrayList<String> phonesArrayList = new ArrayList<String>();

        for (Teamchat.TCTeamchatContact teamchatContact : comprehensiveContactArray) {
            if (!TextUtils.isEmpty(teamchatContact.email)) {
                emailsArrayList.add(teamchatContact.email);
            } else {
                if (!TextUtils.isEmpty(teamchatContact.phone)) {
                    phonesArrayList.add(teamchatContact.phone);
                }
            }
        }
        String[] emailsArray = emailsArrayList.toArray(new String[emailsArrayList.size()]);
        String[] phonesArray = phonesArrayList.toArray(new String[phonesArrayList.size()]);

        addContacts(context, memberId, emailsArray, phonesArray, listener);
    }

    /**
     * Invites members. Only a JSONArray response counts as success, and each entry upserts a user
     * and a room member. totalMembers goes up once per returned entry, whether or not a member row
     * already existed. Example: 3 entries add 3.
     */
    public void addContacts(final Context context, String[] membersArray, String[] emailsArray, String[] phonesArray, final OnCompletionListener listener) {
        InviteMembersToRoomAPI inviteMembersService = new InviteMembersToRoomAPI(context,membersArray, emailsArray, phonesArray, getMembersUrl(context), new OnAPIResponseListener() {
            String msg = new String();

            @Override
            public void onSuccess(Object dataModel) {
                    boolean success = false;

                Object jsonResponse = dataModel;
                try {
                    if (jsonResponse != null) {
                        if (jsonResponse instanceof JSONArray) {
                            success = true;
                        } else {
                            // A non-array body is read as an error object, and its "reason" is
                            // kept in msg for onError and onCancel.
                            if (((JSONObject) jsonResponse).has("error"))
                                msg = ((JSONObject) jsonResponse).getString("reason");
                        }
                    }
                    if (success) {
                        ModelManager.sharedModelManager().suspendDataProcessingQueue();
                        RoomMember member;
                        JSONArray jsonArray = (JSONArray) jsonResponse;
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonDict = jsonArray.getJSONObject(index);
                            if (jsonDict != null) {
                                String userId = jsonDict.getString("userId");
                                User user = User.userWithID(userId, context);
                                if (user == null) {
                                    user = User.createEntity(context, Long.parseLong(userId));
                                }
                                member = RoomMember.roomMemberWithRoom(ChatRoom.this, user, context);
                                if (member == null) {
                                    member = RoomMember.createEntity();


                                    member.setRoomId(roomId);
                                    member.setRoomUser(user);
                                    member.setId(userId + roomId);
                                    member.updateWithDictionary(context, jsonDict);
                                    getMembers().add(member);
                                }
                                setTotalMembers((short) (totalMembers + 1));

                            }
                        }
                        ModelManager.sharedModelManager().resumeDataProcessingQueue();
                        update();
                        listener.onSuccess(ChatRoom.this);
                    } else {
                        listener.onError(msg);
                    }

                }catch (Exception ex) {
                        DebugUtility.printStackTrace(ex);
                    }
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(dataModel);
                DebugUtility.debugLog("onfailure");
            }

            @Override
            public void onError(Object dataModel) {

                listener.onError(dataModel);
                DebugUtility.debugLog("onerreor");
            }

            @Override
            public void onCancel() {

                listener.onError(msg);
                DebugUtility.debugLog("oncancel");
            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection_failure");

            }
        });
        inviteMembersService.start();
    }

    /**
     * Makes the given member the room admin on the server. On a "successful": true reply, every
     * cached member loses the creator flag and the given member gets it, each saved.
     * ChatRoomUpdatedNotification uses the member's room id.
     */
    public void changeAdmin(final Context context, final RoomMember member, final OnCompletionListener listener) {
        ChangeRoomAdminAPI changeRoomAdminAPIService = new ChangeRoomAdminAPI(context,roomId, member.getUserId(), new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                try {
                    boolean success = false;
                    JSONObject retDict = (JSONObject) dataModel;
                    DebugUtility.debugLog("change admin response " + retDict);
                    if (retDict != null && retDict.has("successful")) {
                        if (retDict.getBoolean("successful"))
                            success = true;
                    }
                    if (success) {
                        DebugUtility.debugLog("changing the admin " + ChatRoom.this.getMembers().size());
                        ModelManager.sharedModelManager().suspendDataProcessingQueue();
                        for (RoomMember existingMember : getMembers()) {
                            RoomMember member = RoomMember.roomMemberWithRoom(ChatRoom.this, existingMember.getRoomUser(),context);
                            DebugUtility.debugLog("member from table " + member);
                            existingMember.setIsCreator(false);
                            existingMember.update();
                            DebugUtility.debugLog("setting to false");
                        }
                        member.setIsCreator(true);
                        member.update();
                        DebugUtility.debugLog("setting to true for this member");
                        ModelManager.sharedModelManager().resumeDataProcessingQueue();
                        String roomID = member.getRoomId();
                        if (roomID != null) {
                            Bundle userInfo = new Bundle();
                            userInfo.putString(ChatRoomID,roomID);
                            EventNotification.sendLocalNotification(
                                    context,
                                    ChatRoomUpdatedNotification,
                                    ChatRoom.this,
                                    userInfo);
                        }
                        if (listener != null)
                            listener.onSuccess(ChatRoom.this);
                    }

                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);
                }
            }

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(null);

            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {
                DebugUtility.debugLog("connection error");
                listener.onError("connection_failure");

            }
        });
        changeRoomAdminAPIService.start();

    }

    @Override
    public int compareTo(ChatRoom compareObject) {
        int result = -1;
        try {
            result = (new Date(compareObject.activityDate)).compareTo(new Date(this.activityDate));
        } catch(Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return result;
    }

    public static void memberDetailsForRoomID(final Context context, String roomId,Long userId, final OnCompletionListener listener) {
        // Fetches one member's details and parses the body's string form into TeamchatUser with
        // Gson. A null body calls neither listener method.
        String customUrl = AppConfiguration.currentConfiguration(context).getRoomsURL() + roomId+"/members/"+userId;
        GeneralAPI completionService = new GeneralAPI(context, customUrl, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                if (dataModel != null) {
                    TeamchatUser teamchatUser = new Gson().fromJson(dataModel.toString(), TeamchatUser.class);
                    if (teamchatUser != null) {
                        listener.onSuccess(teamchatUser);
                    }

                }
            }

            @Override
            public void onLoadingStart() {


            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(null);
            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection_failure");

            }
        });
        completionService.start();
    }

    /**
     * Ordinals are stored in the status column, so reordering or inserting values would change the
     * meaning of stored rows.
     */
    public enum ChatRoomState{Shown, Deleted, Kicked, Closed};
    //customized final url.
    public String getUrl(Context context){

        // Room endpoints are the configured rooms base URL followed by the room id; members and
        // messages add "/members" and "/messages".
        String url= AppConfiguration.currentConfiguration(context).getRoomsURL()+roomId;
        return url;
    }

    public String getMembersUrl(Context context){

        String membersUrl= AppConfiguration.currentConfiguration(context).getRoomsURL()+roomId+"/members";
        return membersUrl;
    }

    public String getMessagesUrl(Context context){

        String messagesUrl = AppConfiguration.currentConfiguration(context).getRoomsURL()+roomId+"/messages";
        return messagesUrl;
    }

    /**
     * Looks the message up by latestMessageId when one is set. Otherwise, or when the lookup finds
     * nothing, the last message in sorted order is used and its id saved. An empty message list
     * throws inside the try, and the method returns whatever latestMessage already held.
     */
    public Message getLatestMessage(Context context) {
        try {
            int index = 0;
            if (!TextUtils.isEmpty(latestMessageId)) {
                latestMessage = Message.messageWithID(context, latestMessageId);
            }
            if (latestMessage == null) {
                Collections.sort(getMessages());
                index = getMessages().size() - 1;
                latestMessage = getMessages().get(index);
                latestMessageId = latestMessage.getMessageId();
                update();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return latestMessage;
    }

    /**
     * Cache behind getLatestMessage. updateLatestMessage, clearLatestMessage and
     * resetLatestMessage set it to null.
     */
    private Message latestMessage;

    /**
     * Keeps latestMessageId, so the next getLatestMessage loads the message again by id.
     */
    public void clearLatestMessage() {
        latestMessage = null;
    }

    public void resetUnreadMessagesCount() {
        unreadMessagesCount = -1;
    }

    public void resetLatestMessage() {
        latestMessageId = null;
        latestMessage = null;
    }

    /**
     * A null status counts as not closed, and isKicked below treats null the same way.
     */
    public boolean isClosed() {
        boolean isClosed = false;
        if (getStatus() != null && getStatus() == ChatRoomState.Closed.ordinal())
            isClosed = true;

        return isClosed;

    }

    public boolean isKicked() {
        boolean isClosed = false;
        if (getStatus() != null && getStatus() == ChatRoomState.Kicked.ordinal())
            isClosed = true;

        return isClosed;

    }

    /**
     * Builds an analytics event for a posted message. A body that is not valid JSON becomes "Send
     * Text message". Otherwise replies, location check-ins, files by MIME prefix (image, video,
     * other) and forms are told apart. Any exception while sending is swallowed.
     */
    private void sendEvent(String message, boolean success,Context context, Message newMessage) {
        try {
            String eventName = null;
            JSONObject properties = new JSONObject();
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(context));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            properties.put("Success status", ((success == true)?"Success":"Failure"));
            properties.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(context));
            try{
                JSONObject realMessage=new JSONObject(message);
                if(isReply(realMessage)){
                    eventName= "Post a reply";
                    properties.put("Adminonly group",getAdminOnly()==true? "Yes":"No" );
                    properties.put("Hide Member Info",hideMemberProfile()==true? "Yes":"No" );
                    properties.put("Group Name",getName() );
                    properties.put("Chatlet Category",getStringFromJSON(realMessage,"displayname") );
                    properties.put("Form type",getStringFromJSON(realMessage,"type") );
                    properties.put("Form Id",getStringFromJSON(realMessage,"formid") );
                    properties.put("NumberOfMembers",getMembers().size());
                    properties.put("isAdmin",isCurrentUserAdmin(context));



                }else if(isLocationPost(realMessage)){
                    eventName= "Post- Location";
                    properties.put("Group Name",getName() );
                }    else {
                    String fileType=getFileType( realMessage);
                    if( !fileType.isEmpty()){
                        properties.put("Group Name",getName() );
                        if(fileType.startsWith("image")){
                            eventName= "Post- Photo";

                        }else if( fileType.startsWith("video")){
                            eventName = "Post- Video";
                        }else {
                            eventName= "Post- File";
                        }
                    }else {
                        eventName= "Post Form";
                        properties.put("Chatlet Category",getStringFromJSON(realMessage,"displayname") );
                        properties.put("Form type",getStringFromJSON(realMessage,"type") );
                        if(newMessage != null) {
                            properties.put("Form Id",newMessage.getFormId() );
                        }

                        properties.put("NumberOfMembers",getMembers().size());
                        properties.put("isAdmin",isCurrentUserAdmin(context));

                    }
                }
            }catch (Exception e){
                eventName= "Send Text message";
                properties.put("Adminonly group",getAdminOnly()==true? "Yes":"No" );
                properties.put("NumberOfMembers",getMembers().size() );
                properties.put("isAdmin",isCurrentUserAdmin(context));

            }

            AnalyticsTrackingHelper.TrackEvent(context,eventName,properties, false );
        }catch (Exception e){

        }
    }

    /**
     * A reply is either action "Reply" or type "locresp". Missing or non-string fields give false.
     */
    private  boolean isReply(JSONObject originalMessage){
        boolean result=false;
        try{

            if(originalMessage.has("action")&&(originalMessage.getString("action").equalsIgnoreCase("Reply"))){
                result=true;
            }else if(originalMessage.has("type")&&(originalMessage.getString("type").equalsIgnoreCase("locresp"))){
                result=true;
            }
        }catch (JSONException ex){

        }
        return  result;
    }
    /**
     * A location post has displayname "Checkin", compared without case.
     */
    private  boolean isLocationPost(JSONObject originalMessage){
        boolean result=false;
        try{

            if(originalMessage.has("displayname")&&(originalMessage.getString("displayname").equalsIgnoreCase("Checkin"))){
                result=true;
            }
        }catch (JSONException ex){

        }
        return  result;
    }
    /**
     * Returns "" when there is no "fileMime", which sendEvent reads as a form rather than a file.
     */
    private String getFileType(JSONObject originalMessage){
        String result="";
        try {
            if(originalMessage.has("fileMime")){
                result= originalMessage.getString("fileMime");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }
    /**
     * Returns "" for a missing key, so analytics properties are never left unset.
     */
    private String getStringFromJSON(JSONObject originalMessage,String key){
        String result="";
        try{

           result= originalMessage.getString(key);
        }catch (JSONException ex){

        }
        return  result;
    }
    // pending message....

    public static ArrayList<ChatRoom> allRoomsWithPendingMessage(Context context) {
        // Starts from the filtered room list, keeps rooms with at least one candidate pending
        // message, and sorts them newest first.
        ArrayList<ChatRoom> allChatRooms = allChatRooms(context);
        ArrayList<ChatRoom> allRoomsWithPendingMessage = new ArrayList<ChatRoom>();
        for (ChatRoom chatRoom : allChatRooms) {
            if (chatRoom.candidatePendingMessages().size() > 0) {
                allRoomsWithPendingMessage.add(chatRoom);
            }
        }
        Collections.sort(allRoomsWithPendingMessage);
        return allRoomsWithPendingMessage;
    }

    /**
     * Posts the room's first candidate pending message. Returns true when that message is already
     * posting, postMessage's result when it is not, and false when there are no pending messages.
     */
    public boolean postPendingMessages(Context context) {
        if ((getPendingMessages() != null) && (getPendingMessages().size() > 0)) {
            PendingMessageInfo pendingMessageInfo = firstPendingMessage();
            if (pendingMessageInfo != null) {
                if (!(pendingMessageInfo.postingInProgress()))
                    return (pendingMessageInfo.postMessage(context));
                else
                    return true;
            }
        }

        return false;
    }

    private boolean postingInProgress() {
        PendingMessageInfo pendingMessageInfo = firstPendingMessage();
        return (pendingMessageInfo.postingInProgress());
    }

    private void updateLatestMessage(Message latestMessage) {
        // Only moves forward. Example: activityDate 1000 with a message dated 900 changes nothing.
        // A newer message also invalidates the cached latest message and the unread count. The
        // room is not saved here.
        if (activityDate == null || (activityDate < latestMessage.getDate())) {
            activityDate= latestMessage.getDate();
            latestMessageId = latestMessage.getMessageId();
            this.latestMessage = null;
            unreadMessagesCount = -1;
            DebugUtility.debugLog("new activity time"+this.activityDate);
        }
    }

    /**
     * Pending entries whose isFailed check is true, collected into a set.
     */
    private HashSet<PendingMessageInfo> failedPendingMessages() {
        HashSet<PendingMessageInfo> pendingMessages = new HashSet<PendingMessageInfo>();
        for (PendingMessageInfo pendingMessage : getPendingMessages()) {
            if (pendingMessage.isFailed()) {
                pendingMessages.add(pendingMessage);
            }
        }
        return pendingMessages;
    }

    /**
     * Pending entries whose isCompletd check is true, collected into a set.
     */
    private HashSet<PendingMessageInfo> completedPendingMessages() {
        HashSet<PendingMessageInfo> pendingMessages = new HashSet<PendingMessageInfo>();
        for (PendingMessageInfo pendingMessage : getPendingMessages()) {
            if (pendingMessage.isCompletd()) {
                pendingMessages.add(pendingMessage);
            }
        }

        return pendingMessages;
    }

    /**
     * Candidates are entries in default or init state or already posting, sorted by
     * PendingMessageInfo's natural order. The first one is posted next.
     */
    private ArrayList<PendingMessageInfo> candidatePendingMessages() {
        ArrayList<PendingMessageInfo> pendingMessages = new ArrayList<PendingMessageInfo>();
        for (PendingMessageInfo pendingMessage : getPendingMessages()) {
            if ((pendingMessage.isDefault()) || (pendingMessage.isInit()) || (pendingMessage.postingInProgress())) {
                pendingMessages.add(pendingMessage);
            }
        }
        Collections.sort(pendingMessages);
        return pendingMessages;
    }

    /**
     * The index 0 lookup needs at least one candidate. postPendingMessages reaches it only when
     * the pending list is not empty.
     */
    private PendingMessageInfo firstPendingMessage() {
        ArrayList<PendingMessageInfo> candidatePendingMessages = candidatePendingMessages();
        return candidatePendingMessages.get(0);
    }

    private Message createMessage(Context context) {
        // A local message with a random UUID id and the current time, added to the cached list
        // before the server knows it. updateLatestMessage runs first, so the room's activity moves
        // to now.
        Message newMessage = Message.createEntity(context, UUID.randomUUID().toString());
        newMessage.setDate ((new Date()).getTime());
        updateLatestMessage(newMessage);
        if (getMessages() == null)
            messages=new ArrayList<Message>();
        if (getPendingMessages() == null)
            pendingMessages=new ArrayList<PendingMessageInfo>();
        if (getDeletedMessages() == null)
            deletedMessages=new ArrayList<DeletedMessage>();
        if (getMembers() == null)
            members=new ArrayList<RoomMember>();
        getMessages().add(newMessage);

        newMessage.setSenderUser(CurrentUserInfo.currentUserInfo(context).getUser());
        newMessage.setSenderUserId((long)CurrentUserInfo.currentUserID(context));
        // Room id and room come from the active-room constant, not from this instance's roomId.
        newMessage.setRoomId(AppConstants.getAppConstantString(context,"active_room_id"));
        newMessage.setRoom(ChatRoom.chatRoomWithID(context, AppConstants.getAppConstantString(context, "active_room_id")));


        newMessage.setState((short)Message.MessageState.Shown.ordinal());
        return newMessage;
    }

    /**
     * The local message is shown through ChatRoomMessageAddedNotification first, then queued as a
     * Text pending message, and the queue is asked to post.
     */
    public Message postTextMessage(Context context, String textMessage) {
        Message newMessage = createMessage(context);
        newMessage.setType ((short)Message.MessageType.Text.ordinal());
        newMessage.setText(textMessage);


        Bundle userInfo = new Bundle();
        userInfo.putString(MessageID,newMessage.getMessageId());
        EventNotification.sendLocalNotification(
                context,
                ChatRoomMessageAddedNotification,
                newMessage,
                userInfo);

        addPendingMessage(context,textMessage, false, newMessage, PendingMessageInfo.PendingMessageType.Text);
        return newMessage;
    }

    /**
     * The chatlet text is parsed only to read its displayname. Invalid JSON is logged, no
     * notification or pending message is created, and the local message is still returned.
     */
    public Message postChatlet(Context context, String chatletMsgDictionaryString) {
        Message newMessage = createMessage(context);
        try {
            newMessage.setType((short) Message.MessageType.Smart.ordinal());
            newMessage.setFromUser(CurrentUserInfo.currentUserInfo(context).getUser());
            newMessage.setFromUserId((long) CurrentUserInfo.currentUserID(context));
            JSONObject chatletDict = new JSONObject(chatletMsgDictionaryString);
            if (chatletDict != null) {
                if (chatletDict.has("displayname"))
                    newMessage.setDisplayName(chatletDict.getString("displayname"));


                Bundle userInfo = new Bundle();
                userInfo.putString(MessageID, newMessage.getMessageId());
                EventNotification.sendLocalNotification(
                        context,
                        ChatRoomMessageAddedNotification,
                        newMessage,
                        userInfo);

                addPendingMessage(context, chatletMsgDictionaryString, true, newMessage, PendingMessageInfo.PendingMessageType.ChatletPost);

            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return newMessage;
    }

    /**
     * Only the first entry of selectionInfoArray becomes rich media. The pending entry's text is
     * set afterwards and saved.
     */
    public Message postChatletWithMessageString(Context context,String messageString,JSONArray selectionInfoArray) {
        Message newMessage = createMessage(context);
        newMessage.setType((short) Message.MessageType.Smart.ordinal());
        newMessage.setDisplayName(AppUtility.stringForKeyPath(AppUtility.JSONObjectWithData(messageString),"displayname"));
        Bundle userInfo = new Bundle();
        userInfo.putString(MessageID,newMessage.getMessageId());
        EventNotification.sendLocalNotification(
                context,
                ChatRoomMessageAddedNotification,
                newMessage,
                userInfo);
        PendingMessageInfo pendingMessageInfo = addPendingRichMediaWithMediaInfo(context,(JSONObject)AppUtility.getObjectAtIndex(selectionInfoArray,0), newMessage, PendingMessageInfo.PendingMessageType.ChatletPost);
        pendingMessageInfo.setText(messageString);
        pendingMessageInfo.update();
        return newMessage;
    }

    /**
     * Posts one media selection as a Smart message labelled "Rich Media". Upload and posting are
     * started by addPendingRichMediaWithMediaInfo.
     */
    public Message postRichMediaForMediaSelection(Context context,JSONObject selectionAndMediaInfo) {
        Message newMessage = createMessage(context);
        newMessage.setType((short) Message.MessageType.Smart.ordinal());
        newMessage.setDisplayName("Rich Media");
        Bundle userInfo = new Bundle();
        userInfo.putString(MessageID,newMessage.getMessageId());
        EventNotification.sendLocalNotification(
                context,
                ChatRoomMessageAddedNotification,
                newMessage,
                userInfo);
        addPendingRichMediaWithMediaInfo(context,selectionAndMediaInfo, newMessage, PendingMessageInfo.PendingMessageType.RichMedia);
        newMessage.update();
        return  newMessage;

    }

    /**
     * Reuses the linked chatlet message instead of making a new one. Its date is moved to now, and
     * a MessageUpdated notification is sent before a ChatletReply pending entry is queued.
     */
    public void replyToChatlet(Context context, String replyToChatletDictionaryString, Message linkedMessage) {
        linkedMessage.setDate((new Date()).getTime());
        updateLatestMessage(linkedMessage);
        if (getMessages() == null)
            messages=new ArrayList<Message>();
        if (getPendingMessages() == null)
            pendingMessages=new ArrayList<PendingMessageInfo>();
        if (getDeletedMessages() == null)
            deletedMessages=new ArrayList<DeletedMessage>();
        if (getMembers() == null)
            members=new ArrayList<RoomMember>();

        Bundle userInfo = new Bundle();
        userInfo.putString(MessageID,linkedMessage.getMessageId());
        EventNotification.sendLocalNotification(
                context,
                ChatRoomMessageUpdatedNotification,
                linkedMessage,
                userInfo);


        addPendingMessage(context,replyToChatletDictionaryString, false, linkedMessage, PendingMessageInfo.PendingMessageType.ChatletReply);

        linkedMessage.setFromUser(CurrentUserInfo.currentUserInfo(context).getUser());
        linkedMessage.setFromUserId((long)CurrentUserInfo.currentUserID(context));
        linkedMessage.update();
    }

    /**
     * Like replyToChatlet, but every entry of multimediaArray becomes a RichMediaInfo linked to
     * one pending entry. Uploads start before the pending messages are posted.
     */
    public void replyToChatletWithMultipleRichMediaSelectionString(Context context, String messageString, JSONArray multimediaArray, Message linkedMessage) {
        linkedMessage.setDate((new Date()).getTime());
        updateLatestMessage(linkedMessage);
        if (getMessages() == null)
            messages=new ArrayList<Message>();
        if (getPendingMessages() == null)
            pendingMessages=new ArrayList<PendingMessageInfo>();
        if (getDeletedMessages() == null)
            deletedMessages=new ArrayList<DeletedMessage>();
        if (getMembers() == null)
            members=new ArrayList<RoomMember>();
        Bundle userInfo = new Bundle();
        userInfo.putString(MessageID,linkedMessage.getMessageId());
        EventNotification.sendLocalNotification(
                context,
                ChatRoomMessageUpdatedNotification,
                linkedMessage,
                userInfo);
        PendingMessageInfo pendingMessageInfo = createPendingMessageForMessage(context,linkedMessage, PendingMessageInfo.PendingMessageType.ChatletReplyWithMultipleRichMedia, PendingMessageInfo.PendingMessageState.Init, null);
        pendingMessageInfo.setText(messageString);
        for (int index = 0; index < multimediaArray.length(); index++) {
            JSONObject selectionAndMediaInfo = (JSONObject) AppUtility.getJsonObjectAtIndexFromJsonArry(multimediaArray,index);
            RichMediaInfo richMediaInfo = richMediaInfoCreatingTemporaryFileForSelection(context,selectionAndMediaInfo);
            if (richMediaInfo != null) {
                if (pendingMessageInfo.getRichMediaInfo() == null)
                    pendingMessageInfo.initializeRichMediaInfo();
                richMediaInfo.setPendingMessageId(pendingMessageInfo.getPendingMessageId());
                richMediaInfo.setPendingMessage(pendingMessageInfo);
                pendingMessageInfo.getRichMediaInfo().add(richMediaInfo);
                richMediaInfo.update();
            }
        }
        pendingMessageInfo.update();

        linkedMessage.setFromUser(CurrentUserInfo.currentUserInfo(context).getUser());
        linkedMessage.setFromUserId((long)CurrentUserInfo.currentUserID(context));
        linkedMessage.update();
        ModelManager.sharedModelManager().uploadRichMediaFilesToCloud(context);
        ModelManager.sharedModelManager().postPendingMessages(context);

    }

    /**
     * Creates and saves the pending entry with its text, then asks ModelManager to post pending
     * messages.
     */
    private PendingMessageInfo addPendingMessage(Context context, String messageString,  boolean isSmartMessage, Message message, PendingMessageInfo.PendingMessageType pendingMessageType) {
        PendingMessageInfo pendingMessageInfo = createPendingMessageForMessage(context, message, pendingMessageType, PendingMessageInfo.PendingMessageState.Init, null);
        pendingMessageInfo.setText(messageString);

        pendingMessageInfo.update();
        ModelManager.sharedModelManager().postPendingMessages(context);
        return pendingMessageInfo;
    }

    /**
     * The rich media is linked while the pending entry is created. Posting is then requested
     * before the upload to the cloud.
     */
    private PendingMessageInfo addPendingRichMediaWithMediaInfo(Context context,JSONObject selectionAndMediaInfo, Message message, PendingMessageInfo.PendingMessageType type) {
        RichMediaInfo richMediaInfo = richMediaInfoCreatingTemporaryFileForSelection(context,selectionAndMediaInfo);
        PendingMessageInfo pendingMessageInfo = createPendingMessageForMessage(context, message, type, PendingMessageInfo.PendingMessageState.Init, richMediaInfo);
        ModelManager.sharedModelManager().postPendingMessages(context);
        ModelManager.sharedModelManager().uploadRichMediaFilesToCloud(context);
        return pendingMessageInfo;
    }

    private RichMediaInfo richmediaInfoFromMultimediaInfo(Context context, MultiMediaHandler.MultiMediaInfo multimediaInfo) {
        // The user's rich-media counter is increased and saved before being copied to the new row.
        // Example: 7 becomes 8, and 8 is given to this row.
        RichMediaInfo richMediaInfo = RichMediaInfo.createEntity(context, UUID.randomUUID().toString());
        if (richMediaInfo != null){
            richMediaInfo.setFileName(multimediaInfo.getFileName());
            richMediaInfo.setAssetURL(multimediaInfo.getAssetURL());
            richMediaInfo.setUploadedMediaInfo(multimediaInfo.representMediaInfoAsString(multimediaInfo));
            richMediaInfo.setState((short)RichMediaInfo.RichMediaUploadState.Init.ordinal());
            CurrentUserInfo.currentUserInfo(context).setRichMediaInfoIdIndex (CurrentUserInfo.currentUserInfo(context).richMediaInfoIdIndex()+1);
            CurrentUserInfo.currentUserInfo(context).update ();
            richMediaInfo.setRichMediaInfoIdIndex( CurrentUserInfo.currentUserInfo(context).richMediaInfoIdIndex());
            richMediaInfo.update();
        }

        return richMediaInfo;
    }

    private RichMediaInfo richMediaInfoCreatingTemporaryFileForSelection(Context context, JSONObject selectionAndMediaInfo) {
        AppUtility.jsonObjectForKeyPath(selectionAndMediaInfo,"PickerSelectionInfoKey");
        MultiMediaHandler.MultiMediaInfo multimediaInfo=null;
        try {
            // Reads the MultiMediaInfo object stored under "MediaInfoKey". A missing key is
            // logged, and a null info goes on to the builder.
            multimediaInfo=(MultiMediaHandler.MultiMediaInfo) selectionAndMediaInfo.get("MediaInfoKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RichMediaInfo richMediaInfo = richmediaInfoFromMultimediaInfo(context,multimediaInfo);
        return richMediaInfo;
    }

    /**
     * Saves the message first, then creates a pending entry with a random id and seqId, in Init
     * state. The entry is linked to the room and the message in both directions. The user's
     * pending counter is increased and saved before being copied to the entry, and the room is
     * saved last.
     */
    private PendingMessageInfo createPendingMessageForMessage(Context context, Message message, PendingMessageInfo.PendingMessageType pendingMessageType, PendingMessageInfo.PendingMessageState pendingMessageState, RichMediaInfo richMediaInfo) {

        if (message != null) {
            message.update();
        }

        PendingMessageInfo pendingMessageInfo = PendingMessageInfo.createEntity(context, UUID.randomUUID().toString());
        pendingMessageInfo.setType((short)pendingMessageType.ordinal());

        if (richMediaInfo != null) {
            if (pendingMessageInfo.getRichMediaInfo() == null)
                pendingMessageInfo.initializeRichMediaInfo();
            richMediaInfo.setPendingMessageId(pendingMessageInfo.getPendingMessageId());
            richMediaInfo.setPendingMessage(pendingMessageInfo);
            pendingMessageInfo.getRichMediaInfo().add(richMediaInfo);
        }
        getPendingMessages().add(pendingMessageInfo);
        if (message.getPendingMessages() == null)
            message.initializePendingMessages();
        message.getPendingMessages().add(pendingMessageInfo);
        pendingMessageInfo.setState((short)PendingMessageInfo.PendingMessageState.Init.ordinal());
        pendingMessageInfo.setSeqId( UUID.randomUUID().toString());


        CurrentUserInfo.currentUserInfo(context).setPendingMessageIdIndex (CurrentUserInfo.currentUserInfo(context).pendingMessageIdIndex()+1);
        CurrentUserInfo.currentUserInfo(context).update ();
        pendingMessageInfo.setPendingMessageInfoIdIndex(CurrentUserInfo.currentUserInfo(context).pendingMessageIdIndex());
        pendingMessageInfo.setRoom(this);
        pendingMessageInfo.setRoomId(roomId);
        pendingMessageInfo.setMessage(message);
        pendingMessageInfo.setMessageId(message.getMessageId());
        pendingMessageInfo.update();
        this.update();
        return pendingMessageInfo;
    }
    public boolean hideMemberProfile(){
        // A null stored flag counts as false.
        return  (hideMemberProfile != null) ? hideMemberProfile:false;
    }

    /**
     * Name used when creating a room: the given name, else the first email, else the first phone,
     * else "". Example: empty name with emails ["a@x"] gives "a@x".
     */
    private static String getRoomName(String name,String[] emailsArray,String[] phonesArray){
        //creating the room name
        String roomName = "";

        if (!TextUtils.isEmpty(name)) {
            roomName = name;
        } else {
            if (emailsArray != null && emailsArray.length > 0) {
                roomName = emailsArray[0];
            } else if (phonesArray != null && phonesArray.length > 0) {
                roomName = phonesArray[0];
            } else {
                roomName = "";
            }
        }
        return roomName;
    }
}

/*
 * Stores one queued outgoing chat message (text or rich media) as a greenDAO entity and drives it
 * through the posting lifecycle. The entity loads its Message, ChatRoom and RichMediaInfo rows
 * lazily, so a DaoSession must be attached with __setDaoSession before those getters or update,
 * delete and refresh are used. postMessage checks rich media upload states and swaps upload
 * placeholders in the text for real URLs. It then hands the text to ChatRoom.postPrivateMessage,
 * whose callback moves the stored state ordinal, saves it and asks ModelManager to post the next
 * queued messages. Static helpers find, reset or remove stored entries by state through
 * DatabaseManager.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PendingMessageInfo implements Serializable, Comparable<PendingMessageInfo> {
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PendingMessageInfoDao myDao;

    /**
     * Sort key used by compareTo, so sorting pending messages orders them by this index, lowest
     * first.
     */
    private Long pendingMessageInfoIdIndex;

    private String pendingMessageId;
    /**
     * Holds a PendingMessageState ordinal; every is... check and the bulk reset helpers compare
     * against ordinals, so stored rows depend on the enum's declaration order.
     */
    private Short state;
    private String text;
    /**
     * Retry counter compared with the configured maximum in onError and in
     * resetAllPendingMessagesToInitFromSentResponseNotReceivedState.
     */
    private Short tryCount;

    /**
     * Holds a PendingMessageType ordinal, for example Text is 1 and RichMedia is 4.
     */
    private Short type;

    /**
     * Null means not loaded yet; getRichMediaInfo fills it on first access and resetRichMediaInfo
     * clears it again.
     */
    private List<RichMediaInfo> richMediaInfo;


          private Message message;
       /**
        * Foreign key for getMessage; setMessage keeps it and the resolved key in step, and
        * markAsCompletedMessageInfoWithSeqId sets it to an empty string.
        */
       private String messageId;
        /**
         * Key the cached message was resolved with.
         */
        private String message__resolvedKey;

    /**
     * Passed to postPrivateMessage and later used by pendingMessageInfoWithSeqId to find this
     * entry again when the server confirms it.
     */
    private String seqId;

    private ChatRoom room;
    private String roomId;

    /**
     * Key the cached room was resolved with.
     */
    private String room__resolvedKey;

    public PendingMessageInfo() {
        super();
    }

    public PendingMessageInfo(String pendingMessageId) {
        super();
        this.pendingMessageId = pendingMessageId;
    }

    /**
     * Attaching also caches this entity's own DAO for delete, update and refresh; passing null
     * detaches both.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPendingMessageInfoDao() : null;
    }

    /**
     * Relation caches stay empty here, so room, message and rich media are loaded from the session
     * on first access.
     */
    public PendingMessageInfo(String pendingMessageId, Short state,
                              String text, Short tryCount, Short type,
                              Long pendingMessageInfoIdIndex, String seqId, String roomId, String messageId) {
        super();
        this.pendingMessageId = pendingMessageId;
        this.state = state;
        this.text = text;
        this.tryCount = tryCount;
        this.type = type;
        this.pendingMessageInfoIdIndex = pendingMessageInfoIdIndex;
        this.seqId = seqId;
        this.roomId = roomId;
        this.messageId = messageId;
    }


    public String getPendingMessageId() {
        return pendingMessageId;
    }

    public void setPendingMessageId(String pendingMessageId) {
        this.pendingMessageId = pendingMessageId;
    }

    public Short getState() {
        return state;
    }

    public void setState(Short state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Short getTryCount() {
        return tryCount;
    }

    public void setTryCount(Short tryCount) {
        this.tryCount = tryCount;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public Long getPendingMessageInfoIdIndex() {
        return pendingMessageInfoIdIndex;
    }

    public void setPendingMessageInfoIdIndex(Long pendingMessageInfoIdIndex) {
        this.pendingMessageInfoIdIndex = pendingMessageInfoIdIndex;
    }

    public String getSeqId() {
        return seqId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ChatRoom getRoom() {
        // Reloads whenever the cached key is unset or differs from the current roomId, so changing
        // roomId through setRoomId forces a fresh load on the next call.
        String __key = this.roomId;
        if (room__resolvedKey == null || room__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatRoomDao targetDao = daoSession.getChatRoomDao();
            ChatRoom roomNew = targetDao.load(__key);
            // The load runs outside the lock; only the assignment of the room and its key is
            // locked so both are published together.
            synchronized (this) {
                room = roomNew;
                room__resolvedKey = __key;
            }
        }
        return room;
    }

    /**
     * Keeps roomId and the resolved key equal, so the next getRoom returns this object without
     * touching the database; passing null clears the id too.
     */
    public void setRoom(ChatRoom room) {
        synchronized (this) {
            this.room = room;
            roomId = room == null ? null : room.getRoomId();
            room__resolvedKey = roomId;
        }
    }


    /**
     * To-one relationship, resolved on first access.
     */
    public Message getMessage() {
        String __key = this.messageId;
        if (message__resolvedKey == null || message__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Same scheme as getRoom, keyed by messageId.
            MessageDao targetDao = daoSession.getMessageDao();
            Message messageNew = targetDao.load(__key);
            synchronized (this) {
                message = messageNew;
                message__resolvedKey = __key;
            }
        }
        return message;
    }

    /**
     * Mirrors setRoom: the key tracks the new message, so getMessage returns it without a load.
     */
    public void setMessage(Message message) {
        synchronized (this) {
            this.message = message;
            messageId = message == null ? null : message.getMessageId();
            message__resolvedKey = messageId;
        }
    }


    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<RichMediaInfo> getRichMediaInfo() {
        if (richMediaInfo == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loads the rich media rows whose foreign key equals pendingMessageId.
            RichMediaInfoDao targetDao = daoSession.getRichMediaInfoDao();
            List<RichMediaInfo> richMediaInfoNew = targetDao
                    ._queryPendingMessageInfo_RichMediaInfo(pendingMessageId);
            synchronized (this) {
                // Checked again under the lock so a list set by another thread between the query
                // and the lock is kept rather than replaced.
                if (richMediaInfo == null) {
                    richMediaInfo = richMediaInfoNew;
                }
            }
        }
        return richMediaInfo;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetRichMediaInfo() {
        richMediaInfo = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Throws when no session was attached; the same check guards update and refresh.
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


    /**
     * Sorts the cached list in place by RichMediaInfo's ordering, so later callers of
     * getRichMediaInfo also see the sorted order; returns null for an empty or null list.
     */
    public RichMediaInfo firstRichMedia() {
        RichMediaInfo richMedia = null;
        List<RichMediaInfo> richMediaCollection = getRichMediaInfo();
        if (richMediaCollection != null && richMediaCollection.size() > 0) {
            Collections.sort(richMediaInfo);
            richMedia = richMediaInfo.get(0);
        }
        return richMedia;
    }

    /**
     * Saves this entity first, even when no notification follows; the notification goes out only
     * when message id, room id and the stored active_room_id are all non-empty and the rooms match
     * ignoring case, for example room "R1" against active "r1".
     */
    public void postChatRoomPostingMessageStateChangedNotification(Context context) {

        this.update();

        if (this.getMessage() != null) {
            String roomID = this.getMessage().getRoomId();
            String messageID = this.getMessage().getMessageId();
            String activeRoomID = AppConstants.getAppConstantString(context, "active_room_id");
            if (!TextUtils.isEmpty(messageID) && !TextUtils.isEmpty(roomID) && !TextUtils.isEmpty(activeRoomID)) {

                if ((roomID).equalsIgnoreCase(activeRoomID)) {
                    Bundle dict = new Bundle();
                    dict.putString("MessageID", messageID);

                    EventNotification.sendLocalNotification(context, "ChatRoomPostingMessageStateChangedNotification", messageID, dict);
                }
            }
        }
    }

    /**
     * Returns true only when postPrivateMessage accepts the send; returns false for a failed rich
     * media upload, uploads still pending, an expired message or null text.
     */
    public boolean postMessage(final Context context) {
        boolean success = false;

        // a rich media whose upload failed is reset when offline and failed otherwise
        if (this.getType() == PendingMessageType.RichMedia.ordinal()) {
            // For a RichMedia entry whose first upload failed: offline resets both this entry and
            // the media to Init so a later pass retries, online marks this entry Failed; either
            // way the state is saved through the notification helper.
            RichMediaInfo richMediaInfo = this.firstRichMedia();
            if (richMediaInfo != null && richMediaInfo.getState() == RichMediaInfo.RichMediaUploadState.UploadFailed.ordinal()) {
                if (!AppUtility.isNetworkAvailable(context)) {
                    this.state = (short) PendingMessageState.Init.ordinal();
                    richMediaInfo.changeToState(RichMediaInfo.RichMediaUploadState.Init);
                } else {
                    this.state = (short) PendingMessageState.Failed.ordinal();
                }
                this.postChatRoomPostingMessageStateChangedNotification(context);
                return false;
            }
        }

        final Message message = this.getMessage();

        // An expired latest action fails every pending message on the same Message, not only this
        // one, and success stays false.
        if (message.latestActionIsExpired()) {
            this.changeAllPendingMessageStateToFailed(context);
        } else {
            // Multi-media types wait until every upload completes; with any failed upload the
            // entry becomes Failed, otherwise the state is left unchanged so a later call can try
            // again.
            if (this.isChatletReplyWithMultipleRichMedia() || this.isChatletPost()) {
                if (this.hasMoreRichMediaToUpload()) {
                    if (this.hasAtleastOneFailedRichMedia()) {
                        this.state = (short) PendingMessageState.Failed.ordinal();
                        this.postChatRoomPostingMessageStateChangedNotification(context);
                    }
                    return false;
                }
                // Runs only once all uploads are complete, so every placeholder in the text has a
                // real URL to replace it.
                this.replaceAllAmazonURLPlaceHoldersWithActualURLs();

            }

            if (this.text != null) {
                ChatRoom room = this.getRoom();

                // The rich media flag is true for every type except Text.
                success = room.postPrivateMessage(context, this.text, this.type != PendingMessageType.Text.ordinal(), this.getMessage(), this.seqId, new OnCompletionListener() {
                    @Override
                    public void onError(Object error) {
                        // Retries only while tryCount is below the configured maximum; at the
                        // maximum the state is left as it is and only the save below runs.
                        if ((tryCount < AppConfiguration.currentConfiguration(context).getMaxPendingMessageRetryCount())) {
                            tryCount++; // increase try count
                            DebugUtility.debugLog("TRY COUNT:: " + String.valueOf(tryCount));
                            // Example with a maximum of 3: tryCount 2 becomes 3 and the state is
                            // set to Init, then, when online, 3 >= 3 switches it to
                            // SentResponseNotReceived.
                            state = (short) PendingMessageState.Init.ordinal(); // resets to init state to re-try

                            if (AppUtility.isNetworkAvailable(context)) {
                                // stop re-trying once the re-try count is reached
                                if (tryCount >= AppConfiguration.currentConfiguration(context).getMaxPendingMessageRetryCount()) {
                                    state = (short) PendingMessageState.SentResponseNotReceived.ordinal();
                                }
                            } else {
                                // if network is not available, we do not have to recover a failed pending message
                                // it can also be reset to continue when network is reachable later
                                tryCount = 0;
                                state = (short) PendingMessageState.SentResponseNotReceived.ordinal();
                            }

                            // post notification
                            postChatRoomPostingMessageStateChangedNotification(context);



                            // Lets the manager continue with the queue after this entry's state
                            // has changed.
                            ModelManager.sharedModelManager().postPendingMessages(context);
                        }
                        // Saves on every error path, including when no retry was allowed.
                        PendingMessageInfo.this.update();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // Expiry is checked again because the message may have expired while the
                        // send was in flight.
                        if (PendingMessageInfo.this.getMessage().latestActionIsExpired()) {
                            PendingMessageInfo.this.changeAllPendingMessageStateToFailed(context);
                        } else {
                            PendingMessageInfo.this.state = (short) PendingMessageState.Completed.ordinal();
                            Message postedMessage = PendingMessageInfo.this.getMessage();
                            // The notification runs only once the message's HTML is generated;
                            // otherwise the state is just saved.
                            if (postedMessage != null && postedMessage.isHtmlGenerated()) {
                                PendingMessageInfo.this.postChatRoomPostingMessageStateChangedNotification(context);
                            } else {
                                PendingMessageInfo.this.update();
                            }

                            // Removes this entry from the Message's cached pending list only, so
                            // later scans of that list skip it; the database row itself is not
                            // deleted here.
                            PendingMessageInfo.this.getMessage().getPendingMessages().remove(PendingMessageInfo.this);
                        }
                        DebugUtility.debugLog("Posted: " + text);
                        ModelManager.sharedModelManager().postPendingMessages(context);
                        PendingMessageInfo.this.update();
                    }
                });

                if (success) {

                    // Marks the entry as in progress only after the send was accepted, then saves
                    // and notifies.
                    this.state = (short) PendingMessageState.InProgress.ordinal();
                    this.postChatRoomPostingMessageStateChangedNotification(context);
                }
            }
        }

        return success;
    }

    /**
     * Acts only while the first rich media has not reached the completed-upload state; the forced
     * stop is saved before the upload manager is asked to cancel that media.
     */
    public void cancelPostingRichMedia(Context context) {
        if (this.richMediaAmazonUploadInProgress()) {
            this.state = (short) PendingMessageState.UserForceStopped.ordinal();
            this.update();

            RichMediaInfo richMediaInfo = this.firstRichMedia();
            PendingRichMediaUploadsManager.sharedInstance().cancelUploadingRichMedia(richMediaInfo);
            this.postChatRoomPostingMessageStateChangedNotification(context);
        }
    }

    /**
     * This and the following predicates compare the stored Short with a PendingMessageState
     * ordinal.
     */
    public boolean postingInProgress() {
        return (this.state == PendingMessageState.InProgress.ordinal());
    }

    public boolean isFailed() {
        return (this.state == PendingMessageState.Failed.ordinal());
    }

    public boolean isSentResponseNotReceived() {
        return (this.state == PendingMessageState.SentResponseNotReceived.ordinal());
    }

    public boolean isForceStopped() {
        return (this.state == PendingMessageState.UserForceStopped.ordinal());
    }

    public boolean isCompletd() {
        return (this.state == PendingMessageState.Completed.ordinal());
    }

    public boolean isDefault() {
        return (this.state == PendingMessageState.Default.ordinal());
    }

    public boolean isInit() {
        return (this.state == PendingMessageState.Init.ordinal());
    }

    /**
     * Counts as in progress when the first media's state ordinal is below the completed-upload
     * state, so this depends on the declaration order of RichMediaUploadState; at least one rich
     * media row is expected.
     */
    private boolean richMediaAmazonUploadInProgress() {
        boolean inProgress = false;
        RichMediaInfo richMediaInfo = this.firstRichMedia();
        if (richMediaInfo.getState() < RichMediaInfo.RichMediaUploadState.CompletedUploadingToAmazon.ordinal()) {
            inProgress = true;
        }

        return inProgress;
    }

    /**
     * Stops at the first media that is not completed; an empty list gives false.
     */
    private boolean hasMoreRichMediaToUpload() {
        int index = -1;
        for (RichMediaInfo richMediaInfo : this.getRichMediaInfo()) {
            if (!richMediaInfo.isCompleted()) {
                index = getRichMediaInfo().indexOf(richMediaInfo);
                break;
            }
        }
        return (index != -1);
    }

    /**
     * Stops at the first failed media; an empty list gives false.
     */
    private boolean hasAtleastOneFailedRichMedia() {
        int index = -1;
        for (RichMediaInfo richMediaInfo : this.getRichMediaInfo()) {
            if (richMediaInfo.isFailed()) {
                index = getRichMediaInfo().indexOf(richMediaInfo);
                break;
            }
        }
        return (index != -1);
    }

    /**
     * Each pending message on the same Message is marked Failed, then saved and notified one by
     * one through the notification helper.
     */
    private void changeAllPendingMessageStateToFailed(Context context) {
        for (PendingMessageInfo pendingMessageInfo : this.getMessage().getPendingMessages()) {
            pendingMessageInfo.setState((short) PendingMessageState.Failed.ordinal());
            pendingMessageInfo.postChatRoomPostingMessageStateChangedNotification(context);
        }
    }

    /**
     * Keeps the entries that are not Completed, sorts them by pendingMessageInfoIdIndex and
     * answers whether the highest one is some other entry; for example indexes 4 (this) and 7 give
     * true. The cast requires getPendingMessages to return an ArrayList.
     */
    private boolean hasAtleastOneMoreLatestReplyPendingMessage(Context context) {
        boolean more = false;

        if (this.getMessage() != null) {
            if (this.getMessage().getPendingMessages() != null && this.getMessage().getPendingMessages().size() > 0) {

					ArrayList<PendingMessageInfo> pendingMessages = (ArrayList<PendingMessageInfo>) this.getMessage()
							.getPendingMessages();
					ArrayList<PendingMessageInfo> remainingPendingMessages = new ArrayList<>();

                for (PendingMessageInfo pendingMessageInfo : pendingMessages) {
                    if (pendingMessageInfo.getState() != PendingMessageState.Completed.ordinal()) {
                        remainingPendingMessages.add(pendingMessageInfo);
                    }
                }

                if (!remainingPendingMessages.isEmpty()) {
                    Collections.sort(remainingPendingMessages);
                    PendingMessageInfo latestReply = remainingPendingMessages.get(remainingPendingMessages.size() - 1);
                    more = !latestReply.equals(PendingMessageInfo.this);
                }
            }
        }

        return more;
    }

    /**
     * The save and notification must come before messageId is cleared, because the notification
     * reads the linked message; the entry is then detached from its message and saved again.
     */
    public static void markAsCompletedMessageInfoWithSeqId(Context context, String seqId) {
        PendingMessageInfo pendingMessageInfo = PendingMessageInfo.pendingMessageInfoWithSeqId(context, seqId);
        pendingMessageInfo.setState((short) PendingMessageState.Completed.ordinal());
        pendingMessageInfo.postChatRoomPostingMessageStateChangedNotification(context);
        pendingMessageInfo.getMessage().removePendingMessagesObject(pendingMessageInfo);
        pendingMessageInfo.setMessageId("");
        pendingMessageInfo.update();
    }

    /**
     * Changes states in memory and writes them in one batch update; no notifications are sent.
     */
    private static void resetAllPendingMessageWithState(Context context, PendingMessageState withState, PendingMessageState toState) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        ArrayList<PendingMessageInfo> pendingMessages = manager.findAllPendingMessages((short) withState.ordinal());
        for (PendingMessageInfo pendingMessageInfo : pendingMessages) {
            pendingMessageInfo.setState((short) toState.ordinal());
        }
        manager.updateAllPendingMessages(pendingMessages);
    }

    public static void resetAllPendingMessagesToInitFromSentResponseNotReceivedState(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        ArrayList<PendingMessageInfo> pendingMessages = manager.findAllPendingMessages((short) PendingMessageState.SentResponseNotReceived.ordinal());
        DebugUtility.debugLog("resetAllPendingMessagesToInitFromSentResponseNotReceivedState");
        for (PendingMessageInfo pendingMessageInfo : pendingMessages) {
            // With a maximum of 3, an entry with tryCount 3 becomes Failed and is notified, while
            // one reset to 0 while offline becomes Init again.
            if (pendingMessageInfo.getTryCount() >= AppConfiguration.currentConfiguration(context).getMaxPendingMessageRetryCount()) {
                pendingMessageInfo.setState((short) PendingMessageState.Failed.ordinal());
                pendingMessageInfo.postChatRoomPostingMessageStateChangedNotification(context);
            } else {
                pendingMessageInfo.setState((short) PendingMessageState.Init.ordinal());
            }
        }
        // One batch save covers all entries, including those already saved singly by the
        // notification helper.
        manager.updateAllPendingMessages(pendingMessages);
    }

    public static PendingMessageInfo pendingMessageInfoWithSeqId(Context context, String seqId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        return manager.findFirstByAttribute(seqId);
    }

    public static void removeAllPendingMessages(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.removeAllPendingMessages();
    }

    private static void removePendingMessage(PendingMessageInfo pendingMessageInfo) {
        // The message is fetched before the delete so it can still be saved afterwards.
        Message message = pendingMessageInfo.getMessage();
        pendingMessageInfo.delete();
        message.update();
    }

    public static void removeAllPendingMessagesInCompletedState(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        // Deletes stored entries whose state equals the Completed ordinal, which is 3.
        manager.removeAllPendingMessages((short) PendingMessageState.Completed.ordinal());
    }

    /**
     * Used so that entries left in progress, whose callback can no longer arrive, are queued again
     * as Init.
     */
    public static void resetAllPendingMessageInProgressToInitState(Context context) {
        resetAllPendingMessageWithState(context, PendingMessageState.InProgress, PendingMessageState.Init);
    }

    /**
     * Only the first rich media has its temporary file removed and its row deleted; other types
     * are untouched.
     */
    public void removeAssociatedTemporaryFilesIfRichMedia() {
        if (this.getType() == PendingMessageType.RichMedia.ordinal()) {

            RichMediaInfo richMediaInfo = this.firstRichMedia();
            if (richMediaInfo != null) {
                richMediaInfo.removeTemporaryRichMediaFile();
                richMediaInfo.delete();
            }
        }
    }

    /**
     * Creation is delegated to DatabaseManager, which decides how the entity is set up and
     * attached.
     */
    public static PendingMessageInfo createEntity(Context context, String pendingMessageId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        return manager.createPendingMessageInfoEntity(pendingMessageId);
    }

    /**
     * Ordinals are stored in the database: Default 0, Init 1, InProgress 2, Completed 3, Failed 4,
     * UserForceStopped 5, SentResponseNotReceived 6, so new values must be added at the end.
     */
    public enum PendingMessageState {
        Default, Init, InProgress, Completed, Failed, UserForceStopped, SentResponseNotReceived
    }

    /**
     * Stored by ordinal as well: None 0, Text 1, ChatletPost 2, ChatletReply 3, RichMedia 4,
     * ChatletReplyWithMultipleRichMedia 5.
     */
    public enum PendingMessageType {
        None, Text, ChatletPost, ChatletReply, RichMedia, ChatletReplyWithMultipleRichMedia
    }

    /**
     * Orders by pendingMessageInfoIdIndex ascending; equal indexes give 0, and any exception, such
     * as unboxing a null index, is logged and also gives 0, so that pair sorts as equal.
     */
    @Override
    public int compareTo(PendingMessageInfo another) {

        int returnVal = 0;
        try {
            Long anotherRichMediaInfoIdIndex = another.getPendingMessageInfoIdIndex();
            if (pendingMessageInfoIdIndex < anotherRichMediaInfoIdIndex) {
                returnVal = -1;
            } else if (pendingMessageInfoIdIndex > anotherRichMediaInfoIdIndex) {
                returnVal = 1;
            } else if (pendingMessageInfoIdIndex == anotherRichMediaInfoIdIndex) {
                returnVal = 0;
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return returnVal;
    }

    /**
     * An empty list counts as already loaded, so getRichMediaInfo will not query the database for
     * this entity.
     */
    public void initializeRichMediaInfo() {
        this.richMediaInfo = new ArrayList<>();
    }

    public boolean isRichMediaType() {
        boolean isRichMediaType = false;
        if (this.getType() == PendingMessageType.RichMedia.ordinal()) {
            isRichMediaType = true;
        }
        return isRichMediaType;
    }

    public boolean isChatletPost() {
        boolean isChatletPost = false;
        if (this.getType() == PendingMessageType.ChatletPost.ordinal()) {
            isChatletPost = true;
        }
        return isChatletPost;
    }

    public boolean isChatletReplyWithMultipleRichMedia() {
        boolean isChatletReplyWithMultipleRichMedia = false;
        if (this.getType() == PendingMessageType.ChatletReplyWithMultipleRichMedia.ordinal()) {
            isChatletReplyWithMultipleRichMedia = true;
        }
        return isChatletReplyWithMultipleRichMedia;
    }

    /**
     * True for both reply types, with or without several rich media.
     */
    public boolean isReplyType() {
        return (this.type == PendingMessageType.ChatletReply.ordinal() || this.type == PendingMessageType.ChatletReplyWithMultipleRichMedia.ordinal());
    }

    /**
     * For each media, builds a token from a fixed prefix, an underscore and the file id parsed
     * from the uploaded media JSON, for example file id "f9" gives "<prefix>_f9", then replaces
     * every occurrence in text with the short URL from the same JSON and saves after each media.
     */
    private void replaceAllAmazonURLPlaceHoldersWithActualURLs() {
        for (RichMediaInfo richMediaInfo : this.getRichMediaInfo()) {
            String placeHolderString =
                    String.format("%s_%s",
                            "AmazonURLPlaceHolderString",
                            MultiMediaHandler.MultiMediaInfo.multiMediaInfoFromJSONString(richMediaInfo.getUploadedMediaInfo()).getFileID()
                    );
            String replacement = MultiMediaHandler.MultiMediaInfo.multiMediaInfoFromJSONString(richMediaInfo.getUploadedMediaInfo()).getAmazonTinyURL();
            text = text.replace(placeHolderString, replacement);
            this.update();
        }
    }
}

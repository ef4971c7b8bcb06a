/*
 * Holds one chat message as a database entity and merges server data into it. Its relations to
 * room, sender, latest sender, assets and pending sends load lazily through the DaoSession given
 * by __setDaoSession, and they throw DaoException while the entity is detached. When isStale is
 * set, the short accessors room(), senderUser() and the rest return the cached fields instead.
 * updateWithDictionary takes a server message and an optional content object, derives type, dates,
 * reply count, state and latest action, then persists with update() and tells the caller whether
 * to notify. htmlString renders smart messages through XSLT, and the acknowledgement methods send
 * delivered or read receipts and then broadcast a local notification.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.AcknowledgementAPI;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.XsltTransformer;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural order is ascending by date, with a null date counted as 0; see compareTo.
 */
public class Message implements Serializable,Comparable<Message> {

    private String assetUrl;
    /**
     * Milliseconds since the epoch, as the Date constructors in dateString and compareTo read it.
     * updateWithDictionary may hold it back while local sends are pending, whereas actualDate
     * always takes the server timestamp.
     */
    private Long date;
    private String detailsLinkVisibility;
    /**
     * Null or 0 means the chatlet height still has to be measured (see shouldCalculateHeight).
     * When the text changes, the old value moves to previousDisplayCellHeight before this is
     * cleared.
     */
    private Short displayCellHeight;
    private String displayName;
    private String formId;
    private String htmlText;
    private String latestAction;
    private String messageId;
    private Short replyCount;
    /**
     * Stores a MessageState ordinal, so 0 is Unread and 1 is Shown.
     */
    private Short state;
    private String text;
    /**
     * Stores a MessageType ordinal. didChangeValueForKey("typeString") derives it from typeString.
     */
    private Short type;
    private String typeString;
    private Short updateCount;
    private String xsltName;
    private String bulkJoinedUserNames;
    private Long actualDate;
    /**
     * Stores a TCMessageAcknowledgementStatus ordinal. The receipt code only compares it as a
     * number, so the enum order sets how far a status may move.
     */
    private Short acknowledgementStatus;
    private String remoteURL;
    private Boolean readAcknowledgementSent;

    private String roomId;
    private Long fromUserId;
    private Long senderUserId;
    private User senderUser;
    private User fromUser;
    /**
     * The key the cached room was loaded for. getRoom loads again when roomId no longer matches
     * it.
     */
    private String room__resolvedKey;
    private ChatRoom room;
    private Long fromUser__resolvedKey;
    private Long senderUser__resolvedKey;

    /**
     * Transient, so a deserialized Message has no session. Its relation getters and
     * delete/update/refresh then throw until __setDaoSession is called again.
     */
    private transient DaoSession daoSession;
    private transient MessageDao myDao;

    /**
     * Stays null until the first getAssets call, and returns to null after resetAssets, so the
     * next call queries again.
     */
    private List<Asset> assets;
    private List<PendingMessageInfo> pendingMessages;


    public Message() {
    }

    public Message(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Stores each argument in the field of matching meaning by position: numberOfReplies goes to
     * replyCount and readAcklowledgementSent to readAcknowledgementSent. The relation objects stay
     * unresolved until first access.
     */
    public Message(String assetUrl, Long date, String detailsLinkVisibility, Short displayCellHeight, String displayName, String formId, String htmlText, String latestAction, String messageId, Short numberOfReplies, Short state, String text, Short type, String typeString, Short updateCount, String xsltName, String bulkJoinedUserNames, Long actualDate, Short acknowledgementStatus, String roomId, Long fromUserId, Long senderUserId,String remoteURL,Boolean readAcklowledgementSent) {
        this.assetUrl = assetUrl;
        this.date = date;
        this.detailsLinkVisibility = detailsLinkVisibility;
        this.displayCellHeight = displayCellHeight;
        this.displayName = displayName;
        this.formId = formId;
        this.htmlText = htmlText;
        this.latestAction = latestAction;
        this.messageId = messageId;
        this.replyCount = numberOfReplies;
        this.state = state;
        this.text = text;
        this.type = type;
        this.typeString = typeString;
        this.updateCount = updateCount;
        this.xsltName = xsltName;
        this.bulkJoinedUserNames = bulkJoinedUserNames;
        this.actualDate = actualDate;
        this.acknowledgementStatus = acknowledgementStatus;
        this.roomId = roomId;
        this.fromUserId = fromUserId;
        this.senderUserId = senderUserId;
        this.remoteURL = remoteURL;
        this.readAcknowledgementSent = readAcklowledgementSent;

    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity for delete, update and
        // refresh.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getDetailsLinkVisibility() {
        return detailsLinkVisibility;
    }

    public void setDetailsLinkVisibility(String detailsLinkVisibility) {
        this.detailsLinkVisibility = detailsLinkVisibility;
    }

    public Short getDisplayCellHeight() {
        return displayCellHeight;
    }

    public void setDisplayCellHeight(Short displayCellHeight) {
        this.displayCellHeight = displayCellHeight;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public String getLatestAction() {
        return latestAction;
    }

    public void setLatestAction(String latestAction) {
        this.latestAction = latestAction;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Short getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Short numberOfReplies) {
        this.replyCount = numberOfReplies;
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

    public Short getType() {
        return type;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Short getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(Short updateCount) {
        this.updateCount = updateCount;
    }

    public String getXsltName() {
        return xsltName;
    }

    public void setXsltName(String xsltName) {
        this.xsltName = xsltName;
    }

    public String getBulkJoinedUserNames() {
        return bulkJoinedUserNames;
    }

    public void setBulkJoinedUserNames(String bulkJoinedUserNames) {
        this.bulkJoinedUserNames = bulkJoinedUserNames;
    }

    public Long getActualDate() {
        return actualDate;
    }

    public void setActualDate(Long actualDate) {
        this.actualDate = actualDate;
    }

    public Short getAcknowledgementStatus() {
        return acknowledgementStatus;
    }

    public void setAcknowledgementStatus(Short acknowledgementStatus) {
        this.acknowledgementStatus = acknowledgementStatus;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public Long getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(Long senderUserId) {
        this.senderUserId = senderUserId;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }


    public Boolean getReadAcknowledgementSent() {
        return readAcknowledgementSent;
    }

    public void setReadAcknowledgementSent(Boolean readAcknowledgementSent) {
        this.readAcknowledgementSent = readAcknowledgementSent;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ChatRoom getRoom() {
        String __key = this.roomId;
        // The cached room is reused only when roomId is the same String object that was last
        // resolved; any other value, or no earlier load, triggers a load.
        if (room__resolvedKey == null || room__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatRoomDao targetDao = daoSession.getChatRoomDao();
            // The load result is cached even when no row matches, so a missing room stays null
            // until roomId changes.
            ChatRoom roomNew = targetDao.load(__key);
            // Only the assignment is locked and the load runs outside the lock, so two threads may
            // both load, and the later write wins.
            synchronized (this) {
                room = roomNew;
                room__resolvedKey = __key;
            }
        }
        return room;
    }

    public void setRoom(ChatRoom room) {
        synchronized (this) {
            this.room = room;
            // Keeps roomId and the resolved key in step with the object that was passed in, so the
            // next getRoom returns it without touching the database.
            roomId = room == null ? null : room.getRoomId();
            room__resolvedKey = roomId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public User getFromUser() {
        Long __key = this.fromUserId;
        // Unlike the room key, this check compares by value, so an equal Long counts as already
        // resolved. A null fromUserId never counts as resolved and is loaded on every call.
        if (fromUser__resolvedKey == null || !fromUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User fromUserNew = targetDao.load(__key);
            synchronized (this) {
                fromUser = fromUserNew;
                fromUser__resolvedKey = __key;
            }
        }
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        synchronized (this) {
            this.fromUser = fromUser;
            // Keeps fromUserId and the resolved key equal to the new user's id; a null user clears
            // both.
            fromUserId = fromUser == null ? null : fromUser.getUserId();
            fromUser__resolvedKey = fromUserId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public User getSenderUser() {
        Long __key = this.senderUserId;
        // Same rule as getFromUser: reload when the key changed or was never resolved.
        if (senderUser__resolvedKey == null || !senderUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User senderUserNew = targetDao.load(__key);
            synchronized (this) {
                senderUser = senderUserNew;
                senderUser__resolvedKey = __key;
            }
        }
        return senderUser;
    }

    public void setSenderUser(User senderUser) {
        synchronized (this) {
            this.senderUser = senderUser;
            // Keeps senderUserId and the resolved key equal to the new user's id; a null user
            // clears both.
            senderUserId = senderUser == null ? null : senderUser.getUserId();
            senderUser__resolvedKey = senderUserId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted,
     * make changes to the target entity.
     */
    public List<Asset> getAssets() {
        if (assets == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssetDao targetDao = daoSession.getAssetDao();
            // Queries the assets by this message's messageId, so messageId must be set before the
            // first call.
            List<Asset> assetsNew = targetDao._queryMessage_Assets(messageId);
            synchronized (this) {
                // Checks again inside the lock, so a list another thread stored in the meantime is
                // kept and this query's result is dropped.
                if(assets == null) {
                    assets = assetsNew;
                }
            }
        }
        return assets;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetAssets() {
        assets = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted,
     * make changes to the target entity.
     */
    public List<PendingMessageInfo> getPendingMessages() {
        if (pendingMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PendingMessageInfoDao targetDao = daoSession.getPendingMessageInfoDao();
            // Queries by messageId. The returned list is the one that the counters, sorting and
            // clear() below work on directly.
            List<PendingMessageInfo> pendingMessagesNew = targetDao._queryMessage_PendingMessages(messageId);
            synchronized (this) {
                // Checks again inside the lock, so a list another thread stored in the meantime is
                // kept.
                if(pendingMessages == null) {
                    pendingMessages = pendingMessagesNew;
                }
            }
        }
        return pendingMessages;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPendingMessages() {
        // The next getPendingMessages queries again. This also undoes initializePendingMessages
        // and removeAllFailedPendingMessages, which leave a non-null list behind.
        pendingMessages = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession with a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }


    /**
     * The relation fields are read through room(), senderUser(), assets() and the other short
     * accessors. A source that is not stale must therefore be attached, or those calls throw. The
     * copy shares the same list objects as the source. It leaves bulkJoinedUserNames, actualDate,
     * acknowledgementStatus, remoteURL, readAcknowledgementSent, isStale and the session at their
     * defaults, so it starts detached and not stale.
     */
    public Message(Message message){
        this.assetUrl=message.assetUrl;
        this.date=message.date;
        this.detailsLinkVisibility=message.detailsLinkVisibility;
        this.displayCellHeight=message.displayCellHeight;
        this.displayName=message.displayName;
        this.formId=message.formId;
        this.htmlText=message.htmlText;
        this.latestAction=message.latestAction;
        this.messageId=message.messageId;
        this.replyCount=message.replyCount;
        this.state=message.state;
        this.text=message.text;
        this.type=message.type;
        this.typeString=message.typeString;
        this.updateCount=message.updateCount;
        this.xsltName=message.xsltName;
        this.roomId=message.roomId;
        this.fromUserId=message.fromUserId;
        this.senderUserId=message.senderUserId;
        this.senderUser=message.senderUser();
        this.fromUser=message.fromUser();
        this.room=message.room();
        this.assets=message.assets();
        this.pendingMessages=message.pendingMessages();

    }
    public static Message messageWithID(Context context, String messageId) {
        final DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        // Returns whatever DatabaseManager finds by messageId, with no session handling here.
        return databaseManager.getMessageWithID(messageId);
    }

    public static Message messageWithFormID(Context context, String formId) {
        final DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        // Looks the message up by formId, the id that acknowledgement events carry as refId.
        return databaseManager.getMessageWithFormID(formId);
    }

    /**
     * Deletes each pending send's temporary rich-media files and its row first, then the message's
     * own row. Both the message and its pending entries must be attached.
     */
    public static void removeMessage(Message message) {
        final Collection<PendingMessageInfo> messages = message.getPendingMessages();
        for(PendingMessageInfo pendingMessage : messages) {
            pendingMessage.removeAssociatedTemporaryFilesIfRichMedia();
            pendingMessage.delete();
        }
        message.delete();
    }

    // getting display name for forms.
    private String getDisplayNameForFroms(Context context, String xsltName) {

        // Returns "" when the form is missing, its data is not JSON or it has no "displayname"
        // key, because every exception is caught below.
        String displayNameString="";
        try {
            FormJSON formJSON = FormJSON.formJSONWithName(xsltName, context);
            JSONObject formJSONObj=new JSONObject(formJSON.getData());
            displayNameString=formJSONObj.getString("displayname");
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return displayNameString;

    }

    /**
     * Returns true when the caller should show a notification. It returns false when messageDict
     * is null, when the timestamp check rejects the update, when any exception escapes (including
     * a missing "sender" or "text" key or a detached entity at update()), and when a smart message
     * still has no usable HTML. The entity must be attached, because the pending-message checks
     * and update() go through the DAO.
     */
    public boolean updateWithDictionary(Context context, JSONObject messageDict, JSONObject messageContentDict, boolean shouldUpdateRecipient, boolean shouldCheckForTimestamps) {
        try{
        boolean shouldShowNotification = true;
        boolean shouldDownloadChatlets=true;

        if (messageDict== null)
            return false;
            DebugUtility.debugLog("message update"+this.date);
        if (messageContentDict==null){
            // With no content object, the server "_id" is taken as the formId.
            this.formId=messageDict.getString("_id");
        }

        // A missing "date" leaves the timestamp at 0, which never beats a stored date when
        // timestamps are checked.
        long smartMessageTimeStamp = 0;
        if(messageDict.has("date")){
            smartMessageTimeStamp = messageDict.getLong("date");
        }
        DebugUtility.debugLog("date in message "+smartMessageTimeStamp);
        // With timestamp checks on, the update needs a strictly newer server date. For example,
        // stored 1000 and incoming 1000 skips everything and returns false, while incoming 1001
        // goes ahead. A null stored date always accepts.
        if (!shouldCheckForTimestamps || (shouldCheckForTimestamps && (this.date==null || smartMessageTimeStamp > this.date))){
            DebugUtility.debugLog("message updating.....");
            if(messageDict.has("type")){
                typeString = messageDict.getString("type");
            }

            // Must run right after typeString is set, so that type is current for every type check
            // below. If typeString is still null here, the call throws and the method returns
            // false.
            this.didChangeValueForKey("typeString");
            if (messageDict.has("roomId")){
            roomId = messageDict.getString("roomId");
             }

            // Handle the sender related part

            String senderUserIDString=null;
            // getString throws when "sender" is absent. The outer catch then makes the whole
            // update return false.
            senderUserIDString = messageDict.getString("sender");

            // Sender failures are caught here so that the rest of the update still runs. A sender
            // id unknown locally gets a new User entity, and a non-numeric id leaves senderUser as
            // looked up.
            try{
            if (senderUserIDString!=null){
                senderUser=User.userWithID(senderUserIDString,context);
                this.senderUserId=Long.parseLong(senderUserIDString);
            }
            if (senderUser==null){
                senderUser=User.createEntity(context,Long.parseLong(senderUserIDString));
                this.senderUserId=Long.parseLong(senderUserIDString);
            }

            if (messageDict.has("senderObj"))
                this.senderUser.updateWithDictionary(messageDict.getJSONObject("senderObj"));
            }
            catch (Exception e){
                DebugUtility.printStackTrace(e);
            }

            // Starts from the original sender. A non-empty "currentsender" in the content object
            // replaces this with a check on the latest sender.
            boolean isUpdatedByMe = isSenderIsMe(context);

            /* If we received some additional details from the content part  */

            if (messageContentDict!=null){

                String fromIDString=null;
                if (messageContentDict.has("currentsender"))
                fromIDString = messageContentDict.getString("currentsender");

                // fromUser may come back null for an unknown id; the block below creates it only
                // when user details are supplied.
                if (!TextUtils.isEmpty(fromIDString)){
                this.fromUser=User.userWithID(fromIDString,context);
                    this.fromUserId=Long.parseLong(fromIDString);
                isUpdatedByMe=isFromIsMe(context);
            }

                JSONObject currentSenderUserObject=null;
                if (messageContentDict.has("currentsenderuser"))
                currentSenderUserObject = messageContentDict.getJSONObject("currentsenderuser");
                // Only a non-empty "currentsenderuser" object creates or updates fromUser. The
                // creation parses fromIDString, which throws if "currentsender" was missing.
                if (currentSenderUserObject!=null && currentSenderUserObject.length()>0){
                if (this.fromUser==null){
                    this.fromUser=User.createEntity(context,Long.parseLong(fromIDString));
                    this.fromUserId=Long.parseLong(fromIDString);
                }
                this.fromUser.updateWithDictionary(currentSenderUserObject);

                // Fall back to the first responder's details when the profile name is missing

                if (TextUtils.isEmpty(this.fromUser.getProfileName())){
                    // Reads details.detitem.resps[0] and copies its fields only when its "userid"
                    // equals the latest sender's id, so a responder that is someone else is
                    // ignored.
                    JSONArray respArray=AppUtility.jsonArrayForKeyPath(messageContentDict,"details.detitem.resps");
                    JSONObject responderObject=(JSONObject)AppUtility.getObjectAtIndex(respArray, 0);
                    long userID_resp_obj=AppUtility.intForKeyPath(responderObject,"userid");
                    if (this.fromUser.getUserId()==userID_resp_obj){
                        this.fromUser.updateWithDictionary(responderObject);
                    }
                }

            }

                if (messageContentDict.has("detailsLinkVisibility"))
                 detailsLinkVisibility=messageContentDict.getString("detailsLinkVisibility");
                if (messageContentDict.has("summary")) {
                    JSONObject summary = messageContentDict.getJSONObject("summary");
                    if (summary != null) {

                        // summary.numreq takes priority; numresp is read only when the count is
                        // still 0 or unset afterwards.
                        if (summary.has("numreq"))
                            replyCount = (short) summary.getInt("numreq");
                    }
                }
                // For example, summary.numreq 0 and numresp 4 give 4. If neither key is present, a
                // count stored earlier stays unchanged.
                if(replyCount == null || replyCount == 0){

                    if (messageContentDict.has("numresp")) {

                        //get the number of reply count
                        replyCount=(short)messageContentDict.getInt("numresp");

                    }

                }
            if (messageContentDict.has("displayname")){
                displayName=messageContentDict.getString("displayname");
            }
            }

            /*Updating the date of smart message/Any message */

            // 1. If update by me then we should not change the date.
            // 2. If this is the first entry we should add the date

            if(!isUpdatedByMe || this.date == null || this.date==0 )
            {
                // With no unfinished pending send, the date always takes the server timestamp,
                // even an older one. With one pending, it only moves forward. For example, stored
                // 5000 with a send pending keeps 5000 for incoming 4000 and takes 6000.
                boolean needToUpdateDate=false;
                boolean hasAtLeatOnePendingMessage=this.hasAtLeastOnePendingMessage();
                if(hasAtLeatOnePendingMessage == false)
                {
                    needToUpdateDate = true;
                }

                if((hasAtLeatOnePendingMessage == true) && (this.date==null || smartMessageTimeStamp > this.date))
                {
                    needToUpdateDate = true;
                }

                if(needToUpdateDate == true)
                {
                this.date = smartMessageTimeStamp;
                }
            }

            // actual date and smart message time stamp should be same
            this.actualDate=smartMessageTimeStamp;

            // getString throws when "text" is absent, which makes the update return false.
            String msgText=messageDict.getString("text");

            boolean isMessageContentDifferent=false;
            // An empty new text, or one equal to the stored text apart from case, counts as
            // unchanged. In that case state, updateCount and latestAction below are left as they
            // were.
            if (!TextUtils.isEmpty(msgText) && ((this.text==null ) ||(!msgText.equalsIgnoreCase(this.text)))){

                isMessageContentDifferent=true;
                // The old height is kept so that getChatletHeight can still size the cell until a
                // new height is measured. The null marks it for measuring.
                if (this.displayCellHeight!=null){
                    this.previousDisplayCellHeight=this.displayCellHeight;
                }
                this.displayCellHeight=null;

                DebugUtility.debugLog("updating text text!!!!!!!!!!!!!!!!");
                this.text=msgText;

                DebugUtility.debugLog("new text!!!!!!!!!!!!!!!!"+this.text);

                 // check if contect dict is valid
                if (messageContentDict!=null) {

                    // To set the xsltName

                    String xsltNameString = null;
                    // The xslt name falls back to the content "type" when "xslt" is missing or
                    // empty. getString throws if "type" is absent as well.
                    if (messageContentDict.has("xslt"))
                        xsltNameString = messageContentDict.getString("xslt");

                    if(TextUtils.isEmpty(xsltNameString)){
                        xsltNameString=messageContentDict.getString("type");
                    }
                    this.xsltName=xsltNameString;

                    //To set the form ID for the given smart message

                    if (messageContentDict.has("formid"))
                        this.formId=messageContentDict.getString("formid");

                    // A server "displayname" read earlier wins; the form's display name only fills
                    // an empty value.
                    if(TextUtils.isEmpty(this.displayName)){

                        this.displayName=getDisplayNameForFroms(context,xsltNameString);

                    }

                }

            if (this.type!=null && (this.type==MessageType.Smart.ordinal())){

                // Clearing htmlText forces htmlString to render again from the new text instead of
                // returning the old HTML.
                this.htmlText=null;
                this.htmlString(context);

                // Empty HTML or the placeholder text means the chatlet could not be rendered. The
                // method then returns false whatever the notification flags say.
                if (TextUtils.isEmpty(this.htmlText) || this.htmlText.equalsIgnoreCase("Please go to settings and download the latest chatlets.")){
                    shouldDownloadChatlets=false;
                }
            }

             /* Handling state processing */

                // New message that we are receiving
                 this.state=(short)MessageState.Unread.ordinal();

                // With state Unread this call changes nothing, because only Shown resets
                // updateCount.
                this.didChangeValueForKey("state");
                // Counts accepted text changes: null becomes 1 and 4 becomes 5. The short cast
                // wraps 32767 round to -32768.
                if (this.updateCount != null)
                    this.updateCount = (short)(this.updateCount + (short) 1);
                else
                    this.updateCount=1;

                DebugUtility.debugLog("update count "+this.updateCount);

                // Calcualte the latest action value

                //Getting the information from the message content part

                if (messageContentDict!=null && messageContentDict.has("latestAction")) {
                    // An expired action also clears the measured height, so the cell is measured
                    // again.
                    latestAction=messageContentDict.getString("latestAction");
                    if(latestAction.equalsIgnoreCase(Latest_ACTION_EXPIRED)) {
                        this.displayCellHeight = null;
                    }
                } else {

                    // Without a server value, any reply gives "reply", and no replies or an
                    // unknown count gives "init".
                    if(replyCount != null && replyCount.shortValue() > 0){

                        latestAction=Message.Latest_ACTION_REPLY;
                    }else{

                        latestAction=Message.Latest_ACTION_INIT;
                    }
                }

            }

            // room() goes through the DAO unless the message is stale. Once "$newName" has been
            // replaced, later updates find no placeholder to replace.
            if( this.type!=null && this.type==MessageType.RoomUpdate.ordinal()) {
                String roomName = room().getName();
                this.text = this.text.replace("$newName", roomName);
            }
            if (shouldUpdateRecipient)
            if (this.senderUser!=null && this.senderUser.getUserId()==-1 && messageDict.has("replacements")) {

                JSONObject jsonObject=messageDict.getJSONObject("replacements");
                if (jsonObject!=null && jsonObject.has("target")){
                    String userIDString=jsonObject.getString("target");
                    if (userIDString!=null){
                        this.senderUser=User.userWithID(userIDString, context);
                        this.senderUserId=Long.parseLong(userIDString);
                    }
                }
            }

            // Handling states for messages sent or updated by me

            if (this.type.shortValue() == MessageType.Smart.ordinal()) {

                DebugUtility.debugLog("sender me "+this.isSenderIsMe(context));
                DebugUtility.debugLog("from me "+this.isFromIsMe(context));
                DebugUtility.debugLog("reply count "+replyCount);

                if ((this.isSenderIsMe(context) && replyCount != null && replyCount == 0) || (this.isFromIsMe(context))) {

                    this.state = (short) MessageState.Shown.ordinal();
                    this.updateCount = 0;
                }
            }else if (this.isSenderIsMe(context)) {
                this.state = (short) MessageState.Shown.ordinal();
                this.updateCount = 0;
            }

            DebugUtility.debugLog("completed updating message");

            // My own updates do not notify, unless the check below turns notification back on.
            if(isUpdatedByMe)
            {
                shouldShowNotification = false;
            }

            // For example, my own edit with latestAction "comment" and changed text still
            // notifies. With "reply" it does not.
            if((latestActionIsComment() == true) || (latestActionIsExpired() == true))
            {
                if(isMessageContentDifferent == true)
                {
                    shouldShowNotification = true;
                }
            }

            // Persists every change made above. A detached entity throws here, and the outer catch
            // turns that into false.
            this.update();

            if (shouldDownloadChatlets)
            return shouldShowNotification;

            else
                return false;
        }

        }
        catch(Exception e){
            DebugUtility.printStackTrace(e);
        }
        return false;
    }

    public String dateString() {

        // Unboxes date, so a null date throws NullPointerException. The string uses Date's default
        // format.
        Date date=new Date(this.date);

        return date.toString();
    }

    public String chatWindowTimeString() {
        Date dt = new Date(this.date);
        // Uses the device locale and time zone; 14:05 formats as "2:05 PM" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(dt);
    }

    /**
     * Only "state" and "typeString" have an effect; any other key does nothing.
     */
    public void didChangeValueForKey(String key) {

        // Reaching Shown clears the unread update counter.
        if (key.equalsIgnoreCase("state") && this.state == MessageState.Shown.ordinal())
                this.updateCount = 0;

        // If type string is changed then we should get the message type
        if (key.equalsIgnoreCase("typeString")){
            DebugUtility.debugLog("typestring "+key);
            // Matching ignores case, and any unlisted string gives None. For example, "JOINED"
            // gives Join, while "roomNameUpdate" and "roomImgUpdate" both give RoomUpdate. A null
            // typeString throws.
            if(this.typeString.equalsIgnoreCase("smartmessage"))
                this.type=(short)MessageType.Smart.ordinal();
            else if (this.typeString.equalsIgnoreCase("message"))
                this.type=(short)MessageType.Text.ordinal();
            else if (this.typeString.equalsIgnoreCase("joined"))
                this.type=(short)MessageType.Join.ordinal();
            else if (this.typeString.equalsIgnoreCase("left"))
                this.type=(short)MessageType.Left.ordinal();
            else if (this.typeString.equalsIgnoreCase("kicked"))
                this.type=(short)MessageType.Kicked.ordinal();
            else if (this.typeString.equalsIgnoreCase("roomNameUpdate") || this.typeString.equalsIgnoreCase("roomImgUpdate"))
                this.type=(short)MessageType.RoomUpdate.ordinal();
            else if (this.typeString.equalsIgnoreCase("display"))
                this.type=(short)MessageType.Display.ordinal();
            else if (this.typeString.equalsIgnoreCase("adminchanged"))
                this.type=(short)MessageType.AdminChanged.ordinal();
             else if (this.typeString.equalsIgnoreCase("roomAdminOnlyUpdate")){
                this.type=(short)MessageType.RoomAdminOnlyUpdate.ordinal();
            }
            else
                this.type=(short)MessageType.None.ordinal();

        }

    }

    public boolean isSenderIsMe(Context context) {
            boolean isMe=false;
        try{
            // Any exception, such as a null senderUser, is logged and gives false.
            if (this.senderUser.getUserId() == CurrentUserInfo.currentUserID(context))
                isMe = true;

        }catch (Exception e){
            DebugUtility.printStackTrace(e);
        }
        return isMe;

    }

    public boolean isFromIsMe(Context context) {
       boolean isMe=false;
        try{
            // A null fromUser throws inside the try and gives false.
            if(this.fromUser.getUserId() == CurrentUserInfo.currentUserID(context))
               isMe=true;
        }catch (Exception e){
           DebugUtility.printStackTrace(e);
        }
        return isMe;
    }

    public boolean isUpdatedByMe(Context context) {
        boolean isUpdatedByMe=false;
        try{
       // Smart messages judge by the latest sender (fromUser) and all others by the original
       // sender.
       if (this.isSmartMessage()) {
           isUpdatedByMe=this.isFromIsMe(context);
            }
            else {
           isUpdatedByMe=this.isSenderIsMe(context);
            }
       }catch (Exception e){
           DebugUtility.printStackTrace(e);
        }
        return isUpdatedByMe;
    }

    private String displayText() {


        // Unboxes type, so a null type throws NullPointerException.
        if (this.type == MessageType.Smart.ordinal()) {
            return this.displayName;
        }
        else
        return this.text;
    }

    public boolean isStale() {
        return isStale;
    }
    public void setStale(boolean isStale) {
        this.isStale=isStale;
    }
    public TextMessageState textMessageState() {
        return textMessageState;
    }
    public void setTextMessageState(TextMessageState value) {
        textMessageState=value;
    }

    /**
     * Posts only for smart messages, reading the room field directly rather than room(), so the
     * room must already be loaded or set. Other types return false without posting.
     */
    public boolean expireNowWithCompletionHandler(Context context,OnCompletionListener completionHandler) {
        boolean isMessagePosted = false;
        if (this.type.shortValue() == MessageType.Smart.ordinal()) {
            // The formId is written into the JSON as it is, with no escaping.
            String message = "{\"type\":\"expiry\",\"formid\":\"" + this.getFormId() + "\"}";
            isMessagePosted = this.room.postPrivateMessage(context,message, false, completionHandler);
        }
        return isMessagePosted;
    }

    /**
     * Renders again only when htmlText is empty or the placeholder; otherwise it returns the
     * stored HTML. Any failure, such as text that is not JSON, is printed and leaves htmlText
     * unchanged.
     */
    public String htmlString(Context context) {
        if (TextUtils.isEmpty(htmlText) || htmlText.equalsIgnoreCase("Please go to settings and download the latest chatlets.")) {
            try {
                JSONObject priMessageJSONobject = new JSONObject();
                JSONObject msgJSONObject = new JSONObject();
                JSONObject mainJSONobject = new JSONObject();

                String xsltNameTemp = "";
                // The input has the shape {"msg":{"msgid","crv","msg":parsed text plus
                // loggedUser,"mresps":Base64 of the text's mresps}}.
                msgJSONObject.put("msgid", this.messageId);
                msgJSONObject.put("crv", AppConfiguration.currentConfiguration(context).getXsltCRV());

                String messageJSONString = this.text;

                JSONObject messageJSONObject = new JSONObject(messageJSONString);

                // xslt name from the message, falling back to its type
                if(messageJSONObject.has("xslt")){
                    // The template name comes from the text's "xslt", then its "type", and
                    // otherwise stays "".
                    xsltNameTemp = messageJSONObject.getString("xslt");
                }
                else if(messageJSONObject.has("type")){
                    xsltNameTemp = messageJSONObject.getString("type");
                }

                messageJSONObject.put("loggedUser",CurrentUserInfo.currentUserID(context));

                msgJSONObject.put("msg", messageJSONObject);

                if (messageJSONObject.has("mresps")) {
                    JSONObject mrespsObject = messageJSONObject.getJSONObject("mresps");
                    String str = mrespsObject.toString();
                    // Base64.DEFAULT wraps lines, so the encoded string can contain newlines.
                    String encodedString = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
                    msgJSONObject.put("mresps", encodedString);
                }
                priMessageJSONobject.put("msg", msgJSONObject);
                boolean unescaperichhtml = false;
                // Reads back the inner "msg", which is messageJSONObject itself. The flag turns on
                // only when its "unescaperichhtml" string is exactly "true".
                JSONObject tempJSObject = (JSONObject) priMessageJSONobject.getJSONObject("msg");
                tempJSObject = (JSONObject) tempJSObject.getJSONObject("msg");
                if (tempJSObject.has("unescaperichhtml")) {
                    String textString = tempJSObject.getString("unescaperichhtml");
                    if (textString.equals("true")) {
                        unescaperichhtml = true;
                    }
                }

                XsltTransformer xsltTransformer = new XsltTransformer(context);
                this.htmlText = xsltTransformer.getHtmlUsingXslt(priMessageJSONobject, xsltNameTemp, true, unescaperichhtml, this.formId);

                DebugUtility.debugLog("html data " + this.htmlText);




            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this.htmlText;
    }

    public void refreshObject() {
    }
    /**
     * Goes through DatabaseManager rather than myDao, so it does not need this entity to be
     * attached.
     */
    public void save(Context context) {
        DebugUtility.debugLog("saving the message");
        final DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        databaseManager.insertOrUpdateMessage(this);
        DebugUtility.debugLog("saved message");
    }



    public static Message createEntity(Context context, String messageId) {
        final DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        // DatabaseManager creates the entity for the given messageId.
        return databaseManager.createMessageEntity(messageId);
    }

    @Override
    public int compareTo(Message another) {
        // Stays -1 when an exception is caught, for example when another is null.
        int compareTo = -1;
        try {
            final Date thisDate = new Date(this.date == null ? 0L : this.date);
            final Date thatDate = new Date(another.date == null ? 0L : another.date);
            // For example, dates 100 and 200 compare as -1, and null against 0 compares as 0.
            compareTo = thisDate.compareTo(thatDate);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        }

        return compareTo;
    }

    public String getUrl(Context context) {
        // Plain concatenation adds no separator after the rooms URL. For example, roomId "r1" and
        // messageId "m9" give roomsURL + "r1/messages/m9".
        String url = AppConfiguration.currentConfiguration(context).getRoomsURL() + this.roomId + "/messages/" + this.messageId;
        return url;
    }

    public String getAckUrl() {

        return "";
    }

    // Stale messages return the cached relations instead of resolving them through the DAO.

    public ChatRoom room() {

        // When not stale, these go to the lazy DAO getters, which throw DaoException while the
        // entity is detached.
        return (!this.isStale)?(this.getRoom()): this.room;
    }
    public User senderUser() {

        return (!this.isStale)?(this.getSenderUser()): this.senderUser;
    }
    public User fromUser() {

        return (!this.isStale)?(this.getFromUser()): this.fromUser;
    }
    public List<Asset> assets() {

        return (!this.isStale)?(this.getAssets()): this.assets;
    }
    public List<PendingMessageInfo> pendingMessages() {
        return (!this.isStale)?(this.getPendingMessages()): this.pendingMessages;
    }

    public boolean latestActionIsInit() {
        boolean latestInit = false;
        // Matching ignores case, and a null latestAction gives false. The same holds for the three
        // checks below.
        if ((this.getLatestAction() != null) && this.getLatestAction().equalsIgnoreCase(this.Latest_ACTION_INIT))
            latestInit = true;
        return latestInit;
    }
    public boolean latestActionIsExpired () {
        boolean latestExpired=false;
        if ((this.getLatestAction() != null) && this.getLatestAction().equalsIgnoreCase(this.Latest_ACTION_EXPIRED))
            latestExpired = true;
        return latestExpired;
    }
    public boolean latestActionIsComment () {

        boolean latestComment = false;
        if ((this.getLatestAction() != null) && this.getLatestAction().equalsIgnoreCase(this.Latest_ACTION_COMMENT))
            latestComment = true;
        return latestComment;
    }
    public boolean latestActionIsReply () {
        boolean latestReply = false;
        if ((this.getLatestAction() != null) && this.getLatestAction().equalsIgnoreCase(this.Latest_ACTION_REPLY))
            latestReply = true;
        return latestReply;
    }

    public boolean isUnread() {
        boolean unread = false;
        // Null state counts as not unread; Unread is ordinal 0.
        if ((this.getState() != null) && this.getState()== MessageState.Unread.ordinal() ){
            unread = true;
    }
        return unread;
    }

    public boolean isDate() {
        boolean isDate = false;
        if ((this.getType() != null) && this.getType() == MessageType.Date.ordinal()) {
            isDate = true;
        }
        return isDate;
    }

    public boolean isUnreadMessageCount(){
        boolean isUnreadMessageCount = false;
        if ((this.getType() != null) && this.getType() == MessageType.UnreadMessageCount.ordinal()) {
           isUnreadMessageCount = true;
        }
        return isUnreadMessageCount;
    }
    public boolean shouldCalculateHeight() {
        boolean shouldCalculateHeight = false;
        // Only smart messages with a null or 0 height are measured, and only when no send is
        // unfinished or the message is expired.
        if (!this.hasAtLeastOnePendingMessage() || this.latestActionIsExpired()) {
            if (this.getType() != null && (this.getType() == MessageType.Smart.ordinal())) {
            if ( (this.getDisplayCellHeight()==null) ||(this.getDisplayCellHeight() == 0)) {
                shouldCalculateHeight = true;
                }
            }
        }
        Log.d("UI","calculation neede? "+shouldCalculateHeight);
        return shouldCalculateHeight;
    }

    public boolean checkForErrorChatlet(Context context) {
        try {
            // Only a null HTML or the placeholder triggers a new render; an empty string counts as
            // no error. It returns true when rendering still gives null or the placeholder.
            if ((this.getHtmlText() == null) || this.getHtmlText().equalsIgnoreCase("Please go to settings and download the latest chatlets.")) {
                String htmlText = this.htmlString(context);
                if (htmlText == null || htmlText.equalsIgnoreCase("Please go to settings and download the latest chatlets.")) {
                    return true;
                }
            }
        }
        catch(Exception e){
            DebugUtility.printStackTrace(e);
        }
        return false;
    }

    public boolean isSmartMessage() {
        boolean isSmart = false;
        if ((this.type != null) && (this.type == MessageType.Smart.ordinal()))
            isSmart = true;
        return isSmart;
    }
    public boolean isTextMessage() {
        boolean isText = false;
        if ((this.type != null) && (this.type == MessageType.Text.ordinal()))
            isText = true;
        return isText;
    }

    public boolean postingInProgress() {
        // Needs at least one pending send. With none, latestPendingMessage returns null and the
        // next call throws NullPointerException.
        PendingMessageInfo pendingMessageInfo = this.latestPendingMessage();
        boolean isPrimiiveMediaMessage = pendingMessageInfo.postingInProgress();
        return isPrimiiveMediaMessage;
    }
    public boolean hasAtLeastOnePendingMessage() {
        boolean pendingMessageCount=false;
        try {
            // Any exception, including a detached entity, is printed and gives false.
            Collection<PendingMessageInfo> pendingMessageInfo = this.getPendingMessages();
            Iterator<PendingMessageInfo> messageInfoIterator = pendingMessageInfo.iterator();
            while (messageInfoIterator.hasNext()) {
                PendingMessageInfo info = messageInfoIterator.next();
                if (info.isCompletd() == false) {
                    pendingMessageCount = true;
                    break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return pendingMessageCount;
    }

    public boolean hasFailedPendingMessage() {
        boolean hasFailedpendingMessage=false;
        try {
            Collection<PendingMessageInfo> pendingMessageInfo = this.getPendingMessages();
            Iterator<PendingMessageInfo> messageInfoIterator = pendingMessageInfo.iterator();
            while (messageInfoIterator.hasNext()) {
                PendingMessageInfo info = messageInfoIterator.next();
                // Any exception, including a detached entity, is printed and gives false.
                if (info.isFailed() == true) {
                    hasFailedpendingMessage = true;
                    break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return hasFailedpendingMessage;
    }

    public PendingMessageInfo latestPendingMessage() {

        // Sorts the cached list in place by PendingMessageInfo's natural order and returns the
        // last entry. An empty list gives null.
        Collections.sort(this.getPendingMessages());
        int cnt = this.getPendingMessages().size() -1;
        PendingMessageInfo pendingMessageInfo = null;
        if (cnt != -1)
            pendingMessageInfo = this.getPendingMessages().get(cnt);
        return pendingMessageInfo;
    }

    public int pendingMessagesCount() {
        int count = 0;

        try {
        // Counts unfinished sends. For example, three entries with one completed give 2, and an
        // exception gives the count reached so far.
        Collection<PendingMessageInfo> pendingMessageInfo = this.getPendingMessages();
        Iterator<PendingMessageInfo> messageInfoIterator = pendingMessageInfo.iterator();
        while(messageInfoIterator.hasNext()){
            PendingMessageInfo next = messageInfoIterator.next();
            if (next.isCompletd() == false)
                count = count+1;
        }

    }
catch(Exception e){
            e.printStackTrace();
}
        return count;

    }
    public int failedPendingMessageCount() {
        int count = 0;
        try {
        Collection<PendingMessageInfo> pendingMessageInfo = this.getPendingMessages();
        Iterator<PendingMessageInfo> messageInfoIterator = pendingMessageInfo.iterator();

        while(messageInfoIterator.hasNext()){
            PendingMessageInfo next = messageInfoIterator.next();
            // Counts failed sends; an exception gives the count reached so far.
            if(next.isFailed()==true)
                count = count+1;
        }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return count;

    }

    public int pendingMessagesExcludingFailedMessageCount() {
        int count = 0;
        try {
            Collection<PendingMessageInfo> pendingMessageInfo = this.getPendingMessages();
            Iterator<PendingMessageInfo> messageInfoIterator = pendingMessageInfo.iterator();
            while(messageInfoIterator.hasNext()){
                PendingMessageInfo next = messageInfoIterator.next();
                // A failed send is not counted even when it is not completed, so this is
                // pendingMessagesCount minus the failed ones that are unfinished.
                if (next.isFailed() == false && next.isCompletd() == false)
                    count = count+1;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return count;

    }

    public void removeAllFailedPendingMessages() {

        Collection<PendingMessageInfo> pendingMessageInfo = (Collection<PendingMessageInfo>) this.getPendingMessages();
        for (PendingMessageInfo msg : pendingMessageInfo)
        {
            if (msg.isFailed() == true){
                // Only failed entries are deleted from the database.
                msg.delete();
            }
        }
        // Empties the whole cached list, including sends that did not fail. The list stays
        // non-null, so getPendingMessages does not query again until resetPendingMessages.
        this.getPendingMessages().clear();
        this.update();

    }
    public void initializePendingMessages() {
        // Gives a new message an empty, non-null list, so getPendingMessages returns it without a
        // DAO query.
        this.pendingMessages = new ArrayList<PendingMessageInfo>();



    }
    public boolean isHtmlGenerated() {
        boolean isHtml = true;
        // Non-smart messages always count as generated. Unboxes type, so a null type throws.
        if (this.type == MessageType.Smart.ordinal() && (TextUtils.isEmpty(this.htmlText) || this.htmlText.equalsIgnoreCase("Please go to settings and download the latest chatlets."))){
            isHtml = false;
        }
        return isHtml;
    }

    public boolean isMessageStateUpdated() {
        return messageStateUpdated;
    }

    public void setMessageStateUpdated(boolean messageStateUpdated) {
        this.messageStateUpdated = messageStateUpdated;
    }

    private String displayText;
    /**
     * When true, room(), senderUser(), fromUser(), assets() and pendingMessages() return the
     * cached fields instead of querying.
     */
    private boolean isStale;
    private TextMessageState textMessageState;
    private boolean messageStateUpdated;

    /**
     * Holds the last measured height across a text change, used by getChatletHeight while
     * displayCellHeight is null.
     */
    private Short previousDisplayCellHeight;

    /**
     * The ordinals are stored in type, so reordering or inserting values changes the meaning of
     * stored messages.
     */
    public enum MessageType
    {
        None,
        Smart,
        Text,
        Join,
        Left,
        RoomUpdate,
        Kicked,
        Display,
        Date,
        UnreadMessageCount,
        AdminChanged,
        RoomAdminOnlyUpdate
    }
    public void removePendingMessagesObject(PendingMessageInfo pendingMessageInfo) {

        // Goes through getPendingMessages, so a detached entity with no cached list throws before
        // the null check.
        if (this.getPendingMessages()!= null)
            this.getPendingMessages().remove(pendingMessageInfo);


    }

    /**
     * Stored in latestAction and compared ignoring case by the latestActionIs methods.
     */
    public static final String Latest_ACTION_INIT = "init";
    public static final String Latest_ACTION_REPLY ="reply";
    public static final String Latest_ACTION_COMMENT = "comment";
    public static final String Latest_ACTION_EXPIRED = "expired";

    public static final String TextMessageStateIdentifier ="TextMessageStateIdentifier";

    public enum TextMessageState
    {
        None,
        Extended,
        Normal

    }

    /**
     * The ordinals are stored in state, so the order must stay fixed.
     */
    public enum MessageState
    {
        Unread,
        Shown,
        Deleted

    }

    // UI Related properties
    public Short getChatletHeight() {

        // Falls back to the height from before the last text change while a new one is not yet
        // measured.
        return (this.displayCellHeight != null)?(this.displayCellHeight) : (this.previousDisplayCellHeight);

    }

    public boolean showTimeStamp() {
        // Unboxes type, so a null type throws NullPointerException.
        return (getType() != MessageType.UnreadMessageCount.ordinal());
    }

    /**
     * Text that is not JSON, or no text yet, gives false.
     */
    public boolean isWebArchiveType() {
        boolean isWebArchive=false;
        JSONObject objectsDictionary=null;
        try {
            objectsDictionary = new JSONObject(this.getText());
        }catch (JSONException | NullPointerException e){
            e.printStackTrace();
            Log.d("ACK",""+e.toString());
            return isWebArchive;
        }

        // Only a top-level "manifest" key counts, whatever its value.
        if(objectsDictionary.has("manifest"))
            isWebArchive =true;


        return isWebArchive;

    }
    public String webArchiveURLString() {
        String webArchiveUrl=null;
        JSONObject messageJSONDictionary=null;
        try {
            // Returns the top-level "payload" string. Text that is not JSON, or that has no
            // payload, gives null.
            messageJSONDictionary = new JSONObject(this.getText());
            if(messageJSONDictionary.has("payload"))
                webArchiveUrl = messageJSONDictionary.getString("payload");

        }catch (JSONException e){
        }

        return webArchiveUrl;
    }


    /**
     * The receipt logic compares these by ordinal: Init 0, Delivered 1, Read 2, DeliveredToAll 3,
     * ReadByAll 4. The order must stay fixed.
     */
    public enum TCMessageAcknowledgementStatus
    {
        TCMessageAcknowledgementStatusInit,
        TCMessageAcknowledgementStatusDelivered,
        TCMessageAcknowledgementStatusRead,
        TCMessageAcknowledgementStatusDeliveredToAll,
        TCMessageAcknowledgementStatusReadByAll
    }
    public void markMessageWithAcknowledgementStatus(TCMessageAcknowledgementStatus acknowledgementStatus,Context context) {
        // Only smart and text messages send receipts, and both send formId as the id. The call is
        // asynchronous, and all effects happen in the listener below.
        if ((this.type.shortValue() == MessageType.Smart.ordinal()) || (this.type.shortValue()== MessageType.Text.ordinal())){

            boolean isSmartMessage =false;
            if (this.type.shortValue()== MessageType.Smart.ordinal())
                isSmartMessage =true;
            String id = this.getFormId();

            // A final copy so that the anonymous listener can read it.
            final boolean smartMessageFlag=isSmartMessage;
            final AcknowledgementAPI readRecieptAPIService=new AcknowledgementAPI(context,isSmartMessage, id, acknowledgementStatus, new OnAPIResponseListener() {
                @Override
                public void onLoadingStart() {

                }

                @Override
                public void onConnectionFailure() {
                    Log.d("ACK","result:conecton fail");

                }

                @Override
                public void onSuccess(Object result) {

                    JSONObject jsonObject=(JSONObject)result;

                    if (result!=null)
                        Log.d("ACK","result:"+result.toString());
                    // A missing or non-boolean "successful" key counts as failure.
                    boolean isSuccess=false;
                    if (jsonObject !=null && jsonObject.has("successful")){

                        try {
                            isSuccess = jsonObject.getBoolean("successful");
            			}catch (JSONException e){
							e.printStackTrace();
						}
                    }

                    if (isSuccess) {
                        Log.d("ACK", "result:succ");
                        // This is set in memory only. It reaches the database only if the update()
                        // below runs, or some later save does.
                        if (acknowledgementStatus != null && acknowledgementStatus == TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead)
                            readAcknowledgementSent=true;

                        // Message.this is needed because the parameter acknowledgementStatus
                        // shadows the field. Once the stored status reaches DeliveredToAll or
                        // ReadByAll, a local acknowledgement no longer changes it or sends the
                        // notification. A local acknowledgement never lowers it either (a Delivered
                        // answer after Read leaves Read).
                        if (Message.this.acknowledgementStatus == null || (Message.this.acknowledgementStatus.shortValue() < TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDeliveredToAll.ordinal() && Message.this.acknowledgementStatus.shortValue() <= acknowledgementStatus.ordinal())) {
                            // For example, stored Delivered (1) with Read (2) passes, since 1 < 3
                            // and 1 <= 2, so it becomes 2. Stored ReadByAll (4) fails 4 < 3 and
                            // stays 4.
                            Message.this.acknowledgementStatus = (short) acknowledgementStatus.ordinal();

                            Message.this.update();

                            Bundle messageInfo = new Bundle();
                            messageInfo.putString("MessageID", Message.this.getFormId());
                            messageInfo.putBoolean("isSmartMessage", smartMessageFlag);

                            EventNotification.sendLocalNotification(context,"TCChatRoomMessageReadRecieptAcknowledgedNotification",null,messageInfo);
                        }

                        // A message of mine that is only delivered is also marked as read
                        if (isSenderIsMe(context) && Message.this.acknowledgementStatus == TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered.ordinal()) {
                            // Issues a second API call with Read. Its success raises the status to
                            // 2, which no longer equals Delivered, so the chain stops there.
                            Message.this.markMessageWithAcknowledgementStatus(TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead,context);
                        }
                    } else {
                        Log.d("ACK","result:fail");
                    }


                }

                @Override
                public void onFailure(Object result) {

                    if (result!=null)
                        Log.d("ACK","result:"+result.toString()); else
                    Log.d("ACK","result:on failure");
                    try {
                        // A failure whose reason contains "Invalid RefId" is handled like a
                        // success, with the same status rule. Any other reason, or a result that
                        // is not a Failure, is ignored.
                        Failure failure = (Failure) result;
                        String reason = failure.getReason();
                        if (reason.contains("Invalid RefId")) {
                            if (acknowledgementStatus != null && acknowledgementStatus == TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead)
                                readAcknowledgementSent=true;
                            if (Message.this.acknowledgementStatus == null || (Message.this.acknowledgementStatus.shortValue() < TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDeliveredToAll.ordinal() && Message.this.acknowledgementStatus.shortValue() <= acknowledgementStatus.ordinal())) {
                                Message.this.acknowledgementStatus = (short) acknowledgementStatus.ordinal();

                                Message.this.update();
                                Bundle messageInfo = new Bundle();
                                messageInfo.putString("MessageID", Message.this.getFormId());
                                messageInfo.putBoolean("isSmartMessage", smartMessageFlag);

                                EventNotification.sendLocalNotification(context, "TCChatRoomMessageReadRecieptAcknowledgedNotification", null,messageInfo);
                            }
                        }
                    }catch (Exception e){
                    }
                }

                @Override
                public void onError(Object result) {

                    if (result!=null)
                        Log.d("ACK","result:"+result.toString());
                    else
                        Log.d("ACK","result:on error");

                }

                @Override
                public void onCancel() {
                    Log.d("ACK","result:cancel");
                }
            });

            try {
                // The listener runs only if start succeeds. An IllegalArgumentException is only
                // logged, so no status changes.
                readRecieptAPIService.start();
            } catch (IllegalArgumentException e) {
                DebugUtility.printStackTrace(e);
            }

        }

    }

    /**
     * The event needs "type" and "text", and the text is itself JSON with "refId" and "isSM". A
     * missing key throws JSONException, which is printed. An unknown refId returns without any
     * change.
     */
    public static void updateAcknowledgementStatusWithInfo(JSONObject acknowledgedEventInfoDict,Context context) {

        try {
            if (acknowledgedEventInfoDict!=null){
                    String eventType=acknowledgedEventInfoDict.getString("type");

                    String ackDictionaryString=acknowledgedEventInfoDict.getString("text");
                    JSONObject ackDictionary=new JSONObject(ackDictionaryString);

                    String acknowledgedMessageID=ackDictionary.getString("refId");
                    boolean isSmartMessage=ackDictionary.getBoolean("isSM");

                    if (!TextUtils.isEmpty(acknowledgedMessageID)){
                        Message ackMessage=messageWithFormID(context,acknowledgedMessageID);
                        if (ackMessage == null)
                            return;

                        // msgRead sets ReadByAll and msgDelivered sets DeliveredToAll, overwriting
                        // any stored status. Any other type leaves the status unchanged but still
                        // updates the row and sends the notification.
                        if (eventType.equalsIgnoreCase("msgRead"))
                            ackMessage.acknowledgementStatus=(short)TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusReadByAll.ordinal();
                        else if (eventType.equalsIgnoreCase("msgDelivered"))
                            ackMessage.acknowledgementStatus=(short)TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDeliveredToAll.ordinal();
                        ackMessage.update();

                        Bundle messageInfo = new Bundle();
                        messageInfo.putString("MessageID", acknowledgedMessageID);
                        messageInfo.putBoolean("isSmartMessage", isSmartMessage);

                        // Uses the same notification name and keys as the per-message receipts, so
                        // listeners handle both the same way.
                        EventNotification.sendLocalNotification(context,"TCChatRoomMessageReadRecieptAcknowledgedNotification",null,messageInfo);

                    }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}

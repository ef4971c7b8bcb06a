/*
 * Stores and reads the chat SDK's local SQLite data through greenDAO. This covers the current
 * user's profile and token, one challenge row, chat rooms, messages, room members, users,
 * stylesheets, form JSON, assets, and queues of pending messages and rich-media uploads.
 * getInstance builds a single process-wide instance that opens the writable database once and
 * derives a DaoMaster and one DaoSession from it; the data methods get their DAOs from that shared
 * session. Registration and profile updates go through insertOrReplaceCurrentUserInfo,
 * updateProfileInfo and updateProfileInfoFromServer, each writing the User row before the
 * CurrentUserInfo that refers to it. The unread counts skip the DAOs and run raw SQL on the
 * helper's readable database.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.teamchatsdk.entity.ChallengeResponseSuccess;
import com.zalrebex.teamchatsdk.entity.PhoneDetail;
import com.zalrebex.teamchatsdk.entity.TCUser;
import com.zalrebex.teamchatsdk.entity.TeamchatUser;
import com.zalrebex.teamchatsdk.entity.Token;
import com.zalrebex.teamchatsdk.entity.UserInfo;
import com.zalrebex.teamchatsdk.entity.VerifyEmailWithOTPResponseSuccess;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private static DatabaseManager mInstance;

    /**
     * Static handle opened once in the constructor; deleteDatabase reuses it to drop and recreate
     * the tables.
     */
    private static SQLiteDatabase mSQLiteDatabase;

    private DaoMaster mDaoMaster;

    /**
     * The one session behind every DAO lookup here. Its identity scope caches loaded entities,
     * which is why deleteDatabase clears it after rebuilding the schema.
     */
    private DaoSession mDaoSession;

    /**
     * Kept so closeConnection can close it and the unread-count queries can ask it for a readable
     * database.
     */
    private DaoMaster.DevOpenHelper mHelper;

    private final int INSERT_ERROR_CODE = -1;

    public static final String DATABSE_NAME = "teamchat.db";

    /**
     * Opens or creates the database file, then builds the master and a single session on it. It
     * runs only through getInstance, so one connection serves the process.
     */
    private DatabaseManager(Context context) {

        mHelper = new DaoMaster.DevOpenHelper(context, DATABSE_NAME, null);
        mSQLiteDatabase = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(mSQLiteDatabase);
        mDaoSession = mDaoMaster.newSession();
    }

    /**
     * Synchronized lazy creation stops two threads from building two instances. The application
     * context is kept instead of the caller's, so an Activity passed in is not held for the
     * singleton's lifetime. The other methods are not synchronized.
     */
    public static synchronized DatabaseManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new DatabaseManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Closes the helper's database, but mInstance still points to this object, so later
     * getInstance calls return it rather than opening a new connection.
     */
    public void closeConnection() {
        if (mHelper != null) {
            mHelper.close();
        }
    }

    /**
     * Plain insert: a User whose key already exists fails instead of being replaced. Returns the
     * new row id.
     */
    public long insertUser(User user) {
        UserDao userDao = mDaoSession.getUserDao();
        return userDao.insert(user);
    }

    /**
     * Forces the key to 1 and uses insertOrReplace, so at most one challenge row exists and each
     * call overwrites it. getChallenge reads it back by row id 1.
     */
    public long insertChallenge(Context context, ChallengeResponseSuccess challengeResponse) {
        ChallengeDao challengeDao = mDaoSession.getChallengeDao();
        challengeResponse.getChallenge().setId(1l);
        return challengeDao.insertOrReplace(challengeResponse.getChallenge());
    }

    /**
     * Unlike insertChallenge, keeps whatever id the challenge carries and uses plain insert, so a
     * key that is already stored is rejected.
     */
    public void insertChaleenge(Challenge challeng){
        ChallengeDao challengeDao = mDaoSession.getChallengeDao();
        challengeDao.insert(challeng);
    }


    public void insertCurrentUserInfo(CurrentUserInfo currentUserInfo) {
        CurrentUserInfoDao currentUserInfoDao = mDaoSession.getCurrentUserInfoDao();
        currentUserInfoDao.insert(currentUserInfo);
    }

    /**
     * Returns -1 only for a null response; otherwise returns what insertOrReplaceCurrentUserInfo
     * gives, which is 1 when it completes.
     */
    public long insertUserInfoAfterRegistration(Context context, VerifyEmailWithOTPResponseSuccess verifyEmailWithOTPResponse) {
        long rowId = -1;
        if (verifyEmailWithOTPResponse != null) {
            UserInfo userInfo = verifyEmailWithOTPResponse.getUser();
            Token token = verifyEmailWithOTPResponse.getToken();
            rowId = insertOrReplaceCurrentUserInfo(context, userInfo, token);
        }
        return rowId;
    }

    /**
     * Needs a stored CurrentUserInfo: with an empty table, selectCurrentUserInfo returns null and
     * the first setter throws NullPointerException. The phone flag becomes the string VERIFIED or
     * UNVERIFIED, and the server's email, images and name overwrite the local User even when they
     * are null. Returns the row id of the CurrentUserInfo write.
     */
    public long updateProfileInfoFromServer(Context context,TeamchatUser tcUser){

         CurrentUserInfo userInfo = selectCurrentUserInfo(context);
        userInfo.setUsersLastUpdateTime(tcUser.getLastUpdated());
        userInfo.setPhoneVerificationStatus(getPhonverificationStatus(tcUser.isPhoneVerified()));

        User user = userInfo.getUser();
        user.setEmail(tcUser.getEmail());
        user.setImageUrl(tcUser.getImageUrl());
        user.setBigImageUrl(tcUser.getBigImageUrl());
        user.setProfileName(tcUser.getName());

        UserDao userDao = mDaoSession.getUserDao();
        long rowId = userDao.insertOrReplace(user);
        // insertOrReplace gives a positive row id on success, so the User is linked back only
        // after its row exists.
        if (rowId > 0) {
            userInfo.setUser(user);
        }

        CurrentUserInfoDao currentUserInfoDao = mDaoSession.getCurrentUserInfoDao();
        rowId = currentUserInfoDao.insertOrReplace(userInfo);

        return rowId;
    }

    private String getPhonverificationStatus(boolean isPhoneVerified){
        return isPhoneVerified?"VERIFIED":"UNVERIFIED";
    }

    /**
     * Same precondition as updateProfileInfoFromServer. Email and type are always copied. Profile
     * fields, including phone data from the first phone entry, are copied only when a profile is
     * present, so a missing profile leaves the stored values as they were. Returns the
     * CurrentUserInfo row id.
     */
    public long updateProfileInfo(Context context, UserInfo userInfo) {
        CurrentUserInfo currentUserInfo = selectCurrentUserInfo(context);
        User user = currentUserInfo.getUser();
        user.setEmail(userInfo.getEmail());
        if(userInfo.getProfile()!=null) {
            user.setImageUrl(userInfo.getProfile().getImageUrl());
            user.setBigImageUrl(userInfo.getProfile().getBigImageUrl());
            user.setProfileName(userInfo.getProfile().getProfileName());
            currentUserInfo.setUserDescription(userInfo.getProfile().getDescription());
            currentUserInfo.setGender(userInfo.getProfile().getGender());
            currentUserInfo.setLastLoginTime(userInfo.getProfile().getLastLoginTime());

            ArrayList<PhoneDetail> phoneDetails = userInfo.getProfile().getPhoneDetail();
            // Only index 0 is read and later phone entries are ignored; a null or empty list
            // leaves the phone fields unchanged.
            if(phoneDetails!=null && phoneDetails.size()>0) {
                PhoneDetail phoneDetail = phoneDetails.get(0);
                if(phoneDetail!= null) {
                    currentUserInfo.setCountryCode(phoneDetail.getCountryCode());
                    currentUserInfo.setPhoneVerificationStatus(phoneDetail.getVerificationStatus());
                    currentUserInfo.setPhoneNumber(phoneDetail.getPhone());
                    currentUserInfo.setPhoneCreateDate(phoneDetail.getCreateDate());
                    currentUserInfo.setPhoneUpdateDate(phoneDetail.getUpdateDate());
                    currentUserInfo.setPhoneStatus(phoneDetail.getStatus());
                }
            }
        }
        currentUserInfo.setType(userInfo.getType());
        if(userInfo.getProfile()!=null) {
            currentUserInfo.setUserLocation(userInfo.getProfile().getUserLocation());
            currentUserInfo.setRegistarationTime(userInfo.getProfile().getRegistrationTime());
        }

        UserDao userDao = mDaoSession.getUserDao();
        long rowId = userDao.insertOrReplace(user);
        if (rowId > 0) {
            currentUserInfo.setUser(user);
        }

        CurrentUserInfoDao currentUserInfoDao = mDaoSession.getCurrentUserInfoDao();
        rowId = currentUserInfoDao.insertOrReplace(currentUserInfo);

        return rowId;
    }

    /**
     * Starts from the stored CurrentUserInfo, or one created for the user's id. It copies profile,
     * phone and token data onto it, writes a new User built from userInfo, then marks the status
     * ProfileCreated and saves with update(). Returns 1 both when userInfo is null and when the
     * write path finishes.
     */
    private long insertOrReplaceCurrentUserInfo(Context context, UserInfo userInfo, Token token) {
        long rowId = 1;
        if (userInfo != null) {
            CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
            if (currentUserInfo == null) {
                currentUserInfo = CurrentUserInfo.createEntity(context, userInfo.getId());
            }
            currentUserInfo.setUserId(userInfo.getId());
            currentUserInfo.setType(userInfo.getType());
            if(userInfo.getProfile()!=null) {
                currentUserInfo.setUserDescription(userInfo.getProfile().getDescription());
                currentUserInfo.setGender(userInfo.getProfile().getGender());
                currentUserInfo.setLastLoginTime(userInfo.getProfile().getLastLoginTime());

                ArrayList<PhoneDetail> phoneDetails = userInfo.getProfile().getPhoneDetail();
                if(phoneDetails!=null && phoneDetails.size()>0) {
                    PhoneDetail phoneDetail = phoneDetails.get(0);
                    if(phoneDetail!= null) {
                        currentUserInfo.setCountryCode(phoneDetail.getCountryCode());
                        currentUserInfo.setPhoneVerificationStatus(phoneDetail.getVerificationStatus());
                        currentUserInfo.setPhoneNumber(phoneDetail.getPhone());
                        currentUserInfo.setPhoneCreateDate(phoneDetail.getCreateDate());
                        currentUserInfo.setPhoneUpdateDate(phoneDetail.getUpdateDate());
                        currentUserInfo.setPhoneStatus(phoneDetail.getStatus());
                    }
                }
            }

            if(userInfo.getProfile()!=null) {
                currentUserInfo.setUserLocation(userInfo.getProfile().getUserLocation());
                currentUserInfo.setRegistarationTime(userInfo.getProfile().getRegistrationTime());
            }

            // A blank token or a non-positive expiry keeps the value already stored, so a response
            // without a token does not erase one.
            if (token != null) {
                if (!TextUtils.isEmpty(token.getToken())) {
                    currentUserInfo.setGupshupToken(token.getToken());
                }
                if (token.getExpiry() > 0) {
                    currentUserInfo.setTokenEXpiry(token.getExpiry());
                }
            }

            // The User is built fresh each time, and insertOrReplace replaces the whole row.
            // Columns not set here therefore lose any values held by an existing row with the same
            // key.
            User user = new User();
            user.setUserId(userInfo.getId());
            user.setEmail(userInfo.getEmail());
            user.setOrganisation(userInfo.getOrg());
            // Phone-registered accounts carry the number in the e-mail, e.g. p<code>-<number>@phone...
            String email  = userInfo.getEmail();
            // Worked trace: stripping the suffix leaves "p44-5550100", and turning every p into +
            // gives "+44-5550100". The first dash is at index 3, so the number is "5550100" and
            // the country code is substring(1, 3) = "44". These values override the phone data
            // copied from the profile above. The local part must contain a dash for this split.
            if(!TextUtils.isEmpty(email) && email.contains("@phone.messenger.example")){
                String userId = email.replace("@phone.messenger.example","");
                userId  = userId.replace("p","+");
                int index = userId.indexOf("-");
                String num = userId.substring(index+1,userId.length());
                String code = userId.substring(1,index);
                currentUserInfo.setPhoneNumber(num);
                currentUserInfo.setCountryCode(code);
                Log.d("TAG","phonenumber and country code updated:"+num+code);
            }
            if(userInfo.getProfile()!=null) {
                user.setProfileName(userInfo.getProfile().getProfileName());
                user.setImageUrl(userInfo.getProfile().getImageUrl());
                user.setBigImageUrl(userInfo.getProfile().getBigImageUrl());
            }

            UserDao userDao = mDaoSession.getUserDao();
            rowId = userDao.insertOrReplace(user);
            if (rowId > 0) {
                currentUserInfo.setUser(user);
                currentUserInfo.setUserId(user.getUserId());
            }

            // The status is stored as the enum ordinal cast to short, so reordering the UserState
            // constants would change what stored rows mean.
            currentUserInfo.setStatus((short) CurrentUserInfo.UserState.ProfileCreated.ordinal());
            currentUserInfo.update();
            rowId = 1;
        }
        return rowId;
    }

    /**
     * Returns the first row that loadAll yields, or null when the table is empty; the table is
     * treated as holding a single current user.
     */
    public CurrentUserInfo selectCurrentUserInfo(Context context) {
        Challenge challenge = selectChallenge(context);

        CurrentUserInfoDao currentUserInfoDao = mDaoSession.getCurrentUserInfoDao();
        CurrentUserInfo currentUserInfo = null;
        ArrayList<CurrentUserInfo> arrayList = (ArrayList<CurrentUserInfo>) currentUserInfoDao.loadAll();
        if (arrayList != null && arrayList.size() > 0) {
            currentUserInfo = arrayList.get(0);
        }
        return currentUserInfo;
    }

    /**
     * Reads the single challenge row that insertChallenge writes under key 1; returns null when
     * none exists.
     */
    public Challenge getChallenge(){
        ChallengeDao challengeDao = mDaoSession.getChallengeDao();
        Challenge entity = challengeDao.loadByRowId(1l);
        return entity;
    }

    private Challenge selectChallenge(Context context) {
        ChallengeDao challengeDao = mDaoSession.getChallengeDao();
        Challenge entity = challengeDao.loadByRowId(1l);
        return entity;
    }

    /**
     * Returns the row id of the inserted or replaced stylesheet.
     */
    public long insertXSLTStyleSheet(StyleSheetXSLT style) {
        long rowId = -1;
        StyleSheetXSLTDao styleSheetXSLTDao = mDaoSession.getStyleSheetXSLTDao();
        rowId = styleSheetXSLTDao.insertOrReplace(style);
        return rowId;
    }

    public long insertFormJSON(FormJSON formJSON) {
        FormJSONDao formJSONDao = mDaoSession.getFormJSONDao();
        return formJSONDao.insertOrReplace(formJSON);
    }

    /**
     * The InTx variants write the whole list in one transaction, so the batch is applied as a unit
     * rather than row by row.
     */
    public void insertXSLTStyleSheets(List<StyleSheetXSLT> styleSheetXSLTs) {
        StyleSheetXSLTDao styleSheetXSLTDao = mDaoSession.getStyleSheetXSLTDao();
        styleSheetXSLTDao.insertOrReplaceInTx(styleSheetXSLTs);
    }

    public void insertFormJSONs(List<FormJSON> formJsons) {
        FormJSONDao formJSONDao = mDaoSession.getFormJSONDao();
        formJSONDao.insertOrReplaceInTx(formJsons);
    }

    public void insertChatRooms(List<ChatRoom> chatRooms) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        chatRoomDao.insertOrReplaceInTx(chatRooms);
    }

    public void insertMessages(List<Message> messages) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        messageDao.insertOrReplaceInTx(messages);
    }

    /**
     * Null or empty lists are skipped before any DAO is touched; insertUsers below does the same.
     */
    public void insertRoomMembers(List<RoomMember> roomMembers) {
        if(roomMembers!=null && roomMembers.size() > 0) {
            RoomMemberDao roomMemberDao = mDaoSession.getRoomMemberDao();
            roomMemberDao.insertOrReplaceInTx(roomMembers);
        }
    }

    public void insertUsers(List<User> users) {
        if(users!=null && users.size()>0) {
            UserDao userDao = mDaoSession.getUserDao();
            userDao.insertOrReplaceInTx(users);
        }
    }

    /**
     * Sets one of three sync flags to true, chosen by key. Any other key changes nothing but still
     * saves the row, and a null key throws NullPointerException, as Java's switch on String does.
     */
    public void updateCurrentUserInfo(Context context, String key) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);

        switch (key) {
            case "styleSheetsUpdated":
                currentUserInfo.setStyleSheetsUpdated(true);
                break;
            case "formJSONsUpdated":
                currentUserInfo.setFormJSONsUpdated(true);
                break;
            case "roomsFetched":
                currentUserInfo.setRoomsFetched(true);
                break;
        }

        currentUserInfo.update();
    }

    public ArrayList<ChatRoom> fetchAllRooms() {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        return (ArrayList<ChatRoom>) chatRoomDao.loadAll();
    }

    /**
     * Contacts are users whose State column equals the ordinal of TCUser.UserState.Contact.
     */
    public ArrayList<User> fetchContacts() {
        UserDao userDao = mDaoSession.getUserDao();
        ArrayList<User> arrayList = (ArrayList<User>) userDao.queryBuilder().where(UserDao.Properties.State.eq(TCUser.UserState.Contact.ordinal())).list();
        return arrayList;
    }

    /**
     * Calling getMessages resolves the room's message list before the room is returned. A room id
     * with no row makes load return null, and this call then throws NullPointerException.
     */
    public ChatRoom fetchRoomById(String roomID) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        ChatRoom chatRoom = chatRoomDao.load(roomID);
        chatRoom.getMessages();
        return chatRoom;
    }

    /**
     * Needs at least one stylesheet with that name; with none, get(0) throws
     * IndexOutOfBoundsException. With several, the first in query order wins.
     */
    public String getXSLTString(String xsltType) {
        StyleSheetXSLTDao styleSheetXSLTDao = mDaoSession.getStyleSheetXSLTDao();
        List<StyleSheetXSLT> arrayList = styleSheetXSLTDao.queryBuilder().where(StyleSheetXSLTDao.Properties.Name.eq(xsltType)).list();
        String xsltString = arrayList.get(0).getData();
        return xsltString;
    }

    public void addChatRoom(ChatRoom chatRoom) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        chatRoomDao.insertOrReplace(chatRoom);
    }

    public void addMessage(Message message) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        messageDao.insertOrReplace(message);
    }

    public void addRoomMember(RoomMember roomMember) {
        RoomMemberDao roomMemberDao = mDaoSession.getRoomMemberDao();
        roomMemberDao.insertOrReplace(roomMember);
    }

    /**
     * unique() gives null when no form has that name and throws if more than one row does.
     */
    public FormJSON getFormJson(String formID) {
        FormJSONDao formJSONDao = mDaoSession.getFormJSONDao();
        Query<FormJSON> formJSONQuery = formJSONDao.queryBuilder().where(FormJSONDao.Properties.Name.eq(formID)).build();
        FormJSON formJSON = formJSONQuery.unique();
        return formJSON;
    }

    public Message getMessageWithID(String msgID) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        Query<Message> messageQuery = messageDao.queryBuilder().where(MessageDao.Properties.MessageId.eq(msgID)).build();
        Message message = messageQuery.unique();
        return message;
    }

    /**
     * With more than one match for the form id, the first in query order is returned. Any
     * exception from the query is logged and gives null.
     */
    public Message getMessageWithFormID(String formID) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        Query<Message> messageQuery = messageDao.queryBuilder().where(MessageDao.Properties.FormId.eq(formID)).build();

        Message message = null;
        try{
            List<Message> messages = messageQuery.list();
            message = messages != null && messages.size() > 0 ? messages.get(0) : null;
        }catch(Exception e){
            DebugUtility.printStackTrace(e);
        }
        return message;
    }

    /**
     * Searches the UserId column rather than the primary key and returns the first match, or null.
     */
    public User getUserWithID(long userID) {
        UserDao userDao = mDaoSession.getUserDao();
        ArrayList<User> users = (ArrayList<User>) userDao.queryBuilder().where(UserDao.Properties.UserId.eq(userID)).list();
        return users != null && users.size()>0 ? users.get(0) : null;
    }

    /**
     * Room members are keyed by the user id and room id joined as one string, so user 42 in room
     * "r7" is stored under "42r7".
     */
    public RoomMember getRoomMemberWithRoom(long userID, String roomID) {
        RoomMemberDao roomMemberDao = mDaoSession.getRoomMemberDao();
        RoomMember roomMember = roomMemberDao.load(userID + roomID);
        return roomMember;
    }

    public ChatRoom getChatRoomWithID(String roomID) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        ChatRoom chatRoom = chatRoomDao.load(roomID);
        return chatRoom;
    }

    /**
     * Besides matching the given state, rows whose UserId is 0 are left out.
     */
    public ArrayList<User> getAllActiveUsers(short state) {
        UserDao userDao = mDaoSession.getUserDao();
        ArrayList<User> users = (ArrayList<User>) userDao.queryBuilder().where(UserDao.Properties.State.eq(state), UserDao.Properties.UserId.notEq(0)).list();
        return users;
    }

    /**
     * Each non-null entry adds its own Email-not-equal condition, and greenDAO ANDs every where
     * clause, so users whose email equals any listed value are dropped. Null entries are skipped,
     * and a null array throws.
     */
    public ArrayList<User> getAllActiveUsers(short state, String[] msisdnArray) {
        UserDao userDao = mDaoSession.getUserDao();
        QueryBuilder<User> userObj = userDao.queryBuilder().where(UserDao.Properties.State.eq(state), UserDao.Properties.UserId.notEq(0));
        for(int i=0;i<msisdnArray.length;i++){
            if(msisdnArray[i]!=null)
                userObj=userObj.where(UserDao.Properties.Email.notEq(msisdnArray[i]));
        }
        return (ArrayList<User>) userObj.list();
    }

    public StyleSheetXSLT getStyleSheet(String name) {
        StyleSheetXSLTDao styleSheetXSLTDao = mDaoSession.getStyleSheetXSLTDao();
        Query<StyleSheetXSLT> query = styleSheetXSLTDao.queryBuilder().where(StyleSheetXSLTDao.Properties.Name.eq(name)).build();
        StyleSheetXSLT styleSheetXSLT = query.unique();
        return styleSheetXSLT;
    }

    /**
     * Returns the first CurrentUserInfo row, or null when the table is empty.
     */
    public CurrentUserInfo getCurrentUserInfo(Context context) {
        CurrentUserInfoDao currentUserInfoDao = mDaoSession.getCurrentUserInfoDao();
        ArrayList<CurrentUserInfo> currentUserInfos = (ArrayList<CurrentUserInfo>) currentUserInfoDao.loadAll();
        return currentUserInfos != null && currentUserInfos.size()>0 ? currentUserInfos.get(0) : null;
    }

    /**
     * The filter is notEq, so this returns every room whose status differs from roomState.
     */
    public ArrayList<ChatRoom> findAllRooms(short roomState) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        ArrayList<ChatRoom> chatRooms = (ArrayList<ChatRoom>) chatRoomDao.queryBuilder().where(ChatRoomDao.Properties.Status.notEq(roomState)).list();
        return chatRooms;
    }

    /**
     * A null or empty id returns null without querying; otherwise unique() gives the one match or
     * null.
     */
    public DeletedMessage getDeletedMessage(String messageID) {
        DeletedMessage deletedMessage = null;
        if (!TextUtils.isEmpty(messageID)) {
            DeletedMessageDao deletedMessageDao = mDaoSession.getDeletedMessageDao();
            Query<DeletedMessage> query = deletedMessageDao.queryBuilder().where(DeletedMessageDao.Properties.MessageId.eq(messageID)).build();
            if (query != null)
                deletedMessage = query.unique();
        }
        return deletedMessage;
    }

    public long insertOrUpdateMessage(Message message) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        return messageDao.insertOrReplace(message);
    }

    /**
     * Fills defaults (zero dates and counts, Shown status, both flags false), then uses plain
     * insert. A room id that is already stored raises a constraint error instead of being
     * replaced.
     */
    public ChatRoom createChatRoomEntity(String roomID) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        ChatRoom chatRoom = new ChatRoom(roomID);
        chatRoom.setActivityDate(0l);
        chatRoom.setAdminOnly(false);
        chatRoom.setHideMemberProfile(false);
        chatRoom.setCreateDate(0l);
        chatRoom.setStatus((short) ChatRoom.ChatRoomState.Shown.ordinal());
        chatRoom.setTotalMembers((short) 0);
        chatRoom.setTotalMessages((short) 0);
        chatRoomDao.insert(chatRoom);

        return chatRoom;
    }

    /**
     * Inserts a User with the given key in Default state, then reloads it by row id so the caller
     * gets the entity as stored.
     */
    public User createUserEntity(long userID) {
        UserDao userDao = mDaoSession.getUserDao();
        User user = new User(Long.valueOf(userID));
        user.setState((short) User.UserState.Default.ordinal());
        long rowID = userDao.insert(user);
        DebugUtility.debugLog("inserted user " + rowID);
        return userDao.loadByRowId(rowID);
    }

    /**
     * The asset key comes from the database; the insert's row id is used to load back the stored
     * copy.
     */
    public Asset createAssetEntity(String url) {
        AssetDao assetDao = mDaoSession.getAssetDao();
        Asset asset = new Asset();
        asset.setRemoteURL(url);
        long rowID = assetDao.insert(asset);
        DebugUtility.debugLog("inserted asset " + rowID);
        return assetDao.loadByRowId(rowID);
    }

    /**
     * The defaults mark the message as unread and of type None, with zero counters, sender ids and
     * dates, and with the read acknowledgement not sent. That flag is what the
     * pending-acknowledgement queries at the end look for once a message is Shown.
     */
    public Message createMessageEntity(String messageID) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        Message message = new Message(messageID);
        message.setDate(0l);
        message.setActualDate(0l);
        message.setReplyCount((short) 0);
        message.setState((short) Message.MessageState.Unread.ordinal());
        message.setType((short) Message.MessageType.None.ordinal());
        message.setUpdateCount((short) 0);
        message.setFromUserId(0l);
        message.setSenderUserId(0l);
        message.setReadAcknowledgementSent(false);
        message.setTextMessageState(Message.TextMessageState.None);
        long rowID = messageDao.insert(message);
        return messageDao.loadByRowId(rowID);
    }

    /**
     * Unlike the other factories, this returns the object passed to insert instead of reloading
     * it. All three sync flags start false until updateCurrentUserInfo sets them.
     */
    public CurrentUserInfo createCurrentUserInfoEntity(Long userID) {
        CurrentUserInfoDao currentUserInfoDao = mDaoSession.getCurrentUserInfoDao();
        CurrentUserInfo currentUserInfo = new CurrentUserInfo(userID);
        currentUserInfo.setStyleSheetsUpdated(false);
        currentUserInfo.setRoomsFetched(false);
        currentUserInfo.setFormJSONsUpdated(false);
        currentUserInfoDao.insert(currentUserInfo);
        return currentUserInfo;
    }

    public RoomMember createRoomMemberEntity() {
        RoomMemberDao roomMemberDao = mDaoSession.getRoomMemberDao();
        RoomMember roomMember = new RoomMember();
        long rowID = roomMemberDao.insert(roomMember);
        DebugUtility.debugLog("inserted room member " + rowID);
        return roomMemberDao.loadByRowId(rowID);
    }

    public DeletedMessage createDeletedMessageEntity(String messageID) {
        DeletedMessageDao deletedMessageDao = mDaoSession.getDeletedMessageDao();
        DeletedMessage deletedMessage = new DeletedMessage(messageID);
        long rowID = deletedMessageDao.insert(deletedMessage);
        return deletedMessageDao.loadByRowId(rowID);
    }

    public StyleSheetXSLT createStyleSheetXSLTEntity() {
        StyleSheetXSLTDao styleSheetXSLTDao = mDaoSession.getStyleSheetXSLTDao();
        StyleSheetXSLT styleSheetXSLT = new StyleSheetXSLT();
        long rowID = styleSheetXSLTDao.insert(styleSheetXSLT);
        return styleSheetXSLTDao.loadByRowId(rowID);
    }

    public long insertAsset(Asset asset) {
        AssetDao assetDao = mDaoSession.getAssetDao();
        return assetDao.insertOrReplace(asset);
    }

    public Asset getAssetWithUrl(String url) {
        AssetDao assetDao = mDaoSession.getAssetDao();
        Query<Asset> assetQuery = assetDao.queryBuilder().where(AssetDao.Properties.RemoteURL.eq(url)).build();
        Asset asset = assetQuery.unique();
        return asset;
    }

    public long insertOrReplaceRoom(ChatRoom chatRoom) {
        ChatRoomDao chatRoomDao = mDaoSession.getChatRoomDao();
        long id = chatRoomDao.insertOrReplace(chatRoom);
        return id;
    }

    /**
     * Sums UPDATE_COUNT over the room's messages whose count is positive; for example, counts 2, 0
     * and 3 give 5. A SUM over no rows is SQL NULL, which getInt reads as 0. Any exception is
     * logged and 0 is returned.
     */
    public long unreadMessagesCount(ChatRoom chatRoom) {
        long unreadMessagesCount = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            String[] args = new String[]{chatRoom.getRoomId()};
            cursor = db.rawQuery("SELECT SUM(UPDATE_COUNT) FROM MESSAGE WHERE ROOM_ID=? AND UPDATE_COUNT > 0 ", args);
            if (cursor.moveToFirst()) {
                unreadMessagesCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e2) {

                }
        }
        return unreadMessagesCount;
    }

    /**
     * Totals UPDATE_COUNT over every message in every room, without the positive-only filter used
     * per room. Errors are logged and give 0.
     */
    public int totalUnreadMessagesCount() {

        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT SUM(UPDATE_COUNT) FROM MESSAGE", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * deleteInTx removes the given entities by key in one transaction; the three delete methods
     * below work the same way.
     */
    public void deleteMessages(ArrayList<Message> messages) {
        MessageDao messageDao = mDaoSession.getMessageDao();
        messageDao.deleteInTx(messages);
    }

    public void deleteDeletedMessages(ArrayList<DeletedMessage> deletedMessages) {
        DeletedMessageDao deletedMessageDao = mDaoSession.getDeletedMessageDao();
        deletedMessageDao.deleteInTx(deletedMessages);
    }

    public void deletePendingMessages(ArrayList<PendingMessageInfo> pendingMessageInfos) {
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfoDao.deleteInTx(pendingMessageInfos);
    }
    public void deleteRichMedias(ArrayList<RichMediaInfo> richMedias) {
        RichMediaInfoDao richMediaInfoDao = mDaoSession.getRichMediaInfoDao();
        richMediaInfoDao.deleteInTx(richMedias);
    }

    /**
     * Returns every pending message regardless of state; the overload below keeps only rows whose
     * State equals the argument.
     */
    public ArrayList<PendingMessageInfo> findAllPendingMessages() {
        ArrayList<PendingMessageInfo> pendingMessageInfos = null;
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfos= (ArrayList<PendingMessageInfo>) pendingMessageInfoDao.loadAll();
        return pendingMessageInfos;
    }
    public ArrayList<PendingMessageInfo> findAllPendingMessages(short state) {
        ArrayList<PendingMessageInfo> pendingMessageInfos = null;
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfos= (ArrayList<PendingMessageInfo>) pendingMessageInfoDao.queryBuilder().where(PendingMessageInfoDao.Properties.State.eq(state)).list();
        return pendingMessageInfos;
    }

    /**
     * Returns the first pending message with the given SeqId, or null when none matches.
     */
    public PendingMessageInfo findFirstByAttribute(String seqId){
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        ArrayList<PendingMessageInfo> pendingMessageInfos = null;
        pendingMessageInfos = (ArrayList<PendingMessageInfo>) pendingMessageInfoDao.queryBuilder().where(PendingMessageInfoDao.Properties.SeqId.eq(seqId)).list();
        return (pendingMessageInfos!=null&& pendingMessageInfos.size()>0)?pendingMessageInfos.get(0):null;
    }

    /**
     * Clears only the pending-message table; rich-media rows are left for removeAllRichMediaInfo.
     */
    public void removeAllPendingMessages() {

        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfoDao.deleteAll();
    }


    /**
     * Deletes pending messages whose State equals the argument, then the rich media attached to
     * those of rich-media type. The attachments are collected before the pending rows are deleted.
     * Nothing happens when no row matches.
     */
    public void removeAllPendingMessages(short type) {
        ArrayList<PendingMessageInfo> pendingMessageInfos = null;
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfos = (ArrayList<PendingMessageInfo>) pendingMessageInfoDao.queryBuilder().where(PendingMessageInfoDao.Properties.State.eq(type)).list();
        ArrayList<RichMediaInfo> richMediaInfos = null;
        if (pendingMessageInfos != null && pendingMessageInfos.size() > 0) {
            for (PendingMessageInfo info : pendingMessageInfos) {
                if (info != null && info.isRichMediaType()) {
                    if (richMediaInfos == null) {
                        richMediaInfos = new ArrayList<>();
                    }
                    richMediaInfos.addAll(info.getRichMediaInfo());
                }
            }
            pendingMessageInfoDao.deleteInTx(pendingMessageInfos);
            if (richMediaInfos != null) {
                RichMediaInfoDao richMediaInfoDao = mDaoSession.getRichMediaInfoDao();
                richMediaInfoDao.deleteInTx(richMediaInfos);
            }
        }
    }

    /**
     * Writes back every given entity by key in one transaction; the rows must already exist.
     */
    public void updateAllPendingMessages(ArrayList<PendingMessageInfo> pendingMessageInfos) {
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfoDao.updateInTx(pendingMessageInfos);
    }

    /**
     * Returns rich media whose state is neither states[0] nor states[1]. The array needs at least
     * two elements, and any after the second are ignored.
     */
    public ArrayList<RichMediaInfo> findAllRichMedias(short[] states) {
        ArrayList<RichMediaInfo> richMediaInfos = null;
        RichMediaInfoDao richMediaInfoDao = mDaoSession.getRichMediaInfoDao();
        richMediaInfos = (ArrayList<RichMediaInfo>) richMediaInfoDao.queryBuilder().where(RichMediaInfoDao.Properties.State.notEq(states[0]), RichMediaInfoDao.Properties.State.notEq(states[1])).list();
        return richMediaInfos;
    }
    public ArrayList<RichMediaInfo> findAllRichMedias() {
        ArrayList<RichMediaInfo> richMediaInfos = null;
        RichMediaInfoDao richMediaInfoDao = mDaoSession.getRichMediaInfoDao();
        richMediaInfos = (ArrayList<RichMediaInfo>) richMediaInfoDao.loadAll();
        return richMediaInfos;
    }

    public void removeAllRichMediaInfo() {

        RichMediaInfoDao pendingMessageInfoDao = mDaoSession.getRichMediaInfoDao();
        pendingMessageInfoDao.deleteAll();
    }

    /**
     * Defaults are Default state, None type and zero tries; plain insert rejects a message id that
     * is already queued.
     */
    public PendingMessageInfo createPendingMessageInfoEntity(String messageID) {
        PendingMessageInfo pendingMessageInfo = new PendingMessageInfo(messageID);
        pendingMessageInfo.setState((short) PendingMessageInfo.PendingMessageState.Default.ordinal());
        pendingMessageInfo.setType((short) PendingMessageInfo.PendingMessageType.None.ordinal());
        pendingMessageInfo.setTryCount((short) 0);
        PendingMessageInfoDao pendingMessageInfoDao = mDaoSession.getPendingMessageInfoDao();
        pendingMessageInfoDao.insert(pendingMessageInfo);
        return pendingMessageInfo;
    }

    /**
     * Starts the upload record at None state with zero tries and zero progress; plain insert
     * rejects a duplicate id.
     */
    public RichMediaInfo createRichMediaInfoEntity(String richMediaId) {

        RichMediaInfo richMediaInfo = new RichMediaInfo(richMediaId);
        richMediaInfo.setState((short) RichMediaInfo.RichMediaUploadState.None.ordinal());
        richMediaInfo.setTryCount((short) 0);
        richMediaInfo.setUploadingProgress((short) 0);
        RichMediaInfoDao richMediaInfoDao = mDaoSession.getRichMediaInfoDao();
        richMediaInfoDao.insert(richMediaInfo);
        return richMediaInfo;
    }

    /**
     * Drops every table, recreates the schema on the same connection, then clears the session
     * cache so entities loaded before the wipe are not handed out again.
     */
    public void deleteDatabase(){
        DaoMaster.dropAllTables(mSQLiteDatabase,true);
        DaoMaster.createAllTables(mSQLiteDatabase,false);
        mDaoSession.clear();
    }

    /**
     * Booleans are stored as 0 or 1, so le(0L) matches messages whose ReadAcknowledgementSent is
     * false, combined here with the Shown state.
     */
    public ArrayList<Message> findAllMessageWithPendingAcklowledgement(){
        ArrayList<Message> pendingMessages = null;
        MessageDao pendingAcknowledgements = mDaoSession.getMessageDao();
        pendingMessages = (ArrayList<Message>) pendingAcknowledgements.queryBuilder().where(MessageDao.Properties.ReadAcknowledgementSent.le(0L), MessageDao.Properties.State.eq(Message.MessageState.Shown.ordinal())).list();
        return pendingMessages;
    }

    /**
     * Selects Shown messages whose ReadAcknowledgementSent flag is stored as 0 or lower.
     */
    public ArrayList<Message> findAllMessageWithPendingDeliveredAcklowledgement(){
        ArrayList<Message> pendingMessages = null;
        MessageDao pendingAcknowledgements = mDaoSession.getMessageDao();
        pendingMessages = (ArrayList<Message>) pendingAcknowledgements.queryBuilder().where(MessageDao.Properties.ReadAcknowledgementSent.le(0L), MessageDao.Properties.State.eq(Message.MessageState.Shown.ordinal())).list();
        return pendingMessages;
    }

}

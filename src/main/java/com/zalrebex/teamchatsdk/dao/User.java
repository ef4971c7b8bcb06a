/*
 * Persists a chat user as a greenDAO entity and holds the static helpers that look users up,
 * create them, merge server JSON into them and mark them as contacts or deleted. Instance methods
 * that touch the database (the relation getters, delete, update and refresh) need a DaoSession
 * attached through __setDaoSession first; without one they throw DaoException. The static helpers
 * use DatabaseManager.getInstance(ctx) to fetch or create a row, then call updateWithDictionary or
 * updateWithContactDict and update() to save it. refreshContactsList starts a ContactsAPI request
 * whose success callback passes the returned array to updateContacts and records the sync time,
 * and a static flag blocks overlapping refreshes.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.zalrebex.teamchatsdk.network.ContactsAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * Static, so every User shares it. It is true while a contacts request started by
     * refreshContactsList is outstanding, and each terminal callback of that request clears it.
     */
    private static boolean refreshingInProgress = false;
    public static final String ContactsFetchedNotification = "ContactsFetchedNotification";


    /**
     * The ordinal of each value is what gets stored in state as a short (Default 0, Contact 1,
     * Deleted 2), so reordering the values would change the meaning of rows already saved.
     */
    public enum UserState {
        Default, Contact, Deleted
    }

    private String email;
    private String groupLetter;
    private String imageUrl;
    private String organisation;
    private String profileName;
    /**
     * Holds a UserState ordinal, not the enum itself. updateWithContactDict sets Contact,
     * deleteContact sets Deleted, and allActiveUsers passes the Contact ordinal to
     * DatabaseManager.
     */
    private Short state;
    private Long userId;
    private String bigImageUrl;

    /** Used to resolve relations */
	private transient DaoSession daoSession;

    /**
     * Set together with daoSession. Null means the entity is detached, which makes delete, update
     * and refresh throw DaoException.
     */
    private transient UserDao myDao;

    /**
     * Lazily loaded to-many relations. Each stays null until its getter first runs or after its
     * reset method clears it.
     */
    private List<RoomMember> rooms;
    private List<Message> fromMessages;
    private List<Message> senderMessages;

    public User() {
    }

    public User(Long userId) {
        this.userId = userId;
    }

    public User(String email, String groupLetter, String imageUrl, String organisation, String profileName, Short state,
                Long userId, String bigImgUrl) {
        this.email = email;
        this.groupLetter = groupLetter;
        this.imageUrl = imageUrl;
        this.organisation = organisation;
        this.profileName = profileName;
        this.state = state;
        this.userId = userId;
        this.bigImageUrl = bigImgUrl;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing the session also clears the DAO, so one null argument fully detaches the
        // entity.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGroupLetter() {
        return groupLetter;
    }

    public void setGroupLetter(String groupLetter) {
        this.groupLetter = groupLetter;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public Short getState() {
        return state;
    }

    public void setState(Short state) {
        this.state = state;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /**
     * On first call it queries the rooms for this userId and caches the list. The query runs
     * outside the lock and its result is kept only if no other thread stored a list meanwhile, so
     * concurrent first calls all return the same list.
     */
    public List<RoomMember> getRooms() {
        if (rooms == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RoomMemberDao targetDao = daoSession.getRoomMemberDao();
            List<RoomMember> roomsNew = targetDao._queryUser_Rooms(userId);
            synchronized (this) {
                if (rooms == null) {
                    rooms = roomsNew;
                }
            }
        }
        return rooms;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRooms() {
        rooms = null;
    }

    /**
     * Uses the same lazy, double-checked loading as getRooms, through the message DAO's
     * from-messages query keyed by userId.
     */
    public List<Message> getFromMessages() {
        if (fromMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            List<Message> fromMessagesNew = targetDao._queryUser_FromMessages(userId);
            synchronized (this) {
                if (fromMessages == null) {
                    fromMessages = fromMessagesNew;
                }
            }
        }
        return fromMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFromMessages() {
        fromMessages = null;
    }

    /**
     * Uses the same lazy, double-checked loading as getRooms, through the message DAO's
     * sender-messages query keyed by userId.
     */
    public List<Message> getSenderMessages() {
        if (senderMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            List<Message> senderMessagesNew = targetDao._queryUser_SenderMessages(userId);
            synchronized (this) {
                if (senderMessages == null) {
                    senderMessages = senderMessagesNew;
                }
            }
        }
        return senderMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSenderMessages() {
        senderMessages = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public static User userWithID(String userIDString, Context ctx) {
        // Parses in base 10. A null or non-numeric string throws NumberFormatException to the
        // caller.
        long userID = Long.parseLong(userIDString, 10);
        return userWithIntID(userID, ctx);
    }

    public static User userWithIntID(long userID, Context ctx) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(ctx);
        return databaseManager.getUserWithID(userID);
    }

    /**
     * Merges server JSON into this user and saves it. For the name, "name" wins over "username",
     * and for the email, "email" wins over "useremail". An absent or empty value leaves the
     * current field unchanged, and imageUrl is stored only after AppUtility.decodeImageURL. Any
     * exception, including DaoException from update() on a detached entity, is printed and
     * swallowed, so fields may change in memory without being saved.
     */
    public void updateWithDictionary(JSONObject userDict) {
        try {
            String name = null;
            if (userDict.has("name"))
                name = userDict.getString("name");
            else if (userDict.has("username"))
                name = userDict.getString("username");
            if (!TextUtils.isEmpty(name))
                profileName = name;

            String email = null;
            if (userDict.has("email"))
                email = userDict.getString("email");
            else if (userDict.has("useremail"))
                email = userDict.getString("useremail");
            if (!TextUtils.isEmpty(email))
                this.email = email;

            String imageUrl = null;
            if (userDict.has("imageUrl"))
                imageUrl = userDict.getString("imageUrl");
            if (!TextUtils.isEmpty(imageUrl))
                this.imageUrl = AppUtility.decodeImageURL(imageUrl);

            this.update();
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Promotes the user to Contact only when a non-empty profile name exists after the merge. The
     * state changes after updateWithDictionary has already saved, so callers must call update()
     * again to persist it.
     */
    private void updateWithContactDict(JSONObject userDict) {
        updateWithDictionary(userDict);
        if (!TextUtils.isEmpty(profileName)) {
            this.state = (short) UserState.Contact.ordinal();
        }
    }

    public static ArrayList<User> allActiveUsers(Context ctx, String[] addedUsersEmails) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(ctx);
        // A non-empty email array adds an extra filter in DatabaseManager; null or empty falls
        // back to the contacts-only query.
        if(addedUsersEmails != null && addedUsersEmails.length > 0) {
            return databaseManager.getAllActiveUsers((short) UserState.Contact.ordinal(), addedUsersEmails);
        }
        return databaseManager.getAllActiveUsers((short) UserState.Contact.ordinal());
    }

    public static User createEntity(Context ctx, long userID) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(ctx);
        return databaseManager.createUserEntity(userID);
    }

    /**
     * Ignores ids of zero or below, and gives an unknown id a new entity from createEntity. The
     * trailing update() is what saves the Contact state set by updateWithContactDict. A missing
     * "id" key or any other exception is printed and the contact is skipped.
     */
    public static void updateContact(Context ctx, JSONObject userObj) {
        try {
            long userID = userObj.getLong("id");
            if (userID > 0) {
                User user = User.userWithIntID(userID, ctx);
                if (user == null) {
                    DebugUtility.debugLog("new user");
                    user = User.createEntity(ctx, userID);
                }
                user.updateWithContactDict(userObj);
                user.update();
                DebugUtility.debugLog("updated single contact");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the id from "userId", or else from "userid". Unlike updateContact it calls
     * updateWithDictionary, so state is never changed here. Without either key the null id fails
     * to parse, and the import is abandoned in the catch.
     */
    public static void importContact(Context ctx, JSONObject userObj) {
        try {
            String userID = null;
            if (userObj.has("userId"))
                userID = userObj.getString("userId");
            else if (userObj.has("userid"))
                userID = userObj.getString("userid");

            User user = User.userWithID(userID, ctx);
            if (user == null) {
                DebugUtility.debugLog("new user");
                user = User.createEntity(ctx, Long.parseLong(userID));
            }
            user.updateWithDictionary(userObj);
            user.update();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the same per-item steps as updateContact to each array element. The try wraps the
     * whole loop, so the first bad element or failure stops all later elements, while earlier ones
     * stay saved.
     */
    public static void updateContacts(Context ctx, JSONArray jsonUsers) {
        try {
            if (jsonUsers != null && jsonUsers.length() > 0) {
                for (int i = 0; i < jsonUsers.length(); i++) {
                    JSONObject userObj = jsonUsers.getJSONObject(i);
                    long userID = userObj.getLong("id");
                    if (userID > 0) {
                        User user = User.userWithIntID(userID, ctx);
                        if (user == null) {
                            user = User.createEntity(ctx, userID);
                        }
                        user.updateWithContactDict(userObj);

                        user.update();
                        DebugUtility.debugLog("updated contact...");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the user's membership from every chat room it belongs to, then marks the row Deleted
     * instead of removing it. An unknown id does nothing. getRooms needs the user to be attached
     * to a session.
     */
    public static void deleteContact(Context ctx, long userID) {
        User user = User.userWithIntID(userID, ctx);
        if (user != null) {
            ArrayList<RoomMember> roomMembers = (ArrayList<RoomMember>) user.getRooms();
            if (roomMembers != null && roomMembers.size() > 0) {
                for (RoomMember mem : roomMembers) {
                    ChatRoom room = mem.getChatRoom();
                    room.removeMember(mem);
                }
            }
            user.state = (short) UserState.Deleted.ordinal();

            user.update();
        }
    }

    /**
     * Runs only when the current user has a last-updated time above zero and no refresh is already
     * running. Returns the flag afterwards: true when a request was just started or one is still
     * running, false when the time check skipped it or a callback has already finished.
     */
    public static boolean refreshContactsList(final Context context) {
        if(CurrentUserInfo.currentUserLastUpdatedTime(context) > 0) {
            if (!refreshingInProgress) {
                ContactsAPI contactsAPIService = new ContactsAPI(context, new OnAPIResponseListener() {
                    @Override
                    public void onSuccess(Object object) {
                        boolean didGetContacts = false;
                        if (object instanceof JSONArray) {
                            JSONArray usersJsonArray = (JSONArray) object;
                            didGetContacts = true;
                            updateContacts(context, usersJsonArray);
                        }
                        // Only a JSONArray response counts as fetched contacts. It moves the
                        // users' last update time to the current private event time, so any other
                        // payload leaves the sync mark unchanged.
                        if (didGetContacts) {
                            // update last updated time
                            CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
                            currentUserInfo.setUsersLastUpdateTime(currentUserInfo.getPrivateEventTime());
                            currentUserInfo.update();
                        }
                        // onSuccess and the failure, error, cancel and connection callbacks clear the flag.
                        refreshingInProgress = false;
                    }

                    @Override
                    public void onLoadingStart() {

                    }

                    @Override
                    public void onFailure(Object object) {
                        refreshingInProgress = false;
                    }

                    @Override
                    public void onError(Object object) {
                        refreshingInProgress = false;
                    }

                    @Override
                    public void onCancel() {
                        refreshingInProgress = false;
                    }

                    @Override
                    public void onConnectionFailure() {
                        refreshingInProgress = false;
                    }
                });
                // The flag is raised before start(), so a callback fired during start() clears it
                // instead of being overwritten afterwards.
                refreshingInProgress = true;
                contactsAPIService.start();
            }
        }
        return refreshingInProgress;
    }


}

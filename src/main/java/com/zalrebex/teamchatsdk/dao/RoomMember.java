package com.zalrebex.teamchatsdk.dao;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;

import java.io.Serializable;

import org.json.JSONObject;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table ROOM_MEMBER: one user's membership of one room. The key is the user id
 * followed by the room id, e.g. 42 and "r7" give "42r7".
 */
public class RoomMember implements Serializable {

    private String id;
    private String roomId;
    private Long userId;
    private Boolean isCreator;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RoomMemberDao myDao;

    private User roomUser;
    private Long roomUser__resolvedKey;

    private ChatRoom chatRoom;
    private String chatRoom__resolvedKey;

    public RoomMember() {
    }

    public RoomMember(String id) {
        this.id = id;
    }

    public RoomMember(String id, String roomId, Long userId, Boolean isCreator) {
        this.id = id;
        this.roomId = roomId;
        this.userId = userId;
        this.isCreator = isCreator;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRoomMemberDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getIsCreator() {
        return isCreator;
    }

    public void setIsCreator(Boolean isCreator) {
        this.isCreator = isCreator;
    }

    /** To-one relationship, resolved on first access. */
    public User getRoomUser() {
        Long __key = this.userId;
        if (roomUser__resolvedKey == null || !roomUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User roomUserNew = targetDao.load(__key);
            synchronized (this) {
                roomUser = roomUserNew;
                roomUser__resolvedKey = __key;
            }
        }
        return roomUser;
    }

    public void setRoomUser(User roomUser) {
        synchronized (this) {
            this.roomUser = roomUser;
            userId = roomUser == null ? null : roomUser.getUserId();
            roomUser__resolvedKey = userId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public ChatRoom getChatRoom() {
        String __key = this.roomId;
        if (chatRoom__resolvedKey == null || chatRoom__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatRoomDao targetDao = daoSession.getChatRoomDao();
            ChatRoom chatRoomNew = targetDao.load(__key);
            synchronized (this) {
                chatRoom = chatRoomNew;
                chatRoom__resolvedKey = __key;
            }
        }
        return chatRoom;
    }

    public void setChatRoom(ChatRoom chatRoom) {
        synchronized (this) {
            this.chatRoom = chatRoom;
            roomId = chatRoom == null ? null : chatRoom.getRoomId();
            chatRoom__resolvedKey = roomId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * The stored member of the user in the room, or null.
     */
    public static RoomMember roomMemberWithRoom(ChatRoom room, User user, Context context) {
        return DatabaseManager.getInstance(context).getRoomMemberWithRoom(user.getUserId(), room.getRoomId());
    }

    /**
     * A new member that is not stored yet: the caller sets its user, room and key, then saves it
     * (save or updateWithDictionary).
     */
    public static RoomMember createEntity() {
        RoomMember roomMember = new RoomMember();
        roomMember.setIsCreator(false);
        return roomMember;
    }

    /**
     * Inserts or replaces the row, which also attaches the member to the session.
     */
    public void save(Context context) {
        DatabaseManager.getInstance(context).addRoomMember(this);
    }

    /**
     * Takes the creator flag of a member dict {userId, name, email, imageUrl, isCreator} and the
     * user's own fields, then stores the member.
     */
    public void updateWithDictionary(Context context, JSONObject memberDict) {
        isCreator = memberDict.optBoolean("isCreator", false);
        User user = roomUser != null ? roomUser : User.userWithIntID(userId, context);
        if (user != null) {
            user.updateWithDictionary(memberDict);
        }
        save(context);
    }

    /**
     * The room's members URL with the trailing "/", ready for a user id.
     */
    public String getMeberUrl(Context context) {
        return AppConfiguration.currentConfiguration(context).getRoomsURL() + roomId + "/members/";
    }

}

/*
 * Maps RoomMember to the ROOM_MEMBER table for greenDAO: it creates and drops the table, binds a
 * member's four fields to statement parameters in column order, and reads rows back by cursor
 * offset. The text key is built by the caller and stored as given; the DAO never derives it.
 * Attaching a loaded or inserted member gives it the session, which its lazy room and user lookups
 * need. Two cached queries list the members of a room and the rooms of a user.
 */
package com.zalrebex.teamchatsdk.dao;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * The key is the user id followed by the room id (DatabaseManager.getRoomMemberWithRoom).
 * DAO for table ROOM_MEMBER.
*/
public class RoomMemberDao extends AbstractDao<RoomMember, String> {

    /**
     * Must match the quoted table name in createTable and dropTable; changing one without the
     * others makes them act on different tables.
     */
    public static final String TABLENAME = "ROOM_MEMBER";

    /**
     * Properties of entity RoomMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are the cursor offsets used in readEntity and one less than the bind index,
         * e.g. Id is ordinal 0, read at offset 0 and bound at 1.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property RoomId = new Property(1, String.class, "roomId", false, "ROOM_ID");
        public final static Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        public final static Property IsCreator = new Property(3, Boolean.class, "isCreator", false, "IS_CREATOR");
    };

    /**
     * Only handed to entities in attachEntity; it stays null with the one-argument constructor, so
     * entities then stay detached and their relation getters throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused for every call; the DAO's own monitor guards the build.
     */
    private Query<RoomMember> chatRoom_MembersQuery;
    private Query<RoomMember> user_RoomsQuery;

    public RoomMemberDao(DaoConfig config) {
        super(config);
    }
    
    public RoomMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ROOM_ID and USER_ID are plain columns with no foreign key, so deleting a room or user
        // does not remove its member rows.
        db.execSQL("CREATE TABLE " + constraint + "'ROOM_MEMBER' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'ROOM_ID' TEXT ," + // 1: roomId
                "'USER_ID' INTEGER ," + // 2: userId
                "'IS_CREATOR' INTEGER);"); // 3: isCreator
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ROOM_MEMBER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RoomMember entity) {
        // Resets every parameter to NULL, so a null field skipped below stores NULL rather than
        // the previous entity's value.
        stmt.clearBindings();
        // Bound with no null check, so the id must be set before insert or update; Android's
        // bindString rejects null.
        stmt.bindString(1, entity.getId());

        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(2, roomId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }

        Boolean isCreator = entity.getIsCreator();
        if (isCreator != null) {
            // Stored as 1 or 0; readEntity turns any non-zero value back into true.
            stmt.bindLong(4, isCreator ? 1l: 0l);
        }
    }

    @Override
    protected void attachEntity(RoomMember entity) {
        super.attachEntity(entity);
        // Without the session, the member's getRoomUser, getChatRoom, delete, update and refresh
        // throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RoomMember readEntity(Cursor cursor, int offset) {
        // The isNull checks keep NULL columns as null instead of the zero or empty value a cursor
        // would return.
        RoomMember entity = new RoomMember( //
            cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // roomId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // isCreator
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RoomMember entity, int offset) {
        entity.setId(cursor.getString(offset + 0));
        entity.setRoomId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setIsCreator(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(RoomMember entity, long rowId) {
        // The key is the caller-built text id, so SQLite's rowId is ignored and the entity is left
        // unchanged.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(RoomMember entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "members" to-many relationship of ChatRoom. */
    public List<RoomMember> _queryChatRoom_Members(String roomId) {
        // The lock covers only the lazy build, so two threads can't both build and overwrite the
        // cached query.
        synchronized (this) {
            if (chatRoom_MembersQuery == null) {
                QueryBuilder<RoomMember> queryBuilder = queryBuilder();
                // eq(null) only leaves a placeholder; the real room id is set per call as
                // parameter 0.
                queryBuilder.where(Properties.RoomId.eq(null));
                chatRoom_MembersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter can't change a
        // query another thread is running.
        Query<RoomMember> query = chatRoom_MembersQuery.forCurrentThread();
        query.setParameter(0, roomId);
        // E.g. roomId "r7" returns every member row whose ROOM_ID is "r7", one per user in that
        // room.
        return query.list();
    }
    
    /** Internal query to resolve the "rooms" to-many relationship of User. */
    public List<RoomMember> _queryUser_Rooms(Long userId) {
        synchronized (this) {
            if (user_RoomsQuery == null) {
                QueryBuilder<RoomMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.UserId.eq(null));
                user_RoomsQuery = queryBuilder.build();
            }
        }
        // Same per-thread copy as the room query; parameter 0 is the user id, so user 42 gets one
        // row per room that user belongs to.
        Query<RoomMember> query = user_RoomsQuery.forCurrentThread();
        query.setParameter(0, userId);
        return query.list();
    }

}

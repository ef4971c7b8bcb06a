/*
 * Maps ChatRoom entities to the CHAT_ROOM table, which has 13 columns and is keyed by the text
 * ROOM_ID. bindValues writes an entity into a statement, and readKey and the two readEntity
 * methods rebuild one from a cursor. attachEntity hands the DaoSession to each entity the DAO
 * manages so that the entity can reach the session. Booleans are stored as INTEGER 1 or 0 and read
 * back as non-zero, and nullable columns stay NULL when their field is null. Positions must agree
 * across Properties, createTable, bindValues and both readEntity methods.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * Columns follow the order of ChatRoom's full constructor; HIDE_MEMBER_PROFILE and
 * BIG_IMAGE_URL came with schema 4.
 * DAO for table CHAT_ROOM.
*/
public class ChatRoomDao extends AbstractDao<ChatRoom, String> {

    /**
     * Table name used by the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "CHAT_ROOM";

    /**
     * Properties of entity ChatRoom.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is this column's offset in a cursor row and is one less than its bind
         * index. For example, ActivityDate has ordinal 0 and bind index 1. RoomId is the only
         * property flagged as primary key.
         */
        public final static Property ActivityDate = new Property(0, Long.class, "activityDate", false, "ACTIVITY_DATE");
        public final static Property AdminOnly = new Property(1, Boolean.class, "adminOnly", false, "ADMIN_ONLY");
        public final static Property CreateDate = new Property(2, Long.class, "createDate", false, "CREATE_DATE");
        public final static Property ImageUrl = new Property(3, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property RoomId = new Property(5, String.class, "roomId", true, "ROOM_ID");
        public final static Property Status = new Property(6, Short.class, "status", false, "STATUS");
        public final static Property TotalMembers = new Property(7, Short.class, "totalMembers", false, "TOTAL_MEMBERS");
        public final static Property TotalMessages = new Property(8, Short.class, "totalMessages", false, "TOTAL_MESSAGES");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
        public final static Property LatestMessageId = new Property(10, String.class, "latestMessageId", false, "LATEST_MESSAGE_ID");
        public final static Property HideMemberProfile = new Property(11, Boolean.class, "hideMemberProfile", false, "HIDE_MEMBER_PROFILE");
        public final static Property BigImageUrl = new Property(12, String.class, "bigImageUrl", false, "BIG_IMAGE_URL");
    };

    /**
     * Set only by the two-argument constructor and passed to entities in attachEntity. With the
     * one-argument constructor it stays null.
     */
    private DaoSession daoSession;

    public ChatRoomDao(DaoConfig config) {
        super(config);
    }
    
    public ChatRoomDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ROOM_ID is a TEXT primary key, not an INTEGER one, so it is not a rowid alias. Its value
        // must come from the entity, and NOT NULL rejects rows without one.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_ROOM' (" + //
                "'ACTIVITY_DATE' INTEGER ," + // 0: activityDate
                "'ADMIN_ONLY' INTEGER ," + // 1: adminOnly
                "'CREATE_DATE' INTEGER ," + // 2: createDate
                "'IMAGE_URL' TEXT ," + // 3: imageUrl
                "'NAME' TEXT ," + // 4: name
                "'ROOM_ID' TEXT PRIMARY KEY NOT NULL ," + // 5: roomId
                "'STATUS' INTEGER ," + // 6: status
                "'TOTAL_MEMBERS' INTEGER ," + // 7: totalMembers
                "'TOTAL_MESSAGES' INTEGER ," + // 8: totalMessages
                "'TYPE' TEXT ," + // 9: type
                "'LATEST_MESSAGE_ID' TEXT ," + // 10: latestMessageId
                "'HIDE_MEMBER_PROFILE' INTEGER ," + // 11: hideMemberProfile
                "'BIG_IMAGE_URL' TEXT);"); // 12: bigImageUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_ROOM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatRoom entity) {
        // The statement may be reused across entities. Clearing it first makes every null field
        // below bind as NULL rather than keep a previous entity's value.
        stmt.clearBindings();

        // Bind indexes are one-based, so column ordinal 0 binds at 1 and ordinal 12 binds at 13.
        Long activityDate = entity.getActivityDate();
        if (activityDate != null) {
            stmt.bindLong(1, activityDate);
        }

        Boolean adminOnly = entity.getAdminOnly();
        if (adminOnly != null) {
            // A Boolean is stored as 1 for true and 0 for false. A null Boolean is left unbound,
            // so the column keeps NULL and reads back as null, not false.
            stmt.bindLong(2, adminOnly ? 1l: 0l);
        }

        Long createDate = entity.getCreateDate();
        if (createDate != null) {
            stmt.bindLong(3, createDate);
        }

        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(4, imageUrl);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        // roomId is bound without a null check. Android's bindString rejects null, so an entity
        // must have a room id before it is inserted or updated.
        stmt.bindString(6, entity.getRoomId());

        Short status = entity.getStatus();
        if (status != null) {
            // The Short is widened to long for binding. Values are read back with getShort, so
            // they stay in short range only because they are written from a Short.
            stmt.bindLong(7, status);
        }

        Short totalMembers = entity.getTotalMembers();
        if (totalMembers != null) {
            stmt.bindLong(8, totalMembers);
        }

        Short totalMessages = entity.getTotalMessages();
        if (totalMessages != null) {
            stmt.bindLong(9, totalMessages);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }

        String latestMessageId = entity.getLatestMessageId();
        if (latestMessageId != null) {
            stmt.bindString(11, latestMessageId);
        }

        Boolean hideMemberProfile = entity.getHideMemberProfile();
        if (hideMemberProfile != null) {
            // Same 1/0 encoding as adminOnly.
            stmt.bindLong(12, hideMemberProfile ? 1l: 0l);
        }

        String bigImageUrl = entity.getBigImageUrl();
        if (bigImageUrl != null) {
            stmt.bindString(13, bigImageUrl);
        }
    }

    @Override
    protected void attachEntity(ChatRoom entity) {
        // The base class registers the entity first. The session is then passed on so that the
        // ChatRoom can reach the session while it is attached.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read without a null check because ROOM_ID is NOT NULL. Column 5 follows the
        // Properties ordinal, not the first position.
        return cursor.getString(offset + 5);
    }    

    /** @inheritdoc */
    @Override
    public ChatRoom readEntity(Cursor cursor, int offset) {
        // offset shifts every column read, so several entities can share one cursor row. With
        // offset 0, roomId comes from column 5. With offset 13, for example after another
        // 13-column entity, it comes from column 18.
        ChatRoom entity = new ChatRoom( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // activityDate
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // adminOnly
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // createDate
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imageUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.getString(offset + 5), // roomId
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6), // status
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7), // totalMembers
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8), // totalMessages
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // latestMessageId
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // hideMemberProfile
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // bigImageUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatRoom entity, int offset) {
        // Fills an existing instance, for example on refresh, and uses the same column positions
        // and null handling as the constructor form above.
        entity.setActivityDate(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAdminOnly(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setCreateDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setImageUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRoomId(cursor.getString(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6));
        entity.setTotalMembers(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7));
        entity.setTotalMessages(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLatestMessageId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHideMemberProfile(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setBigImageUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(ChatRoom entity, long rowId) {
        // The SQLite rowid is ignored because the key is the text room id the entity already
        // holds.
        return entity.getRoomId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ChatRoom entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if(entity != null) {
            return entity.getRoomId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets update and refresh be used on ChatRoom rows.
        return true;
    }

}

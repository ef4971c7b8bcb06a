/*
 * Maps PendingMessageInfo objects, the queued posts of rooms and messages, to PENDING_MESSAGE_INFO
 * for greenDAO. The key is a text id set by the caller rather than the SQLite row id, so an insert
 * never changes it. Every entity loaded or attached receives the DAO session, which lets it
 * resolve its relations. The two query methods at the end return the rows linked to one room or
 * one message through ROOM_ID or MESSAGE_ID, serving the pendingMessages lists of ChatRoom and
 * Message. Property ordinals, column order, bind indexes and cursor offsets are kept aligned.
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
 * Columns follow the order of PendingMessageInfo's full constructor.
 * DAO for table PENDING_MESSAGE_INFO.
*/
public class PendingMessageInfoDao extends AbstractDao<PendingMessageInfo, String> {

    public static final String TABLENAME = "PENDING_MESSAGE_INFO";

    /**
     * Properties of entity PendingMessageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only required column: a PendingMessageInfo must have its id set before it is saved.
         */
        public final static Property PendingMessageId = new Property(0, String.class, "pendingMessageId", true, "PENDING_MESSAGE_ID");
        /**
         * State, tryCount and type are Shorts stored as SQLite INTEGER; they are written with
         * bindLong and read back with getShort.
         */
        public final static Property State = new Property(1, Short.class, "state", false, "STATE");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property TryCount = new Property(3, Short.class, "tryCount", false, "TRY_COUNT");
        public final static Property Type = new Property(4, Short.class, "type", false, "TYPE");
        public final static Property PendingMessageInfoIdIndex = new Property(5, Long.class, "pendingMessageInfoIdIndex", false, "PENDING_MESSAGE_INFO_ID_INDEX");
        public final static Property SeqId = new Property(6, String.class, "seqId", false, "SEQ_ID");
        /**
         * RoomId and MessageId are plain text columns with no foreign key constraint; they link a
         * row to its ChatRoom and Message only through the query methods below.
         */
        public final static Property RoomId = new Property(7, String.class, "roomId", false, "ROOM_ID");
        public final static Property MessageId = new Property(8, String.class, "messageId", false, "MESSAGE_ID");
    };

    /**
     * Set only by the two-argument constructor; attachEntity hands it to each entity.
     */
    private DaoSession daoSession;

    /**
     * Each query is built once on first use and then reused, with the id swapped in on every call.
     */
    private Query<PendingMessageInfo> chatRoom_PendingMessagesQuery;
    private Query<PendingMessageInfo> message_PendingMessagesQuery;

    public PendingMessageInfoDao(DaoConfig config) {
        super(config);
    }
    
    public PendingMessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because PENDING_MESSAGE_ID is the primary key, a plain insert with an id already present
        // fails with a constraint error, while greenDAO's insertOrReplace overwrites that row.
        db.execSQL("CREATE TABLE " + constraint + "'PENDING_MESSAGE_INFO' (" + //
                "'PENDING_MESSAGE_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: pendingMessageId
                "'STATE' INTEGER ," + // 1: state
                "'TEXT' TEXT ," + // 2: text
                "'TRY_COUNT' INTEGER ," + // 3: tryCount
                "'TYPE' INTEGER ," + // 4: type
                "'PENDING_MESSAGE_INFO_ID_INDEX' INTEGER ," + // 5: pendingMessageInfoIdIndex
                "'SEQ_ID' TEXT ," + // 6: seqId
                "'ROOM_ID' TEXT ," + // 7: roomId
                "'MESSAGE_ID' TEXT);"); // 8: messageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PENDING_MESSAGE_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PendingMessageInfo entity) {
        stmt.clearBindings();
        // Bound without a null check because the column is NOT NULL; Android's bindString throws
        // on a null id instead of writing a row.
        stmt.bindString(1, entity.getPendingMessageId());

        Short state = entity.getState();
        if (state != null) {
            // The bind index is the ordinal plus one because SQLite counts parameters from 1:
            // state, ordinal 1, goes to slot 2.
            stmt.bindLong(2, state);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }

        Short tryCount = entity.getTryCount();
        if (tryCount != null) {
            stmt.bindLong(4, tryCount);
        }

        Short type = entity.getType();
        if (type != null) {
            stmt.bindLong(5, type);
        }

        Long pendingMessageInfoIdIndex = entity.getPendingMessageInfoIdIndex();
        if (pendingMessageInfoIdIndex != null) {
            stmt.bindLong(6, pendingMessageInfoIdIndex);
        }

        String seqId = entity.getSeqId();
        if (seqId != null) {
            stmt.bindString(7, seqId);
        }

        String roomId = entity.getRoomId();
        if (roomId != null) {
            // Example: roomId, ordinal 7, is bound at slot 8 and read back at offset plus 7.
            stmt.bindString(8, roomId);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(9, messageId);
        }
    }

    @Override
    protected void attachEntity(PendingMessageInfo entity) {
        super.attachEntity(entity);
        // Gives the entity its session so its relation getters and its own update, delete and
        // refresh can reach the database; an entity built with new lacks one until greenDAO
        // attaches it on insert or load.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // No null check is needed, since the key column is NOT NULL.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PendingMessageInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity in constructor order, with SQL NULL in a nullable column becoming a
        // null field rather than 0.
        PendingMessageInfo entity = new PendingMessageInfo( //
            cursor.getString(offset + 0), // pendingMessageId
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1), // state
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3), // tryCount
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // pendingMessageInfoIdIndex
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // seqId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // roomId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // messageId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PendingMessageInfo entity, int offset) {
        // Refills an existing object in place, as greenDAO does when it refreshes an entity from
        // its row.
        entity.setPendingMessageId(cursor.getString(offset + 0));
        entity.setState(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1));
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTryCount(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4));
        entity.setPendingMessageInfoIdIndex(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSeqId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRoomId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMessageId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(PendingMessageInfo entity, long rowId) {
        // The rowId SQLite assigned is not the key; the text id set by the caller is returned
        // unchanged.
        return entity.getPendingMessageId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(PendingMessageInfo entity) {
        if(entity != null) {
            return entity.getPendingMessageId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Lets greenDAO run updates against existing rows of this table.
        return true;
    }
    
    /** Internal query to resolve the "pendingMessages" to-many relationship of ChatRoom. */
    public List<PendingMessageInfo> _queryChatRoom_PendingMessages(String roomId) {
        // The lock only ensures the shared query is built once when two threads reach this point
        // first at the same time.
        synchronized (this) {
            if (chatRoom_PendingMessagesQuery == null) {
                QueryBuilder<PendingMessageInfo> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the actual room id is set on each call
                // below.
                queryBuilder.where(Properties.RoomId.eq(null));
                chatRoom_PendingMessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb the same query running on another thread.
        Query<PendingMessageInfo> query = chatRoom_PendingMessagesQuery.forCurrentThread();
        query.setParameter(0, roomId);
        // Returns every pending row with this room id, in whatever order SQLite yields, since the
        // query sets no ordering.
        return query.list();
    }
    
    /** Internal query to resolve the "pendingMessages" to-many relationship of Message. */
    public List<PendingMessageInfo> _queryMessage_PendingMessages(String messageId) {
        synchronized (this) {
            if (message_PendingMessagesQuery == null) {
                QueryBuilder<PendingMessageInfo> queryBuilder = queryBuilder();
                // Same pattern as the room query, matching on MESSAGE_ID instead of ROOM_ID.
                queryBuilder.where(Properties.MessageId.eq(null));
                message_PendingMessagesQuery = queryBuilder.build();
            }
        }
        Query<PendingMessageInfo> query = message_PendingMessagesQuery.forCurrentThread();
        query.setParameter(0, messageId);
        return query.list();
    }

}

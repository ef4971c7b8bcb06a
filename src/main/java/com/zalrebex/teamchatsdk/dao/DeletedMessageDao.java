/*
 * Maps DeletedMessage rows of DELETED_MESSAGE to and from SQLite for the greenDAO base class.
 * createTable and dropTable manage the schema, bindValues writes an entity into the base class's
 * reused statements, and readKey and readEntity rebuild it from a cursor. The text message id is
 * the key, so it comes from the entity and not from SQLite's row id. Attached entities get the
 * session given to the two-argument constructor. A query built on first use lists one room's rows
 * for ChatRoom's deletedMessages relation.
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
 * Tombstones of cleared messages, keyed by message id.
 * DAO for table DELETED_MESSAGE.
*/
public class DeletedMessageDao extends AbstractDao<DeletedMessage, String> {

    public static final String TABLENAME = "DELETED_MESSAGE";

    /**
     * Properties of entity DeletedMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 must stay in step with the column order in createTable, the statement
         * indexes in bindValues (ordinal plus one) and the cursor offsets in readEntity.
         */
        public final static Property MessageId = new Property(0, String.class, "messageId", true, "MESSAGE_ID");
        public final static Property FormId = new Property(1, String.class, "formId", false, "FORM_ID");
        public final static Property Date = new Property(2, Long.class, "date", false, "DATE");
        public final static Property RoomId = new Property(3, String.class, "roomId", false, "ROOM_ID");
    };

    /**
     * Null with the one-argument constructor; attachEntity then passes null on, and the entity's
     * delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    private Query<DeletedMessage> chatRoom_DeletedMessagesQuery;

    public DeletedMessageDao(DaoConfig config) {
        super(config);
    }
    
    public DeletedMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DELETED_MESSAGE' (" + //
                "'MESSAGE_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: messageId
                "'FORM_ID' TEXT ," + // 1: formId
                "'DATE' INTEGER ," + // 2: date
                "'ROOM_ID' TEXT);"); // 3: roomId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DELETED_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DeletedMessage entity) {
        // The statement is reused, so values from the previous entity are cleared first; a
        // parameter left unbound after this is written as NULL, which is how null fields are
        // stored.
        stmt.clearBindings();
        // The key has no null check and SQLiteStatement.bindString rejects null, so messageId must
        // be set before the entity is written.
        stmt.bindString(1, entity.getMessageId());

        String formId = entity.getFormId();
        if (formId != null) {
            stmt.bindString(2, formId);
        }

        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date);
        }

        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(4, roomId);
        }
    }

    @Override
    protected void attachEntity(DeletedMessage entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of this table's block, which starts at offset in the cursor
        // row.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeletedMessage readEntity(Cursor cursor, int offset) {
        DeletedMessage entity = new DeletedMessage( //
            cursor.getString(offset + 0), // messageId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // formId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // roomId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeletedMessage entity, int offset) {
        entity.setMessageId(cursor.getString(offset + 0));
        entity.setFormId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRoomId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DeletedMessage entity, long rowId) {
        // The row id SQLite returns is ignored, because the key is the text message id already on
        // the entity.
        return entity.getMessageId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DeletedMessage entity) {
        if(entity != null) {
            return entity.getMessageId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "deletedMessages" to-many relationship of ChatRoom. */
    public List<DeletedMessage> _queryChatRoom_DeletedMessages(String roomId) {
        synchronized (this) {
            if (chatRoom_DeletedMessagesQuery == null) {
                QueryBuilder<DeletedMessage> queryBuilder = queryBuilder();
                // The null is a placeholder; each call replaces it through setParameter(0,
                // roomId).
                queryBuilder.where(Properties.RoomId.eq(null));
                chatRoom_DeletedMessagesQuery = queryBuilder.build();
            }
        }
        // The calling thread gets its own instance, so setting the parameter does not disturb
        // other threads; a null roomId matches no rows, since SQL equality with NULL is never
        // true.
        Query<DeletedMessage> query = chatRoom_DeletedMessagesQuery.forCurrentThread();
        query.setParameter(0, roomId);
        return query.list();
    }

}

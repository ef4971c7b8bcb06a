/*
 * Maps Message entities to the 24 columns of the MESSAGE table for the greenDAO base class.
 * createTable declares the columns, Properties gives each an ordinal, bindValues writes an entity
 * into statement parameters at ordinal plus one, and readEntity reads them back at offset plus
 * ordinal, so the four must change together. The text message id is the ninth column and the key,
 * so it is read at offset 8, not first. Attached entities receive the session given to the
 * two-argument constructor. Three queries, each built on first use, list the messages of one room,
 * one from-user and one sender-user for the to-many relations of ChatRoom and User.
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
 * Columns follow the order of Message's full constructor. DatabaseManager reads
 * UPDATE_COUNT and ROOM_ID with raw SQL.
 * DAO for table MESSAGE.
*/
public class MessageDao extends AbstractDao<Message, String> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property AssetUrl = new Property(0, String.class, "assetUrl", false, "ASSET_URL");
        public final static Property Date = new Property(1, Long.class, "date", false, "DATE");
        public final static Property DetailsLinkVisibility = new Property(2, String.class, "detailsLinkVisibility", false, "DETAILS_LINK_VISIBILITY");
        /**
         * Short and Boolean properties live in INTEGER columns; bindValues widens them to long
         * with bindLong.
         */
        public final static Property DisplayCellHeight = new Property(3, Short.class, "displayCellHeight", false, "DISPLAY_CELL_HEIGHT");
        public final static Property DisplayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property FormId = new Property(5, String.class, "formId", false, "FORM_ID");
        public final static Property HtmlText = new Property(6, String.class, "htmlText", false, "HTML_TEXT");
        public final static Property LatestAction = new Property(7, String.class, "latestAction", false, "LATEST_ACTION");
        /**
         * The only property flagged as primary key; it sits in the middle of the list, so its bind
         * index is 9 and its cursor offset 8.
         */
        public final static Property MessageId = new Property(8, String.class, "messageId", true, "MESSAGE_ID");
        public final static Property ReplyCount = new Property(9, Short.class, "replyCount", false, "REPLY_COUNT");
        public final static Property State = new Property(10, Short.class, "state", false, "STATE");
        public final static Property Text = new Property(11, String.class, "text", false, "TEXT");
        public final static Property Type = new Property(12, Short.class, "type", false, "TYPE");
        public final static Property TypeString = new Property(13, String.class, "typeString", false, "TYPE_STRING");
        public final static Property UpdateCount = new Property(14, Short.class, "updateCount", false, "UPDATE_COUNT");
        public final static Property XsltName = new Property(15, String.class, "xsltName", false, "XSLT_NAME");
        public final static Property BulkJoinedUserNames = new Property(16, String.class, "bulkJoinedUserNames", false, "BULK_JOINED_USER_NAMES");
        public final static Property ActualDate = new Property(17, Long.class, "actualDate", false, "ACTUAL_DATE");
        public final static Property AcknowledgementStatus = new Property(18, Short.class, "acknowledgementStatus", false, "ACKNOWLEDGEMENT_STATUS");
        public final static Property RoomId = new Property(19, String.class, "roomId", false, "ROOM_ID");
        public final static Property FromUserId = new Property(20, Long.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property SenderUserId = new Property(21, Long.class, "senderUserId", false, "SENDER_USER_ID");
        public final static Property RemoteURL = new Property(22, String.class, "remoteURL", false, "REMOTE_URL");
        /**
         * Kept as INTEGER 1 or 0, or NULL when unset, so the field has three states.
         */
        public final static Property ReadAcknowledgementSent = new Property(23, Boolean.class, "readAcknowledgementSent", false, "READ_ACKNOWLEDGEMENT_SENT");
    };

    /**
     * Null when the one-argument constructor is used, in which case attachEntity hands entities a
     * null session.
     */
    private DaoSession daoSession;

    /**
     * Each relation query is built once and then shared; its lazy build is guarded by the lock on
     * this DAO.
     */
    private Query<Message> chatRoom_MessagesQuery;
    private Query<Message> user_FromMessagesQuery;
    private Query<Message> user_SenderMessagesQuery;

    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true this is a no-op on a table that already exists, so a column added
        // here does not reach an existing table.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'ASSET_URL' TEXT ," + // 0: assetUrl
                "'DATE' INTEGER ," + // 1: date
                "'DETAILS_LINK_VISIBILITY' TEXT ," + // 2: detailsLinkVisibility
                "'DISPLAY_CELL_HEIGHT' INTEGER ," + // 3: displayCellHeight
                "'DISPLAY_NAME' TEXT ," + // 4: displayName
                "'FORM_ID' TEXT ," + // 5: formId
                "'HTML_TEXT' TEXT ," + // 6: htmlText
                "'LATEST_ACTION' TEXT ," + // 7: latestAction
                "'MESSAGE_ID' TEXT PRIMARY KEY NOT NULL ," + // 8: messageId
                "'REPLY_COUNT' INTEGER ," + // 9: replyCount
                "'STATE' INTEGER ," + // 10: state
                "'TEXT' TEXT ," + // 11: text
                "'TYPE' INTEGER ," + // 12: type
                "'TYPE_STRING' TEXT ," + // 13: typeString
                "'UPDATE_COUNT' INTEGER ," + // 14: updateCount
                "'XSLT_NAME' TEXT ," + // 15: xsltName
                "'BULK_JOINED_USER_NAMES' TEXT ," + // 16: bulkJoinedUserNames
                "'ACTUAL_DATE' INTEGER ," + // 17: actualDate
                "'ACKNOWLEDGEMENT_STATUS' INTEGER ," + // 18: acknowledgementStatus
                "'ROOM_ID' TEXT ," + // 19: roomId
                "'FROM_USER_ID' INTEGER ," + // 20: fromUserId
                "'SENDER_USER_ID' INTEGER ," + // 21: senderUserId
                "'REMOTE_URL' TEXT ," + // 22: remoteURL
                "'READ_ACKNOWLEDGEMENT_SENT' INTEGER);"); // 23: readAcknowledgementSent
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clears the previous entity's values from the reused statement; after that, skipping a
        // bind is how a null field becomes NULL in the row.
        stmt.clearBindings();

        String assetUrl = entity.getAssetUrl();
        if (assetUrl != null) {
            stmt.bindString(1, assetUrl);
        }

        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(2, date);
        }

        String detailsLinkVisibility = entity.getDetailsLinkVisibility();
        if (detailsLinkVisibility != null) {
            stmt.bindString(3, detailsLinkVisibility);
        }

        Short displayCellHeight = entity.getDisplayCellHeight();
        if (displayCellHeight != null) {
            // A Short is bound as a long here and in every Short column below; readEntity narrows
            // it back with getShort.
            stmt.bindLong(4, displayCellHeight);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(5, displayName);
        }

        String formId = entity.getFormId();
        if (formId != null) {
            stmt.bindString(6, formId);
        }

        String htmlText = entity.getHtmlText();
        if (htmlText != null) {
            stmt.bindString(7, htmlText);
        }

        String latestAction = entity.getLatestAction();
        if (latestAction != null) {
            stmt.bindString(8, latestAction);
        }
        // Bound with no null check because it is the key; SQLiteStatement.bindString rejects null,
        // so a Message without a messageId can't be written.
        stmt.bindString(9, entity.getMessageId());

        Short replyCount = entity.getReplyCount();
        if (replyCount != null) {
            stmt.bindLong(10, replyCount);
        }

        Short state = entity.getState();
        if (state != null) {
            stmt.bindLong(11, state);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }

        Short type = entity.getType();
        if (type != null) {
            stmt.bindLong(13, type);
        }

        String typeString = entity.getTypeString();
        if (typeString != null) {
            stmt.bindString(14, typeString);
        }

        Short updateCount = entity.getUpdateCount();
        if (updateCount != null) {
            stmt.bindLong(15, updateCount);
        }

        String xsltName = entity.getXsltName();
        if (xsltName != null) {
            stmt.bindString(16, xsltName);
        }

        String bulkJoinedUserNames = entity.getBulkJoinedUserNames();
        if (bulkJoinedUserNames != null) {
            stmt.bindString(17, bulkJoinedUserNames);
        }

        Long actualDate = entity.getActualDate();
        if (actualDate != null) {
            stmt.bindLong(18, actualDate);
        }

        Short acknowledgementStatus = entity.getAcknowledgementStatus();
        if (acknowledgementStatus != null) {
            stmt.bindLong(19, acknowledgementStatus);
        }

        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(20, roomId);
        }

        Long fromUserId = entity.getFromUserId();
        if (fromUserId != null) {
            stmt.bindLong(21, fromUserId);
        }

        Long senderUserId = entity.getSenderUserId();
        if (senderUserId != null) {
            stmt.bindLong(22, senderUserId);
        }

        String remoteURL = entity.getRemoteURL();
        if (remoteURL != null) {
            stmt.bindString(23, remoteURL);
        }

        Boolean readAcknowledgementSent = entity.getReadAcknowledgementSent();
        if (readAcknowledgementSent != null) {
            // true is stored as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(24, readAcknowledgementSent ? 1l: 0l);
        }
    }

    @Override
    protected void attachEntity(Message entity) {
        // The base class attaches first; then the entity receives this DAO's session through
        // __setDaoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // MESSAGE_ID is the ninth column, so the key is read at offset plus 8; offset is where
        // this table's columns begin in the cursor row.
        return cursor.getString(offset + 8);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Builds a new Message from one row; each nullable column is tested with isNull first, so
        // a NULL stays null instead of whatever the numeric getter would return for it.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // assetUrl
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // detailsLinkVisibility
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3), // displayCellHeight
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // displayName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // formId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // htmlText
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // latestAction
            cursor.getString(offset + 8), // messageId
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9), // replyCount
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10), // state
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // text
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12), // type
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // typeString
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14), // updateCount
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // xsltName
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // bulkJoinedUserNames
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // actualDate
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18), // acknowledgementStatus
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // roomId
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // fromUserId
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // senderUserId
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // remoteURL
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0 // readAcknowledgementSent
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing Message instead of creating one, with the same offsets and null
        // handling as the constructor form above; keep the two in step.
        entity.setAssetUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDetailsLinkVisibility(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayCellHeight(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3));
        entity.setDisplayName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFormId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHtmlText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLatestAction(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMessageId(cursor.getString(offset + 8));
        entity.setReplyCount(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9));
        entity.setState(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10));
        entity.setText(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setType(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12));
        entity.setTypeString(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setUpdateCount(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14));
        entity.setXsltName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setBulkJoinedUserNames(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setActualDate(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setAcknowledgementStatus(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18));
        entity.setRoomId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setFromUserId(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setSenderUserId(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setRemoteURL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        // The flag is read as a short and compared with zero: 1 gives true, 0 gives false, NULL
        // stays null.
        entity.setReadAcknowledgementSent(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Message entity, long rowId) {
        // The key is the message id already on the entity; the row id SQLite assigns is not used.
        return entity.getMessageId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Message entity) {
        // A null entity gives a null key instead of an exception.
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
    
    /** Internal query to resolve the "messages" to-many relationship of ChatRoom. */
    public List<Message> _queryChatRoom_Messages(String roomId) {
        // Locking on this DAO makes the check-then-build run once even when threads reach it at
        // the same time.
        synchronized (this) {
            if (chatRoom_MessagesQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // The null is a placeholder value; setParameter(0, roomId) below replaces it on
                // every call.
                queryBuilder.where(Properties.RoomId.eq(null));
                chatRoom_MessagesQuery = queryBuilder.build();
            }
        }
        // The calling thread gets its own instance, so setting the parameter does not affect other
        // threads; a null roomId matches no rows, since SQL equality with NULL is never true.
        Query<Message> query = chatRoom_MessagesQuery.forCurrentThread();
        query.setParameter(0, roomId);
        return query.list();
    }
    
    /** Internal query to resolve the "fromMessages" to-many relationship of User. */
    public List<Message> _queryUser_FromMessages(Long fromUserId) {
        synchronized (this) {
            if (user_FromMessagesQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // Same placeholder pattern as the room query, on FROM_USER_ID; the Long user id
                // replaces it at parameter 0.
                queryBuilder.where(Properties.FromUserId.eq(null));
                user_FromMessagesQuery = queryBuilder.build();
            }
        }
        Query<Message> query = user_FromMessagesQuery.forCurrentThread();
        query.setParameter(0, fromUserId);
        return query.list();
    }
    
    /** Internal query to resolve the "senderMessages" to-many relationship of User. */
    public List<Message> _queryUser_SenderMessages(Long senderUserId) {
        synchronized (this) {
            if (user_SenderMessagesQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // Filters on SENDER_USER_ID, a separate column from FROM_USER_ID, so one message
                // can appear in one user's fromMessages and another user's senderMessages.
                queryBuilder.where(Properties.SenderUserId.eq(null));
                user_SenderMessagesQuery = queryBuilder.build();
            }
        }
        // As with the other relations, the parameter is set on the calling thread's instance; a
        // null senderUserId returns an empty list.
        Query<Message> query = user_SenderMessagesQuery.forCurrentThread();
        query.setParameter(0, senderUserId);
        return query.list();
    }

}

/*
 * Maps Asset rows to and from the ASSET table for greenDAO. bindValues writes an entity's fields
 * into statement slots 1 to 5, and readEntity reads cursor columns offset+0 to offset+4 back in
 * the same order. attachEntity gives each loaded or saved entity the session, so its delete,
 * update and refresh work. The column order in createTable, Properties, bindValues and readEntity
 * must stay the same.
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
 * Downloaded media: remote URL to local file. MESSAGE_ID came with schema 3.
 * DAO for table ASSET.
*/
public class AssetDao extends AbstractDao<Asset, Long> {

    public static final String TABLENAME = "ASSET";

    /**
     * Properties of entity Asset.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column offset that readEntity reads. _id is the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RemoteURL = new Property(1, String.class, "remoteURL", false, "REMOTE_URL");
        public final static Property LocalURL = new Property(2, String.class, "localURL", false, "LOCAL_URL");
        public final static Property MessageId = new Property(3, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property WebArchiveState = new Property(4, Short.class, "webArchiveState", false, "WEB_ARCHIVE_STATE");
    };

    private DaoSession daoSession;

    /**
     * Built once on first use, then reused with a new parameter for each call.
     */
    private Query<Asset> message_AssetsQuery;

    public AssetDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept only for attachEntity. The one-argument constructor leaves it null, so
     * entities attached through that constructor get no DAO and their delete, update and refresh
     * throw.
     */
    public AssetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, an existing table is left as it is, so a second create does
        // not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ASSET' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'REMOTE_URL' TEXT ," + // 1: remoteURL
                "'LOCAL_URL' TEXT ," + // 2: localURL
                "'MESSAGE_ID' TEXT ," + // 3: messageId
                "'WEB_ARCHIVE_STATE' INTEGER);"); // 4: webArchiveState
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ASSET'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Asset entity) {
        // Clearing first matters because the statement is reused. A null field is then bound as
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Slots are 1-based and follow the column order. A null id stays NULL, which lets
            // SQLite assign the next row id on insert.
            stmt.bindLong(1, id);
        }

        String remoteURL = entity.getRemoteURL();
        if (remoteURL != null) {
            stmt.bindString(2, remoteURL);
        }

        String localURL = entity.getLocalURL();
        if (localURL != null) {
            stmt.bindString(3, localURL);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(4, messageId);
        }

        Short webArchiveState = entity.getWebArchiveState();
        if (webArchiveState != null) {
            // The Short holds the WebArchiveState ordinal and is widened to long.
            stmt.bindLong(5, webArchiveState);
        }
    }

    @Override
    protected void attachEntity(Asset entity) {
        super.attachEntity(entity);
        // Without this step, the entity's own delete, update and refresh throw a DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row at offset. A NULL key column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Asset readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL first, so a NULL column stays null in the entity rather
        // than becoming a number or an empty value.
        Asset entity = new Asset( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // remoteURL
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // localURL
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // messageId
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) // webArchiveState
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Asset entity, int offset) {
        // Overwrites every field of the given entity, so a NULL column clears the matching field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRemoteURL(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocalURL(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMessageId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setWebArchiveState(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Asset entity, long rowId) {
        // The row id SQLite chose becomes the entity's id, so a later update or delete finds this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Asset entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Asset.update relies on this returning true.
        return true;
    }
    
    /** Internal query to resolve the "assets" to-many relationship of Message. */
    public List<Asset> _queryMessage_Assets(String messageId) {
        synchronized (this) {
            // Checked under the lock so that two threads cannot both build the query.
            if (message_AssetsQuery == null) {
                QueryBuilder<Asset> queryBuilder = queryBuilder();
                // The eq condition becomes parameter 0, which setParameter sets below on each
                // call.
                queryBuilder.where(Properties.MessageId.eq(null));
                message_AssetsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not interfere with other threads.
        Query<Asset> query = message_AssetsQuery.forCurrentThread();
        query.setParameter(0, messageId);
        return query.list();
    }

}

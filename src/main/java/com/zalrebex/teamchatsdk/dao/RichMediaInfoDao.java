/*
 * A greenDAO mapping that stores RichMediaInfo rows in table RICH_MEDIA_INFO, keyed by the text
 * richMediaId. createTable and dropTable manage the schema. bindValues writes an entity's fields
 * into a statement, and the readEntity methods read a cursor row back in the same column order.
 * attachEntity hands each loaded or saved entity this session, which its own update, delete,
 * refresh and getPendingMessage calls rely on. The cached query lists the media of one pending
 * post, in the order of PendingMessageInfo's to-many relation.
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
 * Media files of pending posts and their upload state.
 * DAO for table RICH_MEDIA_INFO.
*/
public class RichMediaInfoDao extends AbstractDao<RichMediaInfo, String> {

    public static final String TABLENAME = "RICH_MEDIA_INFO";

    /**
     * Properties of entity RichMediaInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position, and the other methods index by it: bind slot =
         * ordinal + 1, cursor column = offset + ordinal. For example, AssetURL (5) is bound with
         * bindString(6, …) and read at offset + 5. A new column must keep the same position in
         * createTable, bindValues and both readEntity methods.
         */
        public final static Property RichMediaId = new Property(0, String.class, "richMediaId", true, "RICH_MEDIA_ID");
        public final static Property State = new Property(1, Short.class, "state", false, "STATE");
        public final static Property TryCount = new Property(2, Short.class, "tryCount", false, "TRY_COUNT");
        public final static Property UploadingProgress = new Property(3, Short.class, "uploadingProgress", false, "UPLOADING_PROGRESS");
        public final static Property FileName = new Property(4, String.class, "fileName", false, "FILE_NAME");
        public final static Property AssetURL = new Property(5, String.class, "assetURL", false, "ASSET_URL");
        public final static Property UploadedMediaInfo = new Property(6, String.class, "uploadedMediaInfo", false, "UPLOADED_MEDIA_INFO");
        public final static Property RichMediaInfoIdIndex = new Property(7, Long.class, "richMediaInfoIdIndex", false, "RICH_MEDIA_INFO_ID_INDEX");
        public final static Property PendingMessageId = new Property(8, String.class, "pendingMessageId", false, "PENDING_MESSAGE_ID");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity then passes null, so the entity
     * gets no myDao and its update() throws DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and then shared; each caller takes a per-thread copy before setting
     * its parameter.
     */
    private Query<RichMediaInfo> pendingMessageInfo_RichMediaInfoQuery;

    public RichMediaInfoDao(DaoConfig config) {
        super(config);
    }
    
    public RichMediaInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS 'RICH_MEDIA_INFO'
        // (", so running it on an existing table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'RICH_MEDIA_INFO' (" + //
                "'RICH_MEDIA_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: richMediaId
                "'STATE' INTEGER ," + // 1: state
                "'TRY_COUNT' INTEGER ," + // 2: tryCount
                "'UPLOADING_PROGRESS' INTEGER ," + // 3: uploadingProgress
                "'FILE_NAME' TEXT ," + // 4: fileName
                "'ASSET_URL' TEXT ," + // 5: assetURL
                "'UPLOADED_MEDIA_INFO' TEXT ," + // 6: uploadedMediaInfo
                "'RICH_MEDIA_INFO_ID_INDEX' INTEGER ," + // 7: richMediaInfoIdIndex
                "'PENDING_MESSAGE_ID' TEXT);"); // 8: pendingMessageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RICH_MEDIA_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RichMediaInfo entity) {
        // Null fields are skipped below, not bound, so clearing first leaves their slots as SQL
        // NULL rather than a value from an earlier binding.
        stmt.clearBindings();
        // Bound without a null check because it is the NOT NULL primary key, so the entity needs
        // its id before it is saved.
        stmt.bindString(1, entity.getRichMediaId());

        Short state = entity.getState();
        if (state != null) {
            // The Short is widened to long here; readEntity narrows it back with getShort, so
            // values must fit in a short.
            stmt.bindLong(2, state);
        }

        Short tryCount = entity.getTryCount();
        if (tryCount != null) {
            stmt.bindLong(3, tryCount);
        }

        Short uploadingProgress = entity.getUploadingProgress();
        if (uploadingProgress != null) {
            stmt.bindLong(4, uploadingProgress);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(5, fileName);
        }

        String assetURL = entity.getAssetURL();
        if (assetURL != null) {
            stmt.bindString(6, assetURL);
        }

        String uploadedMediaInfo = entity.getUploadedMediaInfo();
        if (uploadedMediaInfo != null) {
            stmt.bindString(7, uploadedMediaInfo);
        }

        Long richMediaInfoIdIndex = entity.getRichMediaInfoIdIndex();
        if (richMediaInfoIdIndex != null) {
            stmt.bindLong(8, richMediaInfoIdIndex);
        }

        String pendingMessageId = entity.getPendingMessageId();
        if (pendingMessageId != null) {
            stmt.bindString(9, pendingMessageId);
        }
    }

    @Override
    protected void attachEntity(RichMediaInfo entity) {
        super.attachEntity(entity);
        // After this, the entity's getPendingMessage can load its post through the session, and
        // its update, delete and refresh can reach this DAO.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Column 0 holds the key; the offset lets this work when the row's columns start later in
        // a joined cursor.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RichMediaInfo readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, so a NULL stays null in the entity
        // instead of being read as a number such as 0.
        RichMediaInfo entity = new RichMediaInfo( //
            cursor.getString(offset + 0), // richMediaId
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1), // state
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2), // tryCount
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3), // uploadingProgress
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // assetURL
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // uploadedMediaInfo
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // richMediaInfoIdIndex
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // pendingMessageId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RichMediaInfo entity, int offset) {
        // Overwrites an existing instance in place, for refresh, using the same column order as
        // the constructor call above.
        entity.setRichMediaId(cursor.getString(offset + 0));
        entity.setState(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1));
        entity.setTryCount(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2));
        entity.setUploadingProgress(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3));
        entity.setFileName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAssetURL(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUploadedMediaInfo(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRichMediaInfoIdIndex(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setPendingMessageId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(RichMediaInfo entity, long rowId) {
        // The key is the text id set before the insert, so the SQLite rowId is not used and the
        // key stays the same.
        return entity.getRichMediaId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(RichMediaInfo entity) {
        if(entity != null) {
            return entity.getRichMediaId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update() and refresh() be used on stored entities.
        return true;
    }
    
    /** Internal query to resolve the "richMediaInfo" to-many relationship of PendingMessageInfo. */
    public List<RichMediaInfo> _queryPendingMessageInfo_RichMediaInfo(String pendingMessageId) {
        synchronized (this) {
            if (pendingMessageInfo_RichMediaInfoQuery == null) {
                QueryBuilder<RichMediaInfo> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call sets the real post id. For
                // example, passing "p1" lists the rows whose PENDING_MESSAGE_ID is 'p1'.
                queryBuilder.where(Properties.PendingMessageId.eq(null));
                pendingMessageInfo_RichMediaInfoQuery = queryBuilder.build();
            }
        }
        // The per-thread copy lets concurrent callers set different ids without overwriting each
        // other's parameter.
        Query<RichMediaInfo> query = pendingMessageInfo_RichMediaInfoQuery.forCurrentThread();
        query.setParameter(0, pendingMessageId);
        return query.list();
    }

}

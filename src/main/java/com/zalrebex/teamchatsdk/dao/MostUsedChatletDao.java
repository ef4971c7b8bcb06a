/*
 * Maps MostUsedChatlet objects to rows of MOST_USED_CHATLET through greenDAO's AbstractDao, which
 * calls the hooks below. bindValues fills an insert or update statement, readKey and the two
 * readEntity methods turn a cursor row back into an object, and updateKeyAfterInsert writes the
 * new row id into the object. The property ordinals, the column order in createTable and the bind
 * and read positions must stay aligned, so a new column needs a change in each of these places.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * Kept for the schema only: the most used chatlets live in the preferences.
 * DAO for table MOST_USED_CHATLET.
*/
public class MostUsedChatletDao extends AbstractDao<MostUsedChatlet, Long> {

    public static final String TABLENAME = "MOST_USED_CHATLET";

    /**
     * Properties of entity MostUsedChatlet.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is both the cursor offset and, plus one, the bind index of the key, which
         * lives in SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    };

    public MostUsedChatletDao(DaoConfig config) {
        super(config);
    }
    
    public MostUsedChatletDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement reads CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MOST_USED_CHATLET' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MOST_USED_CHATLET'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MostUsedChatlet entity) {
        // Clearing first keeps values left from the previous entity on this reused statement out
        // of the new row, so a null id or name is written as SQL NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // An entity without an id leaves slot 1 null, and the AUTOINCREMENT key then gives the row
        // a new id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the row start at any column of a wider cursor; a null _id reads as a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MostUsedChatlet readEntity(Cursor cursor, int offset) {
        MostUsedChatlet entity = new MostUsedChatlet( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MostUsedChatlet entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MostUsedChatlet entity, long rowId) {
        // Copies the id SQLite assigned, for example 5, into the entity, so later updates and
        // deletes of this object reach the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MostUsedChatlet entity) {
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

}

/*
 * Stores FormJSON records in FORM_JSON, with the form name as the text primary key and the JSON
 * text as an optional second column. bindValues writes an entity into the base class's statements
 * and the two readEntity methods rebuild it from a cursor, column by column in the order
 * createTable declares. No session is kept and attachEntity is not overridden, so FormJSON
 * entities get no link back to this DAO.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * Chatlet form definitions; the name is the key, so insertOrReplace replaces a form.
 * DAO for table FORM_JSON.
*/
public class FormJSONDao extends AbstractDao<FormJSON, String> {

    public static final String TABLENAME = "FORM_JSON";

    /**
     * Properties of entity FormJSON.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 and 1 match the createTable column order, the bind index (ordinal plus one)
         * and the cursor offset; change all of them together.
         */
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        public final static Property Data = new Property(1, String.class, "data", false, "DATA");
    };

    public FormJSONDao(DaoConfig config) {
        super(config);
    }
    
    public FormJSONDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FORM_JSON' (" + //
                "'NAME' TEXT PRIMARY KEY NOT NULL ," + // 0: name
                "'DATA' TEXT);"); // 1: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FORM_JSON'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FormJSON entity) {
        // Clearing stops a value from the reused statement's previous entity leaking in; a null
        // data is then stored as NULL by leaving parameter 2 unbound.
        stmt.clearBindings();
        // bindString rejects null, so every form needs a name before it is written.
        stmt.bindString(1, entity.getName());

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(2, data);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FormJSON readEntity(Cursor cursor, int offset) {
        FormJSON entity = new FormJSON( //
            cursor.getString(offset + 0), // name
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FormJSON entity, int offset) {
        entity.setName(cursor.getString(offset + 0));
        entity.setData(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(FormJSON entity, long rowId) {
        // The text name is the key, so the row id SQLite returns is not used.
        return entity.getName();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(FormJSON entity) {
        if(entity != null) {
            return entity.getName();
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

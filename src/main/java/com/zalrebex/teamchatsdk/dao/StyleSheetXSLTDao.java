/*
 * Maps StyleSheetXSLT to the STYLE_SHEET_XSLT table for greenDAO, with id, name and data in three
 * columns and an auto-incremented _id as the key. Fields are bound by position for inserts and
 * updates and read back by cursor offset. A stylesheet inserted without an id gets the generated
 * row id written back into it. Unlike the other DAOs, no session is kept or passed to entities.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * XSLT stylesheets that render smart messages, looked up by name.
 * DAO for table STYLE_SHEET_XSLT.
*/
public class StyleSheetXSLTDao extends AbstractDao<StyleSheetXSLT, Long> {

    public static final String TABLENAME = "STYLE_SHEET_XSLT";

    /**
     * Properties of entity StyleSheetXSLT.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The key column is "_id"; ordinal 0 means bind index 1 and cursor offset 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Data = new Property(2, String.class, "data", false, "DATA");
    };

    public StyleSheetXSLTDao(DaoConfig config) {
        super(config);
    }
    
    public StyleSheetXSLTDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing ids of deleted rows; NAME has no unique
        // constraint, so two rows can share a name.
        db.execSQL("CREATE TABLE " + constraint + "'STYLE_SHEET_XSLT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT ," + // 1: name
                "'DATA' TEXT);"); // 2: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STYLE_SHEET_XSLT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StyleSheetXSLT entity) {
        // Resets all parameters to NULL so a skipped null field is stored as NULL, not as the
        // previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id as NULL, so SQLite assigns the next id on insert; a set id is kept,
        // e.g. 5 stores row 5.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StyleSheetXSLT readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order of createTable, since the constructor is positional.
        StyleSheetXSLT entity = new StyleSheetXSLT( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StyleSheetXSLT entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StyleSheetXSLT entity, long rowId) {
        // Writes the generated id into the entity so later update or delete finds the row, e.g.
        // inserting with a null id where the highest id used so far is 3 gives 4.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StyleSheetXSLT entity) {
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

/*
 * Maps Challenge objects to rows of the three-column CHALLENGE table through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues turns an entity into
 * statement parameters, and readKey and the two readEntity methods turn a cursor row back into an
 * entity. Column positions are shared by Properties, the CREATE statement, the one-based bind
 * indexes and the zero-based cursor offsets, so all four must change together.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * The last registration challenge; DatabaseManager keeps it in row 1.
 * DAO for table CHALLENGE.
*/
public class ChallengeDao extends AbstractDao<Challenge, Long> {

    public static final String TABLENAME = "CHALLENGE";

    /**
     * Properties of entity Challenge.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position in the row; _id is the only key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Challenge = new Property(1, String.class, "challenge", false, "CHALLENGE");
        public final static Property Salt = new Property(2, String.class, "salt", false, "SALT");
    };

    public ChallengeDao(DaoConfig config) {
        super(config);
    }
    
    public ChallengeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is declared INTEGER PRIMARY KEY, SQLite makes it an alias of the rowid. An
        // insert that leaves it NULL therefore gets the next rowid as its id.
        db.execSQL("CREATE TABLE " + constraint + "'CHALLENGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHALLENGE' TEXT ," + // 1: challenge
                "'SALT' TEXT);"); // 2: salt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHALLENGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Challenge entity) {
        // A prepared statement may be reused for several entities. Clearing it first makes a null
        // field bind as NULL instead of keeping an earlier entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so an insert lets SQLite choose the rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String challenge = entity.getChallenge();
        if (challenge != null) {
            stmt.bindString(2, challenge);
        }

        String salt = entity.getSalt();
        if (salt != null) {
            stmt.bindString(3, salt);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a row whose _id is NULL, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Challenge readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. With offset 0, salt is
        // read from column 2.
        Challenge entity = new Challenge( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // challenge
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // salt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Challenge entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChallenge(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSalt(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Challenge entity, long rowId) {
        // Since _id aliases the rowid, the rowid of the insert is the new key. For example, an
        // insert with a null id that gets rowid 1 leaves entity.getId() at 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Challenge entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets update and refresh be used on Challenge rows.
        return true;
    }

}

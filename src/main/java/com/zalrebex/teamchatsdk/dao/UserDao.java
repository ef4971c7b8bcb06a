/*
 * Maps User to the USER table for greenDAO: eight columns in the order of User's full constructor,
 * with the key USER_ID in the seventh place rather than the first. Inserts and updates bind each
 * non-null field at its ordinal plus one, and reads either build a new User from a cursor row or
 * refill an existing one. Loaded and inserted users are handed the session, as RoomMemberDao does
 * with members. RoomMember.getRoomUser loads users through this DAO by USER_ID.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * Columns follow the order of User's full constructor; the key is the server's user id.
 * DAO for table USER.
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Email = new Property(0, String.class, "email", false, "EMAIL");
        public final static Property GroupLetter = new Property(1, String.class, "groupLetter", false, "GROUP_LETTER");
        public final static Property ImageUrl = new Property(2, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property Organisation = new Property(3, String.class, "organisation", false, "ORGANISATION");
        public final static Property ProfileName = new Property(4, String.class, "profileName", false, "PROFILE_NAME");
        public final static Property State = new Property(5, Short.class, "state", false, "STATE");
        /**
         * The only key property, at ordinal 6, so it is bound at index 7 and read at offset + 6.
         */
        public final static Property UserId = new Property(6, Long.class, "userId", true, "USER_ID");
        public final static Property BigImageUrl = new Property(7, String.class, "bigImageUrl", false, "BIG_IMAGE_URL");
    };

    /**
     * Passed to entities in attachEntity; it stays null with the one-argument constructor.
     */
    private DaoSession daoSession;

    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID INTEGER PRIMARY KEY makes USER_ID SQLite's rowid, so the row id equals the user
        // id and a row inserted with a null USER_ID gets a new id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'EMAIL' TEXT ," + // 0: email
                "'GROUP_LETTER' TEXT ," + // 1: groupLetter
                "'IMAGE_URL' TEXT ," + // 2: imageUrl
                "'ORGANISATION' TEXT ," + // 3: organisation
                "'PROFILE_NAME' TEXT ," + // 4: profileName
                "'STATE' INTEGER ," + // 5: state
                "'USER_ID' INTEGER PRIMARY KEY ," + // 6: userId
                "'BIG_IMAGE_URL' TEXT);"); // 7: bigImageUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Resets every parameter to NULL so a null field skipped below stores NULL rather than the
        // previous user's value.
        stmt.clearBindings();

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(1, email);
        }

        String groupLetter = entity.getGroupLetter();
        if (groupLetter != null) {
            stmt.bindString(2, groupLetter);
        }

        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(3, imageUrl);
        }

        String organisation = entity.getOrganisation();
        if (organisation != null) {
            stmt.bindString(4, organisation);
        }

        String profileName = entity.getProfileName();
        if (profileName != null) {
            stmt.bindString(5, profileName);
        }

        Short state = entity.getState();
        if (state != null) {
            // The Short state is widened to long and stored as INTEGER; readEntity reads it back
            // with getShort.
            stmt.bindLong(6, state);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            // Bound at 7, the seventh column in createTable; a null user id leaves the key NULL
            // for SQLite to fill on insert.
            stmt.bindLong(7, userId);
        }

        String bigImageUrl = entity.getBigImageUrl();
        if (bigImageUrl != null) {
            stmt.bindString(8, bigImageUrl);
        }
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        // Passes this DAO's session to the user so it works like a user loaded through the
        // session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is not the first column, so it is read at offset + 6; for a row starting at
        // offset 0 that is column 6.
        return cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Arguments must stay in column order, since the constructor is positional and several are
        // Strings that would silently swap.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // email
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupLetter
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // imageUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // organisation
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // profileName
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5), // state
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // userId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // bigImageUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setEmail(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupLetter(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImageUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOrganisation(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProfileName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setState(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setBigImageUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Because USER_ID is the rowid, inserting user 42 gives rowId 42 and this changes nothing;
        // inserting with a null id writes the SQLite-assigned id back.
        entity.setUserId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            // Null both for a null entity and for a user whose id is not set yet.
            return entity.getUserId();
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

/*
 * Maps CurrentUserInfo objects to and from rows of one SQLite table through greenDAO's
 * AbstractDao. Each of the 33 columns has a fixed ordinal from 0 to 32, and that order is repeated
 * in four places that must stay in step: the Properties list, the CREATE TABLE statement, the
 * 1-based bind indexes in bindValues, and the cursor offsets in both readEntity overloads. Null
 * fields are never bound, so they are stored as SQL NULL and read back as null. Booleans are
 * stored as INTEGER 0 or 1. The session given to the two-argument constructor is handed to each
 * entity as it is attached.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * The signed-in user's session, profile and settings; one row. Columns added by an upgrade
 * step: CO_BRANDING_* (2), VERSION and the two *_ID_INDEX counters (3), BASE_URL to
 * SAND_BOXING_ENABLED (5).
 * DAO for table CURRENT_USER_INFO.
*/
public class CurrentUserInfoDao extends AbstractDao<CurrentUserInfo, Long> {

    /**
     * Used by the base class to name the table. createTable and dropTable write the name as
     * separate quoted literals, so a rename has to change all three places.
     */
    public static final String TABLENAME = "CURRENT_USER_INFO";

    /**
     * Properties of entity CurrentUserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Only UserId has the flag set to true. The ordinal is the cursor offset used in
         * readEntity, and one less than the bind index in bindValues. For example, Status has
         * ordinal 1, so it is bound at index 2 and read at offset + 1.
         */
        public final static Property UserId = new Property(0, Long.class, "userId", true, "USER_ID");
        public final static Property Status = new Property(1, Short.class, "status", false, "STATUS");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property UserDescription = new Property(3, String.class, "userDescription", false, "USER_DESCRIPTION");
        public final static Property Gender = new Property(4, String.class, "gender", false, "GENDER");
        public final static Property LastLoginTime = new Property(5, Long.class, "lastLoginTime", false, "LAST_LOGIN_TIME");
        public final static Property CountryCode = new Property(6, String.class, "countryCode", false, "COUNTRY_CODE");
        public final static Property PhoneNumber = new Property(7, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property PhoneVerificationStatus = new Property(8, String.class, "phoneVerificationStatus", false, "PHONE_VERIFICATION_STATUS");
        public final static Property PhoneCreateDate = new Property(9, Long.class, "phoneCreateDate", false, "PHONE_CREATE_DATE");
        public final static Property PhoneUpdateDate = new Property(10, Long.class, "phoneUpdateDate", false, "PHONE_UPDATE_DATE");
        public final static Property PhoneStatus = new Property(11, String.class, "phoneStatus", false, "PHONE_STATUS");
        public final static Property UserLocation = new Property(12, String.class, "userLocation", false, "USER_LOCATION");
        public final static Property RegistarationTime = new Property(13, Long.class, "registarationTime", false, "REGISTARATION_TIME");
        public final static Property GupshupToken = new Property(14, String.class, "gupshupToken", false, "GUPSHUP_TOKEN");
        /**
         * The field name is tokenEXpiry while the column is TOKEN_EXPIRY. QueryBuilder conditions
         * must use this constant rather than a string built from the field name.
         */
        public final static Property TokenEXpiry = new Property(15, Long.class, "tokenEXpiry", false, "TOKEN_EXPIRY");
        /**
         * Boolean properties are stored in INTEGER columns. bindValues writes 1 or 0, and
         * readEntity turns any nonzero value back into true.
         */
        public final static Property StyleSheetsUpdated = new Property(16, Boolean.class, "styleSheetsUpdated", false, "STYLE_SHEETS_UPDATED");
        public final static Property FormJSONsUpdated = new Property(17, Boolean.class, "formJSONsUpdated", false, "FORM_JSONS_UPDATED");
        public final static Property RoomsFetched = new Property(18, Boolean.class, "roomsFetched", false, "ROOMS_FETCHED");
        public final static Property UsersLastUpdateTime = new Property(19, Long.class, "usersLastUpdateTime", false, "USERS_LAST_UPDATE_TIME");
        public final static Property PrivateEventTime = new Property(20, Long.class, "privateEventTime", false, "PRIVATE_EVENT_TIME");
        public final static Property DeviceToken = new Property(21, String.class, "deviceToken", false, "DEVICE_TOKEN");
        public final static Property DeviceTokenSent = new Property(22, Boolean.class, "deviceTokenSent", false, "DEVICE_TOKEN_SENT");
        public final static Property Env = new Property(23, String.class, "env", false, "ENV");
        public final static Property CoBrandingAssetsBaseUrl = new Property(24, String.class, "coBrandingAssetsBaseUrl", false, "CO_BRANDING_ASSETS_BASE_URL");
        public final static Property ShowCoBrandingSplashScreen = new Property(25, Boolean.class, "showCoBrandingSplashScreen", false, "SHOW_CO_BRANDING_SPLASH_SCREEN");
        /**
         * The only Integer property. It is bound with bindLong and read back with getInt, so a
         * stored value outside int range would be truncated when read.
         */
        public final static Property Version = new Property(26, Integer.class, "version", false, "VERSION");
        public final static Property PendingMessageIdIndex = new Property(27, Long.class, "pendingMessageIdIndex", false, "PENDING_MESSAGE_ID_INDEX");
        public final static Property RichMediaInfoIdIndex = new Property(28, Long.class, "richMediaInfoIdIndex", false, "RICH_MEDIA_INFO_ID_INDEX");
        public final static Property BaseUrl = new Property(29, String.class, "baseUrl", false, "BASE_URL");
        public final static Property PictureBucketName = new Property(30, String.class, "pictureBucketName", false, "PICTURE_BUCKET_NAME");
        public final static Property ShowAppLockScreen = new Property(31, Boolean.class, "showAppLockScreen", false, "SHOW_APP_LOCK_SCREEN");
        /**
         * A new column would take ordinal 33. It would then need bind index 34, cursor offset +
         * 33, a CREATE TABLE entry and a matching constructor argument, in the same order as here.
         */
        public final static Property SandBoxingEnabled = new Property(32, Boolean.class, "sandBoxingEnabled", false, "SAND_BOXING_ENABLED");
    };

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity passes null to each entity.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession unset, so entities attached through this instance get no session.
     */
    public CurrentUserInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this form, passing itself, so every entity it loads or inserts can reach
     * that session.
     */
    public CurrentUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, the statement fails when the table already exists, and execSQL
        // raises an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID as INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert that leaves it NULL
        // gets a new rowid as its key. No other column has a constraint, so every column may hold
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "'CURRENT_USER_INFO' (" + //
                "'USER_ID' INTEGER PRIMARY KEY ," + // 0: userId
                "'STATUS' INTEGER ," + // 1: status
                "'TYPE' TEXT ," + // 2: type
                "'USER_DESCRIPTION' TEXT ," + // 3: userDescription
                "'GENDER' TEXT ," + // 4: gender
                "'LAST_LOGIN_TIME' INTEGER ," + // 5: lastLoginTime
                "'COUNTRY_CODE' TEXT ," + // 6: countryCode
                "'PHONE_NUMBER' TEXT ," + // 7: phoneNumber
                "'PHONE_VERIFICATION_STATUS' TEXT ," + // 8: phoneVerificationStatus
                "'PHONE_CREATE_DATE' INTEGER ," + // 9: phoneCreateDate
                "'PHONE_UPDATE_DATE' INTEGER ," + // 10: phoneUpdateDate
                "'PHONE_STATUS' TEXT ," + // 11: phoneStatus
                "'USER_LOCATION' TEXT ," + // 12: userLocation
                "'REGISTARATION_TIME' INTEGER ," + // 13: registarationTime
                "'GUPSHUP_TOKEN' TEXT ," + // 14: gupshupToken
                "'TOKEN_EXPIRY' INTEGER ," + // 15: tokenEXpiry
                "'STYLE_SHEETS_UPDATED' INTEGER ," + // 16: styleSheetsUpdated
                "'FORM_JSONS_UPDATED' INTEGER ," + // 17: formJSONsUpdated
                "'ROOMS_FETCHED' INTEGER ," + // 18: roomsFetched
                "'USERS_LAST_UPDATE_TIME' INTEGER ," + // 19: usersLastUpdateTime
                "'PRIVATE_EVENT_TIME' INTEGER ," + // 20: privateEventTime
                "'DEVICE_TOKEN' TEXT ," + // 21: deviceToken
                "'DEVICE_TOKEN_SENT' INTEGER ," + // 22: deviceTokenSent
                "'ENV' TEXT ," + // 23: env
                "'CO_BRANDING_ASSETS_BASE_URL' TEXT ," + // 24: coBrandingAssetsBaseUrl
                "'SHOW_CO_BRANDING_SPLASH_SCREEN' INTEGER ," + // 25: showCoBrandingSplashScreen
                "'VERSION' INTEGER ," + // 26: version
                "'PENDING_MESSAGE_ID_INDEX' INTEGER ," + // 27: pendingMessageIdIndex
                "'RICH_MEDIA_INFO_ID_INDEX' INTEGER ," + // 28: richMediaInfoIdIndex
                "'BASE_URL' TEXT ," + // 29: baseUrl
                "'PICTURE_BUCKET_NAME' TEXT ," + // 30: pictureBucketName
                "'SHOW_APP_LOCK_SCREEN' INTEGER ," + // 31: showAppLockScreen
                "'SAND_BOXING_ENABLED' INTEGER);"); // 32: sandBoxingEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist fails and execSQL throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CURRENT_USER_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CurrentUserInfo entity) {
        // The statement is reused across entities and null fields are skipped below. Without
        // clearing, a null field would silently reuse the previous entity's value in that slot;
        // after clearing, unbound slots insert NULL.
        stmt.clearBindings();

        Long userId = entity.getUserId();
        if (userId != null) {
            // SQLite parameters are 1-based, so each index is the property ordinal plus one. A
            // null userId leaves slot 1 as NULL, and on insert SQLite then assigns the rowid.
            stmt.bindLong(1, userId);
        }

        Short status = entity.getStatus();
        if (status != null) {
            // The Short is widened to long for binding and comes back through getShort in
            // readEntity.
            stmt.bindLong(2, status);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String userDescription = entity.getUserDescription();
        if (userDescription != null) {
            stmt.bindString(4, userDescription);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(5, gender);
        }

        Long lastLoginTime = entity.getLastLoginTime();
        if (lastLoginTime != null) {
            stmt.bindLong(6, lastLoginTime);
        }

        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(7, countryCode);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(8, phoneNumber);
        }

        String phoneVerificationStatus = entity.getPhoneVerificationStatus();
        if (phoneVerificationStatus != null) {
            stmt.bindString(9, phoneVerificationStatus);
        }

        Long phoneCreateDate = entity.getPhoneCreateDate();
        if (phoneCreateDate != null) {
            stmt.bindLong(10, phoneCreateDate);
        }

        Long phoneUpdateDate = entity.getPhoneUpdateDate();
        if (phoneUpdateDate != null) {
            stmt.bindLong(11, phoneUpdateDate);
        }

        String phoneStatus = entity.getPhoneStatus();
        if (phoneStatus != null) {
            stmt.bindString(12, phoneStatus);
        }

        String userLocation = entity.getUserLocation();
        if (userLocation != null) {
            stmt.bindString(13, userLocation);
        }

        Long registarationTime = entity.getRegistarationTime();
        if (registarationTime != null) {
            stmt.bindLong(14, registarationTime);
        }

        String gupshupToken = entity.getGupshupToken();
        if (gupshupToken != null) {
            stmt.bindString(15, gupshupToken);
        }

        Long tokenEXpiry = entity.getTokenEXpiry();
        if (tokenEXpiry != null) {
            stmt.bindLong(16, tokenEXpiry);
        }

        Boolean styleSheetsUpdated = entity.getStyleSheetsUpdated();
        if (styleSheetsUpdated != null) {
            // true binds 1 and false binds 0, while null binds nothing and stays NULL. This keeps
            // the three states apart, and readEntity restores all three.
            stmt.bindLong(17, styleSheetsUpdated ? 1l: 0l);
        }

        Boolean formJSONsUpdated = entity.getFormJSONsUpdated();
        if (formJSONsUpdated != null) {
            stmt.bindLong(18, formJSONsUpdated ? 1l: 0l);
        }

        Boolean roomsFetched = entity.getRoomsFetched();
        if (roomsFetched != null) {
            stmt.bindLong(19, roomsFetched ? 1l: 0l);
        }

        Long usersLastUpdateTime = entity.getUsersLastUpdateTime();
        if (usersLastUpdateTime != null) {
            stmt.bindLong(20, usersLastUpdateTime);
        }

        Long privateEventTime = entity.getPrivateEventTime();
        if (privateEventTime != null) {
            stmt.bindLong(21, privateEventTime);
        }

        String deviceToken = entity.getDeviceToken();
        if (deviceToken != null) {
            stmt.bindString(22, deviceToken);
        }

        Boolean deviceTokenSent = entity.getDeviceTokenSent();
        if (deviceTokenSent != null) {
            stmt.bindLong(23, deviceTokenSent ? 1l: 0l);
        }

        String env = entity.getEnv();
        if (env != null) {
            stmt.bindString(24, env);
        }

        String coBrandingAssetsBaseUrl = entity.getCoBrandingAssetsBaseUrl();
        if (coBrandingAssetsBaseUrl != null) {
            stmt.bindString(25, coBrandingAssetsBaseUrl);
        }

        Boolean showCoBrandingSplashScreen = entity.getShowCoBrandingSplashScreen();
        if (showCoBrandingSplashScreen != null) {
            stmt.bindLong(26, showCoBrandingSplashScreen ? 1l: 0l);
        }

        Integer version = entity.getVersion();
        if (version != null) {
            // The Integer is widened to long. readEntity narrows it back with getInt.
            stmt.bindLong(27, version);
        }

        Long pendingMessageIdIndex = entity.getPendingMessageIdIndex();
        if (pendingMessageIdIndex != null) {
            stmt.bindLong(28, pendingMessageIdIndex);
        }

        Long richMediaInfoIdIndex = entity.getRichMediaInfoIdIndex();
        if (richMediaInfoIdIndex != null) {
            stmt.bindLong(29, richMediaInfoIdIndex);
        }

        String baseUrl = entity.getBaseUrl();
        if (baseUrl != null) {
            stmt.bindString(30, baseUrl);
        }

        String pictureBucketName = entity.getPictureBucketName();
        if (pictureBucketName != null) {
            stmt.bindString(31, pictureBucketName);
        }

        Boolean showAppLockScreen = entity.getShowAppLockScreen();
        if (showAppLockScreen != null) {
            stmt.bindLong(32, showAppLockScreen ? 1l: 0l);
        }

        Boolean sandBoxingEnabled = entity.getSandBoxingEnabled();
        if (sandBoxingEnabled != null) {
            // Index 33 is the last parameter and matches SAND_BOXING_ENABLED at ordinal 32. Any
            // column appended later continues from 34.
            stmt.bindLong(33, sandBoxingEnabled ? 1l: 0l);
        }
    }

    @Override
    protected void attachEntity(CurrentUserInfo entity) {
        // Gives the entity this DAO's session so its own code can reach the other DAOs. The call
        // runs for each attached entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0. A NULL USER_ID yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CurrentUserInfo readEntity(Cursor cursor, int offset) {
        // The offset lets the row start at a column other than 0, and each field is read at offset
        // plus its ordinal. Constructor arguments must follow ordinal order. Boolean columns
        // compare getShort with 0, so a stored 2 reads as true and 0 as false; a NULL column gives
        // null.
        CurrentUserInfo entity = new CurrentUserInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1), // status
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userDescription
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // gender
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // lastLoginTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // countryCode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phoneNumber
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // phoneVerificationStatus
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // phoneCreateDate
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // phoneUpdateDate
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // phoneStatus
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // userLocation
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // registarationTime
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // gupshupToken
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // tokenEXpiry
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // styleSheetsUpdated
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // formJSONsUpdated
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // roomsFetched
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // usersLastUpdateTime
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // privateEventTime
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // deviceToken
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // deviceTokenSent
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // env
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // coBrandingAssetsBaseUrl
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // showCoBrandingSplashScreen
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // version
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // pendingMessageIdIndex
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // richMediaInfoIdIndex
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // baseUrl
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // pictureBucketName
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // showAppLockScreen
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0 // sandBoxingEnabled
        );
        // Returns a new instance. Identity-scope lookups happen in the base class around this
        // call, not here.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CurrentUserInfo entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets and
        // conversions as the constructing overload above. Both overloads must change together, or
        // a refresh and a fresh load would disagree.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGender(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLastLoginTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setCountryCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhoneNumber(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPhoneVerificationStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPhoneCreateDate(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setPhoneUpdateDate(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setPhoneStatus(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUserLocation(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setRegistarationTime(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setGupshupToken(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTokenEXpiry(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setStyleSheetsUpdated(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setFormJSONsUpdated(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setRoomsFetched(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setUsersLastUpdateTime(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setPrivateEventTime(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setDeviceToken(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setDeviceTokenSent(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setEnv(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setCoBrandingAssetsBaseUrl(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setShowCoBrandingSplashScreen(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setVersion(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setPendingMessageIdIndex(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setRichMediaInfoIdIndex(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        entity.setBaseUrl(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setPictureBucketName(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setShowAppLockScreen(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setSandBoxingEnabled(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CurrentUserInfo entity, long rowId) {
        // For this table the rowid is USER_ID. For example, inserting an entity with a null userId
        // that SQLite stores as rowid 5 sets userId to 5 and returns 5 as the key.
        entity.setUserId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CurrentUserInfo entity) {
        // Returns null for a null entity instead of throwing. An entity whose userId is unset also
        // yields null.
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true declares that entity fields can be changed after creation, which the
        // in-place readEntity and updateKeyAfterInsert both do through setters.
        return true;
    }

}

/*
 * Defines the SQLite schema for the chat SDK's greenDAO entities at version 6 and builds DAO
 * sessions over an open database. createAllTables and dropAllTables run each table DAO's static
 * helper in the same fixed order, and the DaoMaster constructor registers those same thirteen DAO
 * classes so that newSession can hand their configs to a DaoSession. OpenHelper creates every
 * table on a fresh database. DevOpenHelper instead migrates an older database by chaining
 * per-version ALTER and CREATE steps up to version 6, then writes the new version into
 * CURRENT_USER_INFO.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base DaoMaster; raising it makes Android call
     * onUpgrade with the stored version as oldVersion, so each bump needs a matching upgradeToVn
     * step and a branch in upgrade.
     */
    public static final int SCHEMA_VERSION = 6;
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this can run over a database that already holds some of the
        // tables; with false, any table that already exists makes its CREATE throw and stops the
        // remaining creates.
        CurrentUserInfoDao.createTable(db, ifNotExists);
        ChallengeDao.createTable(db, ifNotExists);
        StyleSheetXSLTDao.createTable(db, ifNotExists);
        DeletedMessageDao.createTable(db, ifNotExists);
        FormJSONDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        RoomMemberDao.createTable(db, ifNotExists);
        ChatRoomDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        MostUsedChatletDao.createTable(db, ifNotExists);
        AssetDao.createTable(db, ifNotExists);
        RichMediaInfoDao.createTable(db, ifNotExists);
        PendingMessageInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes its DROP throw, so the tables after it are
        // left in place.
        CurrentUserInfoDao.dropTable(db, ifExists);
        ChallengeDao.dropTable(db, ifExists);
        StyleSheetXSLTDao.dropTable(db, ifExists);
        DeletedMessageDao.dropTable(db, ifExists);
        FormJSONDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        RoomMemberDao.dropTable(db, ifExists);
        ChatRoomDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        MostUsedChatletDao.dropTable(db, ifExists);
        AssetDao.dropTable(db, ifExists);
        RichMediaInfoDao.dropTable(db, ifExists);
        PendingMessageInfoDao.dropTable(db, ifExists);
    }
    
    /**
     * Fixes the version at SCHEMA_VERSION and handles first creation only, leaving onUpgrade to
     * subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {
        
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false is fine here because onCreate runs only when the database has no
            // stored version yet, so none of the tables can exist.
            createAllTables(db, false);
        }
    }
    
    /** Migrates an existing database step by step to the current schema on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        Context mContext;
        
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
            mContext = context;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            // SQLiteOpenHelper runs onUpgrade inside one transaction, so if any ALTER or CREATE
            // below throws, every step of this upgrade is rolled back and the stored version stays
            // where it was.
            upgrade(db, oldVersion, newVersion);
        }

        private void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        	// Besides skipping equal versions, this check turns the call back into onUpgrade at
        	// the end of this method into a no-op.
        	if(oldVersion != newVersion)
        	{
        		if(newVersion > oldVersion) //Upgrading to newer database
        		{
		        	// Each branch starts at the first step the stored version lacks and runs the
		        	// rest in ascending order. ADD COLUMN throws on a column that already exists,
		        	// so no step may run twice. For example, oldVersion 2 runs upgradeToV3 through
		        	// upgradeToV6 and then stores 6; an oldVersion with no branch here runs no
		        	// step.
		        	if(oldVersion == 1)
		        	{
		        		upgradeToV2(db);
		        		upgradeToV3(db);
		        		upgradeToV4(db);
		        		upgradeToV5(db);
		        		upgradeToV6(db);
		        	}
		        	else if(oldVersion == 2)
		        	{
		        		upgradeToV3(db);
		        		upgradeToV4(db);
		        		upgradeToV5(db);
		        		upgradeToV6(db);
		        	}
		        	else if(oldVersion == 3)
		        	{
		        		// upgradeToV3 already creates PENDING_MESSAGE_INFO with SEQ_ID, so only a V3
		        		// table lacks it.
		        		db.execSQL("ALTER TABLE PENDING_MESSAGE_INFO ADD COLUMN " + PendingMessageInfoDao.Properties.SeqId.columnName + " TEXT;");
		        		upgradeToV4(db);
		        		upgradeToV5(db);
		        		upgradeToV6(db);
		        	}
		        	else if(oldVersion == 4)
		        	{
		        		upgradeToV5(db);
		        		upgradeToV6(db);
		        	}
		        	else if(oldVersion == 5)
		        	{
		        		upgradeToV6(db);
		        	}
		        	
		        	// Must come after the steps, because the Version column only exists from
		        	// upgradeToV3 on; starting from version 1 or 2, that column is added earlier
		        	// in this same pass.
		        	setDatabaseVersion(db, newVersion);
		        	// With equal versions this call only logs again and then returns at the
		        	// version check, without running any step.
		        	onUpgrade(db, newVersion, newVersion);
        		}
        	}
        }
        
        /**
         * Existing rows hold NULL in each added column until they are written again.
         */
        private void upgradeToV2(SQLiteDatabase db) 
        {
        	db.execSQL("ALTER TABLE MESSAGE ADD COLUMN " + MessageDao.Properties.BulkJoinedUserNames.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.CoBrandingAssetsBaseUrl.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.ShowCoBrandingSplashScreen.columnName + " INTEGER;");
        }
        
        private void upgradeToV3(SQLiteDatabase db) 
        {
        	// Passing false makes the CREATE throw if either table already exists, which is why
        	// only the version 1 and 2 branches reach this step.
        	RichMediaInfoDao.createTable(db, false);
        	PendingMessageInfoDao.createTable(db, false);
        	
        	db.execSQL("ALTER TABLE MESSAGE ADD COLUMN " + MessageDao.Properties.RemoteURL.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE ASSET ADD COLUMN " + AssetDao.Properties.MessageId.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.Version.columnName + " INTEGER;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.PendingMessageIdIndex.columnName + " INTEGER;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.RichMediaInfoIdIndex.columnName + " INTEGER;");
        }
        
        /**
         * Each ALTER adds an independent column, so their order among themselves does not matter.
         */
        private void upgradeToV4(SQLiteDatabase db) 
        {
        	db.execSQL("ALTER TABLE CHAT_ROOM ADD COLUMN " + ChatRoomDao.Properties.HideMemberProfile.columnName + " INTEGER;");
        	db.execSQL("ALTER TABLE MESSAGE ADD COLUMN " + MessageDao.Properties.ActualDate.columnName + " INTEGER;");
        	db.execSQL("ALTER TABLE USER ADD COLUMN " + UserDao.Properties.BigImageUrl.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE CHAT_ROOM ADD COLUMN " + ChatRoomDao.Properties.BigImageUrl.columnName + " TEXT;");
        }
        
        /**
         * All four columns go to CURRENT_USER_INFO, which setDatabaseVersion later updates as a
         * whole table.
         */
        private void upgradeToV5(SQLiteDatabase db) 
        {
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.BaseUrl.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.PictureBucketName.columnName + " TEXT;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.ShowAppLockScreen.columnName + " INTEGER;");
        	db.execSQL("ALTER TABLE CURRENT_USER_INFO ADD COLUMN " + CurrentUserInfoDao.Properties.SandBoxingEnabled.columnName + " INTEGER;");
        }
        
        
        /**
         * Last step of every chain, since every listed oldVersion ends its branch here.
         */
        private void upgradeToV6(SQLiteDatabase db) 
        {
        	db.execSQL("ALTER TABLE MESSAGE ADD COLUMN " + MessageDao.Properties.AcknowledgementStatus.columnName + " INTEGER;");
        	db.execSQL("ALTER TABLE MESSAGE ADD COLUMN " + MessageDao.Properties.ReadAcknowledgementSent.columnName + " INTEGER;");
        }
        
        /**
         * With a null where clause, update writes newVersion into the Version column of every
         * CURRENT_USER_INFO row, and with no rows it changes nothing. This column is separate from
         * the SQLite user_version that SQLiteOpenHelper sets itself after onUpgrade returns.
         */
        private void setDatabaseVersion(SQLiteDatabase db, int newVersion)
        {
        	ContentValues contentvalues = new ContentValues();
            contentvalues.put(CurrentUserInfoDao.Properties.Version.columnName, newVersion);
            db.update("CURRENT_USER_INFO", contentvalues, null, null);
        }
    }

    /**
     * Registers the same DAOs as createAllTables, so daoConfigMap holds one config per table for
     * the sessions built below.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CurrentUserInfoDao.class);
        registerDaoClass(ChallengeDao.class);
        registerDaoClass(StyleSheetXSLTDao.class);
        registerDaoClass(DeletedMessageDao.class);
        registerDaoClass(FormJSONDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(RoomMemberDao.class);
        registerDaoClass(ChatRoomDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MostUsedChatletDao.class);
        registerDaoClass(AssetDao.class);
        registerDaoClass(RichMediaInfoDao.class);
        registerDaoClass(PendingMessageInfoDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope keeps one cached entity instance per key within the session, so loading
        // the same row twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Lets callers choose another identity scope, such as None, to skip that per-session
        // cache.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}

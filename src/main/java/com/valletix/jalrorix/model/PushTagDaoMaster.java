/*
 * Wires the PUSH_TAG schema into greenDAO. The constructor registers PushTagDao so that
 * daoConfigMap holds its config, and each newSession hands that map to a PushTagDaoSession.
 * DaoOpenHelper creates the table when the database file is first made. DevOpenHelper, used by
 * newDevSession, meets any version change by dropping the table and creating it again, which loses
 * all stored rows.
 */
package com.valletix.jalrorix.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 21): knows all DAOs.
*/
public class PushTagDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helpers, so a stored database at another version triggers onUpgrade.
     */
    public static final int SCHEMA_VERSION = 21;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        PushTagDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        PushTagDao.dropTable(db, ifExists);
    }
    
    public static PushTagDaoSession newDevSession(Context context, String name) {
        // Opens or creates the named database through DevOpenHelper, then wraps it and returns a
        // session with the default Session identity scope.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        PushTagDaoMaster devMaster = new PushTagDaoMaster(db);
        return devMaster.newSession();
    }
    
    public PushTagDaoMaster(SQLiteDatabase db) {
        // Wraps a raw Android SQLiteDatabase so the Database-based constructor can be used.
        this(new StandardDatabase(db));
    }
    
    public PushTagDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // This registration must happen before newSession, because PushTagDaoSession looks
        // PushTagDao up in daoConfigMap.
        registerDaoClass(PushTagDao.class);
    }
    
    @Override
    public PushTagDaoSession newSession() {
        // With the Session scope, entities loaded by key are cached per session.
        return new PushTagDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public PushTagDaoSession newSession(IdentityScopeType type) {
        return new PushTagDaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables} in onCreate.
     */
    public static abstract class DaoOpenHelper extends DatabaseOpenHelper {
        public DaoOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }
        
        public DaoOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }
        
        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false, so this runs only where the table is known to be absent, as in
            // onCreate.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends DaoOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }
        
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }
        
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS, so an absent table does not fail, then rebuilds it through
            // onCreate with no data migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    

}

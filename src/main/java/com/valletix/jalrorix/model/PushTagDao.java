/*
 * Maps PushTag entities to the PUSH_TAG SQLite table for greenDAO. The text key is TAG_KEY, and
 * the columns are tag value, user id and a relate-user flag stored as 0 or 1. createTable and
 * dropTable issue the DDL, and the bindValues pair writes an entity into a prepared statement. The
 * readEntity pair and readKey read one back from a cursor at a column offset. The column order
 * must stay the same in the Properties ordinals, the CREATE TABLE text, the bind indexes and the
 * cursor offsets. Here, for example, ordinal 2 is USER_ID, bind index 3 and offset + 2.
 */
package com.valletix.jalrorix.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PushTagDao extends AbstractDao<PushTag, String> {

    public static final String TABLENAME = "PUSH_TAG";

    /**
     * Properties of entity PushTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first number is the column ordinal that readEntity adds to offset; the boolean marks
         * TAG_KEY as the primary key.
         */
        public final static Property Tag_key = new Property(0, String.class, "tag_key", true, "TAG_KEY");
        public final static Property Tag_value = new Property(1, String.class, "tag_value", false, "TAG_VALUE");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property Relate_user = new Property(3, boolean.class, "relate_user", false, "RELATE_USER");
    }


    public PushTagDao(DaoConfig config) {
        super(config);
    }
    
    public PushTagDao(DaoConfig config, PushTagDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the plain CREATE TABLE fails if PUSH_TAG already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PUSH_TAG\" (" +
                "\"TAG_KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: tag_key
                "\"TAG_VALUE\" TEXT," + // 1: tag_value
                "\"USER_ID\" TEXT," + // 2: userId
                "\"RELATE_USER\" INTEGER NOT NULL );"); // 3: relate_user
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUSH_TAG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PushTag entity) {
        // Null fields below are skipped rather than bound. Clearing first makes them bind as SQL
        // NULL, so a reused statement cannot carry over the last entity's values.
        stmt.clearBindings();
 
        String tag_key = entity.getTag_key();
        if (tag_key != null) {
            // Statement indexes are 1-based, so column ordinal 0 binds at 1.
            stmt.bindString(1, tag_key);
        }
 
        String tag_value = entity.getTag_value();
        if (tag_value != null) {
            stmt.bindString(2, tag_value);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
        // The boolean is always bound, as 1 or 0, to fit the NOT NULL INTEGER column.
        stmt.bindLong(4, entity.getRelate_user() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PushTag entity) {
        stmt.clearBindings();
 
        String tag_key = entity.getTag_key();
        if (tag_key != null) {
            stmt.bindString(1, tag_key);
        }
 
        String tag_value = entity.getTag_value();
        if (tag_value != null) {
            stmt.bindString(2, tag_value);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
        stmt.bindLong(4, entity.getRelate_user() ? 1L: 0L);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key column the same way readEntity does: a SQL NULL becomes a Java null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PushTag readEntity(Cursor cursor, int offset) {
        // Builds a new entity in constructor order. For example, with offset 0 a row ("k", NULL,
        // "u", 1) becomes tag_key "k", tag_value null, userId "u", relate_user true.
        PushTag entity = new PushTag(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // tag_key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tag_value
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.getShort(offset + 3) != 0 // relate_user
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PushTag entity, int offset) {
        // Fills an existing entity in place, with the same null and boolean conversions as the
        // constructor path.
        entity.setTag_key(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTag_value(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRelate_user(cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(PushTag entity, long rowId) {
        // The key is the text TAG_KEY that the entity already holds, so the SQLite rowId is not
        // used.
        return entity.getTag_key();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(PushTag entity) {
        // A null entity gives a null key here.
        return entity != null ? entity.getTag_key() : null;
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(PushTag entity) {
        // Unlike getKey, this calls getTag_key directly, so a null entity throws
        // NullPointerException.
        return entity.getTag_key() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

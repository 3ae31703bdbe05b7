/*
 * Maps entity classes to SQLite tables through TableInfo and offers find, count, save, update,
 * delete and raw SQL on them. Open databases live in a static map keyed by file path, so every
 * DbAccess for the same path shares one SQLiteDatabase. getDatabase() opens that database on
 * demand and runs the version check. Each table's create statement runs once per path and opening,
 * tracked in a static set of "path#table" keys that reopening or dropTable clears. Entity
 * operations call table() first, so the table exists before the statement that uses it.
 */
package com.iss.access;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.iss.access.db.model.DbModel;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.db.sqlite.SqlInfo;
import com.iss.access.db.sqlite.TableInfo;
import com.iss.access.db.sqlite.WhereBuilder;
import com.iss.access.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基于注解的 SQLite 存取：实体类映射为表（见 {@link TableInfo}），首次使用时建表。
 * 同一个数据库文件在进程内只打开一次，由所有指向它的 DbAccess 共用；close() 后下次使用重新打开。
 * 打开时数据库版本与配置不同，且原版本不为 0，先回调 {@link DbUpgradeListener}。
 */
public class DbAccess {

    /**
     * Guarded by its own monitor. Entries may hold databases closed elsewhere, which getDatabase
     * replaces.
     */
    private static final Map<String, SQLiteDatabase> DATABASES = new HashMap<String, SQLiteDatabase>();
    /**
     * Holds "path#tableName" keys whose create statement has run since that path was last opened.
     */
    private static final Set<String> CREATED_TABLES = new HashSet<String>();

    protected final DaoConfig daoConfig;

    protected DbAccess(DaoConfig daoConfig) {
        this.daoConfig = daoConfig;
    }

    public static DbAccess create(DaoConfig daoConfig) {
        return new DbAccess(daoConfig);
    }

    /**
     * 打开 dbDir 下的 dbName。
     */
    public static DbAccess create(Context context, String dbDir, String dbName, int dbVersion,
                                  DbUpgradeListener listener) {
        DaoConfig config = new DaoConfig(context);
        config.setDbDir(dbDir);
        config.setDbName(dbName);
        config.setDbVersion(dbVersion);
        config.setDbUpgradeListener(listener);
        return new DbAccess(config);
    }

    private String getPath() {
        // With no dbDir, the file goes in the app's standard database folder under dbName.
        if (daoConfig.getDbDir() == null) {
            return daoConfig.getContext().getDatabasePath(daoConfig.getDbName()).getPath();
        }
        return new File(daoConfig.getDbDir(), daoConfig.getDbName()).getPath();
    }

    protected SQLiteDatabase getDatabase() throws DbException {
        String path = getPath();
        synchronized (DATABASES) {
            SQLiteDatabase database = DATABASES.get(path);
            // A database that was closed elsewhere is reopened instead of returned.
            if (database != null && database.isOpen()) {
                return database;
            }
            try {
                File parent = new File(path).getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                database = SQLiteDatabase.openOrCreateDatabase(path, null);
            } catch (Exception e) {
                throw new DbException("cannot open " + path, e);
            }
            // Registered before the upgrade callback, so DbAccess calls made inside the callback
            // get this same database from the map instead of opening a second one. The monitor is
            // reentrant, so those calls don't block.
            DATABASES.put(path, database);
            // This opening may be of a recreated file, so create statements for this path must run
            // again.
            clearCreatedTables(path);
            int oldVersion = database.getVersion();
            int newVersion = daoConfig.getDbVersion();
            if (oldVersion != newVersion) {
                // SQLite reports version 0 for a new file, so the callback only fires for an
                // existing database whose stored version differs, e.g. 2 against 3; it fires for a
                // lower configured version too. The configured version is stored in both cases.
                if (oldVersion != 0 && daoConfig.getDbUpgradeListener() != null) {
                    daoConfig.getDbUpgradeListener().onUpgrade(this, oldVersion, newVersion);
                }
                database.setVersion(newVersion);
            }
            return database;
        }
    }

    /**
     * Iterates over a copy so entries can be removed from the set. The '#' suffix keeps "a.db"
     * from matching keys of "a.db2".
     */
    private static void clearCreatedTables(String path) {
        synchronized (CREATED_TABLES) {
            for (String key : new ArrayList<String>(CREATED_TABLES)) {
                if (key.startsWith(path + "#")) {
                    CREATED_TABLES.remove(key);
                }
            }
        }
    }

    private TableInfo table(Class<?> type) throws DbException {
        TableInfo info = TableInfo.get(type);
        // getDatabase runs before the check because it may clear this path's keys.
        SQLiteDatabase database = getDatabase();
        String key = getPath() + "#" + info.getTableName();
        synchronized (CREATED_TABLES) {
            if (!CREATED_TABLES.contains(key)) {
                exec(database, info.createTableSql());
                CREATED_TABLES.add(key);
            }
        }
        return info;
    }

    private static void exec(SQLiteDatabase database, String sql, Object... args) throws DbException {
        try {
            database.execSQL(sql, args);
        } catch (Exception e) {
            throw new DbException(sql, e);
        }
    }

    /**
     * A DbException from getDatabase passes through unwrapped; other errors are wrapped with the
     * SQL as the message.
     */
    private Cursor query(String sql, String... args) throws DbException {
        try {
            return getDatabase().rawQuery(sql, args);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(sql, e);
        }
    }

    /**
     * @return 第一条符合条件的记录，没有时为 null
     */
    public <T> T findFirst(Selector selector) throws DbException {
        TableInfo info = table(selector.getEntityType());
        Cursor cursor = query(selector.toSql(info.getTableName(), "*", 1), selector.getArgs());
        try {
            // An empty result gives null; otherwise only the first row is mapped.
            return cursor.moveToFirst() ? info.<T>fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        TableInfo info = table(selector.getEntityType());
        Cursor cursor = query(selector.toSql(info.getTableName(), "*", 0), selector.getArgs());
        List<T> result = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                result.add(info.<T>fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public long count(Selector selector) throws DbException {
        TableInfo info = table(selector.getEntityType());
        Cursor cursor = query(selector.toSql(info.getTableName(), "COUNT(*)", 0), selector.getArgs());
        try {
            // Returns 0 if the query yields no row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the raw SQL without creating any table. Each column is stored by name as a string, or
     * null for SQL NULL.
     */
    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        Cursor cursor = query(sqlInfo.getSql(), sqlInfo.getBindArgs());
        List<DbModel> result = new ArrayList<DbModel>();
        try {
            while (cursor.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    model.add(cursor.getColumnName(i), cursor.isNull(i) ? null : cursor.getString(i));
                }
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 主键已赋值且该行存在时更新，否则插入；自增主键插入后写回实体。
     */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo info = table(entity.getClass());
        TableInfo.ColumnInfo id = info.getId();
        SQLiteDatabase database = getDatabase();
        try {
            // With an id value, the row is updated by id. If no row matched, it is inserted using
            // toContentValues(entity, true) instead.
            if (id != null && !id.isEmpty(entity)) {
                int rows = database.update(info.getTableName(), info.toContentValues(entity, false),
                        '"' + id.getName() + "\" = ?", new String[]{String.valueOf(id.getColumnValue(entity))});
                if (rows > 0) {
                    return;
                }
                database.insertOrThrow(info.getTableName(), null, info.toContentValues(entity, true));
            } else {
                // With no id value, the insert's row id is written into the id field, so the
                // entity can be updated or deleted later.
                long rowId = database.insertOrThrow(info.getTableName(), null, info.toContentValues(entity, false));
                if (id != null) {
                    id.setFieldValue(entity, rowId);
                }
            }
        } catch (DbException e) {
            // Rethrown as it is, so it isn't wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new DbException("cannot save " + info.getTableName(), e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        // saveOrUpdate gets the same shared SQLiteDatabase from the map, so every save joins this
        // transaction. Any exception skips setTransactionSuccessful, so the whole list is rolled
        // back.
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 按主键更新，columns 为空时更新全部列。
     */
    public void update(Object entity, String... columns) throws DbException {
        TableInfo info = table(entity.getClass());
        // Throws a DbException before touching the database if the type has no id column or the
        // entity's id is empty.
        TableInfo.ColumnInfo id = requireId(info, entity);
        try {
            getDatabase().update(info.getTableName(), info.toContentValues(entity, false, columns),
                    '"' + id.getName() + "\" = ?", new String[]{String.valueOf(id.getColumnValue(entity))});
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException("cannot update " + info.getTableName(), e);
        }
    }

    private static TableInfo.ColumnInfo requireId(TableInfo info, Object entity) throws DbException {
        TableInfo.ColumnInfo id = info.getId();
        if (id == null || id.isEmpty(entity)) {
            throw new DbException(info.getTableName() + ": entity has no id");
        }
        return id;
    }

    public void delete(Object entity) throws DbException {
        TableInfo info = table(entity.getClass());
        TableInfo.ColumnInfo id = requireId(info, entity);
        // The id is bound as an argument, not written into the SQL.
        exec(getDatabase(), "DELETE FROM \"" + info.getTableName() + "\" WHERE \"" + id.getName() + "\" = ?",
                id.getColumnValue(entity));
    }

    public void deleteAll(List<?> entities) throws DbException {
        // Each delete runs on its own, outside a transaction, so a failure leaves the earlier rows
        // deleted.
        for (Object entity : entities) {
            delete(entity);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo info = table(entityType);
        String sql = "DELETE FROM \"" + info.getTableName() + "\"";
        // A null or empty WhereBuilder deletes every row of the table.
        if (where != null && where.getSql().length() > 0) {
            sql += " WHERE " + where.getSql();
            exec(getDatabase(), sql, where.getArgs().toArray());
        } else {
            exec(getDatabase(), sql);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        exec(getDatabase(), sql);
    }

    /**
     * @return 结果游标，由调用方关闭
     */
    public Cursor execQuery(String sql) throws DbException {
        // No table is created here; the SQL runs as given.
        return query(sql);
    }

    /**
     * 删除实体的表，下次使用时重新建表。
     */
    public void dropTable(Class<?> entityType) throws DbException {
        TableInfo info = TableInfo.get(entityType);
        // Removing the key makes the next table() call for this type run the create statement
        // again.
        exec(getDatabase(), "DROP TABLE IF EXISTS \"" + info.getTableName() + "\"");
        synchronized (CREATED_TABLES) {
            CREATED_TABLES.remove(getPath() + "#" + info.getTableName());
        }
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        // Checks sqlite_master directly and, unlike the entity methods, doesn't create the table.
        Cursor cursor = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                TableInfo.get(entityType).getTableName());
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public void close() {
        String path = getPath();
        synchronized (DATABASES) {
            // Closes the database for every DbAccess on this path. The next call through any of
            // them reopens the file and checks the version again.
            SQLiteDatabase database = DATABASES.remove(path);
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * 数据库配置：文件名、所在目录（为空时用应用的数据库目录）、版本和升级回调。
     */
    public static class DaoConfig {
        private final Context context;
        /**
         * The defaults are access.db in the app's database folder, at version 1.
         */
        private String dbName = "access.db";
        private String dbDir;
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig(Context context) {
            // Keeps the application context when there is one, otherwise the given context.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Context getContext() {
            return context;
        }

        public String getDbName() {
            return dbName;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public String getDbDir() {
            return dbDir;
        }

        public void setDbDir(String dbDir) {
            this.dbDir = dbDir;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public DbUpgradeListener getDbUpgradeListener() {
            return dbUpgradeListener;
        }

        public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
        }
    }

    /**
     * Called from getDatabase while the DATABASES lock is held, before the new version is stored.
     */
    public interface DbUpgradeListener {
        void onUpgrade(DbAccess db, int oldVersion, int newVersion);
    }
}

/*
 * Sets up the greenDAO database for book records. It creates or drops the single BookListItemDao
 * table, opens the database through a helper tied to SCHEMA_VERSION, and hands out BookDaoSession
 * objects. The constructor registers the DAO class so that its configuration sits in daoConfigMap,
 * which each new session clones. DevOpenHelper handles a version change by dropping and recreating
 * the table, so stored rows do not survive an upgrade.
 */
package jalrorix.booksdk.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class BookDaoMaster extends AbstractDaoMaster {
    /**
     * Both helpers pass this number to the open helper; raising it sends an existing database
     * through onUpgrade, which with DevOpenHelper deletes all stored records.
     */
    public static final int SCHEMA_VERSION = 50;

    public static void createAllTables(Database db, boolean ifNotExists) {
        BookListItemDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        BookListItemDao.dropTable(db, ifExists);
    }

    /**
     * Opens the named database writable through DevOpenHelper and returns a session with the
     * default Session identity scope.
     */
    public static BookDaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        BookDaoMaster daoMaster = new BookDaoMaster(db);
        return daoMaster.newSession();
    }

    /**
     * Drops and recreates all tables on schema upgrade.
     */
    public static class DevOpenHelper extends SchemaOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops first and then calls onCreate, which creates tables with ifNotExists set to
            // false, so the table is rebuilt empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static abstract class SchemaOpenHelper extends DatabaseOpenHelper {
        public SchemaOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    public BookDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public BookDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Without this registration, daoConfigMap would have no entry for BookListItemDao, and
        // BookDaoSession's constructor would fail when it calls clone on the null lookup result.
        registerDaoClass(BookListItemDao.class);
    }

    @Override
    public BookDaoSession newSession() {
        return new BookDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public BookDaoSession newSession(IdentityScopeType type) {
        return new BookDaoSession(db, type, daoConfigMap);
    }
}

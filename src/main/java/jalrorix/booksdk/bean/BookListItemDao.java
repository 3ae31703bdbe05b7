/*
 * Maps Book2 records to rows through greenDAO's AbstractDao. Each Property's ordinal is its column
 * position, and createTable, bindValues and readEntity all follow that one order. The _id key is
 * the SQLite row id: it is NULL on insert, written back into the entity by updateKeyAfterInsert,
 * and tested by hasKey. Strings may be NULL. Ints and booleans are NOT NULL integers, with
 * booleans stored as 1 or 0.
 */
package jalrorix.booksdk.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the book records (Book2) in table "BOOK_LIST_ITEM". A book id is stored once: saving a
 * record with a known bookid replaces the old row.
 */
public class BookListItemDao extends AbstractDao<Book2, Long> {

    public static final String TABLENAME = "BOOK_LIST_ITEM";

    /**
     * Columns in the order of Book2's full constructor.
     */
    public static class Properties {
        /**
         * The arguments are the ordinal, the Java type, the field name, whether the column is the
         * primary key, and the column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Bookid = new Property(1, String.class, "bookid", false, "BOOKID");
        public final static Property Vdir = new Property(2, String.class, "vdir", false, "VDIR");
        public final static Property Readcount = new Property(3, int.class, "readcount", false, "READCOUNT");
        public final static Property Path = new Property(4, String.class, "path", false, "PATH");
        public final static Property Itemname = new Property(5, String.class, "itemname", false, "ITEMNAME");
        public final static Property Subtitle = new Property(6, String.class, "subtitle", false, "SUBTITLE");
        public final static Property Grade = new Property(7, String.class, "grade", false, "GRADE");
        public final static Property Icon = new Property(8, String.class, "icon", false, "ICON");
        public final static Property Downloadurl = new Property(9, String.class, "downloadurl", false, "DOWNLOADURL");
        public final static Property Backup = new Property(10, String.class, "backup", false, "BACKUP");
        public final static Property Catalogueurl = new Property(11, String.class, "catalogueurl", false, "CATALOGUEURL");
        public final static Property Modifytime = new Property(12, String.class, "modifytime", false, "MODIFYTIME");
        public final static Property Bookname = new Property(13, String.class, "bookname", false, "BOOKNAME");
        public final static Property Clickread = new Property(14, boolean.class, "clickread", false, "CLICKREAD");
        public final static Property Updateflag = new Property(15, boolean.class, "updateflag", false, "UPDATEFLAG");
        public final static Property Hiq = new Property(16, boolean.class, "hiq", false, "HIQ");
        public final static Property Evaluation = new Property(17, boolean.class, "evaluation", false, "EVALUATION");
        public final static Property Tape_click = new Property(18, int.class, "tape_click", false, "TAPE_CLICK");
        public final static Property App_limit_version = new Property(19, String.class, "app_limit_version", false, "APP_LIMIT_VERSION");
        public final static Property Charge = new Property(20, boolean.class, "charge", false, "CHARGE");
        public final static Property Islogin_experience = new Property(21, boolean.class, "islogin_experience", false, "ISLOGIN_EXPERIENCE");
        public final static Property Islogin_download = new Property(22, boolean.class, "islogin_download", false, "ISLOGIN_DOWNLOAD");
        public final static Property Publish_bookid = new Property(23, String.class, "publish_bookid", false, "PUBLISH_BOOKID");
        public final static Property Sdk_id = new Property(24, String.class, "sdk_id", false, "SDK_ID");
        public final static Property Clicktype = new Property(25, String.class, "clicktype", false, "CLICKTYPE");
        public final static Property Category = new Property(26, String.class, "category", false, "CATEGORY");
        public final static Property Category_lesson = new Property(27, String.class, "category_lesson", false, "CATEGORY_LESSON");
        public final static Property Booktype = new Property(28, int.class, "booktype", false, "BOOKTYPE");
        public final static Property Download = new Property(29, int.class, "download", false, "DOWNLOAD");
        public final static Property IsOrdered = new Property(30, boolean.class, "isOrdered", false, "IS_ORDERED");
        public final static Property IsSuggest = new Property(31, int.class, "isSuggest", false, "IS_SUGGEST");
    }

    /**
     * Must stay in ordinal order. createTable leaves out the comma only for ordinal 0, and the
     * column order it creates must match the cursor offsets o+1 to o+31 in readEntity, 32 columns
     * in all.
     */
    private static final Property[] COLUMNS = {Properties.Id, Properties.Bookid, Properties.Vdir, Properties.Readcount,
            Properties.Path, Properties.Itemname, Properties.Subtitle, Properties.Grade, Properties.Icon,
            Properties.Downloadurl, Properties.Backup, Properties.Catalogueurl, Properties.Modifytime,
            Properties.Bookname, Properties.Clickread, Properties.Updateflag, Properties.Hiq, Properties.Evaluation,
            Properties.Tape_click, Properties.App_limit_version, Properties.Charge, Properties.Islogin_experience,
            Properties.Islogin_download, Properties.Publish_bookid, Properties.Sdk_id, Properties.Clicktype,
            Properties.Category, Properties.Category_lesson, Properties.Booktype, Properties.Download,
            Properties.IsOrdered, Properties.IsSuggest};

    public BookListItemDao(DaoConfig config) {
        super(config);
    }

    public BookListItemDao(DaoConfig config, BookDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Produces, for example, CREATE TABLE IF NOT EXISTS "BOOK_LIST_ITEM" ("_id" INTEGER
        // PRIMARY KEY AUTOINCREMENT,"BOOKID" TEXT UNIQUE,"VDIR" TEXT,...);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(ifNotExists ? "IF NOT EXISTS " : "")
                .append('"').append(TABLENAME).append("\" (");
        for (Property p : COLUMNS) {
            sql.append(p.ordinal == 0 ? "" : ",").append('"').append(p.columnName).append("\" ");
            // The column type comes from the Property: the key gets autoincrement, Strings get
            // nullable TEXT, and every int or boolean gets INTEGER NOT NULL.
            if (p.primaryKey) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (p.type == String.class) {
                // BOOKID is the only unique column, so a second row with the same non-null bookid
                // conflicts with the first.
                sql.append(p == Properties.Bookid ? "TEXT UNIQUE" : "TEXT");
            } else {
                sql.append("INTEGER NOT NULL");
            }
        }
        db.execSQL(sql.append(");").toString());
    }

    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Book2 e) {
        // Clearing first leaves _id NULL when the entity has no id, so SQLite assigns a new row
        // id, and no value bound earlier on a reused statement is left behind.
        stmt.clearBindings();
        if (e.id != null) {
            stmt.bindLong(1, e.id);
        }
        // In column order from BOOKID on. Ints and booleans are boxed here, so the type checks
        // below can pick the bind call.
        Object[] values = {e.bookid, e.vdir, e.readcount, e.path, e.itemname, e.subtitle, e.grade, e.icon,
                e.downloadurl, e.backup, e.catalogueurl, e.modifytime, e.bookname, e.clickread, e.updateflag, e.hiq,
                e.evaluation, e.tape_click, e.app_limit_version, e.charge, e.islogin_experience, e.islogin_download,
                e.publish_bookid, e.sdk_id, e.clicktype, e.category, e.category_lesson, e.booktype, e.download,
                e.isOrdered, e.isSuggest};
        // Bind indexes start at 1, and 1 is _id, so element i goes to i+2: bookid to 2, isSuggest
        // (i = 30) to 32. A null String matches no branch and stays NULL after clearBindings.
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof String) {
                stmt.bindString(i + 2, (String) v);
            } else if (v instanceof Boolean) {
                // Booleans are stored as 1 or 0, which readEntity turns back through getShort !=
                // 0.
                stmt.bindLong(i + 2, (Boolean) v ? 1L : 0L);
            } else if (v instanceof Integer) {
                stmt.bindLong(i + 2, (Integer) v);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Book2 entity) {
        // Wraps the Android statement, so both bind paths share the code above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at the offset itself, and a NULL there gives a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Book2 readEntity(Cursor cursor, int offset) {
        // Builds an empty Book2 and fills it with the overload below.
        Book2 entity = new Book2();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor c, Book2 e, int o) {
        // Offsets are relative to o, so the row can start at any column of the cursor. Each o+n is
        // the column of ordinal n.
        e.id = readKey(c, o);
        e.bookid = str(c, o + 1);
        e.vdir = str(c, o + 2);
        e.readcount = c.getInt(o + 3);
        e.path = str(c, o + 4);
        e.itemname = str(c, o + 5);
        e.subtitle = str(c, o + 6);
        e.grade = str(c, o + 7);
        e.icon = str(c, o + 8);
        e.downloadurl = str(c, o + 9);
        e.backup = str(c, o + 10);
        e.catalogueurl = str(c, o + 11);
        e.modifytime = str(c, o + 12);
        e.bookname = str(c, o + 13);
        // Any nonzero value reads as true.
        e.clickread = c.getShort(o + 14) != 0;
        e.updateflag = c.getShort(o + 15) != 0;
        e.hiq = c.getShort(o + 16) != 0;
        e.evaluation = c.getShort(o + 17) != 0;
        e.tape_click = c.getInt(o + 18);
        e.app_limit_version = str(c, o + 19);
        e.charge = c.getShort(o + 20) != 0;
        e.islogin_experience = c.getShort(o + 21) != 0;
        e.islogin_download = c.getShort(o + 22) != 0;
        e.publish_bookid = str(c, o + 23);
        e.sdk_id = str(c, o + 24);
        e.clicktype = str(c, o + 25);
        e.category = str(c, o + 26);
        e.category_lesson = str(c, o + 27);
        e.booktype = c.getInt(o + 28);
        e.download = c.getInt(o + 29);
        e.isOrdered = c.getShort(o + 30) != 0;
        e.isSuggest = c.getInt(o + 31);
    }

    private static String str(Cursor cursor, int index) {
        // SQL NULL comes back as null instead of going through getString.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    protected final Long updateKeyAfterInsert(Book2 entity, long rowId) {
        // Writes the new row id into the entity, so later updates and deletes find its row. With
        // INTEGER PRIMARY KEY, the row id is the _id value.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Book2 entity) {
        // Null-safe: a null entity gives a null key.
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(Book2 entity) {
        // A null id marks an entity that has not been inserted yet, which is what greenDAO's save
        // uses to choose between insert and update.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO run updates on this table.
        return true;
    }
}

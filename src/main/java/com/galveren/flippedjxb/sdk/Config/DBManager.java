/*
 * Sets up one shared database configuration for the SDK and, when the configured schema version is
 * above the stored one, adds missing columns to six known tables. getDaoConfig builds the
 * configuration on its first call and installs an upgrade listener, which calls updateDb once for
 * each pair of entity class and table name. updateDb reads the current column names of a table and
 * compares them with the entity's declared fields. It then issues an alter table statement for
 * each field that has no column and has a supported type.
 */
package com.galveren.flippedjxb.sdk.Config;

import android.content.Context;
import android.database.Cursor;

import com.iss.access.DbAccess;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DBManager {

    /**
     * Cached after the first getDaoConfig call, so later calls return it unchanged and ignore the
     * context they pass.
     */
    private static DbAccess.DaoConfig daoConfig;

    public static DbAccess.DaoConfig getDaoConfig(Context mContext) {
        if (daoConfig == null) {
            daoConfig = new DbAccess.DaoConfig(mContext);
            // The database file lives in the SDK storage directory, so SdkConfig must already have
            // a storage path before the first call.
            daoConfig.setDbDir(SdkConfig.getInstance().getStoragePath());
            daoConfig.setDbName("flippedSDk.db");
            daoConfig.setDbVersion(1);
            daoConfig.setDbUpgradeListener(new DbAccess.DbUpgradeListener() {

                @Override
                public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {
                    // Columns are patched only when the version goes up; an equal or lower version
                    // leaves every table untouched.
                    if (newVersion > oldVersion) {
                        updateDb(db, "com.galveren.flippedjxb.sdk.db.DownloadInfo", "downloadInfo");
                        updateDb(db, "com.galveren.flippedjxb.sdk.db.FlippedAuthInfo", "FlippedAuthInfo");
                        updateDb(db, "com.galveren.flippedjxb.sdk.db.FileVersionInfo", "fileVersionInfo");
                        updateDb(db, "com.galveren.flippedjxb.sdk.db.DownloadInfoByBook", "DownloadInfoByBook");
                        updateDb(db, "com.galveren.flippedjxb.sdk.db.FlippedjxbUser", "flippedjxbUser");
                        updateDb(db, "com.galveren.flippedjxb.sdk.db.StudyHistory", "studyHistory");
                    }
                }
            });
        }
        return daoConfig;
    }

    // 按实体类的字段为已有表补充缺少的列
    private static void updateDb(DbAccess db, String classname, String tablename) {
        try {
            Class<?> clazz = Class.forName(classname);
            // Tables that do not exist yet are skipped, so only existing tables are patched.
            if (db.tableIsExist(clazz)) {
                List<String> strlist = new ArrayList<String>();
                // Only the column names are needed, and they come from the cursor metadata; the
                // cursor is closed before any alter runs.
                Cursor cursor = db.execQuery("select * from " + tablename);
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    strlist.add(columnName);
                }
                cursor.close();
                Field[] f = clazz.getDeclaredFields();
                for (int i = 0; i < f.length; i++) {
                    String fieldname = f[i].getName();
                    // A field named handler never becomes a column.
                    if (!fieldname.equals("handler")) {
                        // Types are compared as Class.toString text: a String field gives "class
                        // java.lang.String", while primitives give bare names such as int.
                        String fieldType = f[i].getType().toString();
                        if (!strlist.contains(fieldname)) {
                            if (fieldType.equals("class java.lang.String")) {
                                db.execNonQuery("alter table " + tablename + " add "
                                        + fieldname + " TEXT ");
                            } else if (fieldType.equals("int") || fieldType.equals("long")
                                    || fieldType.equals("boolean")) {
                                // int, long and boolean fields all become INTEGER columns; any
                                // other type, such as Integer or double, gets no column.
                                db.execNonQuery("alter table " + tablename + " add "
                                        + fieldname + " INTEGER ");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown class name, is printed and ends patching for this
            // table only; the listener then moves on to the next updateDb call.
            e.printStackTrace();
        }
    }
}

package com.iss.access;

import android.content.Context;
import android.database.Cursor;

import com.iss.access.db.sqlite.e;
import com.iss.access.db.sqlite.h;
import com.iss.access.exception.DbException;

import java.util.List;

/**
 * {@link DbAccess} 的简写形式，配置为 {@link a_2}，升级回调为 {@link b_3}。
 */
public class b_2 extends DbAccess {

    private b_2(DbAccess.DaoConfig daoConfig) {
        super(daoConfig);
    }

    public static b_2 a(a_2 daoConfig) {
        return new b_2(daoConfig);
    }

    /** findFirst */
    public <T> T a(e selector) throws DbException {
        return findFirst(selector);
    }

    /** findAll */
    public <T> List<T> b(e selector) throws DbException {
        return findAll(selector);
    }

    /** count */
    public long c(e selector) throws DbException {
        return count(selector);
    }

    /** saveOrUpdate */
    public void a(Object entity) throws DbException {
        saveOrUpdate(entity);
    }

    /** saveOrUpdateAll */
    public void a(List<?> entities) throws DbException {
        saveOrUpdateAll(entities);
    }

    /** update，columns 为空时更新全部列 */
    public void a(Object entity, String... columns) throws DbException {
        update(entity, columns);
    }

    /** delete */
    public void b(Object entity) throws DbException {
        delete(entity);
    }

    /** deleteAll */
    public void b(List<?> entities) throws DbException {
        deleteAll(entities);
    }

    /** 按条件删除 */
    public void a(Class<?> entityType, h where) throws DbException {
        delete(entityType, where);
    }

    /** execNonQuery */
    public void a(String sql) throws DbException {
        execNonQuery(sql);
    }

    /** execQuery */
    public Cursor b(String sql) throws DbException {
        return execQuery(sql);
    }

    /** tableIsExist */
    public boolean b(Class<?> entityType) throws DbException {
        return tableIsExist(entityType);
    }

    /** close */
    public void c() {
        close();
    }

    /**
     * 数据库配置：b(目录)、a(文件名)、a(版本)、a(升级回调)。
     */
    public static class a_2 extends DbAccess.DaoConfig {

        public a_2(Context context) {
            super(context);
        }

        public void a(String dbName) {
            setDbName(dbName);
        }

        public void b(String dbDir) {
            setDbDir(dbDir);
        }

        public void a(int dbVersion) {
            setDbVersion(dbVersion);
        }

        public void a(final b_3 listener) {
            setDbUpgradeListener(new DbAccess.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {
                    listener.onUpgrade(db instanceof b_2 ? (b_2) db : new b_2(db.daoConfig), oldVersion, newVersion);
                }
            });
        }
    }

    public interface b_3 {
        void onUpgrade(b_2 db, int oldVersion, int newVersion);
    }
}

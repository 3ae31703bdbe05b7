/*
 * Holds one lazily created greenDAO session from PushTagDaoMaster, kept in a process-wide
 * singleton that uses double-checked locking. The first getSession call opens the writable
 * jalrorix_app2.db database with the application context; later calls reuse that session and
 * ignore their context.
 */
package com.valletix.jalrorix.utils;

import android.content.Context;

import com.valletix.jalrorix.model.PushTag;
import com.valletix.jalrorix.model.PushTagDaoMaster;
import com.valletix.jalrorix.model.PushTagDaoSession;

import org.greenrobot.greendao.query.QueryBuilder;

public class DbSessionHolder {
    private static DbSessionHolder instance;
    private PushTagDaoSession session;

    private DbSessionHolder(){
    }

    public static DbSessionHolder getInstance() {
        if (instance == null) {
            synchronized (DbSessionHolder.class) {
                if (instance == null) {
                    instance = new DbSessionHolder();
                }
            }
        }
        return instance;
    }

    public PushTagDaoSession getSession(Context context) {
        if (session == null) {
            PushTagDaoMaster.DevOpenHelper helper = new PushTagDaoMaster.DevOpenHelper(context.getApplicationContext(), "jalrorix_app2.db", null);
            PushTagDaoMaster daoMaster = new PushTagDaoMaster(helper.getWritableDb());
            session = daoMaster.newSession();
        }
        return session;
    }

    /**
     * Returns a new QueryBuilder on each call, over the shared session's PushTag DAO.
     */
    public QueryBuilder<PushTag> getPushTagQueryBuilder(Context context){
        return getSession(context).getPushTagDao().queryBuilder();
    }
}

/*
 * Holds the PushTagDao for one greenDAO session. The constructor clones the registered config,
 * sets the requested identity scope on that copy, builds the DAO over it and registers it for the
 * PushTag entity. Each session thus keeps its own entity cache, and clear empties only that cache.
 */
package com.valletix.jalrorix.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class PushTagDaoSession extends AbstractDaoSession {

    private final PushTagDao pushTagDao;

    private final DaoConfig pushTagDaoConfig;

    public PushTagDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's identity scope apart from other sessions. If PushTagDao
        // was never registered in the map, get returns null and this line throws.
        pushTagDaoConfig = daoConfigMap.get(PushTagDao.class).clone();
        pushTagDaoConfig.initIdentityScope(type);

        pushTagDao = new PushTagDao(pushTagDaoConfig, this);

        registerDao(PushTag.class, pushTagDao);
    }
    
    public void clear() {
        // Drops cached entities only; rows in the database are unchanged.
        pushTagDaoConfig.clearIdentityScope();
    }

    public PushTagDao getPushTagDao() {
        return pushTagDao;
    }

}

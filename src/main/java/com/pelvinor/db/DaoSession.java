/*
 * Builds a greenDAO session over one SQLite database with two DAOs, one for CyPhyBeacon and one
 * for BreakTimeObject entities. Each DAO gets its own cloned config and identity scope, and
 * clear() empties both scopes.
 */
package com.pelvinor.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig breakTimeObjectDaoConfig;
    private final DaoConfig cyPhyBeaconDaoConfig;

    private final BreakTimeObjectDao breakTimeObjectDao;
    private final CyPhyBeaconDao cyPhyBeaconDao;


    public DaoSession(SQLiteDatabase db,
                      IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
                              daoConfigMap) {

        super(db);

        // Each config is cloned from the shared map so this session owns its identity scope. The
        // map must hold an entry for both DAO classes, or get() returns null and the clone call
        // throws.
        cyPhyBeaconDaoConfig = daoConfigMap.get(CyPhyBeaconDao.class).clone();
        cyPhyBeaconDaoConfig.initIdentityScope(type);

        breakTimeObjectDaoConfig = daoConfigMap.get(BreakTimeObjectDao.class).clone();
        breakTimeObjectDaoConfig.initIdentityScope(type);

        cyPhyBeaconDao = new CyPhyBeaconDao(cyPhyBeaconDaoConfig, this);
        breakTimeObjectDao = new BreakTimeObjectDao(breakTimeObjectDaoConfig, this);

        // Registering by entity class lets the base session send generic calls such as insert or
        // load for that class to the matching DAO.
        registerDao(CyPhyBeacon.class, cyPhyBeaconDao);
        registerDao(BreakTimeObject.class, breakTimeObjectDao);
    }

    /**
     * Drops only the cached entities in both identity scopes. Rows in the database are left as
     * they are.
     */
    public void clear() {

        cyPhyBeaconDaoConfig.getIdentityScope().clear();
        breakTimeObjectDaoConfig.getIdentityScope().clear();
    }

    public CyPhyBeaconDao getCyPhyBeaconDao() {

        return cyPhyBeaconDao;
    }

    public BreakTimeObjectDao getBreakTimeObjectDao() {

        return breakTimeObjectDao;
    }
}

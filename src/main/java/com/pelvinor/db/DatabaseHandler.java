/*
 * Keeps one shared, reference-counted greenDAO connection in static fields. Each initDbConnection
 * call adds one, and only the first builds the helper, writable database, session and DAOs. Each
 * close removes one, and everything is shut when the count returns to zero, so callers must pair
 * the two. The protected data methods give null checks and default results of -1 or null, and
 * getInstance hands out the last constructed handler.
 */
package com.pelvinor.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelvinor.base.Application;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHandler {

    protected static DaoMaster.DevOpenHelper dbOpen = null;
    protected static SQLiteDatabase db = null;
    protected static DaoMaster dbMaster = null;
    protected static DaoSession dbSession = null;

    protected static volatile CyPhyBeaconDao dbCyPhyBeacon = null;
    protected static volatile BreakTimeObjectDao dbBreakTimeObject = null;

    protected static CyPhyBeaconTableHandler cyPhyBeaconTableHandler = null;
    protected static BreakTimeObjectTableHandler cyPhyBreakTimeObjTableHandler = null;

    /**
     * Only the constructor sets this, so it holds the most recently created handler.
     */
    private static DatabaseHandler mCurrentHandler = null;
    /**
     * Counts initDbConnection calls not yet matched by close. The connection is built when the
     * count goes from 0 to 1 and closed when it returns to 0.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();

    private static final String dbName = "cyphy-social.db";

    public DatabaseHandler() {

        super();
        mCurrentHandler = this;
    }

    public synchronized static DatabaseHandler getInstance() {

        // When no handler exists, the new one registers itself in its constructor, so later calls
        // return that same object.
        return mCurrentHandler != null ? mCurrentHandler : new DatabaseHandler();
    }

    /**
     * 開啟資料庫連線
     **/
    public synchronized static void initDbConnection() {

        // 開始計數
        if (mOpenCounter.incrementAndGet() == 1) {

            // 資料庫連線只初始化一次
            dbOpen = new DaoMaster.DevOpenHelper(Application.getInstance(), dbName, null);
            db = dbOpen.getWritableDatabase();
            dbMaster = new DaoMaster(db);
            dbSession = dbMaster.newSession();
            dbCyPhyBeacon = dbSession.getCyPhyBeaconDao();
            dbBreakTimeObject = dbSession.getBreakTimeObjectDao();

            // Table handlers are not cleared on close, so after a reopen the existing instances
            // are reused.
            if (cyPhyBeaconTableHandler == null)
                cyPhyBeaconTableHandler = new CyPhyBeaconTableHandler();
            if (cyPhyBreakTimeObjTableHandler == null)
                cyPhyBreakTimeObjTableHandler = new BreakTimeObjectTableHandler();
        }
    }

    /**
     * 關閉資料庫連線
     **/
    public synchronized static void close() {

        // 將mOpenCounter - 1
        if (dbOpen == null) return;
        // When no helper was ever created there is nothing to close, and the counter is left
        // untouched. The static fields are not reset at zero; the next first open rebuilds them.
        if (mOpenCounter.decrementAndGet() == 0) {

            if (db != null) {
                // Frees SQLite's spare cache memory, then closes the database and then its helper.
                SQLiteDatabase.releaseMemory();
                db.close();
            }
            dbOpen.close();
        }
    }

    /**
     * @apiNote 若是已存在 回傳 ID(Primary Key)
     * @return ID
     */
    protected synchronized Long isDataExist(Object data) throws Exception {

        // The default returns -1 without looking anything up.
        return -1L;
    }

    /**
     * @param data 資料
     */
    protected synchronized void insertData(Object data) throws Exception {

        // On a null argument this first calls close(), which lowers the open count by one, and
        // then throws.
        if (data == null) {

            close();
            throw new Exception("Data passed is Null");
        }
    }

    /**
     * @param Id 資料ID(Primary Key)
     */
    protected synchronized void deleteData(Long Id) throws Exception {

        // Same null handling as insertData: the count drops by one before the exception leaves.
        if (Id == null) {

            close();
            throw new Exception("Data passed is Null");
        }
    }

    /**
     * @param Id 資料ID(Primary Key)
     * @param data 資料
     */
    protected synchronized void updateData(Long Id, Object data) throws Exception {

        // Either argument being null is enough to close once and throw.
        if (data == null || Id == null) {

            close();
            throw new Exception("Data passed is Null");
        }
    }

    protected synchronized void clearData() {

    }

    /**
     * @apiNote 取得該DAO所有
     * @return List<?>
     */
    protected synchronized List<?> getAll() {

        // The default returns null, not an empty list.
        return null;
    }

    /**
     * @apiNote 依ID(Primary Key)取得資料
     * @return Object
     */
    protected synchronized Object getObjectByKey(Long Id) {

        // The default returns null for any key.
        return null;
    }
}

/*
 * greenDAO data access object mapping CyPhyBeacon to the CY_PHY_BEACON table with four columns:
 * autoincrement key, beacon id, next push time and counter. DaoMaster calls createTable and
 * dropTable when building or resetting the schema. At run time the framework uses bindValues to
 * fill insert and update statements, and readEntity or readKey to turn cursor rows into objects.
 * Property ordinals, column order, bind positions and cursor offsets are kept in step.
 */
package com.pelvinor.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CyPhyBeaconDao extends AbstractDao<CyPhyBeacon, Long> {

    public static final String TABLENAME = "CY_PHY_BEACON";

    /**
     * Properties of entity CyPhyBeacon.<br/>
     */
    public static class Properties {
        /**
         * Each ordinal n is the cursor column offset + n in readEntity and the bind position n + 1
         * in bindValues; the Counter property at ordinal 3 binds at position 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property NextPushTime = new Property(2, Long.class, "nextPushTime", false, "NEXT_PUSH_TIME");
        public final static Property Counter = new Property(3, Integer.class, "counter", false, "COUNTER");
    };


    public CyPhyBeaconDao(DaoConfig config) {
        super(config);
    }
    
    public CyPhyBeaconDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_BEACON\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BEACON_ID\" TEXT," + // 1: beaconId
                "\"NEXT_PUSH_TIME\" INTEGER," + // 2: nextPushTime
                "\"COUNTER\" INTEGER);"); // 3: counter
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_BEACON\"";
        db.execSQL(sql);
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyBeacon entity) {
        // Clearing first makes every null field go to SQLite as NULL rather than a value bound for
        // a previous entity. A null id leaves the key to AUTOINCREMENT.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }
 
        Long nextPushTime = entity.getNextPushTime();
        if (nextPushTime != null) {
            stmt.bindLong(3, nextPushTime);
        }
 
        Integer counter = entity.getCounter();
        // The Integer counter is widened to a long for binding and read back with getInt.
        if (counter != null) {
            stmt.bindLong(4, counter);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public CyPhyBeacon readEntity(Cursor cursor, int offset) {
        // With offset 0, columns 0 to 3 become id, beaconId, nextPushTime and counter, each null
        // when the column is NULL.
        CyPhyBeacon entity = new CyPhyBeacon( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // nextPushTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // counter
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CyPhyBeacon entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNextPushTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCounter(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CyPhyBeacon entity, long rowId) {
        // Copies the row id SQLite assigned on insert into the entity, so the caller's object
        // carries its new key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CyPhyBeacon entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update() run for this entity type, which
        // CyPhyBeaconTableHandler.updateData depends on.
        return true;
    }
    
}

/*
 * greenDAO data access object that maps BreakTimeObject to the BREAK_TIME_OBJECT table, with an
 * autoincrement key, an event id and a next push time. DaoMaster calls createTable and dropTable
 * for schema setup. At run time the framework calls bindValues to write an entity into an insert
 * or update statement, and readEntity or readKey to build entities from cursor rows. The property
 * ordinals, column order, bind positions and cursor offsets must stay aligned.
 */
package com.pelvinor.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class BreakTimeObjectDao extends AbstractDao<BreakTimeObject, Long> {

    public static final String TABLENAME = "BREAK_TIME_OBJECT";

    /**
     * Properties of entity BreakTimeObject.<br/>
     */
    public static class Properties {
        /**
         * Ordinal n is the column index used by readEntity (offset + n) and the bind position n +
         * 1 used by bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventId = new Property(1, String.class, "eventId", false, "EVENT_ID");
        public final static Property NextPushTime =new Property(2, Long.class, "nextPushTime", false, "NEXT_PUSH_TIME");
    };


    public BreakTimeObjectDao(DaoConfig config) {
        super(config);
    }
    
    public BreakTimeObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BREAK_TIME_OBJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EVENT_ID\" TEXT," + // 1: eventId
                "\"NEXT_PUSH_TIME\" INTEGER);"); // 2: nextPushTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BREAK_TIME_OBJECT\"";
        db.execSQL(sql);
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, BreakTimeObject entity) {
        // Clearing first means any null field is sent as SQL NULL instead of a value left from the
        // previous entity. A null id lets AUTOINCREMENT pick the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(2, eventId);
        }
 
        Long nextPushTime = entity.getNextPushTime();
        if (nextPushTime != null) {
            stmt.bindLong(3, nextPushTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public BreakTimeObject readEntity(Cursor cursor, int offset) {
        // Argument order follows the column order; with offset 0, column 2 (nextPushTime) is read
        // as a Long or left null.
        BreakTimeObject entity = new BreakTimeObject( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eventId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2)
            
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BreakTimeObject entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNextPushTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BreakTimeObject entity, long rowId) {
        // Stores the SQLite row id assigned on insert back into the entity; for example, a first
        // insert into an empty table sets id to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BreakTimeObject entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the framework run update() for this entity type, which the table
        // handler's updateData relies on.
        return true;
    }
    
}

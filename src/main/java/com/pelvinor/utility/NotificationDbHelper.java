/*
 * Keeps notifications in an SQLite database named notification, at schema version 3, with one
 * table per owner called cyphy followed by the ownerId. Tables are made by createTable rather than
 * onCreate, so createTable must run for an owner before the other calls touch that owner's table.
 * Each public method builds the table name from its ownerId argument, opens the database, runs one
 * statement and closes it again. Rows have twelve columns read back by position in the order
 * createTable declares them, and upgrades from versions 1 and 2 add the columns those versions
 * lacked to every cyphy table.
 */
package com.pelvinor.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvinor.model.GsonNotificationItem;
import com.pelvinor.model.NotificationItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NotificationDbHelper extends SQLiteOpenHelper {

    private String tableName = "";

    public NotificationDbHelper(Context context) {
        // Version 3; an existing file at version 1 or 2 goes through onUpgrade before first use.
        super(context, "notification", null, 3);
    }

    /**
     * Empty because each owner's table is created on demand by createTable, so a new database file
     * holds no notification tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Version 1 tables lack time and the four sender columns, version 2 tables only the four
     * sender columns; e.g. 1 to 3 adds five columns and 2 to 3 adds four. Any other old version
     * adds nothing, and the onCreate call below does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion == 1) {
                addColumnsToAllTables(db, new String[] { "time", "senderId", "senderName", "notifId", "profileImgURL" });
            }
        }

        if (newVersion > oldVersion) {
            if (oldVersion == 2) {
                addColumnsToAllTables(db, new String[] { "senderId", "senderName", "notifId", "profileImgURL" });
            }
        }
        onCreate(db);
    }

    /**
     * Table names are collected and the cursor closed before any ALTER runs. SQLite's LIKE ignores
     * ASCII case, so a table starting with cyphy in any case is altered, and a table that already
     * has one of the columns makes execSQL throw, which stops the upgrade.
     */
    private void addColumnsToAllTables(SQLiteDatabase db, String[] columns) {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'cyphy%'", null);
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            for (String column : columns) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " TEXT");
            }
        }
    }

    /**
     * IF NOT EXISTS makes repeat calls for the same owner harmless; ownerId is pasted into the SQL
     * as part of the table name, so it must keep that name a valid identifier. The column order
     * here is the order every read below uses.
     */
    public void createTable(String ownerId){
        this.tableName = "cyphy" + ownerId;
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE if not exists " + this.tableName + "("
                + "id INTEGER PRIMARY KEY," + "type TEXT,"
                + "title TEXT," + "content TEXT,"
                + "actionCode TEXT," + "actionParam TEXT," + "status TEXT," + "time TEXT,"
                + "senderId TEXT," + "senderName TEXT," + "notifId TEXT,"
                + "profileImgURL TEXT" + ")";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
        db.close();
    }
    /**
     * id is left out, so SQLite gives the row the next rowid; the row id that insert returns is
     * not passed back.
     */
    public void insertNotification(NotificationItem notification, String ownerId){
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        ContentValues values = new ContentValues();
        values.put("type", notification.getType());
        values.put("actionCode", notification.getActionCode());
        values.put("actionParam", notification.getActionParam());
        values.put("title", notification.getTitle());
        values.put("content", notification.getContent());
        values.put("status", notification.getStatus());
        values.put("time", notification.getTime());
        values.put("senderId", notification.getSenderId());
        values.put("senderName", notification.getSenderName());
        values.put("notifId", notification.getNotifId());
        values.put("profileImgURL", notification.getProfileImgURL());
        db.insert(TABLE_NOTIFICATIONS, null, values);
        db.close();
    }

    /**
     * Returns one item per sender: rows are sorted by status, then newest time, both compared as
     * text, and only the first row seen for each non-empty senderId is kept, while rows with a
     * null or empty sender are all kept. E.g. rows for senders 5, 7, 5 yield the first two.
     */
    public List<NotificationItem> loadNotifications(String ownerId){
        this.tableName = "cyphy" + ownerId;
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        List<NotificationItem> notifications = new ArrayList<NotificationItem>();
        String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATIONS + " ORDER BY status ASC, time DESC";
        this.close();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // comma-separated sender ids already listed; only the first item per sender is kept
        String senderIds = "";

        if (cursor.moveToFirst()) {
            do {
                NotificationItem notification = new NotificationItem(
                        Integer.parseInt(cursor.getString(0)),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4),
                        cursor.getString(5));
                notification.setStatus(cursor.getString(6));
                notification.setTime(cursor.getString(7));
                String thisSenderId = cursor.getString(8);
                notification.setSenderId(thisSenderId);
                notification.setSenderName(cursor.getString(9));
                notification.setNotifId(cursor.getString(10));
                notification.setProfileImgURL(cursor.getString(11));

                // Wrapping both sides in commas makes the match whole-id only: with senderIds of
                // 15, the text ,15, does not contain ,5, so sender 5 is still added.
                if (thisSenderId == null || thisSenderId.isEmpty()
                        || !("," + senderIds + ",").contains("," + thisSenderId + ",")) {
                    notifications.add(notification);
                }

                if (thisSenderId != null && !thisSenderId.isEmpty()) {
                    if (senderIds.isEmpty()) {
                        senderIds = thisSenderId;
                    }
                    else {
                        senderIds = senderIds + "," + thisSenderId;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return notifications;
    }

    /**
     * Returns every row of one sender, newest time first, with no de-duplication. String.valueOf
     * turns a null senderId into the text null, so it then matches only rows holding that text,
     * never NULL rows.
     */
    public List<GsonNotificationItem> loadGsonNotifications(String ownerId, String senderId){
        this.tableName = "cyphy" + ownerId;
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        List<GsonNotificationItem> notifications = new ArrayList<GsonNotificationItem>();
        String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATIONS + " WHERE senderId=? ORDER BY time DESC";
        this.close();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(senderId) });
        if (cursor.moveToFirst()) {
            do {
                GsonNotificationItem notification = new GsonNotificationItem();
                notification.setId(cursor.getString(0));
                notification.setType(cursor.getString(1));
                notification.setTitle(cursor.getString(2));
                notification.setContent(cursor.getString(3));
                notification.setActionCode(cursor.getString(4));
                notification.setActionParam(cursor.getString(5));
                notification.setStatus(cursor.getString(6));
                notification.setTime(cursor.getString(7));
                notification.setSenderId(cursor.getString(8));
                notification.setSenderName(cursor.getString(9));
                notification.setNotifId(cursor.getString(10));
                notification.setProfileImgURL(cursor.getString(11));
                notifications.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return notifications;
    }

    /**
     * Overwrites every column but id on the row with the item's id and returns how many rows
     * changed, 0 when no row has that id.
     */
    public int updateNotification(NotificationItem notification, String ownerId) {
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;

        ContentValues values = new ContentValues();
        values.put("type", notification.getType());
        values.put("actionCode", notification.getActionCode());
        values.put("actionParam", notification.getActionParam());
        values.put("title", notification.getTitle());
        values.put("content", notification.getContent());
        values.put("status", notification.getStatus());
        values.put("time", notification.getTime());
        values.put("senderId", notification.getSenderId());
        values.put("senderName", notification.getSenderName());
        values.put("notifId", notification.getNotifId());
        values.put("profileImgURL", notification.getProfileImgURL());

        int i = db.update(TABLE_NOTIFICATIONS, values, "id = ?", new String[] { String.valueOf(notification.getId()) });
        db.close();
        return i;
    }

    /**
     * Same as updateNotification except that actionParam, title and content go through Gson.toJson
     * first, so a plain String value is stored with JSON quotes, e.g. Hi becomes "Hi"; the id is
     * bound as given.
     */
    public int updateGsonNotification(GsonNotificationItem notification, String ownerId) {
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;

        ContentValues values = new ContentValues();
        values.put("type", notification.getType());
        values.put("actionCode", notification.getActionCode());
        values.put("actionParam", new Gson().toJson(notification.getActionParam()));
        values.put("title", new Gson().toJson(notification.getTitle()));
        values.put("content", new Gson().toJson(notification.getContent()));
        values.put("status", notification.getStatus());
        values.put("time", notification.getTime());
        values.put("senderId", notification.getSenderId());
        values.put("senderName", notification.getSenderName());
        values.put("notifId", notification.getNotifId());
        values.put("profileImgURL", notification.getProfileImgURL());

        int i = db.update(TABLE_NOTIFICATIONS, values, "id = ?", new String[] { notification.getId() });
        db.close();
        return i;
    }

    /**
     * Removes the row with this id; nothing happens when none matches.
     */
    public void deleteById(int id, String ownerId){
        this.tableName = "cyphy" + ownerId;
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIFICATIONS, "id = ?", new String[] { id + "" });
        db.close();
    }

    /**
     * Deletes every row whose title, content and senderId all equal the given values exactly.
     */
    public void deleteByTitleContentSender(String title, String content, String senderId, String ownerId){
        this.tableName = "cyphy" + ownerId;
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIFICATIONS, "title = ? AND content = ? AND senderId = ?", new String[] { title, content, senderId });
        db.close();
    }

    /**
     * Counts rows matching all three values exactly, the same condition deleteByTitleContentSender
     * removes; returns 0 when none match.
     */
    public int countByTitleContentSender(String title, String content, String senderId, String ownerId){
        this.tableName = "cyphy" + ownerId;
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NOTIFICATIONS, new String[] { "id" },
                "title = ?  AND content = ?  AND senderId = ?", new String[] { title, content, senderId }, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    public void deleteBySender(String senderId, String ownerId){
        this.tableName = "cyphy" + ownerId;
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIFICATIONS, "senderId = ?", new String[] { senderId });
        db.close();
    }

    /**
     * Sets status to 1 on every row from this sender, which moves them within the status order of
     * loadNotifications.
     */
    public void markRead(String ownerId, String senderId){
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        ContentValues values = new ContentValues();
        values.put("status", "1");
        db.update(TABLE_NOTIFICATIONS, values, "senderId = ?", new String[] { senderId });
        db.close();
    }

    /**
     * True when at least one row of the owner's table has this senderId; the moveToFirst result
     * does not matter because getCount decides.
     */
    public boolean hasSender(String senderId, String ownerId){
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getReadableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        boolean result = false;
        Cursor cursor = db.query(TABLE_NOTIFICATIONS, new String[]{"senderId"}, "senderId=?",
                new String[]{senderId}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        if(cursor.getCount() > 0) {
            result = true;
            cursor.close();
            db.close();
        }
        else{
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Looks only at rows of this sender whose content is the empty string, not NULL, and returns
     * the first id the query yields, with no ORDER BY, or -1 when there is none.
     */
    public int findIdBySender(String senderId, String ownerId){
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getReadableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        int result = -1;
        Cursor cursor = db.query(TABLE_NOTIFICATIONS, new String[]{"id"}, "senderId=? AND content=?",
                new String[]{senderId, ""}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        if(cursor.getCount() > 0) {
            result = cursor.getInt(0);
            cursor.close();
            db.close();
        }
        else{
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Returns the id of the first row with this notifId, read as text and parsed, or -1 when none;
     * with no ORDER BY, which of several matches comes first is up to SQLite.
     */
    public int findIdByNotif(String notifId, String ownerId){
        this.tableName = "cyphy" + ownerId;
        SQLiteDatabase db = this.getReadableDatabase();
        String TABLE_NOTIFICATIONS = "cyphy" + ownerId;
        int result = -1;
        Cursor cursor = db.query(TABLE_NOTIFICATIONS, new String[]{"id"}, "notifId=?",
                new String[]{notifId}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        if(cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
            cursor.close();
            db.close();
        }
        else{
            cursor.close();
            db.close();
        }
        return result;
    }
}

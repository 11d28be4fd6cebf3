package com.pelvinor.main.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The host's part: the device's address book (ContactsContract data rows), as the contacts provider holds it. */
public class DeviceContacts extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    /** Installs an empty address book on the device. */
    static void install() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person the way the Contacts app stores one: a name row, then phone and e-mail rows. */
    static void add(Context context, long rawContactId, String name, String phone, String email) {
        insert(context, rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        if (phone != null) insert(context, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        if (email != null) insert(context, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
    }

    private static void insert(Context context, long rawContactId, String mimeType, String value) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        v.put(ContactsContract.Data.CONTACT_ID, rawContactId);
        v.put(ContactsContract.Data.MIMETYPE, mimeType);
        v.put(ContactsContract.Data.DATA1, value);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    /** Data rows in the projection's columns, ordered by raw contact id (the only sort the app asks for). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> Long.compare(a.getAsLong(ContactsContract.Data.RAW_CONTACT_ID), b.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)));
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues v : sorted) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

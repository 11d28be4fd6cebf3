/*
 * Caches a user's friends, phone contacts, followers and following lists, profile images and
 * favourite images in one local SQLite database named friendList, with one table per kind of list
 * per user id. No tables exist when the database is first made. Each public method first runs the
 * matching create method, which issues CREATE TABLE IF NOT EXISTS for a name built from a fixed
 * prefix plus the given id, so callers need no setup order. Every method opens its own connection
 * and closes it before returning. Rows map to and from the model items by column position. The
 * tableName field is the only state shared between calls and is read only by onUpgrade.
 */
package com.pelvinor.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvinor.model.ContactsItem;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.ImageItem;
import com.pelvinor.model.UserItem;

import java.util.ArrayList;
import java.util.List;

public class CacheDbHelper extends SQLiteOpenHelper {
	// name of the table created last, dropped on upgrade
	private String tableName = "";

	/**
	 * Opens the database named friendList at version 1, with no cursor factory. onUpgrade runs
	 * only when this number is raised above the version already stored on the device.
	 */
	public CacheDbHelper(Context context) {
		super(context, "friendList", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// tables are created per user on demand
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops only the table recorded by the most recent create call on this instance. Every
		// other per-user table stays in the file, and onCreate adds nothing back.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}

	public void createFriendTable(String uid) {
		// Friend tables are named cyphy followed by the uid, so uid 42 gives table cyphy42. Every
		// friend method below rebuilds this same name, so the prefix must match in all of them.
		String friendTable = "cyphy" + uid;
		// Recorded so that onUpgrade has a table name to drop.
		tableName = friendTable;
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_FRIENDS_TABLE = "CREATE TABLE if not exists "
				+ friendTable + "(id TEXT PRIMARY KEY," + "username TEXT,"
				+ "profileImgURL TEXT," + "msg TEXT," + "status TEXT" + ")";
		db.execSQL(CREATE_FRIENDS_TABLE);
		// This connection is closed before the caller opens its own, so each friend method opens
		// the database twice.
		db.close();
	}

	public void insertFriend(FriendListItem friend, String uid) {
		// Runs CREATE TABLE IF NOT EXISTS, so calling it on every insert leaves an existing table
		// and its rows untouched.
		createFriendTable(uid);
		// Method to add friend
		String friendTable = "cyphy" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", friend.getUserid()); // userid
		values.put("username", friend.getUsername()); // username
		values.put("profileImgURL", friend.getUrl()); // profileImgURL
		values.put("msg", friend.getMsg()); // msg
		values.put("status", friend.getStatus()); // status
		// The id column is the primary key, so a second insert with the same userid is rejected
		// and db.insert returns -1 instead of throwing. Changing a cached friend therefore goes
		// through updateFriend.
		db.insert(friendTable, null, values);
		db.close(); // close db connection
	}

	public FriendListItem getFriend(String id, String uid) {
		createFriendTable(uid);
		String friendTable = "cyphy" + uid;
		// Get friend by id
		SQLiteDatabase db = this.getReadableDatabase();
		// The userid is passed as a bound argument for the id=? placeholder rather than joined
		// into the SQL text.
		Cursor cursor = db
				.query(friendTable, new String[] { "id", "username",
						"profileImgURL", "msg", "status" }, "id=?",
						new String[] { id }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		// An id not in the table gives an empty cursor, so the method returns null. hasFriend and
		// isFriendOnline rely on that null. Columns are read by position in the order of the
		// projection above.
		if (cursor.getCount() > 0) {
			FriendListItem contact = new FriendListItem(cursor.getString(0),
					cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4));
			// return friend
			cursor.close();
			db.close(); // close db connection
			return contact;
		} else {
			cursor.close();
			db.close(); // close db connection
			return null;
		}
	}

	public List<FriendListItem> getAllFriends(String uid) {
		createFriendTable(uid);
		// Get all friends
		String friendTable = "cyphy" + uid;
		List<FriendListItem> friendList = new ArrayList<FriendListItem>();
		// Status is a TEXT column, so it sorts as text. With DESC, rows with status 1 come before
		// rows with status 0, and within each status names run A to Z.
		String selectQuery = "SELECT  * FROM " + friendTable
				+ " ORDER BY status DESC, username ASC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				// SELECT * returns columns in table order: id, username, profileImgURL, msg,
				// status. That order matches the constructor arguments.
				FriendListItem friend = new FriendListItem(
						cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4));
				friendList.add(friend);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // close db connection
		return friendList;
	}

	// Updating List
	public int updateFriend(FriendListItem friend, String uid) {
		createFriendTable(uid);
		// update friend
		String friendTable = "cyphy" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		// The new values are written over the row whose id equals the friend's userid. The return
		// value is the count of rows changed, so 0 means that id was not cached and nothing was
		// stored.
		ContentValues values = new ContentValues();
		values.put("id", friend.getUserid()); // userid
		values.put("username", friend.getUsername()); // username
		values.put("profileImgURL", friend.getUrl()); // profileImgURL
		values.put("msg", friend.getMsg());// msg
		values.put("status", friend.getStatus()); // status
		// updating Row
		int i = db.update(friendTable, values, "id = ?",
				new String[] { friend.getUserid() });
		db.close(); // close db connection
		return i;
	}

	// Deleting friend
	public void deleteFriend(String id, String uid) {
		createFriendTable(uid);
		// The table is created first, so a fresh database has nothing to delete.
		String friendTable = "cyphy" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(friendTable, "id = ?", new String[] { id });
		db.close(); // close db connection
	}

	public void clearFriends(String uid) {
		createFriendTable(uid);
		// clear friend list
		String friendTable = "cyphy" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes every row. The table itself stays and can be refilled at
		// once.
		db.delete(friendTable, null, null);
		db.close(); // close db connection
	}

	public boolean hasFriend(String id, String uid) {
		// True only when getFriend finds a row for this id in this user's friend table.
		return getFriend(id, uid) != null;
	}

	public boolean isFriendOnline(String id, String uid) {
		FriendListItem friend = getFriend(id, uid);
		// Only the exact text 1 counts as online. A friend who is not cached gives false, because
		// the null check stops evaluation before getStatus is called.
		return friend != null && friend.getStatus().equals("1");
	}

	public void createContactsTable(String id) {
		// Contact tables are named contacts followed by the id, for example contacts42.
		String contactsTable = "contacts" + id;
		tableName = contactsTable;
		SQLiteDatabase db = this.getWritableDatabase();
		// Declaring id as INTEGER PRIMARY KEY makes it the SQLite rowid. insertContact leaves id
		// out, so SQLite assigns the next number to each new row.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE if not exists "
				+ contactsTable + "(id INTEGER PRIMARY KEY,"
				+ "name TEXT,mobile1 TEXT,mobile2 TEXT,email1 TEXT,"
				+ "email2 TEXT,userId TEXT,username TEXT," + "profileImgURL "
				+ "TEXT," + "status TEXT" + ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
		db.close();
	}

	public void insertContact(ContactsItem contact, String id) {
		createContactsTable(id);
		// Method to add contacts
		String contactsTable = "contacts" + id;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", contact.getName()); // name
		values.put("mobile1", contact.getMobile1()); // mobile1
		values.put("mobile2", contact.getMobile2()); // mobile2
		values.put("email1", contact.getEmail1()); // email1
		values.put("email2", contact.getEmail2()); // email2
		values.put("userId", contact.getUserid()); // userId
		values.put("username", contact.getUsername()); // username
		values.put("profileImgURL", contact.getUrl()); // profileImgURL
		values.put("status", contact.getStatus()); // status
		// With no id in the values, every call adds a new row. Inserting the same contact twice
		// stores it twice, which is why callers can empty the table first with clearContacts.
		db.insert(contactsTable, null, values);
		db.close(); // close db connection
	}

	public List<ContactsItem> getAllContacts(String id) {
		createContactsTable(id);
		// Get all contacts
		String contactsTable = "contacts" + id;
		List<ContactsItem> contactsList = new ArrayList<ContactsItem>();
		// Sorts text status values in descending order, then by name, in the same way as the
		// friend list.
		String selectQuery = "SELECT  * FROM " + contactsTable
				+ " ORDER BY status DESC, name ASC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				// Column 0 is the assigned rowid, read as text and parsed back to an int. Columns
				// 1 to 9 follow the order of the CREATE statement.
				ContactsItem contact = new ContactsItem(
						Integer.parseInt(cursor.getString(0)),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6),
						cursor.getString(7), cursor.getString(8),
						cursor.getString(9));
				contactsList.add(contact);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // close db connection
		return contactsList;
	}

	public void clearContacts(String id) {
		createContactsTable(id);
		// clear contacts list
		String contactsTable = "contacts" + id;
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(contactsTable, null, null);
		db.close(); // close db connection
	}

	public void createFollowTable(String id, String table) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The table argument picks the prefix. With followers and 42 the table is followers42,
		// with following it is following42. Any other value leaves the bare id as the table name.
		if (table.equals("followers"))
			id = "followers" + id;
		else if (table.equals("following"))
			id = "following" + id;
		tableName = id;
		String CREATE_TABLE = "CREATE TABLE if not exists " + id
				+ "(id TEXT PRIMARY KEY," + "username TEXT,"
				+ "profileImgURL TEXT," + "status TEXT" + ")";
		db.execSQL(CREATE_TABLE);
		db.close();
	}

	public void insertFollowUser(UserItem userItem, String id, String table) {
		createFollowTable(id, table);
		// Method to add follow
		
		SQLiteDatabase db = this.getWritableDatabase();
		// The name is rebuilt here because createFollowTable does not return the one it made. Both
		// places must keep the same prefixes.
		if (table.equals("followers"))
			id = "followers" + id;
		else if (table.equals("following"))
			id = "following" + id;
		
		ContentValues values = new ContentValues();
		values.put("id", userItem.getUserid()); // userid
		values.put("username", userItem.getUsername()); // username
		values.put("profileImgURL", userItem.getUrl()); // profileImgURL
		// The Boolean from isFollow is bound as the integer 1 or 0. The TEXT column stores it as
		// the text 1 or 0, which the readers below test.
		values.put("status", userItem.isFollow()); // status
		db.insert(id, null, values);
		db.close(); // close db connection
	}

	public UserItem getFollowUser(String freind_id, String uid, String table) {
		createFollowTable(uid, table);
		// Get user by Uid
		if (table.equals("followers"))
			uid = "followers" + uid;
		else if (table.equals("following"))
			uid = "following" + uid;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(uid, new String[] { "id", "username",
				"profileImgURL", "status" }, "id=?", new String[] { freind_id },
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		if (cursor.getCount() > 0) {
			// UserItem takes only id, username and image URL. The follow flag is set separately
			// from column 3.
			UserItem userItem = new UserItem(cursor.getString(0),
					cursor.getString(1), cursor.getString(2));
			// Only the text 0 means not following. Any other stored value is read as following.
			if (cursor.getString(3).equals("0")) {
				userItem.setFollow(false);
			} else {
				userItem.setFollow(true);
			}
			// return user
			cursor.close();
			db.close(); // close db connection
			return userItem;
		} else {
			cursor.close();
			db.close(); // close db connection
			return null;
		}
	}

	public List<UserItem> getAllFollowUsers(String id, String table) {
		createFollowTable(id, table);
		// Get all follow users
		if (table.equals("followers"))
			id = "followers" + id;
		else if (table.equals("following"))
			id = "following" + id;
		List<UserItem> followUserList = new ArrayList<UserItem>();
		// Sorts by username only, with no status ordering, unlike the friend and contact lists.
		String selectQuery = "SELECT  * FROM " + id
				+ " ORDER BY username";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				UserItem userItem = new UserItem(cursor.getString(0),
						cursor.getString(1), cursor.getString(2));
				if (cursor.getString(3).equals("0")) {
					userItem.setFollow(false);
				} else {
					userItem.setFollow(true);
				}
				followUserList.add(userItem);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // close db connection
		return followUserList;
	}

	public int updateFollowUser(UserItem userItem, String id, String table) {
		createFollowTable(id, table);
		// update follow user
		
		SQLiteDatabase db = this.getWritableDatabase();
		if (table.equals("followers"))
			id = "followers" + id;
		else if (table.equals("following"))
			id = "following" + id;
		
		ContentValues values = new ContentValues();
		values.put("id", userItem.getUserid()); // userid
		values.put("username", userItem.getUsername()); // username
		values.put("profileImgURL", userItem.getUrl()); // profileImgURL
		values.put("status", userItem.isFollow()); // status
		// updating Row
		int i = db.update(id, values, "id = ?",
				new String[] { userItem.getUserid() });
		db.close(); // close db connection
		return i;
	}

	// Deleting follow user
	public void deleteFollowUser(String id, String uid, String table) {
		createFollowTable(uid, table);
		if (table.equals("followers"))
			uid = "followers" + uid;
		else if (table.equals("following"))
			uid = "following" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is the primary key, so this removes at most one row from the chosen list.
		db.delete(uid, "id = ?", new String[] { id });
		db.close(); // close db connection
	}

	public void clearFollowUsers(String id, String table) {
		createFollowTable(id, table);
		// clear follow list
		if (table.equals("followers"))
			id = "followers" + id;
		else if (table.equals("following"))
			id = "following" + id;
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(id, null, null);
		db.close(); // close db connection
	}

	public boolean hasFollowUser(String fuid, String uid, String table) {
		return getFollowUser(fuid, uid, table) != null;
	}

	public void createProfileTable(String id) {
		// Profile image tables are named profile followed by the id. The share id goes in the
		// primary-key id column.
		String profileTable = "profile" + id;
		tableName = profileTable;
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_PROFILE_TABLE = "CREATE TABLE if not exists "
				+ profileTable + "(id TEXT PRIMARY KEY," + "imageid TEXT,"
				+ "eventId TEXT," + "profileImgURL TEXT," + "bigurl TEXT,"
				+ "details TEXT" + ")";
		db.execSQL(CREATE_PROFILE_TABLE);
		db.close();
	}

	public void insertProfileImage(ImageItem image, String id) {
		createProfileTable(id);
		// Method to add profile image
		
		String profileTable = "profile" + id;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", image.getShareid()); // id
		values.put("imageid", image.getImageid()); // imageid
		values.put("eventId", image.getEventId()); // eventId
		values.put("profileImgURL", image.getUrl()); // profileImgURL
		values.put("bigurl", image.getBigurl()); // bigurl
		values.put("details", image.getDetails()); // details
		// A share id that is already stored is rejected by the primary key, so that image keeps
		// its old values.
		db.insert(profileTable, null, values);
		db.close(); // close db connection
	}

	public ImageItem getProfileImage(String id, String imgID, String uid) {
		createProfileTable(uid);
		// Get image by ID
		String profileTable = "profile" + uid;
		SQLiteDatabase db = this.getReadableDatabase();
		// Both the share id and the image id must match for a row to come back. An image stored
		// under a different share id is not found.
		Cursor cursor = db.query(profileTable, new String[] { "id", "imageid",
				"eventId", "profileImgURL", "bigurl", "details" }, "id=? AND imageid=?",
				new String[] { id, imgID }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		if (cursor.getCount() > 0) {
			// The ImageItem constructor takes the image id first and the share id second, so
			// columns 1 and 0 are passed in that order.
			ImageItem image = new ImageItem(cursor.getString(1),
					cursor.getString(0), cursor.getString(2),
					cursor.getString(3), cursor.getString(4),
					cursor.getString(5));
			cursor.close();
			db.close(); // close db connection
			return image;
		} else {
			cursor.close();
			db.close(); // close db connection
			return null;
		}
	}

	public List<ImageItem> getAllProfileImages(String uid) {
		createProfileTable(uid);
		// Get all profile images
		String profileTable = "profile" + uid;
		List<ImageItem> imagesList = new ArrayList<ImageItem>();
		// SELECT * returns columns in CREATE order: id, imageid, eventId, profileImgURL, bigurl,
		// details. The index mapping below relies on that order.
		String selectQuery = "SELECT * FROM " + profileTable;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				ImageItem image = new ImageItem(cursor.getString(1),
						cursor.getString(0), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5));
				imagesList.add(image);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // close db connection
		return imagesList;
	}

	// Deleting images
	public void deleteProfileImage(String id, String uid) {
		createProfileTable(uid);
		// delete image
		String friendTable = "profile" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by share id alone. The image id is not checked, and there is at most one row
		// because id is the primary key.
		db.delete(friendTable, "id = ?", new String[] { id });
		db.close(); // close db connection
	}

	public void clearProfileImages(String uid) {
		createProfileTable(uid);
		// clear profile images
		String profileTable = "profile" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(profileTable, null, null);
		db.close(); // close db connection
	}

	public boolean hasProfileImage(String imgID, String id, String uid) {
		// The first two arguments are given in the reverse order from getProfileImage, so
		// hasProfileImage(img, share, uid) becomes getProfileImage(share, img, uid).
		return getProfileImage(id, imgID, uid) != null;
	}

	public void createFavTable(String id) {
		// Favourite tables, such as fav42, use the same six columns and key as the profile image
		// tables, so the same ImageItem mapping works for both.
		String favTable = "fav" + id;
		tableName = favTable;
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_FAV_TABLE = "CREATE TABLE if not exists " + favTable
				+ "(id TEXT PRIMARY KEY," + "imageid TEXT,"
				+ "eventId TEXT," + "profileImgURL TEXT," + "bigurl TEXT,"
				+ "details TEXT" + ")";
		db.execSQL(CREATE_FAV_TABLE);
		db.close();
	}

	public void insertFavImage(ImageItem image, String id) {
		createFavTable(id);
		// Method to add favourite image
		String profileTable = "fav" + id;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", image.getShareid()); // id
		values.put("imageid", image.getImageid()); // imageid
		values.put("eventId", image.getEventId()); // eventId
		values.put("profileImgURL", image.getUrl()); // profileImgURL
		values.put("bigurl", image.getBigurl()); // bigurl
		values.put("details", image.getDetails()); // details
		db.insert(profileTable, null, values);
		db.close(); // close db connection
	}

	public ImageItem getFavImage(String id, String uid) {
		createFavTable(uid);
		// Get image by ID
		String profileTable = "fav" + uid;
		SQLiteDatabase db = this.getReadableDatabase();
		// Unlike getProfileImage, this lookup matches on the share id alone.
		Cursor cursor = db.query(profileTable, new String[] { "id", "imageid",
				"eventId", "profileImgURL", "bigurl", "details" }, "id=?",
				new String[] { id }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		if (cursor.getCount() > 0) {
			ImageItem image = new ImageItem(cursor.getString(1),
					cursor.getString(0), cursor.getString(2),
					cursor.getString(3), cursor.getString(4),
					cursor.getString(5));
			cursor.close();
			db.close(); // close db connection
			return image;
		} else {
			cursor.close();
			db.close(); // close db connection
			return null;
		}
	}

	public List<ImageItem> getAllFavImages(String uid) {
		createFavTable(uid);
		// Get all favourite images
		String profileTable = "fav" + uid;
		List<ImageItem> imagesList = new ArrayList<ImageItem>();
		String selectQuery = "SELECT  * FROM " + profileTable;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				ImageItem image = new ImageItem(cursor.getString(1),
						cursor.getString(0), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5));
				imagesList.add(image);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // close db connection
		return imagesList;
	}

	// Updating List
	public int updateFavImage(ImageItem image, String uid) {
		createFavTable(uid);
		String profileFavTable = "fav" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		// All six columns are rewritten for the row whose id equals the image's share id. The
		// count of rows changed is returned, and 0 means the image was not a stored favourite.
		ContentValues values = new ContentValues();
		values.put("id", image.getShareid()); // id
		values.put("imageid", image.getImageid()); // imageid
		values.put("eventId", image.getEventId()); // eventId
		values.put("profileImgURL", image.getUrl()); // profileImgURL
		values.put("bigurl", image.getBigurl()); // bigurl
		values.put("details", image.getDetails());// details
		// updating Row
		int i = db.update(profileFavTable, values, "id = ?",
				new String[] { image.getShareid() });
		db.close(); // close db connection
		return i;
	}

	// Deleting images
	public void deleteFavImage(String id, String uid) {
		createFavTable(uid);
		// delete image
		String friendTable = "fav" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(friendTable, "id = ?", new String[] { id });
		db.close(); // close db connection
	}

	public void clearFavImages(String uid) {
		createFavTable(uid);
		// clear favourite images
		String profileTable = "fav" + uid;
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every favourite row but keeps the table.
		db.delete(profileTable, null, null);
		db.close(); // close db connection
	}

	public boolean hasFavImage(String id, String uid) {
		// True only when a favourite with this share id is stored for the user.
		return getFavImage(id, uid) != null;
	}

}

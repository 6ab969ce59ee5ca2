/*
 * Creates and opens the SQLite file that holds table "device" and offers the writes on it. Every
 * write opens the writable database, does one insert, update or delete, and closes it again in a
 * finally block, so no connection stays open between calls. deviceValues fills the columns that
 * every row shares, and each add method puts in its own extra columns. Rows are matched by _id for
 * updates and by dev_uid for deletes.
 */
package com.dorvania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local list of cameras: table "device". Screens read it with their own queries (columns below);
 * the writes go through the methods here.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	public static final String DB_NAME = "ants_device.db";
	public static final int DB_VERSION = 1;

	public static final String TABLE_DEVICE = "device";

	/**
	 * The flags are 0/1 integers. my defaults to 1, and the other flags and camera_channel default
	 * to 0, so columns left out of an insert take these values.
	 */
	private static final String CREATE_DEVICE = "CREATE TABLE device ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "dev_nickname TEXT, "
			+ "dev_uid TEXT, "
			+ "view_acc TEXT, "
			+ "view_pwd TEXT, "
			+ "camera_channel INTEGER DEFAULT 0, "
			+ "public INTEGER DEFAULT 0, "
			+ "private INTEGER DEFAULT 0, "
			+ "share INTEGER DEFAULT 0, "
			+ "location TEXT, "
			+ "alarm INTEGER DEFAULT 0, "
			+ "my INTEGER DEFAULT 1, "
			+ "share_user TEXT, "
			+ "share_msg TEXT)";

	public DatabaseManager(Context context) {
		// SQLiteOpenHelper calls onCreate or onUpgrade on the first open after the stored version
		// differs from DB_VERSION.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table, so raising DB_VERSION deletes every stored camera.
		db.execSQL("DROP TABLE IF EXISTS device");
		onCreate(db);
	}

	/**
	 * Stores an own camera (my = 1).
	 *
	 * @return the new row id, -1 on failure
	 */
	public long addMyDevice(String name, String uid, String viewAcc, String viewPwd, String location, int ch,
			boolean isPrivate, boolean isPublic, boolean isShare, boolean isAlarm) {
		// This call fills the columns shared with the other writes; the flags come after it.
		ContentValues values = deviceValues(uid, name, location, viewAcc, viewPwd, ch);
		values.put("private", isPrivate ? 1 : 0);
		values.put("public", isPublic ? 1 : 0);
		values.put("share", isShare ? 1 : 0);
		values.put("alarm", isAlarm ? 1 : 0);
		values.put("my", 1);
		return insert(values);
	}

	/**
	 * Stores a camera a friend shared (my = 0).
	 *
	 * @return the new row id, -1 on failure
	 */
	public long addShareDevice(String name, String uid, String viewAcc, String viewPwd, String location, int ch,
			String shareUser, String shareMsg) {
		ContentValues values = deviceValues(uid, name, location, viewAcc, viewPwd, ch);
		// The private, public, share and alarm columns are left out, so a shared camera gets the
		// table default 0 for each.
		values.put("share_user", shareUser);
		values.put("share_msg", shareMsg);
		values.put("my", 0);
		return insert(values);
	}

	/**
	 * Rewrites the row dbid (its my, share_user and share_msg stay).
	 */
	public void updateDeviceInfoByDBID(long dbid, String uid, String name, String location, String viewAcc,
			String viewPwd, int ch, boolean isPublic, boolean isPrivate, boolean isShare, boolean isAlarm) {
		// my, share_user and share_msg are not in values, so update leaves them as they were.
		ContentValues values = deviceValues(uid, name, location, viewAcc, viewPwd, ch);
		values.put("public", isPublic ? 1 : 0);
		values.put("private", isPrivate ? 1 : 0);
		values.put("share", isShare ? 1 : 0);
		values.put("alarm", isAlarm ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		try {
			// An unknown dbid matches no row and changes nothing, with no error.
			db.update(TABLE_DEVICE, values, "_id=?", new String[] { String.valueOf(dbid) });
		} finally {
			db.close();
		}
	}

	public void removeDeviceByUID(String uid) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Every row with this UID is deleted, so duplicates of the same camera all go.
			db.delete(TABLE_DEVICE, "dev_uid=?", new String[] { uid });
		} finally {
			db.close();
		}
	}

	public void removeAllDevice() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// A null where clause matches every row, which empties the table.
			db.delete(TABLE_DEVICE, null, null);
		} finally {
			db.close();
		}
	}

	private static ContentValues deviceValues(String uid, String name, String location, String viewAcc,
			String viewPwd, int ch) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("dev_nickname", name);
		values.put("location", location);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		values.put("camera_channel", ch);
		return values;
	}

	private long insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// SQLiteDatabase.insert reports a failure by returning -1 rather than throwing; the
			// finally block still closes the database.
			return db.insert(TABLE_DEVICE, null, values);
		} finally {
			db.close();
		}
	}
}

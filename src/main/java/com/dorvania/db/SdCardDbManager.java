/*
 * Keeps one SQLite row per recorded video file, keyed by its unique path, holding the upload
 * address, an uploaded flag, a progress value and the last error. addVideo is the entry point: it
 * returns the existing id for a path or inserts a new row. Readers fetch a row by that id. The
 * update methods each write only a few columns through the shared private update(), always matched
 * on _id. Reading and writing go through the helper's own database objects, so callers never open
 * or close the database.
 */
package com.dorvania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.bean.VideoUploadInfo;

/**
 * The recorded videos on the SD card and their upload state: table "video", one row per file.
 * The row id is the video id of VideoUploadInfo.
 */
public class SdCardDbManager extends SQLiteOpenHelper {

	public static final String DB_NAME = "ants_sdcard.db";
	public static final int DB_VERSION = 1;

	public static final String TABLE_VIDEO = "video";

	/**
	 * uploaded holds 0 or 1 (read back as "== 1"), and progress holds a percentage (a finished
	 * upload stores 100); a new row keeps both at 0 and url and error_msg at null.
	 */
	private static final String CREATE_VIDEO = "CREATE TABLE video ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "path TEXT UNIQUE NOT NULL, "
			+ "url TEXT, "
			+ "uploaded INTEGER DEFAULT 0, "
			+ "progress INTEGER DEFAULT 0, "
			+ "error_msg TEXT)";

	public SdCardDbManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_VIDEO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored upload state; rows come back empty when
		// addVideo sees their files again.
		db.execSQL("DROP TABLE IF EXISTS video");
		onCreate(db);
	}

	/**
	 * @return the id of the video file path, adding its row when there is none
	 */
	public synchronized long addVideo(String path) {
		// Synchronized so that two callers adding the same path can't both find no row and both
		// insert; the second insert would break the UNIQUE path rule.
		long id = findVideoId(path);
		if (id < 0) {
			ContentValues values = new ContentValues();
			values.put("path", path);
			SQLiteDatabase db = getWritableDatabase();
			// SQLiteDatabase.insert returns the new _id, or -1 when the insert fails.
			id = db.insert(TABLE_VIDEO, null, values);
		}
		return id;
	}

	/**
	 * @return the video with its upload state, or null when there is no such row
	 */
	public VideoUploadInfo getVideoUploadInfo(long videoId) {
		Cursor cursor = getReadableDatabase().query(TABLE_VIDEO,
				new String[] { "path", "url", "uploaded", "progress", "error_msg" }, "_id=?",
				new String[] { String.valueOf(videoId) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			VideoUploadInfo info = new VideoUploadInfo(videoId, cursor.getString(0));
			info.setUrl(cursor.getString(1));
			// Any stored value other than 1 reads as not uploaded.
			info.setUploaded(cursor.getInt(2) == 1);
			info.setProgress(cursor.getInt(3));
			info.setErrorMsg(cursor.getString(4));
			return info;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Clears the upload state of a video whose upload was stopped (progress and error; a finished
	 * upload's address stays).
	 */
	public void deleteVideoUploadInfo(long videoId) {
		ContentValues values = new ContentValues();
		values.put("progress", 0);
		values.putNull("error_msg");
		update(videoId, values);
	}

	/**
	 * Records the address of the uploaded video.
	 */
	public void updateVideoInfo(long videoId, String url, boolean uploaded) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("uploaded", uploaded ? 1 : 0);
		// A call with uploaded false rewrites only url and the flag, so progress and any error
		// text stay as they were.
		if (uploaded) {
			values.put("progress", 100);
			values.putNull("error_msg");
		}
		update(videoId, values);
	}

	public void updateVideoUploadProgress(long videoId, int progress) {
		ContentValues values = new ContentValues();
		values.put("progress", progress);
		// A progress report clears the error so the row is no longer shown as failed, while
		// updateVideoUploadErrorMsg leaves progress untouched.
		values.putNull("error_msg");
		update(videoId, values);
	}

	public void updateVideoUploadErrorMsg(long videoId, String errorMsg) {
		ContentValues values = new ContentValues();
		values.put("error_msg", errorMsg);
		update(videoId, values);
	}

	private long findVideoId(String path) {
		Cursor cursor = getReadableDatabase().query(TABLE_VIDEO, new String[] { "_id" }, "path=?",
				new String[] { path }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	private void update(long videoId, ContentValues values) {
		// An id with no row matches nothing, so the call changes nothing and raises no error.
		getWritableDatabase().update(TABLE_VIDEO, values, "_id=?", idArgs(videoId));
	}

	private static String[] idArgs(long videoId) {
		return new String[] { String.valueOf(videoId) };
	}
}

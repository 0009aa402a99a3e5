/*
 * Wraps one SQLiteOpenHelper around gcall.db. The helper creates both tables on first use, open
 * fetches the writable handle into mDb, and every query, insert and delete then goes straight
 * through that handle. Callers must call open before any other data method and close when done.
 * Rows go in as the ContentValues built by AlarmsData and FavoritesData, and reads come back as
 * raw cursors ordered by each table's key.
 */
package com.zentetro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: the alarms table (one row per call alarm, aid assigned by the database)
 * and the favorites table (one row per filled grid slot, fid = slot).
 */
public class DBManager
{
	private static final String DATABASE_NAME = "gcall.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_ALARMS = "alarms";
	private static final String TABLE_FAVORITES = "favorites";

	private final DatabaseHelper mHelper;
	/**
	 * Null until open and again after close; every data method dereferences it, so calling one
	 * while closed throws.
	 */
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT makes SQLite assign aid and never reuse the id of a deleted alarm, so
			// an aid stays unique for the life of the file.
			db.execSQL("CREATE TABLE " + TABLE_ALARMS + " ("
					+ AlarmsData.FIELD_AID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ AlarmsData.FIELD_PHONENUMBER + " TEXT, "
					+ AlarmsData.FIELD_DATE + " INTEGER, "
					+ AlarmsData.FIELD_NAME + " TEXT, "
					+ AlarmsData.FIELD_HOUR + " INTEGER, "
					+ AlarmsData.FIELD_MINUTE + " INTEGER, "
					+ AlarmsData.FIELD_SECOND + " INTEGER, "
					+ AlarmsData.FIELD_REPEAT + " INTEGER, "
					+ AlarmsData.FIELD_SOUND + " INTEGER, "
					+ AlarmsData.FIELD_AREA_NAME + " TEXT, "
					+ AlarmsData.FIELD_AREA_GMT + " TEXT)");
			// fid is a plain primary key filled in by the caller, not generated, so each grid slot
			// holds at most one favorite.
			db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
					+ FavoritesData.FIELD_FID + " INTEGER PRIMARY KEY, "
					+ FavoritesData.FIELD_DISPLAYNAME + " TEXT, "
					+ FavoritesData.FIELD_PHONENUMBER + " TEXT, "
					+ FavoritesData.FIELD_UID + " TEXT, "
					+ FavoritesData.FIELD_IDENTIFIER + " TEXT, "
					+ FavoritesData.FIELD_FIELD1 + " TEXT, "
					+ FavoritesData.FIELD_FIELD2 + " TEXT, "
					+ FavoritesData.FIELD_FIELD3 + " TEXT, "
					+ FavoritesData.FIELD_FIELD4 + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBManager(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	public DBManager open() throws SQLException {
		// getWritableDatabase creates the file and runs onCreate on its first call; it throws if
		// the database cannot be opened.
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
		mDb = null;
	}

	public boolean isOpen() {
		return mDb != null && mDb.isOpen();
	}

	public Cursor getAllAlarms() {
		return mDb.query(TABLE_ALARMS, null, null, null, null, null, AlarmsData.FIELD_AID);
	}

	public long insertAlarms(AlarmsData data) {
		return mDb.insert(TABLE_ALARMS, null, data.getContentValues());
	}

	public boolean deleteAlarms(int aid) {
		// True only when a row with that aid existed and was removed.
		return mDb.delete(TABLE_ALARMS, AlarmsData.FIELD_AID + "=?", new String[] { String.valueOf(aid) }) > 0;
	}

	public boolean deleteAllAlarms() {
		return mDb.delete(TABLE_ALARMS, null, null) > 0;
	}

	public Cursor getAllFavorites() {
		return mDb.query(TABLE_FAVORITES, null, null, null, null, null, FavoritesData.FIELD_FID);
	}

	public Cursor getFavorite(int fid) {
		// fid is the primary key, so the cursor holds zero or one row; the caller still has to
		// move to the first row and close the cursor.
		return mDb.query(TABLE_FAVORITES, null, FavoritesData.FIELD_FID + "=?",
				new String[] { String.valueOf(fid) }, null, null, null);
	}

	/** Row id of the new favorite, or -1 when the slot is taken or the insert fails. */
	public long insertFavorites(FavoritesData data) {
		return mDb.insert(TABLE_FAVORITES, null, data.getContentValues());
	}

	public boolean deleteFavorite(int fid) {
		return mDb.delete(TABLE_FAVORITES, FavoritesData.FIELD_FID + "=?", new String[] { String.valueOf(fid) }) > 0;
	}
}

package com.melvino.gmf.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store for the goods scanned so far: table goodstb(_id, c_Name, imgPath, barcode),
 * so a barcode seen before can be looked up without the server.
 */
public class SqlHelper {

	static final int VERSION = 1;

	private final DbOpenHelper helper;

	public SqlHelper(Context ctx, String dbName) {
		helper = new DbOpenHelper(ctx, dbName);
	}

	/** Inserts one row; returns its row id, or -1 on failure. */
	public long add(String table, ContentValues values) {
		try {
			return helper.getWritableDatabase().insert(table, null, values);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Runs a raw SELECT; the cursor is never null. */
	public Cursor query(String sql) {
		return helper.getReadableDatabase().rawQuery(sql, null);
	}

	static class DbOpenHelper extends SQLiteOpenHelper {

		DbOpenHelper(Context ctx, String dbName) {
			super(ctx, dbName, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS goodstb(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " c_Name TEXT, imgPath TEXT, barcode TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}
}

/*
 * Creates and upgrades a SQLite database with two tables of the same shape, each row pairing a
 * contact id with a phone id. On first creation both tables are filled with placeholder rows whose
 * ids are zero, so callers update fixed rows rather than insert new ones.
 */
package com.pelrelio.btsdc;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {
	public static final String TAG = "DbOpenHelper";
	
	public static final String DATABASE_NAME = "btsdc.db";
	public static final int DATABASE_VERSION = 1;

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate");
		db.execSQL(CreateTable.SPEED_DIAL);
		db.execSQL(CreateTable.EMERGENCY);
		// One ContentValues serves every insert. On the fresh tables the auto-increment _id gives
		// the nine speed-dial rows ids 1 to 9 and the six emergency rows ids 1 to 6.
		ContentValues cv = new ContentValues();
		cv.put("contact_id", 0);
		cv.put("phone_id", 0);
		for (int i=0; i<9; ++i)
			db.insert(Table.SPEED_DIAL, null, cv);
		for (int i=0; i<6; ++i)
			db.insert(Table.EMERGENCY, null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every stored row and rebuilds the zeroed placeholders.
		db.execSQL("DROP TABLE IF EXISTS " + Table.SPEED_DIAL);
		db.execSQL("DROP TABLE IF EXISTS " + Table.EMERGENCY);
		onCreate(db);
	}

	public class Table {
		public static final String SPEED_DIAL = "speed_dial";
		public static final String EMERGENCY = "emergency";
	}

	public class Column {
		public static final String _ID = "_id";
		public static final String CONTACT_ID = "contact_id";
		public static final String PHONE_ID = "phone_id";
	}

	private class CreateTable {
		private static final String SPEED_DIAL = "CREATE TABLE " + Table.SPEED_DIAL + " (" + Column._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Column.CONTACT_ID + " INTEGER," + Column.PHONE_ID
				+ " INTEGER);";
		private static final String EMERGENCY = "CREATE TABLE " + Table.EMERGENCY + " (" + Column._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Column.CONTACT_ID + " INTEGER," + Column.PHONE_ID
				+ " INTEGER);";
	}
}

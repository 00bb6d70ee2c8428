package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the
 * Robolectric host does not have. It keeps, in an in-memory table, the data rows that a run
 * inserts into content://com.android.contacts/contacts/N/data, and answers queries on that same
 * URI with the projection, selection and order asked for, limited to contact N. Columns: _id,
 * mimetype, display_name, data1 (number), data2 (type), data3 (label). Runs and tests register
 * it under the authority; nothing else is served.
 */
public class ContactsStandInProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " mimetype TEXT, display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
		return true;
	}

	/** The N of contacts/N/data. */
	private static String contactId(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 3 || !"contacts".equals(segments.get(0)) || !"data".equals(segments.get(2)))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return segments.get(1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String where = "contact_id=?" + (selection == null ? "" : " AND (" + selection + ")");
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[1 + extra];
		args[0] = contactId(uri);
		if (extra > 0)
			System.arraycopy(selectionArgs, 0, args, 1, extra);
		return mDb.query("data", projection, where, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("contact_id", contactId(uri));
		return ContentUris.withAppendedId(uri, mDb.insert("data", null, row));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

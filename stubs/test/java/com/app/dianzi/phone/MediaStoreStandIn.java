package com.app.dianzi.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media store (authority "media"): one table of images with _id, _data
 * and date_added, as media stores of the app's time kept them. Inserts take _data (date_added
 * defaults to now, in seconds); queries and deletes run the app's selection and arguments as
 * SQL; content://media/external/images/media/ID opens the file named by that row's _data.
 */
public class MediaStoreStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
			row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		}
		return ContentUris.withAppendedId(uri, db.insert("images", null, row));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The uri is ignored; every uri reads the one images table.
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = db.query("images", new String[] { MediaStore.MediaColumns.DATA },
				"_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			// Read-only whatever mode is asked, unlike the real provider.
			return ParcelFileDescriptor.open(new File(cursor.getString(0)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			cursor.close();
		}
	}
}

/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks. It serves the
 * images table only: on each query it indexes the image files under DCIM/<folder>/ (_id, _data,
 * mime_type, bucket_display_name, and datetaken from the file's time) and answers with the caller's
 * projection, selection, arguments and sort order. A delete of .../images/media/<id> removes the row
 * and its file, and that Uri opens the file for reading.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MediaProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, mime_type TEXT,"
				+ " bucket_display_name TEXT, datetaken INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			File[] files = folder.listFiles();
			for (File file : files == null ? new File[0] : files) {
				String type = URLConnection.guessContentTypeFromName(file.getName());
				if (type != null && type.startsWith("image/")) {
					ContentValues values = new ContentValues();
					values.put("_data", file.getAbsolutePath());
					values.put("mime_type", type);
					values.put("bucket_display_name", folder.getName());
					values.put("datetaken", file.lastModified());
					db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		File file = file(uri);
		if (file != null) {
			file.delete();
		}
		return db.delete("images", "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = file(uri);
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The file of the row that a .../images/media/<id> Uri names, or null. */
	private File file(Uri uri) {
		Cursor cursor = db.query("images", new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

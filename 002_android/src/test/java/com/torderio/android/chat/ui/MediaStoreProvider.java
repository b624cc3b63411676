/*
 * Serves an images table from an in-memory SQLite database under the media store's authority, so
 * app code can query, insert and open images as it would through a device's provider. addImage
 * writes rows through the ContentResolver, and insert notifies observers of the URI. query answers
 * both whole-table and single-item URIs and records every cursor it returns, and openFile turns an
 * item's DATA path into a read-only descriptor. onCreate must run before any other call, which
 * Robolectric's setupContentProvider takes care of.
 */
package com.torderio.android.chat.ui;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's media store in a test (register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)): the images
 * table a device's MediaStore provider answers at Images.Media.EXTERNAL_CONTENT_URI, in SQLite,
 * with projection, selection and sort order honoured, and each image's file served by openFile.
 * addImage does what the device's media scanner does for a new picture.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;
	/** The cursors query has answered, so a test can see that the app closed them. */
	private final List<Cursor> answered = new CopyOnWriteArrayList<Cursor>();

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each registration starts with an empty
		// table.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MediaStore.Images.Media.DATA + " TEXT, " + MediaStore.Images.Media.DISPLAY_NAME + " TEXT, "
				+ MediaStore.Images.Media.MIME_TYPE + " TEXT, " + MediaStore.Images.Media.DATE_ADDED + " INTEGER, "
				+ MediaStore.Images.Media.DATE_TAKEN + " INTEGER, " + MediaStore.Images.Media.ORIENTATION
				+ " INTEGER DEFAULT 0)");
		return true;
	}

	/** Adds the picture as the media scanner would, added and taken at the given time; its id. */
	public static long addImage(ContentResolver resolver, File file, long timeMillis) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		// Any name that does not end in .png is recorded as JPEG.
		values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		// DATE_ADDED is in seconds and DATE_TAKEN in milliseconds: 300000 ms stores 300 and
		// 300000.
		values.put(MediaStore.Images.Media.DATE_ADDED, timeMillis / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis);
		return ContentUris.parseId(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isItem(uri)) {
			// A URI ending in an id replaces the caller's selection and arguments with a match on
			// that id alone.
			selection = MediaStore.Images.Media._ID + "=" + ContentUris.parseId(uri);
			selectionArgs = null;
		}
		Cursor cursor = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the URI, so a notifyChange from insert reaches anyone observing this
		// cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		// Every cursor is kept, including the ones openFile makes and closes, so openCursors
		// counts only those the caller left open.
		answered.add(cursor);
		return cursor;
	}

	/** How many of the cursors query has answered are still open. */
	public int openCursors() {
		int open = 0;
		for (Cursor cursor : answered) {
			open += cursor.isClosed() ? 0 : 1;
		}
		return open;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("images", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The table does not depend on the URI argument: every row goes to images, and the
		// returned URI is the external images URI plus the new id, which addImage parses back.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			// Only an item URI whose row exists has a file; a collection URI or an unknown id is
			// reported as not found.
			if (!isItem(uri) || !cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			// The file is opened read-only whatever mode was asked for; the finally closes the
			// lookup cursor on both paths.
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return isItem(uri) ? "image/*" : "vnd.android.cursor.dir/image";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		// At least one digit and nothing else: a path ending in /media/7 is an item, while one
		// ending in /media is not.
		return last != null && last.matches("\\d+");
	}
}

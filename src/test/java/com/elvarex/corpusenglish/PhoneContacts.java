/*
 * Serves a fixed table of phone rows to whatever queries the contacts authority during a test.
 * install stores the rows in a static field and registers the provider. Every query ignores its
 * uri, projection, selection and sort order and returns all stored rows.
 */
package com.elvarex.corpusenglish;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** Plays the phone's contacts provider: rows are {name, number, type}. */
public class PhoneContacts extends ContentProvider {
	/**
	 * Shared static state that starts empty, so a query before any install returns no rows; each
	 * install replaces it.
	 */
	static Object[][] rows = {};

	/**
	 * Must run before the activity queries contacts. Called with no arguments, it registers an
	 * empty table.
	 */
	static void install(Object[]... contactRows) {
		rows = contactRows;
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@Override public boolean onCreate() { return true; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The columns are always the same whatever projection is asked. _ID is the 1-based row
		// index, the photo columns are null, and each row must hold at least name, number and
		// type.
		MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.DATA, Phone.TYPE,
				Phone.PHOTO_ID, Phone.PHOTO_THUMBNAIL_URI });
		for (int i = 0; i < rows.length; i++)
			c.addRow(new Object[] { i + 1, rows[i][0], rows[i][1], rows[i][2], null, null });
		return c;
	}

	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

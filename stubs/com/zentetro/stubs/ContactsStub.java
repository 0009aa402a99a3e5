/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Backed by SQLite, it runs the caller's own projection, selection and sort order over
 * raw contacts and their data rows: phone rows, the phone lookup by number, data rows by contact
 * and mimetype, and the inserts and deletes that ContactHelper sends through applyBatch. It counts
 * the cursors it hands out that are not closed yet.
 */
package com.zentetro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

import org.robolectric.Robolectric;

public class ContactsStub extends ContentProvider {

	private static final int PHONES = 1;
	private static final int LOOKUP = 2;
	private static final int DATA = 3;
	private static final int RAW_CONTACTS = 4;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		sMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
	}

	private SQLiteDatabase mDb;

	/** Cursors handed out and not closed yet. */
	public volatile int openCursors = 0;

	/** Registers a new, empty provider for com.android.contacts. */
	public static ContactsStub register() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		mDb.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id,"
				+ " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
		mDb.execSQL("CREATE VIEW phones AS SELECT * FROM data_view WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		mDb.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, 0 AS photo_id, _id AS data_id FROM phones");
		return true;
	}

	/** Adds a contact with one mobile number, as the phone's own contacts screen would. */
	public long addContact(String name, String number) {
		ContentValues raw = new ContentValues();
		long rawId = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
		values.put("data1", name);
		insert(ContactsContract.Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		values.put("data1", number);
		values.put("data2", Phone.TYPE_MOBILE);
		insert(ContactsContract.Data.CONTENT_URI, values);
		return rawId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sMatcher.match(uri)) {
		case PHONES:
			return counted(mDb.query("phones", projection, selection, selectionArgs, null, null, sortOrder));
		case DATA:
			return counted(mDb.query("data_view", projection, selection, selectionArgs, null, null, sortOrder));
		case LOOKUP: {
			// matches the number loosely, as the phone does (010-5550-1111 for +821055501111)
			StringBuilder where = new StringBuilder("0");
			ArrayList<String> ids = new ArrayList<String>();
			Cursor c = mDb.query("phones", new String[] { "_id", "data1" }, null, null, null, null, null);
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(uri.getLastPathSegment(), c.getString(1))) {
					where.append(" OR data_id = ?");
					ids.add(c.getString(0));
				}
			}
			c.close();
			return counted(mDb.query("phone_lookup", projection, where.toString(), ids.toArray(new String[0]), null, null, sortOrder));
		}
		default:
			return null;
		}
	}

	private Cursor counted(Cursor c) {
		openCursors++;
		return new CursorWrapper(c) {
			@Override
			public void close() {
				if (!isClosed()) openCursors--;
				super.close();
			}
		};
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS: {
			long id = mDb.insert("raw_contacts", "account_type", values);
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			// Each raw contact becomes its own contact with contact_id equal to its row ID. The
			// phone's provider instead aggregates raw contacts into contacts.
			mDb.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
			return ContentUris.withAppendedId(uri, id);
		}
		case DATA:
			return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
		default:
			return null;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only raw_contacts URIs delete anything here. The phone's provider also deletes through
		// data and contacts URIs.
		if (sMatcher.match(uri) != RAW_CONTACTS) return 0;
		Cursor c = mDb.query("raw_contacts", new String[] { "_id" }, selection, selectionArgs, null, null, null);
		int count = 0;
		while (c.moveToNext()) {
			String rawId = c.getString(0);
			mDb.delete("data", "raw_contact_id = ?", new String[] { rawId });
			count += mDb.delete("raw_contacts", "_id = ?", new String[] { rawId });
		}
		c.close();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Ignores its arguments and changes nothing. The phone's provider updates the selected
		// rows and returns their count.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the phone's provider returns each URI's MIME type.
		return null;
	}
}

/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts) and call log
 * provider (authority call_log), which Robolectric does not have. It keeps contacts on an
 * in-memory SQLite database, one contact per raw contact, and answers the URIs the app uses:
 * raw_contacts, data (also through applyBatch), data/phones, data/emails, contacts (with the
 * send_to_voicemail and starred flags, and contacts/#/photo), phone_lookup/<number> (numbers
 * compared by their digits, a shorter one of at least 7 digits matching the end of a longer one)
 * and call_log/calls.
 * Register it for both authorities with one line:
 *   Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY);
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Serves the contacts and call log URIs from one in-memory database and checks no permissions,
 * unlike the platform providers, which require the contacts and call log read and write
 * permissions.
 */
public class ContactsStandIn extends ContentProvider {

	private static final String C = ContactsContract.AUTHORITY;
	private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4, PHONES = 5, EMAILS = 6, CONTACTS = 7,
			CONTACT_ID = 8, PHOTO = 9, LOOKUP = 10, CALLS = 11, CALL_ID = 12;
	private static final UriMatcher M = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		M.addURI(C, "raw_contacts", RAW);
		M.addURI(C, "raw_contacts/#", RAW_ID);
		M.addURI(C, "data", DATA);
		M.addURI(C, "data/#", DATA_ID);
		M.addURI(C, "data/phones", PHONES);
		M.addURI(C, "data/emails", EMAILS);
		M.addURI(C, "contacts", CONTACTS);
		M.addURI(C, "contacts/#", CONTACT_ID);
		M.addURI(C, "contacts/#/photo", PHOTO);
		M.addURI(C, "phone_lookup/*", LOOKUP);
		M.addURI(CallLog.AUTHORITY, "calls", CALLS);
		M.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " send_to_voicemail INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
				+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
				+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
				+ " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, digits TEXT)",
		// display name as the real provider forms it: the name row, else given + family name, else
		// the first number or e-mail address
		"CREATE VIEW contacts AS SELECT r._id AS _id, COALESCE("
				+ "(SELECT NULLIF(TRIM(IFNULL(d.data1, IFNULL(d.data2, '') || ' ' || IFNULL(d.data3, ''))), '') FROM data d"
				+ " WHERE d.raw_contact_id = r._id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1),"
				+ " (SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype IN ('"
				+ Phone.CONTENT_ITEM_TYPE + "', '" + Email.CONTENT_ITEM_TYPE + "') ORDER BY d._id LIMIT 1)) AS display_name,"
				+ " r.send_to_voicemail AS send_to_voicemail, r.starred AS starred,"
				+ " (SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE
				+ "' LIMIT 1) AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
				+ "') AS has_phone_number FROM raw_contacts r",
		"CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name,"
				+ " c.send_to_voicemail AS send_to_voicemail, c.starred AS starred, c.photo_id AS photo_id"
				+ " FROM data d JOIN contacts c ON c._id = d.raw_contact_id",
		"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
				+ " type INTEGER, new INTEGER, is_read INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
				+ " countryiso TEXT, geocoded_location TEXT)",
	};

	// phone rows whose digits match ?1 (the looked-up number's digits)
	private static final String LOOKUP_SQL = "SELECT contact_id AS _id, contact_id, display_name, send_to_voicemail,"
			+ " starred, photo_id, data1 AS number, data2 AS type, data3 AS label FROM view_data WHERE mimetype = '"
			+ Phone.CONTENT_ITEM_TYPE + "' AND digits <> '' AND (digits = ?1"
			+ " OR (LENGTH(digits) >= 7 AND ?1 LIKE '%' || digits) OR (LENGTH(?1) >= 7 AND digits LIKE '%' || ?1))";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String s : SCHEMA)
					db.execSQL(s);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int o, int n) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String table;
		switch (match(uri)) {
			case RAW_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case RAW:
				table = "raw_contacts";
				break;
			case DATA_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case DATA:
				table = "view_data";
				break;
			case PHONES:
			case EMAILS:
				selection = and("mimetype = ?", selection);
				args = push(match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE, args);
				table = "view_data";
				break;
			case CONTACT_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case CONTACTS:
				table = "contacts";
				break;
			case PHOTO:
				selection = and("contact_id = ? AND mimetype = ?", selection);
				args = push(uri.getPathSegments().get(1), push(Photo.CONTENT_ITEM_TYPE, args));
				table = "view_data";
				break;
			case LOOKUP:
				table = "(" + LOOKUP_SQL + ")";
				args = push(digits(uri.getLastPathSegment()), args);
				break;
			case CALL_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case CALLS:
			default:
				table = "calls";
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		return qb.query(db, projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table;
		switch (match(uri)) {
			case RAW:
				table = "raw_contacts";
				break;
			case DATA:
				table = "data";
				if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
					values = new ContentValues(values);
					values.put("digits", digits(values.getAsString(Phone.NUMBER)));
				}
				break;
			case CALLS:
				table = "calls";
				break;
			default:
				throw new IllegalArgumentException("insert not supported: " + uri);
		}
		long id = db.insertOrThrow(table, "_id", values); // "_id": an empty row (a new raw contact) is allowed
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table;
		switch (match(uri)) {
			case RAW_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case RAW:
				table = "raw_contacts";
				break;
			// a contact's flags live on its raw contact
			case CONTACT_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case CONTACTS:
				table = "raw_contacts";
				selection = "_id IN (SELECT _id FROM contacts" + where(selection) + ")";
				break;
			case DATA_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case DATA:
				table = "data";
				break;
			case CALL_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case CALLS:
				table = "calls";
				break;
			default:
				throw new IllegalArgumentException("update not supported: " + uri);
		}
		int n = db.update(table, values, selection, args);
		if (n > 0 && "data".equals(table) && values.containsKey(Phone.NUMBER)) {
			// keeps the digits of phone rows in step with their number
			Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE });
			while (c.moveToNext())
				db.execSQL("UPDATE data SET digits = ? WHERE _id = ?", new Object[] { digits(c.getString(1)), c.getLong(0) });
			c.close();
		}
		if (n > 0)
			changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int n;
		int m = match(uri);
		switch (m) {
			case CONTACT_ID:
			case RAW_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case CONTACTS:
			case RAW:
				// a contact goes with its raw contact and all its data rows
				String ids = "SELECT _id FROM " + (m == RAW || m == RAW_ID ? "raw_contacts" : "contacts") + where(selection);
				db.delete("data", "raw_contact_id IN (" + ids + ")", args);
				n = db.delete("raw_contacts", "_id IN (" + ids + ")", args);
				break;
			case DATA_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case DATA:
				n = db.delete("data", selection, args);
				break;
			case CALL_ID:
				selection = and("_id = ?", selection);
				args = push(uri.getLastPathSegment(), args);
			case CALLS:
				n = db.delete("calls", selection, args);
				break;
			default:
				throw new IllegalArgumentException("delete not supported: " + uri);
		}
		if (n > 0)
			changed(uri);
		return n;
	}

	@Override
	public void shutdown() {
		helper.close();
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, whereas the platform contacts provider answers with a MIME
		// type for the URI, such as the contact directory or item type.
		return null;
	}

	private static int match(Uri uri) {
		int m = M.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("unknown uri: " + uri);
		return m;
	}

	// the real provider notifies its authority URI on every change
	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + uri.getAuthority()), null);
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	private static String and(String a, String b) {
		return b == null || b.length() == 0 ? a : a + " AND (" + b + ")";
	}

	private static String where(String selection) {
		return selection == null || selection.length() == 0 ? "" : " WHERE " + selection;
	}

	private static String[] push(String first, String[] rest) {
		int n = rest == null ? 0 : rest.length;
		String[] a = new String[n + 1];
		a[0] = first;
		for (int i = 0; i < n; i++)
			a[i + 1] = rest[i];
		return a;
	}
}

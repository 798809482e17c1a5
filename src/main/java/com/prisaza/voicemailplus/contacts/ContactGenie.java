package com.prisaza.voicemailplus.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.prisaza.voicemailplus.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caller names, photos and the send-to-voicemail (block) flag from the device contacts. An
 * instance keeps the numbers it has looked up until the contacts change; releaseObserver stops
 * watching.
 */
public final class ContactGenie {

	public static final Uri contactURI = Contacts.CONTENT_URI;

	/**
	 * Set during bulk flag changes, so the observer keeps the lookups instead of dropping them on
	 * every row.
	 */
	public static volatile boolean IgnoreChange = false;

	/**
	 * Results of the last lookup: contact id (0 = no contact), its send-to-voicemail and starred
	 * flags.
	 */
	public long LastID = 0;
	public long LastVM = 0;
	public long LastStared = 0;

	// name of a temporary call-through contact; MessageService deletes these by this prefix
	private static final String CALLPREFIX = "PF-> ";

	private final ContentResolver cr;
	private ContentObserver observer;
	private final HashMap<String, Hit> cache = new HashMap<String, Hit>();

	private static final class Hit {
		String name;
		long id;
		long vm;
		long star;
	}

	/**
	 * b is false at every caller.
	 */
	public ContactGenie(ContentResolver cr, boolean b) {
		this.cr = cr;
		observer = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				if (!IgnoreChange) {
					synchronized (cache) {
						cache.clear();
					}
				}
			}
		};
		try {
			cr.registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);
		} catch (Exception e) {
			Log.trace("CG", e);
			observer = null;
		}
	}

	public void releaseObserver() {
		if (observer != null) {
			try {
				cr.unregisterContentObserver(observer);
			} catch (Exception e) {
				Log.trace("CG", e);
			}
			observer = null;
		}
	}

	/**
	 * Display name of the contact owning number (any format), or null; sets LastID, LastVM and
	 * LastStared.
	 */
	public String contactName(String number) {
		return lookup(number).name;
	}

	/**
	 * Contact id owning number, 0 when none.
	 */
	public long newlookupid(String number) {
		return lookup(number).id;
	}

	private Hit lookup(String number) {
		Hit h = null;
		if (number != null && number.length() > 0) {
			synchronized (cache) {
				h = cache.get(number);
			}
			if (h == null) {
				Cursor c = null;
				try {
					c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
							new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.SEND_TO_VOICEMAIL,
									PhoneLookup.STARRED }, null, null, null);
					if (c != null) {
						h = new Hit();
						if (c.moveToFirst()) {
							h.id = c.getLong(0);
							h.name = c.getString(1);
							h.vm = c.getLong(2);
							h.star = c.getLong(3);
						}
						synchronized (cache) {
							cache.put(number, h);
						}
					}
				} catch (Exception e) {
					Log.trace("CG", e);
				} finally {
					if (c != null)
						c.close();
				}
			}
		}
		if (h == null)
			h = new Hit();
		LastID = h.id;
		LastVM = h.vm;
		LastStared = h.star;
		return h;
	}

	/**
	 * The contact's photo, or null.
	 */
	public Bitmap newfindContactPic(ContentResolver cr, long contactId) {
		Bitmap b = null;
		if (contactId > 0) {
			try {
				InputStream in = Contacts.openContactPhotoInputStream(cr,
						ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
				if (in != null) {
					b = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception e) {
				Log.trace("CG", e);
			}
		}
		return b;
	}

	/**
	 * E-mail addresses of the contact owning number; null when no contact has it.
	 */
	public ArrayList<ContactGenieCommon.ContactItem> contactemails(String number) {
		long id = lookup(number).id;
		if (id <= 0)
			return null;
		return destinations(Email.CONTENT_URI, Long.toString(id), false);
	}

	/**
	 * Numbers of the contact picked with ACTION_PICK on contactURI (the dialer's picker, the only
	 * caller; requestCode is its request code).
	 */
	public ArrayList<ContactGenieCommon.ContactItem> contactemail(Intent pick, int requestCode) {
		Uri u = pick.getData();
		if (u == null)
			return null;
		return destinations(Phone.CONTENT_URI, u.getLastPathSegment(), true);
	}

	// Phone and Email rows share their value, type and label columns (data1-3).
	private ArrayList<ContactGenieCommon.ContactItem> destinations(Uri uri, String contactId, boolean phones) {
		ArrayList<ContactGenieCommon.ContactItem> list = new ArrayList<ContactGenieCommon.ContactItem>();
		Cursor c = null;
		try {
			c = cr.query(uri, new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
					Data.CONTACT_ID + "=?", new String[] { contactId }, null);
			while (c != null && c.moveToNext()) {
				ContactGenieCommon.ContactItem ci = new ContactGenieCommon.ContactItem();
				ci.val = c.getString(0);
				if (phones)
					ci.type = Phone.getTypeLabel(Resources.getSystem(), c.getInt(1), c.getString(2)).toString();
				else
					ci.type = Email.getTypeLabel(Resources.getSystem(), c.getInt(1), c.getString(2)).toString();
				list.add(ci);
			}
		} catch (Exception e) {
			Log.trace("CG", e);
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	/**
	 * Adds a contact with number, name, a note and the tag as the number's label, flagged vm. A
	 * contact that already exists (id, or the one owning number) only gets its flag set.
	 */
	public void addContact(Context c, String number, String name, String note, String tag, int vm, long id) {
		if (id <= 0)
			id = newlookupid(number);
		if (id > 0)
			changecontactvm(c, Long.toString(id), vm);
		else
			insert(c, name, number, Phone.TYPE_CUSTOM, tag, note, vm);
	}

	/**
	 * Saves the call-through access number as a temporary contact named after the real
	 * destination, so the call screen shows it; deleteContact removes it when the call ends.
	 */
	public static void addCallContact(Context c, String accessNumber, String destination) {
		insert(c, CALLPREFIX + destination, accessNumber, Phone.TYPE_OTHER, null, null, 0);
	}

	private static void insert(Context c, String name, String number, int type, String label, String note, int vm) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.SEND_TO_VOICEMAIL, vm).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, type)
				.withValue(Phone.LABEL, label).build());
		if (note != null)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, note).build());
		try {
			c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.trace("CG", e);
		}
	}

	/**
	 * Deletes the contacts owning number whose name starts with namePrefix.
	 */
	public static void deleteContact(ContentResolver cr, String namePrefix, String number) {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(1);
				if (name != null && name.startsWith(namePrefix))
					ids.add(c.getLong(0));
			}
			c.close();
		}
		for (long id : ids) {
			Log.d("CG", "delete contact " + id);
			cr.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null);
		}
	}

	/**
	 * Sets the send-to-voicemail flag of contact contactId (1 = blocked, 0 = not).
	 */
	public static void changecontactvm(Context c, String contactId, int vm) {
		ContentValues v = new ContentValues();
		v.put(Contacts.SEND_TO_VOICEMAIL, vm);
		try {
			c.getContentResolver().update(Contacts.CONTENT_URI, v, Contacts._ID + "=?", new String[] { contactId });
		} catch (Exception e) {
			Log.trace("CG", e);
		}
	}

	/**
	 * Contacts with a number, one row each, sorted by name: type 1 only blocked ones, 0 only
	 * unblocked ones, -1 all. label is the contact's first number.
	 */
	public static ArrayList<ContactGenieCommon.CItem> getPhoneContacts2(Context c, int type) {
		ArrayList<ContactGenieCommon.CItem> list = new ArrayList<ContactGenieCommon.CItem>();
		String sel = null;
		String[] args = null;
		if (type >= 0) {
			sel = Phone.SEND_TO_VOICEMAIL + (type == 0 ? "=?" : "<>?");
			args = new String[] { "0" };
		}
		Cursor cur = null;
		try {
			cur = c.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SEND_TO_VOICEMAIL }, sel, args,
					Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + Phone.CONTACT_ID);
			long last = 0;
			while (cur != null && cur.moveToNext()) {
				long id = cur.getLong(0);
				if (id == last)
					continue;
				last = id;
				ContactGenieCommon.CItem ci = new ContactGenieCommon.CItem();
				ci.id = id;
				ci.val = cur.getString(1);
				ci.label = cur.getString(2);
				ci.vm = cur.getInt(3);
				list.add(ci);
			}
		} catch (Exception e) {
			Log.trace("CG", e);
		} finally {
			if (cur != null)
				cur.close();
		}
		Log.d("CG", "block list " + type + ": " + list.size());
		return list;
	}

	/**
	 * Label of a Phone.TYPE value, such as "Mobile".
	 */
	public static String contacttype(int phoneType) {
		return Phone.getTypeLabel(Resources.getSystem(), phoneType, null).toString();
	}
}

package com.prisaza.multicontact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.prisaza.voicemailplus.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Contact destinations (numbers and e-mail addresses) for the multi-recipient picker.
 */
public final class MultiContact {

	/**
	 * One destination of a contact. Serializable so the token view keeps its tokens across a
	 * restart of the screen.
	 */
	public static class Person implements Serializable {
		public String id;
		public String name;
		public String lcname;
		public String phone;
		public String email;
		public int phonetype;
		public String cmask;

		/**
		 * The destination: the e-mail address when there is one, otherwise the number.
		 */
		public String getval() {
			return email != null ? email : phone;
		}
	}

	/**
	 * Fills out with the contacts' destinations sorted by name, the entries of one contact next to
	 * each other. kinds: 1 numbers, 2 e-mail addresses (callers pass 15 for all).
	 */
	public static void getpeople(ContentResolver cr, int kinds, ArrayList<Person> out) {
		ArrayList<String> types = new ArrayList<String>();
		if ((kinds & 1) != 0)
			types.add(Phone.CONTENT_ITEM_TYPE);
		if ((kinds & 2) != 0)
			types.add(Email.CONTENT_ITEM_TYPE);
		if (types.isEmpty())
			return;
		String sel = Data.MIMETYPE + (types.size() == 1 ? "=?" : " IN (?,?)");
		Cursor cur = null;
		try {
			cur = cr.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE,
					Data.DATA1, Data.DATA2 }, sel, types.toArray(new String[0]),
					Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + Data.CONTACT_ID);
			while (cur != null && cur.moveToNext()) {
				Person p = new Person();
				p.id = cur.getString(0);
				p.name = cur.getString(1);
				if (p.name == null)
					p.name = cur.getString(3);
				p.lcname = p.name.toLowerCase();
				p.cmask = p.name;
				if (Email.CONTENT_ITEM_TYPE.equals(cur.getString(2)))
					p.email = cur.getString(3);
				else {
					p.phone = cur.getString(3);
					p.phonetype = cur.getInt(4);
				}
				out.add(p);
			}
		} catch (Exception ex) {
			Log.trace("MC", ex);
		} finally {
			if (cur != null)
				cur.close();
		}
		Log.d("MC", "contact entries: " + out.size());
	}
}

package com.prisaza.voicemailplus.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.prisaza.voicemailplus.Log;

public final class ContactMamagement {

	/**
	 * Developer "Contact upload": sends the device contacts' numbers and e-mail addresses, one
	 * "name,value" line each, through the log upload.
	 */
	public static void updateContacts(final Context c) {
		new Thread(new Runnable() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				Cursor cur = null;
				try {
					ContentResolver cr = c.getContentResolver();
					cur = cr.query(Data.CONTENT_URI, new String[] { Data.DISPLAY_NAME, Data.DATA1 },
							Data.MIMETYPE + " IN (?,?)", new String[] { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE },
							Data.DISPLAY_NAME);
					while (cur != null && cur.moveToNext())
						sb.append(cur.getString(0)).append(',').append(cur.getString(1)).append("\r\n");
				} catch (Exception e) {
					Log.trace("CM", e);
				} finally {
					if (cur != null)
						cur.close();
				}
				Log.d("CM", "contact upload " + sb.length());
				Log.submitLog("CONTACTS", sb.toString());
			}
		}, "contactupload").start();
	}
}

package com.prisaza.voicemailplus.contacts;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class EmailUtil {

	/**
	 * Opens the mail app's compose screen addressed to every recipient's val.
	 */
	public static void SendContactEmail(List<ContactGenieCommon.ContactItem> recipients, Context c) {
		String[] to = new String[recipients.size()];
		for (int i = 0; i < to.length; i++)
			to[i] = recipients.get(i).val;
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		c.startActivity(emailIntent);
	}
}

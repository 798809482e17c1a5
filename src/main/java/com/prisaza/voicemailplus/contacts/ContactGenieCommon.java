package com.prisaza.voicemailplus.contacts;

/**
 * Rows handed out by ContactGenie.
 */
public final class ContactGenieCommon {

	/**
	 * One contact of the block list: val is the name, label its number, vm its send-to-voicemail
	 * flag (0 = not blocked) and IsChecked the list selection (0/1).
	 */
	public static class CItem {
		public long id;
		public String val;
		public String label;
		public int vm;
		public int IsChecked = 0;
	}

	/**
	 * One destination of a contact: val is the number or e-mail address, type its label (may be
	 * null).
	 */
	public static class ContactItem {
		public String val;
		public String type;
	}
}

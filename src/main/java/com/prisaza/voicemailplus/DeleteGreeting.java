/*
 * Deletes a greeting on the server and reports the outcome on the app's status line. The greeting
 * type picks the endpoint and reply format: types 3 and 4 send a session-less XML request with
 * credentials in the parameters, while custom audio (6 to 8) and scheduled greetings (10 to 12)
 * send a plain-text request keyed by id.
 */
package com.prisaza.voicemailplus;

import android.os.Looper;

import com.prisaza.voicemailplus.and.R;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class DeleteGreeting {

	/**
	 * Returns true only on success; the calling thread must not already have a Looper, since
	 * Looper.prepare throws otherwise and this call is outside the try.
	 */
	public static boolean deleteGreetingThread(final String dnis,
			final String pw, final int mtype, final String id) {
		final VoicemailAppService App = AppConfig.VMPAPP;
		Log.d("DELG", "delgreet: "+mtype+"/"+id);
		Looper.prepare();
		String url = "";
		String reason = "";
		String res = "";
		Exception ex = null;

		int error = 0;
		try {
			final MiddleComm mc = new MiddleComm();
			String u = "";
			boolean xml=true;
			switch (mtype) {
			case 3:case 4:
				url = AppConfig.MFE;
				String type1 = "";
				if (3 == mtype)
					type1 = "VM";
				if (4 == mtype)
					type1 = "INBOUND";
				mc.NOSESSION = true;
				u = "action" + "," + "DELGREET" + "," + "dnis" + "," + dnis
						+ "," + "pw" + "," + pw + "," + "greeting_type" + ","
						+ type1;
				break;
			case 6:case 7:case 8:	
				xml=false;	
				url = "delete_custom_audio.php";
				u= "custom_audio_id" + "," + id;
				break;
				
			case 10:case 11:case 12:	
				xml=false;	
				url="delete_scheduled_greeting.php";
				u= "scheduled_greeting_id" + "," + id;
				
				break;
			}
			
			if (!xml) {
				final String wcresult = mc.getString(dnis, pw, url,u, null);
				Log.e("DELG", "delgreet result: " + wcresult);
				// A null reply or one containing result=FAIL counts as failure; any other text is
				// success.
				if (wcresult == null || wcresult.contains("result=FAIL")) {
					App.setStatusSafe(App.getContext().getString(
							R.string.servererror));
					return false;
				}
				return true;
			}
			
			final Document doc = mc.get(dnis, pw, url, u, null);
			if (doc == null) {
				App.setStatusSafe(App.getContext().getString(
						R.string.servererror));
				return false;
			}
			NodeList r = doc.getElementsByTagName("result");
			if (r.getLength() > 0) {
				if (r.item(0).getFirstChild() != null)
					res = r.item(0).getFirstChild().getNodeValue();
				final NamedNodeMap n = r.item(0).getAttributes();
				// When both msg and info attributes exist, an info starting with DNIS or Invalid
				// replaces the result with the localized bad-account or bad-password text.
				if (n != null && n.getNamedItem("msg") != null
						&& n.getNamedItem("info") != null) {
					if (n.getNamedItem("info").getNodeValue()
							.startsWith("DNIS"))
						res = App.getContext().getString(R.string.sync_bad_acct);
					if (n.getNamedItem("info").getNodeValue()
							.startsWith("Invalid"))
						res = App.getContext().getString(R.string.sync_bad_pw);
				}
			}
			r = doc.getElementsByTagName("reason");
			if (r.getLength() > 0 && r.item(0).getFirstChild() != null)
				reason = r.item(0).getFirstChild().getNodeValue();
		} catch (Exception e) {
			ex = e;
			error = 1;
		}
		if (error != 0) {
			res = "Unknown ERROR";
			Log.trace("DELG", ex);
		}
		// Only a result of exactly OK succeeds; anything else shows result and reason together,
		// and a failure while setting the status is ignored.
		boolean ret = false;
		try {
			if ("OK".equals(res)) {
				App.setStatusSafe(App.getContext().getString(
						R.string.del_greet_done));
				ret = true;
			} else
				App.setStatusSafe(res + " " + reason);
		} catch (Exception e1) {
		}
		return ret;
	}
}

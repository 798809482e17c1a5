/*
 * Sends an SMS, fetches an SMS thread and deletes SMS threads for a mailbox. Each method builds a
 * new MiddleComm and calls it with the mailbox number, the password and a flat array of
 * alternating parameter names and values. Each one logs whether the call came back null and
 * returns the raw result unchanged, so callers must treat null as failure.
 */
package com.prisaza.voicemailplus.sms;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;

import org.w3c.dom.Document;

public final class PFsms {
	
	public static String sendsms(String mailboxnum,String pw,String destnum, String srcnum,String domainid, String message) {
		String result = null;
		MiddleComm mc = new MiddleComm();
		
		String parms[] = new String[] {"domainid",domainid,"message",message};
		// The fourth argument packs destination and source into one comma-separated name,value
		// string: destnum 5551234 and srcnum 5559876 give "dest,5551234,source_dnis,5559876".
		result = mc.getString(mailboxnum,pw,"guisendsms.php","dest,"+destnum+",source_dnis,"+srcnum,parms);
		if (null == result)
			Log.d("SMS","ERROR sending sms");
		else
			Log.d("SMS","sms result: "+result);
		return result;

	}
	
	public static Document getsmsthread(String mailboxnum,String pw,String single, String domainid,String convid) {
		Document result = null;
		MiddleComm mc = new MiddleComm();
		Log.e("PFSMS",mailboxnum+"/"+single+"/"+domainid+"/"+convid);
		// A null convid is sent as an empty string, so the parameter array never holds a null
		// value.
		String parms[] = new String[] {"domainid",domainid,"singleMsg",single,"convid",(convid!=null)?convid:""};
		result = mc.get(mailboxnum,pw,"get_sms_thread.php",null,parms);
		if (null == result)
			Log.d("SMS","ERROR getting sms");
		else
			Log.d("SMS","sms result: "+result);
		return result;

	}
	public static Document deletesmsthread(String mailboxnum,String pw,String domainid) {
		Document result = null;
		MiddleComm mc = new MiddleComm();
		// Only this method sets NOSESSION, and it does so on its own instance before making the
		// request.
		mc.NOSESSION = true;
		String parms[] = new String[] {"action","DELETE_SMS_THREAD","mdnis",mailboxnum,"domainid",domainid};
	
		result = mc.get(mailboxnum,pw,AppConfig.MFE,null,parms);
		if (null == result)
			Log.d("SMS","ERROR deleting sms");
		else
			Log.d("SMS","sms result: "+result);
		return result;

	}
}

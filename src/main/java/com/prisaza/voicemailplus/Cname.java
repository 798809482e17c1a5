/*
 * Looks up caller-name data for one number: getCname opens a MiddleComm session for the account
 * owning actphone, posts the number as JSON to the cnam_frontend endpoint and returns the raw
 * reply, and parseReturn turns such a reply into a CNAME_ENTRY.
 */
package com.prisaza.voicemailplus;

import android.os.Looper;

import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cname {
	
	/**
	 * Returns null when no session can be made, an empty string on any exception, and otherwise
	 * the reply text, which may itself be null.
	 */
	public static String getCname(String num, String actphone, int flags, boolean forcenewsession) {
		if(Looper.myLooper() == null) {
			Looper.prepare();
		}
		String retStr = "";
		try {
			AccountEntry ace = FileVMStore.findaccount(actphone, "");
			
			MiddleComm mc = new MiddleComm();
			mc.FORCENEWSESSION = forcenewsession;
			AccountEntry AE = mc.createSession(ace.accountnumber, ace.password);
			if ( AE == null || AE.SessionID == null) {
				retStr = null;
			}
			else {
				JSONObject data = new JSONObject();
				data.put("sessionid", AE.SessionID);
				JSONArray nums = new JSONArray();
				nums.put(num);
				data.put("nums", nums);
				if(flags != 0) data.put("requestflags", flags);
				retStr = mc.simpleStringRequest("POST", AppConfig.URL+"/php/cnam_frontend.php", null, data.toString());
				if(retStr == null) {
					Log.d("CNAM", "ERROR null");
				} 
				else Log.e("CNAM", "resp: "+retStr);
			}
		} catch (Exception e) {
			Log.trace("CNAM", e);
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * Never throws: on a parse error it returns the entry as filled so far, with success and valid
	 * false unless already set.
	 */
	public static CNAME_ENTRY parseReturn(String resp) {
		CNAME_ENTRY c = new CNAME_ENTRY();
		try {
			JSONObject result = new JSONObject(resp);
			if(result.has("status")) {
				// A server ERROR marks the entry valid but unsuccessful, and badsess is set when
				// the message, ignoring case, is cannot determine dnis.
				if("ERROR".equals(result.getString("status"))) {
					String msg = result.getString("message");
					if("cannot determine dnis".equals(msg.toLowerCase())) c.badsess = true;
					c.valid = true;
					c.success = false;
				} else {
					JSONObject nums = result.getJSONObject("results");
					Iterator<String> iter = nums.keys();
					// Each key is one queried number; with several keys, later numbers overwrite
					// the fields of earlier ones.
					while (iter.hasNext()) {
						c.ani = iter.next();
						c.success = false;
						JSONObject num = nums.getJSONObject(c.ani);
						// A non-NANP number is finished here with valid false and success true, so
						// the status and VIP blocks below are skipped.
						if(num.has("nanp_number")) {
							c.valid = num.getBoolean("nanp_number");
							if(c.valid) {
								c.location = num.getString("lec_cnam");
								if(num.has("zip")) c.zip = num.getString("zip");
							} else c.success = true; //nothing more to do here
						}
						if(c.valid && num.has("status")) {
							String status = num.getString("status");
							if("OK".equals(status)) {
								if(num.has("results")) {
									JSONObject r = num.getJSONObject("results");
									if(r.has("name")) {
										c.text = r.getString("name");
									}
									if(r.has("record_age")) {
										c.age = r.getString("record_age");
									}
									c.success = true;	
								}
							} else { 
								if(num.has("statusMsg")) {
									String msg = num.getString("statusMsg");
									// A not found status still counts as success, leaving the name
									// text empty.
									if("not found".equals(msg.toLowerCase())) c.success = true;
								}
							}
						}
						if(c.valid && num.has("vip_handling") && num.has("vip_handling")) {
							JSONObject v = num.getJSONObject("vip_handling");
							if(v.has("vipType")) c.vtype = v.getString("vipType");
							// A non-numeric vipPkg throws here and ends parsing through the outer
							// catch.
							if(v.has("vipPkg")) c.vpkg = Integer.valueOf(v.getString("vipPkg"));
							if(v.has("vipPkgDesc")) c.vpkgdesc = v.getString("vipPkgDesc");
						}
					}
				}
			}
		} catch (Exception e) {
			Log.trace("CNAM", e);
		}
		return c;
	}
	
	public static class CNAME_ENTRY {
		public String ani;
		public String text = "";
		public String age = "";
		public boolean success;
		public boolean valid;
		public String vip = "";
		public String location = "";
		public String zip = "";
		public String vtype = "";
		public int vpkg;
		public String vpkgdesc = "";
		public boolean badsess;
	}
	
}

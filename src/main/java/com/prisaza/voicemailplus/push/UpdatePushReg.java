package com.prisaza.voicemailplus.push;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;

public final class UpdatePushReg
{
	public String Result="";
	
	public boolean regrequest(final String Dnis, final CharSequence Pw, final String MNumber, 
			final String devid, final String regid, final String pack) {
		try {
			Result="";
			String Phone="";
			// An empty mobile number falls back to Dnis. A null MNumber throws and ends in the
			// outer catch, which returns false.
			if (MNumber.length()==0) {
				Log.d("PUSHR","Phone leh=0, using dnis");
				Phone=Dnis; // Use Dnis when the phone number isn't available
			} else {
				Phone=MNumber;
			}
			
			String dev=devid;
			
			if (dev == null) dev=AppConfig.Uuid.toString();
			if (Dnis.length() == 0 || Pw.length() == 0) {
				Log.d("PUSHR","bad value");
		    	return false; // Fail
			}
			
			int tries=0;
			String u=null;
			String val;

			// The request is a flat comma-separated list of key,value pairs, so a value that
			// contains a comma would shift the fields after it.
			u = "devid," + dev + ",pw," + Pw + ",dnis,"+ Dnis + ",mn," + Phone + ",regid,"+ regid +",pack," + pack + 
                    ",projectid,YOUR_SENDER_ID,version,"+ AppConfig.FVMP_VERSION;
			
			val=null;
			// At most 3 attempts are made, with a 5 s pause before each retry. A null reply or an
			// exception counts as a failed try.
			do {
				if (tries >= 3) {
					return false; // Quit trying, failed
				}
				MiddleComm mc = new MiddleComm();
				mc.NOSESSION=true;		// Don't call session init during this class
				tries++;
				Log.d("PUSHR", "Reg try #" + tries);
				if (tries > 1)
				  try { Thread.sleep(5000); } catch(Exception e2) {}
				try {
				    val = mc.getString(null, null, "android_reg.php", u.toString(),null);
				}catch(Exception e) {
					Log.trace("PUSHR", e);
					val = null; // Drop through and try again
				}
			} while (val == null);
			// Result keeps the raw reply, so callers can see why a reply other than OK failed.
			Result=val;
			Log.d("PUSHR", "reg res: " + val);

			// val should be just "OK" - we only care if "OK" or not
			return "OK".equals(val);

		} catch (Exception e) {
			Log.trace("PUSHR",e);
		}
		return false;
	}		
}

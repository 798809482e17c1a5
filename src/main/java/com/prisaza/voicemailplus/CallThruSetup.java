/*
 * Asks the server to set up a call-through conversation or to place a web call, sending parameters
 * through MiddleComm as one comma-separated name,value list. CallThru also publishes the returned
 * conversation number and id in the static ConvDnis and ConvID, which every attempt clears first.
 */
package com.prisaza.voicemailplus;

import java.net.URLDecoder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CallThruSetup {
	public static String ConvDnis = "";
	public static String ConvID = "";

	/**
	 * Returns 1 only when a parsed reply has result PASS, else -1; an exception retries for up to
	 * three attempts, and a null document ends with -1.
	 */
	public static int CallThru(final String dnis, final String pw,
			final String device, final String dest, final Boolean infoOnly) {
		if (dest == null || 0 == dest.length())
			return -1;
		// A leading +1 is dropped, so +15551234567 is sent as 5551234567.
		String u = "pw" + "," + pw + "," + "dnis" + "," + dnis + "," + "device"
				+ "," + device + "," + "dest" + "," + (dest.startsWith("+1") ? dest.substring(2) : dest)
				+ "," + "iso" + "," + getCountry(0);
		if (infoOnly)
			u += ","+"getconv" + "," + "EXISTING";

		int i = 0;

		int retVal = -1;
		while (3 > i) {
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION = true;
			i++;
			Log.d("CT", "val try " + i);
			ConvDnis = "";
			ConvID = "";
			try {
				Document doc = mc.get(null, null, "convcallback.php", u, null);
				if (doc != null) {
					NodeList r = doc.getElementsByTagName("conv_info");
					NodeList r1 = r.item(0).getChildNodes();
					int l2 = r1.getLength();
					if (l2 > 0) {
						for (int i2 = 0; i2 < l2; i2++) {
							Node dn = r1.item(i2);
							String nv = null;
							try {
								nv = URLDecoder.decode(dn.getFirstChild()
										.getNodeValue(), "UTF-8");
							} catch (Exception e) {
								continue;
							}
							if (nv.length() == 0)
								continue;
							String nn = dn.getNodeName();
							if ("result".equals(nn) && "PASS".equals(nv))
								retVal = 1;
								// Ten digits get +1; otherwise a leading 011 is dropped and +
								// added, so 011442071234567 becomes +442071234567.
								if ("conv_dnis".equals(nn)) {
									if (10 == nv.length())
										nv = "+1" + nv;
									else {
										if (nv.startsWith("011"))
											nv = nv.substring(3);
										nv = "+" + nv;
									}
									ConvDnis = nv;
								}
								if ("conv_id".equals(nn))
									ConvID = nv;
						}
					}
					// Moving i past the limit ends the loop after the first parsed reply.
					i = 5;
					continue;
				}
				i++;
				if (3 <= i)
					return -1;
			} catch (Exception ex) {
				Log.trace("CT", ex);
				continue;
			}
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			return -1;
		}
		return retVal;
	}

	/**
	 * Returns 99 when the webcall.php reply contains accepted and -1 otherwise; only an exception
	 * leads to another of up to three attempts.
	 */
	public static int MakeCall(final String dnis, final String pw,
			final String device, final CharSequence dest) {
		if (dest == null || 0 == dest.length())
			return -1;
		String u = "cur_loc" + "," + device + "," + "dest" + "," + dest;
		int i = 0;

		while (3 > i) {
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION = false;
			i++;
			Log.d("CT", "val try " + i);
			ConvDnis = "";
			ConvID = "";
			try {
				final String wcresult = mc.getString(dnis, pw, "webcall.php",u, null);
				Log.d("CT", "wcresult: " + wcresult);
				if (wcresult != null)
					return wcresult.contains("accepted") ? 99 : -1;
			} catch (Exception ex) {
				Log.trace("CT", ex);
				continue;
			}
			i++;
			if (3 > i)
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			return -1;
		}
		return -1;
	}

	/**
	 * 0 means use AppConfig.DIALCOUNTRY; if that is also 0 the NETISO value is returned, and codes
	 * other than 1 to 4 give an empty string.
	 */
	public static String getCountry(final int country) {
		int c = country;
		if (country == 0)
			c = AppConfig.DIALCOUNTRY;
		if(c == 0) return AppConfig.NETISO;
		switch (c) {
		case 1:
			return "us";
		case 2:
			return "ca";
		case 3:
			return "uk";
		case 4:
			return "fr";
		}
		return  "";
	}
}

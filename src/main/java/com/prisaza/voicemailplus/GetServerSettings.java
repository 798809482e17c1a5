/*
 * Reads or writes named server parameters for a number and password by posting to parmSetter.php,
 * then parses the XML reply into alternating number and value entries. A null reply is retried, up
 * to three tries, with a two-second pause between them. A FAIL result stores resdesc and rescode
 * in the instance fields and returns null.
 */
package com.prisaza.voicemailplus;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetServerSettings {
	public String resdesc = "";
	public String rescode = "";
	/**
	 * list holds comma-separated parameter names. When set is true, setvals supplies one value per
	 * name, in the same order. Returns null when the number or password is empty.
	 */
	public String[] getSettings(String list, String numb, String pw, boolean set, String[] setvals) {
		String[] retval = null;
		if ( numb.length() != 0 && pw.length() != 0 ) {
			String res = "";
			int tries = 0;
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION = true;
			while (true) {
				try {
					String path = "parmSetter.php";
					String parms;
					if ( set == true ) {
						parms = "action,set";
					}
					else {
						parms = "action,get";						
					}
					// The password is URL-encoded as UTF-8; the number is appended unchanged.
					parms += ",resultFmt,XML,verbose,Y,dnis," + numb + ",pw," + URLEncoder.encode(pw, "UTF-8") ;
					tries++;
					Log.d("GETSRV", "val try " + tries);
					String[] vals = list.split(",");
					int numParms = vals.length;
					int n = numParms;
					if ( set ) {
						n = n<<1;
					}
					// Each name fills two slots, or four when setting with values; slots that are
					// never filled stay null.
					String[] packed = new String[numParms*n*2];
					if ( numParms > 0 ) {
						int p=0;
						for (int i = 0; i < numParms; i++) {
							Log.d("GETSRV", vals[i]);
							packed[p++] = "parmList[]";
							packed[p++] = vals[i];
							if ( set && setvals != null ) {
								packed[p++] = "parmVals[]";
								packed[p++] = setvals[i];
								Log.d("GETSRV", setvals[i]);
							}
						}
					}
					// Two slots per parm element. For example, names "a,b" give length 4, filled
					// as number, value, number, value.
					retval = new String[numParms << 1];
					Document doc = null;
					try {
						doc = mc.get(numb, pw, path, parms, packed);
					} catch ( Exception ee ) {
						Log.trace("GETSRV", ee);
					}
					// A null reply is retried after a pause while tries remain; otherwise the
					// call ends with null.
					if ( doc == null ) {
						// tries counts attempts, so at most three requests are made: two null
						// replies each cause a pause and a retry, and a third ends the call.
						if ( 3 > tries ) {
							try {
								Thread.sleep(2000L);
							} catch ( Exception e4 ) {
								
							}
							retval = null;
							continue;
						}
						retval = null;
						break;
					}
					if ( doc != null ) {
						NodeList r = doc.getElementsByTagName("result");
						if ( r.getLength() > 0 ) {
							if ( r.item(0).getFirstChild() != null ) {
								res = r.item(0).getFirstChild().getNodeValue();
								if ( "FAIL".equals(res) ) {
									r = doc.getElementsByTagName("resdesc");
									if ( r.getLength() > 0 ) {
										if ( r.item(0).getFirstChild() != null ) {
											resdesc = r.item(0).getFirstChild().getNodeValue();
										}
									}
									r = doc.getElementsByTagName("rescode");
									if ( r.getLength() > 0 ) {
										if ( r.item(0).getFirstChild() != null ) {
											rescode = r.item(0).getFirstChild().getNodeValue();
										}
									}
									retval = null;
									break;
									
								}
							}
						} else {
							// A reply with no result element ends the call with null.
							retval = null;
							break;							
						}
						NodeList parmlist = doc.getElementsByTagName("parm_list");
						int i = 0;
						// If the reply has no parm_list element, item(0) is null. The
						// NullPointerException is caught below, and the call returns null.
						NodeList parmNode = parmlist.item(0).getChildNodes();
						for (int x = 0; x < parmNode.getLength(); x++) {
							Node parm;
							if ( "parm".equals(parmNode.item(x).getNodeName())) {
								NodeList parmItem = parmNode.item(x).getChildNodes();
								int nodes = parmItem.getLength();
								String parmnum = "";
								String parmres = "";
								String parmval = "";
								for (int y = 0; y < nodes; y++) {
									parm = parmItem.item(y);
									if ( parm.hasChildNodes()  ) {
										String value;
										try {
											value = URLDecoder.decode(parm.getFirstChild().getNodeValue(), "UTF-8");
										} catch ( Exception e ) {
											// A value that fails URL decoding is skipped, leaving
											// that field at its empty default.
											continue;
										}
										String name = parm.getNodeName();
										if ( "parm_num".equals(name)) {
											parmnum = value;
										}
										else if ( "parm_val".equals(name)) {
											parmval = value;
										}
										else if ( "parm_result".equals(name)) {
											parmres = value;
										}
									}
									
								}
								// A parm whose parm_result is not OK fills its two slots with
								// "FAIL" and "".
								if ( "OK".equals(parmres) ) {
									retval[i] = parmnum;
									retval[i+1] = parmval;
								} else {
									retval[i] = "FAIL";
									retval[i+1] = "";
								}
								i += 2;
							}					
						}
					}
				} catch ( Exception e1 ) {
					Log.trace("GETSRV", e1);
					retval = null;
					break;
					
				}
				break;
			}
			// The array is kept only when the overall result is PASS. "OK" or a result element
			// with no text also yields null.
			if ( !"PASS".equals(res)) {
				retval = null;
			}
		}
			
		return retval;
		
	}
	
}

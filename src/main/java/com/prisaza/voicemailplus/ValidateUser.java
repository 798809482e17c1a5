/*
 * Checks a number and password through the server's checkpw2.php request and copies the fields of
 * the reply's dnis_info element into public members. validaterequest returns 1 when the result
 * element reads PASS, 0 for any other result, and -1 when no result element is parsed or no reply
 * arrives. It can also ask the server to send a test push to the device's number. Each call resets
 * Cos and Cosname first, while the other fields keep values from earlier calls unless the new
 * reply sets them.
 */
package com.prisaza.voicemailplus;

import java.net.URLDecoder;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ValidateUser 
{
	public String vttfp;
	public String vttdesc;
	public String vttdate;
	public String vttmrc;
	public int ErrCode;
	public String PushErr;
	public String Cosname="";
	public String Cos="";
	public String ActType="";
	String Info="";
	public String ErrMsg="";
	String ErrInfo="";
	
	public int validaterequest( String dnis, String pw, boolean sendtestpush )
	{
		NodeList r1;
		NodeList r;
		Document doc;
		String tel = MessageService.DevicePhoneNumber;
		// Falls back to the dnis when the device number is unknown, so the test push goes to the
		// number being checked.
		if(tel==null||tel.length()==0) tel=dnis;
		// Parameters form a comma-separated name,value list, e.g. dnis,N becomes
		// dnis,N,send_vmplus_test,Y,phone_number,T when a test push is requested.
		String u = "dnis,"+dnis;
		if(sendtestpush) u += ",send_vmplus_test,Y,phone_number,"+tel;
		Cos="";
		Cosname="";
		String result;
		String[] parms = { "pw",pw};

		int tries = 0;
		Node dn;
		int pass=-1;
		while (3 > tries) 
		{
			tries++;
			Log.d("VAL", "val try " + tries);
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION=true;
			try {
				doc = mc.get(null, null, "checkpw2.php", u, parms);
				// A null reply adds a second increment, so two null replies end the call with -1
				// after one 2 s wait; an exception counts as one try and retries without waiting,
				// up to three requests.
				if (doc == null) 
				{
					tries++;
					if (3 > tries) 
					{
						try {
							Thread.sleep(2000L);
							continue;
						} 
						catch (Exception ignored) {
							continue;
						}
					}
					return -1;
				}
				r = doc.getElementsByTagName("dnis_info");
				// Only the first dnis_info element is read; if none exists, item(0) is null and
				// the resulting exception reaches the catch below, which retries.
				r1 = r.item(0).getChildNodes();
				if (r1.getLength() > 0) 
				{
					for (int i = 0; i < r1.getLength(); i++) 
					{
						dn = r1.item(i);
						try {
							// A child with no text throws here; only an error element with a msg
							// attribute takes its text from that attribute, and every other such
							// child is skipped.
							result = URLDecoder.decode(dn.getFirstChild().getNodeValue(), "UTF-8");
						}
						catch (Exception e) 
						{
							if (dn.hasAttributes()) 
							{
								if ("error".equals(dn.getNodeName()))
								{
									NamedNodeMap attributes = dn.getAttributes();
									try 
									{
										Node namedItem = attributes.getNamedItem("msg");
										result = URLDecoder.decode(namedItem.getNodeValue(), "UTF-8");
									} catch (Exception e1) 
									{
										continue;
									}
								} 
								else 
								{
									continue;
								}
							}
							else
							{
								continue;
							}
						}
						if (result.length() == 0) continue;
						String name = dn.getNodeName();
						if ("result".equals(name) && result != null) 
						{
							if ("PASS".equals(result)) 
								pass = 1;
							else 
								pass = 0;
							Info=result;
						}	
						if ("error".equals(name) && result != null) ErrMsg = result;
						// A non-numeric errcode throws NumberFormatException, which abandons this
						// reply and repeats the request.
						if ("errcode".equals(name) && result != null) ErrCode = Integer.valueOf(result);
						if ("errinfo".equals(name) && result != null) ErrInfo = result;
						if ("cosname".equals(name)) Cosname = result;
						if ("cos".equals(name)) Cos = result;
						if ("pusherr".equals(name)) PushErr = result;
						if ("acttype".equals(name)) ActType = result;
						// The package details come from the first feature_package element anywhere
						// in the document, not from the vttPackages node itself, and only its
						// element children with non-empty text are read.
						if ("vttPackages".equals(name)) 
						{
							r = doc.getElementsByTagName("feature_package");
							if (r == null) continue;
							if (r.getLength() == 0) continue;
							NodeList fp = r.item(0).getChildNodes();
							if (fp.getLength() > 0) 
							{
								Node fpn;
								for(int v=0;v<fp.getLength();v++)
								{
									fpn = fp.item(v);
									if (Node.ELEMENT_NODE != fpn.getNodeType()) continue;
									try {
										result = URLDecoder.decode(fpn.getFirstChild().getNodeValue(), "UTF-8");
									} catch (Exception e) 
									{
										continue;
									}
									if (result.length() == 0) continue;
									name = fpn.getNodeName();
									if ("feature_pkg".equals(name)) vttfp = result;
									if ("description".equals(name)) vttdesc = result;
									if ("mrc".equals(name)) vttmrc = result;
									if ("date_added".equals(name)) vttdate = result;
								}
							}
						}
					}
				}
				// Any reply parsed without an exception ends the retries, even one that had no
				// result element.
				break;
			} catch (Exception e) 
			{
				Log.trace("VAL", e);
			}
		}
		return pass;
	}
}

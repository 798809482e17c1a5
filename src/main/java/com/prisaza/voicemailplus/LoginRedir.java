/*
 * Asks the server for a redirect login URL for a dialled number and password, retrying up to three
 * times, and keeps any error message and code that the reply carries.
 */
package com.prisaza.voicemailplus;

import java.net.URLDecoder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LoginRedir
{
	public int ErrCode;
	String ErrInfo = "";
	
	/**
	 * Chooses the host and path from AppConfig.DebugLoc, but uses AppConfig.URL as the host
	 * whenever AppConfig.Server is non-empty. Any document reply ends the loop, even one without
	 * redirUrl, in which case null is returned. A null reply is retried after two seconds and
	 * returns null on the third try.
	 */
	public String getredirurl(String dnis, String pw, String target)
	{
		String TAG = "VAL";
		String data = null;
		int vcount = 0;
	    final String u = "action,redirlogin,pw," + pw + ",dnis," + dnis + ",target," + target;
	    
	    while(3 > vcount)
	    {
	    	vcount++;
			Log.d(TAG, "val try " + vcount);
			final MiddleComm mc = new MiddleComm();
    		mc.NOSESSION = true;
    		mc.NOPHP = true;
    		String path = null;
    		switch(AppConfig.DebugLoc)
    		{
    			case 0:
    				path = "/socontroller.php";
					mc.OVERRIDEHOST = "members.service.example";
    				break;
    			case 1:
    				path = "/ESPpreAlpha/pfgui/socontroller.php";
					mc.OVERRIDEHOST = "staging.service.example";
    				break;
    			case 2:
    				path = "/ESPpreAlpha/pfgui/socontroller.php";
					mc.OVERRIDEHOST = "staging.service.example";
    				break;
    		}
    		if (!AppConfig.Server.isEmpty())
    			mc.OVERRIDEHOST = AppConfig.URL;

			try
			{
				Document doc = mc.get(null, null, path, u, null);
				if(null != doc)
				{
					// A missing redirlogin element, or an errorCode that is not an integer, throws
					// into the catch below and triggers a retry without the sleep.
					NodeList r = doc.getElementsByTagName("redirlogin").item(0).getChildNodes();
					if(0 < r.getLength())
					{
						for(int i = 0; i < r.getLength(); i++)
						{
							Node e = r.item(i);
							String value = null;
							try
							{
								// Each child's text is URL-decoded; children that fail to decode
								// or decode to empty are skipped.
								value = URLDecoder.decode(e.getFirstChild().getNodeValue(), "UTF-8");
							}
							catch(Exception ex)
							{
								continue;
							}
							
							if(null == value || 0 == value.length())
								continue;
							
					    	String name = e.getNodeName();
					    	if("redirUrl".equals(name))
							{
					    		data = value;
							}
					    	
					    	if("errorMessage".equals(name))
							{
					    		ErrInfo = value;
							}
					    	
					    	if("errorCode".equals(name))
							{
					    		ErrCode = Integer.valueOf(value);
							}
						}
					}
					 
					// Setting 5 ends the while loop at once, returning whatever redirUrl was
					// found.
					vcount = 5;
					continue;
				}
				else
				{
					if(3 <= vcount)
						return(null);
				}
			}
			catch(Exception e)
			{
				Log.trace(TAG, e);
				continue;
			}
			
			try
			{
				Thread.sleep(2 * 1000);
			}
			catch(Exception e){}
		}	  

		return(data);	
	}

}

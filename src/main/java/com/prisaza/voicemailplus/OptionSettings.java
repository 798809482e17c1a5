/*
 * Asks the server through MiddleComm for a number's ad settings and returns an OptionsResponse
 * whose one flag is set from the reply's first enabled element, or null when the number is empty
 * or no reply arrives.
 */
package com.prisaza.voicemailplus;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class OptionSettings 
{
	public static OptionsResponse getopt(String dnis)
	{
		if (dnis.length() == 0) return null;
		OptionsResponse or=new OptionsResponse();
		int tries = 0;
		String p="action,GET_AD_SETTINGS,dnis_list,"+dnis;
		Document doc=null;
		// A null document is retried until three requests have been made;
		// tries=5 stops the loop after a good reply.
		while (3 > tries) 
		{
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION=true;
			tries++;
			// From the second request on, a 500 ms pause is added to the 1 s wait taken after a
			// null reply, so retries start about 1.5 s apart.
			if (1 < tries) 
			{
				try {
					Thread.sleep(500L);
				} catch (Exception ignored) {
				}
			}
			try {
				doc = mc.get(null, null, AppConfig.MFE, p, null);
			} 
			catch (Exception e) 
			{
				Log.trace("GO", e);
			}
			if (doc == null) 
			{
				if (3 > tries) 
				{
					try {
						Thread.sleep(1000L);
						continue;
					} catch (Exception ignored) {
						continue;
					}
				}
				else 
				{
					Log.e("GO", "too many tries");
					return null;
				}
			}
			tries=5;
			NodeList r1 = doc.getElementsByTagName("enabled");
			if (null!=r1 && r1.item(0)!=null) 
			{
				NodeList eNode=r1.item(0).getChildNodes();
				String e=eNode.item(0).getNodeValue();
				if("false".equals(e)) or.enabled=true;
			}
		}
		return or;
	}
	
	public static final class OptionsResponse
	{
		public boolean enabled;
	}
}

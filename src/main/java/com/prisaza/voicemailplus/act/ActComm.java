/*
 * Sends a form-encoded POST through MiddleComm and returns the response text, or "" on any
 * exception.
 */
package com.prisaza.voicemailplus.act;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;

import java.net.URLEncoder;

public class ActComm {
	public static String actPostRequest(final String dnis,final String password,final String url,final String param,String accessToken)
	{
		Log.d("ACTCM", url);
		String retval="";
		try{
			// A null or empty token is left out of the body entirely.
			if(null!=accessToken && accessToken.length()>0) {
				accessToken = "&access_token="+accessToken;
			} else
				accessToken="";
			String p = "dnis="+dnis+"&pw="+URLEncoder.encode(password, "UTF-8")+accessToken+"&output_format=JSON&"+param;
			// log only the request parameters, never the password or access token
			Log.d("ACTCM", param);
			MiddleComm com = new MiddleComm();
			// When a server is configured, everything before the first '/' in url is replaced:
			// "host/api/x" becomes AppConfig.URL + "/api/x".
			retval = com.httpRequest("POST", AppConfig.Protocol+"://"+(AppConfig.Server.isEmpty() ? url : AppConfig.URL+url.substring(url.indexOf('/'))),p);
			Log.e("ACTCM", retval.length()+47+retval);
		}catch(Exception ex){
			Log.trace("ACTCM", ex);
			retval="";
		}
		return retval;
	}

}

/*
 * Requests a password reset on a background thread. It tries the first number, then the second
 * number if one is given, then the email if it is non-empty. It stops at the first reply
 * containing "result=OK" and shows a success or failure status string in the app.
 */
package com.prisaza.voicemailplus;

import com.prisaza.voicemailplus.and.R;

public final class Forgotpw {
	public static void forgotpw( final String number, final String number2, final String email) {
		Thread forgotpwThd = new Thread(new Runnable() {
			public void run() {
				MiddleComm mc = new MiddleComm();
				mc.NOSESSION = true;
				// The parameters are sent as one comma-separated name,value string.
				String result = mc.getString(null, null,"forgot_pw.php","dnis" + "," + number, null);
				if ( result != null && result.contains("result=OK") ) {
					localtoast(R.string.goodpwrequest);
				}
				else {
					// When number2 is null, result still holds the first reply, which already
					// failed the check, so control moves on to the email step.
					if ( number2 != null ) { 
						result = mc.getString(null, null,"forgot_pw.php","dnis" + "," + number2, null);
					}
					if ( result != null && result.contains("result=OK") ) {
						localtoast(R.string.goodpwrequest);
					}
					else {
						if ( email != null && email.length() > 0 ) {
							result = mc.getString(null, null,"forgot_pw.php","email" + "," + email, null);
						}
						if ( result != null && result.contains("result=OK") ) {
							localtoast(R.string.goodpwrequest);
						}
						else {
							localtoast(R.string.badpwrequest);
						}
					}
				}
			}
		});
		forgotpwThd.start();
	}
	
	
	/**
	 * Does nothing when no app instance is set, and swallows any exception from the status update.
	 */
	static void localtoast(int msg) {
		try {
		if ( AppConfig.VMPAPP != null ) {
			AppConfig.VMPAPP.setStatusSafe(AppConfig.VMPAPP.getContext().getString(msg));				
		}
		} catch ( Exception e ) {
			
		}
	}
}

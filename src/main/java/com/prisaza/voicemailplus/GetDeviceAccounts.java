/*
 * Returns the names of the device's "com.google" accounts. When multi is true all names are joined
 * with commas; otherwise only the first is returned. It returns an empty string when there are
 * none or on error.
 */
package com.prisaza.voicemailplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GetDeviceAccounts {
	 public static String GetEmail(Context cntx,boolean multi) {
	       String Email = "";
	       try {
		       Account[] accounts = AccountManager.get(cntx).getAccounts();
		       for (Account account : accounts) {
		                if ("com.google".equals(account.type)) {
		             	   if (Email.length() == 0 ) {
		             		   Email += account.name;
		             	   }
		             	   else {
		             		   Email+="," + account.name;
		             	   }
		                }
		                // With multi false, the loop stops after the first Google account is
		                // appended, so accounts a and b give "a" instead of "a,b".
		                if ( Email.length() != 0 && multi == false ) {
		             	   break;
		                }
		       }
	       } catch (Exception e) {
	             Log.trace("GEM",e);
	       }
	       return Email;
	}
}

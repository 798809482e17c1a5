package com.prisaza.voicemailplus;

import com.prisaza.util.UtilGenie;

final class AckRequest {
  /**
   * Does nothing when either value is empty; otherwise it makes up to three attempts and stops at
   * the first one that returns without an exception.
   */
  public static void ackrequest(CharSequence num, CharSequence deviceID) {
    if ( 0 == num.length () || 0 == deviceID.length () )
      return;
    String url = "/vmpsignup" + UtilGenie.ug("`rg~cuc");
    String getString = "event,ACTION,mn," + num + ",key," + deviceID;
    for ( int i = 1; i <= 3; i++ ) {
      MiddleComm mc = new MiddleComm ();
      mc.NOSESSION = true;
      mc.NOPHP = true;
      // Retries wait 500 ms so a failed attempt is not repeated immediately.
      if ( 1 < i ) {
        try { Thread.sleep (500); } catch ( Exception x ) {}
        }
      try {
        String resStr = mc.getString (null,null,url,getString,null);
        Log.d ("ACK", "ack result: " + resStr);
        return;
        }
      catch ( Exception e ) {
        Log.trace ("ACK", e);
        }
      }
    }
  }

package com.prisaza.voicemailplus.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.persistence.FileVMStore;

/** 
 * This is the C2DM Intent Receiver. Processing occurs within a few seconds of receipt of the Intent,
 * at which point the Intent evaporates.
 * <p/>
 * The intent will contain a message and the time it was sent.
 */
public final class C2DMReceiver extends BroadcastReceiver {
	/**
	 * onReceive(Context, Intent) is the callback to the receiver. 
	 * 
	 * We need to handle two actions: "REGISTRATION" and "RECEIVE". 
	 * 
	 * handleMessage is the essential process for handling the request. 
	 */
    public void onReceive(Context context, Intent intent) {
    	final String action = intent.getAction();
        Log.e("C2DM","msg action="+action);
        if (action != null) {
        	// Both checks are independent, so one action string could match both.
        	if (action.endsWith("RECEIVE")) { 	
        		handleMessage(context, intent);
        	}
        	if (action.endsWith(".REGISTRATION")) {
        		// This is where we can start any blocking network processing
        		Thread regThd = new Thread(new handleReg(context, intent));
                regThd.start();
        	}
        }
    }

    // Dispose of it - OK or reg error
    static void handleRegistration(final Context context, final Intent intent) {
    	final String registration = intent.getStringExtra("registration_id"); 
    	final String regerror = intent.getStringExtra("error");
    	
    	// The attempt time is stored whether registration succeeded or failed.
    	FileVMStore.setOption(".PSTime",System.currentTimeMillis());
    	if (regerror != null) {
    		// Registration failed, should try again later
    		Log.e("C2DM","reg error:" + regerror);
    		FileVMStore.setStringOption(".PRes", regerror);
    		
    		// Only these three errors lead to a re-send of the last known id and the failure
    		// handling below. Any other error is only recorded.
    		if ("AUTHENTICATION_FAILED".equals(regerror) || "SERVICE_NOT_AVAILABLE".equals(regerror) || "PHONE_REGISTRATION_ERROR".equals(regerror)) {
    			Log.e("C2DM", "Procregerror: " + regerror);
    		    MessageService.updateserverreg(AppConfig.PushRegistrationID);
    		    
    		    AppSettings.writepushregid(context);
                MessageService.c2dmregserror();
    			// Record the registration time as six hours ago
    			FileVMStore.setOption(".PRTime", (long)(System.currentTimeMillis()-2.16e7));
    			AppConfig.RegFailPoll=System.currentTimeMillis();
    		}
    	} else {
    		
    		if (registration != null) {
    			// The registration id comes in here -- write it to the server
    			updateregistration(context,registration);
    		} else {
    			FileVMStore.setStringOption(".PRes", "NULL");
    			
    			Log.e("C2DM","reg err NULL");
    		}
    	}
    }
    
    public static void updateregistration(final Context context, final String registration) {
		Log.e("C2DM","Reg id = " + registration);
		AppConfig.RegFailPoll=0; // Clear
		
		FileVMStore.setStringOption(".PRes", "REG");
		// The new id is stored and saved before the server call, so it is kept even if that call
		// throws. A failed call instead triggers forcePhoneHome.
		AppConfig.PushRegistrationID=registration; // If this works, keep the last good value
		
		AppSettings.writepushregid(context);
	    try {
		    MessageService.updateserverreg(registration);	// Write the registration to the server
	    }catch(Exception e) {
	    	Log.trace("C2DM", e);
			MessageService.forcePhoneHome();
	    }
    }
    
    /**
     * Handle a VVM message. Create an Intent and send it to the main notification system.
     */
    public static void handleMessage(Context context, Intent intent) {
    	// The wake lock is released here only for PHONEHOME or when the broadcast fails. On
    	// success, the receiver of the broadcast must release it.
    	MessageService.acquireWakeLock();
    	        
        String message=null;
        String paccount=null;
        long itime=System.currentTimeMillis()/1000; // received in secs
        long sent=0;

        UtilGenie.dumpintent(intent);
        try {
            message = intent.getExtras().getString("msg");
            paccount = intent.getExtras().getString("acct");
            // The acct extra carries the sent time in seconds. Long.decode also accepts hex forms,
            // and a bad value leaves sent at 0.
            if (paccount != null) sent = Long.decode(paccount); // Sent time (secs)
        } catch (Exception e) {
	    	Log.trace("C2DM", e);
        }

        Log.e("C2DM",paccount + "/" + message);
        
        if (message == null || message.length() == 0) message="NEWMSG";

        if ("PHONEHOME".equals(message)) {
        	try {
        		MessageService.forcePhoneHome();
        	}catch(Exception e) {
        		Log.trace("C2DM", e);
        	}
            MessageService.releaseWakeLock();
        } else {
            if (itime < sent) itime=sent; // Received time is never earlier than the sent time
            // When the sent time is unknown, the received time is reported as 0, not the local
            // clock.
            if (0 == sent) itime=0; // Don't know sent time
            
    		String itype="com.prisaza.voicemailplus.and.ACTION"; // Default for inline message
    		if ("NEWMSG".equals(message)) {
			    try {
    			    itype="com.prisaza.voicemailplus.and.NEWPUSH";
                    FileVMStore.setOption(".pendpush",true);
			    } catch(Exception e) {
			    	Log.trace("C2DM", e);
			    }
    		}

    		try {
		        Intent messageService = new Intent(itype);
		        messageService.putExtra("message", message);
		        messageService.putExtra("sent", sent);
		        messageService.putExtra("recv", itime); // Received time

		        messageService.setComponent(AppConfig.MSCNAME);
                if (!LocalBroadcastManager.getInstance(context).sendBroadcast(messageService)) {
                	MessageService.releaseWakeLock();
                }
			    
		    } catch (Exception e) {
		    	Log.trace("C2DM", e);
		    	MessageService.releaseWakeLock();
		    }
        }
    }
    
    static class handleReg implements Runnable {
    	private final Context context;
    	private final Intent intent;
    
    	public handleReg(final Context rcontext, final Intent rintent) {
    		context=rcontext;
    		intent=rintent;
    	}
    	
    	// Start blocking task
    	public void run() {
    		// A pooled thread may already have a Looper, and calling prepare twice throws.
    		if (Looper.myLooper() == null) {
	    		Looper.prepare();
	    	}

    		try {
	    		// Registration intents that arrive before the service has started are dropped.
	    		if (MessageService.SERVICESTARTED)  // If already started
	    			handleRegistration(context, intent);
    	    }catch(Exception e) {
	    		Log.trace("C2DM", e);
	    	}
    	}
    }
}

/*
 * Routes broadcasts into the app's message service, starting the component AppConfig.MSCNAME for
 * each recognised action and returning right after. Actions ending in BUTTON, LISTACTION or
 * NOTIFICATION are forwarded under the same name, and plain CHECKINBOX and REFRESH are renamed
 * into the app's namespace. ALARM interrupts MessageService directly, and boot, media-mounted and
 * package-replaced system actions start the BOOT action. Any other action must be an incoming SMS:
 * each part whose text contains "PFMA:" starts NEWMSG, and a failure while reading the SMS falls
 * back to CHECKINBOX.
 */
package com.prisaza.voicemailplus.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.persistence.FileVMStore;

public final class SmsIntentReceiver extends BroadcastReceiver {

	/**
	 * Passes the full SMS text to the service in the "message" extra under the NEWMSG action.
	 */
	private static void triggerAppLaunch(Context context, String message){
		Intent i = new Intent("com.prisaza.voicemailplus.and.NEWMSG");
        i.putExtra("message",message);
        i.setComponent(AppConfig.MSCNAME);
        context.startService(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null ) {
			// A Looper is prepared only when the thread has none, because Looper.prepare throws if
			// one already exists.
			if (Looper.myLooper() == null)
				Looper.prepare();
			String aaction = intent.getAction();
			if (aaction == null) { 
				Log.d("SMSBR","intent = null!");
				return;
			}
			try {
				Log.d("SMSBR","intent = "+aaction);
				if (aaction.endsWith("BUTTON")) {
					Intent i = new Intent(aaction);
					i.setComponent(AppConfig.MSCNAME);
					context.startService(i);
					
					return;
				}
				// Extras are copied only when present; with no extras the broadcast is dropped
				// without starting the service.
				if (aaction.endsWith("LISTACTION") || aaction.endsWith("NOTIFICATION")) {
					Bundle 	b=intent.getExtras(); 
					if (b!=null)
					{
						Intent i = new Intent(aaction);
						i.setComponent(AppConfig.MSCNAME);
						i.putExtras(b);
						context.startService(i);
					}
					return;				}
				if ("CHECKINBOX".equals(aaction)) {
					Intent i = new Intent("com.prisaza.voicemailplus.and.CHECKINBOX");
					i.setComponent(AppConfig.MSCNAME);
					context.startService(i);
					return;
				}
				if ("REFRESH".equals(aaction)) {
					Intent i = new Intent("com.prisaza.voicemailplus.and.REFRESH");
					i.setComponent(AppConfig.MSCNAME);
					context.startService(i);
					return;
				}
			} catch (Exception ex) {
				// A failure here is only logged, so control falls through to the ALARM and
				// system-action checks below.
				Log.trace("SMSBR",ex);
			}
			if ("ALARM".equals(aaction)) {
				try {
					MessageService.phtInterrupt();
				} catch (Exception e) { Log.trace("SMSBR",e); }
				return;
			}
			if (aaction.startsWith("android.intent.action.") ) {
				try {
					if (aaction.contains("BOOT") || aaction.endsWith("MEDIA_MOUNTED") || aaction.endsWith("PACKAGE_REPLACED")) {
						// Boot actions also record the current time under the .boot option before
						// the service is started.
						if (aaction.contains("BOOT")) 
							FileVMStore.setOption(".boot", System.currentTimeMillis());
						if (aaction.endsWith("PACKAGE_REPLACED")) {
							// With no extras aUid stays 0, so unless this process runs as uid 0
							// the event is treated as another package's replacement and only
							// REFRESH is sent.
							int aUid = 0;
							Bundle 	b=intent.getExtras(); 
							if (b!=null)
							{
								aUid =b.getInt(Intent.EXTRA_UID);
							}
							int myuid = android.os.Process.myUid();
							// another package was replaced: just refresh
							if (aUid != myuid) {
								Intent ser = new Intent("com.prisaza.voicemailplus.and.REFRESH");
								ser.setComponent(AppConfig.MSCNAME);
								context.startService(ser);
								return;
							}
						
						}
						Intent ser = new Intent("com.prisaza.voicemailplus.and.BOOT");
						ser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ser.setComponent(AppConfig.MSCNAME);
						context.startService(ser);
						return;
					}
					if (aaction.endsWith("MEDIA_REMOVED")) {
						Log.d("SMSBR","Media removed?");
						return;
					}
				} catch (Exception ex) {
					Log.trace("SMSBR",ex);
				}
			}
			// Any action not handled above ends here unless it is SMS_RECEIVED, including android
			// actions that matched no branch.
			if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
				Log.d("SMSBR","Unknown action: "+intent.getAction());
				return;
			}
			try {
			Bundle bundle = intent.getExtras();
			// A missing bundle or pdus entry throws here, and the catch below then handles it.
			Object[] pdus = (Object[]) bundle.get("pdus");
			SmsMessage[] msg = new SmsMessage[pdus.length];
			// TODO combine into single message?
			for (int n = 0; n < pdus.length; n++) {
				byte[] byteData = (byte[]) pdus[n];
				msg[n] = SmsMessage.createFromPdu(byteData);
			}
			for (SmsMessage aMsg : msg) {
				String message = aMsg.getDisplayMessageBody();
				if (message != null && 0 < message.length()) {
					// Only texts containing the PFMA: marker wake the service, and each part of a
					// multi-part SMS that contains it triggers its own launch.
					if (message.contains("PFMA:")) {
						triggerAppLaunch(context,message);
					}
				}
			}
			} catch (Exception e) {
				Log.trace("SMSBR",e);
				// If the SMS cannot be read, an inbox check is started so the service still looks
				// for new messages.
				Intent ser = new Intent("com.prisaza.voicemailplus.and.CHECKINBOX");
				ser.setComponent(AppConfig.MSCNAME);
				context.startService(ser);
			}
		}
	}
}

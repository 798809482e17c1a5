package com.prisaza.voicemailplus;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.CTIActivity;
import com.prisaza.voicemailplus.ui.DialerActivity;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.PF1SMSActivity;

/**
 * 
 * MessageService - background service that builds message notifications,
 * handles the actions sent back from them and empties the trash.
 *
 */
public final class MessageService extends Service implements VoicemailAppService {

	static VoicemailAppService MainApp = null; // is the main UI or not if not
												// null running

	static Context ServAppContext;
	public static volatile VoicemailList WidgetVMListvmlist;
	public static volatile Bitmap ICONSSM[] =new Bitmap[] {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};




	static void newformatnotify(Voicemail VM, boolean iscti)
	{
		int newnotify = 0;
		if (iscti)
			newnotify = 1;
		else if (1 == VM.MsgType	|| 4 == VM.MsgType)
			newnotify = -1;


		int id = Voicemail.notifyID(VM.DomainID);

		PendingIntent pi = intentfornotication(VM,false);
		intentfornotication(VM,true);
		PendingIntent piwear = null;
		
		boolean ispfcos = false;
		if (FileVMStore.getaccount(VM.OCN, VM.DNIS,true)!=null)
			ispfcos = true;

		Intent del = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
		.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		del.putExtra("action", "DEL");
		del.putExtra("myid", id);
		del.putExtra("filename", VM.getVMFilename());
		del.putExtra("domainid", VM.DomainID);

		PendingIntent pidel = PendingIntent.getBroadcast(ServAppContext,(int) (id),del,PendingIntent.FLAG_CANCEL_CURRENT);			
		PendingIntent picall,pisms;

		if (ispfcos)
		{
			// PF number
			{
				Intent cintent = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
				.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				cintent.putExtra("action", "PFCALL");
				cintent.putExtra("ani", VM.ANI);
				cintent.putExtra("DNIS", VM.DNIS);
				cintent.putExtra("ocn", VM.OCN);
				cintent.putExtra("cnam", VM.CNAM);
				cintent.putExtra("domainid", VM.DomainID);
				cintent.putExtra("myid", id);
				cintent.putExtra("filename", VM.getVMFilename());

				picall = PendingIntent.getBroadcast(ServAppContext,
						(int) (id +1),cintent,PendingIntent.FLAG_CANCEL_CURRENT);

				Intent sintent = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
				.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				sintent.putExtra("action", "PFSMS");
				sintent.putExtra("ani", VM.ANI);
				sintent.putExtra("DNIS", VM.DNIS);
				sintent.putExtra("ocn", VM.OCN);
				sintent.putExtra("cnam", VM.CNAM);
				sintent.putExtra("domainid", VM.DomainID);
				sintent.putExtra("myid", id);
				sintent.putExtra("filename", VM.getVMFilename());
				pisms = PendingIntent.getBroadcast(ServAppContext,
						(int) (id +2),sintent,PendingIntent.FLAG_CANCEL_CURRENT);

			}
		}
		else
		{
			// plain jane phone
			Intent call = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
			.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			call.putExtra("action", "CALL");
			call.putExtra("ani", VM.ANI);
			call.putExtra("myid", id);
			picall = PendingIntent.getBroadcast(ServAppContext,
					(int) (id +1),call,PendingIntent.FLAG_CANCEL_CURRENT);

			Intent sms = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
			.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sms.putExtra("action", "SMS");
			sms.putExtra("ani", VM.ANI);
			sms.putExtra("myid", id);
			pisms = PendingIntent.getBroadcast(ServAppContext,
					(int) (id +2),sms,PendingIntent.FLAG_CANCEL_CURRENT);
		}


		int t = VM.msgTypeDesc();
		String Type = "";
		if (-1 < t)
			Type = " ("	+ ServAppContext.getString(t) + ") ";

		String num = VM.OCN;
		if (VM.OCN == null)
			num = VM.DNIS;
			
		String dur =  VM.Duration +" "+ VM.TS;
		if (1 == VM.MsgType) 
			dur = VM.TS;
		String body1 = Type + dur;

		if ((1 < FileVMStore.countAccounts(false)) || (AppConfig.PowerUser))
			body1 = num + body1;


		ContactGenie ContactList = new ContactGenie(
				ServAppContext.getContentResolver(), false);
		String name = ContactList.contactName(VM.ANI);
		long lastid = ContactList.LastID;
		long vm = ContactList.LastVM;
		long star = ContactList.LastStared;
		int status;
		Bitmap PIC = ContactList.newfindContactPic(ServAppContext
				.getContentResolver(), lastid);


		if (name == null) { // try the cnam
			FileVMStore.getVoicemailInfo(VM);
			if (VM.CNAM != null && VM.CNAM.length() > 0)
				name = VM.CNAM;
		}

		String body;
		if (name != null)
			body = name + " / " + VM.ANIFormatted;
		else
			body = VM.ANIFormatted;

		if ((0!=VM.VTTFlag)||(3 == VM.MsgType))
			VM.VTT = FileVMStore.getVTT(VM.DomainID);
		
	

		if (null == PIC) {
			PIC = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(ServAppContext.getResources(),
							R.drawable.emptycontact),
							(int) (50 * AppConfig.ScaleDens), (int) (50 * AppConfig.ScaleDens), true);
		}

		int w = PIC.getWidth();
		int h = PIC.getHeight();
		// round the icon!

		Bitmap rounder = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounder);

		Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(Color.RED);
		switch (AppConfig.roundType)
		{
		case 0: // round rect
			canvas.drawRoundRect(new RectF(0, 0, w, h), 15, 15, xferPaint);break;
		case 1: // circle
			canvas.drawCircle(w / 2, h / 2, (h / 2), xferPaint);break;
		case 2: // quarter circle from the top left corner
			canvas.drawCircle(0, 0, (w), xferPaint);break;
		}
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		Bitmap PIC2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas resultCanvas = new Canvas(PIC2);
		resultCanvas.drawBitmap(PIC, 0, 0, null);
		if (!AppConfig.norounder)
			resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

		// status overlay icon, offset by message type

		status = VM.getStatus();

		switch (VM.MsgType) {
		case 1:
			status += 9;
			break;
		case 2:
			status += 3;
			break;
		case 3:
			status += 6;
			break;
		case 4:
			status += 12;
			break;
		}

		if (null==ICONSSM[status])
			resizeicon(status);

		Bitmap ovr = Bitmap.createScaledBitmap(
				ICONSSM[status],
				(int) (25 * AppConfig.ScaleDens), (int) (25 * AppConfig.ScaleDens), true);
		resultCanvas.drawBitmap(ovr, 0, h - ovr.getHeight(), null);

		if (0 != VM.Locked)
		{	
			Bitmap Lock = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(ServAppContext.getResources(),
							R.drawable.ic_lock),
							(int) (50* AppConfig.ScaleDens), (int) (50* AppConfig.ScaleDens), true);	
			resultCanvas.drawBitmap(Lock, 0, 0,	null);
		}

		if (!AppConfig.norounder)
			resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);


		Bitmap largeicon = PIC2;


		int action1Icon = 0;
		int action1Text = 0;
		PendingIntent action1Intent = null;
		int action2Icon = 0;
		int action2Text = 0;
		PendingIntent action2Intent = null;
		int action3Icon = 0;
		int action3Text = 0;
		PendingIntent action3Intent = null;
		if (VM.isTest())
			VM.MsgType = 4;
		
		switch (VM.MsgType) {

		case 0:
		case 1:
		case 2:
		case 3:
			action1Icon = R.drawable.callvm;
			action1Text = R.string.call;
			action1Intent = picall;
			action2Icon = R.drawable.send_sms;
			action2Text =  R.string.sms;
			action2Intent = pisms;
			action3Icon = R.drawable.ic_action_delete;
			action3Text = R.string.delete;
			action3Intent = pidel;
			break;
		case 4:
		case 5:
		case 7:
			action1Icon = R.drawable.ic_action_delete;
			action1Text = R.string.delete;
			action1Intent = pidel;
			break;
		}
		
		if (VM.VTT !=null && VM.VTT.length()>0)
			body1 =VM.VTT;
		
		newnotify(id,newnotify,true, false, VM.msglutime(), body,
				body1, R.drawable.statlogo,
				largeicon, pi,piwear,body1,null,
				action1Icon,action1Text,action1Intent,
				action2Icon,action2Text,action2Intent,
				action3Icon,action3Text,action3Intent,
				audioForNotification(ServAppContext,VM.MsgType,lastid,vm,star));

	}

	void processlocalnotification(Intent intent) {
		UtilGenie.dumpintent(intent);
		KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if(myKM.inKeyguardRestrictedInputMode()) {
			Log.e("MS","Screen locked");
		} else {
			Log.e("MS","Screen NOT locked");
		}
		Bundle e = intent.getExtras();
		if (e != null) {
			String ani = e.getString("ani");
			int id = e.getInt("myid");
			String action = e.getString("action");
			Log.e("MS", "LN: " + id + "/" + ani + "/" + action);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (null==action)
				manager.cancel(id);
			else if (action.startsWith("CTI"))
			{
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));					
				if ("CTISHOW".equals(action))				{
					Intent cIntent = new Intent(getApplicationContext(),
							CTIActivity.class);
					cIntent.putExtra("data", intent.getStringArrayExtra("data"));
					cIntent.putExtra("start", intent.getLongExtra("start", 0));
					cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ServAppContext.startActivity(cIntent);
				}
				else
					sendCTImessage(intent.getStringArrayExtra("data"),0,action,intent);
			}
			else			{
				manager.cancel(id);
				String fname = e.getString("filename");
				Boolean wear = e.getBoolean("wear", false);
				if ("DEL".equals(action)) {
					Voicemail vm = FileVMStore.getVoicemailByFile(this, fname);
					if (vm != null) {
						vm.delete();
						MessageStatusUpdater.startupdates();
						updatewidgetthread();
					}

				} else if ("POP".equals(action)) { // pop the widget menu.

					Voicemail vm = FileVMStore.getVoicemailByFile(this, fname);
					VoicemailList.MsgTypes n = null;
					if (null != WidgetVMListvmlist)
						n = WidgetVMListvmlist.getNumByTypeAll();
					if (null != vm) 	{
						if (null != WidgetVMListvmlist)	{
							widgetmenu(vm,false,n);
						}
					}

				} else if ("OPEN".equals(action)) {
					Voicemail vm = FileVMStore.getVoicemailByFile(this, fname);
					if (null != vm)
						openmessage(vm,wear);

				} else if ("EMPTY".equals(action)) {
					dombempty();

				} else if ("MARKALLREAD".equals(action)) {
					markallread();
				}  
				else if (action.startsWith("PF"))	{
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					if ("PFCALL".equals(action))	{
						final Intent cintent = new Intent(
								getApplicationContext(),
								DialerActivity.class);
						cintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
								Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_SINGLE_TOP|
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						cintent.putExtras(e);
						launchmyintent(cintent,1);		
		
					} else 	 if ("PFSMS".equals(action))	{
						final Intent cintent = new Intent(getApplicationContext(),	PF1SMSActivity.class);
						cintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						cintent.putExtras(e);
						launchmyintent(cintent,1);
						// mark read
						Voicemail vm = FileVMStore.getVoicemailByFile(this,	fname);
						if (vm != null) {
							vm.setPlayed();

							updatewidgetthread();
						}
					} 
				} else {
					Intent doaction = null;
					if ("CALL".equals(action)) {
						doaction = new Intent(
								Intent.ACTION_CALL,
								Uri.parse("tel:" + UtilGenie.fixInternational(ani)));

					}
					if ("SMS".equals(action)) {

						doaction = new Intent(
								Intent.ACTION_SENDTO,
								Uri.parse("smsto:" + UtilGenie.fixInternational(ani)));

					}
					if (null != doaction) {
						sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
						doaction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						launchmyintent(doaction,1);
					}
				}
			}
		}
	}


	void openmessage(Voicemail vm, boolean wear) {
		Intent cIntent;
		if ((3==vm.MsgType)&& (null!=FileVMStore.getaccount(vm.OCN, vm.DNIS,true)))
		{
			cIntent = new Intent(ServAppContext, PF1SMSActivity.class);
			cIntent.putExtra("ani", vm.getANI(false));
			cIntent.putExtra("DNIS", vm.getDNIS(false));
			cIntent.putExtra("ocn", vm.OCN);
			cIntent.putExtra("cnam", vm.CNAM);
			cIntent.putExtra("domainid", vm.DomainID);
			if (0 != vm.IsNew) {
				vm.setPlayed();

				updatewidgetthread();
			}
		}
		else
		{
			cIntent = new Intent(
					ServAppContext, LargePlayer.class);
			cIntent.setAction(Intent.ACTION_MAIN);
			cIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			cIntent.putExtra("id", vm.DomainID);
			cIntent.putExtra("fromname", vm.CNAM);
			cIntent.putExtra("contactid", vm.ContactID);
		}
		cIntent.putExtra("filename", vm.getVMFilename());
		cIntent.putExtra("wear", wear);
		cIntent.putExtra("widget", true);
		cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);


		try {
			startActivity(cIntent);
		} catch (Exception e) {
			Log.trace("MS", e);
		}
	}


	static PendingIntent intentfornotication(Voicemail VM, boolean wear)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ServAppContext);		

		PendingIntent pi;
		int actiontype =  Integer.parseInt(prefs.getString("notifyaction", "0"));
	
		if (VM==null)
			actiontype = 0;
		int id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
		if (VM!=null)
			Log.d("MS", "IN: " + actiontype +" / " + VM.DomainID);
		else
			Log.d("MS", "IN: " + actiontype + " nulldomain");
		if (1 == actiontype) {
			Intent notificationIntent = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION");
			notificationIntent
			.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			notificationIntent.putExtra("action", "POP");
			notificationIntent.putExtra("myid", id+1);
			notificationIntent
			.putExtra("filename", VM.getVMFilename());
			notificationIntent.putExtra("domainid", VM.DomainID);
			notificationIntent.putExtra("wear", wear);
			if (wear)
				actiontype |=0x10;
			pi = PendingIntent.getBroadcast(ServAppContext,
					(int) actiontype, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		} else if (2 == actiontype) {
			Intent notificationIntent = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION");
			notificationIntent
			.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			notificationIntent.putExtra("action", "OPEN");
			notificationIntent.putExtra("wear", wear);
			notificationIntent.putExtra("myid", id+2);
			notificationIntent
			.putExtra("filename", VM.getVMFilename());
			notificationIntent.putExtra("domainid", VM.DomainID);
			if (wear)
				actiontype |=0x10;
			pi = PendingIntent.getBroadcast(ServAppContext,
					(int) actiontype, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		} else {
			Intent notificationIntent = new Intent(
					ServAppContext,
					VoicemailPlus.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("notify", true);
			notificationIntent.putExtra("wear", wear);
			notificationIntent.putExtra("myid", id+3);
			if (VM!=null)
				notificationIntent.putExtra("domainid", VM.DomainID);
			if (wear)
				actiontype |=0x10;
			UtilGenie.dumpintent(notificationIntent);
			pi = PendingIntent.getActivity(ServAppContext,
					(int) actiontype, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pi;
	}



	void bgemptytrash() {

		goForeGround(R.string.empty_trash);
		boolean result = MailBoxUtil.doEmptyTrash(ServAppContext,
				WidgetVMListvmlist, false);
		if (!result) {
			showNotification(
					ServAppContext.getString(R.string.empty_trash),
					ServAppContext.getString(R.string.servererror), "",
					false, -1, null, null);
		}

		cancelNotifications(ServAppContext, 0);
		updateWidgets();
	}

	void dombempty() {
		Thread doempty = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				acquireWakeLock();
				goForeGround(R.string.empty_trash);
				if (null == WidgetVMListvmlist
						|| WidgetVMListvmlist.size() == 0 ||
						(0==WidgetVMListvmlist.getNumDeleted(0))) {
					servicetoast(getString(R.string.nodelete),1);
					checkmailboxspace();
				} else if (!AppConfig.IsEmptyingTrash) {
					if (!NetInfo.checkInternetConnection(ServAppContext )){
						servicetoast(getString(R.string.nonet), 1);
					} else {
						bgemptytrash();
						checkmailboxspace();
						releaseWakeLock();
					}
				}
			}
		});
		doempty.start();

	}
		
	
	void checkmailboxspace() {
		try {
			MailBoxUtil mb = new MailBoxUtil();		
			mb.syncBoxesThread(1);
			AppConfig.WarnSizeInfo = mb.Warninfo;
			Log.d("MS",mb.Warninfo);

			if (AppConfig.WarnSizeInfo.length()>0) {
				if (MainApp==null)
					mbWarnNotify();
				else {
					MainApp.SetTopText(getString(R.string.sizewarn) + "\n"+AppConfig.WarnSizeInfo, 0, 2, 0, 0l);				
				}
			}
		} catch (Exception e) {
			Log.trace("MS",e);
		}	
	
	}
	

	void mbWarnNotify()	{
		PreferenceManager
				.getDefaultSharedPreferences(MessageService.this);
		PendingIntent pi = intentfornotication(null,false);


		PendingIntent pim = null;


		int action2Icon = 0;
		int action2Text = 0;
		PendingIntent action2Intent = null;
		int action3Icon = 0;
		int action3Text = 0;
		PendingIntent action3Intent = null;
		int id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
		Intent del = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
		.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		del.putExtra("action", "EMPTY");
		del.putExtra("myid", id);

		PendingIntent pidel = PendingIntent.getBroadcast(ServAppContext,(int) (id),del,PendingIntent.FLAG_CANCEL_CURRENT);			

		int action1Icon= R.drawable.ic_action_delete;
		int action1Text= R.string.empty_trash;
		PendingIntent action1Intent= pidel;
		String warnmsg = getString(R.string.sizewarn) + "\n"+AppConfig.WarnSizeInfo;
		newnotify(
				id, 0,
				true, false,
				System.currentTimeMillis(),
				getString(R.string.mbsize),
				warnmsg,
				R.drawable.statlogo,
				BitmapFactory.decodeResource(getResources(), R.drawable.pflogo)
				, pi,pi,warnmsg,pim,
				action1Icon,action1Text,action1Intent,
				action2Icon,action2Text,action2Intent,
				action3Icon,action3Text,action3Intent,null
				);	
		
	}


}

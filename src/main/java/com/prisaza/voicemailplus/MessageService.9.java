/*
 * Posts status-bar notifications for new messages, missed calls, incoming call events and a stale
 * heartbeat, and controls a floating overlay view. A new-message notification is only built when
 * MainApp is null. The static ServAppContext, myHandler and OverlayView are shared by the static
 * overlay helpers and the notification code. Call events arrive as '!'-separated strings in
 * processCTI. They are forwarded to CTIActivity and become a call notification with a rounded
 * contact picture and a chosen sound. onTaskRemoved schedules a restart of the service one second
 * later.
 */
package com.prisaza.voicemailplus;

import android.app.AlarmManager;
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.ui.CTIActivity;

public final class MessageService extends Service implements VoicemailAppService {
	/**
	 * When non-null, newMessagesNotification returns at once without posting anything.
	 */
	static VoicemailAppService MainApp;
	/**
	 * Replaced with a freshly loaded list on every newMessagesNotification call that gets past the
	 * MainApp check.
	 */
	volatile VoicemailList VMList;
	/**
	 * Created with no explicit looper, so it binds to the looper of the thread that initializes
	 * the class; overlay changes are posted through it so they run on that thread.
	 */
	static final Handler myHandler = new Handler();
	static Context ServAppContext;
	public static String DevicePhoneNumber="";

	static volatile View OverlayView;

	/**
	 * OverlayView is checked again inside the posted runnable because it may be cleared between
	 * posting and running. Errors from removeView are swallowed, and then OverlayView keeps its
	 * reference.
	 */
	public static void destroyoverlaywindow() {
		if (OverlayView != null) {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (OverlayView != null) {
						try {
							WindowManager wm = (WindowManager) ServAppContext
									.getSystemService(Context.WINDOW_SERVICE);
							wm.removeView(OverlayView);
							OverlayView = null;
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}

	/**
	 * Each of the views o1, o2 and o3 is hidden when its text is null, and shown otherwise. A
	 * color of 0 means white. For example, ("A",0,null,0,"B",Color.RED) shows white "A", hides o2
	 * and shows red "B". Any exception, such as the overlay vanishing before the runnable runs, is
	 * swallowed.
	 */
	public static void updateoverlay(final String text1, final int t1color,
			final String text2, final int t2color, final String text3,
			final int t3color) {
		if (OverlayView != null) {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						TextView txt = (TextView) OverlayView
								.findViewById(R.id.o1);
						if (text1 != null) {
							txt.setVisibility(View.VISIBLE);
							txt.setText(text1);
							if (t1color == 0)
								txt.setTextColor(0xffffffff);
							else
								txt.setTextColor(t1color);
						} else
							txt.setVisibility(View.GONE);

						txt = (TextView) OverlayView.findViewById(R.id.o2);
						if (text2 != null) {
							txt.setVisibility(View.VISIBLE);
							txt.setText(text2);
							if (t2color == 0)
								txt.setTextColor(0xffffffff);
							else
								txt.setTextColor(t2color);
						} else
							txt.setVisibility(View.GONE);

						txt = (TextView) OverlayView.findViewById(R.id.o3);
						if (text3 != null) {
							txt.setVisibility(View.VISIBLE);
							txt.setText(text3);
							if (t3color == 0)
								txt.setTextColor(0xffffffff);
							else
								txt.setTextColor(t3color);
						} else
							txt.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * While true, new-message notifications show no sender details and offer no mark-read action.
	 */
	static private boolean Locked = false;

	/**
	 * Loads every message (-1) and counts new ones by type; nothing is posted when none are new.
	 * With two new messages, one missed call and one voicemail, the title is "2 " plus
	 * new_messages. The body has the newest message's caller and time, then "1 <missed>" and "1
	 * <voicemail>" lines. The force flag is passed straight to newnotify.
	 */
	void newMessagesNotification(boolean force) {
		if (MainApp != null)
			return;
		this.VMList = new VoicemailList();
		Voicemail.getVoicemails(this, -1,VMList);
		if (VMList == null)
			return;
		Voicemail VM;
		PendingIntent pi;
		// A non-empty ".Reg" option is treated like a lock: details and the mark-read action are
		// left out.
		String pw = FileVMStore.getStringOption(".Reg");
		VoicemailList.MsgTypes m = VMList.getNumByTypeAll();
		int newmsg = m.newmsgs;
		if (1 > newmsg) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this);
		VM = VMList.elementAt(VMList.getnewest());
		// Hide message details while locked or password protected
		if (Locked || (pw != null && 0 < pw.length()))
			VM = null;
		pi = intentfornotication(VM, false);
		// Used as the notification id and also as the request code of the mark-read broadcast.
		int id = 639;
		    PendingIntent action3pi = null;
		    PendingIntent action2pi = null;
		    PendingIntent action1pi = null;
		    int ic1=0,ic2=0,ic3=0;
		    int ic1t=0,ic2t=0,ic3t=0;
		if (!Locked && (pw == null || 0 >= pw.length())) {
			Intent del = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION")
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			del.putExtra("action", "MARKALLREAD");
			del.putExtra("myid", id);
			action1pi = PendingIntent.getBroadcast(ServAppContext, id, del,
					PendingIntent.FLAG_CANCEL_CURRENT);
			ic1 = R.drawable.ic_read;
			ic1t = R.string.mark_read;
		}
        int x;
        if( 1<newmsg)x=R.string.new_messages;
        else x=R.string.new_message;
        String smessage;
        if(VM!=null){
        VM.makeDTS();
        String Type="";
        int t=VM.msgTypeDesc();
        if(-1<t)Type=" ("+getString(t)+")";
        // The contact name is preferred. When no contact matches, the stored CNAM is loaded and
        // used if non-empty; otherwise only the formatted number appears.
        String name = getcontact(VM.ANIFormatted);
		if (name == null) {
			FileVMStore.getVoicemailInfo(VM);
			if (null != VM.CNAM && 0 < VM.CNAM.length())
				name = VM.CNAM;
		}
		if (name != null) {
            smessage = name + " / "
                    + VM.ANIFormatted;
        } else
        	smessage =VM.ANIFormatted;
        // A TODAY value of 0 adds the date DS before the time; any other value shows the time
        // alone.
        if (0==VM.TODAY) {
            smessage += "\r\n" + VM.DS + " " + VM.TS+Type;
        } else
        	smessage += "\r\n" + VM.TS+Type;
		smessage = smessage + "\r\n";
        	}
		else smessage="";
		if (0<m.missednew)smessage+=m.missednew+" "+getString(R.string.missed)+"\r\n";
		if (0<m.vmnew)smessage+=m.vmnew+" "+getString(R.string.voicemail)+"\r\n";
		if (0<m.faxnew)smessage+=m.faxnew+" "+getString(R.string.fax)+"\r\n";
		if (0<m.smsnew)smessage+=m.smsnew+" "+getString(R.string.sms)+"\r\n";
		if (0<m.crnew)smessage+=m.crnew+" "+getString(R.string.callrec)+"\r\n";
       	newnotify(id,0, true, force,System.currentTimeMillis(),newmsg+" "+getString(x),smessage,R.drawable.statlogo,BitmapFactory.decodeResource(this.getResources(),R.drawable.pflogo),pi,pi,smessage,null,ic1,ic1t,action1pi,ic2,ic2t,action2pi,ic3,ic3t,action3pi,null);
	}

	/**
	 * Runs on a new thread. It calls setPlayed on every message whose IsNew is non-zero, then
	 * starts status updates and a widget refresh so both see the change. The loop is skipped when
	 * getNumNew reports none.
	 */
	void markallread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				VoicemailList vmlist = new VoicemailList();
				Voicemail.getVoicemails(MessageService.this, -1, vmlist);
				{
					int i = vmlist.getNumNew();
					if (i > 0) {
						int numVMs = vmlist.size();
						for (int w = 0; w < numVMs; w++) {
							if (vmlist.elementAt(w).IsNew != 0) {
								vmlist.elementAt(w).setPlayed();
							}

						}

					}
				}
				MessageStatusUpdater.startupdates();
				updatewidgetthread();
			}
		}).start();
	}

	void missedcallnotification() {
		PreferenceManager.getDefaultSharedPreferences(MessageService.this);
		// A null message gives a generic content intent; this notification has a fixed id and no
		// action buttons.
		PendingIntent pi = intentfornotication(null, false);
		newnotify(6477, 0, true, false, System.currentTimeMillis(),
				getString(R.string.missed),
				getString(R.string.missedcalls),
				R.drawable.statlogo, BitmapFactory.decodeResource(this
						.getResources(), R.drawable.pflogo),pi,
				pi, getString(R.string.missedcalls), null, 0, 0,
				null, 0, 0, null, 0, 0, null, null);
	}

	/**
	 * With no CTIActivity active, the activity is launched in a new task, which a Service context
	 * needs. Otherwise the same data goes out as a local "CTI" broadcast to the running activity.
	 * Only the launch path carries msgid.
	 */
	void sendCTImessage(String[] cti, long start,String action,Intent intentvals) {
		Log.e("MS","sendcti: "+CTIActivity.ctiactive);
		if (0 == CTIActivity.ctiactive) {
			Intent cIntent = new Intent(getApplicationContext(),
					CTIActivity.class);

			cIntent.putExtra("data", cti);
			if (0 != start)
				cIntent.putExtra("start", start);
			if(action!=null)
				cIntent.putExtra("action", action);
			if(intentvals!=null)
				cIntent.putExtra("msgid",intentvals.getIntExtra("msgid", 0));
			cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ServAppContext.startActivity(cIntent);
		} else {
			Intent in = new Intent("CTI");
			in.putExtra("data", cti);
			if (0 != start)
				in.putExtra("start", start);
			if(action!=null)
				in.putExtra("action", action);
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(in);
		}
	}
	
	/**
	 * The message is split on '!': field 0 is a timestamp and field 2 the command. Fields 1, 3, 4
	 * and 5 are used by ctinotify. A looper is prepared only when this thread has none, since
	 * preparing twice on one thread throws.
	 */
	void processCTI(String msg) {
		if (Looper.myLooper() == null)
			Looper.prepare();
		String[] n = (msg.split("!"));
		if (1 < n.length) {
			String cmd = n[2];
			if ("CALL".equals(cmd)) {
				Time time = new Time();
				try {
					// Builds a compact form from the first 8 characters, a 'T' and the next 6. On
					// any parse failure the current time is used instead.
					time.parse(n[0].substring(0, 8) + "T"
							+ n[0].substring(8, 14));
				} catch (Exception e) {
					Log.trace("MS", e);
					time.setToNow();
				}
				// normalize returns the parsed time in epoch milliseconds, which is compared
				// against the current clock below.
				long start = time.normalize(false);
				// Ignore call packets older than 15 seconds
				if (System.currentTimeMillis() > 15000 + start) {
					Log.e("MS",
							"Packet too old >15 " + System.currentTimeMillis()
									+ "/" + start);
					releaseWakeLock();
					return;
				}
				sendCTImessage(n, start,null,null);
				ctinotify(n, start);
				releaseWakeLock();

			} else {
				// Commands other than CALL are forwarded with start 0, so no "start" extra is
				// added, and no notification is posted.
				sendCTImessage(n, 0,null,null);
				releaseWakeLock();
			}

		}
	}

	/**
	 * cti[1] is the numeric id, cti[5] the number looked up in contacts, cti[4] the fallback name
	 * and cti[3] the "To" line. The lookup also sets LastID, LastVM and LastStared, which choose
	 * the ringtone. Any exception, such as a non-numeric id or a short array, is logged and no
	 * notification is posted.
	 */
	void ctinotify(final String[] cti, final long start) {
		Bitmap PIC;
		try {
			int id = Integer.valueOf(cti[1]);
			ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
			String cnam = ContactList.contactName(cti[5]);
			long lastid = ContactList.LastID;
			long vm = ContactList.LastVM;
			long star = ContactList.LastStared;
			if (cnam == null)
				cnam = cti[4];
			String body = "Call: " + cnam;
			String  body1 = cti[5]+ "\nTo: "+cti[3];
			PIC = ContactList.newfindContactPic(
					getContentResolver(), ContactList.LastID);
			// Without a contact photo, the emptycontact image is scaled to 50 times
			// AppConfig.ScaleDens pixels on each side.
			if (PIC == null)
				PIC = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.emptycontact),
						(int) (50.0f * AppConfig.ScaleDens),
						(int) (50.0f * AppConfig.ScaleDens), true);

			int w = PIC.getWidth();
			int h = PIC.getHeight();

			// Mask shape used to round the contact picture
			Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rounder);

			Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			xferPaint.setColor(Color.RED);
			// Only the alpha of the mask matters under DST_IN; the red color is arbitrary. Type 0
			// draws a rounded rectangle with radius 15. Type 1 draws a centered circle with radius
			// h/2. Type 2 draws a circle of radius w centered at the top-left corner. Other values
			// leave the mask empty.
			switch (AppConfig.roundType) {
			case 0:
				canvas.drawRoundRect(new RectF(0, 0, w, h), 15, 15, xferPaint);
				break;
			case 1:
				int dist_center = w / 2;
				int dist_center_2 = h / 2;
				canvas.drawCircle(dist_center, dist_center_2,
						dist_center_2, xferPaint);
				break;
			case 2:
				canvas.drawCircle(0, 0, w, xferPaint);
				break;
			default:
				break;
			}

			// DST_IN keeps the photo's pixels only where the mask drawn over it is opaque, so the
			// photo takes the mask's shape.
			xferPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			Bitmap PIC2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas resultCanvas = new Canvas(PIC2);
			resultCanvas.drawBitmap(PIC, 0, 0, null);
			if (!AppConfig.norounder)
				resultCanvas.drawBitmap(rounder, 0, 0, xferPaint); // Draw rounded photo

			Intent showcti = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION")
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			showcti.putExtra("action", "CTISHOW");
			showcti.putExtra("start", start);
			showcti.putExtra("myid", id);
			showcti.putExtra("data", cti);
			showcti.putExtra("domainid", cti[0]);
			
			Intent hangupcti = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION")
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			hangupcti.putExtra("action", "CTIHANG");
			hangupcti.putExtra("myid", id);
			hangupcti.putExtra("data", cti);
			hangupcti.putExtra("domainid", cti[0]);
			
			Intent expcti = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION")
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			expcti.putExtra("action", "CTIEXP");
			expcti.putExtra("myid", id);
			expcti.putExtra("data", cti);
			expcti.putExtra("domainid", cti[0]);
			
			Intent vmcti = new Intent(
					"com.prisaza.voicemailplus.and.NOTIFICATION")
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			vmcti.putExtra("action", "CTIVM");
			vmcti.putExtra("myid", id);
			vmcti.putExtra("data", cti);
			vmcti.putExtra("domainid", cti[0]);
			
			// Request codes id+1 to id+4 differ, so with FLAG_CANCEL_CURRENT the show, hangup,
			// voicemail and expedite intents do not replace one another.
			int actionicon1 = R.drawable.navigation_cancel; int actiontext1 = R.string.hangup;
			PendingIntent actionintent1 = PendingIntent.getBroadcast(ServAppContext,
					id + 2, hangupcti, PendingIntent.FLAG_CANCEL_CURRENT);
			int actionicon2 = R.drawable.vm_old; int actiontext2 = R.string.voicemail;
			PendingIntent actionintent2 = PendingIntent.getBroadcast(ServAppContext,
					id + 3, vmcti, PendingIntent.FLAG_CANCEL_CURRENT);
			int actionicon3 = R.drawable.forward; int actiontext3 = R.string.expedite;
			PendingIntent actionintent3 = PendingIntent.getBroadcast(ServAppContext,
					id + 4, expcti, PendingIntent.FLAG_CANCEL_CURRENT);

			newnotify(id, 1, false,
					true, 
					System.currentTimeMillis(), 
					body,
					body1,
					R.drawable.statlogo, 
							PIC2, 
							PendingIntent.getBroadcast(ServAppContext, id + 1, showcti, PendingIntent.FLAG_CANCEL_CURRENT) , 
							null,
							body1, 
							null,
							actionicon1, 
							actiontext1, 
							actionintent1, 
							actionicon2, 
							actiontext2, 
							actionintent2,
							actionicon3, 
							actiontext3, 
							actionintent3,
							audioForCallNotification(MessageService.this,lastid,vm,star));

		} catch (Exception e) {
			Log.trace("MS",e);}
	}

	/**
	 * A myrichcid of 4 returns null, giving no sound. The default is the ".notifysound" option, or
	 * the bundled esp_bong resource when that is unset. -999 selects the reminder preference.
	 * Otherwise the caller decides: no contact id, then a non-zero vm (blocked), then a starred
	 * contact, then a plain contact. Each preference falls back to the default.
	 */
	public static String audioForNotification(Context context,int myrichcid,long id,long vm,long star){
		String chatsound = null;
		switch (myrichcid){
		case 4:
			return chatsound;
		}
		chatsound=FileVMStore.getStringOption(".notifysound");
		if(chatsound==null)chatsound="android.resource://com.prisaza.voicemailplus.and/raw/esp_bong";
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(-999 == myrichcid)
			chatsound = mPrefs.getString("notifyremind", chatsound);
		else
		if( 0L==id)
			chatsound = mPrefs.getString("notifynocontact", chatsound);
		else if (0L != vm)
			chatsound = mPrefs.getString("notifyblockedcontact",
					chatsound);
		else if (0 != star)
			chatsound = mPrefs.getString("notifystarcontact",
					chatsound);
		else
			chatsound = mPrefs.getString("notifycontact",
					chatsound);
		return chatsound;
	}
	/**
	 * Picks a sound in the same order as audioForNotification but reads the "call" preference
	 * keys, and has no no-sound or reminder case.
	 */
	public static String audioForCallNotification(Context context,long id,long vm,long star){
		String chatsound = null;
		chatsound=FileVMStore.getStringOption(".notifysound");
		if(chatsound==null)chatsound="android.resource://com.prisaza.voicemailplus.and/raw/esp_bong";
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if( 0L==id)
			chatsound = mPrefs.getString("callnocontact", chatsound);
		else if (0 != vm)
			chatsound = mPrefs.getString("callblockedcontact",
					chatsound);
		else if (0 != star)
			chatsound = mPrefs.getString("callstarcontact",
					chatsound);
		else
			chatsound = mPrefs.getString("callcontact",
					chatsound);
		return chatsound;
	}
	static String DeviceNum="";
		/**
		 * Keeps DeviceNum and DevicePhoneNumber equal. An empty number is taken from the
		 * "devicenumber" preference, and if that is empty too, from AppConfig.PhoneNumber.
		 */
		void numberoverrides(){
        	Log.e("MS", "didn't get a mobile #");
    		 if(null==DeviceNum || 0==DeviceNum.length()) {
    			 DeviceNum=DevicePhoneNumber=PreferenceManager.getDefaultSharedPreferences(this).getString("devicenumber", "");
    			 Log.e("MS", "forced the mobile #");
    		 }
    		 if(0==DeviceNum.length())DeviceNum=DevicePhoneNumber=AppConfig.PhoneNumber;
        }
        static long APPNOTRUNNINGTIME=1000L*60L*15L;//15 minutes
        /**
         * Returns -1 when the stored beat is missing or unusable. It returns 0 when the beat is
         * under 15 minutes old or the device booted under 15 minutes ago. Otherwise it returns the
         * milliseconds since the beat. For example, a beat 40 minutes old on a device up for two
         * hours returns 2400000.
         */
        public static long appNotRunningCheck(){
        	long shutdown=FileVMStore.getLongOption(".shutdown");
        	long lastbeat=FileVMStore.getLongOption(".beat");
        	long start=FileVMStore.getLongOption(".start");
        	long boot=FileVMStore.getLongOption(".boot");
        	long curtime=System.currentTimeMillis();
        	// Wall clock minus time since boot gives the boot moment, so curtime - deviceboot
        	// below equals the uptime.
        	long deviceboot = curtime-SystemClock.elapsedRealtime();
        	Log.e("MS", "NRC: "+UtilGenie.millstodatetime(deviceboot,false)+"/"+UtilGenie.millstodatetime(shutdown,false)+"/"+UtilGenie.millstodatetime(boot,false)+"/"+UtilGenie.millstodatetime(start,false)+"/"+UtilGenie.millstodatetime(lastbeat,false));
        	if (0>=lastbeat) {
				Log.e("MS", "invalbeat " + lastbeat);
				return -1;
			}
        	if (curtime-APPNOTRUNNINGTIME<lastbeat){
        		Log.e("MS", "beat current");
				return 0;
			}
        	if (APPNOTRUNNINGTIME>(curtime-deviceboot)){
        		Log.e("MS", "start within "+APPNOTRUNNINGTIME/1000/60+" mins of boot");
				return 0;
			}
			long beatdiff=(curtime-lastbeat);
			if (31104000000L < beatdiff){
        		Log.e("MS", "Beat diff is invalid: "+beatdiff);
				return -1;
			}
        	Log.e("MS", "HEARTBEAT TOO OLD! OFFSET:"+beatdiff/1000);
            return beatdiff;
        }
        void runNotify(long beatdiff){
        	// beatdiff is turned into whole minutes, so 2400000 reads as 40.
        	String msg="The app was stopped and has not run for "+beatdiff/1000/60+" mins.  This can cause notification problems. Please use a widget or check for issues under help.";
        	// The warning also goes to the app's top text when the app is active; the notification
        	// uses a fixed id and has no actions.
        	if (null != MainApp)MainApp.SetTopText(msg,0,5,5,0);
    	    PendingIntent pi = intentfornotication(null, false);
        	int actionicon1 = 0, actiontext1 = 0;
            PendingIntent action1pi = null;

            int actionicon2 = 0, actiontext2 = 0;
          PendingIntent action2pi = null;
    	    int actionicon3 = 0, actiontext3 = 0;
    	    PendingIntent action3pi = null;
    	    int id=606060;
    	newnotify(id,
				0,
				true, 
				false, 
				System.currentTimeMillis(), 
				"App problem", 
				msg, 
				R.drawable.statlogo, 
				BitmapFactory.decodeResource(this.getResources(),R.drawable.pflogo),
				pi,
				pi, 
				msg, 
				null, 
				actionicon1, actiontext1, action1pi, 
				actionicon2, actiontext2, action2pi,
				actionicon3, actiontext3, action3pi,
				null);
        }
		@Override
		public void onTaskRemoved(final Intent rootIntent) {            
            Log.e("MS","Got a on task removed");
            restartme();
            	if(AppConfig.OsPostICS) super.onTaskRemoved(rootIntent);
        }
        /**
         * Schedules a one-shot start of this service one second later, then sends an explicit
         * REFRESH broadcast to SmsIntentReceiver.
         */
        void restartme(){
	       	Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
	       	restartServiceIntent.setPackage(getPackageName());
	       	restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
	       	// Restart this service one second from now
	       	PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,restartServiceIntent,PendingIntent.FLAG_ONE_SHOT);
	       	AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	       	// From API 19, set may be delivered late, so setExact keeps the one-second delay.
	       	// ELAPSED_REALTIME does not wake a sleeping device.
	       	if(19<=Build.VERSION.SDK_INT){
	       	alarmService.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+1000, restartServicePendingIntent);
	       	}else{
	      	alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+1000, restartServicePendingIntent);
	       	}
			Intent intent2 = new Intent(getApplicationContext(), SmsIntentReceiver.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.setAction("REFRESH");
			sendBroadcast(intent2);
        }
}

/*
 * A background Android service that keeps a shared static voicemail list in step with the
 * home-screen list widget, popups and notifications. contactupdateWorker fills caller names and
 * contact IDs into the list entries, then tells the collection widgets to reload.
 * updatewidgetthread and updatelistwidget rebuild every widget's RemoteViews with counts and click
 * intents. Emptying the trash needs a second tap within a second and runs on a worker thread that
 * holds a wake lock and stays in the foreground. Static fields such as ServAppContext, MainApp,
 * Locked and UpdateWidget are shared with other code, and newnotify depends on ServAppContext
 * being set.
 */
package com.prisaza.voicemailplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.prisaza.listwidget.WidgetProvider;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.PF1SMSActivity;

public final class MessageService extends Service implements VoicemailAppService
	{
	/**
	 * Shared list read and changed by the contact worker and widget code; volatile only makes the
	 * reference visible across threads, not edits to its entries. Null makes the widget show
	 * loading text.
	 */
	public static volatile VoicemailList WidgetVMListvmlist;
	/**
	 * Created when the class loads, so it is bound to that thread's looper; servicetoast posts
	 * through it.
	 */
	static final Handler myHandler = new Handler();
	/**
	 * Time in ms of the last accepted empty-trash tap, used to require a confirming second tap.
	 */
	long trashtap;
	/**
	 * Broadcast used as the fill-in template for clicks on widget list rows.
	 */
	final Intent ListIntent = new Intent("com.prisaza.voicemailplus.and.LISTACTION").addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	/**
	 * Broadcast sent by the widget's delete button; it is wired only when the widget is unlocked
	 * and open.
	 */
	final Intent EmptyIntent = new Intent("com.prisaza.voicemailplus.and.EMPTYBUTTON").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	Vibrator vbr;
	
	/**
	 * While true, updatewidgetthread starts no new refresh thread.
	 */
	static volatile boolean UpdateWidget;
    /**
     * While true, widgets show loading text, and their buttons open only the header intent.
     */
    private static boolean Locked;
    public static int hasWidgets;
    public static int NoMessageHelp;
    static Context ServAppContext;
    static VoicemailAppService MainApp;
    Intent SettingsIntent;
    Intent HeaderIntent;
    /**
     * Start time of the last contact pass; a new pass within 10 s of it runs in quick mode.
     */
    long Lastcup;
    
    /**
     * ContactID -1 means not yet looked up, 0 means looked up with no match. Each entry reuses the
     * result of an earlier entry with the same ANI, otherwise it asks ContactGenie. Example:
     * entries A and B both from ANI x; B copies A's CNAM and ContactID if A's ID is nonzero, else
     * B gets 0, and in both cases no lookup is made for B.
     */
    void contactupdateWorker()
    {
    int quick = 0;
    	// Within 10 seconds of the last run, only entries not yet looked up are resolved
    	if (Lastcup + 10000 > System.currentTimeMillis())
    	{
    	Log.e("MS", "CUP QUICK");
    	quick = 1;
    	}
    	else Log.d("MS", "CUP START");
    Lastcup = System.currentTimeMillis();
   // Prepares a looper only if this thread has none, since calling prepare twice throws.
   if(Looper.myLooper() == null) Looper.prepare();
		ContactGenie cg = null;
		try{
		cg = new ContactGenie(MessageService.this.getContentResolver(), false);	
			int numVMs = 0;
			int i;
			if(WidgetVMListvmlist != null) numVMs = WidgetVMListvmlist.size();
			if(numVMs > 0) for (i = 0; i < numVMs; i++)
				{
				// In quick mode, any entry whose ContactID is not -1 was already resolved and is
				// skipped.
				if (1 == quick && -1 != WidgetVMListvmlist.elementAt(i).ContactID) continue;
				if(WidgetVMListvmlist == null) break;
				Voicemail tempvm = WidgetVMListvmlist.elementAt(i);
				if (tempvm == null) continue;
				String looksame = tempvm.ANI;
				int j;
				for (j = 0; j < i; j++)
					{
					// Earlier entries of MsgType 4 are never used as a name source.
					if (4 == WidgetVMListvmlist.elementAt(j).MsgType) continue;
					if (looksame.equals(WidgetVMListvmlist.elementAt(j).ANI))
						{
						if(0 != WidgetVMListvmlist.elementAt(j).ContactID)
							{
							WidgetVMListvmlist.elementAt(i).CNAM = WidgetVMListvmlist.elementAt(j).CNAM;
							WidgetVMListvmlist.elementAt(i).ContactID = WidgetVMListvmlist.elementAt(j).ContactID;
							}
						else
							{
							WidgetVMListvmlist.elementAt(i).ContactID = 0;
							}
						// Clearing looksame marks the entry as resolved from a duplicate, so the
						// contacts lookup below is skipped.
						looksame = null;
						break;
						}
			
					}
				if (null != looksame)
					{
						String Name = cg.contactName(WidgetVMListvmlist.elementAt(i).ANIFormatted);
						if (null != Name)
							{
							WidgetVMListvmlist.elementAt(i).CNAM = Name;
							// Takes cg.LastID straight after the contactName call that found this
							// match.
							WidgetVMListvmlist.elementAt(i).ContactID = cg. LastID;
							}
						else
							{
							WidgetVMListvmlist.elementAt(i).ContactID = 0;
							}
					}
				}
			// On newer systems the collection widgets must be told that R.id.messages changed, or
			// they keep showing the old names.
			if(AppConfig.OsPostHoney)
				{
				ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MessageService.ServAppContext);
				int[] awids = appWidgetManager.getAppWidgetIds(thisWidget);
				if(awids.length > 0) appWidgetManager.notifyAppWidgetViewDataChanged(awids,R.id.messages);
				}
	    } catch (Exception ex) {Log.trace("MS", ex); }
	    Log.d("MS", "CUP STOP");

		}

    /**
     * Order of checks: nothing deleted shows a toast and releases the wake lock; a running empty
     * is ignored; no network shows a toast. After that, a first tap only vibrates, shows a hint
     * and records the time. Example: taps at 5000 and 5600 ms; the first sets trashtap to 5000,
     * and for the second, 5600 > 6000 is false, so the trash is emptied.
     */
    private void doemptybutton()
	{
	if(WidgetVMListvmlist == null || 0 == WidgetVMListvmlist.size() || 0 == WidgetVMListvmlist.getNumDeleted(0))
		{
		servicetoast(getString(R.string.nodelete), Toast.LENGTH_LONG);
		releaseWakeLock();
		return;
		}
	if (AppConfig.IsEmptyingTrash) return;
		{
		if (!NetInfo.checkInternetConnection(MessageService.ServAppContext))
		{
		servicetoast(getString(R.string.nonet), Toast.LENGTH_LONG);
		return;
		}
	long now = System.currentTimeMillis();
	if (now > trashtap + 1000)
	    {
	    trashtap = now;
	    if (null != MessageService.this.vbr) MessageService.this.vbr.vibrate(25);
	    servicetoast(getString(R.string.listemptyhint), Toast.LENGTH_SHORT);
	    return;
	    }
	Thread emptytd = new Thread(new Runnable()
			{
			public void run()
		    {
	    	if(Looper.myLooper() == null) Looper.prepare();
	    	// The wake lock and foreground state are taken before bgemptytrash, and the lock is
	    	// released after it.
	    	MessageService.acquireWakeLock();
	        MessageService.this.goForeGround(R.string.empty_trash);
	        MessageService.this.bgemptytrash();
	    	releaseWakeLock();
		    }
			});
	emptytd.start();
	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	super.onConfigurationChanged(newConfig);
	// A configuration change redraws the widgets on a background thread.
	updatewidgetthread();
    }

	/**
	 * Builds one RemoteViews per widget, using the light or dark layout by WidgetListcolor. It
	 * shows real counts only when the list exists, Locked is false and open is true, and loading
	 * text otherwise. Example: total 12 gives the title " " + joinfixed(all, "(12)", 15).
	 */
	private void updatelistwidget(AppWidgetManager appWidgetManager,
			int total, int newcnt, int oldcnt,	int delcnt,	boolean open)
	{
	int[] awids;
	ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
	awids = appWidgetManager.getAppWidgetIds(thisWidget);
	if (0 == awids.length) return;
	for (int i = 0; i < awids.length; i++)
        {
        // An id of 0 is skipped.
        if (0 == awids[i]) continue;
	    RemoteViews	rv;
	    if(0 == AppConfig.WidgetListcolor)
	    	{
	    	rv = new RemoteViews(getPackageName(),R.layout.widget_messageslist);
	    	}
	    else rv = new RemoteViews(getPackageName(),R.layout.widget_messageslistblk);
   	    // The powered view is hidden when either HASVTT or OptionOff is nonzero.
   	    if(0 != AppConfig.HASVTT || 0 != AppConfig.OptionOff) rv.setViewVisibility(R.id.powered, View.GONE);
		if (null == WidgetVMListvmlist || Locked || !open)
		    {
		    rv.setTextViewText(R.id.title, getString(R.string.loading_msgs));
		    rv.setTextViewText(R.id.flip1, getString(R.string.loading_msgs));
		    rv.setTextViewText(R.id.flip2, getString(R.string.loading_msgs));
		    }
		else
		    {

				String titletext = " " + UtilGenie.joinfixed(getString(R.string.all), "(" + total + ")",15);
		    	rv.setTextViewText(R.id.title,titletext);
		    	rv.setTextViewText(R.id.flip1,getString(R.string.widg_new) + " " + newcnt);
		    	rv.setTextViewText(R.id.flip2,(getString(R.string.widg_old))+" " + oldcnt + "   "+ (getString(R.string.widg_del)) + " " + delcnt);
		    	}

			// The header always opens HeaderIntent, whatever the lock state.
			PendingIntent pendingIntentClick = PendingIntent.getActivity(this, 0, HeaderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
			rv.setOnClickPendingIntent(R.id.header, pendingIntentClick);
			if (!Locked && open)
		    	{
				Intent svcIntent = new Intent(this, com.prisaza.listwidget.WidgetService.class);
				svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, awids[i]);
				// Putting the intent's own URI in its data makes each widget's service intent
				// distinct, so Android does not merge the adapters of different widgets.
				svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
				rv.setRemoteAdapter(awids[i],R.id.messages, svcIntent);
				rv.setEmptyView(R.id.messages, R.id.empty_view);
		    	
		    	// pendingIntentClick is reassigned only here. In the else branch it still holds
		    	// the header intent, so the multi and delete buttons open HeaderIntent while
		    	// locked or closed.
		    	pendingIntentClick = PendingIntent.getActivity(this, 0, SettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.widget_multi, pendingIntentClick);
				PendingIntent eClick = PendingIntent.getBroadcast(this, 0, this.EmptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.delete, eClick);
		    	}
		    else
		    	{
				rv.setOnClickPendingIntent(R.id.widget_multi, pendingIntentClick);
				rv.setOnClickPendingIntent(R.id.delete, pendingIntentClick);
		    	}
			PendingIntent clickPI = PendingIntent.getBroadcast(this, 0, this.ListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.messages, clickPI);
			appWidgetManager.updateAppWidget(awids[i], rv);
			MessageService.hasWidgets = 1;
			}
        // After the loop, every widget's list is told to reload its rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(awids,R.id.messages);
	}   
	
	void updatewidgetthread()
		{
		// The flag is read without a lock, so two callers can still both start a thread.
		if (UpdateWidget) return; //If we are doing something, return
		Thread uthd = new Thread(new Runnable()
			{
			public void run()
			    {
		    	if(Looper.myLooper() == null) Looper.prepare();
		        // Exceptions from the refresh are logged and end only this thread.
		        try{MessageService.this.updateWidgetWrapper();}
		    	catch (Exception ex) {Log.trace("MS", ex);}
			    }
			},"updatewidgetThread");
		uthd.start();
		}

	private void newpfsms(String id)
	{
	// 	sends a local broadcast about the new SMS message
 	Intent in = new Intent("SMSUPDATE");
    	in.putExtra("id", id);
	// Only receivers registered through LocalBroadcastManager for "SMSUPDATE" get this, with the
	// id extra.
	LocalBroadcastManager.getInstance((this)).sendBroadcast(in);
   	}

    /**
     * MsgType 4 never pops up, and MsgType 3 does not while PF1SMSActivity.pfsmsactive is nonzero.
     * The popnotify preference must be true. Unless popnotifywhen is true, a popup appears only
     * while the screen is off; for example, with popnotify true, popnotifywhen false and the
     * screen on, nothing appears.
     */
    private void popupnotification(Voicemail vm, boolean force, VoicemailList.MsgTypes mt)
    {
 	if(4 == vm.MsgType || (3 == vm.MsgType && 0 != PF1SMSActivity.pfsmsactive)) return;
   	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	Boolean pn = mPrefs.getBoolean("popnotify",false);
	if(!pn) return;
	boolean pw = mPrefs.getBoolean("popnotifywhen",false);
   	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	Log.e("MS", "POPNOTE " + pw + "/" + pm.isScreenOn());
    if(!pw && pm.isScreenOn()) return;
		ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
		String Name = ContactList.contactName(vm.ANIFormatted);
		// The name is looked up again here, so the popup shows a current contact even before the
		// worker pass.
		if (null != Name) { vm.CNAM = Name;	vm.ContactID = ContactList.LastID;}
    	widgetmenu(vm, true, mt);
    }

    /**
     * Adds the message details and, when mt is given, its counts to the WidgetMenu intent.
     * NEW_TASK is needed because the start comes from an application context, not an activity.
     */
    private void widgetmenu(Voicemail vm, boolean pop, VoicemailList.MsgTypes mt)
    {
    Intent cIntent = new Intent(MessageService.ServAppContext, com.prisaza.voicemailplus.ui.WidgetMenu.class);
	if (null != vm)
	    {
	    cIntent.putExtra("id", vm.DomainID);
	    cIntent.putExtra("fromname", vm.CNAM);
	    cIntent.putExtra("contactid", vm.ContactID);
	    cIntent.putExtra("filename", vm.getVMFilename());
	    if (null != mt)
	        {
	        cIntent.putExtra("msgs", mt.total);
	        cIntent.putExtra("new", mt.newmsgs);
	        cIntent.putExtra("del", mt.del);
	        }
	    }
	cIntent.putExtra("widget", true);
	if(pop) cIntent.putExtra("pop", true);
    cIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
    		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    		| Intent.FLAG_ACTIVITY_CLEAR_TOP
    		| Intent.FLAG_ACTIVITY_NEW_TASK
    		);
    // A failed start is logged, and the widgets are still refreshed on this thread.
    try { MessageService.ServAppContext.startActivity(cIntent);} catch(Exception ex) {Log.trace("MS", ex);}
	updateWidgetWrapper();
    }

    void servicetoast(final CharSequence message,final int len)
    {
    // Posting lets worker threads show toasts; message and len are final so the Runnable can
    // capture them.
    myHandler.post(new Runnable()
		{
		public void run()
		    {
		    Toast.makeText(getApplicationContext(),message,len).show();
		    }
		});
    }

    void checkMissedCallCounter()
    {
    // Acts only when countAccounts(true) is 0 and MissedCounter has reached 4.
    if (0 < FileVMStore.countAccounts(true)) return;
	if (4 > AppConfig.MissedCounter) return;
	// .PRTime is reset before the nomsgignore check, so it is reset even when the warning is
	// suppressed.
	FileVMStore.setOption(".PRTime",0);
	boolean warnmc = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nomsgignore",false);
	// When nomsgignore is set, MissedCounter is not reset, so this path repeats on every later
	// call.
	if(warnmc) return;
    NoMessageHelp = 1;
	// With a running main app the hint goes to its top text, otherwise a notification is posted.
	if(MainApp != null) MainApp.SetTopText(getString(R.string.missedcalls),0,1,0,0);
	else missedcallnotification();
    AppConfig.MissedCounter = 0;
    AppSettings.saveprefs(this);
    }
    
    void launchmyintent(final Intent cIntent, final int delay)
    {
    Log.e("MS", "Launch: delay=" + delay);
    UtilGenie.dumpintent(cIntent);
 	// Runs on its own thread so the delay does not block the caller; the service stays foreground
 	// from before the sleep until after the start.
 	Thread bthd = new Thread(new Runnable()
		{
		public void run()
		    {
    		MessageService.this.goForeGround(0);
    		// An interrupted sleep just starts the activity early.
    		try { Thread.sleep(delay); } catch (InterruptedException ex) {}
    		try { MessageService.this.getApplication().startActivity(cIntent);}
    		catch(Exception ex) { Log.trace("MS", ex); }
    		MessageService.stopfg();
    		}
		},"BThread");
    bthd.start();
    }
    
    /**
     * Posts or replaces the notification with this id. notify 0 sets no sound, and -1 sets the
     * silent resource. Any other value follows the ringer mode: 1 (vibrate) uses the default
     * vibration, and 2 (normal) uses soundfile, then the saved .notifysound, then the bundled
     * esp_bong. Other ringer values set nothing.
     */
    static void newnotify(int id, int notify, boolean canclick, boolean pin, long when, CharSequence title,
    		CharSequence text, int icon, Bitmap largeicon, 
    		PendingIntent cIntent,PendingIntent playintent,CharSequence bigmsg,CharSequence bigsummary,
    		int action1,int a1string,PendingIntent a1Intent,
    		int action2,int a2string,PendingIntent a2Intent,
    		int action3,int a3string,PendingIntent a3Intent,
    		String soundfile)
	    {
	   	if(Looper.myLooper() == null) Looper.prepare();
	    try {	NotificationManager mNm = (NotificationManager) ServAppContext.getSystemService(NOTIFICATION_SERVICE);
	    final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

	    NotificationCompat.Builder n = new NotificationCompat.Builder(MessageService.ServAppContext).setContentTitle(title)
	  		.setContentText(text)
	  		.setSmallIcon(icon)
	  		.setCategory("msg")
	  		.setOngoing(pin)
	  		.setAutoCancel(canclick)
	  			.setGroup("FVM+");
	    if(null != cIntent) n.setContentIntent(cIntent);

	    if(AppConfig.OsPostJB)
	    {
	    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(MessageService.ServAppContext);
	    	boolean multino = mPrefs.getBoolean("multinotify",false);
	    	// Unless multinotify is set, all earlier notifications from the app are cancelled, so
	    	// only this one shows.
	    	if (!multino) mNm.cancelAll();
	    	if(AppConfig.OsPostLollipop)
	    		{
	    		boolean trynohup = mPrefs.getBoolean("noheadsup",false);
	    		// A priority of 1 (high) allows heads-up display unless noheadsup is set.
	    		if(!trynohup) n.setPriority(1);
	    		}
	    }
	    if(null != largeicon) n.setLargeIcon(largeicon);
	    if (null != bigmsg) n.setStyle(new NotificationCompat.BigTextStyle().bigText(bigmsg).setSummaryText(bigsummary));
	    
	    // The wear extender is attached only when playintent is given. Its play action sits at
	    // index 0 and is made the content action, and actions 1 to 3 follow it.
	    if (null != playintent)
	    {
	    wearableExtender.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play,
                "TEST", playintent).build());
	    wearableExtender.setContentAction(0);
	    }

	    // An icon of 0 leaves a slot unused; when the icon is nonzero, its string resource id must
	    // be valid.
	    if (0 != action1)
        {
	    n.addAction(action1, ServAppContext.getString(a1string), a1Intent);
	    wearableExtender.addAction(new NotificationCompat.Action.Builder(action1,
                    ServAppContext.getString(a1string), a1Intent).build());
        }
	    if (0 != action2)
        {
	    n.addAction(action2, ServAppContext.getString(a2string), a2Intent);
	    wearableExtender.addAction(new NotificationCompat.Action.Builder(action2,
                    ServAppContext.getString(a2string), a2Intent).build());
        }
	    if (0 != action3)
        {
	    n.addAction(action3, ServAppContext.getString(a3string), a3Intent);
	    wearableExtender.addAction(new NotificationCompat.Action.Builder(action3,
                    ServAppContext.getString(a3string), a3Intent).build());
        }

	    if (null != playintent)
	    n.extend(wearableExtender);

	    if(0 != notify)
		    {
		    if(-1 == notify) n.setSound(Uri.parse("android.resource://com.prisaza.voicemailplus.and/raw/silent"));
		    else
		    	{
		    	int ringer = Settings.System.getInt(MessageService.ServAppContext.getContentResolver(), Settings.System.MODE_RINGER, -1);
		    	switch (ringer)
		    		{
		    		case 1:
		    			n.setDefaults(Notification.DEFAULT_VIBRATE);
		    			break;
					case 2: 
		    			if (soundfile != null) {
		    				n.setSound(Uri.parse(soundfile), AudioManager.STREAM_NOTIFICATION);
		    				break;
		    			}
						soundfile = FileVMStore.getStringOption(".notifysound");

						if (soundfile != null)
							n.setSound(Uri.parse(soundfile), AudioManager.STREAM_NOTIFICATION);
						else
							n.setSound(Uri.parse("android.resource://com.prisaza.voicemailplus.and/raw/esp_bong"),AudioManager.STREAM_NOTIFICATION);
						break;
		    		}
		    	}
		    }
	    if(AppConfig.FlashLED)
	    {
	    int c;
	    // LEDColor picks an ARGB value; 8 and any unknown index give 0. The light is on for 400 ms
	    // and off for 1000 ms.
	    switch(AppConfig.LEDColor)
	    {
		case 0: c = 0xff00ff00; break;
		case 1: c = 0xffe00000; break;
		case 2: c = 0xff0000ff; break;
		case 3: c = 0xff3030c8; break;
		case 4: c = 0xffffa500; break;
		case 5: c = 0xff00d0d0; break;
		case 6: c = 0xffff00ff; break;
		case 7: c = 0xffffff00; break;
		default:
		case 8: c = 0; break;
	    }
	    n.setLights(c,400,1000);
	    }
		    n.setWhen(when);
	    // Any failure, including a null ServAppContext, is logged, and no notification is posted.
	    mNm.notify(id, n.build());
	   } catch (Exception ex) {Log.trace("MS",ex);}
	    }
}

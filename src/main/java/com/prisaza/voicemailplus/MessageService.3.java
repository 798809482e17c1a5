/*
 * Runs a long-lived background thread that wakes on a timer, records a heartbeat, polls for new
 * voicemail and, once a day or when forced, reports device and mailbox statistics to the server.
 * The server's XML reply drives remote actions (wipe, lock, unlock, password removal, sync, debug
 * logging) and carries registration state, the VTT account count and update availability, which
 * are written into AppConfig and saved. Message checks run on separate threads and are coordinated
 * through the shared volatile Checkingformessages flag. The loop, phoneHome and checkformessages
 * also share static state such as ForcePhoneHome, RetryMissed and the wake lock. Results reach the
 * user through MainApp when it is set, and otherwise through notifications and widget updates.
 */
package com.prisaza.voicemailplus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import java.io.StringReader;
import java.util.AbstractList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;

public final class MessageService extends Service implements VoicemailAppService {
	/**
	 * Set by a reply that carries a lock action and cleared by the first later OK reply without
	 * one; while it is set, the ".aud" option holds "ear".
	 */
	private static boolean Locked = false;

	public static String DevicePhoneNumber = "";
	static String DeviceNum = "";
	static String MSPhoneNumber = "";

	/**
	 * Wall-clock time of the loop's latest wake-up, also saved as the ".beat" option on every
	 * pass.
	 */
	public static volatile long Beat = 0;

	static volatile PowerManager.WakeLock WakeLock;
	static volatile int lockcount = 0;
	static Thread PhoneHomeThread;
	/**
	 * True from the account check in checkformessagesThread until that check completes; while it
	 * is set, the loop and checkformessages do not start another check.
	 */
	static volatile boolean Checkingformessages = false;
	/**
	 * Bypasses the one-day wait before the next report; set when no number is available and
	 * cleared just before each report attempt.
	 */
	static volatile boolean ForcePhoneHome = false;
	/**
	 * A nonzero value makes the loop call startreceivers after its next wake-up and then reset the
	 * flag to zero.
	 */
	static int Exitflag;
	/**
	 * Reset to null whenever a call on it throws, so later results fall back to notifications and
	 * widget updates.
	 */
	static VoicemailAppService MainApp;
	/**
	 * A nonzero value keeps interval polling active and shortens the loop's sleep; a completed
	 * message check resets it to 0.
	 */
	static long RetryMissed;
	static Context ServAppContext;
	public static volatile int ServiceState = -1;
	static volatile boolean ForeGround = false;
	Intent HeaderIntent;
	/**
	 * Rebuilt for each message check and dropped when it ends, so phoneHome includes stats only
	 * while a check is in progress.
	 */
	volatile VoicemailList VMList;

	// Starts the background loop that polls for messages and periodically reports to the server;
	// if the loop is already running it is interrupted to wake it up early.
	private void phoneHomeThread()
	{
		// A running loop is interrupted rather than replaced; this cuts its sleep short (the empty
		// catch absorbs the exception), so the next pass starts at once.
		if (PhoneHomeThread != null && PhoneHomeThread.isAlive())
			PhoneHomeThread.interrupt();
		else
		{
			PhoneHomeThread = new Thread(new Runnable()
			{ public void run()
				{ Looper.prepare();
					Log.d("MS", "phone home thread start");
					// Short startup delay before the first pass.
					try {Thread.sleep(2000);}
					catch (Exception e) {}
					long beatdiff;
					NetInfo.NetStat ns;
					int failcnt = 0;
					PowerManager.WakeLock wl = null;
					PowerManager pm;
					pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					// The local wake lock is held while a pass runs and released before each
					// sleep; the shared WakeLock is only created here if it does not exist yet.
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VM+PHTWL");
					if (WakeLock == null)
						WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VM+WL");
					try { wl.acquire(); }
					catch (Exception e) { }
					// A positive result from appNotRunningCheck goes to runNotify only when the
					// "runignore" preference is true.
					beatdiff = appNotRunningCheck();
					if (0L < beatdiff)
					{
						if (PreferenceManager.getDefaultSharedPreferences(ServAppContext).getBoolean("runignore", false) == true)
							runNotify(beatdiff);
					}
					// Setting ".pendpush" at start makes the first pass run a message check.
					FileVMStore.setOption(".pendpush", true);
					while (true)
					{
						Beat = System.currentTimeMillis();
						FileVMStore.setOption(".beat", Beat);
						Log.d("MS", "awake " + ForcePhoneHome +"/" + FileVMStore.isOption(".pendpush") + "/" + RetryMissed  + "/ SERV " + ServiceState + "/ MC " + AppConfig.MissedCounter + "/POLL " + AppConfig.PollEnabled + "/int " + AppConfig.CheckInterval + "/rfp " + AppConfig.RegFailPoll);
						try
						{
							// When external storage is unmounted and internal storage is not
							// configured, the polling and reporting work is skipped, but the
							// status updater and the sleep below still run.
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !AppConfig.UseInternal)
								Log.d("MS", "skip loop, sdcard not mounted");
							else
							{
								if (AppConfig.RemInterval > 0)
									intervalcheck();
								c2dmregister();
								if (!Checkingformessages && FileVMStore.isOption(".pendpush")){
									Log.d("MS", "Not checking, push pending");
									checkformessages(false, null);
								}
								// Interval polling applies when a missed retry is pending,
								// registration-failure polling is on, or polling is enabled with a
								// positive interval, and never while a check is running.
								if ((0L != RetryMissed || 0L != AppConfig.RegFailPoll || (AppConfig.CheckInterval > 0 && AppConfig.PollEnabled)) && !Checkingformessages)
									messagesintervalcheck();
								String num = null;
								if (AppConfig.AccountList != null && AppConfig.AccountList.size() != 0)
									num = AppConfig.AccountList.get(0).accountnumber;
								// The first account's number is preferred; MSPhoneNumber is used
								// only if reading AppConfig.PhoneNumber throws.
								if (num == null ||  num.length() == 0)
								{
									try {num = AppConfig.PhoneNumber;}catch (Exception e){if (MSPhoneNumber.length() > 0)num = MSPhoneNumber;}
								}
								long vt = FileVMStore.getLongOption(".VersionTime");
								// Example: with ".VersionTime" at 1,000,000 ms, a report is due
								// once the clock passes 87,400,000 ms, or at once when forced.
								if (System.currentTimeMillis() > vt + 86400000L || ForcePhoneHome) // 1 day in millis
								{
									try
									{
										// With no number, the loop forces a report and waits 10 s;
										// failcnt only grows when that wait is interrupted, so
										// after ten interrupted waits the report goes out with an
										// empty number.
										if (num.length() != 0 || 10 <= failcnt)
										{
											ns = NetInfo.networkStatus(ServAppContext, false);
											// In power-save mode without a connection, or when the
											// network is blocked, the service tries the foreground
											// first and then reads the network state again.
											if ((ns.powerSave && !ns.connected) || ns.blocked)
											{
												goForeGround(0);
												ns = NetInfo.networkStatus(ServAppContext, false);
											}
											if (ns.connected)
											{
												// A scheduled (not forced) report on a registered
												// device first runs a message check synchronously on
												// this thread.
												if (!ForcePhoneHome && AppConfig.IsRegistered)
													checkformessagesThread();
												acquireWakeLock();
												goForeGround(0);
												ForcePhoneHome = false;
												failcnt = 0;
												// ".VersionTime" is only updated by an OK reply
												// inside phoneHome, so a failed or rejected report
												// is tried again on the next pass.
												try {phoneHome(num);}
												catch (Exception e)
												{ Log.trace("MS", e);ForcePhoneHome = true;}
												checkmailboxspace();
												releaseWakeLock();
											}
										}
										else
										{	ForcePhoneHome = true;
											try { Thread.sleep(10000); }
											catch (Exception e) { ++failcnt; }
										}
									}
									catch (Exception e) {}
								}
								if (AppConfig.RemInterval > 0)
									intervalcheck();
								if (!AppConfig.UseInternal)
									sdcardinfo(true);
								if (AppConfig.ContactsChanged)
								{
									AppConfig.ContactsChanged = false;
									updateWidgetWrapper();
								}
							}
							// Status updates start on every pass that has internet access, even
							// when storage work was skipped.
							if (NetInfo.checkInternetConnection(ServAppContext))
								MessageStatusUpdater.startupdates();
							try {wl.release();}
							catch (Exception e) {}
							// Sleeps 10 minutes (1 minute on dev devices) when no reminder
							// interval, check interval or missed retry is set; otherwise 35 s (30
							// s on dev devices).
							try { if (AppConfig.IsDevDevice == true) { Log.d("MS", "DEVDEVICE sleep " + AppConfig.RemInterval + "/" + AppConfig.CheckInterval + "/" + RetryMissed + "/" + lockcount); if (AppConfig.RemInterval == 0 && AppConfig.CheckInterval == 0 && 0L == RetryMissed) Thread.sleep(60000); else Thread.sleep(30000); } // 1 min
							else { Log.d("MS", "sleep " + AppConfig.RemInterval + "/" + AppConfig.CheckInterval + "/" + RetryMissed + "/" + lockcount); if (AppConfig.RemInterval == 0 && AppConfig.CheckInterval == 0 && 0L == RetryMissed) Thread.sleep(600000); else Thread.sleep(35000); } } // 10 min
							catch (Exception e) { }
						}
						catch (Exception e)
						{ Log.trace("MS", e);
						}
						// The wake lock is taken again after sleeping, so the next pass runs while
						// holding it.
						try {wl.acquire();}
						catch (Exception e) { }
						Log.d("MS", "up FG:" + ForeGround + " / WL: "+ lockcount);
						if (Exitflag != 0)
						{
							Exitflag = 0;
							startreceivers();
						}
					}				
				}}, "PHT");
			PhoneHomeThread.start();
		}
	}
	/**
	 * Sends one version and statistics report for num and applies the reply. Every exception is
	 * caught and logged here, so the loop keeps running; an empty or non-OK reply changes no
	 * state.
	 */
	void phoneHome(String num)
	{
		try
		{
			String vals = "mn," + num + ",os,10074,event,VERSION,event_data," + AppConfig.FVMP_VERSION.toString()
						+ ",mccmnc," + AppConfig.MCCMNC + ",andsdk," + Build.VERSION.SDK_INT + ",osver," + Build.VERSION.RELEASE + ",carrier," + AppConfig.Carrier
						+ ",rawnum," + DeviceNum + ",device," + G.PHONE_MODEL;
			String[] parms = null;
			if (VMList != null)
			{
				// Comma-joined mailbox stats in this order: total, new, deleted, LastMessage, then
				// the sync, delete and run times and the run count.
				String stat = VMList.getCount() + "," + VMList.getNumNew() + "," + VMList.getNumDeleted(0) + "," + LastMessage
						+ "," + FileVMStore.getLongOption(".SyncTime") + "," + FileVMStore.getLongOption(".DelTime")
						+ "," + FileVMStore.getLongOption(".RunTime") + "," + FileVMStore.getLongOption(".Runs");
				parms = new String[]{"stats", stat};
			}
			String u = "/vmpsignup" + UtilGenie.ug("`rg~cuc");
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION = true;
			mc.NOPHP = true;
			String s = "";
			try { s = mc.getString(null, null, u, vals, parms);	}
			catch (Exception e) { Log.trace("MS", e); }
			if (s == null || s.length() == 0)
				return;
			// The reply is parsed as namespace-aware XML, and values are read by colon-separated
			// element paths.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLWebResponseHandler rh = new XMLWebResponseHandler();
			sp.parse(new InputSource(new StringReader(s)), rh);
			String stat = rh.getChars("phone_home_result:status");
			String rv;
			if ("OK".equals(stat))
			{
				// A wipe action deletes stored data, marks the list to be cleared, refreshes any
				// open inbox and acknowledges with the returned value.
				rv = rh.getChars("phone_home_result:vmp_actions:wipe");
				if (rv != null && rv.length() > 0)
				{
					FileVMStore.DeleteData(false);
					AppConfig.ClearList = true;
					if (MainApp != null)
					{
						try
						{
							AppConfig.ClearList = true;
							MainApp.refreshInbox();
						}
						catch (Exception e)
						{ MainApp = null;
							Log.trace("MS", e);
						}
					}
					AckRequest.ackrequest(num, rv);
				}
				// The lock check and the implicit unlock form one chain, so a reply without a lock
				// action always clears an earlier lock.
				rv = rh.getChars("phone_home_result:vmp_actions:lock");
				if (rv != null && rv.length() > 0)
				{
					Locked = true;
					FileVMStore.setStringOption(".aud", "ear");
					if (MainApp != null)
					{
						try
						{
							MainApp.refreshInbox();
						}
						catch (Exception e)
						{ MainApp = null;
							Log.trace("MS", e);
						}
					}
					else
						updateWidgetWrapper();
					Log.e("MS", "locked");
					AckRequest.ackrequest(num, rv);
				}
				else if (Locked)
				{
					FileVMStore.setStringOption(".aud", "");
					Locked = false;
					updateWidgetWrapper();
					Log.e("MS", "unlocked");
				}
				// An unlock action clears both stored ".Reg" options.
				rv = rh.getChars("phone_home_result:vmp_actions:unlock");
				if (rv != null && rv.length() > 0)
				{
					FileVMStore.setStringOption(".Reg", "");
					FileVMStore.setStringOption(".Reg2", "");
					Log.e("MS", "password removed");
					AckRequest.ackrequest(num, rv);
				}
				rv = rh.getChars("phone_home_result:vmp_actions:sync");
				if (rv != null && rv.length() > 0)
				{
					Log.e("MS", "Sync request");
					AppConfig.Sync = true;
					AckRequest.ackrequest(num, rv);
				}
				rv = rh.getChars("phone_home_result:vmp_actions:debugon");
				if (rv != null && rv.length() > 0)
				{
					Log.debugOnOff(true, false, this);
					AckRequest.ackrequest(num, rv);
				}
				rv = rh.getChars("phone_home_result:vmp_actions:debugoff");
				if (rv != null && rv.length() > 0)
				{
					Log.debugOnOff(false, false, this);
					AckRequest.ackrequest(num, rv);
				}
				rv = rh.getChars("phone_home_result:vmp_actions:debugsubmit");
				if (rv != null && rv.length() > 0)
				{
					// The debugsubmit action sets AfterResume to 99 and turns debug logging on
					// with its second flag set.
					AppConfig.AfterResume = 99;
					Log.debugOnOff(true, true, this);
					AckRequest.ackrequest(num, rv);
				}

				boolean f = false;
				// Only the exact string "TRUE" counts as a forced update.
				rv = rh.getChars("phone_home_result:force_update");
				if (rv != null && "TRUE".equals(rv))
						f = true;

				// A missing count marks the device unregistered; a count of 0 leaves the
				// registration flags as they are but still refreshes the VTT settings. A
				// non-numeric count throws, and the outer catch then skips every remaining step,
				// including the ".VersionTime" update.
				rv = rh.getChars("phone_home_result:event_response:subscriber_information:accounts_identified");
				if (rv != null && rv.length() > 0)
				{
					if (Integer.parseInt(rv) > 0)
					{	FileVMStore.setOption(".Register", true);
						AppConfig.IsRegistered = true;
						AppConfig.Registering = false;
					}
					String vtt = rh.getChars("phone_home_result:event_response:subscriber_information:vtt_accounts");
					if (vtt != null && vtt.length() > 0)
					{	AppConfig.HASVTT = Integer.parseInt(vtt);
						AppSettings.setvttparms(this);
					}
					else
					{	AppConfig.HASVTT = 0;
						AppSettings.setvttparms(this);
					}
				}
				else
				{	FileVMStore.setOption(".Register", false);
					AppConfig.IsRegistered = false;
				}
				boolean Force = f;
				long nowTime = System.currentTimeMillis();
				// Recording the time here starts the next one-day wait; it is reached only after
				// an OK reply has been processed this far.
				FileVMStore.setOption(".VersionTime", nowTime);
				AppConfig.availVer = rh.getChars("phone_home_result:event_response:os_information:current_version");
				String install = rh.getChars("phone_home_result:event_response:os_information:install_cab");
				AppConfig.installcab = install;
				AppConfig.forceUpdate = f;
				AppSettings.saveprefs(this);
				if (AppConfig.availVer != null && AppConfig.availVer.length() > 0)
				{
					Log.d("MS", "VERSION: Cur:" + AppConfig.FVMP_VERSION + " Avail:" + AppConfig.availVer + " " + AppConfig.forceUpdate);
					// A newer version is shown as a notification with an update action when no app
					// is attached; otherwise the app is told directly.
					if (AppConfig.FVMP_VERSION.lt(AppConfig.availVer))
					{
						if (MainApp == null)
						{
							String body, body1;
							Intent i;
							Bitmap b;
							int id = 96969696;
							int bi = R.drawable.downloadxhdpi;
							int action1ic = 0;
							int action1id = 0;
							PendingIntent action1pi = null;
							int action2ic = 0;
							int action2id = 0;
							PendingIntent action2pi = null;
							int action3ic = 0;
							int action3id = 0;
							PendingIntent action3pi = null;
							try
							{
								body = getString(R.string.new_version);
								body1 = AppConfig.availVer + " " + getString(R.string.new_ver_text);
								Intent updateintent = new Intent(Intent.ACTION_VIEW);
								// The install URL from the reply becomes the target of the update
								// action.
								updateintent.setData(Uri.parse(AppConfig.installcab));
								action1ic = R.drawable.downloadxhdpi;
								action1id = R.string.update;
								action1pi = PendingIntent.getActivity(this, 0, updateintent, PendingIntent.FLAG_UPDATE_CURRENT);
								i = HeaderIntent;
								int request = id;
								b = BitmapFactory.decodeResource(getResources(), R.drawable.pflogo);
								newnotify(id, 0, AppConfig.forceUpdate, AppConfig.forceUpdate, System.currentTimeMillis(), body, body1,
										bi, b, PendingIntent.getActivity(this, request, i, PendingIntent.FLAG_UPDATE_CURRENT), null, body1,
										null, action1ic, action1id, action1pi, action2ic, action2id, action2pi,
										action3ic, action3id, action3pi, null);
							}
							catch (Exception e)
							{
								Log.trace("MS", e);
							}
						}
						else
						{
							try
							{
								MainApp.updateAvailable(AppConfig.availVer, Force, install);
							}
							catch (Exception e)
							{ MainApp = null;
								Log.trace("MS", e);
							}
						}
					}
					else
					{
						// When the available version is not newer, or none is given, any earlier
						// update offer is cleared.
						AppConfig.availVer = null;
						AppConfig.forceUpdate = false;
					}
				}
				else
				{
					AppConfig.availVer = null;
					AppConfig.forceUpdate = false;
				}
				// Account options are fetched again after every OK reply.
				OptionSettings.OptionsResponse or = OptionSettings.getopt(num);
				if (or != null)
					AppSettings.updateopts(this, or);
				checkAccountOptions();
			}
		}
		catch (Exception ex)
		{ Log.trace("MS", ex); }
	}
	
	/**
	 * Starts a worker-thread message check when none is running and the network is connected.
	 * Otherwise it posts a warning notification, with the network reason appended, only when warn
	 * is set, warntext is non-null and there is no connection.
	 */
	void checkformessages(boolean warn, final String warntext)
	{
		NetInfo.NetStat ns = NetInfo.networkStatus(ServAppContext, false);
		if ((ns.powerSave && !ns.connected) || ns.blocked)
		{
			goForeGround(0);
			ns = NetInfo.networkStatus(ServAppContext, false);
		}
		if (!Checkingformessages && ns.connected)
		{
			Thread t = new Thread(new Runnable()
			{ public void run()
	        	{
                checkformessagesThread();
                // The wake lock is released after the check finishes on the worker thread, or
                // immediately below when no check is started.
                releaseWakeLock();
	        	}});
			t.start();
		}
		else
		{	Log.d("MS", "Checkmsg: " + Checkingformessages + " / " + ns.connected);
			if (ns.connected == false && warn && warntext != null)
			{	newnotify(90210, 1, true, false, System.currentTimeMillis(),
					ServAppContext.getString(R.string.warnings), warntext, R.drawable.statlogo, 
					BitmapFactory.decodeResource(getResources(), R.drawable.pflogo),
					null, null, warntext + ns.reason, 
	                null, 0, 0, null,
	                0, 0, null,
	                0, 0, null,
	                "android.resource://com.prisaza.voicemailplus.and/raw/esp_bong");
			}
	        releaseWakeLock();
		}
	}
	static volatile long LastCheck;
	static long LastMessage = 0;
	/**
	 * Runs one message check on the calling thread: it loads the local voicemail list and passes
	 * the first account's credentials to checkmsgcache. It returns at once while registration is
	 * in progress.
	 */
	void checkformessagesThread()
	{
		if (AppConfig.Registering)
			return;
		// Prepares a Looper only when the calling thread has none, so the same method works on the
		// loop thread and on worker threads.
		if (Looper.myLooper() == null)
			Looper.prepare();
		try
		{
			LastCheck = System.currentTimeMillis();
			Log.d("MS", "checkmessages thread");
			AbstractList<AccountEntry> accountlist = AppConfig.AccountList;
			if (accountlist == null || accountlist.size() == 0)
			{
				Log.e("MS", "can't checkmessages, no config info...");
				// Clearing ".pendpush" stops the loop from starting a new check on every pass
				// while no account is configured.
				FileVMStore.setOption(".pendpush", false);
				if (MainApp != null)
					MainApp.SetTopText(getString(R.string.cant_check_msgs) + "\n" + getString(R.string.no_account_config), 0, 1, 0, 0L);
				else
				{
					showNotification(getString(R.string.app_name), getString(R.string.cant_check_msgs),
							getString(R.string.no_account_config_check), false, -1, null, null);
				}
				updateWidgetWrapper();
				return;
			}
			// The flag is set only after the account check, so the early returns above leave it
			// unchanged.
			Checkingformessages = true;
			if (VMList != null)
				VMList.clearlist();
			VMList = new VoicemailList();
			Voicemail.getVoicemails(this, -1, VMList);
			String n = accountlist.get(0).accountnumber;
			String t = null;
			// Example: a device number of "5551234567" is used as is, while "15551234567" (11
			// digits) or any number starting with 0 or 1 falls back to the account number.
			if (10 == DevicePhoneNumber.length() && !DevicePhoneNumber.startsWith("0") && !DevicePhoneNumber.startsWith("1"))
				t = DevicePhoneNumber;
			else
				t = n;
			checkmsgcache(accountlist.get(0).accountnumber, t, accountlist.get(0).password);
			updateWidgetWrapper();
			if (VMList != null)
				VMList.clearlist();
			VMList = null;
			Checkingformessages = false;
			// Clearing a pending retry lets the loop return to its long sleep when no other
			// interval is set.
			RetryMissed = 0;
		}
		catch (Exception e)
		{ Log.trace("MS", e); }
	}
}

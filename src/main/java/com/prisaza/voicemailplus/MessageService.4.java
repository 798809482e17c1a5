/*
 * Retrieves voicemail notices from the server, keeps the app's push or poll registration current,
 * and handles command messages as an Android service. checkmsgcache fetches the server's SMS cache
 * through MiddleComm, passes each body containing "PFMA:" to processVoicemail, and then clears
 * that entry with deleteFromCache. c2dmregister picks poll or push registration at most once a
 * day. updateserverreg reports the id to the server on a background thread. processAction
 * dispatches incoming command strings. The interval methods drive reminders and message checks
 * from timestamps kept in FileVMStore and in statics shared across the app. User-facing text goes
 * to MainApp when it is non-null, or else is queued in AppConfig's NextTopText fields.
 */
package com.prisaza.voicemailplus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.prisaza.util.NetInfo;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.push.UpdatePushReg;
import java.net.URLDecoder;
import java.util.AbstractList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MessageService extends Service implements VoicemailAppService {
	public static String DevicePhoneNumber = "";
	/**
	 * Context that the static methods use for network checks and string lookups; they read it
	 * without a null check.
	 */
	static Context ServAppContext;
	/**
	 * When non-null, the running app UI; status text goes straight to it, otherwise it is queued
	 * in AppConfig or shown as a notification.
	 */
	static VoicemailAppService MainApp;
	private static boolean Locked;
	volatile VoicemailList VMList;
	/**
	 * A non-zero value makes messagesintervalcheck check once the interval has passed; it is
	 * logged and reset to 0 when that check runs.
	 */
	static long RetryMissed;
	static String DeviceNum = "";
	static String MSPhoneNumber = "";
	/**
	 * Start of the CheckInterval window in messagesintervalcheck.
	 */
	static volatile long LastCheck;
	/**
	 * Set while updateWidgets runs, so a nested call through updateWidgetWrapper returns without
	 * updating.
	 */
	static volatile boolean UpdateWidget;
	/**
	 * Makes c2dmregister register even inside the 24-hour window; cleared when server registration
	 * fails.
	 */
	static volatile boolean ForcePhoneHome;

	final MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
	public static int NoMessageHelp;


	/**
	 * Fetches the server-side SMS cache for number and processes each cached voicemail notice;
	 * does nothing without an internet connection, and any exception is logged and ends the run.
	 */
	private void checkmsgcache(String dnis, String number, String password) {

		if (NetInfo.checkInternetConnection(ServAppContext)) {
			try {
				// number falls back to dnis when it is null, empty, "0000000000" or starts with
				// "1011".
				if (null == number || number.startsWith("1011")
						|| "0000000000".equals(number) || 0 == number.length()) {
					number = dnis;
				}
				Log.i("MS", "Checking msgcache: " + number);
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
				Document doc = null;
				int tries = 0;
				// A null document counts a try and waits 5 s; the third null returns. A non-null
				// document sets tries past the limit and leaves the loop.
				while (3 > tries) {
					MiddleComm mc = new MiddleComm();
					mc.NOSESSION = true;
					Log.i("MS", "getmsgcache Try: " + tries);
					try {

						// The request is comma-separated key,value pairs, sent without a session
						// because NOSESSION is set.
						String u = "action,GET_SMS_CACHE,dnis," + dnis + ",pw,"
								+ password + ",dnis_list," + number + ",device,"
								+ DeviceNum;

						doc = mc.get(dnis, password,
								AppConfig.MFE, u, null);

						if (null == doc) {
							tries++;
							if (3 <= tries) {
								Log.i("MS", "getmsgcache exiting: tomany tries");
								return;
							}
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
							}
						} else {
							tries = 5;
							break;
						}
					} catch (Exception e) {
						Log.trace("MS", e);
					}
				}
				NodeList msgs = doc.getElementsByTagName("MESSAGE");
				int msglen = msgs.getLength();
				Log.i("MS", "length =" + msglen);
				// With no MESSAGE elements, a result whose msg attribute starts with "ERROR" shows
				// cant_check_msgs (in the UI if present, else as a notification), clears the
				// pending-push flag and returns before the counters below are reset.
				if (0 == msglen) {
					NodeList r = doc.getElementsByTagName("result");
					if (r.getLength() > 0) {
						Node n = r.item(0);
						NamedNodeMap a = n.getAttributes();
						String s = a.getNamedItem("msg").getNodeValue();
						if (s.startsWith("ERROR")) {
							if (null != MainApp) {
								MainApp.SetTopText(
										getString(R.string.cant_check_msgs),
										0, 1, 0, 0);
							} else {
								showNotification(
										getString(R.string.app_name),
										getString(R.string.cant_check_msgs),
										"", false, -1, null, null);
							}
							FileVMStore.setOption(".pendpush", false);
							return;
						}
					}
				}
				// Reached on a reply with messages or on an empty non-error reply: missed and help
				// counters are reset, the pending-push flag is cleared and prefs are saved.
				AppConfig.MissedCounter = 0;
				NoMessageHelp = 0;
				FileVMStore.setOption(".pendpush", false);
				AppSettings.saveprefs(this);
				for (int i2 = 0; i2 < msglen; i2++) {
					NodeList msgNode = msgs.item(i2).getChildNodes();
					String domainID = "";
					String smsmsg = "";

					int nds = msgNode.getLength();
					for (int x = 0; x < nds; x++) {
						Node msgItem = msgNode.item(x);

						// Each child that has text is URL-decoded as UTF-8, and a child that fails
						// to decode is skipped. SMS_CACHE supplies the body and DOMAINID the id
						// later passed to deleteFromCache.
						if (msgItem.hasChildNodes()) {
							String value;
							try {
								value = URLDecoder.decode(msgItem
										.getFirstChild().getNodeValue(),
										"UTF-8");
							} catch (Exception e) {
								continue;
							}
							String name = msgItem.getNodeName();

							if ("SMS_CACHE".equals(name)) {
								smsmsg = value;
								continue;
							}
							if ("DOMAINID".equals(name)) {
								domainID = value;
								continue;
							}
						}
						// Only a body containing "PFMA:" is handled as a voicemail notice, and it
						// is then cleared from the server cache under the current domainID.
						if (smsmsg.length() > 0 && smsmsg.contains("PFMA:")) {
							this.processVoicemail(smsmsg, true);
							deleteFromCache(dnis, password, domainID);
						}
					}
					Log.d("MS", "message result for " + i2 + "\n" + domainID
							+ "\n" + smsmsg + "\n");
				}
			} catch (Exception e) {
				Log.trace("MS", e);
			}
		}
	}

	/**
	 * Sends CLEAR_SMS_CACHE for the given domain id. The device field is DeviceNum when the
	 * default locale is Locale.US and MSPhoneNumber otherwise.
	 */
	private static void deleteFromCache(String dnis, String password,
			String domainlist) {

		String number = DeviceNum;
		String u;

		if (!Locale.getDefault().equals(Locale.US)) {
			number = MSPhoneNumber;
		}

		int tries = 0;
		u = "action,CLEAR_SMS_CACHE,dnis,"
				+ dnis + ",pw," + password +
				",domainid," + domainlist + ",device," + number;
		while (4 > tries) {
			tries++;
			Log.d("MS", "Deletesms try " + tries);
			MiddleComm mc = new MiddleComm();
			mc.NOSESSION = true;
			try {
				Document doc = mc.get(dnis, password,
						AppConfig.MFE, u, null);
				if (null != doc) {
					tries = 5;
					break;
				} else {
					tries++;
					if (4 > tries) {
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
						}
					}
					Log.i("MS", "deletesmscache exiting: tomany tries");
					return;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Locked is true exactly when the ".aud" option holds a non-empty string.
	 */
	private static void checklocked() {
		String locked = FileVMStore.getStringOption(".aud");
		if (null != locked && locked.length() > 0) {
			Locked = true;
		} else {
			Locked = false;
		}
	};


	/**
	 * Requires internet and at least one account. .PRTime holds the last registration time. In
	 * poll mode (polling on, push off), the id "PFPOLL"+Uuid is registered once per 86,400,000 ms
	 * (24 h) or when forced. Otherwise, after 24 h or when forced, a registration intent asks
	 * Google Play services for a push id.
	 */
	void c2dmregister() {
		if (NetInfo.checkInternetConnection(ServAppContext)) {
			if (null == AppConfig.AccountList
					|| 0 == AppConfig.AccountList.size()) {
				return;
			}

			long verCheckTime = FileVMStore.getLongOption(".PRTime");

			if (AppConfig.PollEnabled && !AppConfig.PushEnabled) {
				// polling enabled

				if (System.currentTimeMillis() > (verCheckTime + 86400000L)
						|| ForcePhoneHome) {
					// The stored time is backdated by 43,200,000 ms (12 h). Registering at time t
					// stores t-12h, so the next run is due when now > t-12h+24h = t+12h. A
					// successful updateserverreg overwrites this with the current time.
					FileVMStore.setOption(".PRTime",
							(long) (System.currentTimeMillis() - 43200000d));
					Log.d("MS", "POLL reg with: " + AppConfig.Uuid);
					AppConfig.PushRegistrationID = "PFPOLL"
							+ AppConfig.Uuid;
					AppSettings.writepushregid(this);
					updateserverreg(AppConfig.PushRegistrationID);
				}

			} else {
				AppSettings.ReadRegID(this);
				if ((System.currentTimeMillis() <= verCheckTime + 86400000L)
						&& !ForcePhoneHome) {
					if (AppConfig.PushEnabled
							&& (System.currentTimeMillis() > (verCheckTime + 86400000L) || ForcePhoneHome)) {
						updateserverreg(AppConfig.PushRegistrationID);
					}
				} else {
					// more than a day since the last registration, or forced

					Log.d("MS",
							"trying to reg for c2dm "
									+ AppConfig.PushRegistrationID.length() + '/'
									+ (System.currentTimeMillis() > 86400000L + verCheckTime));

					Intent registrationIntent = new Intent(
							"com.google.android.c2dm.intent.REGISTER");
					registrationIntent
							.setComponent(new ComponentName(
									"com.google.android.gms",
									"com.google.android.gms.gcm.PushMessagingRegistrarProxy"));

					// The app extra, a PendingIntent, identifies this app to the registrar.
					registrationIntent.putExtra("app", PendingIntent.getBroadcast(
							ServAppContext, 0, new Intent(), 0));
					registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
					try {
						// startService returns null when no matching service exists; this is
						// logged as push being unavailable.
						if (null == this.startService(registrationIntent)) {
							Log.e("MS", "Can't reg for c2dm, not available?");
						}
					} catch (Exception e) {
						Log.trace("MS", e);
					}
				}
			}
		}
	}

	/**
	 * Registers reg with the server using the first account's credentials on a new thread, so the
	 * caller does not wait on the network. Looper.prepare lets code on that thread that needs a
	 * Looper run.
	 */
	public static void updateserverreg(final String reg) {

		Thread updatereg = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				final AbstractList<AccountEntry> AccountList;

				AccountList = AppConfig.AccountList;
				// PushReg stays false until the server confirms the registration.
				AppConfig.PushReg = false;

				if (AccountList == null || 0 == AccountList.size()) {
					Log.e("C2DM", "can't reg, no config info");
					return;
				}

				try {

					UpdatePushReg doreg = new UpdatePushReg();
					Boolean regok = doreg.regrequest(
							AccountList.get(0).accountnumber,
							AccountList.get(0).password, DevicePhoneNumber,
							AppConfig.IMEI, reg, "10074");
					// On failure .PRTime is backdated 12 h, so the daily check retries about 12 h
					// later, and ForcePhoneHome is cleared.
					if (!regok) {
						FileVMStore.setOption(".PRTime", (long) (System
								.currentTimeMillis() - 43200000d));
						ForcePhoneHome = false;
						Log.e("C2DM", "register fail");

						int id = R.string.pushserviceregerror;
						// The first comma field of Result selects the text. For example, "503,..."
						// gives pushacterr and "599" gives pushpw. Any other code, or "FAIL",
						// keeps pushserviceregerror.
						if (null != doreg.Result && !"FAIL".equals(doreg.Result)) {
							int c = 0;
							final String[] r = doreg.Result.split(",");
							;
							if (null != r[0] && r[0].length() > 0) {
								c = Integer.valueOf(r[0]);
							}
							switch (c) {
							case 501:
							case 502:
							case 503:
							case 504:
							case 505:
							case 506:
							case 507:
							case 508:
								id = R.string.pushacterr;
								break;
							case 599:
								id = R.string.pushpw;
							}

						}

						// Text ID 2 marks a push-registration error, so a later success can clear
						// it. Without a UI the text is queued in the NextTopText fields.
						if (null != MainApp) {
							MainApp.SetTopText(ServAppContext.getString(id), 0,
									0, 2, 0);
						} else {
							AppConfig.NextTopText = ServAppContext
									.getString(id);
							AppConfig.NextTopTextAction = 6;
							AppConfig.NextTopTextID = 2;
						}
					} else {
						AppConfig.PushReg = true;
						FileVMStore.setOption(".PRTime",
								System.currentTimeMillis());
						Log.e("MS", "register success "
								+ AppConfig.TopTextID + "/"
								+ AppConfig.NextTopTextID);
						// Clears the shown or queued top text only when it came from a
						// registration error (ID 2), so other messages stay.
						if (2 == AppConfig.TopTextID
								|| 2 == AppConfig.NextTopTextID) {
							if (null != MainApp) {
								try {
									MainApp.SetTopText(null, 0, 0, 0, 0);
								} catch (Exception e){
								}
							}
							AppConfig.NextTopText = "";
							AppConfig.NextTopTextAction = 0;
							AppConfig.NextTopTextID = 0;
						}
					}
				} catch (Exception e) {
					Log.trace("MS", e);
				}
			}
		});
		updatereg.start();
	}

	/**
	 * Shows pushregerror with ID 2 only when the UI is present; exceptions from the UI are
	 * ignored.
	 */
	public static void c2dmregserror() {
		if (null != MainApp) {
			try {
				MainApp.SetTopText(ServAppContext.getString(R.string.pushregerror), 0,
						0, 2, 0);
			} catch (Exception e){
			}
		}
	}

	/**
	 * A restricted network (power save without a connection, or blocked) first triggers
	 * goForeGround(0). "SMSCTI" commands run inline only when delta is under 15, and substring(7)
	 * drops the six-letter prefix plus one separator. Other commands run on a new thread that
	 * releases the wake lock at its end.
	 */
	private void processAction(final String msg, int delta) {
		NetInfo.NetStat ns = NetInfo
				.networkStatus(ServAppContext, false);
		if ((ns.powerSave && !ns.connected) || ns.blocked) {
			goForeGround(0);
		}

		if (msg.startsWith("SMSCTI")) {
			if (15 > delta) {
				processCTI(msg.substring(7));
			} else {
				Log.e("MS", "DELAYED CTI MESSAGE: " + delta);
				releaseWakeLock();
			}
		} else {
			final Thread ActionProcessThd;
			ActionProcessThd = new Thread(new Runnable() {
				@Override
				public void run() {
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					try {
						if (msg.startsWith("text:")) {
							processText(msg.substring(5));
						}
					} catch (Exception e) {
						Log.trace("MS", e);
					}
					// "sync" sets AppConfig.Sync and, if the UI is present and not registering,
					// clears and refreshes the inbox. A failure drops the MainApp reference, so
					// later calls fall back to queuing.
					if ("sync".equals(msg)) {
						AppConfig.Sync = true;
						if (null != MainApp && !AppConfig.Registering) {
							try {
								AppConfig.ClearList = true;
								MainApp.refreshInbox();
							} catch (Exception e) {
								MainApp = null;
								Log.trace("MS", e);
							}
						}
					}
					// "debugon", "debugoff" and "debugsubmit" map to debugOnOff with (on, no
					// submit), (off, no submit) and (on, submit).
					if ("debugon".equals(msg)) {
						Log.debugOnOff(true, false, MessageService.this);
					}
					if ("debugoff".equals(msg)) {
						Log.debugOnOff(false, false, MessageService.this);
					}
					if ("debugsubmit".equals(msg)) {
						Log.debugOnOff(true, true, MessageService.this);
					}
					if ("forward".equals(msg)) {
						AppConfig.AfterResume = 99;
					}
					if (msg.startsWith("MSG:")) {
						dofakevm(msg.substring(4));
					}
					releaseWakeLock();
				}// end run
			});
			ActionProcessThd.start();
		}
	}

	/**
	 * Without a UI only the text is queued; the display arguments are not kept.
	 */
	static void processText(final String msg) {
		if (null != MainApp) {
			MainApp.SetTopText(msg, 1, 0, 0, 0);
		} else {
			AppConfig.NextTopText = msg;
		}
	}

	/**
	 * Reloads VMList from the store on the calling thread. A background thread then processes msg,
	 * deletes matching SMS and calls checkSmsThread.
	 */
	private void processNewMsg(final String msg) {
		if (null != VMList) {
			VMList.clearlist();
		}
		VMList = new VoicemailList();
		Voicemail.getVoicemails(this, -1, VMList);

		final Thread procnewmsgProcessThd;
		procnewmsgProcessThd = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("MS", "passed data = " + msg);
				try {
					processVoicemail(msg, true);
				} catch (Exception ex) {
					Log.trace("MS", ex);
				}

				cleanupsmsbymsg(msg);
				checkSmsThread();

			}
		});
		procnewmsgProcessThd.start();
	}

	void cleanupsmsbymsg(final String msg) {
		try {
			final String duri = "content://sms/";
			getContentResolver().delete(Uri.parse(duri), "body=?",
					new String[] { msg });
		} catch (Exception e) {
			Log.trace("MS", e);
		}
	}

	/**
	 * Reminder check. For example, RemInterval 30 makes it due 1,800,000 ms after .RemTime. When
	 * due, .RemTime is restamped and a notification is shown only if there are new voicemails and
	 * no UI.
	 */
	void intervalcheck() {
		final long CheckTime = FileVMStore.getLongOption(".RemTime");
		final long curtime = System.currentTimeMillis();
		Log.d("MS", "Int check " + AppConfig.RemInterval + " / "
				+ CheckTime + " / " + curtime + " / "
				+ (curtime > (AppConfig.RemInterval * 60000 + CheckTime)));
		if (curtime > (AppConfig.RemInterval * 60000 + CheckTime)) {

			Log.d("MS", "int check passed");
			final VoicemailList vmlist = new VoicemailList();
			Voicemail.getVoicemails(this, -1, vmlist);
			FileVMStore.setOption(".RemTime", curtime);
			if (vmlist.getNumNew() > 0 && null == MainApp) {

				commonNotification(true, true, null);

			}
		}
	}

	/**
	 * For example, CheckInterval 15 and LastCheck t make nextcheck t+900,000 ms. A check runs when
	 * connected and either the interval has passed with RetryMissed set or CheckInterval non-zero,
	 * or registration-failure polling (RegFailPoll non-zero) last ran more than 600,000 ms (10
	 * min) ago.
	 */
	void messagesintervalcheck() {
		final long curtime = System.currentTimeMillis();
		final long nextcheck = LastCheck + (AppConfig.CheckInterval * 60000);
		Log.d("MS", "msg Int check R:" + RetryMissed + '/'
				+ AppConfig.CheckInterval + " / " + LastCheck + " / "
				+ curtime + " / " + (curtime > nextcheck) + " / "
				+ AppConfig.RegFailPoll + '/' + ((nextcheck - curtime) / 1000));

		NetInfo.NetStat ns = NetInfo
				.networkStatus(ServAppContext, false);
		// On a restricted network, going to the foreground comes first and the status is then read
		// again.
		if ((ns.powerSave && !ns.connected) || ns.blocked) {
			goForeGround(0);
			ns = NetInfo
					.networkStatus(ServAppContext, false);
		}
		if (ns.connected) {
			if ((0L != RetryMissed && curtime > nextcheck)
					|| (0 != AppConfig.CheckInterval &&
					curtime > nextcheck) // passed the interval
					|| 0L != (AppConfig.RegFailPoll)
					&& 600000L < (curtime - AppConfig.RegFailPoll)) {
				if (0L != RetryMissed) {
					Log.pushlog(RetryMissed, curtime / 1000, "SMARTPOLL/"
							+ NetInfo.contype(ServAppContext));
				}
				RetryMissed = 0;
				Log.d("MS", "msg int check passed");
				// Restamping RegFailPoll makes the next failure poll wait another 10 minutes; a
				// zero value stays zero, so that trigger stays off.
				if (0L != (AppConfig.RegFailPoll)) {
					AppConfig.RegFailPoll = curtime;
				}
				checkformessages(false, null);
			}
		} else {
			Log.d("MS", "No net can't check");
			stopfg();
		}
	}

	/**
	 * Records SD card statistics in AppConfig.LastSDSpace. sdused is the total capacity (all
	 * blocks), so freep is the truncated percentage free. For example, 1 GB free of 64 GB gives
	 * 1.56, truncated to 1, which is below 2 and warns when notify is set, the warning is not
	 * ignored and internal storage is not in use.
	 */
	void sdcardinfo(boolean notify) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				StatFs stat = new StatFs(Environment
						.getExternalStorageDirectory().getPath());
				double sdAvailSize = (double) stat.getAvailableBlocks()
						* (double) stat.getBlockSize();
				// One binary gigabyte equals 1,073,741,824 bytes.
				double gigaAvailable = sdAvailSize / 1073741824;
				double sdused = (double) stat.getBlockCount()
						* (double) stat.getBlockSize();
				int freep = (int) ((sdAvailSize / sdused) * 100);
				AppConfig.LastSDSpace = new String("SDcard: " + gigaAvailable
						+ "/" + sdAvailSize + "/" + sdused + "/" + freep + "%/"
						+ notify);
				if (!AppConfig.IgnoreSDSpace && notify && 2 > freep
						&& !AppConfig.UseInternal) {
					showNotification(getString(R.string.app_name),
							"SD CARD SPACE LOW!!", "SD card almost full ("
									+ freep + "% free)", false, -1, null, null);
				}
			}
			return;
		} catch (Exception e) {
			Log.trace("MS", e);
		}
	}

	/**
	 * Subscribes myPhoneStateListener to service-state, message-waiting-indicator and call-state
	 * changes; a failure is logged.
	 */
	private void listenstart() {
		try {
			TelephonyManager tm;
			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(myPhoneStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE
							| PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
							| PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			Log.trace("MS", e);
		}
	}

	/**
	 * The flag makes a nested call skip the update. A Looper is prepared first so updateWidgets
	 * can run on a thread that lacks one.
	 */
	void updateWidgetWrapper() {
		if (!UpdateWidget) {
			UpdateWidget = true;
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			updateWidgets();
			UpdateWidget = false;
		}
	}
}

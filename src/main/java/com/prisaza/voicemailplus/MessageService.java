/*
 * A sticky background service that registers broadcast receivers when it is created and reacts to
 * what they deliver. Outgoing-call broadcasts are either redirected to the DialMenu activity or
 * allowed through, depending on the "dialset" preference and on special dial prefixes. Media mount
 * and unmount events start processing or show a missing-storage notification. Local push
 * broadcasts and start commands both go to handlestart. It also implements the VoicemailAppService
 * callbacks, most with empty bodies, and keeps process-wide state in static fields that onCreate
 * fills before startreceivers runs.
 */
package com.prisaza.voicemailplus;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.DisplayPrefs;
import com.prisaza.voicemailplus.ui.DialMenu;

import java.io.File;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.Locale;

// Background service for voicemail notifications, widget buttons, outgoing call interception and push messages
public final class MessageService extends Service implements VoicemailAppService {
 static volatile boolean CNAM;
 public static volatile boolean MWIstatus;
 static volatile boolean UserPresent, UpdateWidget;
 public static volatile long Beat;
 static Context ServAppContext;
 static volatile PowerManager.WakeLock WakeLock;
 static volatile View OverlayView;
 static TelephonyManager TM;
 /**
  * The running instance, set in onCreate; the outgoing-call receiver reads and writes the number
  * fields through it.
  */
 static MessageService MService;
 static volatile boolean Checkingformessages, ForeGround = false, ForcePhoneHome;
 volatile VoicemailList VMList;
 static boolean CheckingSMS;
 private static boolean Locked;
 /**
  * Set to the ignored number once a call to it has gone through with the "Calling" notification.
  */
 volatile String LASTNUMBER = "";
 public static String WidgetDomainid;
 static volatile String INCOMINGNUM,CNAM_TEXT;
 boolean LoadingMessages,RefreshFlag;
 Intent SettingsIntent, HeaderIntent;
 static long LastMessage,RetryMissed;
 static volatile long LastCheck;
 static volatile int CALLSTATE;
 static int LastCallState;
 static int WidgetElement,WidgetMulti,WidgetDirection;
 Vibrator vbr;
 TextToSpeech TTS;
 long Lastcup;
 static int Exitflag;
 final Intent EmptyIntent=new Intent("com.prisaza.voicemailplus.and.EMPTYBUTTON").addFlags(0x00000020);
 final Intent ListIntent=new Intent("com.prisaza.voicemailplus.and.LISTACTION").addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
 /**
  * The registered UI-side service, or null when there is none; receivers check for null before
  * calling SetTopText, and the media receiver clears it when storage goes away.
  */
 static VoicemailAppService MainApp;
 public static int WidgetMultiMode=2;
 long trashtap;
 static final Handler myHandler=new Handler(); // general thread handler
 final MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
 static ITelephony iTelephony;
 static boolean TTSStarting;
 public static volatile boolean SERVICESTARTED;
 public static int NoMessageHelp, hasWidgets;
 public static volatile int ServiceState=-1;
 public static volatile VoicemailList WidgetVMListvmlist;
 public static volatile Bitmap[] ICONSSM={null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};
 /**
  * The interceptor lets this number through untouched; TRUENUMBER is the destination shown in the
  * notification when that happens, and DIALEDNUMBER keeps the last raw dialed string.
  */
 public static volatile String IGNORENUMBER="";
 public static volatile String DIALEDNUMBER="";
 public static volatile String TRUENUMBER="";
 public static volatile String ACCOUNTNUM="";
 public static String DevicePhoneNumber = "";
 static String DeviceNum = "";
 static String MSPhoneNumber = "";
 /**
  * The number of wake lock acquisitions not yet released; it changes only inside the synchronized
  * acquire and release methods.
  */
 static volatile int lockcount=0;
 /**
  * Null until the first onCreate in this process, so setAlarm and phoneHomeThread run once per
  * process even if the service is recreated.
  */
 static Thread PhoneHomeThread;
 static long APPNOTRUNNINGTIME=900000; // 15 minutes
 public static long LastPushSent,LastPushRcv;

 // Interface methods
 public static void registerApp (VoicemailAppService App) {
  MainApp = App;
 }
 public static void unregisterApp () {
  MainApp = null;
 }
 @Override
 public Context getContext() {
  return this;
 }
 /**
  * Requests from shared code to notify the user become a status notification for that message id.
  */
 @Override
 public void notifyUser(String domainid) {
  setNotification(domainid);
 }
 /**
  * With no screen of its own, the service ignores the status, media, progress, dialog, password,
  * update and inbox callbacks below.
  */
 @Override
 public void setStatusSafe(String txt) {
 }
 @Override
 public void playMedia(File audioFile) {
 }
 @Override
 public void displayProgressCircle(String text, int status) {
 }
 @Override
 public void updateTitleStatus() {
 }
 @Override
 public void showTextDialog(Voicemail VM) {
 }
 @Override
 public void passwordResult(int result) {
 }
 @Override
 public void downloadResult(int result, String domainid) {
  Log.d("MS", "Download result = " + result + "/" + domainid);
 }
 @Override
 public void updateAvailable(String availaversion, boolean force, String install) {
 }
 @Override
 public void refreshInbox() {
 }
 @Override
 public Bitmap findContactPic(long ID) {
  // Always returns null, so callers get no contact picture from the service.
  return null;
 }
 @Override
 public void SetTopText(String txt, int level, int next, int id, long expire) {
 }
 @Override
 public void mwiwarning() {
 }
 /**
  * Handles outgoing calls, gtalk state, airplane mode and shutdown; any exception is logged and
  * swallowed so a malformed intent or preference cannot stop the service.
  */
 private final BroadcastReceiver gtalkIntentReceiver = new BroadcastReceiver() {
  @Override
  public void onReceive(final Context context, final Intent intent) {
   try {
    String action = intent.getAction();
    Log.e("MS", "GTR: " + action);
    if (action.endsWith("NEW_OUTGOING_CALL")) {
     // The result data holds the number as possibly rewritten by earlier receivers of the ordered
     // broadcast; setting it to null cancels the call.
     String rawnumber = getResultData();
     if (rawnumber != null) {
      String number = UtilGenie.rawPhone(rawnumber);
      // Normalizes the ignore number the same way as the dialed one, so formatting differences do
      // not break the equality check below.
      if (MService.IGNORENUMBER.length() > 0) MService.IGNORENUMBER = UtilGenie.rawPhone(MService.IGNORENUMBER);
      Log.e("MS", "dialed: " + rawnumber + "/" + number + "/" + MService.IGNORENUMBER + "/" + MService.TRUENUMBER);
      MService.DIALEDNUMBER = rawnumber;
      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(MessageService.this);
      // A dialset of 0 turns interception off; a non-numeric value throws and is caught at the
      // bottom.
      int dial = Integer.parseInt(mPrefs.getString("dialset", "0"));
      // The "*#00" prefix forces mode 1, cancels the original call and keeps the remaining digits.
      if (rawnumber.startsWith("*#00")) {
       dial = 1;
       rawnumber = rawnumber.substring(4);
       setResultData(null);
      }
      String act=null;
      // The "*#11#" form is action#number, e.g. "*#11#abc#5551234567" gives act "abc", number
      // "5551234567" and mode 4; with fewer than two parts a toast is shown, and the call stays
      // cancelled.
      if (rawnumber.startsWith("*#11#")) {
       setResultData(null);
       rawnumber = rawnumber.substring(5);
       final String[] n = rawnumber.split("#");
       if (1>=n.length) {
        servicetoast("Bad dial string",Toast.LENGTH_LONG);
        return;
       }
       rawnumber = n[1];
       act=n[0];
       dial = 4;
      }
      // The "*#99" prefix forces mode 3, which opens DialMenu without the "call" extra.
      if (rawnumber.startsWith("*#99")) {
       dial = 3;
       rawnumber = rawnumber.substring(4);
       setResultData(null);
      }
      // Only strings longer than three characters that do not start with '#', "**" or "*0" are
      // considered; anything else proceeds as dialed unless a prefix above already cancelled it.
      if (3 < rawnumber.length() && '#' != rawnumber.charAt(0) && !rawnumber.startsWith("**") && !rawnumber.startsWith("*0")) {
       // number was normalized from the original dialed string before any prefix was stripped.
       if (dial != 0 && !number.equals(MService.IGNORENUMBER)) {  // interceptor active ?
        if ('*' == rawnumber.charAt(0))  // never permit number starting with *
         dial = 3;
        // Mode 2 intercepts only overseas numbers: "+445551234" or "011..." is redirected, while
        // "+15551234567" and "5551234567" pass. Modes 1, 3 and 4 always redirect.
        if (2 != dial || (number.startsWith("011") || '+' == rawnumber.charAt(0)) && !rawnumber.startsWith("+1")) { // only mode 2, force overseas
         // Reached only in modes other than 2, e.g. "+15551234567" becomes "5551234567".
         if (rawnumber.startsWith("+1")) rawnumber = rawnumber.substring(2);
         Intent cIntent = new Intent(MessageService.this.getApplicationContext(), DialMenu.class);
         cIntent.putExtra("number", rawnumber);
         // The action from a "*#11#" string takes priority over the dialact preference.
         if (act==null)
          cIntent.putExtra("act", mPrefs.getString("dialact", ""));
         else
          cIntent.putExtra("act",act);
         // A new task is needed because the activity is started from a service context.
         cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         if (3 != dial)
          cIntent.putExtra("call", 1);
         MessageService.this.startActivity(cIntent);
         // Cancels the original call so that only DialMenu handles the number.
         setResultData(null);
         Log.e("MS", "Launch done?");
        }
       } else {
        // A call to the ignore number goes through, and a notification under a fixed id shows the
        // real destination plus the account when one is known.
        if (number.equals(MService.IGNORENUMBER) && MService.TRUENUMBER.length() > 0) {
         String adtltxt = "";
         if (MService.ACCOUNTNUM != null && MService.ACCOUNTNUM.length() != 0)
          adtltxt = "Using " + MService.ACCOUNTNUM;
         newnotify(9696969, -1, false, true, System.currentTimeMillis(), "Calling " + MService.TRUENUMBER, adtltxt, R.drawable.statlogo, BitmapFactory.decodeResource(
           getResources(), R.drawable.pflogo), null, null, null, null, 0, 0, null, 0, 0, null, 0, 0, null, null);
         LASTNUMBER = IGNORENUMBER;
        }
        // Cleared after every call that is not intercepted, so an ignore number covers at most one
        // pass-through call.
        IGNORENUMBER = "";
       }
      }
     }
    } else if (action.endsWith("GTALK_DISCONNECTED")) {
     // The disconnect message uses next action 3, so a later connect clears the top text only
     // while that message is still pending.
     if (MainApp != null) MainApp.SetTopText("Gtalk not connected...", 0, 3, 3, 0);
     AppConfig.GTALKSTAT = 0;
    } else {
     if (action.endsWith("GTALK_CONNECTED")) {
      if (MainApp != null)
       if (0 == AppConfig.GTALKSTAT && 3 == AppConfig.TopTextNextAction) MainApp.SetTopText(null, 0, 0, 0, 0);
      AppConfig.GTALKSTAT = 1;
     }
     // Airplane mode turning off (state false) forces a phone-home run.
     if (action.endsWith("AIRPLANE_MODE") && !intent.getBooleanExtra("state", false)) forcePhoneHome();
     if (action.endsWith("ACTION_SHUTDOWN")) {
      Log.d("MS", "System shutdown");
      // Records the shutdown time in the store so a later start can see it.
      FileVMStore.setOption(".shutdown", System.currentTimeMillis());
     }
    }
   } catch (Exception e) {
    Log.trace("MS", e);
   }
  }
 };
 /**
  * At a count of zero nothing is released, and foreground mode is left if still active. Otherwise
  * one hold is released and the count drops, leaving foreground mode when it reaches zero. If
  * release throws, the count is left unchanged.
  */
 static public synchronized void releaseWakeLock() {
  Log.e("MS", "release "+lockcount+" / fg: "+ForeGround);
 	if (0==lockcount) { if (ForeGround) stopfg();
 	return;}
  try {
   WakeLock.release();
   lockcount--;
   if (0 == lockcount) stopfg();
  } catch (final Exception e) {
  }
 }
 /**
  * The count rises only if acquire did not throw, so every successful acquire needs exactly one
  * releaseWakeLock.
  */
 static public synchronized void acquireWakeLock() {
  try {
   WakeLock.acquire();
   lockcount++;
   Log.e("MS", "acquire "+lockcount+" / fg: "+ForeGround);
  } catch (final Exception e1) {
  }
 }
 /**
  * Widget buttons give a short vibration, then set a direction (-1 left, 1 right) or the multi
  * flag before refreshing the widget; the empty button is delegated. The vibrator is looked up
  * lazily.
  */
 private void dobutton(final Intent intent) {
  final String action = intent.getAction();
  if (vbr == null) vbr = (Vibrator) getContext().getSystemService(VIBRATOR_SERVICE);
  if (action.endsWith(".LEFTBUTTON")) {
   if (vbr != null) vbr.vibrate(25); // tactile response is good
   WidgetDirection = -1;
   updateWidgetWrapper();
  } else if (action.endsWith(".RIGHTBUTTON")) {
   if (vbr != null) vbr.vibrate(25);
   WidgetDirection = 1;
   updateWidgetWrapper();
  } else if (action.endsWith(".MULTIBUTTON")) {
   if (vbr != null) vbr.vibrate(25);
   Bundle e = intent.getExtras();
   // The "id" extra picks the message for the multi action; without extras the previous id is
   // kept.
   if (null != e) WidgetDomainid = e.getString("id");
   WidgetMulti = 1;
   updateWidgetWrapper();
  } else if (action.endsWith(".EMPTYBUTTON")) {
   doemptybutton();
  }
 }
 
 // ************************* Service Life Cycle ************************** //
 @Override
 public IBinder onBind(final Intent intent) {
  return null;
 }
 @Override
 public void onCreate() {
  MService = this;
  SERVICESTARTED = true;
  android.util.Log.i("MS","Service onCreate");
  // Records the start time, then loads the account entries before the number logic below reads
  // them.
  FileVMStore.setOption(".start",System.currentTimeMillis());
  FileVMStore.getAccountEntries(false);
  ServAppContext = getApplicationContext();
  // These intents are created only when OsPostHoney is set; otherwise they stay null.
  if (AppConfig.OsPostHoney) {
   HeaderIntent = new Intent(ServAppContext, VoicemailPlus.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
     | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
   SettingsIntent = new Intent(ServAppContext, DisplayPrefs.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
     | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
  }
  Exitflag = 0;
  AppSettings.getprefsettings(true, this);
  // The partial wake lock must exist before acquireWakeLock is called, or that call throws and is
  // ignored.
  WakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VM+WL");
  try {
   TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
   TM = tm;
   // Reading the line number and device ID can throw without telephony permissions; the error is
   // logged and DeviceNum stays empty, which leads to numberoverrides.
   if (null != tm) {
    DevicePhoneNumber = UtilGenie.rawPhone(tm.getLine1Number());
    DeviceNum = DevicePhoneNumber;
    AppConfig.IMEI = tm.getDeviceId();
    AppConfig.NETISO = tm.getSimCountryIso();
   }
  } catch (Exception e) {
   Log.trace("MS", e);
  }
  if (0==DeviceNum.length()) numberoverrides();
  if (null == PhoneHomeThread) {
   AppSettings.getprefsettings(true,this);
   // With internal storage the data directory moves to an app-private folder, with a trailing
   // slash.
   if (AppConfig.UseInternal) FileVMStore.DATAFILE_DIR=new String(getDir("data", Context.MODE_PRIVATE).getAbsolutePath()+"/");
   setAlarm(); // start the alarm once per process
  }
   FileVMStore.SYNCDIR = new String(getDir("sync", Context.MODE_PRIVATE).getAbsolutePath());
  AbstractList<AccountEntry> AccountList=FileVMStore.getAccountEntries(false);
  // A US-locale 10-digit number not starting with 0 or 1 is used as is, e.g. "2125551234".
  // Otherwise the first account's number is used, or an empty string when there are no accounts.
  if (10==DevicePhoneNumber.length() && Locale.getDefault().equals(Locale.US) && !DevicePhoneNumber.startsWith("0") && !DevicePhoneNumber.startsWith("1")) 
   MSPhoneNumber=DevicePhoneNumber; 
  else {
   if (AccountList.size()>0) MSPhoneNumber = AccountList.get(0).accountnumber; else MSPhoneNumber="";
   DevicePhoneNumber = MSPhoneNumber;
  }
  // A single account whose cos is neither pf-type nor starting with "1011" overrides every number
  // field.
  if (1==AccountList.size() && !FileVMStore.ispfcos(AccountList.get(0).cos) && !AccountList.get(0).cos.startsWith("1011")) {
    DeviceNum=AccountList.get(0).accountnumber;
    DevicePhoneNumber=DeviceNum;
    MSPhoneNumber=DeviceNum; 
    AppConfig.PhoneNumber= DevicePhoneNumber;
  }
  if (0==AppConfig.PhoneNumber.length()) AppConfig.PhoneNumber=DevicePhoneNumber;
  Log.loginit(); // init logging
  if (0==AppConfig.APPLOG.length()) {
   AppConfig.APPLOG=new String(getFilesDir()+"/applog");
   AppConfig.MYDIR=new String(getFilesDir().toString());
  }
  if (0==MSPhoneNumber.length()) MSPhoneNumber=DevicePhoneNumber;
  String Email=FileVMStore.getStringOption(".email");
  AppConfig.ExceptionReport=ExceptionHandler.register(this, null, "MS: "+MSPhoneNumber+"|"+Email, AppConfig.IMEI); // don't crash on uncaught exceptions
  if (AppConfig.ExceptionReport) ForcePhoneHome=true; // force it to run if we've had an exception
  if (null == PhoneHomeThread) phoneHomeThread();
  listenstart();
  if (null!=AppConfig.Uuid) Log.d("MS", "Service OnCreate, uuid=" + AppConfig.Uuid.toString());
  // Reflection reaches the hidden getITelephony method; on failure iTelephony stays null and the
  // error is only logged.
  try {
   Class<TelephonyManager> c = TelephonyManager.class;
   Method m = c.getDeclaredMethod("getITelephony", (Class[]) null);
   m.setAccessible(true);
   iTelephony = (com.android.internal.telephony.ITelephony) m.invoke(TM, (Object[]) null); // Get the internal ITelephony object
  } catch (Exception e) {
   Log.trace("MS",e);
  }
  // The scaled density is cached once per process.
  if (0f==AppConfig.ScaleDens) {
   DisplayMetrics dm=getApplicationContext().getResources().getDisplayMetrics();
   AppConfig.ScaleDens=dm.scaledDensity;
   Log.e("MS","WM: "+AppConfig.ScaleDens);
  }
  // Receivers are registered last, after the numbers and wake lock they use are ready.
  startreceivers();
 }

 // Registers the media, call/gtalk and local push receivers
 void startreceivers() {
  // All registrations share one try block, so a failure skips every registration after it.
  try {
   final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
   intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
   intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
   intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
   intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
   // Media intents carry file URIs, so without the "file" scheme the filter would match none of
   // them.
   intentFilter.addDataScheme("file");
   getApplicationContext().registerReceiver(mReceiver, intentFilter);
   // this looks for outgoing calls and intercepts them
   final IntentFilter gtalk = new IntentFilter();
   gtalk.addAction("android.intent.action.GTALK_CONNECTED");
   gtalk.addAction("android.intent.action.GTALK_DISCONNECTED");
   gtalk.addAction("android.intent.action.NEW_OUTGOING_CALL");
   // The high priority lets this receiver see the ordered outgoing-call broadcast early, so it can
   // still cancel or change the number.
   gtalk.setPriority(1000);
   gtalk.addAction(Intent.ACTION_SHUTDOWN);
   gtalk.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
   getApplicationContext().registerReceiver(gtalkIntentReceiver, gtalk);
   final IntentFilter gcmFilter = new IntentFilter();
   gcmFilter.addAction("com.prisaza.voicemailplus.and.ACTION");
   gcmFilter.addAction("com.prisaza.voicemailplus.and.NEWPUSH");
   // The local manager delivers only broadcasts sent within this process.
   LocalBroadcastManager.getInstance(this).registerReceiver(newmsgReceiver, gcmFilter);
   monitorScreen(); // intercept screen on/off/present
  } catch (Exception e) {
   Log.trace("MS",e);
  }
 }
 @Override
 public int onStartCommand(final Intent intent, final int flags, final int startIcd) {
  super.onStartCommand(intent, flags, startIcd);
  handlestart(intent,startIcd);
  // START_STICKY asks the system to recreate the service after it is killed.
  return START_STICKY;
 }
 // **************************************** Receivers **************************************** //
 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
  @Override
  public void onReceive(final Context context, final Intent intent) {
   // With internal-only storage, all media events are ignored.
   if (!AppConfig.UseInternal) { // don't care if using internal only
    if (intent.getAction().endsWith(".MEDIA_MOUNTED")) { // MUST trigger listen on SD card mount !
     Log.d("MS", "Media mounted, processing...");
     bootProcessThread();
    } else {
     // Catch media unmount
     if (intent.getAction().endsWith(".MEDIA_REMOVED") || intent.getAction().endsWith(".MEDIA_UNMOUNTED") || intent.getAction().endsWith(".MEDIA_SHARED")
       || intent.getAction().endsWith(".MEDIA_BAD_REMOVAL")) {
      // Once storage is gone the UI service is dropped, and unless WarnSD is set a notification
      // warns that the SD card is missing.
      MainApp = null;
      if (!AppConfig.WarnSD && !AppConfig.UseInternal) showNotification(getString(R.string.app_name), getString(R.string.nosdcard), getString(R.string.appfunction), false, -1, null,null);
      Log.d("MS", "MSBR sd card issue!" + AppConfig.WarnSD);
     }
    }
   }
  }
 };
 private final BroadcastReceiver newmsgReceiver = new BroadcastReceiver() {
  @Override
  public void onReceive(Context context, Intent intent) {
   // A start id of -1 marks the call as coming from a push broadcast rather than a start command.
   handlestart(intent,-1);
  }
 };

}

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
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.prisaza.listwidget.WidgetProvider;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VVMAppWidget;
import com.prisaza.voicemailplus.and.VVMAppWidget_Select;
import com.prisaza.voicemailplus.and.VVMAppWidget_big;
import com.prisaza.voicemailplus.and.VVMAppWidget_big_NewPlay;
import com.prisaza.voicemailplus.and.VVMVIMWidget;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.push.UpdatePushReg;
import com.prisaza.voicemailplus.settings.DisplayPrefs;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.ui.CTIActivity;
import com.prisaza.voicemailplus.ui.DialMenu;
import com.prisaza.voicemailplus.ui.DialerActivity;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.PF1SMSActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Background service for voicemail notifications, widget buttons, outgoing call interception and push messages
@SuppressWarnings("deprecation")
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
 static final Handler myHandler=new Handler(Looper.getMainLooper()); // general thread handler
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
 private static BroadcastReceiver ScreenReceiver;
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

    void handlestart(final Intent intent, int startId){
        if (null == intent) {   Log.e("MS", "NULL START INTENT");    return;   }

        String action = intent.getAction();
        action = (null == action) ? "" : action;
        Log.e("MS", "SERVICE OnStart "+startId+"/" + action);

        try
        {
            if (!AppConfig.UseInternal && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                MainApp = null;
                if (!AppConfig.WarnSD)
                {
                    showNotification(getString(R.string.app_name), getString(R.string.nosdcard), getString(R.string.appfunction), false, -1, null, null);
                }
                Log.d("MS", "Onstart: CAN'T ACCESS sd CARD!" + AppConfig.WarnSD);

                if (!(action.equals("com.prisaza.voicemailplus.and.BOOT")))
                {   return; }
            }
        }
        catch (Exception ee)
        {
            MainApp = null;
            if (!AppConfig.WarnSD)
            {
                showNotification(getString(R.string.app_name), getString(R.string.nosdcard), getString(R.string.appfunction), false, -1, null, null);
            }
            Log.d("MS", "Onstart: CAN'T ACCESS sd CARD!" + AppConfig.WarnSD);
            return;
        }

        checklocked();
        boolean Initialized = AppConfig.UseInternal? true: FileVMStore.usingSDCard();
        if (0 >= action.length()){ Log.e("MS", "No action, ignored.");
        }
        else
        {
            if (action.equals("com.prisaza.voicemailplus.and.ACTION"))
            {
                final Bundle extras = intent.getExtras() ;
                if (null != extras){
                    if (-1 !=startId){acquireWakeLock();}
                    final int delta = pushtiming(extras) ;
                    final String msg = extras.getString("message");

                    if (null!= msg){
                        Log.d("MS", "action: " +msg);
                        processAction(msg, delta);
                    }
                }
            }
            else {
                if (action.equals("com.prisaza.voicemailplus.and.NEWMSG"))
                {
                    if (CheckingSMS){ return; }
                    Bundle extras = intent.getExtras() ;
                    if (null != extras){
                        final String msg = extras.getString("message");
                        processNewMsg(msg);
                        return;
                    }
                }
                if (action.endsWith("BUTTON")){   dobutton(intent);     }
                else if (action.endsWith("LISTACTION")){  doaction(intent);}
                else if (action.endsWith("NOTIFICATION")){
                    processlocalnotification(intent);
                }
                else {
                    if (action.equals("com.prisaza.voicemailplus.and.REFRESH")) {
                        if (CheckingSMS) { return;
                        }
                        updatewidgetthread();
                    }
                    if (action.equals("com.prisaza.voicemailplus.and.BOOT")){
                        bootProcessThread();
                    }
                    else {
                        AppSettings.getprefsettings(true, this);
                        if ((null != AppConfig.cidParms ) && AppConfig.cidParms.ttsenabled && (null == TTS) )
                        {
                            ttsStart(null);
                        }
                        if (action.equals("com.prisaza.voicemailplus.and.NEWPUSH")) {
                            if (-1 != startId) {
                                acquireWakeLock();
                            }
                            AppConfig.MissedCounter = 0;
                            FileVMStore.setOption(".pendpush", true);
                            RetryMissed = 0;
                            AppSettings.saveprefs(this);
                            Bundle extras = intent.getExtras();
                            if (null != extras) {
                                pushtiming(extras);
                            }

                            checkformessages(true, "You may have new messages but app was unable to check due to data connectivity problems.");
                        }
                        else {
                            if (Initialized || action.equals("com.prisaza.voicemailplus.and.BOOT")) {
                                checkthread();
                            }
                            else {
                                Log.d("MS", "Init storage FAILED!");
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkthread()
    {
        Thread tmp = new Thread( new Runnable() {
            public void run() {
                try
                { if (AppConfig.Persist) { newMessagesNotification(true); } }
                catch (Exception e) {
                    Log.trace("MS", e);
                }
                checkSmsThread();
            }
        }, "MSCheckThd");
        tmp.start();
    }

    void bootProcessThread()
    {
        Thread tmp = new Thread(new Runnable() {
            public void run()
            {
                if (null == Looper.myLooper())
                {    Looper.prepare();       }
                FileVMStore.setOption(".PRTime", 0 );
                Beat = System.currentTimeMillis() ;
                FileVMStore.setOption(".boot",Beat);
                try
                {  Thread.sleep(10000);}
                catch (Exception ee) { }

                // wait for external storage to be mounted
                int intr=0 ;
                for ( ; 10 > intr && false==AppConfig.UseInternal ; ++intr)
                {
                    try
                    {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  break;  }
                        Thread.sleep(5000);
                    }
                    catch (Exception ee) { }
                }
                if (10 > intr)
                {
                    try
                    {
                        cancelNotifications(ServAppContext, 0);
                        newMessagesNotification(false);
                    }
                    catch (Exception ee) { }
                    checksms();
                }
            }
        });
        tmp.start();
    }

    void checkSmsThread()
    {
        Thread tmp = new Thread( new Runnable(){
            public void run(){
                if (checksms())   {  updateWidgetWrapper(); }
                try {
                    if (null != VMList) {
                        VMList.clearlist();
                    }
                    VMList = null;
                } catch (Exception oe) {
                }
            }
        },"Checksmsthd");
        tmp.start();
    }

	@Override
	public void onDestroy()
    {
		super.onDestroy();
        try
        {
            Log.e("MS", "ONDESTROY!");
            Exitflag = 1;
            getApplicationContext().unregisterReceiver(gtalkIntentReceiver);
            getApplicationContext().unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newmsgReceiver);
        }
        catch (Exception oe){ }
        phtInterrupt();
	}

    boolean checksms(){
        Log.d("MS", "Checksms flag = "+CheckingSMS+"/ POST KK:" +AppConfig.OsPostKITKAT);
        boolean returnvalue = false;
        if ((!CheckingSMS) && (!AppConfig.OsPostKITKAT))
        {
            CheckingSMS = true;
            Cursor c = null;
            try
            {
                c = getContentResolver().query( Uri.parse("content://sms/inbox"), null, null, null, null);
            }
            catch (Exception e){  Log.trace("MS", e); }

            if (null == c)
            {
                CheckingSMS=false;
            }
            else
            {
                try
                {
                    int str = c.getColumnIndex("body");
                    while (c.moveToNext())
                    {
                        if (str < 0){continue;}
                        String smsmsg = c.getString(str);

                        if(null != smsmsg && 0 <smsmsg.length())
                        {
                            if (smsmsg.contains("PFMA:"))
                            {
                                processVoicemail( smsmsg, true);
                                returnvalue = true;
                            }
                        }
                    }
                }
                catch (Exception e)
                { Log.trace("MS", e); }

                try
                {   c.close(); }
                catch (Exception e)
                {}

                if (returnvalue) { ForcePhoneHome = true; }
                CheckingSMS=false;
            }
        }
        return returnvalue;
    }

    private void cleanupsms(String domainid){
        String smsmsg = null ;
        Cursor c = getContentResolver().query( Uri.parse("content://sms/inbox"), null, null, null, null);

        if(null != c){
            int str = c.getColumnIndex("body");

            while(c.moveToNext()) {
                if(str < 0) {continue;        }

                smsmsg = c.getString(str);

                if(null == smsmsg || 0 >= smsmsg.length()){
                    continue;
                }

                if(smsmsg.contains("PFMA:"+domainid)) {
                    try
                    {
                        String duri = "content://sms/";
                        getContentResolver().delete(Uri.parse(duri),  "body=?",
                            new String[] {smsmsg});
                    }
                    catch (Exception e)
                    {
                        Log.trace("MS", e);
                    }
                    break;
                }
            }
            c.close();
        }
    }

    // process a single voicemail message
    boolean processVoicemail( String SMSMsg, boolean notify)
    {
        boolean autoload = false;

        if(SMSMsg.contains("PFMA:"))
        {
            FileVMStore.setOption(".Mcount", FileVMStore.getLongOption(".Mcount") + 1);
            LastMessage = System.currentTimeMillis() ;

            String newmsg = SMSMsg.substring(SMSMsg.indexOf("PFMA:") + 5);

            if (SMSMsg.contains("PFMA:20107466338746663"))
            {
                Log.w("MS", "Phonehome request");
                forcePhoneHome();
                cleanupsms("20107466338746663");
                return autoload;
            }

            Log.w("MS", "Proc ["+SMSMsg+"]");
            Voicemail vm = new Voicemail(this, newmsg, VMList);
            autoload = processVoicemail(vm, notify,SMSMsg);
        }
        else
        {   Log.w("MS", "Invalid msg["+SMSMsg+"]"); }

        if (RefreshFlag)
        {
            RefreshFlag = false;
            if ((null != MainApp) && !AppConfig.Registering)
            {
                try
                {
                    AppConfig.ClearList = true;
                    MainApp.refreshInbox();
                }
                catch (Exception ee)
                {
                    MainApp = null;
                    Log.trace("MS", ee);
                }
            }
        }
        return  autoload;
    }

    private boolean processVoicemail(Voicemail vm, boolean notify, String msg)
    {

        boolean autoload = false;

        if (null == VMList)
        {
            VMList = new VoicemailList();
            Voicemail.getVoicemails(this, -1, VMList);
        }

        if (null != vm)
        {
            if (-729 == vm.MsgType)
            {
                Log.e("MS","UPDATE FOR "+vm.DomainID +"/"+vm.IsPermDeleted+"/"+Voicemail.notifyID(vm.DomainID)+" / "+vm.IsDeleted+" / "+vm.IsNew);
                if (1 == vm.IsPermDeleted) { cancelNotifications(ServAppContext,Voicemail.notifyID(vm.DomainID)); }
                 RefreshFlag = true;
                return autoload;
            }
            else if (-666 == vm.MsgType)
            {
                AppConfig.Sync = true;
                return autoload;
            }

            if (-1 != vm.MsgType)
            {
                VMList.addElement(vm);

                if (3 == vm.MsgType)
                { newpfsms(vm.DomainID); }

                if ((4 != vm.MsgType) && (1 != vm.MsgType) && AppConfig.IsAutoLoad
                        && availableNetwork(AppConfig.Roamsetting, AppConfig.WifiSetting))
                {
                    vm.App = this;

                    if (3 != vm.MsgType) { vm.linkAudio(true, false, false);    }
                    if ( (3 == vm.MsgType) || (vm.VTTFlag > 0))
                    {
                        vm.showText(false, false);
                    }
                }
                else
                {
                    if (notify)
                    {
                        Log.e("MS", "NOTIFY :" + vm.MsgType);
                        if ((4 != vm.MsgType) && (1 != vm.MsgType))
                        {
                            commonNotification(true, false, vm.DomainID);
                        }
                        else
                        {
                            if ((4 == vm.MsgType) || (1 == vm.MsgType) && !(AppConfig.AlertMissed))
                            {
                                commonNotification(false, false, vm.DomainID);
                            }
                            if ((1 == vm.MsgType) && (AppConfig.AlertMissed))
                            {
                                commonNotification(true, false, vm.DomainID);
                            }
                        }
                    }
                    autoload = true;
                }

                // An open inbox lists every new message.
                {
                    if ((null != MainApp) && !AppConfig.Registering)
                    {
                        try
                        {
                            AppConfig.ClearList = true;
                            MainApp.refreshInbox();
                        }
                        catch (Exception ee)
                        {
                            MainApp = null;
                            Log.trace("MS", ee);
                        }
                    }
                }
            }
            else
            {
               if (vm.isTest())
                {commonNotification(true, false, vm.DomainID);}
            }
            cleanupsmsbymsg(msg);
        }

        return autoload;
    }

    private void setNotification(String domainid)
    { commonNotification(true, false, domainid);}

    void commonNotification(boolean notify, boolean nopop, String domainid)
    {
        if (!Locked)
        {
            Log.d("MS","Notify "+notify+"/"+nopop+"/"+domainid);
            try
            {
                VoicemailList vmlist = new VoicemailList();
                Voicemail.getVoicemails(this, -1, vmlist);
                int i = vmlist.getNumNew();

                if (0 < i)
                {
                    int w=0; int vm = w ;
                    int numVMs = vmlist.size();
                    if ((null != domainid) && (numVMs > vm))
                    {
                        while (w< numVMs)
                        {
                            if (vmlist.elementAt(w).DomainID.equals(domainid))
                            {   vm =w;
                                break;
                            }
                            ++w;
                        }
                    }
                    Voicemail VM = vmlist.elementAt(vm);
                    VM.makeDTS();
                    String Type = "";
                    int t = VM.msgTypeDesc();
                    if (-1 < t)
                    { Type = " ("+getString(t)+")"; }

                    String body = this.getString(R.string.last) + " " + VM.DS + " " + VM.TS + Type;
                    String name = getcontact(VM.ANIFormatted);
                    if (null == name)
                    {
                    	FileVMStore.getVoicemailInfo(VM);
                    	if ((null != VM.CNAM) && (0 < VM.CNAM.length()))
                        {    name = VM.CNAM;}
                    }
                    String body1 = null ;

                    if (null != name)
                    {
                        body1 = this.getString(R.string.from) + " " + name + " / "+VM.ANIFormatted ;
                    }
                    else
                    {
                        body1 = this.getString(R.string.from) + " " + VM.ANIFormatted ;
                    }
                    int x = R.string.new_messages;
                    String text = this.getString(R.string.app_name) + " "+i + " " + getString(x);
                    PreferenceManager.getDefaultSharedPreferences(this);
                    if (domainid == null && nopop && notify)
                    {
                        String remind = audioForNotification(this, -999, 0,0,0);
                        showNotification(text, body, body1, notify,-1,VM,remind);
                    }
                    else
                    {
                        newformatnotify(VM, notify);
                        if (!nopop && (null == MainApp)  && !AppConfig.Registering)
                        {   this.popupnotification(VM, notify,vmlist.getNumByTypeAll());}
                    }
                }
            }
            catch (Exception e)
            { Log.trace("MS", e); }
        }
    }

    static void showNotification(CharSequence text, CharSequence body, CharSequence body1, boolean notify, int iconid, Voicemail VM, String audio)
    {
        int newnotify = notify ? 1 : -1;

        newnotify(90210,newnotify,true,false,System.currentTimeMillis(),
            text,  body+"\r\n"+body1, R.drawable.statlogo,BitmapFactory.decodeResource(ServAppContext.getResources(), R.drawable.pflogo),
            intentfornotication(null,false), null,null,null,0,0,null,0,0,null,0,0,null, audio) ;

    }

    public static void cancelNotifications(Context context, int id)
    {
        try
        {
            Log.e("MS","Cancel notify " + id);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (0 == id)        {notificationManager.cancel(90210);}
            else
            {
                if (-1 == id)   {   notificationManager.cancelAll();}
                else {   notificationManager.cancel(id);}
            }
        }
        catch (Exception e) {}
    }


    public static void phtInterrupt() {
        if (null != PhoneHomeThread)
            PhoneHomeThread.interrupt();
    }

    public static void forcePhoneHome() {
        ForcePhoneHome = true;

        if (null != PhoneHomeThread) {
            if (null != MainApp)
                MainApp.SetTopText(null, 0, 0, 0, 0);
            Log.e("MS", "forcing ph");
            PhoneHomeThread.interrupt();
        } else {
            Log.d("MS", "CAN'T force ph");
        }
    }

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
	/**
	 * Runs one message check on the calling thread: it loads the local voicemail list and passes
	 * the first account's credentials to checkmsgcache. It returns at once while registration is
	 * in progress. One check runs at a time: the loop's own check may start while the one it
	 * just started on a worker thread still runs, and both would post the same messages again.
	 */
	synchronized void checkformessagesThread()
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
					}
					// Only a body containing "PFMA:" is handled as a voicemail notice, and it
					// is then cleared from the server cache under its domainID.
					if (smsmsg.length() > 0 && smsmsg.contains("PFMA:")) {
						this.processVoicemail(smsmsg, true);
						deleteFromCache(dnis, password, domainID);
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
					if (4 > tries) {
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
						}
					} else {
						Log.i("MS", "deletesmscache exiting: tomany tries");
						return;
					}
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

/*
 * Refreshes every home-screen widget variant of the voicemail app from one shared message list,
 * and holds helpers for icon scaling, network checks, a repeating alarm and ending a call.
 * updateWidgets reloads the static WidgetVMListvmlist, applies any pending delete toggle, counts
 * new, old and deleted messages, then builds RemoteViews for each widget class that has instances.
 * The static Widget* fields carry the selected message and the navigation request between passes,
 * so callers set WidgetDirection, WidgetMulti or WidgetDomainid before calling updateWidgets.
 * ICONSSM caches scaled status icons that the composite contact pictures share.
 */

	void updateWidgets() {
		int widgetmode = AppConfig.WidgetMode;
		Log.d("MS", "update widgets!");
		boolean PWOK = true;
		int numnew = 0;
		int numdeleted = 0;
		int total;
		Voicemail VM = null;
		Bitmap cPIC = null;
		Bitmap PIC = null;
		Bitmap PIC2 = null;
		String name = null;
		// Released in the last step of updateWidgets, after the try block, so the observer is
		// freed even when an update throws.
		ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
		RemoteViews updateViews = null;
		try {
			if (WidgetVMListvmlist == null) 
				WidgetVMListvmlist = new VoicemailList();
			// Reloads the shared list in place before any counts are taken; everything below reads
			// this refreshed snapshot.
			getvmreplacementxthread(false, WidgetVMListvmlist, 0, null, null, null,
					ContactList);
			if (WidgetMulti != 0) {
				int i = WidgetVMListvmlist.contains2(WidgetDomainid);
				if (-1 != i) {
					if (WidgetVMListvmlist.elementAt(i).IsDeleted != 0)
						WidgetVMListvmlist.elementAt(i).undelete();
					else
						WidgetVMListvmlist.elementAt(i).delete();
				}
				WidgetMulti = 0;
			}
			VoicemailList.MsgTypes msgTypes = WidgetVMListvmlist.getNumByTypeAll();
			numnew = msgTypes.newmsgs;
			numdeleted = msgTypes.del;
			total = msgTypes.total;
			// For example total 10, deleted 2, new 3 gives old 5.
			int old = total - numdeleted - numnew;
			SetBadge.setBadge(ServAppContext, numnew);
			// In mode 1 with no new messages there is nothing to point at, so this pass falls back
			// to mode 0 without changing AppConfig.WidgetMode.
			if (1 == AppConfig.WidgetMode)
				if (numnew == 0)
				widgetmode = 0;
			
			WidgetElement = WidgetVMListvmlist
					.getmessagebymode(widgetmode, WidgetDirection, WidgetDomainid,
							numnew, total);
			// Only a valid index moves the remembered DomainID; -1 or an out-of-range result keeps
			// the previous selection.
			if (-1 < WidgetElement && 0 < total && WidgetElement < total)
				WidgetDomainid = WidgetVMListvmlist.elementAt(WidgetElement).DomainID;
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(ServAppContext);

			String header;
			if (1 != numnew)
				header = numnew + " " + getString(R.string.new_messages);
			else
				header = "1 " + getString(R.string.new_message);
			if (WidgetDirection == 0) {
				int[] vapids = appWidgetManager.getAppWidgetIds(new ComponentName(
						ServAppContext, VVMVIMWidget.class));
				for (int i = 0; i < vapids.length; i++) {
					if (vapids[i] != 0) {
						updateViews = VVMVIMWidget.buildUpdate(ServAppContext);
						appWidgetManager.updateAppWidget(vapids[i], updateViews);
						hasWidgets = 1;
					}
				}
				String text = null;
				int[] apids = appWidgetManager.getAppWidgetIds(new ComponentName(
						ServAppContext, VVMAppWidget.class));
				// The views are built once on the first nonzero id and reused for every later id,
				// since all small widgets show the same counts.
				for (int i = 0; i < apids.length; i++) {
					if (apids[i] != 0) {
						// With the counts above the text is "3\n5\n2"; the deleted line is dropped
						// when nothing is deleted.
						if (text == null) {
							if (numdeleted > 0)
								text = numnew + "\n" + old + "\n" + numdeleted;
							else
								text = numnew + "\n" + old;
							updateViews = VVMAppWidget.buildUpdate(ServAppContext, text);
						}
						appWidgetManager.updateAppWidget(apids[i], updateViews);
						hasWidgets = 1;
					}
				}
				String pw = FileVMStore.getStringOption(".Reg");
				// A set ".Reg" option or the Locked flag empties the shared list and marks PWOK
				// false, which is passed on to updatelistwidget.
				if (Locked || (pw != null && pw.length() > 0)) {
					PWOK = false;
					WidgetVMListvmlist = new VoicemailList();
				}
				
				text = getString(R.string.no_messages) + "\n \n";
				int[] Bapids = appWidgetManager
						.getAppWidgetIds(new ComponentName(this, VVMAppWidget_big.class));
				// Shows the first list element as the last message; otherwise the big widget keeps
				// the no-messages text.
				if (0 != total && !Locked && PWOK && Bapids.length > 0) {
					VM = WidgetVMListvmlist.elementAt(0);
					name = null;
					// Name lookup order: contact name by ANI when no contact is linked, then CNAM
					// if non-empty, then the formatted number.
					if (0 == VM.ContactID && null != ContactList)
						name = ContactList.contactName(VM.ANI);
					if (null == name) {
						if (VM.CNAM == null || VM.CNAM.length() == 0)
							name = VM.ANIFormatted;
						else
							name = VM.CNAM;
					}
					text = getString(R.string.last) + " " + VM.DS + " " + VM.TS
							+ "\n" + getString(R.string.from) + " " + name + "\n";
				}
				if (Bapids.length > 0) {
					updateViews = VVMAppWidget_big.buildUpdate(ServAppContext,
							header, text);
					for (int x : Bapids) {
						if (x != 0) {
							appWidgetManager.updateAppWidget(x, updateViews);
							hasWidgets = 1;
						}
					}
				}
				int[] Bpapids = appWidgetManager
						.getAppWidgetIds(new ComponentName(ServAppContext,
								VVMAppWidget_big_NewPlay.class));
				if (Bpapids.length > 0) {
					if (0 != total && 0 < numnew && !Locked) {
						// Picks the newest unheard message rather than the selected one, so this
						// widget always offers the next new message to play.
						int x = WidgetVMListvmlist.getnewest();
						Log.d("MS", "First new " + x);
						VM = WidgetVMListvmlist.elementAt(x);
						name = null;
						if (0 == VM.ContactID && null != ContactList) {
							name = ContactList.contactName(VM.ANI);
							if (null != name) {
								// Caches the contact id found by the lookup on the message, which
								// lets the picture lookup below run.
								VM.ContactID = ContactList.LastID;
							}
						}
						if (null == name) {
							if (VM.CNAM == null || VM.CNAM.length() == 0)
								name = VM.ANIFormatted;
							else
								name = VM.CNAM;
						}
						if (4 == VM.MsgType) {
							// Part recordings are shortened to 20 characters before the part
							// label, e.g. a long name for part 2 ends in " (P2)".
							if (20 < name.length())
								name = name.substring(0, 20);
							name += " (P" + VM.RecordingPart + ")";
						}
						text = getString(R.string.widg_new) + " " + VM.DS + " " + VM.TS
								+ "\n" + getString(R.string.from) + " " + name + "\n";

						if (0 != total && 0 < numnew && 0 < VM.ContactID) {
							cPIC = null;
							if (null != ContactList)
								cPIC = ContactList.newfindContactPic(getContentResolver(),
										VM.ContactID);
							if (null != cPIC)
								PIC = Bitmap.createScaledBitmap(cPIC, 50, 50, true);
						}
						// Falls back to a 50x50 copy of the no-contact image when there is no
						// linked contact or no contact photo.
						if (null == PIC) {
							try {
								PIC = Bitmap
										.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(PIC);
								canvas.drawBitmap(nocontact(), 0, 0, null);
							} catch (Exception e) {
								Log.trace("MS", e);
							}
						}
						// Status icon index is offset by message type
						int Status = VM.getStatus();
						switch (VM.MsgType) {
						case 1:
							Status += 9;
							break;
						case 2:
							Status += 3;
							break;									
						case 3:
							Status += 6;
							break;

						case 4:
							Status += 12;
							break;
						}

						int w = PIC.getWidth(), h = PIC.getHeight();
						// The rounder mask is a red rounded rectangle; drawn last with DST_IN it
						// keeps only the pixels inside the rounded shape, turning PIC2's corners
						// transparent.
						Bitmap rounder = Bitmap.createBitmap(w, h,
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(rounder);
						Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						xferPaint.setColor(Color.RED);
						canvas.drawRoundRect(new RectF(0, 0, w, h), 10.0f,
								10.0f, xferPaint);
						xferPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.DST_IN));
						PIC2 = Bitmap.createBitmap(PIC.getWidth(), PIC.getHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas resultCanvas = new Canvas(PIC2);
						resultCanvas.drawBitmap(PIC, 0, 0, null);
						// Icons are scaled on first use through resizeicon and reused by later
						// passes.
						if (ICONSSM[Status] == null)
							resizeicon(Status);
						resultCanvas.drawBitmap(ICONSSM[Status], 0,
								PIC.getHeight() - ICONSSM[Status].getHeight(), null);
						if (VM.Locked != 0) {
							Bitmap Lock = BitmapFactory.decodeResource(
									getResources(), R.drawable.ic_lock);
							Lock = Bitmap.createScaledBitmap(Lock, 50, 50, true);
							resultCanvas.drawBitmap(Lock, 0, 0, null);
						}
						// The mask must be drawn after the picture, icon and lock, because DST_IN
						// clips everything already on the canvas.
						if (!AppConfig.norounder)
							resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

						PIC = PIC2;
					} else if (Locked) {
						text = getString(R.string.applocked);
					} else {
						name = null;
						PIC = fvmpicon();
						text = getString(R.string.widg_old) + " " + old + "\n"
								+ getString(R.string.widg_del) + " " + numdeleted + " \n";
					}
					// The click handler is attached only when there is a new message to open;
					// otherwise the views carry none.
					updateViews = VVMAppWidget_big_NewPlay.buildUpdate(ServAppContext,
							header, text, PIC);
					if (numnew > 0 && !Locked) {
						Intent detailIntent = new Intent(ServAppContext, LargePlayer.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						detailIntent.setAction(Intent.ACTION_MAIN);

						detailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						detailIntent.putExtra("id", VM.DomainID);
						detailIntent.putExtra("fromname", name);
						detailIntent.putExtra("contactid", VM.ContactID);
						detailIntent.putExtra("filename", VM.getVMFilename());
						detailIntent.putExtra("widget", true);

						PendingIntent pending = PendingIntent.getActivity(ServAppContext,
								0, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						updateViews.setOnClickPendingIntent(R.id.widget_big_newplay,
								pending);
					}
					for (int x : Bpapids) {
						if (x != 0) {
							appWidgetManager.updateAppWidget(x, updateViews);
							hasWidgets = 1;
						}
					}
				}
			}
			// Cleared before the select widget is built, so one navigation request moves the
			// selection only once.
			WidgetDirection = 0;

			int[] Spapids = appWidgetManager
					.getAppWidgetIds(new ComponentName(ServAppContext,
							VVMAppWidget_Select.class));
			if (Spapids.length > 0) {
				// In browse mode the header shows the position, e.g. WidgetElement 2 of 7 messages
				// gives "3 of 7"; in new-message mode it keeps the new-count header.
				if ((widgetmode == 0) && (-1 != WidgetElement)) {
					if (total > 0)
						header = (WidgetElement + 1) + " " + getString(R.string.of) + " "
								+ total;
					else
						header = getString(R.string.no_messages);

				}
				int buttons = 1;
				String text;
				VM = null;
				PIC = null;
				if (0 != total && !Locked && -1 != WidgetElement) {
					VM = WidgetVMListvmlist.elementAt(WidgetElement);
					if (null == VM)
						VM = WidgetVMListvmlist.elementAt(0);
					name = null;
					if (0 == VM.ContactID && null != ContactList) {
						// This widget looks the contact up by formatted number and stores the id
						// from newlookupid, unlike the NewPlay widget, which uses the raw ANI.
						name = ContactList.contactName(VM.ANIFormatted);
						if (null != name) {
							VM.ContactID = ContactList.newlookupid(VM.ANIFormatted);
						}
					}
					String number = VM.ANIFormatted;
					if (null == name) {
						if (VM.CNAM == null || VM.CNAM.length() == 0) {
							// When the name already is the number, the number line is blanked so
							// the same digits are not shown twice.
							name = VM.ANIFormatted;
							number = " ";
						} else
							name = VM.CNAM;						
					}
					if (4 == VM.MsgType) {
						if (20 < name.length())
							name = name.substring(0, 20);
						name += " (P" + VM.RecordingPart + ")";
					}

					text = VM.DS + "  " + VM.TS + "\n" + name + "\n" + number + "\n";

					if (0 != total && 0 < VM.ContactID) {
						cPIC = null;
						if (null != ContactList)
							cPIC = ContactList.newfindContactPic(getContentResolver(),
									VM.ContactID);
						if (null != cPIC)
							PIC = Bitmap.createScaledBitmap(cPIC, 50, 50, true);
					}
					if (null == PIC) {
						try {
							PIC = Bitmap
									.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(PIC);
							canvas.drawBitmap(nocontact(), 0, 0, null);
						} catch (Exception e) {
							Log.trace("MS", e);
						}
					}
					// Status icon index is offset by message type
					int Status = VM.getStatus();
					switch (VM.MsgType) {
					case 1:
						Status += 9;
						break;
					case 2:
						Status += 3;
						break;																	
					case 3:
						Status += 6;
						break;
					case 4:
						Status += 12;
						break;
						
					}
					int w = PIC.getWidth(), h = PIC.getHeight();
					Bitmap rounder = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(rounder);
					Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					xferPaint.setColor(Color.RED);
					canvas.drawRoundRect(new RectF(0, 0, w, h), 10.0f,
							10.0f, xferPaint);
					xferPaint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.DST_IN));
					PIC2 = Bitmap.createBitmap(PIC.getWidth(), PIC.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas resultCanvas = new Canvas(PIC2);
					resultCanvas.drawBitmap(PIC, 0, 0, null);
					if (ICONSSM[Status] == null)
						resizeicon(Status);
					resultCanvas.drawBitmap(ICONSSM[Status], 0,
							PIC.getHeight() - ICONSSM[Status].getHeight(), null);
					if (VM.Locked != 0) {
						Bitmap Lock = BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_lock);
						Lock = Bitmap.createScaledBitmap(Lock, 50, 50, true);
						resultCanvas.drawBitmap(Lock, 0, 0, null);
					}
					if (!AppConfig.norounder)
						resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

					PIC = PIC2;
				} else if (Locked) {
					text = getString(R.string.applocked);
				} else {
					name = null;
					PIC = fvmpicon();
					text = getString(R.string.widg_old) + " " + old + "\n"
							+ getString(R.string.widg_del) + " " + numdeleted + "\n \n";
				}
				// Button count is 2 when fewer than two messages are available to step through in
				// the current mode, 0 when the list is empty, and otherwise 1; a locked app always
				// keeps 1.
				if (!Locked) {
					if ((1 == widgetmode) && (2 > numnew))
						buttons = 2;
					else if ((0 == widgetmode) && (2 > total))
						buttons = 2;
					if (0 == total)
						buttons = 0;
				}
				updateViews = VVMAppWidget_Select.buildUpdate(ServAppContext, header,
						text, PIC, buttons, VM);
				if (null != VM && total > 0) {
					if (!Locked) {
						Intent detailIntent = new Intent(ServAppContext, LargePlayer.class);
						// SINGLE_TOP and CLEAR_TOP reuse an open player instead of stacking a new
						// one on each tap.
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						detailIntent.putExtra("id", VM.DomainID);
						detailIntent.putExtra("fromname", name);
						detailIntent.putExtra("contactid", VM.ContactID);
						detailIntent.putExtra("filename", VM.getVMFilename());
						detailIntent.putExtra("widget", true);
						
						PendingIntent pending = PendingIntent.getActivity(ServAppContext,
								0, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						updateViews.setOnClickPendingIntent(R.id.widget_big_select,
								pending);
					}
				}
				for (int x : Spapids) {
					if (x != 0) {
						appWidgetManager.updateAppWidget(x, updateViews);
						hasWidgets = 1;
					}
				}
			}
			// The list widget is refreshed only on platforms after Honeycomb.
			if (AppConfig.OsPostHoney) 
				updatelistwidget(appWidgetManager, total, numnew, old, numdeleted, PWOK);
			
		} catch (Exception e) {
			Log.trace("MS", e);
		}
		if (null != ContactList)
			ContactList.releaseObserver();
		Log.e("MS", "Updatewidgets END");
	}

	
	/**
	 * Decodes drawable r and scales it to a square of 25 times AppConfig.ScaleDens pixels, e.g.
	 * ScaleDens 1.5 gives about 37 pixels per side, storing it in ICONSSM[id]; a failed decode
	 * leaves the slot unchanged.
	 */
	static private void resize(int id, int r) {
		try {
			Bitmap p = BitmapFactory.decodeResource(ServAppContext.getResources(), r);
			if (p != null) {
				Matrix matrix = new Matrix();
				int width = p.getWidth();
				int height = p.getHeight();
				matrix.reset();
				matrix.postScale((25.0f * AppConfig.ScaleDens) / width,
						(25.0f * AppConfig.ScaleDens) / height);

				ICONSSM[id] = Bitmap.createBitmap(p, 0, 0, width, height, matrix, true);
			}
		} catch (Exception e) {
			Log.trace("MS", e);
		}
	}

	/**
	 * Returns false with no active network or on any exception; wifionly takes precedence, so when
	 * both flags are set only the network type is checked and roaming is ignored.
	 */
	private boolean availableNetwork(boolean noroam, boolean wifionly) {

		boolean ok = true;
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if (info == null) {
				Log.d("MS", "No Network");
				ok = false;
			} else {
				Log.d("MS","net info: " + info.getType() + "/" + info.isRoaming());
				if (wifionly||noroam) {
					if (wifionly) {
						if (ConnectivityManager.TYPE_WIFI != info.getType()) 
								ok = false;
					} else {
						if (info.isRoaming()) ok = false;
					}
				}
			}
		} catch (Exception e) {
			Log.trace("MS",e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Schedules a repeating wall-clock wakeup alarm, type 0 being RTC_WAKEUP, that broadcasts the
	 * "ALARM" action to SmsIntentReceiver every 480000 ms (eight minutes), starting eight minutes
	 * from now.
	 */
	private void setAlarm() {
		Intent intent = new Intent(getApplicationContext(), SmsIntentReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("ALARM");
		PendingIntent Alarmpi = PendingIntent.getBroadcast(
				getApplicationContext(), 1, intent, 0);
		AlarmManager AlarmMan = (AlarmManager) getSystemService("alarm");
		AlarmMan.setRepeating(0, System.currentTimeMillis() + 480000, 480000, Alarmpi);
	}


	/**
	 * Returns true whenever no exception reaches the catch, so a null iTelephony also yields true.
	 */
	static boolean endCall() {
		boolean b = false;
		Log.e("MS", "ENDING CALL");
		if (Looper.getMainLooper() == null)
			Looper.prepare();
		try {
			Method end = null;
			try {
				end = iTelephony.getClass().getMethod("endCall"); // not in every platform's ITelephony
			} catch (Exception e) {}
			if (null != end) {
				end.invoke(iTelephony);
				b = true;
			} else // Android 9 on: the phone's telecom service ends the ringing call
				b = ((TelecomManager) ServAppContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
		} catch (Exception e) {
			Log.trace("MS", e);
		}
		return b;
	}

/**
 * This class implements the voicemail list service.
 **/

    static int pushtiming(Bundle extras) {
        LastPushSent = extras.getLong("sent");
        LastPushRcv = extras.getLong("recv");
        int delta = (int)(LastPushRcv - LastPushSent);
        Log.e("MS", "Time to recv = " + delta + "/" + UtilGenie.millstodatetime(LastPushSent * 1000, false));
        Log.pushlog(LastPushSent, LastPushRcv, NetInfo.contype(ServAppContext));
        if (300 < delta) {
            String del = "Push at " + UtilGenie.millstodatetime((LastPushSent * 1000), false)
                    + " delayed by " + UtilGenie.millsToMinSec(delta * 1000, false);
            if (null != MessageService.MainApp)
                MessageService.MainApp.SetTopText(del, 0, 4, 1,
                        System.currentTimeMillis() + (300000));   // 5 min
            else {
                AppConfig.NextTopText = del;
                AppConfig.NextTopTextAction = 4;
                AppConfig.NextTopTextID = 1;
                AppConfig.NextTopTextExpire = -300000L;
            }
        }
        return(delta);
    }

	//------------------------------------------

    private static String getcontact(String phone) {
		ContactGenie ContactList = new ContactGenie(ServAppContext.getContentResolver(), false);
		return(ContactList.contactName(phone));
	}
	//-----------------------------------------------------------------
	private static void resizeicon(int id) {
		switch (id) {
			case 0: resize(id, R.drawable.statlogo); break;

			case 2: resize(id, R.drawable.vm_new); break;
			case 3: resize(id, R.drawable.vm_old); break;
			case 4: resize(id, R.drawable.vm_del); break;

			case 5: resize(id, R.drawable.fx_new); break;
			case 6: resize(id, R.drawable.fx_old); break;
			case 7: resize(id, R.drawable.fx_del); break;

			case 8: resize(id, R.drawable.sm_new); break;
			case 9: resize(id, R.drawable.sm_old); break;
			case 10: resize(id, R.drawable.sm_del); break;

			case 11: resize(id, R.drawable.miss_new); break;
			case 12: resize(id, R.drawable.miss_old); break;
			case 13: resize(id, R.drawable.miss_del); break;

			case 14: resize(id, R.drawable.cr_new); break;
			case 15: resize(id, R.drawable.cr_old); break;
			case 16: resize(id, R.drawable.cr_del); break;
			default: break;
		}
	}
	//-----------------------------------------------------------------
	private Bitmap nocontact() {
		Bitmap def;
		def = BitmapFactory.decodeResource(getResources(), R.drawable.emptycontact);
		return(Bitmap.createScaledBitmap(def, 50, 50, true));
	}
	private Bitmap fvmpicon() {
		Bitmap def;
		def = BitmapFactory.decodeResource(getResources(), R.drawable.fvmplus_icon);
		return(Bitmap.createScaledBitmap(def, (int)(50 * AppConfig.ScaleDens), (int)(50 * AppConfig.ScaleDens), true));
	}
	//--------------------------------------------------------------------
	private void doaction(Intent intent) {
		String Domain = intent.getStringExtra("com.prisaza.voicemailplus.widget.MESSAGE");
		String vmid = null;
		if (null != Domain) {
			vmid = Domain;
		}
		String menu = intent.getStringExtra("com.prisaza.voicemailplus.widget.MENU");
		if (null != menu) {
			vmid = menu;
		}
		if ((null == vmid) || (null == WidgetVMListvmlist)) {
			Log.e("MS", "LWPROB: " + vmid + "/" + WidgetVMListvmlist);
			servicetoast("Whoops, there was a problem. Try agin?", Toast.LENGTH_LONG);
			updatewidgetthread();
			return;
		}
		int found = -1;
		int sz = WidgetVMListvmlist.size();
		for (int i = 0; i < sz; i++) {
			if (vmid.equals(WidgetVMListvmlist.elementAt(i).DomainID)) {
				found = i;
				break;
			}
		}
		if (-1 == found) {
			Log.e("MS", "DOMAINID NOT FOUND: " + vmid + " / " + sz);
			updatewidgetthread();
			return;
		}

		Voicemail vm = WidgetVMListvmlist.elementAt(found);

		if ((null != Domain) && (null != WidgetVMListvmlist)) {
			if (null != vm) {
				openmessage(vm, false);
			}
		} else if ((null != menu) && (null != WidgetVMListvmlist)) {
			NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNM.cancel(Voicemail.notifyID(vm.DomainID));
			widgetmenu(vm, false, WidgetVMListvmlist.getNumByTypeAll());
		}
	}

	//-------------------------------------------------------
	void dofakevm(String msg) {
		int typex = 0;
		try {
			String num = "5555550100";
			String cnamx = getString(R.string.app_name);
			String duration = Integer.toString(msg.length());
			String domainid = "20200608114342000000TESTMSG";
			String notify = "";
			String[] m = msg.split("\n");
			if (null != m) {
				if ("HTTP".equals(m[0])) {
					typex = 8;
				}
				if ("SMS".equals(m[0])) {
					typex = 3;
				}
				if ("MISSED".equals(m[0])) {
					typex = 1;
				}
				if ("FAX".equals(m[0])) {
					typex = 2;
				}
				if ("CR".equals(m[0])) {
					typex = 4;
				}
				if ("MISSED".equals(m[0])) {
					typex = 1;
				}
				if ("VIDEO".equals(m[0])) {
					typex = 5;
				}
				if ("ORDER".equals(m[0])) {
					typex = 6;
				}
				if ("VIM".equals(m[0])) {
					typex = 7;
				}
				if (1 < m.length) {
					domainid = m[1];
					if (2 < m.length) {
						cnamx = m[2];
					}
					if (3 < m.length) {
						num = m[3];
					}
					if (4 < m.length) {
						duration = m[4];
					}
					if (5 < m.length) {
						notify = m[5];
					}
					if (6 < m.length) {
						msg = m[6];
					}
				}
			}
			Voicemail v = new Voicemail(null, "", domainid, DeviceNum, num, DeviceNum, cnamx, duration, msg, 1, 0, 1, 0, typex, null);
			FileVMStore.save(v);
			if ("Y".equals(notify)) {
				commonNotification(true, true, domainid);
			}
			updateWidgetWrapper();
		} catch (Exception ignored) {
		}
	}
	//-------------------------------------------------------
	// rewrites the call log entries of a placed call with the corrected number
	void updateentry(String curnumber, String newnumber, String name) {
		if ((null != newnumber) && (0 != newnumber.length())) {
			ContentValues newValues = new ContentValues();
			newValues.put("number", newnumber);
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				newValues.put("geocoded_location", "");
			}
			getContentResolver().update(Uri.parse("content://call_log/calls"), newValues, "number=?", new String[]{curnumber});
		}

		if ((null != name) && (0 != name.length())) {
			ContentValues newValues = new ContentValues();
			newValues.put("name", newnumber);
			int result = getContentResolver().update(Uri.parse("content://call_log/calls"), newValues, "name=?", new String[]{name});
			Log.e("MS", "Up res rows:" + result);
		}
	}
	//-------------------------------------------------------
	void updatecallthd(String curnum, String newnum, String name) {
		LASTNUMBER = "";
		TRUENUMBER = "";
		DIALEDNUMBER = "";
		Log.e("MS", "update: " + (String) curnum + "/" + (String) newnum);
		if ((0 != curnum.length()) && (0 != newnum.length())) {
			final Thread bthd = new Thread(new Runnable() {
				public void run() {
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					if ((null != newnum) && (0 != newnum.length())) {
						try {
							ContactGenie.deleteContact(ServAppContext.getContentResolver(), "PF-> ", curnum);
						} catch (Exception ignored) {
							Log.trace("MS", ignored);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (Exception ignored) {
					}
					try {
						updateentry(curnum, newnum, name);
					} catch (Exception ignored) {
						Log.trace("MS", ignored);
					}
				}
			}, "callThread");
			bthd.start();
		}
	}
	//--------------------------------------------------------------------

	// Reads all messages into memory to prepare for display
	private void getvmreplacementxthread(final boolean clearlist, VoicemailList SrcList, int account, CharSequence Search,
										 String SelectedActName, int[] Msgs, ContactGenie cg) {
		if (LoadingMessages) {
			Log.d("MS", "GETVMREP Already loading");
			return;
		}

		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		try {
			LoadingMessages = true;
			Log.e("MS", "Start loading clist=" + clearlist + "/" + AppConfig.ClearList);
			File file = new File(FileVMStore.DATAFILE_DIR);
			String filenames[] = file.list(new FileVMStore.FVMS_VMFileFilter());
			int maxfiles = 0;
			if (null != filenames) {
				maxfiles = filenames.length;
			}
			if ((null == SrcList) || (clearlist) || (0 == SrcList.size())) {
				Log.e("MS", "Load/search");
				if (null == Search) {
					displayProgressCircle(getString(R.string.loading_msgs), 0);
				} else {
					displayProgressCircle(getString(R.string.searching), 0);
				}
			} else {
				Log.e("MS", "update msgs");
				displayProgressCircle(getString(R.string.updating), 0);
			}
			if ((null != SrcList) && (clearlist)) {
				SrcList.clearlist();
			}

			//  clear the obsoletes
			for (int i = SrcList.size() - 1; 0 <= i; i--) {
				File fx = new File(FileVMStore.DATAFILE_DIR, SrcList.elementAt(i).RecID);
				if (!fx.exists()) {
					SrcList.removeElementAt(i);
				}
			}

			String filtername = SelectedActName;
			String filternumber = "";
			ArrayList<AccountEntry> AccountListMsgs = null;
			if (null == Msgs) {
				AccountListMsgs = AppConfig.AccountList;
				if ((null != AccountListMsgs) && (0 < AccountListMsgs.size())) {
					Msgs = new int[AccountListMsgs.size()];
					if (0 < account) {
						if ((1 < AccountListMsgs.size()) && (account - 1 < AccountListMsgs.size())) {
							filternumber = AccountListMsgs.get(account - 1).accountnumber;
							filtername = AccountListMsgs.get(account - 1).accountname;
						} else {
							account = 0;
						}
					} else {
						if (1 == AccountListMsgs.size()) {
							filtername = AccountListMsgs.get(0).accountname;
						} else {
							filtername = getString(R.string.all);
						}
					}
				}
			}
			int existing = -1;
			char[] buff = new char[1048];

			for (int f = 0; f < maxfiles; f++) {
				try {
					File fx = new File(FileVMStore.DATAFILE_DIR, filenames[f]);
					String[] t = filenames[f].split("_", 5);
					int tlen = t.length;
					if (4 <= tlen) {
						if ((null != AccountListMsgs) && (0 < AccountListMsgs.size())) {
							ListIterator<AccountEntry> iterator = AccountListMsgs.listIterator();
							for (int z = 0; iterator.hasNext(); z++) {
								AccountEntry x = iterator.next();
								if ((x.accountnumber.equals(t[1])) || (x.accountnumber.equals(t[3]))) {
									Msgs[z]++;
									break;
								}
							}
						}
						if ((0 != account) && ((!t[1].equals(filternumber)) && (!t[3].equals(filternumber)))) {
							continue;
						}

						int isnew = 0;
						int isdel = 0;
						int locked = 0;
						int vttflag = 0, type = 0;
						String dStr = t[0];
						int domidlen = dStr.length() - 1;
						if (19 < domidlen) {
							switch (dStr.charAt(domidlen)) {
								case 'F':    // fax
									type = 2;
									break;

								case 'S':    // SMS
									if (AppConfig.NoSMS) {
										try {
											fx.delete();
										} catch (Exception ignored) {
										}
										continue;
									}
									type = 3;
									break;

								case 'M':    // missed call
									if (AppConfig.NoMissed) {
										try {
											fx.delete();
										} catch (Exception ignored) {
										}
										continue;
									}
									type = 1;
									break;

								case 'R':    // call recording
									if (AppConfig.NoCallRec) {
										try {
											fx.delete();
										} catch (Exception ignored) {
										}
										continue;
									}
									type = 4;
									break;

								case 'V':    // video
									type = 5;
									break;

								case 'O':    // order
									type = 6;
									break;

								default:
									// no action
									break;
							}
							if (0 != type) {
								dStr = dStr.substring(0, domidlen);
							}
						} else if (dStr.endsWith("V")) {    // short video ID
							dStr = dStr.substring(0, domidlen);
							type = 5;
						}
						try {
							existing = SrcList.contains2(dStr);
						} catch (Exception ignored) {
							Log.trace("MS", ignored);
						}

						// if a match has a different filename, remove the existing one
						if (-1 != existing) {
							Voicemail vm = SrcList.elementAt(existing);
							if (!vm.RecID.equals(filenames[f])) {
								try {
									vm.localPermDelete(true);
									SrcList.removeElementAt(existing);
									existing = -1;
								} catch (Exception ignored) {
									Log.trace("MS", ignored);
									continue;
								}
							} else {
								// recreate date
								try {
									vm.makeDTS();
								} catch (Exception ignored) {
								}
								// reload the vtt if it is missing
								if ((0 != vm.VTTFlag) && (0 == vm.VTT.length()) || (3 == type)) {
									vm.VTT = FileVMStore.getVTT(vm.DomainID);
									if (null == vm.VTT) {
										vm.VTT = "";
									}
								}
								continue;
							}
						}

						String flags = "";
						if (4 < tlen) {
							flags = t[4];
						}
						isnew = flags.contains("N") ? 1 : 0;
						isdel = flags.contains("D") ? 1 : 0;
						locked = flags.contains("L") ? 1 : 0;
						try {
							FileInputStream fIn = new FileInputStream(fx);
							InputStreamReader isr = new InputStreamReader(fIn);

							String cnamx = "";
							String durx = "";
							int count2 = isr.read(buff, 0, buff.length);
							String data = "";
							String vttx = "";
							String vttend = null;
							if (0 < count2) {
								data = new String(buff);
							}
							if (0 < count2) {
								String[] vttx1 = data.substring(0, count2).split("!");
								int vttlen = vttx1.length;
								if (0 < vttlen) {
									cnamx = new String(vttx1[0]);
									if (1 < vttlen) {
										durx = new String(vttx1[1]);
									}
									if ((2 < vttlen) && ("1".equals(vttx1[2]))) {
										vttflag = 1;
									}
								}
							}
							isr.close();
							fIn.close();
							if ((0 != vttflag) || (3 == type)) {
								String fname = FileVMStore.DATAFILE_DIR + "/" + dStr + ".txt";
								if ((new File(fname)).exists()) {
									fIn = new FileInputStream(fname);
									isr = new InputStreamReader(fIn);
									count2 = isr.read(buff, 0, buff.length);
									if (0 < count2) {
										vttx = new String(buff);
										vttx = new String(vttx.substring(0, count2));
									} else {
										vttx = "";
									}
									if (3 == type) {
										String[] sms = vttx.split("\u0000");
										vttx = sms[0];
										if (1 < sms.length) {
											vttend = sms[1];    // conversation part
										}
									}
									isr.close();
									fIn.close();
								}
							}
							if (null != Search) {
								String v = "";
								if (null != vttx) {
									v = vttx.toLowerCase();
								}
								String c = null;
								if (null != cg) {
									c = cg.contactName(t[2]);
								}
								if (null != c) {
									cnamx = c;
								}
								if (!(t[1].contains(Search)) && !(t[2].contains(Search)) &&
										!(t[3].contains(Search)) && !(cnamx.toLowerCase().contains(Search)) &&
										!(v.contains(Search))) {
									continue;
								}
							}
							if (!AppConfig.MaxMem) {
								SrcList.addElement(new Voicemail(MessageService.this, filenames[f], new String(dStr),
										new String(t[1]), new String(t[2]), new String(t[3]),
										cnamx, durx, vttx, isnew, isdel, vttflag, locked, type, vttend));
							} else {
								SrcList.addElement(new Voicemail(MessageService.this, filenames[f], dStr,
										t[1], t[2], t[3],
										cnamx, durx, vttx, isnew, isdel, vttflag, locked, type, vttend));
							}
						} catch (Exception ignored) {
							Log.trace("MS", ignored);
						}
					}
				} catch (Exception ignored) {
					setStatusSafe(getString(R.string.corrupted_file) + " " + ignored.getMessage());
					Log.trace("MS", ignored);
				}
			} // end file loop


			Log.e("MS", "Done loading msgs/" + Locked);
			if (!Locked) {
				if (null != WidgetVMListvmlist) {
					contactupdate();
				}
			}
		} catch (Exception ignored) {
			Log.trace("MS", ignored);
		}
		LoadingMessages = false;
	}
	//--------------------------------------------------------------------
	private void contactupdate() {
		Thread SyncThd = new Thread(null, new Runnable() {
			public void run() {
				contactupdateWorker();
			}
		}, "contactupdate");
		SyncThd.start();
	}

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

/**
 * 
 * MessageService - background service that builds message notifications,
 * handles the actions sent back from them and empties the trash.
 *
 */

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

		PendingIntent pidel = PendingIntent.getBroadcast(ServAppContext,id,del,PendingIntent.FLAG_CANCEL_CURRENT);			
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
						id + 1,cintent,PendingIntent.FLAG_CANCEL_CURRENT);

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
						id + 2,sintent,PendingIntent.FLAG_CANCEL_CURRENT);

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
					id + 1,call,PendingIntent.FLAG_CANCEL_CURRENT);

			Intent sms = new Intent("com.prisaza.voicemailplus.and.NOTIFICATION")
			.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sms.putExtra("action", "SMS");
			sms.putExtra("ani", VM.ANI);
			sms.putExtra("myid", id);
			pisms = PendingIntent.getBroadcast(ServAppContext,
					id + 2,sms,PendingIntent.FLAG_CANCEL_CURRENT);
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
					Voicemail.notifyID(VM.DomainID) + (wear ? 4 : 3), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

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
					Voicemail.notifyID(VM.DomainID) + (wear ? 4 : 3), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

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
					(null == VM) ? actiontype : Voicemail.notifyID(VM.DomainID) + (wear ? 4 : 3), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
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
					}
				}
				releaseWakeLock();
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

		PendingIntent pidel = PendingIntent.getBroadcast(ServAppContext,id,del,PendingIntent.FLAG_CANCEL_CURRENT);			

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
				, pi,pi,warnmsg,null,
				action1Icon,action1Text,action1Intent,
				action2Icon,action2Text,action2Intent,
				action3Icon,action3Text,action3Intent,null
				);	
		
	}

/*
 * Posts status-bar notifications for new messages, missed calls, incoming call events and a stale
 * heartbeat, and controls a floating overlay view. A new-message notification is only built when
 * MainApp is null. The static ServAppContext, myHandler and OverlayView are shared by the static
 * overlay helpers and the notification code. Call events arrive as '!'-separated strings in
 * processCTI. They are forwarded to CTIActivity and become a call notification with a rounded
 * contact picture and a chosen sound. onTaskRemoved schedules a restart of the service one second
 * later.
 */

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

/*
 * Runs as a background service that watches telephony events and, for each incoming call, can ask
 * endCall to drop the caller, look up a caller name, show a draggable floating caller-ID window
 * and speak the caller through text-to-speech. MyPhoneStateListener is the entry point. Call-state
 * changes update the shared CALLSTATE and LastCallState, and a ringing call hands the number to a
 * worker thread that checks CTI records, then device contacts, then Cname. Results go to
 * createoverlaywindow, which builds the window on myHandler, and to speakCheck, which filters by
 * ringer mode, settings, network and screen state before voicing them. Most state is static and
 * volatile because the listener, the worker thread, the TTS init callback and a broadcast receiver
 * all read and write it.
 */

    /**
     * Shows caller text in a floating window, or refreshes the existing one; colours of 0 leave
     * the defaults chosen inside updateoverlay.
     */
    public static void createoverlaywindow(final String text1, final int t1color, final String text2, final int t2color, final String text3, final int t3color) {
        Log.e("MS", "OV: " + text1 + " // " + OverlayView);
        // When a window already exists the new text is applied at once on the calling thread and
        // every colour argument is replaced by 0.
        if (OverlayView != null) {
            updateoverlay(text1, 0, text2, 0, text3, 0);
            return;
        }

        // From API 23 the overlay permission is a separate user grant; without it the call returns
        // silently and nothing is shown.
        if (23 <= android.os.Build.VERSION.SDK_INT) {
            if (!Settings.canDrawOverlays(ServAppContext)) {
                return;
            }
        }

        myHandler.post(new Runnable() {
            public void run() {
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }

                try {
                    OverlayView = LayoutInflater.from(ServAppContext).inflate(R.layout.screen_overlay, null);
                    updateoverlay(text1, t1color, text2, t2color, text3, t3color);

                    // Wrap-content system alert window that never takes focus, so keys still reach
                    // the dialer, and stays visible over the lock screen.
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSLUCENT);

                    // Top-left gravity makes params.x and params.y plain pixel offsets from the
                    // screen's top-left corner, which is what the drag code and the saved
                    // "ovx"/"ovy" values assume.
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServAppContext);
                    params.x = preferences.getInt("ovx", 0);
                    // Position from the last drag; a first run puts the window at the left edge,
                    // 300 pixels down.
                    params.y = preferences.getInt("ovy", 300);

                    final WindowManager wm = (WindowManager) ServAppContext.getSystemService(Context.WINDOW_SERVICE);
                    wm.addView(OverlayView, params);

                    OverlayView.setOnTouchListener(new View.OnTouchListener() {
                        // Drag and tap state kept per window: start position of the window and
                        // finger, time of the press, and time of the last short tap (0 when none
                        // is pending).
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;
                        private long downtime;
                        private long taptime;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            try {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        initialX = params.x;
                                        initialY = params.y;
                                        initialTouchX = event.getRawX();
                                        initialTouchY = event.getRawY();
                                        downtime = System.currentTimeMillis();
                                        return true;
                                    case MotionEvent.ACTION_UP:
                                        // A second tap within a second of the first closes the overlay
                                        long currt = System.currentTimeMillis();
                                        // Trace: a 100 ms press ending at time T sets taptime to
                                        // T; a second release at T+600 is within 1000 ms and
                                        // closes the window; a release at T+1500 starts a new
                                        // pair. A press of 300 ms or more, such as a drag, clears
                                        // taptime.
                                        if (currt > taptime + 1000) {
                                            if (300 > currt - downtime) {  // If touch time is less than 300 ms, most likely a "tap"
                                                taptime = currt;
                                            } else {
                                                taptime = 0L;
                                            }
                                        } else {
                                            destroyoverlaywindow();
                                        }

                                        // The position is saved on every release, even when the
                                        // window was just closed, so the next overlay opens where
                                        // this one was left.
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServAppContext);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putInt("ovx", params.x);
                                        editor.putInt("ovy", params.y);
                                        editor.apply();

                                        return true;
                                    case MotionEvent.ACTION_MOVE:
                                        // The window moves by the finger's raw screen offset since
                                        // the press; raw coordinates are used because the view
                                        // itself moves while dragging.
                                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        wm.updateViewLayout(OverlayView, params);
                                        return true;
                                }
                            } catch (Exception e) {
                                Log.trace("MS", e);
                            }
                            return false;
                        }
                    });

                } catch (Exception e) {
                    Log.trace("MS", e);
                }
            }
        });
    }

    // Call this for the text-to-speech check.  It also repeats the text while the phone rings.
    void ttsSpeak(final String text) {
        // Blocks the calling thread, up to 2.5 s for engine start and then for the whole ring when
        // repeat is on, so it must not run on the main thread.
        Log.e("MS", "SPT: " + text);
        if (null == text) return;
        if (TTS != null || TTSStarting) {
            if (TTSStarting) {
                // Polls 10 times at 250 ms, waiting at most 2.5 s for ttsStart to finish; if the
                // engine is still null after that, nothing is spoken.
                int count = 10;
                while (TTSStarting && count > 0) {
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                    }
                    count--;
                }
                if (TTS == null) return;
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");

            // Speech only happens while the phone is ringing; if the call was answered or dropped
            // before this point, the loop never runs and nothing is said.
            while (1 == CALLSTATE) {
                TTS.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                // With repeat on, the text is spoken again about every 3.75 s until CALLSTATE
                // leaves ringing; QUEUE_FLUSH cuts off any unfinished earlier utterance.
                if (!AppConfig.cidParms.repeat) break;
                long time1 = System.currentTimeMillis();
                long time2 = time1;
                while (3750 > time2 - time1) {
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                    }
                    time2 = System.currentTimeMillis();
                }
            }

        } else {
            // No engine yet: ttsStart creates one and speaks the text once from onInit, without
            // the ringing check or repeat.
            ttsStart(text);
        }
    }

    /**
     * Applies the user's caller-ID speech settings, then passes the final text to ttsSpeak; type 0
     * adds the contact prefix, type 1 the unknown-caller prefix, and type 2 replaces the text with
     * the suspect-call phrase.
     */
    void speakCheck(String txt, int type) {
        // 0=contact, 1=unknown, 2=invalid number

        int audioOverride = ringerState();
        if (null == txt) return;
        Log.e("MS", "SP: " + type + " / " + txt + " / " + UserPresent + " / " + audioOverride);

        // Speech is allowed only when ringerState reports a normal ringer with no Do Not Disturb
        // filter; silent, vibrate or any filter stops it here.
        if (1 == audioOverride) {
            if (AppConfig.cidParms != null) {
                Log.e("MS", "TP:" + AppConfig.cidParms.ttsenabled);
                Log.e("MS", "TP:" + AppConfig.cidParms.wifi);
                Log.e("MS", "TP:" + AppConfig.cidParms.contact);
                Log.e("MS", "TP:" + AppConfig.cidParms.cel);
                Log.e("MS", "TP:" + AppConfig.cidParms.lookup);
                Log.e("MS", "TP:" + AppConfig.cidParms.screenon);
            } else {
                Log.e("MS", "CIDPARMS NULL");
            }
            if (AppConfig.cidParms != null && AppConfig.cidParms.ttsenabled) {
                switch (type) {
                    case 0:
                        if (AppConfig.cidParms.contact) {
                            txt = AppConfig.cidParms.ttscontxt + " " + txt;
                        } else {
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        if (AppConfig.cidParms.lookup) {
                            if (1 == type) {
                                txt = AppConfig.cidParms.ttsunktxt + " " + txt;
                            } else {
                                txt = AppConfig.cidParms.ttssustxt;
                            }
                        } else {
                            return;
                        }
                        break;
                }
                NetInfo.NetStat ns = NetInfo.networkStatus(ServAppContext, false);
                // On Wi-Fi the wifi setting must be on; off Wi-Fi the cel setting must be on. For
                // example, wifi true with cidParms.wifi false fails the first half and nothing is
                // spoken.
                if ((!ns.wifi || AppConfig.cidParms.wifi) && (ns.wifi || AppConfig.cidParms.cel)) {
                    // By default speech is for when nobody is at the unlocked phone; screenon also
                    // allows it while the user is present.
                    if (!UserPresent || AppConfig.cidParms.screenon) {
                        ttsSpeak(txt);
                    }
                }
            }
        }
    }

    /**
     * Starts the speech engine on its own thread and, when txt is non-null, speaks it once after a
     * successful init; passing null just warms the engine up.
     */
    void ttsStart(final String txt) {
        if (TTS == null && !TTSStarting) {
            // Set before the thread starts, so a ttsSpeak call during creation waits instead of
            // calling ttsStart again.
            TTSStarting = true;

            Thread u = new Thread(new Runnable() {
                public void run() {
                    TTS = new TextToSpeech(MessageService.this, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {

                            if (status == TextToSpeech.SUCCESS) {
                                if (txt != null) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
                                    TTS.speak(txt, TextToSpeech.QUEUE_FLUSH, params);
                                }
                            } else {
                                // A failed init drops the engine, so the next ttsSpeak or ttsStart
                                // builds a fresh one.
                                TTS = null;
                                Log.e("TTS", "Initilization Failed");
                            }
                            TTSStarting = false;
                        }
                    });
                }
            });
            u.start();
        }
    }

    /**
     * Keeps UserPresent current; ACTION_SCREEN_ON is in the filter but leaves the flag unchanged,
     * since a lit screen may still be locked.
     */
    private void monitorScreen() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);

        final BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    UserPresent = false;
                }
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    UserPresent = true;
                }
            }
        };
        if (null != ScreenReceiver) {
            try {
                getApplicationContext().unregisterReceiver(ScreenReceiver);
            } catch (Exception e) {
            }
        }
        ScreenReceiver = screenOnOffReceiver;
        getApplicationContext().registerReceiver(screenOnOffReceiver, screenStateFilter);
    }

    // Fetches the server settings of every account and stores the parsed options
    static void checkAccountOptions() {
        try {
            // The server is asked once per account; an exception in any account ends the loop and
            // also skips the write.
            if (AppConfig.AccountList != null && AppConfig.AccountList.size() != 0) {
                for (int i = 0; i < AppConfig.AccountList.size(); i++) {
                    AccountEntry ae = AppConfig.AccountList.get(i);
                    GetServerSettings gs = new GetServerSettings();
                    String[] r = gs.getSettings("220.5", ae.accountnumber, ae.password, false, null);
                    // Only a non-null reply of at most two entries is joined into parmlist and
                    // parsed; other replies leave that account's previous options in place.
                    if (r != null && 2 >= r.length) {
                        ae.parmlist = UtilGenie.joinArray(r);
                        FileVMStore.parseParms(ae, ae.parmlist);
                    }
                }
                // The accounts are written once after the loop rather than after each account.
                FileVMStore.writeAccounts(null);
            }
        } catch (Exception e) {
            Log.trace("MS", e);
        }
    }

    /**
     * Static path to the running instance; it relies on MService having been set.
     */
    static void stopfg() {
        ForeGround = false;
        MService.stopFG();
    }

    void stopFG() {
        ForeGround = false;
        // Passing true also removes the notification that goForeGround posted.
        stopForeground(true);
    }

    /**
     * Puts the service in the foreground with a notification that opens VoicemailPlus; below API
     * 16 (JELLY_BEAN) it does nothing, and a zero resource id shows the default "checking" text.
     */
    @SuppressLint("NewApi")
    void goForeGround(int stringResID) {
        if (Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT) {
            if (!ForeGround) {

                ForeGround = true;
                // The caller may be a worker thread; a Looper is prepared only when the thread has
                // none, since preparing twice throws.
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }

                if (0 == stringResID) {
                    stringResID = R.string.checking;
                }

                Log.e("MS", "Go foreground");
                Intent notificationIntent = new Intent(this, VoicemailPlus.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification = new Notification.Builder(this)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(stringResID))
                        .setSmallIcon(R.drawable.fvmplus_icon)
                        .setContentIntent(pendingIntent)
                        .build();

                startForeground(9666, notification);
                try {
                    // Holds the calling thread for 250 ms after startForeground before it goes on.
                    Thread.sleep(250);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns 1 only when the ringer mode is normal and, from API 23, the interruption filter is 1
     * (INTERRUPTION_FILTER_ALL, no Do Not Disturb); otherwise 0.
     */
    static int ringerState() {
        int ret = 1;
        AudioManager manager = (AudioManager) ServAppContext.getSystemService(Context.AUDIO_SERVICE);
        if (AudioManager.RINGER_MODE_NORMAL != manager.getRingerMode()) {
            ret = 0;
        }

        if (23 <= android.os.Build.VERSION.SDK_INT) {
            NotificationManager nm = (NotificationManager) ServAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (1 != nm.getCurrentInterruptionFilter()) {
                ret = 0;
            }
        }
        Log.d("MS", "RS: " + ret);

        return ret;
    }


    private class MyPhoneStateListener extends PhoneStateListener {

        MyPhoneStateListener() {
            super();
        }


        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
            // Stored before the callback so mwiwarning sees the new value; a failing callback is
            // logged and does not stop the listener.
            MWIstatus = mwi;
            if (MainApp != null) {
                try {
                    MainApp.mwiwarning();
                } catch (Exception e) {
                    Log.trace("MS", e);
                }
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            int state = serviceState.getState();
            // Refers to the static int field ServiceState, not the imported class of the same
            // name, which only types the parameter.
            if (ServiceState != state) {
                ServiceState = state;

                Log.e("MS", "Service state " + ServiceState);
            }
        }

        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("MS", "idle/" + incomingNumber + "/" + LASTNUMBER + "/" + TRUENUMBER + "/" + INCOMINGNUM + "/" + CNAM_TEXT);
                    CALLSTATE = TelephonyManager.CALL_STATE_IDLE;
                    // RINGING followed by IDLE means no one answered. With a CheckInterval of 15,
                    // LastCheck becomes now minus 900000 plus 300000, ten minutes ago, so the next
                    // interval-based check falls due about five minutes from now.
                    if (TelephonyManager.CALL_STATE_RINGING == LastCallState) {  // Rang and went idle: missed call
                        LastCheck = System.currentTimeMillis() - (long) (AppConfig.CheckInterval * 60000) + 300000L;
                        RetryMissed = System.currentTimeMillis() / 1000;
                        AppConfig.MissedCounter++;
                        AppSettings.saveprefs(getApplicationContext());
                        phtInterrupt();
                        checkMissedCallCounter();
                    }
                    // Runs only when both a last number and a true number were recorded; the call
                    // thread is updated only when the dialed number differs from LASTNUMBER.
                    if (LASTNUMBER != null && TRUENUMBER != null && LASTNUMBER.length() != 0 && TRUENUMBER.length() != 0) {
                        if (!DIALEDNUMBER.equals(LASTNUMBER))
                        {
                            updatecallthd(DIALEDNUMBER, TRUENUMBER, null);
                        }
                        cancelNotifications(ServAppContext, 9696969);
                    }

                    destroyoverlaywindow();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("MS", "MS+RING: " + incomingNumber);
                    CTIActivity.CALL cti = null;
                    // Set before anything else so ttsSpeak and the name thread started below see
                    // that the phone is ringing.
                    CALLSTATE = TelephonyManager.CALL_STATE_RINGING;
                    if (0 != CTIActivity.ctiactive && incomingNumber != null) {
                        String in10 = incomingNumber;
                        // Numbers are matched on their last ten digits; for example "+12025550123"
                        // becomes "2025550123".
                        if (10 < in10.length()) {
                            in10 = in10.substring(in10.length() - 10);
                        }
                        cti = CTIActivity.findCallANI(in10);
                    }

                    // Callers not in the contacts are dropped only when there is no CTI match. The
                    // number itself is used here, not its last ten digits.
                    if (AppConfig.IGNORENOCON && cti == null) {
                        ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                        if ((incomingNumber == null || ContactList.contactName(incomingNumber) == null) && endCall()) {
                            Log.d("MS", "Dropkick " + incomingNumber);
                            // Returning here skips the LastCallState update at the end of the
                            // method, so the IDLE that follows a dropped call is not counted as
                            // missed.
                            return;
                        }
                    }

                    // Treats empty, all-zero and withheld-style numbers as unknown; if endCall
                    // returns false the call is handled as usual below.
                    if (AppConfig.IGNOREUNKNOWN && cti == null && (incomingNumber == null || incomingNumber.length() == 0 || incomingNumber.startsWith("0000") || incomingNumber.endsWith("0000000000") ||
                            incomingNumber.startsWith("PRIVATE") || incomingNumber.startsWith("unknown") || incomingNumber.startsWith("unavailable") || incomingNumber.startsWith("ABSENT"))) {
                        if (endCall()) {
                            Log.d("MS", "IGUNK");
                            return;
                        }
                    }

                    // Lookups run on the "CNT" thread so slow contact and network queries do not
                    // hold up this callback; the thread checks CALLSTATE again before acting.
                    Thread cnThd = new Thread(null, new Runnable() {
                        public void run() {
                            if (null == incomingNumber || incomingNumber.length() == 0 || incomingNumber.startsWith("0000") || incomingNumber.endsWith("0000000000") ||
                                    incomingNumber.startsWith("PRIVATE") || incomingNumber.startsWith("unknown") || incomingNumber.startsWith("unavailable") ||
                                    incomingNumber.startsWith("ABSENT")) {
                                return;
                            }

                            // No caller-name lookup is done when the network country code is "uk"
                            // or "gb".
                            if ("uk".equals(AppConfig.NETISO) || "gb".equals(AppConfig.NETISO)) {
                                return;
                            }

                            // A null cidParms does not stop here; both checks below need it.
                            if (AppConfig.cidParms != null && !AppConfig.cidParms.cidoverlay && !AppConfig.cidParms.ttsenabled) {  // No cid and no tts = no reason to continue
                                return;
                            }

                            // Only a new thread reaches this line, so preparing cannot hit the
                            // already-prepared error; goForeGround then finds the Looper and skips
                            // its own prepare.
                            Looper.prepare();
                            AccountEntry ae = FileVMStore.getaccount(DeviceNum, DeviceNum, false, AppConfig.AccountList);
                            // The wake lock taken here is released on every exit below: the CTI
                            // match, a dropped call, the end of the lookup branch, and after the
                            // contact path or an exception.
                            if (ae != null && ae.cid) {
                                acquireWakeLock();
                                NetInfo.NetStat ns = NetInfo.networkStatus(MessageService.ServAppContext, false);
                                // The service goes foreground with the default text when power
                                // saving leaves no connection or the network status reports
                                // blocked.
                                if (ns.powerSave && !ns.connected || ns.blocked) {
                                    goForeGround(0);
                                }

                                try {
                                    if (AppConfig.cidParms.ttsenabled) {
                                        // Starts the engine early without speaking, so it is
                                        // likely ready when speakCheck needs it after the lookups.
                                        ttsStart(null);
                                    }

                                    String n = incomingNumber;

                                    if (10 < n.length()) {
                                        n = n.substring(n.length() - 10);
                                    }

                                    // A CTI record wins over contacts and lookups; its contact
                                    // name is spoken as a contact, otherwise its CNAM as an
                                    // unknown caller.
                                    if (0 != CTIActivity.ctiactive) {
                                        CTIActivity.CALL cti = CTIActivity.findCallANI(n);
                                        if (cti != null) {
                                            if (null != cti.ContactName && 0 != cti.ContactName.length()) {
                                                speakCheck(cti.ContactName, 0);
                                            } else {
                                                speakCheck(cti.CNAM, 1);
                                            }
                                            releaseWakeLock();
                                            return;
                                        }
                                    }

                                    ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                                    String contactName = ContactList.contactName(n);
                                    if (null == contactName) {


                                        // Runs only for numbers not in the contacts; a failure
                                        // marked badsess is retried once with the last argument
                                        // set to true.
                                        String res = Cname.getCname(n, ae.accountnumber, 0, false);
                                        Log.d("MS", "cnam lookup:" + res);
                                        if (res != null && res.length() > 0) {
                                            Cname.CNAME_ENTRY c = Cname.parseReturn(res);
                                            if (!c.success && c.badsess) {
                                                res = Cname.getCname(n, ae.accountnumber, 0, true);
                                                Log.d("MS", "cnam lookup:2" + res);

                                                if (res != null && res.length() > 0) {
                                                    c = Cname.parseReturn(res);
                                                }
                                            }

                                            Log.d("MS", "cnam success: " + c.success + " / State: " + CALLSTATE);
                                            // The lookup can take long enough for the call to end,
                                            // so results are used only if the phone has not gone
                                            // idle.
                                            if (c.success && CALLSTATE != TelephonyManager.CALL_STATE_IDLE) {
                                                if (4 == c.vpkg || 5 == c.vpkg || 6 == c.vpkg) {     // VIP packages
                                                    Log.e("MS", "Vip handling: " + c.vpkg + " / " + c.vpkgdesc);
                                                    // Ends calls for these packages only when hangupVIP
                                                    // is on; if endCall fails, processing continues as
                                                    // for other calls.
                                                    if (AppConfig.cidParms.hangupVIP && endCall()) {
                                                        releaseWakeLock();
                                                        return;
                                                    }
                                                }
                                                if (!c.valid && AppConfig.cidParms.hangupBadCalls) {
                                                    Log.e("MS", "End suspect call");
                                                    if (endCall()) {
                                                        releaseWakeLock();
                                                        return;
                                                    }
                                                }
                                                // Both the overlay and the spoken result in this
                                                // branch depend on cidoverlay; with it off, a
                                                // looked-up name is neither shown nor spoken.
                                                if (AppConfig.cidParms.cidoverlay) {
                                                    if (!c.valid) {
                                                        createoverlaywindow("Invalid number!", 0xffe05050, "", 0, null, 0);  // red
                                                        speakCheck("Invalid number.", 2);
                                                    } else {
                                                        // The first line prefers text and falls back to
                                                        // location. For example, text "SMITH J", location
                                                        // "Springfield IL" and zip "62701" give "SMITH J"
                                                        // over "Springfield IL 62701". When the location
                                                        // itself is the first line, the second line is left
                                                        // empty.
                                                        String txt = c.location;
                                                        if (c.text != null && c.text.length() > 0) txt = c.text;
                                                        if (txt != null && txt.length() > 0) {
                                                            INCOMINGNUM = n;
                                                            CNAM = true;
                                                            CNAM_TEXT = txt;

                                                            String loc = c.location;
                                                            if (txt.equals(loc)) {
                                                                loc = null;
                                                            } else {
                                                                if (c.zip != null) loc += " " + c.zip;
                                                            }
                                                            createoverlaywindow(txt, 0, loc, 0, null, 0);
                                                            speakCheck(txt, 1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        releaseWakeLock();
                                        return;
                                    }


                                    // A known contact is only spoken; no overlay is shown for
                                    // contacts.
                                    speakCheck(contactName, 0);   // Read the contact
                                } catch (Exception e) {
                                    Log.trace("MS", e);
                                }

                                releaseWakeLock();
                            }
                        }
                    }, "CNT");

                    cnThd.start();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("MS", "offhook/" + incomingNumber);
                    // Leaving the ringing state ends any ttsSpeak repeat loop after its current
                    // wait, and the caller-ID window is removed.
                    CALLSTATE = TelephonyManager.CALL_STATE_OFFHOOK;
                    destroyoverlaywindow();
                    break;
                default:
                    Log.e("MS", "Phone State= " + state + "/" + incomingNumber);
                    break;
            }
            // Recorded after every branch that completes; the idle branch uses it on the next
            // callback to spot a missed call.
            LastCallState = state;
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
// vim: softtabstop=0 noexpandtab shiftwidth=4 tabstop=4 syntax=java

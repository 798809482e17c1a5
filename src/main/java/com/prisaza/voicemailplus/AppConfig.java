package com.prisaza.voicemailplus;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.hardware.Sensor;
import android.os.Build;

import com.prisaza.util.UtilGenie;
import com.prisaza.util.Version;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Process-wide static settings shared across the app; fields marked volatile are the ones read and
 * written across threads.
 */
@SuppressWarnings ("unchecked")
public final class AppConfig {
  public static class CHECKRES {
    public long VER = 1, checktime;
    public int checkres;
    public ArrayList checks;
    }
  public static class CIDPARMS {
    boolean contact, lookup, hangupBadCalls, hangupVIP, ttsenabled, ttsrepeat, screenon, wifi, cidoverlay, cel, repeat;
    public String ttscontxt, ttssustxt, ttsunktxt;
    }

  static boolean ZLOG = false;

  // Compared through Version, so each dotted part must stay below 100 to sort correctly.
  public final static Version FVMP_VERSION = new Version ("4.7.3.17");

  public final static String MFE = UtilGenie.ug("znvy_sebagraq~cuc");
  public final static String DelParms = UtilGenie.ug("ZHYGVCREZQRYRGR");

  // Evaluated once when the class loads from the running API level; they never change at runtime.
  public final static boolean OsPostGing = 9 <= Build.VERSION.SDK_INT;
  public final static boolean OsPostHoney = 11 <= Build.VERSION.SDK_INT;
  public final static boolean OsPostICS = 14 <= Build.VERSION.SDK_INT;
  public final static boolean OsPostKITKAT = 19 <= Build.VERSION.SDK_INT;
  public final static boolean OsPostJB = 16 <= Build.VERSION.SDK_INT;
  public final static boolean OsPostLollipop = 21 <= Build.VERSION.SDK_INT;

  // Comma-separated list of numbers, kept as a single string.
  public static String VMNUMBER = "2125550100,2125550101,2125550102,2125550103,2125550104,2125550105,2125550106";
  public static String Protocol = "https";
  public static String URL = UtilGenie.ug("ybtva~cubarshfvba~pbz");
  // The "server" preference (host[:port]); when set it is URL and replaces the fixed hosts.
  public static String Server = "";
  public static boolean DebugLog = false;
  public static String APPLOG = "";
  public static int SampleRate = 3;
  public static int BitRate = 0;
  public static int Scale = 2;
  public static int VTTDisplayMode = 1;
  public static String activateCode = "";
  public volatile static String deactivateCode = "";
  public static String PhoneNumber = "";
  public static boolean PushEnabled = true;
  public static boolean SyncDeleteEnabled = true;
  public static int OutputSelected = -1;
  public static String MCCMNC = "", Carrier = "";
  public static float ScaleDens = 1.0f;
  public static int PhoneType;
  public static int ColorMode = 1;
  public static String IMEI = "";
  public volatile static String PushRegistrationID = "";
  public static String ActivateDigits = "";
  public static String LastTopText = "";
  public volatile static String LastStatus = "";
  public static String LastSDSpace = "";
  public static int CarrierID = 100;
  public static boolean AutoRouteEnabled = true;
  public static int SelectionMode = -1;
  public static int WarnMBSize = 90;
  public static String WarnSizeInfo = "";
  public static volatile int GTALKSTAT = -1;
  public static long RegFailPoll = 0;
  public static String NextTopText = "";
  public static String SelectedDomainid = "0";
  public static String Email = "";
  public static int Volume = 5;
  public static boolean Player = true;
  public static int PlayTip = 1;
  public static int AccountsTip = 1;
  public static int DeleteTip = 1;
  public static int SendFaxTip = 1;
  public static int MissedTip = 1;
  // -16 - 16 evaluates to -32.
  public static int SelectedView = -16 - 16;
  public static int WidgetMode = 1;
  public static String MYDIR = "";
  public volatile static int AfterResume;
  public static boolean HasPhone = false;
  public static boolean TitleColor = true;
  public static boolean MaxMem = true;
  public static boolean WifiSetting = false;
  public static boolean BYPASSPWOK = false;
  public static boolean NoCallRec = false;
  public static boolean IGNORENOCON;
  public static boolean IGNOREUNKNOWN;
  public volatile static boolean norounder;
  public volatile static boolean audioWasPlaying;
  public static boolean FlashLED;
  public static int LEDColor;
  public static boolean MWIIgnore, Roamsetting;
  // Volatile covers only the reference; the list itself is not synchronized, so replacing it is
  // visible across threads but editing it in place is not protected.
  public volatile static ArrayList<AccountEntry> AccountList = new ArrayList<AccountEntry> ();
  public volatile static int WidgetListcolor;
  public volatile static boolean WidgetPics;
  public volatile static int WigetListLines = 2;
  public volatile static int roundType = 1;
  static public int DIALCOUNTRY = 0;
  public static String CarrierVMNumber;
  // Names the message service by explicit package and class, so renaming either breaks anything
  // started through this name.
  static public final ComponentName MSCNAME = new ComponentName ("com.prisaza.voicemailplus.and","com.prisaza.voicemailplus.MessageService");
  // -2039584 is the signed int form of an ARGB colour, 0xFFE0E0E0.
  public static int LBBackgroundColor = -2039584;
  public static boolean IconCount = true;
  public static boolean AlertMissed;
  public static boolean IsAutoLoad;
  public static int MissedCounter;
  public static long TopTextExpire = 0;
  public static int TopTextID = 0;
  public static int NextTopTextLevel = 0;
  public static long NextTopTextExpire = 0;
  public static int NextTopTextAction = 0;
  public static int NextTopTextID = 0;
  public static int TopTextNextAction = 0;
  public static int RateCounter = 0;
  public static int RemInterval = 0;
  public static boolean Rated = false;
  public static int COLOR_CUSTOM;
  public static boolean ShowActName = false;
  public static int ShowDeleted = 0;
  public static String availVer;
  public static String video;
  public static String installcab;
  public static boolean PowerUser, WarnSD, UseInternal, NoSwipe, MarkAll, AutoRoute;
  public static int OptionOff;
  public static boolean Sync;
  public static boolean PollEnabled;
  public static int SelectedAccount;
  public static PendingIntent RestartIntent;
  public static int CheckInterval;
  public static int DebugLoc;
  // Null until a check result is stored; readers must handle null.
  public static CHECKRES CheckResult = null;
  public static UUID Uuid;
  public static boolean ProxAvail = false;
  public volatile static Sensor proximitySensor = null;
  // Null until assigned; readers must handle null.
  public static CIDPARMS cidParms;
  public static String NETISO;
  public static boolean IgnoreSDSpace = false;
  public static boolean IsDevDevice = false;
  public static boolean FLATVIEW = false;
  public static boolean IsRegistered = false;
  public volatile static VoicemailAppService VMPAPP = null;
  public volatile static boolean NoMissed = false;
  public static boolean EmptyOnExit = false;
  public volatile static boolean WidgetBack = false;
  public volatile static boolean forceUpdate = false;
  public static String SIMEI = "";
  public static boolean Registering = false;
  public static boolean NoPTR = false;
  public static boolean ExceptionReport = false;
  public static boolean Disablebt;
  public static boolean IgnoreOrient = false;
  public volatile static boolean NoListPics = false;
  public volatile static boolean NoContactPics = false;
  public volatile static boolean NoSMS = false;
  public volatile static boolean IsEmptyingTrash = false;
  public volatile static boolean NeedForward = false;
  public volatile static boolean ClearList = false;
  public volatile static boolean ExitFlag = false;
  public static boolean PushReg = false;
  public static boolean Persist;
  public static volatile boolean ContactsChanged = false;
  public static int HASVTT;
  }

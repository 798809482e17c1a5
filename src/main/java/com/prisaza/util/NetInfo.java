package com.prisaza.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.prisaza.voicemailplus.Log;

import java.lang.reflect.Method;

public class NetInfo {
  public static class NetStat {
    public String con, state, reason;
    public boolean connected, blocked, wifi, metered, powerSave, mobileData;
    public int sleep, dataSaver;
  }

  public static boolean checkInternetConnection(Context con) {
    // Looper.prepare is called when the calling thread has no looper, so this may be invoked from
    // a plain worker thread.
    if ( Looper.myLooper() == null )
      Looper.prepare ();
    try {
      ConnectivityManager cm = (ConnectivityManager) con.getSystemService (Context.CONNECTIVITY_SERVICE);
      if ( cm == null ) {
        Log.e ("NI", "Con con mgr");
        return false;
        }
      NetworkInfo ni = cm.getActiveNetworkInfo ();
      if ( ni != null) {
        Log.e ("NI", "Net info :" + ni.getTypeName () + " / " + ni.isAvailable () + " / " + ni.getExtraInfo () + " / " + ni.describeContents () + " / " + ni.getReason () + " / " + ni.getDetailedState ().toString ());
        // Only a connected active network counts; an available but not connected network falls
        // through to false.
        if ( ni.isConnected () )
          return true;
        }
      else
        Log.e ("NI", "No active network");
      }
    catch ( Exception e ) {
      // Any failure, including a missing permission, is logged and reported as no connection.
      Log.trace ("NI", e);
      }
    Log.d ("NI", "No connection");
    return false;
    }

  /**
   * Returns the active network type name, with " (NC)" appended when it is not connected, or ""
   * when there is no manager, no active network or an error.
   */
  public static String contype (Context con) {
    if ( Looper.myLooper() == null )
      Looper.prepare ();
    try {
      ConnectivityManager cm = (ConnectivityManager) con.getSystemService (Context.CONNECTIVITY_SERVICE);
      if ( cm == null )
        return "";
      NetworkInfo ni = cm.getActiveNetworkInfo ();
      if ( ni != null ) {
        String ret = ni.getTypeName ();
        if ( !ni.isConnected () )
          ret += " (NC)";
        return ret;
        }
      }
    catch ( Exception e ) {
      Log.trace ("NI", e);
      }
    return "";
    }

  /**
   * Collects connectivity, power and data-saver state; reason is filled only when getAll is set or
   * the device is not connected, otherwise it stays null.
   */
  public static NetStat networkStatus (Context con, boolean getAll) {
    NetStat ret = new NetStat ();
    try {
      // isPowerSaveMode exists only from API 21, so older devices keep powerSave false.
      if ( 21 <= Build.VERSION.SDK_INT ) {
        PowerManager power = (PowerManager) con.getSystemService (Context.POWER_SERVICE);
        ret.powerSave = power.isPowerSaveMode();
        Log.e ("NI", "Power: " + ret.powerSave);
        }

      ConnectivityManager cm = (ConnectivityManager) con.getSystemService (Context.CONNECTIVITY_SERVICE);
      if ( cm != null ) {
        NetworkInfo ni = cm.getActiveNetworkInfo ();
        if ( ni != null ) {
          String ttn = ni.getTypeName ();
          ret.wifi = "WIFI".equals(ttn);
          if ( ni.isConnected() )
            ret.connected = true;
          else
            ttn += " (NC)";
          ret.con = ttn;
          ret.state = ni.getDetailedState ().toString ();
          // blocked is derived from the detailed state name, so it is true only for the BLOCKED
          // state.
          ret.blocked = "BLOCKED".equals (ret.state);
          }
        }

      // The extra settings are read only when asked for or when there is no connection, to explain
      // why.
      if ( getAll || !ret.connected ) {
        ContentResolver contentResolver = con.getContentResolver ();
        try {
          int v = Settings.System.getInt (contentResolver, Settings.System.WIFI_SLEEP_POLICY);
          Log.e ("NI", "Sleep policy: " + v);
          ret.sleep = v;
          }
        catch ( Exception e ) {
          Log.trace ("NI", e);
          }
        try {
          boolean mobileDataEnabled;
          // getMobileDataEnabled is reached by reflection; any failure leaves mobileData false.
          // This step runs even when cm is null, and that exception is swallowed by this inner
          // catch.
          Class cmClass = Class.forName( cm.getClass().getName() );
          Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
          method.setAccessible(true); // Make the method callable
          // get the setting for "mobile data"
          mobileDataEnabled = (Boolean)method.invoke(cm);
          ret.mobileData = mobileDataEnabled;
          }
        catch ( Exception e ) {
          }
        Log.e ("NI", "MD: " + ret.mobileData);
        // isActiveNetworkMetered and getRestrictBackgroundStatus are used only from API 24; below
        // that metered stays false and dataSaver 0.
        if ( 24 <= Build.VERSION.SDK_INT ) {
          ret.metered = cm.isActiveNetworkMetered();
          Log.e ("NI", "metered: " + ret.metered);
          ret.dataSaver = cm.getRestrictBackgroundStatus ();
          switch ( ret.dataSaver ) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
              Log.e ("NI", "datasaver disabled");
              break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
              Log.e ("NI", "whitelisted BG");
              break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
              Log.e ("NI", "restricted BG");
              break;
            }
          }

        // The first matching cause wins: power save, then data saver on a metered network unless
        // the app is whitelisted, then mobile data off.
        String reason = " (No data connection)";
        if ( ret.powerSave )
          reason = " (Power save is on)";
        else if ( ret.metered && ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED == ret.dataSaver )
          reason = " (Data saver is on, please whitelist app)";
        else if ( ret.metered && !ret.mobileData )
          reason = " (Mobile data is off))";
        ret.reason = reason;
        }
      }
    catch ( Exception e ) {
      Log.trace ("NI", e);
      }
    return ret;
    }
  }

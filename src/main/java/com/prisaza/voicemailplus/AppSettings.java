/*
 * Bridges the shared static fields of AppConfig with the default SharedPreferences store, and
 * keeps the push registration ID in a private file. getprefsettings loads the fields only once the
 * "converted" flag is true, and setdefaultprefs writes that flag. Until then getprefsettings
 * returns false and refreshes only the device ID. saveprefs, setdefaultprefs, setvttparms,
 * updateopts and setBoolOption each write a subset of values back with commit, so callers set
 * AppConfig before calling them. ReadRegID and writepushregid keep the push ID in the PUSHREGID
 * file, and getprefsettings picks between them according to the push setting.
 */
package com.prisaza.voicemailplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.prisaza.util.DeviceID;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Holds only static methods; all state lives in AppConfig fields and the default preferences.
 */
public final class AppSettings {

	/**
	 * Returns false when "converted" is absent or false. Otherwise it returns true, even when
	 * getsettings is false and nothing beyond Uuid is loaded. Each getter's second argument is the
	 * value used when that key was never stored.
	 */
	public static boolean getprefsettings(boolean getsettings, Context context) {
		boolean result = true;
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The device ID is computed before the flag check, so Uuid is set on both paths. The push
		// branch further down compares it against DeviceID.GetCurrentID.
		AppConfig.Uuid =  DeviceID
					.DevID(context, false);

		if (mPrefs.getBoolean("converted", false)) {
		
		if (getsettings) {
			AppConfig.UseInternal = mPrefs.getBoolean("useinternal", true);
			AppConfig.IsAutoLoad = mPrefs.getBoolean("autodl", true);
			AppConfig.EmptyOnExit = mPrefs.getBoolean("emptyonexit", false);
			AppConfig.Player = mPrefs.getBoolean("largeplayer", true);
			AppConfig.NoContactPics = !mPrefs.getBoolean("showpics", false);
			AppConfig.WarnSD = mPrefs.getBoolean("sdwarn", true);
			AppConfig.PushEnabled = mPrefs.getBoolean("push", true);
			AppConfig.SyncDeleteEnabled = mPrefs.getBoolean("syncdel", true);
			// List-style settings are stored as strings and parsed here. A non-numeric stored
			// string throws NumberFormatException out of the method, because these parses sit
			// outside the try block below.
			AppConfig.VTTDisplayMode = Integer.parseInt(mPrefs.getString("view",
					"1"));
			AppConfig.ColorMode = Integer.parseInt(mPrefs
					.getString("skin", "0"));
			AppConfig.DebugLog = mPrefs.getBoolean("debug", false);
			AppConfig.DebugLoc = Integer.parseInt(mPrefs.getString("dloc", "0"));
			
			
		AppConfig.TitleColor = mPrefs.getBoolean("tback", true);
		AppConfig.MaxMem = mPrefs.getBoolean("maxmem", true);
		
			// DebugLoc selects one of four built-in server hosts, and any other value leaves URL
			// as it was. A non-empty "server" preference then overrides whichever host was chosen.
			switch (AppConfig.DebugLoc)
			{
			case 0:
				AppConfig.URL = UtilGenie.ug("ybtva~cubarshfvba~pbz");
				break;
			case 1:
				AppConfig.URL = UtilGenie.ug("ybtvan~cubarshfvba~pbz");
				break;
			case 2:
				AppConfig.URL = UtilGenie.ug("ybtva3~cubarshfvba~pbz");
				break;
				
			case 3:
				AppConfig.URL = UtilGenie.ug("zsr-n~cubarshfvba~pbz");
				break;
			}
			AppConfig.Server = mPrefs.getString("server", "");
			if (0 < AppConfig.Server.length())
				AppConfig.URL = AppConfig.Server;

			// The proto flag opts into plain http; when it is absent or false, https is used.
			if (mPrefs.getBoolean("proto", false))
			{
				AppConfig.Protocol = "http";
			}
			else
			{
				AppConfig.Protocol = "https";
			}
			AppConfig.installcab = mPrefs.getString("installcab", null);
			AppConfig.MWIIgnore = mPrefs.getBoolean("mwiignore", false);
			AppConfig.SampleRate = mPrefs.getInt("sample", 3);
			AppConfig.BitRate = mPrefs.getInt("bit", 0);
			AppConfig.Scale = mPrefs.getInt("scale", 2);
			AppConfig.Persist = mPrefs.getBoolean("persist", false);
			AppConfig.Disablebt = mPrefs.getBoolean("disablebt", false);
			AppConfig.AutoRoute = mPrefs.getBoolean("autoaudiort", true);
			AppConfig.AutoRouteEnabled = mPrefs.getBoolean("autoaudiortdis", true);
			AppConfig.NoCallRec = mPrefs.getBoolean("nocallrecs", false);
			AppConfig.NoSMS = mPrefs.getBoolean("nosms", false);
			AppConfig.NoMissed = mPrefs.getBoolean("nomissed", false);
			AppConfig.SelectionMode = Integer.parseInt(mPrefs.getString(
					"selmodeset", "-1"));

			AppConfig.SendFaxTip = mPrefs.getInt("sendfaxtip", 1);
			AppConfig.DeleteTip = mPrefs.getInt("deltip", 1);
			AppConfig.MissedTip = mPrefs.getInt("misstip", 1);
			AppConfig.AccountsTip = mPrefs.getInt("abtvtip", 1);
			AppConfig.PlayTip = mPrefs.getInt("playtip", 1);

			AppConfig.Rated = mPrefs.getBoolean("rated", false);
			AppConfig.RateCounter = mPrefs.getInt("ratec", 0);
			AppConfig.WarnMBSize = Integer.parseInt(mPrefs.getString("warnmbsize",
					"80"));

			AppConfig.SelectedView = mPrefs.getInt("selview", -32);
			AppConfig.SelectedAccount = mPrefs.getInt("selaccount", 0);
			AppConfig.PowerUser = mPrefs.getBoolean("pwrusr", true);
			AppConfig.PollEnabled = mPrefs.getBoolean("poll", false);
			AppConfig.NoSwipe = mPrefs.getBoolean("swipe", false);
			AppConfig.NoPTR = mPrefs.getBoolean("ptr", false);
			AppConfig.WidgetPics = mPrefs.getBoolean("widgetpic", false);
			AppConfig.norounder = mPrefs.getBoolean("noroundpic", false);
			AppConfig.roundType = mPrefs.getInt("roundtype", 1);
			AppConfig.WidgetBack = mPrefs.getBoolean("widgetback", false);

			if (mPrefs.getBoolean("widgcolor", false)) {
				AppConfig.WidgetListcolor = 1;
			} else {
				AppConfig.WidgetListcolor = 0;
			}

			AppConfig.WigetListLines = Integer.valueOf(mPrefs.getString(
					"maxlines", "2"));

			// When pwrusr was never stored, the values just loaded, defaults included, are written
			// back through saveprefs. saveprefs and setdefaultprefs both write this key, so the
			// call stops happening once either has run.
			if (!mPrefs.contains("pwrusr")) {
				saveprefs(context);
			}


			AppConfig.COLOR_CUSTOM = mPrefs.getInt("custclr", 0);
			
			AppConfig.LBBackgroundColor = mPrefs.getInt("lvbgclr", -1052689);
			
			// With polling on, the device UUID serves as the registration ID. If push is also
			// enabled, ReadRegID below replaces it with the file contents, or with an empty
			// string.
			if (AppConfig.PollEnabled) {
				AppConfig.PushRegistrationID = AppConfig.Uuid.toString();
			}

			// These four parses share one try block, and the first malformed value stops the rest.
			// For example, a bad reminterval leaves CheckInterval, LEDColor and this second
			// WarnMBSize read at their previous AppConfig values.
			try {
				AppConfig.RemInterval = Integer.parseInt(mPrefs.getString(
						"reminterval", "0"));
				AppConfig.CheckInterval = Integer.parseInt(mPrefs.getString(
						"checkinterval", "0"));
				AppConfig.LEDColor = Integer.parseInt(mPrefs.getString(
						"ledcolor", "0"));
				AppConfig.WarnMBSize = Integer.parseInt(mPrefs.getString(
						"warnmbsize", "80"));
			} catch (Exception e1) {
			}

			AppConfig.IgnoreSDSpace = mPrefs.getBoolean("sdspace", false);
			AppConfig.WarnSD = mPrefs.getBoolean("sdwarn", true);
			AppConfig.IsAutoLoad = mPrefs.getBoolean("autodl", true);
			AppConfig.FlashLED = mPrefs.getBoolean("flashled", false);
			AppConfig.Persist = mPrefs.getBoolean("persist", false);

			AppConfig.WifiSetting = mPrefs.getBoolean("wifionly", false);
			AppConfig.Roamsetting = mPrefs.getBoolean("noroam", false);

			AppConfig.AlertMissed = mPrefs.getBoolean("alertmissed", false);
			AppConfig.IGNOREUNKNOWN = mPrefs.getBoolean("IGNOREUNKNOWN", false);
			AppConfig.IGNORENOCON = mPrefs.getBoolean("IGNORENOCON", false);

			AppConfig.IconCount = mPrefs.getBoolean("iconcount", true);

			AppConfig.ShowActName = mPrefs.getBoolean("showactname", false);
			AppConfig.NoListPics = mPrefs.getBoolean("nolistpic", false);
			AppConfig.FLATVIEW = mPrefs.getBoolean("flatview", false);
			
			AppConfig.MissedCounter = mPrefs.getInt("misscnt", 0);

			// The stored boolean maps inversely: widgetselmode true gives WidgetMode 0, and false
			// or absent gives 1.
			if (mPrefs.getBoolean("widgetselmode", false)) {
				AppConfig.WidgetMode = 0;
			} else {
				AppConfig.WidgetMode = 1;
			}

			if (mPrefs.getBoolean("showdeleted", false)) {
				AppConfig.ShowDeleted = 1; // Show deleted messages
			} else {
				AppConfig.ShowDeleted = 0; // Don't show deleted messages
			}
			
			AppConfig.DIALCOUNTRY =Integer.parseInt( mPrefs.getString("dialcountry", "0"));

			// With push on, the registration ID comes from the PUSHREGID file. With push off, a
			// changed device ID makes DeviceID recompute it, and the stored push ID is cleared by
			// writing an empty string to the file.
			if (AppConfig.PushEnabled) {
				ReadRegID(context);
			} else {

				if (!DeviceID
						.GetCurrentID(context)
						.equals(AppConfig.Uuid
								.toString())) { // device id has changed!
					DeviceID.DevID(context,
							true); // force the id to be recalculated
					AppConfig.PushRegistrationID = ""; // clear out the push id
					writepushregid(context);
				}

			}

			AppConfig.HASVTT = mPrefs.getInt("vtt", 0);

			// OptionOff loads only when alines is true and speak is positive, which is what
			// updateopts stores when enabled. Otherwise OptionOff keeps its current value.
			if (mPrefs.getBoolean("alines", false)
					&& (mPrefs.getInt("speak", 0) > 0)) {
				AppConfig.OptionOff = mPrefs.getInt("arg", 0);
			}

			// A new CIDPARMS is built on every load. The three announcement texts fall back to
			// string resources when no custom text is stored.
			AppConfig.cidParms = new AppConfig.CIDPARMS();
			AppConfig.cidParms.cidoverlay = mPrefs.getBoolean("cidov", false);
			AppConfig.cidParms.ttsenabled = mPrefs.getBoolean("ttsen", false);
			AppConfig.cidParms.ttsrepeat = mPrefs.getBoolean("ttsrepeat", false);
															
			AppConfig.cidParms.cel = mPrefs.getBoolean("ttscel", false);
			AppConfig.cidParms.wifi = mPrefs.getBoolean("ttswifi", false);
			AppConfig.cidParms.contact = mPrefs.getBoolean("ttscon", false);
			AppConfig.cidParms.lookup = mPrefs.getBoolean("ttsnon", false);
			AppConfig.cidParms.screenon = mPrefs.getBoolean("ttsscreen", false);
			AppConfig.cidParms.hangupBadCalls = mPrefs.getBoolean("hangbad",
					false);
			AppConfig.cidParms.hangupVIP = mPrefs.getBoolean("hangvip", false);
			AppConfig.cidParms.repeat = mPrefs.getBoolean("ttsrepeat", false);

			AppConfig.cidParms.ttscontxt = mPrefs.getString("ttscontxt",
					context.getString(R.string.ttscallfromcon));
			AppConfig.cidParms.ttsunktxt = mPrefs.getString("ttsunktxt",
					context.getString(R.string.ttscallfromunk));
			AppConfig.cidParms.ttssustxt = mPrefs.getString("ttssustxt",
					context.getString(R.string.ttscallfromsus));

			AppConfig.SIMEI = mPrefs.getString("simei","");
			AppConfig.NeedForward = mPrefs.getBoolean("nfwd", false);

			// saveprefs stores CheckResult as Gson JSON. A null or empty string leaves the current
			// CheckResult object in place.
			String	checkRes = mPrefs.getString("checkres",null);

			if (checkRes!=null && checkRes.length()>0)
			{
				Gson gson = new Gson();
				AppConfig.CheckResult = gson.fromJson(checkRes, AppConfig.CHECKRES.class);
			}
			 
		}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Stores the enabled flag as alines and as 1 or 0 under both speak and arg, and mirrors it
	 * into OptionOff. With enabled true, speak is 1 and passes the positive check in
	 * getprefsettings, so OptionOff reloads as 1.
	 */
	public static void updateopts(Context context,
			OptionSettings.OptionsResponse r) {

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = mPrefs.edit();

		ed.putBoolean("alines", r.enabled);
		int val = r.enabled ? 1 : 0;
		ed.putInt("speak", val);
		ed.putInt("arg", val);
		AppConfig.OptionOff = val;
		// commit writes to storage before returning, so a read that follows sees the new values.
		ed.commit();
	}

	/**
	 * Persists values the app changes while running, such as tips, selection, rating, display and
	 * audio choices. Keys such as push, useinternal or server are not written here.
	 */
	public static void saveprefs(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("rated", AppConfig.Rated);
		ed.putInt("ratec", AppConfig.RateCounter);
		ed.putInt("selview", AppConfig.SelectedView);
		ed.putInt("selaccount", AppConfig.SelectedAccount);
		// selmodeset is stored as a string because getprefsettings reads it with getString and
		// parseInt.
		ed.putString("selmodeset", Integer.toString(AppConfig.SelectionMode));
		ed.putInt("abtvtip", AppConfig.AccountsTip);
		ed.putInt("sendfaxtip", AppConfig.SendFaxTip);
		ed.putInt("deltip", AppConfig.DeleteTip);
		ed.putInt("misstip", AppConfig.MissedTip);

		ed.putInt("playtip", AppConfig.PlayTip);


		ed.putBoolean("pwrusr", AppConfig.PowerUser);
		ed.putBoolean("nomissed", AppConfig.NoMissed);
		ed.putBoolean("debug", AppConfig.DebugLog);
		ed.putInt("sample", AppConfig.SampleRate);
		ed.putInt("bit", AppConfig.BitRate);
		ed.putInt("scale", AppConfig.Scale);
		ed.putString("view", String.valueOf(AppConfig.VTTDisplayMode));
		ed.putString("skin", String.valueOf(AppConfig.ColorMode));
		ed.putBoolean("autoaudiort", AppConfig.AutoRoute);
		ed.putBoolean("autoaudiortdis", AppConfig.AutoRouteEnabled);
		ed.putBoolean("tback", AppConfig.TitleColor);
		ed.putBoolean("maxmem", AppConfig.MaxMem);
		
		ed.putBoolean("swipe", AppConfig.NoSwipe);
		ed.putBoolean("ptr", AppConfig.NoPTR);
		
		ed.putString("installcab", AppConfig.installcab);
		ed.putBoolean("noroundpic", AppConfig.norounder);
		ed.putInt("roundtype", AppConfig.roundType);
		
		ed.putInt("custclr", AppConfig.COLOR_CUSTOM);
		ed.putInt("lvbgclr", AppConfig.LBBackgroundColor);
		

		ed.putBoolean("nolistpic", AppConfig.NoListPics);
		ed.putBoolean("flatview", AppConfig.FLATVIEW);
		
		ed.putBoolean("nfwd", AppConfig.NeedForward);
		ed.putString("simei", AppConfig.SIMEI);
		
		ed.putInt("misscnt", AppConfig.MissedCounter);
	
		// A null CheckResult leaves any JSON stored earlier untouched instead of removing it.
		if (AppConfig.CheckResult!=null)
		{
			Gson gson = new Gson();
			String json = gson.toJson(AppConfig.CheckResult);
			ed.putString("checkres", json);
		}

		ed.commit();
	}

	/**
	 * Seeds preferences from the current AppConfig values and sets converted to true, which lets
	 * getprefsettings load settings afterwards. Some keys are forced rather than copied:
	 * autoaudiort, showdeleted and actionnotify become true.
	 */
	public static void setdefaultprefs(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("autodl", AppConfig.IsAutoLoad);
		ed.putBoolean("emptyonexit", AppConfig.EmptyOnExit);
		ed.putBoolean("largeplayer", AppConfig.Player);
		ed.putBoolean("showpics", !AppConfig.NoContactPics);
		ed.putBoolean("sdwarn", AppConfig.WarnSD);
		ed.putBoolean("converted", true);
		ed.putString("view", String.valueOf(AppConfig.VTTDisplayMode));
		ed.putString("skin", String.valueOf(AppConfig.ColorMode));
		ed.putBoolean("push", AppConfig.PushEnabled);
		ed.putBoolean("syncdel", AppConfig.SyncDeleteEnabled);
		ed.putInt("sample", AppConfig.SampleRate);
		ed.putInt("bit", AppConfig.BitRate);
		ed.putInt("scale", AppConfig.Scale);

		ed.putInt("sendfaxtip", AppConfig.SendFaxTip);
		ed.putInt("deltip", AppConfig.DeleteTip);
		ed.putInt("misstip", AppConfig.MissedTip);
		ed.putInt("abtvtip", AppConfig.AccountsTip);

		ed.putBoolean("autoaudiort", true);

		ed.putBoolean("useinternal", AppConfig.UseInternal);
		// pwrusr is forced to false. Storing it also stops the saveprefs call guarded by
		// contains("pwrusr") in getprefsettings from running.
		ed.putBoolean("pwrusr", false);
		ed.putBoolean("tback", AppConfig.TitleColor);
		ed.putBoolean("maxmem", AppConfig.MaxMem);
		
		ed.putBoolean("swipe", AppConfig.NoSwipe);
		ed.putBoolean("ptr", AppConfig.NoPTR);
		
		ed.putBoolean("showdeleted", true);

		ed.putBoolean("actionnotify", true);
		
		ed.putBoolean("nfwd", AppConfig.NeedForward);
		ed.putString("simei", AppConfig.SIMEI);
		
		ed.putInt("misscnt", AppConfig.MissedCounter);
		
		ed.putInt("lvbgclr", AppConfig.LBBackgroundColor);
		
		ed.commit();
	}

	/**
	 * Stores HASVTT under vtt, which getprefsettings reads back with a default of 0.
	 */
	public static void setvttparms(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("vtt", AppConfig.HASVTT);
		ed.commit();
	}

	/**
	 * Clears PushRegistrationID first, so any failure, including a missing file, leaves it empty.
	 * A stored value starting with PFPOLL is not used, and the ID stays empty.
	 */
	public static void ReadRegID(Context context) {
		AppConfig.PushRegistrationID = "";
		try {
			int size = 0;
			char[] buff = new char[1024];
			String data = "";

			FileInputStream fis = context.openFileInput("PUSHREGID");
			InputStreamReader streamRdr = new InputStreamReader(fis);
			// A single read of up to 1024 chars is made, so anything past what this call returns
			// is not part of the ID.
			size = streamRdr.read(buff, 0, buff.length);
			if (size > 0)
				data = new String(buff);
			else
				data = "";
			// new String(buff) spans all 1024 chars, so it is cut to the count actually read. For
			// example, a 40-char ID keeps chars 0 to 39.
			if (size > 0)
				data = new String(data.substring(0, size));
			streamRdr.close();
			fis.close();

			if (!data.startsWith("PFPOLL"))
				AppConfig.PushRegistrationID = data;
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the file contents with the ID's bytes in the platform default charset, then records
	 * the running SDK level under .apiver in FileVMStore. A failure is logged under the SET tag
	 * instead of thrown, and a failed file write skips the .apiver step.
	 */
	public static void writepushregid(Context context) {
		try {
			FileOutputStream fos = context.openFileOutput("PUSHREGID",
					Context.MODE_PRIVATE);
			fos.write(AppConfig.PushRegistrationID.getBytes());
			fos.close();
			
			FileVMStore.setOption(".apiver", Build.VERSION.SDK_INT);

		} catch (Exception e) {
			Log.trace("SET", e);
		}
	}

	/**
	 * Commits one boolean under the given key right away. No AppConfig field is updated, so a
	 * matching field changes only on the next getprefsettings.
	 */
	public static void setBoolOption(Context context, String opt, boolean val) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = mPrefs.edit();

		ed.putBoolean(opt, val);
		ed.commit();

	}

}

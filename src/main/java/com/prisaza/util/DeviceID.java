package com.prisaza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's id: a UUID derived from the device identity and kept in the default preferences.
 */
public final class DeviceID {

	private static final String PREF = "deviceid";

	private DeviceID() {
	}

	/**
	 * The stored id; force (or no stored id) derives it again from the device and stores it.
	 */
	public static UUID DevID(Context c, boolean force) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String id = prefs.getString(PREF, null);
		if (force || null == id) {
			id = GetCurrentID(c);
			prefs.edit().putString(PREF, id).commit();
		}
		return UUID.fromString(id);
	}

	// The id the device has now, not stored.
	public static String GetCurrentID(Context c) {
		String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		String src = androidId + "/" + Build.MANUFACTURER + "/" + Build.MODEL;
		return UUID.nameUUIDFromBytes(src.getBytes()).toString();
	}
}

package com.prisaza.voicemailplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;

import com.prisaza.voicemailplus.persistence.FileVMStore;

/**
 * The phone as it is after boot: its own number, one account with the service and MessageService
 * running. The service keeps threads and receivers for the life of the process (its phone-home
 * thread even registers them again after onDestroy), so a class built on this holds one test.
 */
public abstract class ServiceHarness extends AppHarness {
	static final String ME = "2125551234";
	protected TelephonyManager tm;

	/** cos is the account's class of service; prefs are boolean preferences switched on. */
	protected void phone(String cos, String... prefs) {
		be.store.addAccount(ME, "1234", cos, "Voicemail Plus");
		FileVMStore.addAccount("My Phone", ME, "1234", cos, "Voicemail Plus");
		FileVMStore.setOption(".Register", true);
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(ME);
		android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String p : prefs)
			ed.putBoolean(p, true);
		ed.commit();
		Robolectric.buildService(MessageService.class).create();
	}
}

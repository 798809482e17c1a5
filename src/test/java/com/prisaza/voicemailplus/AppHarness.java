package com.prisaza.voicemailplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.prisaza.voicemailplus.persistence.FileVMStore;

import stubs.BackEnd;
import stubs.ContactsStandIn;

/**
 * What every job test starts from: the stand-in back end on a free port, the contacts and call
 * log stand-in registered, and the preferences a set-up phone has, pointing the app at the
 * stand-in (the "server" setting, plain http).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected BackEnd be;
	protected Application app;

	@Before
	public void startHarness() throws Exception {
		// The service's statics as a new process has them; threads of an earlier test's process
		// must not stand in for this one's (a forced phone-home would wake its loop).
		MessageService.PhoneHomeThread = null;
		MessageService.MainApp = null;
		MessageService.Checkingformessages = false;
		be = BackEnd.start(0);
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY);
		AppConfig.UseInternal = true;
		AppSettings.setdefaultprefs(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("proto", true)
				.putString("server", "127.0.0.1:" + be.port()).commit();
		AppSettings.getprefsettings(true, app);
		FileVMStore.DATAFILE_DIR = app.getDir("data", 0).getAbsolutePath() + "/";
	}

	@After
	public void stopHarness() {
		be.stop();
	}

	/** A phone registered with this account, as registration leaves it. */
	protected void registered(String dnis, String pw) {
		be.store.addAccount(dnis, pw);
		FileVMStore.addAccount("My Phone", dnis, pw, "2000", "Voicemail Plus");
		FileVMStore.setOption(".Register", true);
	}

	/**
	 * The first check at the service's start is done: the phone-home reply is read and the check's
	 * thread has stored what it found (it clears ".pendpush" before it goes through the messages).
	 * Until then the service saves the settings it holds, over a change made on a settings screen.
	 */
	protected static void firstCheckDone() {
		waitFor(() -> !FileVMStore.isOption(".pendpush") && 0 < FileVMStore.getLongOption(".VersionTime")
				&& !MessageService.Checkingformessages);
	}

	/** Runs the main looper until cond holds, letting the app's threads and the stand-in work. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Every visible text on a screen, joined by newlines. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}

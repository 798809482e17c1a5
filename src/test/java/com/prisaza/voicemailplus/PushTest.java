/*
 * Drives the app's push path: MessageService is started, the REGISTER request it sends is
 * captured, and replies and push messages are handed straight to C2DMReceiver.onReceive as the
 * device would deliver them. Results are then read from be.store, the stored voicemails and
 * AppConfig fields. These are polled with waitFor, since the service's work does not finish inside
 * the call. Each test calls registered first and then startService.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.push.C2DMReceiver;
import com.prisaza.voicemailplus.settings.AccountPrefs;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.ui.PushLog;

import stubs.BackEnd;

public class PushTest extends AppHarness {
	static final String D = "2125551234";

	/** The service as the app starts it, with a pass of its phone-home loop run now. */
	private void startService() {
		// each test is a fresh start of the app's process: the loop of an earlier test's service sleeps on unseen
		MessageService.PhoneHomeThread = null;
		Robolectric.buildService(MessageService.class).create();
		MessageService.forcePhoneHome();
	}

	/**
	 * Drains the shadow application's queue of started services until one with the given action
	 * turns up. The one-element array lets the lambda hand the match out. Intents with other
	 * actions are taken off the queue and lost, and if one poll sees several matches the last one
	 * wins.
	 */
	private Intent startedService(String action) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; null != (i = shadowOf(app).getNextStartedService());)
				if (action.equals(i.getAction()))
					found[0] = i;
			return null != found[0];
		});
		return found[0];
	}

	@Test
	public void pushRegistrationIdReachesTheBackEnd() {
		registered(D, "1234");
		startService();
		Intent reg = startedService("com.google.android.c2dm.intent.REGISTER");
		assertEquals("com.google.android.gms", reg.getComponent().getPackageName());
		assertTrue(reg.getParcelableExtra("app") instanceof PendingIntent);
		// The REGISTRATION reply goes straight to the receiver, and the id it carries must reach
		// the back end keyed by this account's number.
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91bX-test"));
		waitFor(() -> be.store.pushRegs.containsKey(D));
		assertEquals("APA91bX-test", be.store.pushRegs.get(D).get("regid"));
		assertEquals("10074", be.store.pushRegs.get(D).get("pack"));
	}

	@Test
	public void withPushOffThePollIdIsRegistered() {
		registered(D, "1234");
		// With push off and poll on, the id sent to the back end is PFPOLL followed by
		// AppConfig.Uuid rather than a push registration id.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push", false).putBoolean("poll", true).commit();
		startService();
		waitFor(() -> be.store.pushRegs.containsKey(D));
		assertEquals("PFPOLL" + AppConfig.Uuid, be.store.pushRegs.get(D).get("regid"));
	}

	/** A push message as the device's push service hands it to the app, sent now. */
	private void push(String msg) {
		// The acct extra is the current Unix time in whole seconds, as a string.
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg)
				.putExtra("acct", String.valueOf(System.currentTimeMillis() / 1000)));
	}

	/**
	 * True when any voicemail that getVoicemails(null, -1, …) loads has the given DomainID. An
	 * empty store gives false.
	 */
	private static boolean stored(String id) {
		VoicemailList l = new VoicemailList();
		Voicemail.getVoicemails(null, -1, l);
		for (int i = 0; i < l.size(); i++)
			if (id.equals(l.elementAt(i).DomainID))
				return true;
		return false;
	}

	@Test
	public void newMessageAndPhoneHomePushesReachTheBackEnd() {
		registered(D, "1234");
		startService();
		// the start-up pass (message check, then phone-home) is over
		waitFor(() -> be.store.devices.containsKey(D) && !FileVMStore.isOption(".pendpush") && !MessageService.Checkingformessages);
		// The message exists only on the back end here, so stored(m.id) turning true is the NEWMSG
		// push's doing.
		BackEnd.Msg m = be.store.addMessage(D, "3105550199", "JANE ROE", "", 12, null);
		push("NEWMSG");
		waitFor(() -> stored(m.id));
		// With devices emptied, only a new phone-home from the PHONEHOME push can put the number
		// back.
		be.store.devices.clear();
		push("PHONEHOME");
		waitFor(() -> be.store.devices.containsKey(D));
	}

	@Test
	public void inlinePushCommandsDoTheirWork() {
		registered(D, "1234");
		startService();
		// Set false first, so that Sync being true later can only come from the sync push.
		AppConfig.Sync = false;
		push("text:Service maintenance tonight");
		push("sync");
		push("forward");
		push("debugsubmit");
		push("MSG:SMS\n20240101120000000099\nSupport\n5555550100\n5\nN\nWelcome");
		waitFor(() -> "Service maintenance tonight".equals(AppConfig.NextTopText) && AppConfig.Sync && 99 == AppConfig.AfterResume
				&& AppConfig.DebugLog && !be.store.logs.isEmpty() && stored("20240101120000000099"));
		// debugoff is sent only after DebugLog was seen true, so DebugLog turning false again is
		// this push's effect.
		push("debugoff");
		waitFor(() -> !AppConfig.DebugLog);
	}

	@Test
	public void pushTestArrivesAndIsLogged() {
		registered(D, "1234");
		startService();
		startedService("com.google.android.c2dm.intent.REGISTER");
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91bX-test"));
		waitFor(() -> be.store.pushRegs.containsKey(D));
		PreferenceActivity prefs = Robolectric.buildActivity(AccountPrefs.class, PrefCats.oneaccount(app)).setup().get();
		Preference test = find(prefs.getPreferenceScreen(), "Push Test");
		assertTrue(test.isEnabled());
		test.getOnPreferenceClickListener().onPreferenceClick(test);
		waitFor(() -> !be.store.pushes.isEmpty());
		assertEquals("APA91bX-test", be.store.pushes.get(0).get("regid"));
		// The back end kept the test push it was asked to send, with the registration id it
		// targets. That message text is pushed back to the app, which must show it as the next top
		// text.
		push(be.store.pushes.get(0).get("msg"));
		waitFor(() -> AppConfig.NextTopText.startsWith("Test message for"));
		PushLog log = Robolectric.buildActivity(PushLog.class).setup().get();
		String html = shadowOf((WebView) ((FrameLayout) log.findViewById(R.id.textview1)).getChildAt(0)).getLastLoadData().data;
		assertTrue(html, html.contains("<td>Connection</td>") && !html.contains("No Data") && !html.contains("ERROR"));
	}

	/**
	 * Depth-first search of a preference tree by title. String.valueOf turns a null title into
	 * "null" instead of throwing. Returns the first match, or null if nothing matches.
	 */
	static Preference find(PreferenceGroup g, String title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (title.equals(String.valueOf(p.getTitle())))
				return p;
			if (p instanceof PreferenceGroup && null != find((PreferenceGroup) p, title))
				return find((PreferenceGroup) p, title);
		}
		return null;
	}
}

package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import java.io.File;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import com.prisaza.voicemailplus.persistence.FileVMStore;

/**
 * A registered phone whose MessageService the tests start as the system does, with what the
 * message jobs need: notifications, taps on their actions, menu choices.
 */
public abstract class MessagesHarness extends AppHarness {
	static final String DNIS = "2125551234";
	static final Intent LAUNCH = MainScreenTest.LAUNCH;
	ServiceController<MessageService> sc;
	NotificationManager nm;

	@Before
	public void freshProcess() {
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		registered(DNIS, "1234");
		// A phone without Google's push service (the service polls), with the install's settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("poll", true).putBoolean("push", false)
				.putBoolean("autodl", false).putBoolean("persist", false).commit();
		AppSettings.getprefsettings(true, app);
	}

	/** The app's downloads and checks end before the next test's process starts. */
	@After
	public void quiet() {
		waitFor(() -> !alive(Voicemail.GetterThd) && !alive(Voicemail.VTTGetterThd) && !MessageService.Checkingformessages
				&& !MessageStatusUpdater.Updating);
	}

	static boolean alive(Thread t) {
		return null != t && t.isAlive();
	}

	/** Starts the service, or hands it another start intent, as the system does for startService. */
	MessageService start(Intent i) {
		if (null == sc)
			sc = Robolectric.buildService(MessageService.class, i).create();
		return sc.withIntent(i).startCommand(0, 1).get();
	}

	MessageService start(String action) {
		return start(new Intent("com.prisaza.voicemailplus.and." + action).setComponent(AppConfig.MSCNAME));
	}

	/** Hands the service what the app asked to start it with (a screen, a receiver passing on a tap). */
	void runStartedService() {
		boolean any = false;
		for (Intent i; null != (i = shadowOf(app).getNextStartedService());)
			if (AppConfig.MSCNAME.equals(i.getComponent())) {
				start(i);
				any = true;
			}
		assertTrue(any);
	}

	Notification shown(String title) {
		waitFor(() -> null != find(title));
		return find(title);
	}

	Notification find(String title) {
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).contains(title))
				return n;
		return null;
	}

	/**
	 * Taps an action of the notification titled title, as it shows once the service's checks are
	 * done (a check may post it again); the broadcast goes to the app's receiver, which starts the
	 * service.
	 */
	void press(String title, int action) throws Exception {
		shown(title);
		waitFor(() -> !MessageService.Checkingformessages);
		tap(title, n -> {
			for (Notification.Action a : n.actions)
				if (app.getString(action).contentEquals(a.title))
					return a.actionIntent;
			throw new AssertionError("no action " + app.getString(action));
		});
		runStartedService();
	}

	/**
	 * Sends what a tap on the notification titled title sends, as the notification shows at the
	 * tap: one the app has posted again since (which cancels the earlier intent) is tapped anew.
	 */
	void tap(String title, Function<Notification, PendingIntent> target) {
		waitFor(() -> {
			try {
				target.apply(shown(title)).send();
				return true;
			} catch (PendingIntent.CanceledException e) {
				return false;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The service's 8-minute alarm: its loop sends the queued message changes. */
	void alarm() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		waitFor(() -> 0 == new File(FileVMStore.SYNCDIR).list().length);
	}

	static boolean stored(String name) {
		return new File(FileVMStore.DATAFILE_DIR, name).exists();
	}

	/** Chooses an item of a (Sherlock) screen's options menu as a tap on it does. */
	static void chooseMenuItem(Activity a, int id) {
		Menu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
	}
}

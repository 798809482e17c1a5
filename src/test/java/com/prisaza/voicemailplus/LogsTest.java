/*
 * Tests debug-log capture and crash reporting against the stub back end `be`. Each test registers
 * a mailbox, brings `MessageService` up with `startService`, and drives the `PrefCats` settings
 * screen through `SettingsTest.click`. It then waits for what the service uploads to appear in
 * `be.store`. The crash test needs two service starts: the first saves a `.stacktrace` file and
 * the second uploads it and removes it.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.settings.SettingsTest;
import com.prisaza.voicemailplus.ui.HelpReqActivity;

/** Debug-log capture and upload, crash reports (jobs M4, M5). */
public class LogsTest extends AppHarness {
	/**
	 * Mailbox number both tests register with the stub back end.
	 */
	static final String DNIS = "2125551234";

	/** The service as the program's start brings it up. */
	ServiceController<MessageService> startService() {
		// Only `create()` runs, so the service gets `onCreate` and no start command. A second call
		// builds a new service instance.
		return Robolectric.buildService(MessageService.class, new Intent("com.prisaza.voicemailplus.and.CHECKINBOX")).create();
	}

	ActivityController<PrefCats> settings() {
		// `setup()` runs create, start and resume, so the preference list exists before
		// `SettingsTest.click` searches it.
		return Robolectric.buildActivity(PrefCats.class, new Intent(app, PrefCats.class)).setup();
	}

	@Test
	public void debugLogIsCapturedAndUploaded() {
		registered(DNIS, "1234");
		FileVMStore.setStringOption(".email", "jane@example.com");
		// Committed synchronously, so the preference is on disk before the service and the
		// settings screen start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pwrusr", true).commit();
		ServiceController<MessageService> sc = startService();
		firstCheckDone();
		ActivityController<PrefCats> pc = settings();
		// The first click turns the log on and shows a warning dialog; the assertion reads that
		// dialog's message.
		SettingsTest.click(pc.get(), "Debug log");
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("unless instructed"));
		// The screen is paused and stopped before the flag is checked.
		pc.pause().stop();
		assertTrue(AppConfig.DebugLog);

		// A second click, on a fresh settings screen, sends the captured log. The upload arrives
		// in `be.store.logs` on another thread, hence `waitFor`.
		SettingsTest.click(settings().get(), "Debug log");
		waitFor(() -> !be.store.logs.isEmpty());
		Map<String, String> sent = be.store.logs.get(0);
		// The uploaded `log` field must hold the manual-submission line, and `laststatus` must be
		// non-empty.
		assertTrue(sent.get("log").contains("PREF Manual log submission"));
		assertTrue(sent.get("laststatus").length() > 0);
		sc.destroy();
	}

	@Test
	public void crashIsSavedAndUploadedOnTheNextStart() throws Exception {
		registered(DNIS, "1234");
		// a developer's phone shows the forced-crash item
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5555550101");
		AppConfig.PhoneNumber = "";
		ServiceController<MessageService> sc = startService();
		// The service installs `DefaultExceptionHandler` after it starts. Until then the crash
		// below would reach whatever handler was there before.
		waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
		PrefCats pc = settings().get();
		try {
			// The forced-crash item must throw a `NullPointerException`; any other outcome fails
			// the test.
			SettingsTest.click(pc, "FORCE EXCEPTION TEST");
			fail("no crash");
		} catch (NullPointerException crash) {
			// the runtime hands an uncaught exception to the default handler
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		}
		// The handler must leave exactly one `.stacktrace` file in the app's files directory.
		String[] saved = app.getFilesDir().list((d, n) -> n.endsWith(".stacktrace"));
		assertEquals(1, saved.length);
		sc.destroy();

		// The next start of the service is what sends the saved crash.
		sc = startService();
		waitFor(() -> !be.store.crashes.isEmpty());
		Map<String, String> sent = be.store.crashes.get(0);
		assertTrue(sent.get("stacktrace"), sent.get("stacktrace").contains("PrefCats"));
		// The part of the file name before the first `-` must equal the uploaded
		// `package_version`; for a name `V-T.stacktrace` that part is `V`.
		assertEquals(saved[0].split("-")[0], sent.get("package_version"));
		// Once uploaded, the file is deleted.
		waitFor(() -> 0 == app.getFilesDir().list((d, n) -> n.endsWith(".stacktrace")).length);
		// the next support request says what happened
		assertEquals("Oops, that wasn't supposed to happen!",
				Robolectric.buildActivity(HelpReqActivity.class, new Intent(app, HelpReqActivity.class)).setup().get().getTitle());
		sc.destroy();
	}
}

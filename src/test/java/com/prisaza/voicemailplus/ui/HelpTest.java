/*
 * Robolectric tests cover four screens: the help screen reached from the main activity's menu, the
 * help-request form, the service troubleshooter, and the device-settings screen. They check which
 * activity each button starts, what the dialogs and toasts say, and what lands in the back end's
 * store. The static helpers click a view or dialog button and then idle the main looper, so that
 * work posted by the click runs before the assertions. Each test first seeds the account and store
 * data it needs, then uses waitFor for results that arrive after network work rather than during
 * the click.
 */
package com.prisaza.voicemailplus.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppHarness;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.settings.ServiceChecks;

/** Help, the support request, the troubleshooter and device settings (jobs M1-M3, K11). */
public class HelpTest extends AppHarness {
	static final String DNIS = "2125551234";

	/**
	 * Idling the main looper after the click lets handlers posted by the click, such as a dialog
	 * or an activity start, take effect before the caller asserts.
	 */
	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Acts on the most recently shown dialog, so it must follow the tap that opened that dialog.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogText() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Builds the activity from the very intent that was started, so any extras the caller put on
	 * it reach the new activity.
	 */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = nextStarted(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	Help helpFromMenu() {
		VoicemailPlus main = Robolectric.buildActivity(VoicemailPlus.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Menu item id 9 is expected to start Help, which open asserts.
		shadowOf(main).clickMenuItem(9);
		return open(main, Help.class);
	}

	@Test
	public void helpOpensFromTheMenuAndLeadsOn() {
		registered(DNIS, "1234");
		Help h = helpFromMenu();
		tap(h, R.id.about);
		assertTrue(dialogText(), dialogText().contains("4.7.3.17"));
		tap(h, R.id.helpreq);
		assertEquals(HelpReqActivity.class.getName(), nextStarted(h).getComponent().getClassName());
		tap(h, R.id.troubleshoot);
		assertEquals(ServiceChecks.class.getName(), nextStarted(h).getComponent().getClassName());
		tap(h, R.id.nomsg);
		// The dialog from nomsg offers a neutral button that must lead to the preference
		// categories screen.
		press(DialogInterface.BUTTON_NEUTRAL); // Settings
		assertEquals(PrefCats.class.getName(), nextStarted(h).getComponent().getClassName());
	}

	@Test
	public void helpRequestIsCheckedAndSent() {
		registered(DNIS, "1234");
		// An empty carrier field makes the back end list this issue whatever carrier the app
		// sends.
		be.store.issues.add(new String[] { "", "Slow delivery in the east" });
		HelpReqActivity r = Robolectric.buildActivity(HelpReqActivity.class, new Intent(app, HelpReqActivity.class)).setup().get();
		waitFor(() -> text(r, R.id.currentissues).equals("Slow delivery in the east"));
		EditText email = r.findViewById(R.id.exceptopnemail), what = r.findViewById(R.id.errorinfo);
		// With no dot after the @, the address must be rejected with the email_fail dialog title.
		email.setText("jane@example");
		what.setText("Messages arrive late");
		tap(r, R.id.send_button);
		assertEquals(s(R.string.email_fail), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		email.setText("jane@example.com");
		// A very short description gets the shortreport dialog instead of being sent.
		what.setText("late");
		tap(r, R.id.send_button);
		assertEquals(s(R.string.shortreport), dialogText());
		// Text mentioning cancelling gets the cancelmessage dialog, and choosing the negative
		// button must leave the reports list empty.
		what.setText("I want to cancel");
		tap(r, R.id.send_button);
		assertEquals(s(R.string.cancelmessage), dialogText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(be.store.reports.isEmpty());

		what.setText("Messages arrive late");
		tap(r, R.id.send_button);
		// The activity finishes at once while the upload completes later, hence the waitFor before
		// the report is read.
		assertTrue(r.isFinishing());
		waitFor(() -> !be.store.reports.isEmpty());
		Map<String, String> sent = be.store.reports.get(0);
		assertEquals("Messages arrive late", sent.get("errtext"));
		assertEquals("true", sent.get("manual"));
		waitFor(() -> (s(R.string.helpsub) + "jane@example.com").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void troubleshooterFindsProblemsAndLeadsToDeviceSettings() {
		registered(DNIS, "1234");
		// CheckResult is static, so it is cleared first; otherwise the waitFor below could pass on
		// a result left over from an earlier run.
		AppConfig.CheckResult = null;
		Help h = helpFromMenu();
		tap(h, R.id.troubleshoot);
		ServiceChecks c = open(h, ServiceChecks.class);
		View recs = c.findViewById(R.id.recomendations);
		waitFor(() -> null != AppConfig.CheckResult && texts(recs).length() > 0);
		assertEquals("OK", text(c, R.id.constat));
		assertEquals("OK", text(c, R.id.accountstat));
		assertEquals("WARN", text(c, R.id.powerstat));
		assertEquals("OK", text(c, R.id.mbstat));
		assertTrue(texts(recs), texts(recs).contains(s(R.string.poweroptimizereq)));
		// Besides the on-screen statuses, the checks must leave -1 in CheckResult and write a
		// summary mentioning battery optimization into the default preferences.
		assertEquals(-1, AppConfig.CheckResult.checkres);
		assertTrue(prefs().getString("checkres", "").contains("Battery Optimization"));

		recs.findViewById(R.id.recbtn).performClick();
		DeviceSettings d = open(c, DeviceSettings.class);
		tap(d, R.id.batopt);
		// With nothing able to handle the battery-optimization request, the button falls back to
		// this toast; the resolver registered below makes the second tap start the intent instead.
		assertEquals("Can't set, please check under app settings", ShadowToast.getTextOfLatestToast());
		Intent ask = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + app.getPackageName()));
		ResolveInfo settingsApp = new ResolveInfo();
		settingsApp.activityInfo = new android.content.pm.ActivityInfo();
		settingsApp.activityInfo.packageName = "com.android.settings";
		settingsApp.activityInfo.name = "Battery";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(ask, settingsApp);
		tap(d, R.id.batopt);
		Intent started = nextStarted(d);
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
		assertEquals("package:" + app.getPackageName(), started.getDataString());

		// a wrong account password fails the account check and stops there
		be.store.setPassword(be.store.accounts.get(DNIS), "4321");
		AppConfig.CheckResult = null;
		ServiceChecks c2 = Robolectric.buildActivity(ServiceChecks.class, new Intent(app, ServiceChecks.class)).setup().get();
		waitFor(() -> null != AppConfig.CheckResult && texts(c2.findViewById(R.id.recomendations)).length() > 0);
		assertEquals("FAIL", text(c2, R.id.accountstat));
		assertTrue(text(c2, R.id.accountstatinfo).endsWith(s(R.string.act_badpw)));
		assertEquals(s(R.string.accountissuereq) + "\n", texts(c2.findViewById(R.id.recomendations)));
		assertEquals("", text(c2, R.id.mbstat));
	}

	String s(int id) {
		return app.getString(id);
	}

	android.content.SharedPreferences prefs() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(app);
	}
}

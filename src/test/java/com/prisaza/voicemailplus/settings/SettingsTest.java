package com.prisaza.voicemailplus.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppHarness;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.AccountNew;
import com.prisaza.voicemailplus.ui.DisplaySettingsActivity;
import com.prisaza.voicemailplus.ui.LogActivity;
import com.prisaza.voicemailplus.ui.PushLog;
import com.prisaza.voicemailplus.and.R;

import stubs.BackEnd;

/** The settings root and the screens it opens (jobs K0-K11). */
public class SettingsTest extends AppHarness {
	/**
	 * Account number registered by the tests that use the back end.
	 */
	static final String DNIS = "2125551234";

	SharedPreferences prefs() {
		// The app's default preferences, where the settings screens keep their values.
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static Preference pref(PreferenceActivity a, CharSequence title) {
		// Searches the root adapter, where the children of categories appear as rows but rows
		// inside sub-screens do not; a missing title fails the test.
		ListAdapter ad = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (title.toString().equals(String.valueOf(((Preference) ad.getItem(i)).getTitle())))
				return (Preference) ad.getItem(i);
		throw new AssertionError("no preference " + title);
	}

	/** Taps the row with this title, as a user does. */
	public static void click(PreferenceActivity a, CharSequence title) {
		ListAdapter ad = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (title.toString().equals(String.valueOf(((Preference) ad.getItem(i)).getTitle()))) {
				// The row's adapter position is passed as both the list position and the id.
				a.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				// Idled so that whatever the tap starts or shows is in place when the caller reads
				// it.
				return;
			}
		throw new AssertionError("no preference " + title);
	}

	/** Types into the open text preference's dialog and presses OK. */
	static void enter(EditTextPreference p, String text) {
		// The dialog must already be open from a click; OK submits the text to the screen's own
		// checks, which can refuse it, as the e-mail test shows.
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen the last tap started, with the intent it was started with. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Fails if nothing was started or if the started class differs, then builds that class
		// with the very same intent.
		Intent i = nextStarted(from);
		assertNotNull("nothing started from " + from, i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	String s(int id) {
		return app.getString(id);
	}

	@Test
	public void rootOpensEachScreenAndItsChangeIsReadBack() {
		registered(DNIS, "1234");
		// Two messages are stored on the device and the one from the number ending 88 is deleted,
		// so the inbox at the end shows whether deleted messages are listed.
		for (String ani : new String[] { "3105550199", "3105550188" }) {
			Voicemail vm = new Voicemail(null, be.store.notice(be.store.addMessage(DNIS, ani, "", "", 5, null)).substring(5), null);
			FileVMStore.save(vm);
			if (ani.endsWith("88"))
				vm.delete();
		}
		// Power-user mode adds the activity and push-log entries at the root, and the preferences
		// are loaded into AppConfig before the screen opens.
		prefs().edit().putBoolean("pwrusr", true).commit();
		AppSettings.getprefsettings(true, app);
		// The controller is kept so the root can be paused and stopped at the end.
		ActivityController<PrefCats> rc = Robolectric.buildActivity(PrefCats.class, new Intent(app, PrefCats.class)).setup();
		PrefCats root = rc.get();
		// The two switches' starting values are kept, so the test can expect them flipped after
		// the taps.
		boolean autodl = AppConfig.IsAutoLoad, led = AppConfig.FlashLED;

		click(root, s(R.string.generalPrefs));
		click(open(root, MyPrefs.class), s(R.string.autodl));

		click(root, s(R.string.displayPrefs));
		click(open(root, DisplayPrefs.class), s(R.string.showdeleted));

		click(root, s(R.string.notificationPrefs));
		NotificationPrefs np = open(root, NotificationPrefs.class);
		click(np, "Flash LED");
		click(np, "Notification sound");
		NotificationSoundPrefs sp = open(np, NotificationSoundPrefs.class);
		// The picker returns no ringtone; the screen shows that as silent, and the notification
		// gets no sound.
		click(sp, "From a Non-Contact/unknown caller");
		Intent pick = nextStarted(sp);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		shadowOf(sp).receiveResult(pick, Activity.RESULT_OK, new Intent()); // "Silent" picked
		assertEquals("Silent/None", pref(sp, "From a Non-Contact/unknown caller").getSummary());
		assertEquals("", MessageService.audioForNotification(app, 0, 0, 0, 0));

		click(root, s(R.string.dialerset));
		click(open(root, DialerPrefs.class), "No vibrate");
		// Tapping "No vibrate" turns keyvib on.
		assertTrue(prefs().getBoolean("keyvib", false));

		// the power user's info entries reach the activity and push logs
		click(root, s(R.string.activity));
		// The power-user entries open the activity log and the push log.
		assertEquals(LogActivity.class.getName(), nextStarted(root).getComponent().getClassName());
		click(root, s(R.string.pushinfo));
		assertEquals(PushLog.class.getName(), nextStarted(root).getComponent().getClassName());

		// The changes reach AppConfig when the root pauses and stops: both switches flipped and
		// deleted messages hidden.
		rc.pause().stop();
		assertEquals(!autodl, AppConfig.IsAutoLoad);
		assertEquals(!led, AppConfig.FlashLED);
		assertEquals(0, AppConfig.ShowDeleted);
		// the inbox leaves the deleted message out now
		ListView list = Robolectric.buildActivity(VoicemailPlus.class, new Intent(Intent.ACTION_MAIN)).setup().get().getListView();
		waitFor(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
	}

	/** Fills the latest dialog's password fields and presses OK. */
	static void typeOk(String... pw) {
		// The first value goes in password1 and an optional second in password2.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password1)).setText(pw[0]);
		if (pw.length > 1)
			((EditText) d.findViewById(R.id.password2)).setText(pw[1]);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogText() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Builds a fresh root on each call, so each call loads the account screen from the back end
	 * again.
	 */
	AccountPrefs accountFromRoot() {
		PrefCats root = Robolectric.buildActivity(PrefCats.class, new Intent(app, PrefCats.class)).setup().get();
		click(root, s(R.string.manageactsPrefs));
		return open(root, AccountPrefs.class);
	}

	@Test
	public void accountSettingsAreReadAndWrittenOnTheBackEnd() {
		registered(DNIS, "1234");
		BackEnd.Account acct = be.store.accounts.get(DNIS);
		AccountPrefs a = accountFromRoot();
		// Waits for the row to be enabled before summaries are read.
		waitFor(() -> pref(a, "Minimum length to transcribe").isEnabled());
		assertTrue(String.valueOf(pref(a, "Transcription Status").getSummary()).startsWith("Voicemail to text"));

		EditTextPreference min = (EditTextPreference) pref(a, "Minimum length to transcribe");
		click(a, min.getTitle());
		// 45 is refused with "Bad value"; 12 is accepted and reaches the back end under parameter
		// 42.207.
		enter(min, "45");
		assertEquals("Bad value", ShadowToast.getTextOfLatestToast());
		click(a, min.getTitle());
		enter(min, "12");
		waitFor(() -> "12".equals(acct.parms.get("42.207")));

		// dial-in PIN: the account password first (a wrong one is refused), then the new PIN twice
		click(a, s(R.string.changedialinpw));
		// A wrong account password shows bad_pass, and the right one leads to the new-PIN dialog.
		// There a mismatch shows pass_no_match and OK opens the entry again. A three-digit PIN
		// gives the tooshort toast, and a fresh attempt from the start succeeds.
		typeOk("9999");
		assertEquals(s(R.string.bad_pass), dialogText());
		click(a, s(R.string.changedialinpw));
		typeOk("1234");
		typeOk("5678", "5679");
		assertEquals(s(R.string.pass_no_match), dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		typeOk("567", "567");
		assertEquals(s(R.string.tooshort), ShadowToast.getTextOfLatestToast());
		click(a, s(R.string.changedialinpw));
		typeOk("1234");
		typeOk("5678", "5678");
		waitFor(() -> "5678".equals(acct.parms.get("50")));

		// web password: the back end and the stored account both take the new one
		click(a, s(R.string.changewebpw));
		typeOk("1234");
		typeOk("abcd9", "abcd9");
		// Both the back end and the device's stored account entry must hold the new password.
		waitFor(() -> "abcd9".equals(acct.pw)
				&& FileVMStore.getAccountEntries(false).stream().anyMatch(e -> "abcd9".equals(e.password)));

		// a purchase (transcription, code 54) opens the back end's login redirect in the browser
		click(a, "Transcription Status");
		// The purchase asks for the current web password, then opens the browser at the back end's
		// login page with a session.
		typeOk("abcd9");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent web = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().contains("/php/weblogin.php?session=S"));
		assertTrue(web.getDataString(), web.getDataString().contains("vlMFNdyubGE9OWnsLLaZGA"));
	}

	@Test
	public void accountErrorsAreShown() {
		registered(DNIS, "1234");
		BackEnd.Account acct = be.store.accounts.get(DNIS);
		// The back end's password no longer matches the one the device stored.
		be.store.setPassword(acct, "4321");
		AccountPrefs a = accountFromRoot();
		// Loading the account fails with badpwset, and the phone row's summary ends with the
		// bad-password text.
		waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(s(R.string.badpwset), dialogText());
		assertTrue(String.valueOf(pref(a, "My Phone").getSummary()).endsWith(s(R.string.act_badpw)));
		// its screens stay shut until the account is mended
		click(a, s(R.string.emailnotify));
		assertEquals(s(R.string.actcfgerr), dialogText());
		// OK on the error dialog opens AccountNew so the account can be entered again.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(AccountNew.class.getName(), nextStarted(a).getComponent().getClassName());

		be.store.setPassword(acct, "1234");
		acct.errcode = 503;
		// Clears the earlier dialogs so the wait sees only the one for error code 503.
		ShadowAlertDialog.reset();
		accountFromRoot();
		waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(s(R.string.accountsuspended), dialogText());
	}

	@Test
	public void emailNotificationAddressesAreSavedOnTheBackEnd() {
		registered(DNIS, "1234");
		BackEnd.Account acct = be.store.accounts.get(DNIS);
		// A stored address, which the screen shows as the summary once it has loaded.
		acct.parms.put("18", "old@example.com");
		AccountPrefs a = accountFromRoot();
		waitFor(() -> pref(a, s(R.string.callerannounce)).isEnabled());
		click(a, s(R.string.emailnotify));
		Intent i = nextStarted(a);
		ActivityController<EmailSettings> ec = Robolectric.buildActivity(EmailSettings.class, i).setup();
		EmailSettings e = ec.get();
		EditTextPreference vm = (EditTextPreference) pref(e, s(R.string.vmemail));
		waitFor(() -> "old@example.com".equals(String.valueOf(vm.getSummary())));
		click(e, vm.getTitle());
		// An address with a space is refused with invalid_email, and the old value is kept.
		enter(vm, "jane doe@example.com");
		assertEquals(s(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		assertEquals("old@example.com", vm.getText());
		click(e, vm.getTitle());
		enter(vm, "jane@example.com");
		// The fax and missed-call addresses are built from their resource ids, which keeps them
		// distinct.
		for (int t : new int[] { R.string.faxemail, R.string.missedemail }) {
			EditTextPreference p = (EditTextPreference) pref(e, s(t));
			click(e, p.getTitle());
			enter(p, t + "@example.com");
		}
		// Pausing and stopping the screen sends the changes.
		ec.pause().stop();
		// the parameters are saved one request at a time
		waitFor(() -> "jane@example.com".equals(acct.parms.get("18")) && "Y".equals(acct.parms.get("61")));
		assertEquals(R.string.faxemail + "@example.com", acct.parms.get("231"));
		assertEquals(R.string.missedemail + "@example.com", acct.parms.get("55"));
		assertEquals("Y", acct.parms.get("61"));

		// a password changed elsewhere: the screen says so and closes
		be.store.setPassword(acct, "4321");
		// The same intent, after the password changed on the back end, makes the screen finish and
		// show sync_bad_pw.
		EmailSettings e2 = Robolectric.buildActivity(EmailSettings.class, i).setup().get();
		waitFor(() -> e2.isFinishing());
		waitFor(() -> s(R.string.sync_bad_pw).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void callerIdSettingsFollowTheAccountsFeature() {
		registered(DNIS, "1234");
		AccountPrefs a = accountFromRoot();
		waitFor(() -> pref(a, s(R.string.callerannounce)).isEnabled());
		// With caller ID on, the status reads enabled and the caller-announce screen opens.
		assertEquals("Caller Name enabled", pref(a, "Caller ID Status").getSummary());
		click(a, s(R.string.callerannounce));
		ActivityController<CIDSettings> cc = Robolectric.buildActivity(CIDSettings.class, nextStarted(a)).setup();
		click(cc.get(), s(R.string.ttsen));
		click(cc.get(), s(R.string.ttscon));
		EditTextPreference said = (EditTextPreference) pref(cc.get(), s(R.string.ttscontxt));
		click(cc.get(), said.getTitle());
		enter(said, "Call from");
		// Pausing the screen writes the spoken text into AppConfig.cidParms.
		cc.pause();
		assertEquals("Call from", AppConfig.cidParms.ttscontxt);

		// without caller ID (220.5 N) the account screen says so and keeps the caller-announce screen shut
		be.store.accounts.get(DNIS).parms.put("220.5", "N");
		AccountPrefs b = accountFromRoot();
		waitFor(() -> "Caller Name DISABLED".equals(String.valueOf(pref(b, "Caller ID Status").getSummary())));
		assertFalse(pref(b, s(R.string.callerannounce)).isEnabled());
	}

	/** Sets the open colour dialog's red, green and blue bars to rgb and presses OK. */
	static void pickColor(int rgb) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Collects every SeekBar in the dialog in depth-first order; the first three are taken as
		// red, green and blue.
		List<SeekBar> bars = new ArrayList<>();
		collect(d.getWindow().getDecorView(), SeekBar.class, bars);
		for (int i = 0; i < 3; i++)
			bars.get(i).setProgress((rgb >> (16 - 8 * i)) & 0xff);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <V> void collect(View v, Class<V> c, List<V> out) {
		// Pre-order: a view comes before its children, and children are visited in index order.
		if (c.isInstance(v))
			out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), c, out);
	}

	@Test
	public void listLookTakesCustomColoursAndSavesThem() {
		PrefCats root = Robolectric.buildActivity(PrefCats.class, new Intent(app, PrefCats.class)).setup().get();
		click(root, s(R.string.displayPrefs));
		DisplayPrefs dp = open(root, DisplayPrefs.class);
		click(dp, s(R.string.choose_view));
		DisplaySettingsActivity look = open(dp, DisplaySettingsActivity.class);
		shadowOf(look).clickMenuItem(5); // Custom Color
		pickColor(0x33b5e5);
		shadowOf(look).clickMenuItem(6); // Custom Background
		pickColor(0x202020);
		ColorDrawable bg = (ColorDrawable) look.findViewById(R.id.dispsett).getBackground();
		// The background takes the picked colour with full alpha added.
		assertEquals(0xff202020, bg.getColor());
		look.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back with unsaved changes asks first, under the title dischange, and the neutral button
		// saves and closes.
		assertEquals(s(R.string.dischange), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		press(DialogInterface.BUTTON_NEUTRAL); // Save
		assertTrue(look.isFinishing());
		// as on the next start
		AppConfig.COLOR_CUSTOM = AppConfig.ColorMode = AppConfig.LBBackgroundColor = 0;
		AppSettings.getprefsettings(true, app);
		assertEquals(99, AppConfig.ColorMode);
		assertEquals(0xff33b5e5, AppConfig.COLOR_CUSTOM);
		assertEquals(0xff202020, AppConfig.LBBackgroundColor);
	}
}

/*
 * Covers starting with an account, signing up, and the app password, driven through real screens
 * built from the intents the app starts. Dialogs are read with message() and answered with
 * dialog() and click(). Outcomes are checked in be.store and FileVMStore. registerScreen fills
 * every sign-up field with valid values, so each refusal check changes one field and then puts it
 * back.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.Forwarding;
import com.prisaza.voicemailplus.settings.MyPrefs;
import com.prisaza.voicemailplus.ui.RegisterActivity;

import stubs.BackEnd;

/** A1 start, A2 sign up, A7 app password. */
public class RegistrationTest extends JobHarness {
	@Test
	public void registeredStartShowsInboxAndServiceStarts() {
		registered("2125551234", "1234");
		VoicemailPlus a = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		assertFalse(a.isFinishing());
		assertNull(nextStarted(a));
		// Robolectric only records the started service, so it is built and started by hand from
		// that same intent.
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(AppConfig.MSCNAME, si.getComponent());
		Robolectric.buildService(MessageService.class, si).create().startCommand(0, 1);
		// the service phones home with the account's number and sets its repeating alarm
		waitFor(() -> be.store.devices.containsKey("2125551234"));
		assertFalse(shadowOf((android.app.AlarmManager) app.getSystemService("alarm")).getScheduledAlarms().isEmpty());
	}

	/**
	 * The number typed as (310) 555-0142 becomes the account key 3105550142 in the tests below.
	 */
	RegisterActivity registerScreen() {
		VoicemailPlus v = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, nextStarted(v)).setup().get();
		type(r, R.id.first, "Ann");
		type(r, R.id.last, "Lee");
		type(r, R.id.number, "(310) 555-0142");
		type(r, R.id.email1, "ann@example.org");
		type(r, R.id.email2, "ann@example.org");
		type(r, R.id.seqans, "Rex");
		((CheckBox) r.findViewById(R.id.terms)).setChecked(true);
		return r;
	}

	@Test
	public void signUpCreatesTheAccountAndOpensTheInbox() {
		RegisterActivity r = registerScreen();
		r.findViewById(R.id.register).performClick();
		waitFor(() -> String.valueOf(message()).contains(r.getString(R.string.reg_comp_msg1)));
		assertEquals("ann@example.org", be.store.accounts.get("3105550142").info.get("em"));
		String pw = be.store.accounts.get("3105550142").pw;
		assertTrue(message().contains(pw));
		// The password the back end generated is both shown in the message and saved with the
		// local account.
		assertEquals(pw, FileVMStore.getaccount("3105550142", "3105550142", false).password);
		assertTrue(FileVMStore.isOption(".Register"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		long read = System.currentTimeMillis();
		// the how-to-cancel notice must stay up 5 seconds before Continue goes on
		waitFor(() -> System.currentTimeMillis() > read + 5500);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Only after the second Continue does the register screen start the inbox.
		Intent next = nextStarted(r);
		assertEquals(VoicemailPlus.class.getName(), next.getComponent().getClassName());
		VoicemailPlus inbox = Robolectric.buildActivity(VoicemailPlus.class, next).setup().get();
		assertFalse(inbox.isFinishing());
		// The new inbox goes on to the Forwarding settings first; its list then holds a tips row.
		assertEquals(Forwarding.class.getName(), nextStarted(inbox).getComponent().getClassName());
		ListView list = inbox.getListView();
		waitFor(() -> list.getChildCount() > 0);
		assertTrue(texts(list).contains("Voicemail+ Tips"));
	}

	@Test
	public void signUpInputChecksSendNothing() {
		RegisterActivity r = registerScreen();
		CheckBox terms = r.findViewById(R.id.terms);
		terms.setChecked(false);
		assertRefused(r, R.string.accept_fail);
		terms.setChecked(true);
		type(r, R.id.email2, "ann@example.com");
		assertRefused(r, R.string.email_match_fail);
		type(r, R.id.email2, "ann@example.org");
		type(r, R.id.seqans, " ");
		assertRefused(r, R.string.sec_fail);
		type(r, R.id.seqans, "Rex");
		type(r, R.id.number, "");
		assertRefused(r, R.string.phone_fail);
		type(r, R.id.number, "2125550101");
		assertRefused(r, R.string.invalid_phone);
		// After every refusal the back end still has no account, so none of the checks sent a
		// request.
		assertTrue(be.store.accounts.isEmpty());
	}

	@Test
	public void appPasswordGuardsTheInbox() {
		registered("2125551234", "1234");
		BackEnd.Msg m = be.store.addMessage("2125551234", "3105550199", "JANE ROE", "", 12, null);
		FileVMStore.save(new Voicemail(null, be.store.notice(m).substring(5), null));
		MyPrefs p = Robolectric.buildActivity(MyPrefs.class, new Intent(app, MyPrefs.class)).setup().get();
		p.getListView().performItemClick(null, 0, 0);
		// The first settings row opens the password dialog. A mismatched pair is refused with
		// pass_no_match, and the message is dismissed before retrying.
		setPassword("2468", "2469");
		assertEquals(p.getString(R.string.pass_no_match), message());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		setPassword("2468", "2468");
		((EditText) dialog().findViewById(R.id.hint)).setText("even");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// With a matching pair and a hint, the password is kept as the .Reg option.
		assertEquals("2468", FileVMStore.getStringOption(".Reg"));

		VoicemailPlus v = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		// Launching with a password set brings up the keypad dialog. The pass1, pass3, pass5,
		// pass7 keys are refused with a message ending in the saved hint, and the inbox stays
		// empty.
		keys(dialog(), R.id.pass1, R.id.pass3, R.id.pass5, R.id.pass7);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().startsWith(v.getString(R.string.bad_pass_msg)));
		assertTrue(message().endsWith("even"));
		assertEquals(0, v.getListView().getCount());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The pass2, pass4, pass6, pass8 keys are accepted, and the one saved message appears.
		keys(dialog(), R.id.pass2, R.id.pass4, R.id.pass6, R.id.pass8);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, v.getListView().getCount());
	}

	static void setPassword(String pw, String again) {
		((EditText) dialog().findViewById(R.id.password1)).setText(pw);
		((EditText) dialog().findViewById(R.id.password2)).setText(again);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	static void keys(AlertDialog d, int... ids) {
		for (int id : ids)
			d.findViewById(id).performClick();
	}

	/**
	 * Presses register, expects exactly the given refusal message, and dismisses it so the next
	 * check starts with no dialog up.
	 */
	void assertRefused(RegisterActivity r, int msg) {
		r.findViewById(R.id.register).performClick();
		assertEquals(r.getString(msg), message());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}
}

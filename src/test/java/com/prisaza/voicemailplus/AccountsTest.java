/*
 * Drives the account screens through Robolectric: adding an existing account at first start,
 * listing and deleting it, asking for a password reminder, and cancelling the service. Each step
 * builds an activity from the intent the previous screen started, taken with nextStarted, so the
 * steps must run in the order the app opens screens. Results are checked both in FileVMStore on
 * the phone and in the back end's store, which each test seeds beforehand.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.AccountPrefs;
import com.prisaza.voicemailplus.ui.AccountNew;
import com.prisaza.voicemailplus.ui.AccountsActivity;
import com.prisaza.voicemailplus.ui.CancelActivity;
import com.prisaza.voicemailplus.ui.Help;
import com.prisaza.voicemailplus.ui.RegisterActivity;

/** A3 add an existing account (on first start), A4 the list, A5 delete one, A6 forgot password, A8 cancel the service. */
public class AccountsTest extends JobHarness {
	/** The inbox, and the screen its menu item opens. */
	Intent fromInbox(int item) {
		// Opens the inbox as at launch, taps the menu item with this id and returns the intent
		// that tap started; in these tests 5 reaches AccountsActivity and 9 reaches Help.
		VoicemailPlus v = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		assertTrue(shadowOf(v).clickMenuItem(item));
		return nextStarted(v);
	}

	@Test
	public void existingAccountRegistersThenListAndDelete() {
		// The account exists only on the back end, so the first start leads to registration, whose
		// have button leads on to the account list and then to AccountNew.
		be.store.addAccount("3105550177", "9876");
		VoicemailPlus first = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, nextStarted(first)).setup().get();
		r.findViewById(R.id.have).performClick();
		AccountsActivity reg = Robolectric.buildActivity(AccountsActivity.class, nextStarted(r)).setup().get();
		Intent add = nextStarted(reg);
		AccountNew an = Robolectric.buildActivity(AccountNew.class, add).setup().get();
		type(an, R.id.accountnewnum, "310-555-0177");
		// forgot password shows its result with no inbox open
		an.findViewById(R.id.forgotpw).performClick();
		waitFor(() -> an.getString(R.string.goodpwrequest).equals(ShadowToast.getTextOfLatestToast()));
		// A padded, too-short password is refused on the spot with bad_pass. A wrong but
		// well-formed one reaches the back end and brings up invalid_account in a dialog, and that
		// dialog's negative button leaves the form open.
		type(an, R.id.actnewpassword, " 98 ");
		an.findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(an.getString(R.string.bad_pass), ShadowToast.getTextOfLatestToast());
		type(an, R.id.actnewpassword, "1111");
		an.findViewById(R.id.done).performClick();
		waitFor(() -> an.getString(R.string.invalid_account).equals(message()));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(an.isFinishing());
		type(an, R.id.actnewpassword, "9876");
		an.findViewById(R.id.done).performClick();
		waitFor(an::isFinishing);
		// AccountNew's result is delivered to the list explicitly because the two activities are
		// built separately. The assertions that follow expect the list to have stored .Register
		// and the account, and to have started the inbox.
		shadowOf(reg).receiveResult(add, Activity.RESULT_OK, shadowOf(an).getResultIntent());
		assertTrue(FileVMStore.isOption(".Register"));
		assertEquals("9876", FileVMStore.getaccount("3105550177", "3105550177", false).password);
		assertEquals(VoicemailPlus.class.getName(), nextStarted(reg).getComponent().getClassName());

		AccountsActivity list = Robolectric.buildActivity(AccountsActivity.class, fromInbox(5)).setup().get();
		// the inbox has the service check the new account's messages at once, as Refresh does
		boolean check = false;
		for (Intent s; null != (s = shadowOf(app).getNextStartedService());)
			check |= s.getAction().endsWith(".NEWPUSH");
		assertTrue(check);
		ListView lv = list.getListView();
		assertEquals(1, lv.getCount());
		assertTrue(texts(lv.getAdapter().getView(0, null, lv)).contains("3105550177"));
		// Tapping the only row opens AccountPrefs. There, the last preference, confirmed with the
		// positive button, finishes that screen.
		lv.performItemClick(null, 0, 0);
		Intent open = nextStarted(list);
		AccountPrefs ap = Robolectric.buildActivity(AccountPrefs.class, open).setup().get();
		ListView pl = ap.getListView();
		pl.performItemClick(null, pl.getCount() - 1, 0);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ap.isFinishing());
		// After the canceled result the list has no rows and the phone has no account entries, yet
		// the back end still holds the account, so deleting here is local only.
		shadowOf(list).receiveResult(open, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, lv.getCount());
		assertTrue(FileVMStore.getAccountEntries(false).isEmpty());
		assertTrue(be.store.accounts.containsKey("3105550177"));
	}

	@Test
	public void forgotPasswordReachesTheBackEnd() {
		// The reminder for the registered number is recorded on the back end under dnis. A number
		// the back end does not know gets badpwrequest and adds no second reminder.
		registered("2125551234", "1234");
		AccountsActivity list = Robolectric.buildActivity(AccountsActivity.class, fromInbox(5)).setup().get();
		list.getListView().performItemClick(null, 0, 0);
		AccountPrefs ap = Robolectric.buildActivity(AccountPrefs.class, nextStarted(list)).setup().get();
		ap.getListView().performItemClick(null, 0, 0);
		AccountNew an = Robolectric.buildActivity(AccountNew.class, nextStarted(ap)).setup().get();
		an.findViewById(R.id.forgotpw).performClick();
		waitFor(() -> an.getString(R.string.goodpwrequest).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2125551234", be.store.reminders.get(0).get("dnis"));
		type(an, R.id.accountnewnum, "3105550100");
		an.findViewById(R.id.forgotpw).performClick();
		waitFor(() -> an.getString(R.string.badpwrequest).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, be.store.reminders.size());
	}

	@Test
	public void cancelServiceAfterPasswordCheck() {
		// The same four values are seeded on both sides and the phone is marked registered, so
		// Help's cancel button leads into the cancel flow.
		be.store.addAccount("2125551234", "1234", "2005", "Voicemail Plus");
		FileVMStore.addAccount("My Phone", "2125551234", "1234", "2005", "Voicemail Plus");
		FileVMStore.setOption(".Register", true);
		Help h = Robolectric.buildActivity(Help.class, fromInbox(9)).setup().get();
		h.findViewById(R.id.cancel).performClick();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		CancelActivity c = Robolectric.buildActivity(CancelActivity.class, nextStarted(h)).setup().get();
		((EditText) dialog().findViewById(R.id.password1)).setText("4321");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(c.getString(R.string.bad_pass), message());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		((EditText) dialog().findViewById(R.id.password1)).setText("1234");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		type(c, R.id.comment, "moving");
		c.findViewById(R.id.cancel).performClick();
		// With the terms checkbox unticked, cancelling is refused with cancelterms_fail and the
		// back end keeps the account.
		assertEquals(c.getString(R.string.cancelterms_fail), message());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(be.store.accounts.containsKey("2125551234"));
		((CheckBox) c.findViewById(R.id.checkBox1)).setChecked(true);
		c.findViewById(R.id.cancel).performClick();
		// Once the back end records the cancellation, its comment ends with the typed text after a
		// slash.
		waitFor(() -> !be.store.cancellations.isEmpty());
		assertFalse(be.store.accounts.containsKey("2125551234"));
		assertTrue(be.store.cancellations.get(0).get("comment").endsWith("/moving"));
		// with no signal the phone shows the code that turns forwarding off, then uninstall starts
		waitFor(() -> FileVMStore.getAccountEntries(false).isEmpty() && message().endsWith("##004#"));
		assertEquals(c.getString(R.string.accountcanceled), ShadowToast.getTextOfLatestToast());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.isFinishing());
		assertEquals(Intent.ACTION_DELETE, nextStarted(c).getAction());
	}
}

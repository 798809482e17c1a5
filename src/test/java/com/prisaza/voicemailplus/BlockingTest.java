/*
 * Exercises call blocking and the VIP list through their screens: blocking contacts on the phone,
 * rejecting calls while they ring, server-side blocking options, and VIP entries kept on the back
 * end. Screens are reached as a user would reach them, by preference title from the settings root,
 * and each next activity is built from the intent the previous one started. Lists and dialogs
 * update from background work, so most checks wait with waitFor until the list, the contacts
 * provider or the back end's account shows the change. form and submit share formRequest, so
 * submit must follow the form call that opened that same form.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.Blocking;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.ui.BlockedActivity;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.VipAddEditActivity;
import com.prisaza.voicemailplus.ui.VipSettingsActivity;

import java.util.List;

import stubs.BackEnd;

public class BlockingTest extends AppHarness {

	@Test
	public void blockedListBlocksAndUnblocksAContact() {
		registered("2125551234", "1234");
		long id = contact("Pat Smith", "3105550123");
		// The list is used only after the dialog the screen opens has closed. Navigation item 2
		// lists contacts, including unblocked ones, while item 0 lists only the blocked ones.
		BlockedActivity a = Robolectric.buildActivity(BlockedActivity.class, nextStarted(clickPref(blocking(), R.string.phoneblock))).setup().get();
		ListView list = a.getListView();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		a.getSupportActionBar().setSelectedNavigationItem(2);
		waitFor(() -> 1 == list.getCount() && 0 < list.getChildCount());
		assertTrue(texts(list).contains("Pat Smith"));
		// A row tap opens a PopMenu. Blocking sets the contact's SEND_TO_VOICEMAIL to 1, and
		// unblocking from the blocked view resets it to 0 and leaves that view empty.
		list.performItemClick(list.getChildAt(0), 0, 0);
		clickPopup(R.string.blockcontact);
		waitFor(() -> 1 == sendToVm(id));
		a.getSupportActionBar().setSelectedNavigationItem(0);
		waitFor(() -> 1 == list.getCount() && 0 < list.getChildCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		clickPopup(R.string.unblockcontact);
		waitFor(() -> 0 == sendToVm(id) && 0 == list.getCount());
	}

	@Test
	public void blockedListAddsATypedCallerBlockedAndRefusesAnEmptyOne() {
		registered("2125551234", "1234");
		BlockedActivity a = Robolectric.buildActivity(BlockedActivity.class, nextStarted(clickPref(blocking(), R.string.phoneblock))).setup().get();
		// Menu item 2 opens the add dialog. With a number but no name the add is canceled; with
		// both filled, the entry shows up in the blocked view.
		shadowOf(a).clickMenuItem(2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.number)).setText("8185550111");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Add canceled".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(a).clickMenuItem(2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.name)).setText("Telemarketer");
		((EditText) d.findViewById(R.id.number)).setText("8185550111");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the list shows blocked contacts only
		waitFor(() -> 1 == a.getListView().getCount() && 0 < a.getListView().getChildCount());
		assertTrue(texts(a.getListView()).contains("Telemarketer"));
	}

	/** The phone's telecom service, which ends the ringing call when asked (Robolectric's refuses). */
	@Implements(TelecomManager.class)
	public static class EndingTelecom extends ShadowTelecomManager {
		/**
		 * Counts endCall requests; it is static so the test can read the count without reaching
		 * the shadow instance.
		 */
		static int ended;

		@Implementation
		@Override
		public boolean endCall() {
			// Returning true reports the call as ended, where the default shadow would refuse.
			ended++;
			return true;
		}
	}

	@Test
	@Config(shadows = EndingTelecom.class)
	public void withheldAndNonContactCallersAreRejectedWhileTheyRing() {
		registered("2125551234", "1234");
		contact("Pat Smith", "3105550123");
		// Turning on IGNORE BLOCKED calls first shows blockingwarning. The service is then created
		// so that its TelephonyManager can be driven through the shadow.
		Blocking b = clickPref(blocking(), "IGNORE BLOCKED calls");
		assertEquals(app.getString(R.string.blockingwarning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowTelephonyManager tm = shadowOf(Robolectric.buildService(MessageService.class).create().get().getSystemService(TelephonyManager.class));
		// Waits for the service's first check, since until then the service may save its own
		// settings over the change just made.
		firstCheckDone();
		// With blocked calls ignored, a withheld (empty) number is ended while an unknown number
		// still rings. After IGNORE non-Contacts, the unknown number is ended too and only the
		// contact rings, so exactly two calls are ended.
		assertFalse(rangThrough(tm, ""));
		assertTrue(rangThrough(tm, "8185550111"));
		clickPref(b, "IGNORE non-Contacts");
		assertFalse(rangThrough(tm, "8185550111"));
		assertTrue(rangThrough(tm, "3105550123"));
		assertEquals(2, EndingTelecom.ended);
	}

	/**
	 * Rings number, then hangs up; false when the service ended the call: a rejected call leaves
	 * no ringing state behind (so it is not counted as missed either).
	 */
	static boolean rangThrough(ShadowTelephonyManager tm, String number) {
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// Read before hanging up, because the idle state set next replaces it.
		boolean rang = TelephonyManager.CALL_STATE_RINGING == MessageService.LastCallState;
		// Returning to idle leaves a clean state for the next simulated call.
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		return rang;
	}

	@Test
	public void serviceBlockingIsSetOnTheBackEnd() {
		registered("2125551234", "1234");
		Blocking b = blocking();
		CheckBoxPreference invalid = (CheckBoxPreference) b.findPreference("blockinvalid");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Turning the option on leaves 53.5 at N until the dialog's positive button is tapped, and
		// then it becomes Y. Turning it off needs no dialog and sets N again.
		clickPref(b, "Block invalid Numbers");
		assertEquals("N", be.store.accounts.get("2125551234").parms.get("53.5"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Y".equals(be.store.accounts.get("2125551234").parms.get("53.5")) && invalid.isChecked());
		clickPref(b, "Block invalid Numbers");
		waitFor(() -> "N".equals(be.store.accounts.get("2125551234").parms.get("53.5")) && !invalid.isChecked());
	}

	@Test
	public void serviceBlockingCancelKeepsTheServerValueAndABadPasswordIsReported() {
		registered("2125551234", "1234");
		Blocking b = blocking();
		CheckBoxPreference priv = (CheckBoxPreference) b.findPreference("blockunknown");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The box ticks at once, and the negative button in the dialog that follows unticks it
		// again.
		clickPref(b, "Block private calls");
		assertTrue(priv.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !priv.isChecked());
		// The password is changed only on the back end, so the next confirmed change is answered
		// with sync_bad_pw and 53.501 stays N.
		be.store.setPassword(be.store.accounts.get("2125551234"), "9876");
		clickPref(b, "Block private calls");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.sync_bad_pw).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("N", be.store.accounts.get("2125551234").parms.get("53.501"));
	}

	@Test
	public void vipListAddsEditsAndDeletesEntriesOnTheBackEnd() {
		registered("2125551234", "1234");
		// The account's VIP list on the back end, read afresh by each waitFor.
		List<BackEnd.Vip> vips = be.store.accounts.get("2125551234").vips;
		VipSettingsActivity v = Robolectric.buildActivity(VipSettingsActivity.class, nextStarted(clickPref(blocking(), R.string.manageviplist))).setup().get();
		ListView list = v.getListView();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Menu item 0 opens an empty add form.
		shadowOf(v).clickMenuItem(0);
		VipAddEditActivity f = form(v);
		((TextView) f.findViewById(R.id.number)).setText("(310) 555-0123");
		((TextView) f.findViewById(R.id.comment)).setText("Pat");
		submit(v, f);
		waitFor(() -> 1 == vips.size() && 1 == list.getCount() && 0 < list.getChildCount());
		// The formatted number is stored as digits only.
		assertEquals("3105550123", vips.get(0).keyval);
		// The screen reports usage against a limit of 20 entries.
		assertTrue(texts(v.getWindow().getDecorView()).contains("1 of 20 used"));
		// Tapping a row opens the same form, filled in for editing.
		list.performItemClick(list.getChildAt(0), 0, 0);
		f = form(v);
		((TextView) f.findViewById(R.id.comment)).setText("Pat Smith");
		submit(v, f);
		waitFor(() -> "Pat Smith".equals(vips.get(0).comment));
		waitFor(() -> 1 == list.getCount() && 0 < list.getChildCount());
		// A long press offers a choice list; choice 1 followed by a positive confirmation deletes
		// the entry.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> vips.isEmpty() && 0 == list.getCount());
	}

	@Test
	public void vipListRefusesDuplicatesBadValuesAndAddingPastItsLimit() {
		registered("2125551234", "1234");
		BackEnd.Account acct = be.store.accounts.get("2125551234");
		// The limit is lowered to 2, so one more add fills the list.
		acct.maxVip = 2;
		BackEnd.Vip pat = new BackEnd.Vip();
		pat.pkg = "4";
		pat.keyval = "3105550123";
		pat.type = null; // an entry the server sends without its match type
		pat.comment = "Pat";
		acct.vips.add(pat);
		VipSettingsActivity v = Robolectric.buildActivity(VipSettingsActivity.class, nextStarted(clickPref(blocking(), R.string.manageviplist))).setup().get();
		waitFor(() -> 1 == v.getListView().getCount());
		shadowOf(v).clickMenuItem(1);
		// Menu item 1 takes a number picked elsewhere. A pick that matches an existing entry once
		// formatting is removed is refused as duplicate and opens no form.
		shadowOf(v).receiveResult(nextStarted(v), Activity.RESULT_OK, new Intent().putExtra("val", "310-555-0123"));
		assertEquals(app.getString(R.string.duplicate), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(v));
		shadowOf(v).clickMenuItem(0);
		VipAddEditActivity f = form(v);
		TextView number = f.findViewById(R.id.number);
		// Five digits is not a valid phone number. Tapping txtentry switches the form to text
		// entry, where two letters are too short and four are accepted.
		number.setText("12345");
		f.findViewById(R.id.done).performClick();
		assertEquals(app.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast());
		f.findViewById(R.id.txtentry).performClick();
		number.setText("AB");
		f.findViewById(R.id.done).performClick();
		assertEquals(app.getString(R.string.tooshort), ShadowToast.getTextOfLatestToast());
		number.setText("ACME");
		submit(v, f);
		waitFor(() -> 2 == acct.vips.size() && 2 == v.getListView().getCount());
		// At the limit, adding shows maxvipupgrade. Accepting it starts a screen with login extra
		// 57, and the list stays at two entries.
		shadowOf(v).clickMenuItem(0);
		assertEquals(app.getString(R.string.maxvipupgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> null != shadowOf(v).peekNextStartedActivity());
		assertEquals(57, nextStarted(v).getIntExtra("login", 0));
		assertEquals(2, acct.vips.size());
	}

	@Test
	public void callerOfAMessageIsAddedToTheVipList() {
		registered("2125551234", "1234");
		// A message created on the back end is saved on the phone so that the inbox shows it. The
		// notice text, less its first five characters, builds the saved Voicemail.
		FileVMStore.save(new Voicemail(null, be.store.notice(be.store.addMessage("2125551234", "3105550199", "JANE ROE", "", 12, null)).substring(5), null));
		VoicemailPlus main = Robolectric.buildActivity(VoicemailPlus.class, MainScreenTest.LAUNCH).setup().get();
		ListView inbox = main.getListView();
		waitFor(() -> 0 < inbox.getChildCount());
		inbox.performItemClick(inbox.getChildAt(0), 0, inbox.getItemIdAtPosition(0));
		LargePlayer p = Robolectric.buildActivity(LargePlayer.class, nextStarted(main)).setup().get();
		// The player's actions menu has an add-VIP item that opens the VIP list. The list then
		// starts the add form filled with the caller's number and name.
		p.findViewById(R.id.lpopup_actions).performClick();
		clickPopup(R.string.addvipentry);
		VipSettingsActivity v = Robolectric.buildActivity(VipSettingsActivity.class, nextStarted(p)).setup().get();
		// The VIP list starts the form only after it has loaded, so the test waits for the started
		// intent.
		waitFor(() -> null != shadowOf(v).peekNextStartedActivity());
		VipAddEditActivity f = form(v);
		assertEquals("3105550199", ((TextView) f.findViewById(R.id.number)).getText().toString());
		assertEquals("JANE ROE", ((TextView) f.findViewById(R.id.comment)).getText().toString());
		submit(v, f);
		List<BackEnd.Vip> vips = be.store.accounts.get("2125551234").vips;
		waitFor(() -> 1 == vips.size() && 1 == v.getListView().getCount());
		assertEquals("3105550199", vips.get(0).keyval);
	}

	/**
	 * The intent that opened the current form; submit delivers the form's result against it.
	 */
	Intent formRequest;

	/** The add/edit form the VIP list opened. */
	VipAddEditActivity form(VipSettingsActivity v) {
		formRequest = nextStarted(v);
		return Robolectric.buildActivity(VipAddEditActivity.class, formRequest).setup().get();
	}

	/** Taps Done on the form and hands its result back to the list. */
	void submit(VipSettingsActivity v, VipAddEditActivity f) {
		f.findViewById(R.id.done).performClick();
		// The form's result code and intent are passed to the list explicitly, because the two
		// activities are built separately.
		shadowOf(v).receiveResult(formRequest, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
	}

	/** The Blocking screen, reached from the settings root. */
	Blocking blocking() {
		// Opens the settings root with the pwok extra, then builds Blocking from the intent that
		// its phoneblock preference starts.
		PrefCats cats = Robolectric.buildActivity(PrefCats.class, new Intent(app, PrefCats.class).putExtra("pwok", true)).setup().get();
		return Robolectric.buildActivity(Blocking.class, nextStarted(clickPref(cats, R.string.phoneblock))).setup().get();
	}

	/** Taps the preference titled title on a settings screen, as a user does. */
	static <T extends PreferenceActivity> T clickPref(T a, int title) {
		return clickPref(a, a.getString(title));
	}

	static <T extends PreferenceActivity> T clickPref(T a, String title) {
		PreferenceScreen root = a.getPreferenceScreen();
		ListAdapter ad = root.getRootAdapter();
		// Matches the preference by title in the root adapter. The position passed to onItemClick
		// adds the list's header count, as a real tap on that row would.
		for (int i = 0; i < ad.getCount(); i++)
			if (title.equals(String.valueOf(((Preference) ad.getItem(i)).getTitle()))) {
				root.onItemClick(a.getListView(), null, i + a.getListView().getHeaderViewsCount(), 0);
				return a;
			}
		// No preference with that title fails the test rather than doing nothing.
		throw new AssertionError("no preference " + title);
	}

	/** Taps the row of the open pop-up menu (PopMenu) that reads text. */
	static void clickPopup(int text) {
		Application app = RuntimeEnvironment.getApplication();
		// The popup's content view is PopMenu's scroll view, whose first child is the LinearLayout
		// of rows.
		ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (app.getString(text).equals(((TextView) rows.getChildAt(i)).getText().toString())) {
				rows.getChildAt(i).performClick();
				return;
			}
		// The failure message lists the rows that are present.
		throw new AssertionError("no menu row " + app.getString(text) + " in " + texts(rows));
	}

	long contact(String name, String number) {
		// Inserts a raw contact with no account, then two data rows under it. The phone row reuses
		// the name row's values, with the MIMETYPE swapped and the display name removed.
		ContentValues v = new ContentValues();
		v.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		long id = Long.parseLong(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, v).getLastPathSegment());
		v.clear();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.remove(StructuredName.DISPLAY_NAME);
		v.put(Phone.NUMBER, number);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		// Returns the raw contact id, which sendToVm looks up as _id in Contacts.
		return id;
	}

	int sendToVm(long id) {
		try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.SEND_TO_VOICEMAIL },
				"_id=?", new String[] { String.valueOf(id) }, null)) {
			// Gives -1 when no contact matches; otherwise the SEND_TO_VOICEMAIL flag, which the
			// blocking test expects to be 1 when blocked and 0 after unblocking.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}

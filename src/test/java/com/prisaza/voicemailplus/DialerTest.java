/*
 * Robolectric tests for the dialer, which is opened through the intent its shortcut activity
 * returns. Helpers register the phone with its own number, put contacts into the contacts
 * provider, press keypad keys and read spoken text. A placed call is checked by taking the number
 * from the ACTION_CALL intent and matching it against "+1" plus the access number of the
 * conversation the back-end stub recorded for the phone and destination. The tests cover naming of
 * recent numbers, the choice of account, callback requests, refused calls, voice commands and the
 * call-log picker.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.DialerPrefs;
import com.prisaza.voicemailplus.ui.CallLogActivity;
import com.prisaza.voicemailplus.ui.DialerActivity;
import com.prisaza.voicemailplus.ui.Shortcut;

import stubs.BackEnd;

/** The dialer, opened from its home-screen shortcut. */
public class DialerTest extends AppHarness {
	/**
	 * The phone's own number; the back-end stub keys its conversations and call records by it, as
	 * in conv(ME, ...) and cdrs.get(ME).
	 */
	static final String ME = "2125551234";

	/** A registered phone whose dialer settings hold its own number. */
	void phone() {
		// dialChecksNumberDeviceNumberAndTheBackEndsAnswer later changes this password in the stub
		// to "5678", and that makes the back end refuse the call.
		registered(ME, "1234");
		// Without "devicenumber" the dialer refuses to call and sends the user to DialerPrefs, as
		// dialChecksNumberDeviceNumberAndTheBackEndsAnswer shows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("devicenumber", ME).commit();
	}

	/** The dialer as the launcher's shortcut opens it, its number field cleared (it keeps the last number). */
	DialerActivity dialer() {
		Shortcut s = Robolectric.buildActivity(Shortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// The shortcut activity gives back a result intent, and the intent the launcher would
		// start is its EXTRA_SHORTCUT_INTENT.
		Intent i = shadowOf(s).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		DialerActivity a = Robolectric.buildActivity(DialerActivity.class, i).setup().get();
		// A long click on the clear key empties the number field, so leftover digits from an
		// earlier dialer cannot run into the new ones.
		a.findViewById(R.id.passclear).performLongClick();
		return a;
	}

	static void key(Activity a, String digits) {
		// The array is indexed by digit, so c - '0' maps '3' to R.id.pass3; digits must hold only
		// the characters 0 to 9, because any other character falls outside the array.
		int[] keys = { R.id.pass0, R.id.pass1, R.id.pass2, R.id.pass3, R.id.pass4, R.id.pass5, R.id.pass6, R.id.pass7, R.id.pass8, R.id.pass9 };
		for (char c : digits.toCharArray())
			a.findViewById(keys[c - '0']).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A phone contact with one mobile number; returns its id. */
	long contact(String name, String number) {
		// Inserting empty values creates a raw contact, and its id links the name row and the
		// phone row inserted below.
		Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		long id = ContentUris.parseId(raw);
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		// The values are cleared so the name row's columns are not carried into the phone row.
		v.clear();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		return id;
	}

	static String recentName(AutoCompleteTextView number, int row) {
		// getView with a null convertView builds a fresh row, and the name is read from its
		// R.id.cname view.
		return ((TextView) number.getAdapter().getView(row, null, null).findViewById(R.id.cname)).getText().toString();
	}

	static String spoken() {
		TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return t == null ? "" : String.join("|", shadowOf(t).getSpokenTextList());
	}

	/** Waits for the call the dialer places and returns its number. */
	static String placedCall(Activity a) {
		Intent[] i = new Intent[1];
		// Each check removes one started intent, so any intent that is not ACTION_CALL is thrown
		// away until the call intent arrives.
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_CALL.equals(i[0].getAction()));
		// For a tel: URI the scheme-specific part is the dialled number itself.
		return i[0].getData().getSchemeSpecificPart();
	}

	@Test
	public void dialerShowsContactsAndRecentsByName() {
		phone();
		long jane = contact("Jane Roe", "(310) 555-0199");
		FileVMStore.updaterecents(ME, "3105550199");
		// This number is added last, so it is the newest and fills row 0.
		FileVMStore.updaterecents(ME, "3105550111");
		DialerActivity a = dialer();
		// recent numbers, named when a contact has the number and not otherwise
		a.findViewById(R.id.history).performClick();
		AutoCompleteTextView number = a.findViewById(R.id.number);
		// newest first: the unknown number is looked up before the contact's
		waitFor(() -> number.getAdapter() != null && number.getAdapter().getCount() == 2 && "Jane Roe".equals(recentName(number, 1)));
		assertEquals("", recentName(number, 0));
		assertEquals("3105550111", number.getAdapter().getItem(0).toString());
		// the contacts picker fills in the picked contact's number and shows the name
		a.findViewById(R.id.vimcontacts).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker is played by hand, returning the contact URI for the id that contact() gave
		// back.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, jane)));
		assertEquals("(310) 555-0199", text(a, R.id.number));
		waitFor(() -> "Jane Roe".equals(text(a, R.id.toname)));
	}

	@Test
	public void dialCallsThroughTheAccessNumber() {
		phone();
		DialerActivity a = dialer();
		key(a, "3105550199");
		a.findViewById(R.id.dial).performClick();
		String called = placedCall(a);
		BackEnd.Conv c = be.store.conv(ME, "3105550199", false);
		// The phone dials the access number of the stub's conversation, not the destination
		// 3105550199.
		assertEquals("+1" + c.convDnis, called);
		// the access number shows as a temporary contact named after the real destination
		Cursor k = app.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, called),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		assertTrue(k.moveToFirst());
		// The temporary contact's name is "PF-> " followed by the destination.
		assertEquals("PF-> 3105550199", k.getString(0));
		k.close();
	}

	@Test
	public void dialFallsBackToTheFirstAccountOnceThePickedOneIsRemoved() {
		phone();
		// These two accounts join the phone's own account, giving three entries at indexes 0, 1
		// and 2, in both the stub and the local account file.
		for (String n : new String[] { "2125557000", "2125558000" }) {
			be.store.addAccount(n, "1234");
			FileVMStore.addAccount("Line " + n, n, "1234", "2000", "Voicemail Plus");
		}
		// each time the last account is picked and then removed, the next dialer is back on the first
		for (int left = 2;; left--) {
			DialerActivity a = dialer();
			key(a, "3105550199");
			a.findViewById(R.id.dial).performClick();
			String called = placedCall(a);
			assertEquals("+1" + be.store.conv(ME, "3105550199", false).convDnis, called);
			if (0 == left)
				break;
			((Spinner) a.findViewById(R.id.account)).setSelection(left, false);
			// Running the main looper lets the spinner's selection reach the app before the
			// account list is rewritten under it.
			shadowOf(Looper.getMainLooper()).idle();
			ArrayList<AccountEntry> list = FileVMStore.getAccountEntries(false);
			list.remove(left);
			FileVMStore.writeAccounts(list);
		}
	}

	@Test
	public void callbackIsRequestedFromTheBackEnd() {
		phone();
		DialerActivity a = dialer();
		key(a, "3105550199");
		a.findViewById(R.id.buttoncb).performClick();
		// The callback shows up in the stub as the phone's first call record, with disp
		// "callback".
		waitFor(() -> be.store.cdrs.containsKey(ME) && "callback".equals(be.store.cdrs.get(ME).get(0).get("disp")));
		assertEquals("3105550199", be.store.cdrs.get(ME).get(0).get("dest"));
		assertEquals(ME, be.store.cdrs.get(ME).get(0).get("src"));
		String wait = a.getString(R.string.waitring);
		// After the request the dialer shows a progress dialog with the waitring text.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof ProgressDialog && d.isShowing() && wait.equals(shadowOf((ProgressDialog) d).getMessage().toString());
		});
	}

	@Test
	public void dialChecksNumberDeviceNumberAndTheBackEndsAnswer() {
		// Only registered() is called here, not phone(), so no "devicenumber" is set yet.
		registered(ME, "1234");
		DialerActivity a = dialer();
		// Two digits are too few, and the dialer answers with the forward_no_dest toast.
		key(a, "31");
		a.findViewById(R.id.dial).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.forward_no_dest), ShadowToast.getTextOfLatestToast());
		// These digits are added to the "31" still in the field, giving 3105550199; the call now
		// fails only because "devicenumber" is missing.
		key(a, "05550199");
		a.findViewById(R.id.dial).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.setdevicenumber), ShadowToast.getTextOfLatestToast());
		assertEquals(DialerPrefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the password was changed elsewhere: the back end refuses the call
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("devicenumber", ME).commit();
		be.store.setPassword(be.store.accounts.get(ME), "5678");
		a = dialer();
		key(a, "3105550199");
		a.findViewById(R.id.dial).performClick();
		String err = a.getString(R.string.callerror);
		waitFor(() -> err.equals(ShadowToast.getTextOfLatestToast()));
		// Once the back end has refused the call, no conversation was created.
		assertTrue(be.store.convs.isEmpty());
	}

	@Test
	public void voiceCommandsCallAndAnswer() {
		phone();
		contact("Jane Roe", "3105550199");
		contact("Jane Doe", "3105550111");
		// This registers an activity for ACTION_RECOGNIZE_SPEECH, so the speak button has a
		// recognizer to start.
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = "com.example.speech";
		r.activityInfo.name = "Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), r);
		DialerActivity a = dialer();
		say(a, "sing me a song");
		waitFor(() -> spoken().contains("not a personal assistant"));
		// two matches: OK takes the one shown as chosen, the first
		say(a, "call jane");
		waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> spoken().contains("call Jane Doe"));
		// "no" to the spoken confirmation cancels the call; the later "yes" to the Jane Roe
		// question places it.
		say(a, "no");
		waitFor(() -> spoken().contains("action canceled"));
		say(a, "call jane roe");
		waitFor(() -> spoken().contains("call Jane Roe"));
		say(a, "yes");
		String called = placedCall(a);
		assertEquals("+1" + be.store.conv(ME, "3105550199", false).convDnis, called);
	}

	/** Taps the speak button and hands back what the speech service heard. */
	static void say(DialerActivity a, String words) {
		a.findViewById(R.id.btn_speak).performClick();
		ShadowActivity.IntentForResult rec = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.intent.getAction());
		// The recognizer's result is handed back as a single-entry EXTRA_RESULTS list holding
		// exactly the given words.
		shadowOf(a).receiveResult(rec.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
	}

	@Test
	public void callLogPickerFillsTheNumber() {
		phone();
		contact("Jane Roe", "3105550199");
		// Of the three log entries, "611" is left out of the picker, so the list is expected to
		// show two rows.
		for (String n : new String[] { "3105550199", "611", "13105550111" }) {
			ContentValues v = new ContentValues();
			v.put(CallLog.Calls.NUMBER, n);
			v.put(CallLog.Calls.DATE, System.currentTimeMillis());
			v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
			app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		}
		DialerActivity a = dialer();
		a.findViewById(R.id.calllog).performClick();
		ShadowActivity.IntentForResult log = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CallLogActivity.class.getName(), log.intent.getComponent().getClassName());
		CallLogActivity l = Robolectric.buildActivity(CallLogActivity.class, log.intent).setup().get();
		ListView list = l.getListView();
		waitFor(() -> list.getCount() == 2);
		// newest first; the short number is left out, a contact's number shows the name
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("3105550111"));
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Jane Roe"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(l.isFinishing());
		// The picker's result code and intent are passed back to the dialer by hand; the dialer
		// then fills in the number of the row clicked.
		shadowOf(a).receiveResult(log.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		assertEquals("3105550199", text(a, R.id.number));
	}
}

/*
 * Robolectric tests for call-forwarding activation and deactivation, and for the destination list
 * of a registered account. The activation and deactivation tests move through the main screen, the
 * settings categories and the Forwarding activity, then check the ACTION_CALL intent and the GSM
 * code it dials. signal() sets the phone's service state, which decides whether a code is dialled
 * or a sigerr dialog is shown. The destinations test edits the list through its dialogs and popup
 * menu and checks the result in the back-end stub's destination map for the account.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.settings.AccountPrefs;
import com.prisaza.voicemailplus.settings.Forwarding;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.ui.DestinationsActivity;

import java.util.Map;

public class ForwardingTest extends AppHarness {

	@Test
	public void forwardingReminderOpensActivationWhichDialsTheCodeAndEndsTheReminder() {
		registered("2125551234", "1234");
		// With "nfwd" set, the main screen shows the activatereq reminder in its top text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nfwd", true).commit();
		signal(ServiceState.STATE_IN_SERVICE);
		ActivityController<VoicemailPlus> main = Robolectric.buildActivity(VoicemailPlus.class, MainScreenTest.LAUNCH).setup();
		TextView top = (TextView) main.get().findViewById(R.id.toptext);
		assertEquals(app.getString(R.string.activatereq), top.getText().toString());
		top.performClick();
		ActivityController<Forwarding> fwd = Robolectric.buildActivity(Forwarding.class, nextStarted(main.get())).setup();
		// The main screen is paused and stopped, as it would be with Forwarding shown on top of
		// it.
		main.pause().stop();
		fwd.get().findViewById(R.id.activate).performClick();
		Intent call = nextStarted(fwd.get());
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The activation code is "**004*" + the forwarding number + "#"; that number is not the
		// phone's own 2125551234.
		assertEquals("**004*2125550100#", call.getData().getSchemeSpecificPart());
		// Pausing and resuming Forwarding stands for coming back from the call, and on return it
		// asks with askfwderr whether forwarding worked.
		fwd.pause().resume();
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.askfwderr), shadowOf(q).getMessage());
		// Answering yes ends the reminder, so after the main screen resumes its top text becomes
		// GONE.
		q.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fwd.pause().stop().destroy();
		main.restart().resume();
		waitFor(() -> View.GONE == top.getVisibility());
	}

	@Test
	public void deactivationFromTheSettingsDialsTheCancelCodeWhenThereIsASignal() {
		registered("2125551234", "1234");
		// callvm dials this carrier voicemail number, as checked at the end.
		shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceMailNumber("2125550186");
		VoicemailPlus main = Robolectric.buildActivity(VoicemailPlus.class, MainScreenTest.LAUNCH).setup().get();
		// Menu item 4 opens PrefCats.
		shadowOf(main).clickMenuItem(4);
		PrefCats cats = Robolectric.buildActivity(PrefCats.class, nextStarted(main)).setup().get();
		// Without a signal, deactivation shows sigerr and starts no call.
		signal(ServiceState.STATE_OUT_OF_SERVICE);
		BlockingTest.clickPref(cats, R.string.deactivate);
		assertEquals(app.getString(R.string.sigerr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(nextStarted(cats));
		signal(ServiceState.STATE_IN_SERVICE);
		BlockingTest.clickPref(cats, R.string.deactivate);
		Intent call = nextStarted(cats);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Deactivation dials "##004#", which holds no number.
		assertEquals("##004#", call.getData().getSchemeSpecificPart());
		// the carrier's own voicemail, as the phone knows it
		BlockingTest.clickPref(cats, R.string.callvm);
		assertEquals("2125550186", nextStarted(cats).getData().getSchemeSpecificPart());
	}

	@Test
	public void activationNeedsAPhoneAndOffersToTryWithoutASignal() {
		registered("2125551234", "1234");
		// With no phone type, activation shows nophone and starts no call.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Robolectric.buildActivity(VoicemailPlus.class, MainScreenTest.LAUNCH).setup();
		Forwarding fwd = Robolectric.buildActivity(Forwarding.class, new Intent(app, Forwarding.class)).setup().get();
		fwd.findViewById(R.id.activate).performClick();
		assertEquals(app.getString(R.string.nophone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(nextStarted(fwd));
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// The main screen is built again after the phone type changes to GSM, before activation is
		// tried once more.
		Robolectric.buildActivity(VoicemailPlus.class, MainScreenTest.LAUNCH).setup();
		signal(ServiceState.STATE_OUT_OF_SERVICE);
		fwd.findViewById(R.id.activate).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sigerr), shadowOf(d).getMessage());
		// The negative button on the sigerr dialog goes on without a signal, and the activation
		// code is dialled anyway.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> null != shadowOf(fwd).peekNextStartedActivity());
		assertEquals("**004*2125550100#", nextStarted(fwd).getData().getSchemeSpecificPart());
	}

	@Test
	public void destinationsAreListedAddedSwitchedEditedAndDeleted() {
		registered("2125551234", "1234");
		// The stub's live destination map is held here, so the checks below see each change the
		// back end makes.
		Map<String, Map<String, String>> dests = be.store.accounts.get("2125551234").dests;
		be.store.addDestination("2125551234", "Office", "2125550142");
		PrefCats cats = Robolectric.buildActivity(PrefCats.class, new Intent(app, PrefCats.class)).setup().get();
		AccountPrefs acct = Robolectric.buildActivity(AccountPrefs.class, nextStarted(BlockingTest.clickPref(cats, R.string.manageactsPrefs))).setup().get();
		DestinationsActivity d = Robolectric.buildActivity(DestinationsActivity.class, nextStarted(BlockingTest.clickPref(acct, R.string.managedests))).setup().get();
		ListView list = d.getListView();
		waitFor(() -> 1 == list.getCount() && 0 < list.getChildCount());
		String shown = texts(d.getWindow().getDecorView());
		// The single row shows name, number and "ON / ALWAYS", and the list reads "1 of 5".
		assertTrue(shown, shown.contains("Office\n2125550142\nON / ALWAYS") && shown.contains("1 of 5"));
		d.findViewById(R.id.addaccount).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog e = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) e.findViewById(R.id.destname)).setText("Cell");
		((EditText) e.findViewById(R.id.destnum)).setText("(212) 555-0177");
		e.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> 2 == dests.size() && 2 == list.getCount() && 1 < list.getChildCount());
		Map<String, String> cell = dests.get("2");
		// The new destination gets key "2" and status "A", and its number is stored as digits
		// only: "(212) 555-0177" becomes 2125550177.
		assertEquals("Cell 2125550177 A", cell.get("dest_name") + " " + cell.get("destination") + " " + cell.get("dest_status"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		BlockingTest.clickPopup(R.string.deactivatetxt);
		// Deactivating sets the status to "I", and the row then reads OFF.
		waitFor(() -> "I".equals(cell.get("dest_status")));
		waitFor(() -> 2 == list.getCount() && 1 < list.getChildCount() && texts(list).contains("OFF"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		BlockingTest.clickPopup(R.string.editvip);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != e && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog e2 = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) e2.findViewById(R.id.destname)).setText("Mobile, work");
		e2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Mobile, work".equals(cell.get("dest_name")));
		// Editing only the name keeps the wait times at 20 and 30.
		assertEquals("20 30", cell.get("dest_wait_time") + " " + cell.get("dest_wait_time_inbound"));
		waitFor(() -> 2 == list.getCount() && 1 < list.getChildCount() && texts(list).contains("Mobile, work"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Delete needs confirming in a second dialog; the row at index 0, Office, goes, and only
		// "Mobile, work" is left.
		BlockingTest.clickPopup(R.string.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> 1 == dests.size() && 1 == list.getCount());
		assertEquals("Mobile, work", dests.values().iterator().next().get("dest_name"));
	}

	/** The phone's signal, as the running service hears of it. */
	void signal(int state) {
		ServiceState ss = new ServiceState();
		ss.setState(state);
		// A MessageService is built and created, and the service state is set on the
		// TelephonyManager shadow got through that service.
		shadowOf(Robolectric.buildService(MessageService.class).create().get().getSystemService(TelephonyManager.class)).setServiceState(ss);
	}
}

package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.ui.DialMenu;

import stubs.BackEnd;

/** Outgoing calls as the service's interceptor sees them. */
public class DialMenuTest extends ServiceHarness {

	/** The number the phone goes on to call once the app's outgoing-call receiver has had its say (null: cancelled). */
	String outgoing(String number) {
		String[] out = { "pending" };
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent i) {
						out[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		waitFor(() -> !"pending".equals(out[0]));
		return out[0];
	}

	@Test
	public void outgoingCallsAreRoutedThroughTheService() {
		phone("2000");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("devicenumber", ME).commit();
		// interception off: a plain number passes; *#00 hands it to the menu all the same
		assertEquals("3105550199", outgoing("3105550199"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(outgoing("*#003105550199"));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(DialMenu.class.getName(), i.getComponent().getClassName());
		assertEquals("3105550199", i.getStringExtra("number"));
		assertEquals(1, i.getIntExtra("call", 0));

		// interception on with an account: the menu calls the service's access number, and that call passes
		prefs.edit().putString("dialset", "1").putString("dialact", ME).commit();
		assertNull(outgoing("3105550199"));
		Robolectric.buildActivity(DialMenu.class, shadowOf(app).getNextStartedActivity()).setup();
		ShadowTelecomManager tc = shadowOf(app.getSystemService(TelecomManager.class));
		BackEnd.Conv[] c = new BackEnd.Conv[1];
		waitFor(() -> (c[0] = be.store.conv(ME, "3105550199", false)) != null && tc.getLastOutgoingCall() != null);
		assertEquals("+1" + c[0].convDnis, tc.getLastOutgoingCall().address.getSchemeSpecificPart());
		assertEquals("+1" + c[0].convDnis, outgoing("+1" + c[0].convDnis));

		// *#11#account#number names the account; without both parts it is refused
		assertNull(outgoing("*#11#2125550000#3105550199"));
		assertEquals("2125550000", shadowOf(app).getNextStartedActivity().getStringExtra("act"));
		assertNull(outgoing("*#11#3105550199"));
		assertEquals("Bad dial string", ShadowToast.getTextOfLatestToast());
		// *#99 opens the menu without calling; its call-through button calls
		assertNull(outgoing("*#993105550188"));
		i = shadowOf(app).getNextStartedActivity();
		assertFalse(i.hasExtra("call"));
		DialMenu m = Robolectric.buildActivity(DialMenu.class, i).setup().get();
		assertTrue(texts(m.getWindow().getDecorView()).contains("Call: 3105550188"));
		m.findViewById(R.id.button1).performClick();
		waitFor(() -> be.store.conv(ME, "3105550188", false) != null && tc.getAllOutgoingCalls().size() == 2);
		// short numbers and service codes pass untouched
		assertEquals("611", outgoing("611"));
		assertEquals("**21", outgoing("**21"));
	}
}

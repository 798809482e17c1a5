package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.push.C2DMReceiver;
import com.prisaza.voicemailplus.ui.CTIActivity;

import stubs.BackEnd;

/** The live-call popup, opened by the push messages that announce a call. */
public class CtiTest extends ServiceHarness {
	ActivityController<CTIActivity> cti;

	/** Hands the call's pushes to the push receiver as the push service would, and opens the popup they start. */
	CTIActivity popup(BackEnd.Call c) {
		if (cti != null)
			cti.destroy();
		for (String p : c.pushes)
			new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", p)
					.putExtra("acct", String.valueOf(System.currentTimeMillis() / 1000)));
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(CTIActivity.class.getName(), i[0].getComponent().getClassName());
		cti = Robolectric.buildActivity(CTIActivity.class, i[0]).setup();
		waitFor(() -> c.commands.contains("CTI|0|CALLDELAY^30"));
		return cti.get();
	}

	@Test
	public void popupButtonsReachTheBackEnd() {
		phone("2000");
		BackEnd.Call c = be.store.addCall(ME, "3105550199", "JANE ROE");
		CTIActivity a = popup(c);
		assertTrue(texts(a.getWindow().getDecorView()).contains("JANE ROE"));
		a.findViewById(R.id.park).performClick();
		waitFor(() -> c.commands.contains("CTI|0|PARK"));
		a.findViewById(R.id.transfer).performClick();
		((TextView) a.findViewById(R.id.text)).setText("2125559876");
		a.findViewById(R.id.popdo).performClick();
		waitFor(() -> c.commands.contains("CTI|0|XFER^2125559876^P"));
		// the back end has let the call go: the next message gets NAK and the popup ends the call
		a.findViewById(R.id.expedite).performClick();
		waitFor(a::isFinishing);

		BackEnd.Call d = be.store.addCall(ME, "3105550111", "");
		popup(d).findViewById(R.id.decline).performClick();
		waitFor(() -> d.commands.contains("CTI|0|HANGUP"));
		BackEnd.Call e = be.store.addCall(ME, "3105550122", "");
		popup(e).findViewById(R.id.voicemail).performClick();
		waitFor(() -> e.commands.contains("CTI|0|VOICEMAIL"));
	}
}

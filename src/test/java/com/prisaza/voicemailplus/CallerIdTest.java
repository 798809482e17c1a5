/*
 * Robolectric tests that drive the telephony shadow's call state and watch three outputs: the
 * views the window manager holds as the caller overlay, the text spoken by the latest TextToSpeech
 * instance, and the missed-calls notification with id 6477.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Incoming calls as the service's phone-state listener sees them. */
public class CallerIdTest extends ServiceHarness {

	static String spoken() {
		TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Every utterance is joined with "|" so one contains check can find a name among them;
		// before any TextToSpeech instance exists the result is "".
		return t == null ? "" : String.join("|", shadowOf(t).getSpokenTextList());
	}

	String overlay() {
		StringBuilder sb = new StringBuilder();
		// The text of every view the window manager shadow holds is concatenated, so an empty
		// result means no overlay is showing.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
			sb.append(texts(v));
		return sb.toString();
	}

	@Test
	public void callerNameIsShownAndSpokenAndMissedCallsCounted() {
		// Without this overlay permission the caller overlay could not be added, and the first
		// waitFor would never end.
		ShadowSettings.setCanDrawOverlays(true);
		phone("2005", "cidov", "ttsen", "ttsnon", "ttscel", "ttswifi");
		// the account's caller-name option comes with the phone-home's settings check
		waitFor(() -> AppConfig.AccountList != null && !AppConfig.AccountList.isEmpty() && AppConfig.AccountList.get(0).cid);
		be.store.names.put("3105550199", "JANE ROE");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "3105550199");
		waitFor(() -> overlay().contains("JANE ROE") && spoken().contains("JANE ROE"));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		waitFor(() -> overlay().isEmpty());
		// four missed calls on a phone with no call-through account bring the missed-calls notice
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With n running 1 to 3 the body runs three times, and the ringing call above already
		// counts as one missed call: the notice is checked absent after one, two and three missed
		// calls, and only the fourth brings it.
		for (int n = 1; n < 4; n++) {
			assertNull(shadowOf(nm).getNotification(6477));
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "3105550111");
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		}
		waitFor(() -> shadowOf(nm).getNotification(6477) != null);
	}
}

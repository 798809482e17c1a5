/*
 * Tests the service's handling of new messages. It covers the poll at start, pushes delivered as
 * `c2dm` broadcasts, and the notifications and their actions. It also covers what the phone-home
 * reply brings: a password error, a newer version and a lock. Each test adds messages or actions
 * to `be.store`, starts or prods the service, and waits on the local store, the notification
 * manager or the screens. `MessagesHarness` leaves polling on and automatic download off, so tests
 * that need downloads turn `autodl` on themselves.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.DialerActivity;
import com.prisaza.voicemailplus.ui.LargePlayer;

import stubs.BackEnd;

/**
 * The service's jobs: new messages found by its poll and by push, their notifications and the
 * notification actions, and what the phone-home reply brings (an error, a new version, a lock).
 */
public class NewMessagesTest extends MessagesHarness {

	@Test
	public void pollAtStartDownloadsNotifiesAndTheInboxLists() {
		// With automatic download on, the poll fetches the audio and the transcription as well.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autodl", true).commit();
		BackEnd.Msg m = be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 3, "please call me back");
		start("CHECKINBOX");
		// Waits for the audio file, the transcription and an empty `be.store.cache` entry for the
		// mailbox.
		waitFor(() -> FileVMStore.checkAudioFile(m.id) && null != FileVMStore.getVTT(m.id) && be.store.cache.get(DNIS).isEmpty());
		Notification n = shown("JANE ROE");
		// The notification's text is the transcription.
		assertEquals("please call me back", String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));

		VoicemailPlus a = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		ListView list = a.getListView();
		waitFor(() -> list.getChildCount() > 0);
		String shown = texts(list);
		assertTrue(shown, shown.contains("JANE ROE") && shown.matches("(?s).*\\d:\\d\\d.*"));
	}

	@Test
	public void pushBringsAFaxItsPdfOpensAndAServerTestMessage() throws Exception {
		// the phone's own number is the mailbox's
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(DNIS);
		start("CHECKINBOX");
		firstCheckDone();
		// Turned on only after the first check has ended, so the download happens for the pushed
		// message.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autodl", true).commit();
		BackEnd.Msg f = be.store.addMessage(DNIS, "3105550177", "FAX CO", "F", 1, null);
		// A `NEWMSG` push goes through the app's receiver to the service, which fetches the new
		// message.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "NEWMSG"));
		// The fax is stored as its id plus `.pdf`.
		waitFor(() -> stored(f.id + ".pdf"));
		assertTrue(shown("FAX CO").extras.get(Notification.EXTRA_TEXT).toString().contains("Fax"));

		// opened from the inbox, a fax goes to a PDF viewer by way of the phone's shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoicemailPlus inbox = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		ListView list = inbox.getListView();
		waitFor(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Only `create()` is run: creating the player is enough for it to ask for the PDF viewer,
		// which is read off the application's shadow.
		Robolectric.buildActivity(LargePlayer.class, nextStarted(inbox)).create();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		// The copied file must exist and be non-empty.
		assertTrue(new File(view.getData().getPath()).length() > 0);

		// a message the service side puts in with a push
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("msg", "MSG:SMS\n20200608114342000000TESTMSG\nSUPPORT\n5555550100\n12\nY\nWelcome aboard"));
		assertEquals("Welcome aboard", String.valueOf(shown("SUPPORT").extras.get(Notification.EXTRA_TEXT)));
		// a voice instant message keeps its type in the store
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("msg", "MSG:VIM\n20200608114342000001TESTVIM\nSUPPORT\n5555550100\n3\nN\nHello"));
		// Reads every locally stored message until the one with this `DomainID` is there with
		// `MsgType` 7.
		waitFor(() -> {
			VoicemailList l = new VoicemailList();
			Voicemail.getVoicemails(null, -1, l);
			return IntStream.range(0, l.size()).anyMatch(k -> "20200608114342000001TESTVIM".equals(l.elementAt(k).DomainID) && 7 == l.elementAt(k).MsgType);
		});
	}

	@Test
	public void notificationActionsDeleteCallBackAndMarkRead() throws Exception {
		BackEnd.Msg a = be.store.addMessage(DNIS, "3105550111", "ANN ONE", "", 3, null);
		start("CHECKINBOX");
		// `press` waits for the notification and for the checks to end before tapping the action,
		// then hands the service the start the tap caused.
		press("ANN ONE", R.string.delete);
		waitFor(() -> a.deleted);
		// A deleted message's notification is removed.
		assertNull(find("ANN ONE"));

		BackEnd.Msg b = be.store.addMessage(DNIS, "3105550122", "BOB TWO", "", 3, null);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "NEWMSG"));
		// The call action must start `DialerActivity` with the caller in `ani`, and must leave the
		// message neither deleted nor read.
		press("BOB TWO", R.string.call);
		waitFor(() -> null != shadowOf(app).peekNextStartedActivity());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("3105550122", call.getStringExtra("ani"));
		assertFalse(b.deleted || b.read);

		// The summary shown at a start while "persist" is set offers mark read.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("persist", true).commit();
		start("CHECKINBOX");
		// That summary is titled with the `new_message` string, and its action is `mark_read`.
		press(app.getString(R.string.new_message), R.string.mark_read);
		waitFor(() -> b.read);
	}

	@Test
	public void eachMessageNotificationOpensItsOwnMessage() {
		// `multinotify` gives each message its own notification, so each can be tapped apart.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("multinotify", true).commit();
		BackEnd.Msg a = be.store.addMessage(DNIS, "3105550111", "ANN ONE", "", 3, null);
		BackEnd.Msg b = be.store.addMessage(DNIS, "3105550122", "BOB TWO", "", 3, null);
		start("CHECKINBOX");
		firstCheckDone();
		for (BackEnd.Msg m : new BackEnd.Msg[] { a, b }) {
			// Each content intent must open its own message, carried in `domainid`.
			tap(m.cnam, n -> n.contentIntent);
			assertEquals(m.id, shadowOf(app).getNextStartedActivity().getStringExtra("domainid"));
		}
	}

	@Test
	public void refreshWithAPasswordChangedElsewhereShowsTheError() {
		VoicemailPlus inbox = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		// Building the inbox asks for a service start; `runStartedService` delivers it.
		runStartedService();
		firstCheckDone();
		// The password now differs on the back end only, so the app's next check is refused.
		be.store.setPassword(be.store.accounts.get(DNIS), "9999");
		BackEnd.Msg m = be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 3, null);
		// Item 0 refreshes; the screen's top text must turn to `cant_check_msgs`.
		chooseMenuItem(inbox, 0);
		runStartedService();
		TextView top = (TextView) inbox.findViewById(R.id.toptext);
		waitFor(() -> app.getString(R.string.cant_check_msgs).equals(top.getText().toString()));
		// The new message's file must not be stored, since its name is built from the message id,
		// mailbox, caller and flag.
		assertFalse(stored(m.id + "_" + DNIS + "_3105550199__N.pf"));
	}

	@Test
	public void aNewerVersionOnTheBackEndIsOffered() {
		// The dialog shown after the service start must mention this version string.
		be.store.currentVersion = "9.0.0.0";
		Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup();
		runStartedService();
		waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
		String t = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertTrue(t, t.contains("9.0.0.0"));
	}

	@Test
	public void aLockSentWithThePhoneHomeReplyLocksTheInboxUntilLifted() {
		// Copied into a `LinkedHashMap` because the map from `Map.of` is immutable and the test
		// clears it later.
		be.store.actions.put(DNIS, new LinkedHashMap<>(Map.of("lock", "L1")));
		be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 3, null);
		start("CHECKINBOX");
		// The service must acknowledge the action key `L1` back to the back end.
		waitFor(() -> be.store.acks.stream().anyMatch(k -> "L1".equals(k.get("key"))));
		firstCheckDone();
		VoicemailPlus inbox = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		// A locked app shows the `applocked` dialog and an empty list, though a message was
		// stored.
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(app.getString(R.string.applocked)));
		assertEquals(0, inbox.getListView().getCount());

		// lifted on the service side; a push asks for the next phone-home
		be.store.actions.get(DNIS).clear();
		// A `PHONEHOME` push makes the service phone home again and get the now-empty action list.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "PHONEHOME"));
		// The lock counts as lifted once the stored `.aud` option reads empty.
		waitFor(() -> "".equals(FileVMStore.getStringOption(".aud")));
		// A new inbox screen lists the message again.
		ListView list = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get().getListView();
		waitFor(() -> texts(list).contains("JANE ROE"));
	}
}

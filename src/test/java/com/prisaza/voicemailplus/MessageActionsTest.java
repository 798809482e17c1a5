/*
 * Tests what the inbox and the player do to one message. The fixture puts a message on the back
 * end, runs the service's inbox check and opens the inbox in list style `3`. Tests reach the
 * player through `openPlayer`, tap pop-up rows with `menu` and `row`, and choose options-menu
 * items through `chooseMenuItem`. Changes the player queues reach the back end only after
 * `alarm()` sends them, so each menu step is followed by `alarm()` before the back end's flags are
 * checked. `inboxCtl` is kept so a test can pause, stop, restart or resume the inbox around the
 * screens it opens.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.multicontact.ContactsCompletionView;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.DialMenu;
import com.prisaza.voicemailplus.ui.ForwardActivity;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.LogActivity;
import com.prisaza.voicemailplus.ui.PF1SMSActivity;
import com.prisaza.voicemailplus.ui.WidgetMenu;

import stubs.BackEnd;

/** The inbox's and the player's jobs on one message. */
public class MessageActionsTest extends MessagesHarness {
	/**
	 * The message the fixture adds; tests read its back-end flags (`read`, `deleted`, `locked`).
	 */
	BackEnd.Msg m;
	/**
	 * Controller of the inbox, kept so tests can move it through its lifecycle.
	 */
	ActivityController<VoicemailPlus> inboxCtl;
	VoicemailPlus inbox;

	@Before
	public void aMessageInTheInbox() {
		// Every media source reports 60000 ms, the seek-bar maximum the player test waits for.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the list style whose rows carry call, SMS and options buttons
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("view", "3").commit();
		// Given a transcription text, which the player test expects to show.
		m = be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 3, "please call me back");
		start("CHECKINBOX");
		// The first check must end before the inbox is built, so the message is already stored.
		firstCheckDone();
		inboxCtl = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup();
		inbox = inboxCtl.get();
		// Rows appear asynchronously; tests tap row 0, so at least one must be laid out.
		waitFor(() -> inbox.getListView().getChildCount() > 0);
	}

	/** Taps the inbox row and opens the player the tap asks for. */
	LargePlayer openPlayer() {
		ListView list = inbox.getListView();
		// Taps row 0 with its adapter id, as a user tap does.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent i = nextStarted(inbox);
		assertEquals(LargePlayer.class.getName(), i.getComponent().getClassName());
		// The inbox is paused and stopped, as leaving it for the player would.
		inboxCtl.pause().stop();
		// The player is built from the exact intent the inbox sent.
		return Robolectric.buildActivity(LargePlayer.class, i).setup().get();
	}

	@Test
	public void playerPlaysMarksReadAndSwitchesSpeaker() throws Exception {
		LargePlayer p = openPlayer();
		// each download that ends lays the player out again
		waitFor(() -> FileVMStore.checkAudioFile(m.id) && null != FileVMStore.getVTT(m.id)
				&& "please call me back".equals(((TextView) p.findViewById(R.id.lvtt_text)).getText().toString())
				&& 60000 == ((SeekBar) p.findViewById(R.id.lseekbar)).getMax());
		// Play starts only after the audio, transcription and duration are all in place.
		p.findViewById(R.id.lbtn_play).performClick();
		// the clock runs on while it plays
		waitFor(() -> {
			// Advancing the main looper 100 ms per poll lets the player's progress updates run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return 0 < ((SeekBar) p.findViewById(R.id.lseekbar)).getProgress();
		});
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The initial speaker state is recorded, so the two toggles are checked relative to it
		// whatever the default.
		boolean speaker = am.isSpeakerphoneOn();
		p.findViewById(R.id.lbtn_output).performClick();
		assertEquals(!speaker, am.isSpeakerphoneOn());
		p.findViewById(R.id.lbtn_output).performClick();
		assertEquals(speaker, am.isSpeakerphoneOn());
		// The read mark reaches the back end only when the alarm sends the queued changes.
		alarm();
		assertTrue(m.read);
	}

	/** Opens the player's pop-up menu and taps the row whose text starts with item. */
	static void menu(LargePlayer p, String item) {
		p.findViewById(R.id.lpopup_actions).performClick();
		// The pop-up is looked up through the application's shadow as the latest one shown.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		TextView row = row(w.getContentView(), item);
		// On a miss, the assertion message lists every text in the pop-up.
		assertNotNull(texts(w.getContentView()), row);
		row.performClick();
		// Tapping a row must also close the pop-up.
		assertFalse(w.isShowing());
	}

	static TextView row(View v, String text) {
		// Depth-first search: this view matches if it is a `TextView` whose text starts with
		// `text`. Otherwise children are searched in order, and the first child subtree holding a
		// match supplies it. Returns null if none.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (null != row(((ViewGroup) v).getChildAt(i), text))
					return row(((ViewGroup) v).getChildAt(i), text);
		return null;
	}

	@Test
	public void playerMenuChangesTheMessageOnTheBackEndAndReplies() throws Exception {
		LargePlayer p = openPlayer();
		// Delete also marks the message read on the back end.
		menu(p, app.getString(R.string.delete));
		alarm();
		assertTrue(m.deleted && m.read);
		menu(p, app.getString(R.string.undelete));
		alarm();
		assertFalse(m.deleted);
		menu(p, app.getString(R.string.mark_unread));
		alarm();
		assertFalse(m.read);
		menu(p, app.getString(R.string.mark_read));
		alarm();
		assertTrue(m.read);
		menu(p, app.getString(R.string.lock));
		alarm();
		assertTrue(m.locked);
		// a locked message is not deleted: no delete item, and the delete button refuses
		p.findViewById(R.id.lpopup_actions).performClick();
		// With the message locked, the pop-up has no delete row.
		assertNull(row(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.delete)));
		// Dismissed by hand, since no row was tapped to close it.
		shadowOf(app).getLatestPopupWindow().dismiss();
		// `lbtn_next` on a locked message must end in the `nounlockdelete` toast; the toast is
		// awaited, as it may come later.
		p.findViewById(R.id.lbtn_next).performClick();
		waitFor(() -> app.getString(R.string.nounlockdelete).equals(ShadowToast.getTextOfLatestToast()));
		menu(p, app.getString(R.string.unlock));
		alarm();
		assertFalse(m.locked || m.deleted);

		menu(p, app.getString(R.string.call));
		Intent call = nextStarted(p);
		assertEquals(DialMenu.class.getName(), call.getComponent().getClassName());
		// `DialMenu` gets the caller's number in `number`.
		assertEquals("3105550199", call.getStringExtra("number"));
		menu(p, app.getString(R.string.smsto));
		assertEquals(PF1SMSActivity.class.getName(), nextStarted(p).getComponent().getClassName());
		menu(p, app.getString(R.string.add_contact));
		Intent add = nextStarted(p);
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("JANE ROE", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		menu(p, app.getString(R.string.share));
		// a voicemail with a transcription asks what to share
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The chooser starts only after the dialog button's click is handled, hence the wait.
		waitFor(() -> null != shadowOf(p).peekNextStartedActivity());
		Intent share = nextStarted(p);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		menu(p, app.getString(R.string.search));
		assertEquals(Intent.ACTION_WEB_SEARCH, nextStarted(p).getAction());
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the latest toast must not be the not-implemented text; the search item has
		// to do its job.
		assertNotEquals("Currently unimplmented, sorry!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forwardToAContactAndAnEmailAndABadNumber() throws Exception {
		// A second account whose number the contact below carries, so a forward to that contact
		// lands in its box.
		be.store.addAccount("2125557777", "77");
		ContentValues v = new ContentValues();
		v.putNull(RawContacts.ACCOUNT_NAME);
		// A raw contact with no account; its id ties the data rows below to it.
		long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, "Bob Two");
		app.getContentResolver().insert(Data.CONTENT_URI, v);
		// `v` is not cleared, so `RAW_CONTACT_ID` carries over and only the MIME type changes for
		// the phone row.
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, "(212) 555-7777");
		app.getContentResolver().insert(Data.CONTENT_URI, v);

		ForwardActivity f = forwardScreen();
		ContactsCompletionView to = (ContactsCompletionView) f.findViewById(R.id.forwardloc);
		type(to, "bob");
		// Typing `bob` must give exactly one suggestion, the contact, which `performCompletion`
		// then takes.
		waitFor(() -> 1 == to.getAdapter().getCount());
		to.performCompletion();
		type(to, "pat@example.com");
		// An e-mail address matches no contact; the completion still adds the typed address, as
		// the `to` field asserted later shows.
		waitFor(() -> 0 == to.getAdapter().getCount());
		to.performCompletion();
		// Item id 2 sends the forward; the `forward_ok` toast confirms it.
		chooseMenuItem(f, 2);
		waitFor(() -> app.getString(R.string.forward_ok).equals(ShadowToast.getTextOfLatestToast()));
		// One copy landed in the contact's mailbox, and one e-mail went to the typed address.
		assertEquals(1, be.store.messages("2125557777").size());
		assertEquals("pat@example.com", be.store.emails.get(0).get("to"));

		// `openPlayer` left the inbox stopped, so it is brought back before being tapped again.
		inboxCtl.restart().resume();
		ForwardActivity f2 = forwardScreen();
		ContactsCompletionView to2 = (ContactsCompletionView) f2.findViewById(R.id.forwardloc);
		// A number no account has must end in the `fwdnumberror` toast.
		type(to2, "2125550000");
		waitFor(() -> 0 == to2.getAdapter().getCount());
		to2.performCompletion();
		chooseMenuItem(f2, 2);
		waitFor(() -> app.getString(R.string.fwdnumberror).equals(ShadowToast.getTextOfLatestToast()));
		// More than two toasts were shown over the test.
		assertTrue(ShadowToast.shownToastCount() > 2);
	}

	/** Types at the end of the field, key by key, as a user does. */
	static void type(ContactsCompletionView v, String s) {
		// The cursor moves to the end first, so each key is inserted after the text already there.
		v.setSelection(v.length());
		for (char c : s.toCharArray()) {
			v.getText().insert(v.getSelectionEnd(), String.valueOf(c));
			// Idling after each key lets the field's filtering run per key, as it does while a
			// user types.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The player's forward item opens the forward screen for the message. */
	ForwardActivity forwardScreen() {
		LargePlayer p = openPlayer();
		menu(p, app.getString(R.string.forward));
		ForwardActivity f = Robolectric.buildActivity(ForwardActivity.class, nextStarted(p)).setup().get();
		// the screen's contacts load on its "adapter" thread
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "adapter".equals(t.getName())));
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}

	/** The inbox row showing text. */
	View inboxRow(String text) {
		ListView list = inbox.getListView();
		// the next frame lays the list out again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// Searches only the laid-out rows; a message scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	/** The message as the local store has it, or null. */
	Voicemail local(String id) {
		VoicemailList l = new VoicemailList();
		// Fills `l` from the local store; `contains2` gives the index of `id`, or -1, which this
		// method turns into null.
		Voicemail.getVoicemails(inbox, -1, l);
		int i = l.contains2(id);
		return -1 == i ? null : l.elementAt(i);
	}

	@Test
	public void inboxRowMenuDeletesThenMarkAllReadAndEmptyTrash() throws Exception {
		BackEnd.Msg b = be.store.addMessage(DNIS, "3105550122", "BOB TWO", "", 3, null);
		// Item 0 asks for a service start, which `runStartedService` delivers; the second
		// message's notification shows that the check found it.
		chooseMenuItem(inbox, 0);
		runStartedService();
		shown("BOB TWO");
		waitFor(() -> null != inboxRow("BOB TWO"));

		// The row's `popupvip` button must start `WidgetMenu`.
		inboxRow("BOB TWO").findViewById(R.id.popupvip).performClick();
		Intent pop = nextStarted(inbox);
		assertEquals(WidgetMenu.class.getName(), pop.getComponent().getClassName());
		// The inbox is paused while the menu screen is in front, and resumed after it is
		// destroyed.
		inboxCtl.pause();
		ActivityController<WidgetMenu> wm = Robolectric.buildActivity(WidgetMenu.class, pop).setup();
		wm.get().findViewById(R.id.popupdelete).performClick();
		wm.pause().stop().destroy();
		inboxCtl.resume();
		// Delete must reach both the back end and the local copy.
		waitFor(() -> b.deleted && 0 != local(b.id).IsDeleted);

		// Item 2 marks the remaining messages read locally: the fixture's message turns not-new,
		// and the deleted one stays new.
		chooseMenuItem(inbox, 2);
		// the messages not deleted
		assertTrue(0 == local(m.id).IsNew && 0 != local(b.id).IsNew);
		// The back end learns of the read mark only after the alarm.
		alarm();
		assertTrue(m.read && !b.read);

		// a new install shows deleted messages until emptied
		assertNotNull(inboxRow("BOB TWO"));
		// Item 3 empties the trash: the deleted message leaves the back end, the list and the
		// local store; the other stays.
		chooseMenuItem(inbox, 3);
		waitFor(() -> null == be.store.message(DNIS, b.id) && null == inboxRow("BOB TWO") && null != inboxRow("JANE ROE"));
		assertNull(local(b.id));
		assertNotNull(be.store.message(DNIS, m.id));
		// With nothing deleted left, a second empty-trash shows the `nodelete` toast.
		chooseMenuItem(inbox, 3);
		assertEquals(app.getString(R.string.nodelete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityLogListsTheCallDetail() {
		// Item 8 opens `LogActivity`; its list fills asynchronously, so the caller's name is
		// awaited.
		chooseMenuItem(inbox, 8);
		Intent i = nextStarted(inbox);
		assertEquals(LogActivity.class.getName(), i.getComponent().getClassName());
		LogActivity log = Robolectric.buildActivity(LogActivity.class, i).setup().get();
		waitFor(() -> texts(log.getListView()).contains("JANE ROE"));
	}
}

package com.prisaza.voicemailplus.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.voicemailplus.AppHarness;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.push.C2DMReceiver;
import com.prisaza.voicemailplus.ui.AccountNew;
import com.prisaza.voicemailplus.ui.AccountsActivity;
import com.prisaza.voicemailplus.ui.CTIActivity;
import com.prisaza.voicemailplus.ui.DialerActivity;

import stubs.BackEnd;

/** The ACT add-on (jobs J1-J5) for an account the back end marks as ACT. */
public class ActJobsTest extends AppHarness {
	/**
	 * Account number and password used for every sign-in and checked by the back end.
	 */
	static final String DNIS = "2125551234", PW = "1234";

	/** The running service, then sign-in as a user does it: Accounts → Add → number and password, checked by the back end. */
	void signIn(String acttype) {
		// The account exists on the back end before sign-in and carries the ACT type the screens
		// read; "" gives an account without ACT.
		be.store.addAccount(DNIS, PW).acttype = acttype;
		FileVMStore.setOption(".Register", true);
		Robolectric.buildService(MessageService.class).create();
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, new Intent(app, AccountsActivity.class)).setup().get();
		// Opening the accounts screen starts the add screen at once; that intent is taken and
		// built here.
		Intent add = nextStarted(accounts);
		AccountNew an = Robolectric.buildActivity(AccountNew.class, add).setup().get();
		((EditText) an.findViewById(R.id.accountnewnum)).setText(DNIS);
		((EditText) an.findViewById(R.id.actnewpassword)).setText(PW);
		an.findViewById(R.id.done).performClick();
		// Done finishes the add screen only after the back end has answered the number and
		// password check, so this wait covers that request.
		waitFor(an::isFinishing);
		// The add screen's result is handed back to the accounts screen, so it handles the result
		// as it would after a real return.
		shadowOf(accounts).receiveResult(add, Activity.RESULT_OK, shadowOf(an).getResultIntent());
	}

	/** The contact list as the dialer's ACT button opens it, once its rows are on screen. */
	ActContactsActivity contacts(int rows) {
		DialerActivity d = Robolectric.buildActivity(DialerActivity.class, new Intent(app, DialerActivity.class)).setup().get();
		// The ACT button must be visible for an ACT account; otherAccountsHaveNoActScreens checks
		// the opposite.
		assertEquals(View.VISIBLE, d.findViewById(R.id.act).getVisibility());
		d.findViewById(R.id.act).performClick();
		ActContactsActivity a = Robolectric.buildActivity(ActContactsActivity.class, nextStarted(d)).setup().get();
		ListView list = a.getListView();
		// Waits for the adapter count, the laid-out rows and the progress dialog's removal, so
		// later row taps find a child view at each position.
		waitFor(() -> list.getCount() == rows && list.getChildCount() == rows && a.ProgDialog == null);
		return a;
	}

	/** Taps row r of a list, then item i of the menu it opens; returns the screen started. */
	static Intent rowMenu(Activity a, ListView list, int r, int i) {
		// getChildAt needs the rows laid out, which contacts waits for; the return is null when
		// the chosen item starts no screen.
		list.performItemClick(list.getChildAt(r), r, list.getItemIdAtPosition(r));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		return nextStarted(a);
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String toast() {
		// Idles the main looper so a toast posted there has shown before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void contactListShowsAndDeletes() {
		signIn("ACT");
		be.store.addActContact(DNIS, "Ann", "Lee", "Acme", "3105550101", "ann@acme.example");
		Map<String, Object> bob = be.store.addActContact(DNIS, "Bob", "Ray", "Zeta", "3105550102", "");
		ActContactsActivity a = contacts(2);
		ListView list = a.getListView();
		String shown = texts(list);
		// Each row shows first and last name, then the company, with Ann's row before Bob's.
		assertTrue(shown, shown.matches("(?s)Ann Lee\nAcme\n.*Bob Ray\nZeta\n.*"));
		// Item 7 deletes Bob after the confirm; the list drops to one row and the back end loses
		// his id.
		rowMenu(a, list, 1, 7);
		ok();
		waitFor(() -> list.getCount() == 1);
		assertFalse(be.store.actContacts.get(DNIS).containsKey(bob.get("id")));
	}

	@Test
	public void addAndEditAContact() {
		signIn("ACT");
		ActContactsActivity a = contacts(0);
		// Menu item 0 of the contact list opens an empty ActAddEdit.
		shadowOf(a).clickMenuItem(0);
		ActAddEdit add = Robolectric.buildActivity(ActAddEdit.class, nextStarted(a)).setup().get();
		((EditText) add.findViewById(R.id.first)).setText("Ann");
		((EditText) add.findViewById(R.id.last)).setText("Lee");
		((EditText) add.findViewById(R.id.businessnum)).setText("3105550101");
		((EditText) add.findViewById(R.id.city)).setText("Albany");
		add.findViewById(R.id.addedit).performClick();
		// The add screen closes on the tap, before the back end is awaited; the saved record uses
		// the back end's field names.
		assertTrue(add.isFinishing());
		waitFor(() -> be.store.actContacts.get(DNIS).size() == 1);
		Map<String, Object> ann = be.store.actContacts.get(DNIS).values().iterator().next();
		assertEquals("Lee", ann.get("lastName"));
		assertEquals("3105550101", ann.get("businessPhone"));

		a = contacts(1);
		// Row menu item 2 opens the same screen for editing; it first loads the contact, so the
		// test waits for the city to appear and the progress dialog to go before typing.
		ActAddEdit edit = Robolectric.buildActivity(ActAddEdit.class, rowMenu(a, a.getListView(), 0, 2)).setup().get();
		EditText city = edit.findViewById(R.id.city);
		waitFor(() -> "Albany".equals(city.getText().toString()) && edit.ProgDialog == null);
		assertEquals("Ann", ((TextView) edit.findViewById(R.id.first)).getText().toString());
		((EditText) edit.findViewById(R.id.company)).setText("Acme");
		edit.findViewById(R.id.addedit).performClick();
		// The saved contact must keep its last name alongside the new company.
		waitFor(() -> be.store.actContacts.get(DNIS).values().stream().anyMatch(c -> "Acme".equals(c.get("company")) && "Lee".equals(c.get("lastName"))));
	}

	@Test
	public void notesAndCallHistory() {
		signIn("ACT");
		String id = (String) be.store.addActContact(DNIS, "Ann", "Lee", "Acme", "3105550101", "").get("id");
		be.store.addActHistory(id, "Asked about the invoice");
		// The first note is RTF with control words, which the list must reduce to its plain text.
		be.store.addActNote(id, "{\\rtf1\\ansi{\\fonttbl{\\f0\\fnil Arial;}}\r\n\\pard\\plain\\f0\\fs20 Call back on Monday\r\n\\par}");
		be.store.addActNote(id, "Sent the quote");
		ActContactsActivity a = contacts(1);
		// Item 3 lists the call history and item 4 the notes, each in ActListActivity.
		ActListActivity history = Robolectric.buildActivity(ActListActivity.class, rowMenu(a, a.getListView(), 0, 3)).setup().get();
		waitFor(() -> history.getListView().getChildCount() == 1);
		assertTrue(texts(history.getListView()).contains("Asked about the invoice"));

		ActListActivity notes = Robolectric.buildActivity(ActListActivity.class, rowMenu(a, a.getListView(), 0, 4)).setup().get();
		ListView list = notes.getListView();
		waitFor(() -> list.getChildCount() == 2 && notes.ProgDialog == null);
		String shown = texts(list);
		// No backslash may reach the screen, which shows the RTF markup was stripped.
		assertTrue(shown, shown.contains("Call back on Monday") && !shown.contains("\\") && shown.contains("Sent the quote"));
		// In the notes list, item 1 of a row's menu deletes that note after the confirm, leaving
		// one note on the back end.
		rowMenu(notes, list, 1, 1);
		ok();
		waitFor(() -> list.getCount() == 1);
		assertEquals(1, be.store.actNotes.get(id).size());
	}

	@Test
	public void addANote() {
		signIn("ACT");
		String id = (String) be.store.addActContact(DNIS, "Ann", "Lee", "Acme", "3105550101", "").get("id");
		ActContactsActivity a = contacts(1);
		ActNoteActivity n = Robolectric.buildActivity(ActNoteActivity.class, rowMenu(a, a.getListView(), 0, 5)).setup().get();
		// The header shows first and last name with the company in parentheses.
		assertEquals("Ann Lee ( Acme )", ((TextView) n.findViewById(R.id.info)).getText().toString());
		((EditText) n.findViewById(R.id.note)).setText("Wants a demo\nnext week");
		n.findViewById(R.id.addedit).performClick();
		waitFor(() -> be.store.actNotes.containsKey(id));
		String text = (String) be.store.actNotes.get(id).get(0).get("noteText");
		// The note is stored as RTF: the typed newline becomes the literal characters \r\n
		// followed by \par, and the next line is kept.
		assertTrue(text, text.startsWith("{\\rtf1") && text.contains("Wants a demo\\r\\n\\par") && text.contains("next week"));
	}

	@Test
	public void liveCallShowsTheActContact() {
		signIn("ACT");
		String id = (String) be.store.addActContact(DNIS, "Ann", "Lee", "", "3105550101", "").get("id");
		be.store.addActNote(id, "Prefers mornings");
		// The call's caller name differs from the contact's name, and the back end prepares two
		// pushes for the call.
		BackEnd.Call call = be.store.addCall(DNIS, "3105550101", "LEE ANN");
		assertEquals(2, call.pushes.size());
		// The first push opens CTIActivity; after the second, the head button shows and the pop-up
		// gives the ACT contact's name rather than the call's.
		push(call.pushes.get(0));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		CTIActivity cti = Robolectric.buildActivity(CTIActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		push(call.pushes.get(1));
		View head = cti.findViewById(R.id.headbutton);
		waitFor(() -> head.getVisibility() == View.VISIBLE);
		assertEquals("Ann Lee", ((TextView) cti.findViewById(R.id.popupinfo)).getText().toString());
		// The head button opens the notes of the matched contact.
		head.performClick();
		ActListActivity notes = Robolectric.buildActivity(ActListActivity.class, nextStarted(cti)).setup().get();
		waitFor(() -> notes.getListView().getChildCount() == 1);
		assertTrue(texts(notes.getListView()).contains("Prefers mornings"));
	}

	void push(String msg) {
		// Feeds the push straight to the receiver, with its RECEIVE action and the payload in
		// "msg".
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
	}

	@Test
	public void emptyFieldsShowTheirErrors() {
		signIn("ACT");
		String id = (String) be.store.addActContact(DNIS, "Bob", "Ray", "", "", "").get("id");
		ActContactsActivity a = contacts(1);
		// With no e-mail address, item 1 starts nothing and shows invalid_email; item 0 likewise
		// needs a phone number.
		assertNull(rowMenu(a, a.getListView(), 0, 1));
		assertEquals(app.getString(R.string.invalid_email), toast());
		assertNull(rowMenu(a, a.getListView(), 0, 0));
		assertEquals(app.getString(R.string.invalid_phone), toast());
		ActNoteActivity n = Robolectric.buildActivity(ActNoteActivity.class, rowMenu(a, a.getListView(), 0, 5)).setup().get();
		// A blank note shows the blank toast and stores nothing.
		n.findViewById(R.id.addedit).performClick();
		assertEquals(app.getString(R.string.blank), toast());
		assertFalse(be.store.actNotes.containsKey(id));
	}

	@Test
	public void otherAccountsHaveNoActScreens() {
		signIn("");
		DialerActivity d = Robolectric.buildActivity(DialerActivity.class, new Intent(app, DialerActivity.class)).setup().get();
		// Without ACT the dialer hides the button, and a contact list opened directly finishes at
		// once with the configuration toast.
		assertNotEquals(View.VISIBLE, d.findViewById(R.id.act).getVisibility());
		ActContactsActivity none = Robolectric.buildActivity(ActContactsActivity.class, new Intent(app, ActContactsActivity.class)).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(app.getString(R.string.no_account_config_check), toast());
	}
}

/*
 * Checks the launcher screen in two states. Unregistered, it forwards to `RegisterActivity` and
 * asks for a service start. Registered, with one message saved in the local store, it lists that
 * message and opens `LargePlayer` on a tap.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.RegisterActivity;

import stubs.BackEnd;

public class MainScreenTest extends AppHarness {
	/**
	 * Main/launcher intent the system uses to open the app; `MessagesHarness` reuses it.
	 */
	static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void firstRunGoesToRegistration() {
		VoicemailPlus a = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		// `nextStarted` takes the activity the inbox asked to start right after setup.
		Intent next = nextStarted(a);
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// Besides the redirect, the screen must also have asked for a service start.
		assertNotNull(Shadows.shadowOf(app).getNextStartedService());
	}

	@Test
	public void inboxListsStoredMessagesAndOpensThePlayer() {
		registered("2125551234", "1234");
		// The message is added to the stub back end; the local `Voicemail` is built from the back
		// end's notice for it with its first five characters dropped.
		BackEnd.Msg m = be.store.addMessage("2125551234", "3105550199", "JANE ROE", "", 12, null);
		Voicemail vm = new Voicemail(null, be.store.notice(m).substring(5), null);
		// Saving it locally lets the inbox list it without a check against the back end.
		FileVMStore.save(vm);
		VoicemailPlus a = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		ListView list = a.getListView();
		// Both the adapter count and the laid-out rows are awaited, since the list fills
		// asynchronously.
		waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
		String shown = texts(list);
		// Either the caller's name or the formatted number satisfies the check.
		assertTrue(shown, shown.contains("JANE ROE") || shown.contains("(310) 555-0199"));
		// `(?s)` lets `.` cross line breaks, so a duration such as `1:05` anywhere in the rows'
		// text matches.
		assertTrue(shown, shown.matches("(?s).*\\d:\\d\\d.*"));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent next = nextStarted(a);
		assertEquals(LargePlayer.class.getName(), next.getComponent().getClassName());
		// The player intent's `id` extra must carry the saved message's `DomainID`.
		assertEquals(vm.DomainID, next.getStringExtra("id"));
	}
}

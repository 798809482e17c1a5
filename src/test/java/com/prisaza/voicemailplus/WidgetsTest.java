package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import com.prisaza.listwidget.WidgetProvider;
import com.prisaza.listwidget.WidgetService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VVMAppWidget;
import com.prisaza.voicemailplus.and.VVMAppWidget_Select;
import com.prisaza.voicemailplus.and.VVMAppWidget_big;
import com.prisaza.voicemailplus.and.VVMAppWidget_big_NewPlay;
import com.prisaza.voicemailplus.and.VVMVIMWidget;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.VimActivity;
import com.prisaza.voicemailplus.ui.WidgetMenu;

import stubs.BackEnd;

/** The home-screen widgets after messages arrive, their buttons, and the message pop-up (WidgetMenu). */
public class WidgetsTest extends MessagesHarness {
	/**
	 * Null until place runs; shows and tap read it.
	 */
	ShadowAppWidgetManager widgets;

	/** Puts a widget of this kind on the home screen. */
	int place(Class<? extends AppWidgetProvider> kind, int layout) {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		return widgets.createWidget(kind, layout);
	}

	/**
	 * Visible texts of the views the widget shows at present.
	 */
	String shows(int id) {
		return texts(widgets.getViewFor(id));
	}

	/** Taps a view of a widget; what it sends the app's receiver goes on to the service. */
	Intent tap(int id, int view) {
		// The main looper is idled so the click's broadcast is handled before the started activity
		// is read; the result is null when the tap started none.
		widgets.getViewFor(id).findViewById(view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	String started(Intent i) {
		// A null intent gives null, so the assert compares it with the expected class name instead
		// of throwing.
		return null == i ? null : i.getComponent().getClassName();
	}

	@Test
	public void countCallerAndVimWidgetsFollowANewMessage() {
		int small = place(VVMAppWidget.class, R.layout.widget_layout);
		int big = place(VVMAppWidget_big.class, R.layout.widget_layout_big);
		int play = place(VVMAppWidget_big_NewPlay.class, R.layout.widget_layout_big_newplay);
		int vim = place(VVMVIMWidget.class, R.layout.widget_vim);
		// One new message from JANE ROE; after the inbox check the new-play widget is awaited
		// first, and the others are read after it.
		BackEnd.Msg m = be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 3, null);
		start("CHECKINBOX");
		waitFor(() -> shows(play).contains("JANE ROE"));
		// The small widget's texts must be exactly two lines, "1" then "0".
		assertEquals("1\n0\n", shows(small));
		assertTrue(shows(big), shows(big).startsWith("1 ") && shows(big).contains("JANE ROE"));

		// The new-play button opens LargePlayer on the new message's back-end id, the small widget
		// opens the inbox, and the VIM widget opens VimActivity for the account's number.
		Intent i = tap(play, R.id.widget_big_newplay);
		assertEquals(LargePlayer.class.getName(), started(i));
		assertEquals(m.id, i.getStringExtra("id"));
		assertEquals(VoicemailPlus.class.getName(), started(tap(small, R.id.widget)));
		i = tap(vim, R.id.widget_vim);
		assertEquals(VimActivity.class.getName(), started(i));
		assertEquals(DNIS, i.getStringExtra("DNIS"));
	}

	@Test
	public void selectWidgetStepsAndDeletesListWidgetOpensAndEmptiesTrash() throws Exception {
		int sel = place(VVMAppWidget_Select.class, R.layout.widget_layout_select);
		int list = place(WidgetProvider.class, R.layout.widget_messageslist);
		BackEnd.Msg a = be.store.addMessage(DNIS, "3105550111", "ANN ONE", "", 3, null);
		BackEnd.Msg b = be.store.addMessage(DNIS, "3105550122", "BOB TWO", "", 3, null);
		start("CHECKINBOX");
		firstCheckDone();
		waitFor(() -> shows(list).contains("(2)"));
		String first = shows(sel);
		// Exactly one of the two callers is shown, whichever it is.
		assertTrue(first, first.contains("ANN ONE") != first.contains("BOB TWO"));
		tap(sel, R.id.widget_right);
		runStartedService();
		// The right arrow goes through the service and must change the message shown; the one now
		// shown is the one the multi button deletes.
		waitFor(() -> !shows(sel).equals(first));
		BackEnd.Msg shown = shows(sel).contains("ANN ONE") ? a : b;
		tap(sel, R.id.widget_multi);
		runStartedService();
		// The back end is expected to mark the message deleted only once alarm() has run.
		alarm();
		assertTrue(shown.deleted);
		// The list widget then shows its deleted-count text followed by 1.
		waitFor(() -> shows(list).contains(app.getString(R.string.widg_del) + " 1"));

		// the launcher shows the list widget's rows from WidgetService; a tap on one opens it
		ListView rows = (ListView) widgets.getViewFor(list).findViewById(R.id.messages);
		// The factory is driven as the launcher would drive it: onCreate, then onDataSetChanged to
		// load rows, then one view per position through this adapter.
		RemoteViewsFactory f = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());
		f.onCreate();
		f.onDataSetChanged();
		rows.setAdapter(new BaseAdapter() {
			public int getCount() { return f.getCount(); }
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View c, ViewGroup parent) {
				RemoteViews r = f.getViewAt(p);
				try { // as the launcher marks collection rows
					// The method is looked up by reflection, and any failure is rethrown so the
					// test stops rather than showing rows without the flag.
					RemoteViews.class.getMethod("addFlags", int.class).invoke(r, 2);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return r.apply(app, parent);
			}
		});
		// An exact measure and layout give the ListView a size, so it creates child rows and
		// getChildCount can be checked.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		assertEquals(2, rows.getChildCount());
		// A tap on the first row goes through the service and must open LargePlayer.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		waitFor(() -> null != shadowOf(app).peekNextStartedActivity());
		assertEquals(LargePlayer.class.getName(), started(shadowOf(app).getNextStartedActivity()));

		// empty trash: the first tap only explains, a second one at once empties
		tap(list, R.id.delete);
		runStartedService();
		waitFor(() -> app.getString(R.string.listemptyhint).equals(ShadowToast.getTextOfLatestToast()));
		tap(list, R.id.delete);
		runStartedService();
		// After the second tap, the shown message is gone from the back end and the list counts
		// one.
		waitFor(() -> null == be.store.message(DNIS, shown.id) && shows(list).contains("(1)"));
	}

	@Test
	public void messagePopUpFromTheNotificationLocks() throws Exception {
		// "notifyaction" 1: a tap on a message notification pops the message menu up
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notifyaction", "1").commit();
		BackEnd.Msg m = be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 3, null);
		start("CHECKINBOX");
		firstCheckDone();
		// Taps JANE ROE's notification content intent; the service it starts must then open
		// WidgetMenu.
		tap("JANE ROE", n -> n.contentIntent);
		runStartedService();
		waitFor(() -> null != shadowOf(app).peekNextStartedActivity());
		Intent pop = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetMenu.class.getName(), started(pop));
		ActivityController<WidgetMenu> wm = Robolectric.buildActivity(WidgetMenu.class, pop).setup();
		// The pop-up's window must name the caller.
		assertTrue(texts(wm.get().getWindow().getDecorView()).contains("JANE ROE"));
		// a voice message back signs in with the account's password
		wm.get().findViewById(R.id.popupvim).performClick();
		assertEquals("1234", nextStarted(wm.get()).getStringExtra("pw"));
		// Tapping lock and then closing the pop-up must leave the message locked on the back end.
		wm.get().findViewById(R.id.popuplock).performClick();
		wm.pause().stop().destroy();
		waitFor(() -> m.locked);
	}
}

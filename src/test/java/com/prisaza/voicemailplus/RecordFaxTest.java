/*
 * Drives greeting recording, voice messages, the fax form and cover page, printing to the fax
 * printer, and opening fax and video messages. Each screen is a real activity that Robolectric
 * builds from the intent the previous screen started, and results between screens are handed over
 * by hand. Audio runs through Robolectric's AudioRecord and AudioTrack shadows. microphone() feeds
 * a fixed sample and counts it in heard. Every played byte collects in played, so recordings and
 * playback can be checked byte by byte. quiet() clears both shadows after each test.
 */
package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.AccountPrefs;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.ui.CoverPage;
import com.prisaza.voicemailplus.ui.DialerActivity;
import com.prisaza.voicemailplus.ui.FaxActivity;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.LogActivity;
import com.prisaza.voicemailplus.ui.ManageAudio;
import com.prisaza.voicemailplus.ui.RecentsActivity;
import com.prisaza.voicemailplus.ui.Video;
import com.prisaza.voicemailplus.ui.VimActivity;

import stubs.BackEnd;

/** Greetings, voice messages, fax and print, and opening a fax or a video message. */
public class RecordFaxTest extends AppHarness {
	static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	static final String DNIS = "2125551234";
	/** Samples the microphone stand-in has handed out. */
	volatile int heard;
	/**
	 * Access is synchronized because the audio listener may write from a thread other than the
	 * test's.
	 */
	final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/** The microphone: a steady 0x1234 sample, a tenth of a second per read. */
	void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				// Hands back at most 800 samples per read with a 100 ms sleep, so 4000 samples
				// take five reads and about half a second.
				int n = Math.min(size, 800);
				Arrays.fill(data, off, off + n, (short) 0x1234);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				heard += n;
				return n;
			}
		});
		ShadowAudioTrack.addAudioDataListener((AudioTrack t, byte[] b, AudioFormat f) -> {
			synchronized (played) {
				played.write(b, 0, b.length);
			}
		});
	}

	@After
	public void quiet() {
		// The source and data listeners are held statically by the shadows, so they are cleared
		// after each test to keep one test's microphone out of the next.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
	}

	/** Records until the recording holds n samples or more, then stops and waits for the file. */
	void record(View button, File f, int n) {
		button.performClick();
		waitFor(() -> heard >= n);
		button.performClick();
		// Each 16-bit sample is two bytes, so the file is complete at 2 × heard bytes. For
		// example, 4000 samples make an 8000-byte file.
		waitFor(() -> f.length() == 2L * heard);
	}

	/** Whether the bytes are the microphone's samples, little-endian. */
	static boolean samples(byte[] b) {
		// Reads the bytes in pairs: 0x1234 stored little-endian is 0x34 then 0x12. An empty array
		// returns false, so an empty file never passes.
		for (int i = 0; i < b.length; i += 2)
			if (0x34 != b[i] || 0x12 != b[i + 1])
				return false;
		return b.length > 0;
	}

	/**
	 * Looks the title up in the root adapter, which lists the whole screen by position. It then
	 * clicks that position as a tap on the list would, and fails the test if no item has the
	 * title.
	 */
	static void clickPreference(PreferenceActivity a, String title) {
		PreferenceScreen root = a.getPreferenceScreen();
		ListView list = a.getListView();
		for (int i = 0; i < root.getRootAdapter().getCount(); i++)
			if (title.equals(String.valueOf(((Preference) root.getRootAdapter().getItem(i)).getTitle()))) {
				root.onItemClick(list, null, i, 0);
				return;
			}
		fail("no " + title);
	}

	/** The inbox, then settings' account screen, then its greetings item. */
	ManageAudio openGreetings() {
		Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup();
		PreferenceActivity prefs = Robolectric.buildActivity(AccountPrefs.class, PrefCats.oneaccount(app)).setup().get();
		clickPreference(prefs, app.getString(R.string.managegreet));
		// The click only records a started activity; ManageAudio is built from the intent that
		// nextStarted returns.
		return Robolectric.buildActivity(ManageAudio.class, nextStarted(prefs)).setup().get();
	}

	@Test
	public void recordPlayAndDeleteAGreeting() throws Exception {
		registered(DNIS, "1234");
		// The back end starts with a VM greeting so that the delete below has one to remove.
		be.store.accounts.get(DNIS).greetings.add("VM");
		microphone();
		ManageAudio ma = openGreetings();

		// The recording lands in the app's data directory under the account number, as raw
		// samples.
		File greeting = new File(FileVMStore.DATAFILE_DIR, "greet3_" + DNIS + ".pcm");
		record(ma.findViewById(R.id.greetrecord), greeting, 4000);
		assertTrue(samples(Files.readAllBytes(greeting.toPath())));

		ma.findViewById(R.id.greetplay).performClick();
		// Playback is over once the listener has received as many bytes as the file holds.
		waitFor(() -> played.size() == greeting.length());
		assertTrue(samples(played.toByteArray()));

		ma.findViewById(R.id.greetdelete).performClick();
		waitFor(() -> !be.store.accounts.get(DNIS).greetings.contains("VM"));
		waitFor(() -> app.getString(R.string.del_greet_done).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(greeting.exists());
	}

	@Test
	public void greetingDeleteWithAChangedPasswordShowsIt() {
		registered(DNIS, "1234");
		BackEnd.Account a = be.store.accounts.get(DNIS);
		a.greetings.add("INBOUND");
		ManageAudio ma = openGreetings();
		// The password changes on the back end after the screen has loaded, so the delete goes out
		// with the old one and is refused. The toast is trimmed before comparing, and the greeting
		// stays.
		a.pw = "9999";
		((RadioButton) ma.findViewById(R.id.greetinbound)).setChecked(true);
		ma.findViewById(R.id.greetdelete).performClick();
		waitFor(() -> app.getString(R.string.sync_bad_pw).equals(String.valueOf(ShadowToast.getTextOfLatestToast()).trim()));
		assertTrue(a.greetings.contains("INBOUND"));
	}

	/** The popup menu's row that starts with text. */
	static void popupItem(String text) {
		// The latest popup's content view holds one ViewGroup whose children are the menu rows.
		// The first row whose text begins with the given text is clicked; if none does, the test
		// fails.
		ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i)).getText().toString().startsWith(text)) {
				rows.getChildAt(i).performClick();
				return;
			}
		fail("no " + text);
	}

	@Test
	public void voiceMessageFromThePlayerAndTheCallLog() throws Exception {
		registered(DNIS, "1234");
		microphone();
		BackEnd.Msg m = be.store.addMessage(DNIS, "3105550199", "JANE ROE", "", 12, null);
		// Saving the message locally gives the inbox a row without a sync. The Voicemail is built
		// from the notice text past its first five characters.
		FileVMStore.save(new Voicemail(null, be.store.notice(m).substring(5), null));
		VoicemailPlus main = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();
		ListView list = main.getListView();
		waitFor(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// Robolectric records started activities without running them, so each next screen is
		// built from the intent nextStarted returns.
		LargePlayer player = Robolectric.buildActivity(LargePlayer.class, nextStarted(main)).setup().get();
		player.findViewById(R.id.lpopup_actions).performClick();
		popupItem(app.getString(R.string.vimto));
		Intent toVim = nextStarted(player);
		assertEquals("3105550199", toVim.getStringExtra("dest"));
		VimActivity vim = Robolectric.buildActivity(VimActivity.class, toVim).setup().get();
		File rec = new File(FileVMStore.DATAFILE_DIR, "vimrec.pcm");
		// 2400 samples take three 800-sample reads and give a 4800-byte file.
		record(vim.findViewById(R.id.vimrecord), rec, 2400);
		vim.findViewById(R.id.vimplay).performClick();
		waitFor(() -> played.size() == rec.length());
		assertTrue(samples(played.toByteArray()));
		vim.findViewById(R.id.vimsave).performClick();
		assertEquals(app.getString(R.string.vim_kept), ShadowToast.getTextOfLatestToast());
		assertTrue(vim.isFinishing());

		// The call log's entry for the same caller; its recipient list is picked from the recents.
		LogActivity log = Robolectric.buildActivity(LogActivity.class, new Intent(app, LogActivity.class).putExtra("pwok", true)).setup().get();
		waitFor(() -> log.getListView().getChildCount() > 0);
		log.getListView().performItemClick(log.getListView().getChildAt(0), 0, 0);
		popupItem(app.getString(R.string.vimto));
		vim = Robolectric.buildActivity(VimActivity.class, nextStarted(log)).setup().get();
		((EditText) vim.findViewById(R.id.vimdest)).setText("");
		// The destination was just emptied, so the number asserted at the end can only come from
		// the recents pick.
		vim.findViewById(R.id.vimrecents).performClick();
		Intent toRecents = nextStarted(vim);
		RecentsActivity recents = Robolectric.buildActivity(RecentsActivity.class, toRecents).setup().get();
		waitFor(() -> recents.getListView().getChildCount() > 0);
		recents.getListView().performItemClick(recents.getListView().getChildAt(0), 0, 0);
		// Separately built activities are not linked, so the recents screen's result code and
		// intent are delivered to the VIM screen by hand.
		shadowOf(vim).receiveResult(toRecents, shadowOf(recents).getResultCode(), shadowOf(recents).getResultIntent());
		assertEquals("3105550199", ((EditText) vim.findViewById(R.id.vimdest)).getText().toString());
	}

	/** A contact as the phone's contacts app saves one. */
	void contact(String name, String number) {
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		// Inserts a raw contact with no account, then a name row and a phone row that both point
		// at it.
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		// v still holds RAW_CONTACT_ID and DISPLAY_NAME; only MIMETYPE is replaced and NUMBER
		// added, so the phone row joins the same raw contact.
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void faxFormAndCoverPageFromTheDialer() {
		registered(DNIS, "1234");
		contact("ACME SALES", "3105550111");
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, new Intent(app, DialerActivity.class).putExtra("pwok", true))
				.setup().get();
		((EditText) dialer.findViewById(R.id.number)).setText("(310) 555-0111");
		dialer.findViewById(R.id.fax).performClick();
		Intent toFax = nextStarted(dialer);
		FaxActivity fax = Robolectric.buildActivity(FaxActivity.class, toFax).setup().get();
		assertTrue(text(fax, R.id.faxfrom).endsWith(DNIS));
		// The dialer number was typed as (310) 555-0111; the fax form must get the bare digits
		// 3105550111.
		assertEquals("3105550111", text(fax, R.id.faxdest));

		// The cover page: the recipient's name comes from the contacts; what is typed is kept.
		fax.findViewById(R.id.faxcover).performClick();
		Intent toCover = nextStarted(fax);
		CoverPage cover = Robolectric.buildActivity(CoverPage.class, toCover).setup().get();
		assertEquals(DNIS, text(cover, R.id.fromfax));
		// The recipient name is filled in from the contacts after the screen opens, hence the
		// wait.
		waitFor(() -> "ACME SALES".equals(text(cover, R.id.toname)));
		((EditText) cover.findViewById(R.id.fromname)).setText("John Smith");
		((EditText) cover.findViewById(R.id.comments)).setText("Two pages follow");
		// Back closes the cover page with its result. Handing that result to the fax form and
		// opening the cover page again shows that the typed fields were kept.
		cover.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(fax).receiveResult(toCover, shadowOf(cover).getResultCode(), shadowOf(cover).getResultIntent());
		fax.findViewById(R.id.faxcover).performClick();
		CoverPage again = Robolectric.buildActivity(CoverPage.class, nextStarted(fax)).setup().get();
		assertEquals("John Smith", text(again, R.id.fromname));
		assertEquals("Two pages follow", text(again, R.id.comments));
		assertEquals("ACME SALES", text(again, R.id.toname));

		((EditText) fax.findViewById(R.id.faxdest)).setText("310-555-0122");
		// The destination typed as 310-555-0122 must come back to the dialer through the fax
		// form's result, where its raw digits are 3105550122.
		fax.findViewById(R.id.faxok).performClick();
		assertEquals(app.getString(R.string.fax_kept), ShadowToast.getTextOfLatestToast());
		shadowOf(dialer).receiveResult(toFax, shadowOf(fax).getResultCode(), shadowOf(fax).getResultIntent());
		assertEquals("3105550122", UtilGenie.rawPhone(text(dialer, R.id.number)));
	}

	@Test
	public void printingToTheFaxPrinterHandsTheJobToTheFaxForm() throws Exception {
		List<PrinterInfo> added = new ArrayList<>(), removed = new ArrayList<>();
		byte[] pdf = "%PDF-1.4 printed report %%EOF".getBytes();
		// A dynamic proxy plays the system side of the print service. It records printers added
		// and removed, writes the pdf bytes into the descriptor given to writePrintJobData, and
		// answers true for boolean methods and null for the rest.
		IPrintServiceClient system = (IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPrintServiceClient.class }, (o, m, args) -> {
					switch (m.getName()) {
					case "onPrintersAdded": added.addAll(((ParceledListSlice<PrinterInfo>) args[0]).getList()); break;
					case "onPrintersRemoved": removed.addAll(((ParceledListSlice<PrinterInfo>) args[0]).getList()); break;
					case "writePrintJobData":
						FileOutputStream out = new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor());
						out.write(pdf);
						out.flush();
						break;
					}
					return boolean.class == m.getReturnType() ? true : null;
				});
		// No fax account: no printer, and the user is told why.
		IPrintService svc = IPrintService.Stub.asInterface(Robolectric.buildService(MyPrintService.class).create().get()
				.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		svc.setClient(system);
		svc.createPrinterDiscoverySession();
		svc.startPrinterDiscovery(null);
		// Idling the main looper runs any work the discovery call queued there before the results
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(added.isEmpty());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("account capable of sending faxes"));

		// A fresh service is bound after registration, and the same discovery calls now add a
		// printer.
		registered(DNIS, "1234");
		svc = IPrintService.Stub.asInterface(Robolectric.buildService(MyPrintService.class).create().get()
				.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		svc.setClient(system);
		svc.createPrinterDiscoverySession();
		svc.startPrinterDiscovery(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Acme Fax", added.get(0).getName());
		svc.validatePrinters(List.of(added.get(0).getId()));
		PrintJobInfo job = new PrintJobInfo();
		job.setId(new PrintJobId());
		job.setState(PrintJobInfo.STATE_QUEUED);
		job.setPrinterId(added.get(0).getId());
		job.setDocumentInfo(new PrintDocumentInfo.Builder("report.pdf").build());
		// Queuing the job must start the fax form instead of removing the printer. The intent's
		// file extra names a file holding exactly the bytes the proxy wrote.
		svc.onPrintJobQueued(job);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(removed.isEmpty());

		Intent toFax = shadowOf(app).getNextStartedActivity();
		assertArrayEquals(pdf, Files.readAllBytes(new File(toFax.getStringExtra("file")).toPath()));
		FaxActivity fax = Robolectric.buildActivity(FaxActivity.class, toFax).setup().get();
		assertTrue(text(fax, R.id.faxfrom).endsWith(DNIS));
		// The pdf text is 29 ASCII bytes, so the line reads report.pdf (29 bytes).
		assertEquals("report.pdf (" + pdf.length + " bytes)", text(fax, R.id.faxdoc));
	}

	/** Taps the inbox row that shows text and returns the player it starts. */
	LargePlayer open(VoicemailPlus main, String text) {
		ListView list = main.getListView();
		// Waits for more than one row, then clicks the first row whose texts contain the given
		// text. If none do, an AssertionError is thrown.
		waitFor(() -> list.getChildCount() > 1);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return Robolectric.buildActivity(LargePlayer.class, nextStarted(main)).setup().get();
			}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void openAFaxAndAVideoMessage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registered(DNIS, "1234");
		BackEnd.Msg videoMsg = be.store.addMessage(DNIS, "3105550133", "VIDEO CALLER", "V", 9, null);
		// Both messages are saved locally so that the inbox lists them without a sync.
		for (BackEnd.Msg m : new BackEnd.Msg[] { be.store.addMessage(DNIS, "3105550111", "ACME SALES", "F", 0, null), videoMsg })
			FileVMStore.save(new Voicemail(null, be.store.notice(m).substring(5), null));
		VoicemailPlus main = Robolectric.buildActivity(VoicemailPlus.class, LAUNCH).setup().get();

		LargePlayer player = open(main, "ACME SALES");
		Intent[] view = new Intent[1];
		// The player opens the fax through an ACTION_VIEW intent for application/pdf, which is
		// waited for; the file it points at must start with %PDF.
		waitFor(() -> null != (view[0] = nextStarted(player)));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/pdf", view[0].getType());
		assertTrue(new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath())).startsWith("%PDF"));

		// the video downloads first (once the fax's download has ended), then plays
		waitFor(() -> !MessagesHarness.alive(Voicemail.GetterThd));
		LargePlayer vp = open(main, "VIDEO CALLER");
		Intent[] toVideo = new Intent[1];
		waitFor(() -> null != (toVideo[0] = nextStarted(vp)));
		// The video's file is on disk by the time the player starts the Video screen.
		assertTrue(FileVMStore.checkAudioFile(videoMsg.id));
		Video video = Robolectric.buildActivity(Video.class, toVideo[0]).setup().get();
		ShadowVideoView vv = shadowOf((VideoView) video.findViewById(R.id.videoview));
		// The video view plays the path held in AppConfig.video, which ends with the message id
		// and .fvvm, and must be in the started state.
		assertEquals(AppConfig.video, vv.getVideoPath());
		assertTrue(AppConfig.video, AppConfig.video.endsWith("/" + videoMsg.id + ".fvvm"));
		assertEquals(ShadowVideoView.START, vv.getCurrentVideoState());
	}
}

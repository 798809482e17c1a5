package com.prisaza.voicemailplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.PF1SMSActivity;

import stubs.BackEnd;

public class SmsTest extends AppHarness {

	@Test
	public void conversationShowsSendsAndDeletes() {
		registered("2125551234", "1234");
		// The back end's notice for the seeded text goes to Voicemail without its first five
		// characters, and saving it on the device lets the conversation screen find it.
		Voicemail vm = new Voicemail(null, be.store.notice(be.store.addMessage("2125551234", "3105550199", "", "S", 0, "Are you free at noon?")).substring(5), null);
		FileVMStore.save(vm);
		// opened on the SMS as the inbox and the notification open it
		Intent i = new Intent(app, PF1SMSActivity.class).putExtra("ani", vm.getANI(false)).putExtra("DNIS", vm.getDNIS(false))
				.putExtra("ocn", vm.OCN).putExtra("cnam", vm.CNAM).putExtra("domainid", vm.DomainID);
		PF1SMSActivity a = Robolectric.buildActivity(PF1SMSActivity.class, i).setup().get();
		ListView list = a.getListView();
		waitFor(() -> texts(list).contains("Are you free at noon?"));
		((EditText) a.findViewById(R.id.textmsg)).setText("Yes, see you then");
		a.findViewById(R.id.send_button).performClick();
		BackEnd.Conv c = be.store.conv("2125551234", "3105550199", false);
		// The reply must reach the back end's conversation as its second message, and the "SMS
		// Sent" toast must show, before the list is checked for it.
		waitFor(() -> c.msgs.size() == 2 && "SMS Sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Yes, see you then", c.msgs.get(1).text);
		waitFor(() -> texts(list).contains("Yes, see you then"));
		// the answer's notice reaches the service while the conversation is open
		BackEnd.Msg answer = be.store.addMessage("2125551234", "3105550199", "", "S", 0, "Great!");
		// A fresh MessageService gets the answer's notice while the activity is still open; the
		// check is that the open list picks up "Great!" without a reopen.
		Robolectric.buildService(MessageService.class, newMsg(be.store.notice(answer))).create().startCommand(0, 1);
		waitFor(() -> texts(list).contains("Great!"));
		// oldest at the top
		assertTrue(texts(list).matches("(?s).*Are you free at noon\\?.*Yes, see you then.*Great!.*"));
		// Menu item 6 deletes the whole conversation; after the confirm dialog's positive button,
		// the back end must hold no conversations.
		shadowOf(a).clickMenuItem(6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> be.store.convs.isEmpty());
	}

	@Test
	public void emptyDraftSendsNothingAndABadNumberShowsTheError() {
		registered("2125551234", "1234");
		// a new conversation from the dialer's SMS button, to a number the service can't text
		Intent i = new Intent(app, PF1SMSActivity.class).putExtra("ani", "5550199").putExtra("DNIS", "2125551234").putExtra("cnam", "");
		PF1SMSActivity a = Robolectric.buildActivity(PF1SMSActivity.class, i).setup().get();
		// With the draft still empty, a tap on send shows no toast at all, so no request went out.
		a.findViewById(R.id.send_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
		EditText draft = (EditText) a.findViewById(R.id.textmsg);
		draft.setText("Call me back");
		a.findViewById(R.id.send_button).performClick();
		// The back end refuses the seven-digit number, the typed draft stays for another try, and
		// no conversation is created.
		waitFor(() -> "Invalid destination number".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Call me back", draft.getText().toString());
		assertTrue(be.store.convs.isEmpty());
	}

	@Test
	public void offlineReplyGoesToTheCarrierSmsApp() {
		registered("2125551234", "1234");
		BackEnd.Msg m = be.store.addMessage("2125551234", "3105550199", "JANE ROE", "", 12, null);
		Voicemail vm = new Voicemail(null, be.store.notice(m).substring(5), null);
		FileVMStore.save(vm);
		// A null active network leaves the device offline, so the player's SMS button hands the
		// reply to the phone's own SMS app with ACTION_SENDTO.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent i = new Intent(app, LargePlayer.class).setAction(Intent.ACTION_MAIN).putExtra("id", vm.DomainID).putExtra("fromname", vm.CNAM)
				.putExtra("contactid", vm.ContactID).putExtra("filename", vm.getVMFilename()).putExtra("widget", false);
		LargePlayer p = Robolectric.buildActivity(LargePlayer.class, i).setup().get();
		p.findViewById(R.id.lpopupsms).performClick();
		Intent sms = nextStarted(p);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Non-digits are stripped because the number in the sendto URI may carry formatting.
		assertEquals("3105550199", sms.getData().getSchemeSpecificPart().replaceAll("\\D", ""));
	}

	@Test
	public void noticeBySmsReachesTheInbox() {
		registered("2125551234", "1234");
		BackEnd.Msg m = be.store.addMessage("2125551234", "3105550199", "JANE ROE", "", 12, null);
		be.store.cache.clear(); // the notice goes out by SMS only, not to the app's message check
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] { deliverPdu("4155550100", be.store.notice(m)) });
		// The platform's SMS_RECEIVED broadcast carries the notice as one 3GPP PDU; after idling,
		// the app's receiver must have started a service whose "message" extra is exactly the
		// notice.
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(be.store.notice(m), start.getStringExtra("message"));
		// Running that service must leave one new message in the device's inbox, with the back
		// end's id and the caller's number.
		Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
		waitFor(() -> {
			VoicemailList inbox = new VoicemailList();
			Voicemail.getVoicemails(null, -1, inbox);
			return inbox.size() == 1 && m.id.equals(inbox.elementAt(0).DomainID) && "3105550199".equals(inbox.elementAt(0).ANI)
					&& 1 == inbox.elementAt(0).IsNew;
		});
	}

	/**
	 * Uses the same action, explicit component and "message" extra that the SMS route delivers, so
	 * a test can feed MessageService a notice directly.
	 */
	static Intent newMsg(String notice) {
		return new Intent("com.prisaza.voicemailplus.and.NEWMSG").setComponent(AppConfig.MSCNAME).putExtra("message", notice);
	}

	/** A GSM SMS-DELIVER PDU from a number, in the 7-bit default alphabet (the notice's characters are ASCII there). */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0); // no SMSC
		o.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: "4155550100" gives 10, followed by five
		// address octets.
		o.write(from.length());
		// Type-of-address octet: unknown number type, telephone numbering plan.
		o.write(0x81);
		// Digits are packed two per octet with the first in the low nibble, so "41" becomes 0x14;
		// an odd count pads the last high nibble with 0xF, so "123" gives 0x21, 0xF3.
		for (int i = 0; i < from.length(); i += 2)
			o.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xf) << 4 | from.charAt(i) - '0');
		o.write(0); // PID
		o.write(0); // DCS: 7-bit
		// Fixed seven-octet service-centre timestamp field.
		o.writeBytes(new byte[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 });
		// User-data length counts septets, one per character, not packed bytes.
		o.write(text.length());
		// acc holds bits not yet written and bits counts them; each character adds 7 bits above
		// those, and whole bytes are taken off the bottom. For "Hi", 0x48 | 0x69 << 7 = 0x34C8
		// holds 14 bits, so 0xC8 is written and 0x34 waits with 6 bits.
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
				o.write(acc & 0xff);
		}
		// Leftover bits fill one last byte, so "Hi" ends with 0x34.
		if (bits > 0)
			o.write(acc);
		return o.toByteArray();
	}
}

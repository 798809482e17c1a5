/*
 * Turns carrier call forwarding on and off by dialing forwarding codes as tel: URIs, with %23
 * standing for '#'. A tap flows through activateHelper (phone and signal checks), then
 * activateHelper2 (carrier picker, single number or number list), then doActivate (Sprint
 * multi-step, Samsung on AT&T, or plain), and finally activate, which records the code in
 * ".lastact" and places the call. Dialing leaves the screen, so onResume continues multi-step
 * sequences using Specialactivate, ActivateStage and the shared AppConfig.AfterResume code, then
 * asks whether forwarding worked. A phone state listener, registered in onCreate and removed in
 * onDestroy, tracks call state.
 */
package com.prisaza.voicemailplus.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.G;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

public class Forwarding extends Activity {
	final String TAG = "FWD";

	/**
	 * Carrier kinds stored in Specialactivate; doActivate writes the literal 2, the same value as
	 * SPSPRINT, and onResume writes SPGSM.
	 */
	final int SPVERIZON = 1;
	final int SPSPRINT = 2;
	final int SPGSM = 3;

	final int ANSWER = 2;
	final int RING = 1;

	/**
	 * Written only by the listener, and only for idle and off-hook; ringing leaves the previous
	 * value.
	 */
	int CALLSTATE;

	/**
	 * Index of the chosen entry in the comma-separated VMNUMBER list; pickcarrier reuses it for
	 * the chosen carrier index.
	 */
	int NumberSel = -1;
	String LastDial = "";
	String ActivateNumber = "";

	int Specialactivate; // non-zero if in multi-layer activation
	/**
	 * Index in ActivateList of the step last dialed; onResume increments it before reading, so
	 * stage 0 is the step dialed by newSpecialActivate.
	 */
	int ActivateStage;

	/**
	 * Prefixes for multi-step activation, each dialed with the number appended; the first empty
	 * entry ends the sequence.
	 */
	String ActivateList[] = {"", "", "", "", ""};
	AlertDialog ForwardQ;

	/**
	 * REGISTER comes from the "register" intent extra and is used once in onResume, where it
	 * becomes REGISTERING; while that is set, declining a dialog sets AfterResume to 8 and closes
	 * the screen.
	 */
	volatile boolean REGISTER;
	volatile boolean REGISTERING;

	void localtoast(int msg) {
		localtoast(getString(msg));
	}

	/**
	 * Posts to the UI thread so it can be called from any thread.
	 */
	void localtoast(final CharSequence msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listenstart();

		setContentView(R.layout.activity_forwarding);

		// Without a stored code and with a CarrierID other than 2, GSM codes are built from the
		// first number: VMNUMBER "5551234,5559876" gives "**004*5551234%23".
		if (AppConfig.activateCode.length() == 0 && 2 != AppConfig.CarrierID) {
			String nums[] = AppConfig.VMNUMBER.split(",");
			AppConfig.activateCode = "**004*" + nums[0] + "%23";
			AppConfig.deactivateCode = "%23%23004%23";
		}

		final Button activatb = (Button) findViewById(R.id.activate);
		activatb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activateHelper();
			}
		});

		final Button activatbhelp = (Button) findViewById(R.id.help);
		activatbhelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activatehelp(false);
			}
		});

		final Button errb = (Button) findViewById(R.id.error);
		errb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forwardErrorHelp(false);
			}
		});

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			if (extra.getBoolean("register", false))
				REGISTER = true;
		}

		Log.d(TAG, "FW: " + AppConfig.activateCode + " / " + AppConfig.deactivateCode + " / REG: " + REGISTER);
	}

	@Override
	public void onResume() {
		super.onResume();

		final TextView carrtxt = (TextView) findViewById(R.id.carrier);
		carrtxt.setText(AppConfig.Carrier);
		String lastact = FileVMStore.getStringOption(".lastact");
		if (null == lastact || 0 == lastact.length()) {
			getString(R.string.notactivated);
		}

		final Spinner numbs = (Spinner) findViewById(R.id.activatenum);

		ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Fills the spinner with each number and preselects the last one found inside ".lastact",
		// else index 0; ".lastact" "**004*5559876%23" selects index 1.
		String numarr[] = AppConfig.VMNUMBER.split(",");
		String lasta = FileVMStore.getStringOption(".lastact");

		NumberSel = 0;
		for (int o = 0; o < numarr.length; o++) {
			aadapter.insert((CharSequence) numarr[o], o);
			if (null != lasta && lasta.contains(numarr[o]))
				NumberSel = o;
		}

		numbs.setAdapter(aadapter);
		numbs.setSelection(NumberSel, false);

		// Continues a multi-step sequence. For Sprint, with list {"*73","*74",""}: *73 plus the
		// number was dialed at stage 0, this resume moves to stage 1 and dials "*74" plus the
		// number, and the next resume reaches "" and, if AfterResume is 0, resets and asks for the
		// result.
		if (0 != Specialactivate) {

			String nextstep = "";

			Log.d(TAG, "NOT SP: Stage: " + ActivateStage + " / " + ActivateList.toString() + " / " + ActivateNumber);

			ActivateStage++;
			if (ActivateStage < ActivateList.length)
				nextstep = ActivateList[ActivateStage];

			if (0 != nextstep.length()) {
				String nv = nextstep + ActivateNumber;
				if (1 == AppConfig.PhoneType)
					nv += "%23";
				activate(nv);
			} else if (0 == AppConfig.AfterResume) {
				// done
				Specialactivate = 0;
				ActivateStage = 0;
				forwardResultQuestion();
				return;
			}
		}

		// AfterResume codes handled here: 7 continues the Samsung-on-AT&T activation chain, 98 its
		// deactivation chain, and 9 asks about the result. The else branch clears the code first,
		// so it runs once unless re-armed.
		int resumeaction = AppConfig.AfterResume;

		// Chain for code 7: after "**61*N%23" it dials "**62*N%23" and keeps 7; after that it
		// dials "**67*N%23" and sets 9, so the next resume asks about the result. substring(4)
		// keeps everything after the four-character prefix.
		if (7 == resumeaction) {
			lastact = FileVMStore.getStringOption(".lastact");
			if (null != lastact && lastact.length() > 0) {
				// need to do other component
				Specialactivate = SPGSM; // force activation
				String number = "";
				if (lastact.startsWith("**61")) {
					number = "**62";
					AppConfig.AfterResume = 7;
				}

				// Tests the value read before this call, so only one of the two branches fires on
				// each resume.
				if (lastact.startsWith("**62")) {
					number = "**67";
					AppConfig.AfterResume = 9;
				}
				if (0 != number.length()) {
					number += lastact.substring(4);
					activate(number);
				}
			}
		} else {
			AppConfig.AfterResume = 0;

			// Chain for code 98: after "%23%2361%23" it dials "%23%2362%23" and re-arms 98; after
			// that it dials "%23%2367%23" without re-arming.
			if (98 == resumeaction) {
				lastact = FileVMStore.getStringOption(".lastact");
				if (null != lastact && lastact.length() > 0) {
					// need to do other component
					String number = "";
					if (lastact.contains("61")) {
						number = "%23%2362%23";
						AppConfig.AfterResume = 98;
					}

					if (lastact.contains("62"))
						number = "%23%2367%23";
					if (0 != number.length()) {
						activate(number);
					}
				}
			}

			// A registration request starts activation once, on the first resume.
			if (REGISTER) {
				REGISTER = false;
				REGISTERING = true;
				activateHelper();
			} else if (9 == resumeaction)
				forwardResultQuestion(); // only ask if we're "returning"
		}
	}

	/**
	 * Asks for confirmation, then records the carrier in Specialactivate and dials step 0 of
	 * ActivateList plus the number; onResume dials the later steps. GSM phones (PhoneType 1) get a
	 * trailing %23.
	 */
	void newSpecialActivate(final String number, final int carrier) {

		try {
			// Any exception from building or showing the dialog is swallowed, so nothing is shown
			// and nothing is dialed.
			new AlertDialog.Builder(this).setMessage(R.string.specialactivate).setCancelable(false).setTitle(R.string.callfwd).setPositiveButton(R.string.activatetxt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					Specialactivate = carrier;
					String number2 = ActivateList[0] + number;

					if (1 == AppConfig.PhoneType)
						number2 += "%23";

					activate(number2);
				}
			}).show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Samsung-on-AT&T activation: dials "**61*number%23" and arms AfterResume 7, so onResume
	 * follows with the **62 and **67 codes.
	 */
	void specialActivate(final String number) {
		try {
			new AlertDialog.Builder(this).setMessage(R.string.specialactivate).setCancelable(false).setTitle(R.string.callfwd).setPositiveButton(R.string.activatetxt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					String nv = "**61*" + number + "%23";

					AppConfig.AfterResume = 7;
					activate(nv);
				}
			}).show();
		} catch (Exception ex) {
		}

	}

	/**
	 * Mirrors activation, except that a lost signal only shows a message with no try-anyway
	 * option. A CarrierID of 2 opens the carrier picker in deactivate mode.
	 */
	void doDeActivate() {
		if (!AppConfig.HasPhone) {
			new AlertDialog.Builder(this).setTitle(R.string.callfwd).setMessage(R.string.nophone).show();
			return;
		}

		if (0 != MessageService.ServiceState) {
			new AlertDialog.Builder(this).setTitle(R.string.callfwd).setMessage(R.string.sigerr).show();
			return;
		}

		if (2 == AppConfig.CarrierID) {
			pickcarrier(false);
			return;
		}

		localtoast(R.string.deactiviating);

		if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
			AppConfig.AfterResume = 98;
			// Goes through activate, so ".lastact" holds this code for the 98 chain in onResume.
			activate("%23%2361%23"); // special deactivate code for Samsung on AT&T
		} else {
			if (1 == AppConfig.PhoneType)
				AppConfig.deactivateCode = "%23%23004%23"; // proper deactivate for GSM phones

			Log.i(TAG, "Deactivate for " + AppConfig.deactivateCode);

			try {
				// MessageService.IGNORENUMBER is set to the code just before it is dialed, as
				// activate also does.
				MessageService.IGNORENUMBER = AppConfig.deactivateCode;

				startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(Uri.parse("tel:" + AppConfig.deactivateCode)));

			} catch (Exception ex) {
				localtoast(R.string.failed);
				Log.trace(TAG, ex);
			}
		}
	}

	/**
	 * Clears NeedForward and saves preferences before dialing. The Sprint path dials
	 * ActivateNumber, the raw number set in selectNumber, rather than dval.
	 */
	void doActivate(final String dval) {
		AppConfig.NeedForward = false;
		AppSettings.saveprefs(this);

		if (AppConfig.Carrier.contains("SPRINT") || 1007 == AppConfig.CarrierID) {
			ActivateList[0] = "*73";
			ActivateList[1] = "*74";
			ActivateList[2] = "";
			Specialactivate = 2;

			newSpecialActivate(ActivateNumber, 2);// special handling for Sprint
		} else if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
			specialActivate(dval);// special handling for Galaxy on AT&T
		} else {
			AppConfig.AfterResume = 9;
			activate(dval);// just activiate like usual
		}
	}

	/**
	 * Stores dval in ".lastact" before dialing, so the resume chains can see which code was last
	 * used; the value is stored even when the call intent fails.
	 */
	void activate(String dval) {
		// activation
		FileVMStore.setStringOption(".lastact", dval);

		try {
			MessageService.IGNORENUMBER = dval;
			startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(Uri.parse("tel:" + dval)));
			localtoast(R.string.activating);
		} catch (Exception ex) {
			localtoast(R.string.failed);
			Log.trace(TAG, ex);
		}
	}

	/**
	 * Requires a phone and MessageService.ServiceState 0; otherwise it shows a message or the
	 * no-signal dialog.
	 */
	void activateHelper() {
		if (!AppConfig.HasPhone) {
			// no phone
			new AlertDialog.Builder(this).setTitle(R.string.callfwd).setMessage(R.string.nophone).show();
			return;
		}

		if (0 != MessageService.ServiceState) {
			noSignal();
			return;
		}

		activateHelper2();
	}

	/**
	 * Skips the phone and signal checks; retry buttons call this directly.
	 */
	void activateHelper2() {
		if (2 == AppConfig.CarrierID) {
			pickcarrier(true);
			return;
		}

		// No comma means one number, whose full code is already stored in activateCode.
		if (-1 == AppConfig.VMNUMBER.indexOf(',')) {
			// single number
			doActivate(AppConfig.activateCode);
			return;
		}

		// multi number
		selectNumber();
	}

	/**
	 * Builds the code from the spinner choice. Samsung-on-AT&T GSM phones get the bare number,
	 * because specialActivate wraps it itself; other GSM phones get "**004*N%23"; other phones get
	 * ActivateDigits followed by N.
	 */
	void selectNumber() {

		String numarr[] = AppConfig.VMNUMBER.split(",");
		final Spinner numbs = (Spinner) findViewById(R.id.activatenum);
		NumberSel = numbs.getSelectedItemPosition();

		ActivateNumber = numarr[NumberSel]; // raw number
		String number;

		if (1 == AppConfig.PhoneType) {
			if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
				number = numarr[NumberSel];
			} else
				number = "**004*" + numarr[NumberSel] + "%23";
		} else
			number = AppConfig.ActivateDigits + numarr[NumberSel];

		doActivate(number);
	}

	/**
	 * Shows help text; with selectnumber true, OK then continues into selectNumber.
	 */
	void activatehelp(final boolean selectnumber) {
		new AlertDialog.Builder(this).setMessage(R.string.activatehelp).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (selectnumber)
					selectNumber();
			}
		}).show();
	}

	/**
	 * Any earlier result dialog is dismissed first so they don't stack. The "yes" answer sits on
	 * the negative button and opens error help with a retry; the "no" answer closes the screen
	 * only while registering.
	 */
	private void forwardResultQuestion() {
		int msgnum = R.string.askfwderr;

		if (0 != Specialactivate)
			msgnum = R.string.multiaskfwderr;

		if (null != ForwardQ) {
			try {
				ForwardQ.dismiss();
			} catch (Exception ex) {
			}
		}

		ForwardQ = new AlertDialog.Builder(Forwarding.this).setCancelable(false).setMessage(msgnum).setTitle(R.string.callfwd).setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activateHelper2(); // force try
			}
		}).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				forwardErrorHelp(true);
			}
		}).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (REGISTERING) {
					AppConfig.AfterResume = 8;
					finish();
				}
			}
		}).show();
	}

	/**
	 * Retry sets AfterResume 9, so the next resume asks about the result again.
	 */
	void forwardErrorHelp(boolean showTryAgain) {
		AlertDialog.Builder mb = new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.fwderrormsg).setTitle(R.string.callfwd).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (REGISTERING) {
					AppConfig.AfterResume = 8;
					finish();
				}
			}
		});

		if (showTryAgain) {
			mb.setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AppConfig.AfterResume = 9; // will trigger next time
					activateHelper2();
				}
			});
		}

		mb.show();
	}

	/**
	 * The index of the chosen name goes to UtilGenie.setCarrierInfo. NumberSel starts at 0, the
	 * preselected item, so OK without touching the list picks the first entry.
	 */
	private void pickcarrier(final boolean selectnumber) {
		int current;

		String items[] = "Verizon,Sprint,MetroPCS,Cricket,US Cellular,nTelos,Other".split(",");

		current = 0;
		NumberSel = 0;

		new AlertDialog.Builder(this).setTitle(R.string.selectcarrier).setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				NumberSel = whichButton;
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (-1 != NumberSel) {
					selectedCarrier(NumberSel, selectnumber);
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * If CarrierID is still 2 after the update, only a message is shown. Otherwise the original
	 * action restarts and no longer reaches the picker, since the picker opens only for CarrierID
	 * 2.
	 */
	void selectedCarrier(int number, boolean shownumber) {

		UtilGenie.setCarrierInfo(number);

		if (2 == AppConfig.CarrierID) {
			String msg = getString(R.string.carrierother) + AppConfig.VMNUMBER;

			if (!shownumber) {
				msg = getString(R.string.carrierotherdeact);
			}
			new AlertDialog.Builder(this).setMessage(msg).setCancelable(true).setIcon(R.drawable.alert_dialog_icon).setPositiveButton(R.string.ok, null).show();
		} else {
			if (shownumber)
				activateHelper();
			else
				doDeActivate();
		}
	}

	/**
	 * "Try anyway" calls activateHelper2 and bypasses the signal check.
	 */
	private void noSignal() {
		new AlertDialog.Builder(this).setMessage(R.string.sigerr).setTitle(R.string.callfwd).setNegativeButton(R.string.tryanyway, new DialogInterface.OnClickListener() {
			// dont assume signal lost
			public void onClick(DialogInterface dialog, int whichButton) {
				activateHelper2();
			}
		}).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (REGISTERING) {
					AppConfig.AfterResume = 8;
					finish();
				}
			}
		}).show();
	}

	/**
	 * Only the call-state callback does anything; the service-state and waiting-indicator
	 * callbacks are registered but empty.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		public void onServiceStateChanged(ServiceState serviceState) {
		}

		public void onMessageWaitingIndicatorChanged(boolean mwi) {
		}

		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state){
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d(TAG, "idle/"+incomingNumber);
					CALLSTATE=TelephonyManager.CALL_STATE_IDLE;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.d(TAG, "offhook/"+incomingNumber);
					CALLSTATE=TelephonyManager.CALL_STATE_OFFHOOK;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d(TAG, "RING: "+incomingNumber);
					break;
				default: Log.e( TAG, "Phone State= " + state + "/" + incomingNumber );
			};

			super.onCallStateChanged(state, incomingNumber);
		}
	}

	private void listenstart() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			telephonyManager.listen(myPhoneStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR | PhoneStateListener.LISTEN_CALL_STATE
			);
		} catch (Exception ex) {
			Log.trace(TAG, ex);
		}
	}

	/**
	 * Field initializers run before onCreate, so the listener exists by the time listenstart uses
	 * it.
	 */
	final MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			Log.d(TAG, "Stop listen");
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_NONE unregisters the listener registered in onCreate.
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception ex) {
			Log.trace(TAG, ex);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

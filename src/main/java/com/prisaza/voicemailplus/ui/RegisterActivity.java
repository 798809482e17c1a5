/*
 * Collects a user's sign-up details, checks them, then registers the phone number with a remote
 * service on a background thread and stores the resulting account. onCreate fills the form from
 * AppConfig and wires its buttons. The register button runs sendRegistration, which trims and
 * validates each field into the instance fields, normalizes the phone number and, only if every
 * check passes, shows a progress dialog and calls doRegistration. The worker thread posts its
 * outcome back to the UI thread as a failure dialog, an already-registered dialog, or
 * successfulreg. The cancellation-instructions dialog that follows successfulreg will not let the
 * user through until five seconds after howtotime.
 */
package com.prisaza.voicemailplus.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.XMLWebResponseHandler;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RegisterActivity extends Activity {

	/**
	 * Shown by sendRegistration and dismissed from the worker thread through runOnUiThread; it
	 * stays null until the first valid submission.
	 */
	ProgressDialog MyProgressDialog;

	/**
	 * Form values copied and trimmed by sendRegistration, then read by the worker thread and
	 * dotips, so they must be set before doRegistration starts.
	 */
	String Email = "";
	/**
	 * Holds the normalized digits once sendRegistration has run, not the text as typed.
	 */
	String RegPhone = "";
	String SecQuestion = "";
	String SecQuestionQ = "";
	String FirstName = "";
	String LastName = "";
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Window features must be requested before setContentView, or Android throws; the spinner
		// it enables is switched off again below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.setContentView(R.layout.registeractivity);

		TextView tt = (TextView)this.findViewById(R.id.header);
		// The same International flag later picks the phone normalization rules in
		// sendRegistration.
		if (VoicemailPlus.International==0) {
			tt.setText(R.string.register_header);
		}
		else {
			tt.setText(R.string.register_header_intl);			
		}
		tt = (TextView)this.findViewById(R.id.number);
		tt.setText(AppConfig.PhoneNumber);
		tt = (TextView)this.findViewById(R.id.email1);
		tt.setText(AppConfig.Email);

		TextView tl = (TextView)this.findViewById(R.id.termslink);
		tl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider.example/terms.php"));
				// The link opens only when some app resolves the intent; otherwise a toast is
				// shown instead of startActivity throwing.
				if (browser.resolveActivity(getPackageManager()) != null) {
					startActivity(browser);
				} else {
					Toast.makeText(RegisterActivity.this, R.string.noviewer, Toast.LENGTH_LONG).show();
				}
				
			}});
		tl.setPadding(0, 20, 0, 15);
		tl.setClickable(true);
		tl.setAutoLinkMask(Linkify.WEB_URLS);
		// The anchor text is only display; the click goes through the listener set above.
		tl.setText(Html.fromHtml("<a href=\"http://www.provider.example/terms.php\">Full Terms and Conditions (opens browser)</a>"));

		tl = (TextView)this.findViewById(R.id.privlink);
		tl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy_policy.php"));
				if (browser.resolveActivity(getPackageManager()) != null) {
					startActivity(browser);
				} else {
					Toast.makeText(RegisterActivity.this, R.string.noviewer, Toast.LENGTH_LONG).show();
				}
				
			}});
		tl.setPadding(0, 20, 0, 15);
		tl.setClickable(true);
		tl.setAutoLinkMask(Linkify.WEB_URLS);
		tl.setText(Html.fromHtml("\n\n<a href=\"http://www.company.example/privacy_policy.php\">Privacy Policy (opens browser)</a>"));

		Button b = (Button)this.findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves without registering: the task goes to the background and this
				// screen closes.
				RegisterActivity.this.moveTaskToBack(true);
				RegisterActivity.this.finish();
			}
		});

		// Both this button and the next lead to the same haveacnt handler.
		b = (Button)this.findViewById(R.id.have);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				haveacnt(v);
			}
		});	
		b = (Button)this.findViewById(R.id.have2);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				haveacnt(v);
			}
		});	

		b = (Button)this.findViewById(R.id.register);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v.getWindowToken());
				sendRegistration();
			}
		});

		setProgressBarIndeterminateVisibility(false);

	    // If the launching intent carries the boolean extra "test" set to true, the completion
	    // dialog appears at once without any server call.
	    Bundle e = getIntent().getExtras();
	    if (null!=e) {
	    	boolean test=e.getBoolean("test");
	    	if (test) successfulreg("FORTESTING!");
	    }
	    
	    // Starts the reading timer that canadacheck compares against 8000 ms; successfulreg resets
	    // it before the 5000 ms check.
	    howtotime = System.currentTimeMillis();
	    
	    // Shows its notice only when AppConfig.VMNUMBER equals one exact literal string; otherwise
	    // it does nothing.
	    canadacheck();
	    
	}


	@SuppressLint("DefaultLocale")
	void sendRegistration() {
		// Set before validation, so even a rejected attempt leaves ClearList true.
		AppConfig.ClearList=true;
		TextView tt = (TextView)this.findViewById(R.id.number);
		RegPhone = tt.getText().toString();
		tt = (TextView)this.findViewById(R.id.email1);
		Email = tt.getText().toString();
		tt = (TextView)this.findViewById(R.id.email2);
		String em2 = tt.getText().toString();
		tt = (TextView)this.findViewById(R.id.first);
		FirstName = tt.getText().toString();
		tt = (TextView)this.findViewById(R.id.last);
		LastName = tt.getText().toString();
		CheckBox cb = (CheckBox)this.findViewById(R.id.terms);
		boolean termsok = cb.isChecked();
		tt = (TextView)this.findViewById(R.id.seqans);
		SecQuestion = tt.getText().toString();
		Spinner sp = (Spinner)this.findViewById(R.id.secspin);
		SecQuestionQ = sp.getSelectedItem().toString();
		String err ="";
		boolean ok=true;
		if (!termsok) {
			ok=false;
			err = getString(R.string.accept_fail);
			cb.requestFocus();
		}
		if (FirstName!=null) {
			FirstName=FirstName.trim();
			// A name must have at least two characters after trimming.
			if (2>FirstName.length()) {
				ok=false;
				err = getString(R.string.name_fail);
			}
		}
		else {
			ok=false;
			err = getString(R.string.name_fail);
		}
		if (LastName!=null) {
			LastName=LastName.trim();
			// The last name must also differ from the first; the comparison is case-sensitive, so
			// "Lee" and "lee" pass.
			if ((2>LastName.length())||(LastName.equals(FirstName))) {
				ok=false;
				err = getString(R.string.name_fail);
			}
		}
		else {
			ok=false;
			err = getString(R.string.name_fail);
		}
		if (SecQuestion!=null) {
			SecQuestion=SecQuestion.trim();
			if (0==SecQuestion.length()) {
				ok=false;
				err = getString(R.string.sec_fail);
			}
		}
		else {
			ok=false;
			err = getString(R.string.sec_fail);
		}
		if (Email!=null) {
			Email=Email.trim();
			// Only checks that the address is non-empty and contains both '@' and '.', so "a@b."
			// passes.
			if ((0==Email.length())||(!Email.contains("@"))||(!Email.contains("."))) {
				ok=false;
				err = getString(R.string.email_fail);
			}
		}
		else {
			ok=false;
			err = getString(R.string.email_fail);
		}
		if (em2!=null) {
			em2=em2.trim();
			if ((0==em2.length())||(!em2.contains("@"))||(!em2.contains("."))) {
				ok=false;
				err = getString(R.string.email_fail);
			}
		}
		else {
			ok=false;
			err = getString(R.string.email_fail);
		}
		// Both addresses are compared after trimming, so surrounding spaces do not cause a
		// mismatch.
		if ((null!=em2)&&(null!=Email)) {
			if (!em2.equals(Email)) {
				ok=false;
				err = getString(R.string.email_match_fail);
			}
		}

		if (RegPhone!=null) {
			RegPhone = UtilGenie.rawPhone(RegPhone);
			// rawPhone's result is checked again because it may come back null or empty.
			if ((null==RegPhone)||(0==RegPhone.length())) {
				ok=false;
				err = getString(R.string.phone_fail);
			}
		}
		else {
			ok=false;
			err = getString(R.string.phone_fail);
		}
		
		// Check validity of the phone number
		if (ok) {
			if (VoicemailPlus.International==0) {
				// Domestic rule: one leading "1" is dropped, then exactly 10 digits are required.
				// "15551234567" becomes "5551234567" and passes; "5551234" fails.
				if ((null!=RegPhone)&&(1<RegPhone.length())&&(RegPhone.startsWith("1"))) {
					RegPhone=RegPhone.substring(1);
				}
				if ((null==RegPhone)||(10!=RegPhone.length())) {
					ok=false;
					err = getString(R.string.invalid_phone);
				}
			}
			else {
				// International numbers are rebuilt as "011" + InternationalPrefix + national
				// digits. With prefix "44", "07911123456" loses its zero and becomes
				// "011447911123456". "4407911123456" first becomes "0114407911123456", and the
				// loop below then drops the zero after the prefix.
				if (RegPhone.startsWith(VoicemailPlus.InternationalPrefix)) {
					RegPhone = "011"+RegPhone;
				}
				String regprefix = "011"+VoicemailPlus.InternationalPrefix;
				// Needs at least country prefix
				if (!RegPhone.startsWith(regprefix)) {
					while (RegPhone.startsWith("0")) {
						RegPhone = RegPhone.substring(1);
					}
					RegPhone = regprefix+RegPhone;
				}
				while (RegPhone.startsWith(regprefix+"0")&&(RegPhone.length()>regprefix.length())) {
					RegPhone = regprefix+RegPhone.substring(regprefix.length()+1);
				}
				// At least seven digits must follow the "011"+prefix part.
				if (RegPhone.length()<(regprefix.length()+7)) {
					ok=false;
					err = getString(R.string.phone_fail);
				}
			}
		}
		
		// Verify we are not registering with own phone number
		if (ok) {
			// A number that UtilGenie.isOurNumber accepts is rejected with the invalid-phone
			// message.
			if (UtilGenie.isOurNumber(RegPhone)) {
				ok=false;
				err = getString(R.string.invalid_phone);
			}
		}
		
		final String message = err;
		
		if (!ok) {
			// If the alert cannot be shown, the activity exits the same way as the Exit button.
			try {
				new AlertDialog.Builder(RegisterActivity.this)
				.setMessage(message)
				.setCancelable(false)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.reg_fail)
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RegisterActivity.this.moveTaskToBack(true);
						RegisterActivity.this.finish();
					}
				})
				.setPositiveButton(R.string.try_again, null)
				.show();
			}
			catch (Exception e) {
				moveTaskToBack(true);
				finish();
			}
		}
		else {
			// The progress dialog stays up until the worker thread dismisses it.
			MyProgressDialog = ProgressDialog.show(RegisterActivity.this, null, this.getString(R.string.registering), true);
			doRegistration();
		}
	}

	
	/**
	 * Runs the sign-up on a thread named "DoReg". It builds a comma-separated key,value request
	 * from the fields set by sendRegistration, sends it, and parses the XML reply. All dialogs are
	 * posted through runOnUiThread.
	 */
	private void doRegistration() {

		Thread registerThread = new Thread(null, new Runnable() {
			public void run() {
	            if (null==Looper.getMainLooper()) {
	                Looper.prepare();
	            }

				// Stored data is cleared before the request, whether or not the sign-up succeeds.
				FileVMStore.DeleteData(false);
				
				boolean ok=false;
				String err="";
				String auth = "";
				String cos = "";
				String cosname = "";
				boolean dupe = false;

				try {
					Calendar rightNow = Calendar.getInstance();
					StringBuilder sb = new StringBuilder(512);
					String spuser = "mn,"+RegPhone;
					spuser+=",vc,ACT"+rightNow.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, hence the +1; month and day are appended after
					// "ACT" and the year.
					UtilGenie.appendNum99(sb, rightNow.get(Calendar.MONTH)+1);
					UtilGenie.appendNum99(sb, rightNow.get(Calendar.DAY_OF_MONTH));
					// URL-encoding turns commas in user text into %2C, so a value cannot split the
					// comma-separated fields.
					spuser+=sb+",cid,"+AppConfig.CarrierID+",osid,1007,em,"+URLEncoder.encode(Email,"UTF-8");
					spuser += ",fn," + URLEncoder.encode(FirstName,"UTF-8")+",ln," + URLEncoder.encode(LastName,"UTF-8");
					// The answer and the chosen question are joined with "/" and sent as one
					// encoded value.
					String ans = SecQuestion+"/"+SecQuestionQ;
					ans = URLEncoder.encode(ans,"UTF-8");
					spuser += ",sc,"+ans+",ag,0,gn,F";
					String resp = "";
					MiddleComm u = new MiddleComm();
					u.NOSESSION=true;
					u.NOPHP=true;
					try {
						String page = "/vmpsignup/oss.php";
						resp = u.getString(null, null, page, spuser, null);
					} catch (Exception e) {
						Log.trace("REG",e);
						err = "Error communicting with service";
					}
					if ((null!=resp)&&(0<resp.length())) {
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLWebResponseHandler xh = new XMLWebResponseHandler();
						sp.parse(new InputSource(new StringReader(resp)), xh);
						// "OK" reads password, cos and cosname, each URL-decoded. Any other
						// result, "DUPE" included, reads the reason text into err. DUPE then
						// forces ok true, so it follows the success path without an auth value.
						ok=xh.charsEqual("vmplus_account_creation_result:result", "OK");
						dupe=xh.charsEqual("vmplus_account_creation_result:result", "DUPE");
						if (ok) {
							resp=xh.getChars("vmplus_account_creation_result:password");
							auth = URLDecoder.decode(resp,"UTF-8").trim();
							cos=URLDecoder.decode(xh.getChars("vmplus_account_creation_result:cos"),"UTF-8");
							cosname=URLDecoder.decode(xh.getChars("vmplus_account_creation_result:cosname"),"UTF-8");
						}
						else {
							resp=xh.getChars("vmplus_account_creation_result:reason");
							err=URLDecoder.decode(resp,"UTF-8");
						}
						if (dupe) ok=true;
					}
				} catch (Exception e) {
					Log.trace("REG",e);
					ok=false;
					err=(getString(R.string.servererror)+" ["+e.getMessage()+"]");
				}

				// The progress dialog is dismissed before any result dialog appears; failures here
				// are ignored, for example when the activity is already gone.
				runOnUiThread(new Runnable() {
					@Override
	                public void run() {
	                	try { if (null!=MyProgressDialog) MyProgressDialog.dismiss(); }
	                	catch (Exception e) {}
	                }
				});
				
				if (!ok) {
					// Even on failure the e-mail is saved, then read back and passed to
					// Log.submitLog.
					FileVMStore.setStringOption(".email", Email);
					Log.submitLog(FileVMStore.getStringOption(".email"), null);
					final String message=err;
					Log.i("REG","registration failed: "+err);
					RegisterActivity.this.runOnUiThread(new Runnable() {
						@Override
		                public void run() {
					new AlertDialog.Builder(RegisterActivity.this)
					.setMessage(message)
					.setCancelable(false)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.reg_fail)
					.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RegisterActivity.this.moveTaskToBack(true);
							RegisterActivity.this.finish();
						}
					})
					.setPositiveButton(R.string.try_again, null)
					.show();
					}});
				}
				else {
					Log.e("REG","REGISTRATION:"+RegPhone+"/"+cos+"/"+cosname);
					FileVMStore.setStringOption(".email", Email);
					// An account is stored only for a non-empty auth. An OK reply with an empty
					// password adds no account and shows no dialog, and the progress dialog is
					// already gone.
					if (!dupe) {
						if ((null!=auth)&&(0<auth.length())) {
							FileVMStore.addAccount("My Phone", RegPhone, auth, cos, cosname);
							AppConfig.IsRegistered=true;
							FileVMStore.setOption(".Register",true);
							MessageService.forcePhoneHome();
							dotips();
							successfulreg(auth);
						}
					}
					// DUPE marks the app registered but adds no account; OK opens the main
					// VoicemailPlus screen.
					if (dupe) {
						AppConfig.IsRegistered=true;
						FileVMStore.setOption(".Register",true);
						RegisterActivity.this.runOnUiThread(new Runnable() {
							@Override
			                public void run() {
						new AlertDialog.Builder(RegisterActivity.this)
						.setMessage(R.string.reg_already)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.reg_comp)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(RegisterActivity.this.getApplicationContext(),VoicemailPlus.class));
								finish();								
							}})
						.show();
						}});
					}
				}
			}
		}, "DoReg");
		registerThread.start();
	}

	/**
	 * Saves one built-in voicemail whose body is the tipscontent text and whose size is its
	 * character count, so the inbox is not empty after registration. It is called on the worker
	 * thread before successfulreg, and a save failure is only logged.
	 */
	void dotips() {
		// Add a received item so they can see the service
		String msg = getString(R.string.tipscontent);
		String size = Integer.toString(msg.length());
		String id = "20200608114342000000TESTTIP";
		Voicemail v = new Voicemail(null, "", id, RegPhone, "5550100000", RegPhone, "Voicemail+ Tips", size, msg, 1, 0, 1, 0, 3, null);
		try {
			FileVMStore.save(v);
		} catch (Exception e) {
			Log.trace("REG",e);
		}		
	}
	
	/**
	 * Millisecond timestamp used for the reading-time checks: 5000 ms in successfulreg2 and 8000
	 * ms in canadacheck.
	 */
	long howtotime;
	
	/**
	 * Continue within five seconds of howtotime shows youcouldntreadthatfast, which reopens this
	 * dialog; howtotime is not reset there. For example, a tap at 3 s brings the warning back, and
	 * a tap at 6 s sets AfterResume to 6, opens VoicemailPlus and finishes.
	 */
	void successfulreg2() {
		new AlertDialog.Builder(RegisterActivity.this)
		.setCancelable(false)
		.setMessage(R.string.cancelinstruct)
		.setIcon(R.drawable.redx)
		.setTitle(R.string.howtocancel)
		.setPositiveButton(R.string.reg_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (System.currentTimeMillis() < (howtotime+5000)) {
					youcouldntreadthatfast();
				}
				else {
					AppConfig.AfterResume = 6;
					startActivity(new Intent(RegisterActivity.this.getApplicationContext(),VoicemailPlus.class));
			        finish();								
				}
			}})
		.show();
	}

	void youcouldntreadthatfast() {
		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(R.string.cancelimportant)
		.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				successfulreg2();
			}})
		.show();
		
	}

	/**
	 * Called from the worker thread and from onCreate, so it posts to the UI thread. The message
	 * is auth placed between two string resources, and Continue resets howtotime so the
	 * five-second window counts from that tap.
	 */
	void successfulreg(final String auth) {
		RegisterActivity.this.runOnUiThread(new Runnable() {
			@Override
            public void run() {
		new AlertDialog.Builder(RegisterActivity.this)
		.setCancelable(false)
		.setMessage(RegisterActivity.this.getString(R.string.reg_comp_msg1)+" "+auth+RegisterActivity.this.getString(R.string.reg_comp_msg2))
		.setIcon(R.drawable.statlogo)
		.setTitle(R.string.reg_comp)
		.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppConfig.ClearList=true;
				AppConfig.AfterResume = 6;
				howtotime=System.currentTimeMillis();
				successfulreg2();
			}})
		.show();
	            }});
	}

/**
 * Continue within 8000 ms of howtotime shows a reminder that loops back here; after that it just
 * closes the dialog. Cancel finishes the activity.
 */
void canadacheck() {
	if ("4387934426,6478468219,4387935621".equals(AppConfig.VMNUMBER)) {
	new AlertDialog.Builder(this)
	.setCancelable(false)
	.setMessage("On some carriers in Canada, you MAY have to contact them to DISABLE VOICEMAIL and/or add Call Forwarding so that you can properly forward MISSED calls to our service. If you do not you may have issues where they do not forward your phone number to us so we will have to ask the caller or have other issues.  They MAY charge for these features or it may not work at all for you because of your carrier/plan and that is completely beyond our control. There are also settings on your device that can block your caller id (phone number) that will prevent the service from working properly, please make sure they are set properly. YOUR CARRIER MAY CHARGE YOU FOR ANY OF THESE FEATURES. If you need assistance, please use in app help to contact us.")
	.setTitle("SPECIAL INFORMATION FOR CANADA USERS")
	.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (System.currentTimeMillis() < (howtotime+8000)) {
				youcouldntreadthatfastcanada();
			}
		}})
	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();								
		}})
	.show();
	}
}

/**
 * Its only button calls canadacheck again, so the notice returns until enough time has passed.
 */
void youcouldntreadthatfastcanada() {
	new AlertDialog.Builder(this)
	.setCancelable(false)
	.setMessage("The information for Canada users is important.  Please read it and make sure that you understand it to prevent possible future issues.  Thanks!")
	.setIcon(R.drawable.redx)
	.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			canadacheck();
		}})
	.show();
}


/**
 * Any exception from the input method service is swallowed; hiding the keyboard is best-effort.
 */
void hideKeyboard(IBinder wtoken) {
	try {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(wtoken, 0);
	} catch (Exception e) {
	}
}

/**
 * Opens AccountsActivity with the extra "reg" set to true and closes this screen.
 */
void haveacnt(View v) {
	hideKeyboard(v.getWindowToken());
	Intent i = new Intent(getApplicationContext(),AccountsActivity.class);
	i.putExtra("reg", true);
	startActivity(i);
	finish();
}

}

/*
 * Edits or adds one voicemail account. onCreate fills the name, number and password fields from
 * the launching intent's extras. The Done or Save path checks the number locally and the password
 * length, then ValidateTask asks ValidateUser on a background thread. On success the
 * class-of-service data it returns is stored and done() hands everything back through setResult
 * before finishing; an invalid account or a failed connection shows a dialog instead. The
 * O-prefixed fields keep the values as opened so the back key can detect edits, and the first
 * account (Accounts == 0) is prefilled from AppConfig.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Forgotpw;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.ValidateUser;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

public final class AccountNew extends Activity {
	/**
	 * Set from ValidateUser's ErrCode only when validation returns 0; a nonzero value makes
	 * invalidalert show account_prob instead of invalid_account.
	 */
	int ErrorCode;
	private int id;
	private boolean isnew = true;
	private String AccountName = "";
	/**
	 * The O-prefixed fields are snapshots the back key compares against; for a new account they
	 * are blanked, so any typed value counts as a change.
	 */
	private String OAccountName = "";
	String AccountPhone = "";
	private String OAccountPhone = "";
	String AccountPassword = "";
	private String OAccountPassword = "";
	/**
	 * Cos, Cosname and ActType stay empty until a successful validation fills them, and done()
	 * passes them back in the result.
	 */
	String Cos = "";
	String Cosname = "";
	String ActType = "";
	

	private int Accounts;
	/**
	 * Comma-separated list of numbers already in use, which isnuminlist checks to reject
	 * duplicates.
	 */
	private String Nums = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accountnew);
        Bundle extras = getIntent().getExtras();  
        if (null != extras) {
            AccountName = OAccountName  = extras.getString("name");  
            AccountPhone = OAccountPhone= extras.getString("phone");
            AccountPassword = OAccountPassword = extras.getString("pw");  
            id = extras.getInt("id");  
            isnew = extras.getBoolean("new");
            // A missing nums extra becomes empty, so isnuminlist never splits null.
            Nums = extras.getString("nums"); if (null == Nums) Nums="";
            Accounts = extras.getInt("accounts");
            if (isnew) {
            	OAccountPassword = "";
            	OAccountPhone = "";
            	OAccountName = "";
            }
        }
		// With no accounts yet, the name and number are prefilled with the default description and
		// AppConfig.PhoneNumber, overriding any extras.
		if (Accounts == 0) {
			AccountName = getString(R.string.account_desc);
			AccountPhone = AppConfig.PhoneNumber;
		}
		EditText ed = (EditText) findViewById(R.id.accountname);
		ed.setText(AccountName);
		EditText ed1 = (EditText) findViewById(R.id.accountnewnum);
		ed1.setText(AccountPhone);
		if (isnew) {
			if (AccountName.length() != 0)
				ed1.requestFocus();
			setTitle(getString(R.string.addaccount));
		}
		EditText ed2 = (EditText) findViewById(R.id.actnewpassword);
		ed2.setText(AccountPassword);
		Button fpw = (Button) findViewById(R.id.forgotpw);
		fpw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetInfo.checkInternetConnection(getApplicationContext())) {
					localtoast(R.string.subrequest);
					EditText ved = (EditText) findViewById(R.id.accountnewnum);
					// Uses the number currently typed, not the saved one, together with the email
					// stored under the .email option.
					Forgotpw.forgotpw(UtilGenie.rawPhone(ved.getText().toString().trim()), AppConfig.PhoneNumber,FileVMStore.getStringOption(".email"));
				} else
					localtoast(R.string.nonet);
			}
		});

		Button d = (Button) findViewById(R.id.done);
		d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ved = (EditText) findViewById(R.id.accountnewnum);
				// The number is stored before isValidNumber runs because that check reads the
				// AccountPhone field; the password is read only after the number passes.
				AccountPhone = UtilGenie.rawPhone(ved.getText().toString());
				if (isValidNumber()) {
					EditText ved1 = (EditText) findViewById(R.id.actnewpassword);
					AccountPassword = ved1.getText().toString().trim();
					// Passwords shorter than four characters after trimming are rejected before
					// any network call.
					if (4 > AccountPassword.length()) {
						localtoast(R.string.bad_pass);
					} else {
						validate();
					}
				}
			}
		});
		Button r = (Button) findViewById(R.id.register);
		// The register button gets its listener only when the app is not registered or no account
		// exists yet.
		if (!AppConfig.IsRegistered || Accounts == 0) {
			r.setVisibility(View.VISIBLE);
			r.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					repeatregister();
				}
			});
		}
		Button h = (Button) findViewById(R.id.help);
		h.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AccountNew.this).setMessage(R.string.acthelp).setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Accounts == 0) {
		}
	}

	/**
	 * Reads all three fields back into state; an empty name falls back to the number, so a blank
	 * name with number 5551234 gives name 5551234.
	 */
	private void getVals() {
		EditText ed = (EditText) findViewById(R.id.accountname);
		AccountName = ed.getText().toString().trim();
		EditText ed1 = (EditText) findViewById(R.id.accountnewnum);
		AccountPhone = UtilGenie.rawPhone(ed1.getText().toString().trim());
		EditText ed2 = (EditText) findViewById(R.id.actnewpassword);
		AccountPassword = ed2.getText().toString().trim();
		if (AccountName.length() == 0) {
			AccountName = AccountPhone;
		}
	}

	void done(int action) {
		getVals();
		Intent myIntent = new Intent();
		myIntent.putExtra("name", AccountName);
		myIntent.putExtra("number", AccountPhone);
		myIntent.putExtra("pw", AccountPassword);
		// type is 1 when FileVMStore.ispfcos accepts the Cos returned by validation, otherwise 0.
		int AccountType = FileVMStore.ispfcos(Cos) ? 1 : 0;
		myIntent.putExtra("type", AccountType);
		myIntent.putExtra("id", id);
		myIntent.putExtra("new", isnew);
		myIntent.putExtra("action", action);
		myIntent.putExtra("cos",Cos);
		myIntent.putExtra("cosname",Cosname);
		myIntent.putExtra("acttype",ActType);
		myIntent.putExtra("update", true);
		setResult(RESULT_OK, myIntent);
		// Only the first account sets AppConfig.Sync, and a Cos of "2005" also sets NeedForward
		// and saves the preferences.
		if (Accounts == 0) {
			AppConfig.Sync = true;
			if ("2005".equals(Cos)) {
				AppConfig.NeedForward = true;
				AppSettings.saveprefs(this);
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			getVals();
			// Finishes at once when nothing differs from the opening values; otherwise a dialog
			// offers discard or continue. BACK is always consumed, and other keys return false.
			if (AccountPhone.equals(OAccountPhone) && AccountName.equals(OAccountName) && AccountPassword.equals(OAccountPassword))
				finish();
			else {
				new AlertDialog.Builder(this).setTitle(R.string.dischange).setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						finish();
					}

				}).setNegativeButton(R.string.cont, null).show();
			}
			eventConsumed = true;
			break;
		default:
			break;
		}
		return eventConsumed;
	}

	void validate() {
		ValidateTask vtask = new ValidateTask();
		// The Integer argument is ignored by doInBackground.
		vtask.execute(new Integer[] { 0 });

	}

	class ValidateTask extends AsyncTask<Integer, Integer, Boolean> {

		private AlertDialog ad;
		/**
		 * pass stays -1 unless validaterequest returns something else; onPostExecute maps 1 to
		 * success, 0 to invalid details and -1 to a connection error, and any other value shows
		 * nothing.
		 */
		private int pass = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad = checking();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Runs off the UI thread but writes the activity fields ErrorCode, Cos, Cosname and
			// ActType, which onPostExecute then reads on the UI thread.
			ErrorCode = 0;
			ValidateUser vu = new ValidateUser();
			pass = vu.validaterequest(AccountPhone, AccountPassword, false);
			if (1 == pass) {
				Cosname = vu.Cosname;
				Cos = vu.Cos;
				ActType = vu.ActType;
			}
			if (pass == 0 )
				ErrorCode = vu.ErrCode;
			Log.e("ANEW","validate fail="+pass+"/"+vu.Cosname+"/"+vu.Cos);
			// Always returns true; the outcome travels in pass instead.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
			if (null != ad)
				ad.dismiss();
			if (pass == 0)
				invalidalert();
			if (-1 == pass)
				canttalk();
			if (1 == pass) {
				// Success marks the app as registered before done() returns the account to the
				// caller.
				AppConfig.IsRegistered = true;
				done(0);
			}
			} catch (Exception ex) { Log.trace("ANEW",ex); }
		}

	}

	void invalidalert() {
		int r = R.string.invalid_account;
		if (ErrorCode != 0 ) {
			r = R.string.account_prob;
		}
		try {
		new AlertDialog.Builder(this)
				.setMessage(r)
				.setCancelable(false)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.badactinfo)

				.setNegativeButton(R.string.ok, null).show();
		} catch (Exception ex) {
		}

	}

	void canttalk() {
		try {
		new AlertDialog.Builder(this).setMessage(R.string.cannot_connect).setCancelable(false).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.servererror)

		.setNegativeButton(R.string.ok, null).show();
		} catch (Exception ex) {
			
		}
	}

	/**
	 * The progress dialog has no buttons and cannot be cancelled, so it stays until ValidateTask
	 * dismisses it.
	 */
	AlertDialog checking() {
		return new AlertDialog.Builder(this).setMessage(R.string.validating).setCancelable(false)
				.setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.badactinfo).show();
	}

	boolean isnuminlist() {
		// Splitting an empty Nums gives one empty string, which matches only an empty
		// AccountPhone.
		String[] nlist = Nums.split(",");
		for (String n : nlist) {
			if (n.equals(AccountPhone)) {
				return true;
			}
		}
		return false;
	}

	void localtoast(final int msg) {
		// Posts to the UI thread, so the toast can be shown from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getBaseContext(), getString(msg), Toast.LENGTH_LONG).show();
			}
		});
	}
	void repeatregister() {
		new AlertDialog.Builder(this).setMessage(R.string.repeatregister_text).setCancelable(false).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.register)

					.setNeutralButton(R.string.register, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Register sets the flags and finishes without calling setResult; Save
							// repeats the Done button's number and password checks.
							AppConfig.Registering = true;
							AppConfig.AfterResume = 66;
							finish();
						}
					}).setPositiveButton(R.string.cancel, null).setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int whichButton) {
							EditText ved = (EditText) findViewById(R.id.accountnewnum);
							AccountPhone = UtilGenie.rawPhone(ved.getText().toString());
							if (isValidNumber()) {
								EditText ved1 = (EditText) findViewById(R.id.actnewpassword);
								AccountPassword = ved1.getText().toString().trim();
								if (4 > AccountPassword.length()) {
									localtoast(R.string.bad_pass);
								} else {
									validate();
								}
							}
						}
					}).show();

	}
	boolean isValidNumber() {
		boolean rc = false;
		// Checks run in order and stop at the first failure, each with its own toast: a null
		// number, a number already in Nums, then UtilGenie.isOurNumber.
		if (null == AccountPhone) {
			localtoast(R.string.invalid_phone);
		} else if (isnuminlist()) {
			localtoast(R.string.duplicate);
		} else if (UtilGenie.isOurNumber(AccountPhone)){
			localtoast(R.string.invalid_phone);
		} else {
			rc = true;
		}
		return rc;
	}

	

}

/*
 * Lets the user view and change three email addresses held on a server for the account whose DNIS
 * and pw arrive as intent extras. Each onResume shows a non-cancelable progress dialog, fetches
 * the settings on a worker thread, then fills the three EditTextPreferences on the UI thread.
 * Every edit passes through validateemail before it is stored. onStop compares the fields with the
 * last server values and, if any differ, sends all four values back on another worker thread.
 * nosettings blocks this save unless at least one value was loaded.
 */
package com.prisaza.voicemailplus.settings;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.prisaza.voicemailplus.GetServerSettings;
import com.prisaza.voicemailplus.and.R;

public final class EmailSettings extends PreferenceActivity {
	EditTextPreference vmPref, faxPref, missedPref;
	/**
	 * These fields hold the last values received from or sent to the server. onStop compares
	 * against them, and validateemail falls back to them when input is rejected.
	 */
	String ServerVM = "";
	String ServerFax = "";
	String ServerMissed = "";
	String AccountNumber = "";
	String AccountPassword = "";
	/**
	 * Stays true until a fetch fills at least one field, so a failed or empty fetch never leads to
	 * a save.
	 */
	boolean nosettings = true;
	ProgressDialog ProgDialog;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nosettings = true;
		// Without extras there are no credentials, so the activity finishes before building any
		// preferences.
		Bundle e = getIntent().getExtras();
		if (e != null) {
			AccountNumber = e.getString("DNIS");
			AccountPassword = e.getString("pw");
			setPreferenceScreen(createPreferenceHierarchy());
			getListView().setBackgroundColor(Color.BLACK);
		} else {
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		dismissprog();
		if (!nosettings) {// settings were loaded from the server
			int changed = 0;
			if (vmPref != null && !vmPref.getText().equals(ServerVM)) {
				ServerVM = vmPref.getText();
				changed = 1;
			}
			if (!faxPref.getText().equals(ServerFax)) {
				ServerFax = faxPref.getText();
				changed = 1;
			}
			if (missedPref != null && !missedPref.getText().equals(ServerMissed)) {
				ServerMissed = missedPref.getText();
				changed = 1;
			}
			if (1 == changed) {// yes we made a change
				saveemailsettings();
			}
		}
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				getApplicationContext());

		vmPref = new EditTextPreference(this);
		vmPref.setDialogTitle(R.string.vmemail);
		vmPref.setKey("vmemail");
		vmPref.setTitle(R.string.vmemail);
		vmPref.setSummary("");
		// Returning false stops the framework from storing the raw input; setText stores the
		// validated string instead. A rejected address therefore reverts to ServerVM.
		vmPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = validateemail(newValue.toString(), ServerVM);
				vmPref.setSummary(value);
				vmPref.setText(value);
				return false;
			}
		});
		root.addPreference(vmPref);

		faxPref = new EditTextPreference(this);
		faxPref.setDialogTitle(R.string.faxemail);
		faxPref.setKey("faxemail");
		faxPref.setTitle(R.string.faxemail);
		faxPref.setSummary("");
		faxPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = validateemail(newValue.toString(), ServerFax);
				faxPref.setSummary(value);
				faxPref.setText(value);
				return false;
			}
		});
		root.addPreference(faxPref);

		missedPref = new EditTextPreference(this);
		missedPref.setDialogTitle(R.string.missedemail);
		missedPref.setKey("missedemail");
		missedPref.setTitle(R.string.missedemail);
		missedPref.setSummary("");
		missedPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = validateemail(newValue.toString(), ServerMissed);
				missedPref.setSummary(value);
				missedPref.setText(value);

				return false;
			}
		});
		root.addPreference(missedPref);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		doemailsettings();
	}

	// validate entered email
	String validateemail(String testval, String defaultval) {
		String temp = testval.trim();
		if (temp.length() == 0) {
			return temp;
		}
		if (temp.contains(" ") || temp.contains("@") == false
				|| temp.contains(".") == false || temp.contains("\t")
				|| temp.contains("\\") || temp.contains("*")
				|| temp.contains("'") || temp.contains("\"")
				|| temp.endsWith("@") || temp.endsWith(".")) {
			localtoast(getBaseContext().getString(R.string.invalid_email));
			return defaultval;
		}
		return temp;
	}

	private void doemailsettings() {

		// show dialog
		ProgDialog = new ProgressDialog(this);
		ProgDialog.setMessage(getBaseContext().getString(R.string.getsettings));
		ProgDialog.setIndeterminate(true);
		ProgDialog.setCancelable(false);
		ProgDialog.show();

		Thread getThd = new Thread(new Runnable() {
			public void run() {

				Looper.prepare();

				GetServerSettings gs = new GetServerSettings();
				// The result is read as flat code/value pairs: r[i] is a code and r[i + 1] is its
				// value.
				final String r[] = gs.getSettings("61,18,231,55",
						AccountNumber, AccountPassword, false, null);
				if (r == null) {
					// rescode "101" selects the bad-password message, and any other failure shows
					// the generic server error; either way the activity then closes.
					if ("101".equals(gs.rescode)) {
						localtoast(getBaseContext().getString(
								R.string.sync_bad_pw));
					} else {
						localtoast(getBaseContext().getString(
								R.string.servererror));
					}
					nosettings = true;
					finish();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Boolean missedEnabled = true; // assume it is
							for (int i = 0; i < r.length; i += 2) {
								if (vmPref != null && "18".equals(r[i])) {
									ServerVM = r[i + 1];
									vmPref.setText(ServerVM);
									vmPref.setSummary(ServerVM);
									nosettings = false;
									continue;
								}
								if (faxPref != null && "231".equals(r[i])) {
									ServerFax = r[i + 1];
									faxPref.setText(ServerFax);
									faxPref.setSummary(ServerFax);
									nosettings = false;
									continue;
								}
								if (missedPref != null && "55".equals(r[i])) {
									if (missedEnabled) {
										ServerMissed = r[i + 1];
									} else {
										ServerMissed = "";
									}
									missedPref.setText(ServerMissed);
									missedPref.setSummary(ServerMissed);
									nosettings = false;
									continue;
								}
								if ("61".equals(r[i]) && "N".equals(r[i + 1])) {
									//no missed call preference
									missedEnabled = false;
									continue;
								}
							}
						}
					});
				}
				// Runs on both paths. dismissprog posts its work to the UI thread, so it can be
				// called from this worker.
				dismissprog();
			}
		});
		getThd.start();

	}

	// save settings
	private void saveemailsettings() {

		Thread SaveThd = new Thread(new Runnable() {
			public void run() {

				Looper.prepare();

				localtoast(getBaseContext().getString(R.string.saving));
				// Values follow the code order "18,231,55,61": VM, fax, missed, then a flag
				// derived from the missed address. The flag is "N" when that address is null or
				// empty and "Y" otherwise, so ServerMissed "" sends {vm, fax, "", "N"}.
				String setvals[] = new String[4];
				setvals[0] = ServerVM;
				setvals[1] = ServerFax;
				setvals[2] = ServerMissed;
				if (ServerMissed == null || ServerMissed.length() == 0) {
					setvals[3] = "N";
				} else {
					setvals[3] = "Y";
				}

				GetServerSettings gs = new GetServerSettings();

				// Unlike the fetch, this call passes true and setvals. A null result is reported
				// as a server error, anything else as saved.
				final String r[] = gs.getSettings("18,231,55,61", AccountNumber,
						AccountPassword, true, setvals);
				if (r == null) {
					localtoast(getBaseContext()
							.getString(R.string.servererror));
				} else {
					localtoast(getBaseContext().getString(R.string.saved));
				}
				dismissprog();

			}
		});
		SaveThd.start();

	}

	/**
	 * Posts the toast to the UI thread so worker threads can call this.
	 */
	void localtoast(final CharSequence msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posts the dismissal to the UI thread and clears ProgDialog there, so later calls do nothing.
	 * Any exception from dismiss is swallowed.
	 */
	void dismissprog() {
		if (ProgDialog != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						ProgDialog.dismiss();
						ProgDialog = null;
					} catch (Exception e) {
					}
				}
			});

		}
	}

}

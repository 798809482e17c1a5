/*
 * Shows a help-request screen where the user enters an email address and a problem description,
 * and the screen sends them to the server; other buttons lead to password recovery, cancellation
 * or troubleshooting. The send handler checks the email first, then the text. Text that reads like
 * a cancellation goes to the cancellation flow. Otherwise the handler stores the email, starts a
 * background submission and finishes the screen. When accounts exist, onCreate also starts a
 * background query for current issues, and processIssues turns the JSON reply into the text of the
 * issues view. Worker threads reach the UI only through setStatusSafe and setIssueText, which post
 * to the UI thread.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Forgotpw;
import com.prisaza.voicemailplus.G;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.ServiceChecks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class HelpReqActivity extends Activity {
	private final static String		TAG = "HLP";
	
	/**
	 * Resolves the string resource on the caller's thread, then hands it to the String overload,
	 * which posts a short toast.
	 */
	void setStatusSafe(int id) {
		setStatusSafe(getString(id));
	}
	
	/**
	 * Callable from worker threads: the toast is posted to the UI thread, because
	 * submitErrorReport and checkIssues run off it.
	 */
	void setStatusSafe(final String txt) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setStatus(txt, Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * Null text shows nothing. The application context keeps the toast independent of this
	 * activity, which may already be finishing.
	 */
	void setStatus(String txt, int timelen){
		if (txt != null) {
			Toast.makeText(getApplicationContext(), txt, timelen).show();
		}
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_helprequest);
		
		// Captured once as a final local, so the click handler and the submission thread see the
		// value from creation time, even after the handler resets AppConfig.ExceptionReport.
		final boolean exceptionreport = AppConfig.ExceptionReport;
		
		final EditText email = (EditText) findViewById(R.id.exceptopnemail);
		email.setText(AppConfig.Email);
		
		final EditText textbox = (EditText) findViewById(R.id.errorinfo);
		textbox.setEllipsize(TextUtils.TruncateAt.END);
		textbox.setHorizontallyScrolling(false);
		
		// An exception report replaces the normal help title with a fixed apology.
		String t = getString(R.string.helprequest);
		if (exceptionreport) {
			t = "Oops, that wasn't supposed to happen!";
		}
		setTitle(t);
		
		Button send = (Button) findViewById(R.id.send_button);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				AppConfig.Email = email.getText().toString().trim();
				if (null != AppConfig.Email) {
					if ((7 > AppConfig.Email.length()) || !AppConfig.Email.contains("@") || !AppConfig.Email.contains(".")) {
						BadEmail();
						return;
					}
				}
				
				String text = textbox.getText().toString().trim();
				// Checked before the length rule, so a short text such as "cancel" still reaches
				// the cancellation flow instead of the too-short dialog.
				if (canceltest(text)) {
					cancelsub();
					return;
				}
				
				// After trimming, reports under 10 characters get a dialog that also offers
				// cancellation.
				if (10 > text.length()) {
					BadReport();
					return;
				}
				
				// Persisted only after both checks pass; the forgot-password button reads the
				// address back from this option.
				FileVMStore.setStringOption(".email", AppConfig.Email);
				submitErrorReport(AppConfig.Email, text, exceptionreport);
				// Cleared at once so the next opening shows the normal title; the submission
				// thread already holds its own copy of the flag.
				AppConfig.ExceptionReport = false;
				finish();
			}
		});
		
		Button fpw = (Button) findViewById(R.id.forgotpw);
		fpw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setStatusSafe(R.string.subrequest);
				// Sends the persisted email option, not the field's current text.
				Forgotpw.forgotpw(AppConfig.PhoneNumber, null, FileVMStore.getStringOption(".email"));
				finish();
			}
		});
		
		Button can = (Button) findViewById(R.id.cancel);
		can.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				cancelsub();
			}
		});
		
		Button ts = (Button) findViewById(R.id.troublshoot);
		ts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				startActivity(new Intent(getApplicationContext(), ServiceChecks.class));
				finish();
			}
		});
		
		// Without at least one account there are no credentials for the issues query, so the
		// lookup is skipped.
		if ((null == AppConfig.AccountList) || (0 == AppConfig.AccountList.size())) {
			return;
		}
		TextView ci = (TextView) findViewById(R.id.currentissues);
		ci.setVisibility(View.VISIBLE);
		// Placeholder until checkIssues replaces or hides it through setIssueText.
		ci.setText("Checking for current issues");
		checkIssues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * OK returns to the form for more detail; the negative button goes to the cancellation flow
	 * instead.
	 */
	void BadReport() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.helprequest)
			.setTitle(R.string.tooshort)
			.setMessage(R.string.shortreport)
			.setCancelable(false)
			.setNegativeButton(R.string.cancelact, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					cancelsub();
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}
	
	/**
	 * Network work runs on its own thread; Looper.prepare gives that thread a message queue for
	 * Looper-bound objects created on it.
	 */
	void submitErrorReport(final String email, final String text, final boolean exceptionreport) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try{
					String p = Log.commondata(email);
					String settings = Log.commonreportdata(false);
					settings += VoicemailPlus.vmdata();
					if (exceptionreport) {
						// The appended flag is "false" for an exception report and "true" for a
						// report the user started.
						p += ",manual,false";
					} else {
						p += ",manual,true";
					}
					// Name and value pairs: the status and settings dump, then the user's text.
					String e[] = { "laststatus", settings,
							"errtext", text };
					MiddleComm mc = new MiddleComm();
					mc.NOSESSION = true;
					
					int tries = 0;
					String u = "android_report.php";
					// Up to three attempts. A 200 response sets tries to 4, so the loop ends after
					// the increment. Exceptions are logged, and the next attempt follows with no
					// delay.
					for (tries = 0; 3 > tries; ++tries) {
						Log.d(TAG, "submit try #" + (tries+1));
						try {
							mc.getString(null, null, u, p, e);
							if (HttpURLConnection.HTTP_OK == mc.HTTPRC) {
								tries = 4;
							}
						} catch (Exception e1) {
							Log.trace(TAG, e1);
						}
					}
					
					// Only the last attempt's status decides the outcome; after three failures a
					// server-error toast is the only result.
					if (HttpURLConnection.HTTP_OK != mc.HTTPRC) {
						setStatusSafe(R.string.servererror);
						return;
					}
					
					helpsubmitted(email);
				} catch (Exception exe) {
					setStatusSafe(R.string.servererror);
				}
			}
		}.start();
	}
	
	void BadEmail() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.helprequest)
			.setTitle(R.string.email_fail)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		
	}
	
	static boolean canceltest(String text) {
		boolean f = true;
		final String[] ctxt = {
				"cancel", "delete", "disable",
				"remove", "uninstall", "un-install",
				"stop", "unsubscribe", "un-subscribe"
		};
		final String[] wtxt = {
				"wanttocancel", "getridof", "offmyphone"
		};
		// Tabs and other whitespace stay in the text, so "stop" preceded by a tab does not match
		// startsWith.
		String canceltest = text.replace(" ", "").replace("\r", "").replace("\n", "").toLowerCase();
		if (canceltest.endsWith("cancel") || canceltest.endsWith("cancell")) {
			return f;
		}
		for (int i = 0; i<ctxt.length; ++i) {
			if (canceltest.startsWith(ctxt[i])) {
				return f;
			}
		}
		for (int i = 0; i<wtxt.length; ++i) {
			if (canceltest.contains(wtxt[i])) {
				return f;
			}
		}
		return false;
	}
	
	void helpsubmitted(String email) {
		// The address is appended directly after the resource text.
		setStatusSafe(getString(R.string.helpsub) + email);
	}
	
	/**
	 * For the carriers matched by name or ID, opens the cancellation screen with no confirmation;
	 * everyone else gets a confirm dialog posted to the UI thread.
	 */
	void cancelsub() {
		if (AppConfig.Carrier.contains("BOOST") || AppConfig.Carrier.contains("BST") || 
				1002==AppConfig.CarrierID || 1010==AppConfig.CarrierID && 1009!=AppConfig.CarrierID) {
			startCancel();
			return;
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(HelpReqActivity.this)
						.setMessage(R.string.cancelmessage)
						.setCancelable(true)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.cancel)
						.setNegativeButton(R.string.dontcancel, null)
						.setPositiveButton(R.string.yescancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startCancel();
							}
						}).show();
				} catch (Exception e1) {
				}
			}
		});
	}
	
	/**
	 * Finishing here keeps Back from returning to the help form.
	 */
	void startCancel() {
		startActivity(new Intent(getApplicationContext(), CancelActivity.class));
		finish();
	}
	
	/**
	 * Uses the decor view's window token so the keyboard hides whichever field has focus; a
	 * failure is ignored and the button action proceeds.
	 */
	void hideKeyboard() {
		IBinder token = getWindow().getDecorView().getWindowToken();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		try {
			inputMethodManager.hideSoftInputFromWindow(token, 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * At most two requests with the first account's credentials. The second sets FORCENEWSESSION,
	 * which serves the -2 invalid-session case. A return of 1 sets count to 99 to stop; -1, 0 or
	 * -2 lead to a second try. A null reply or an exception hides the view, shows a server-error
	 * toast and stops.
	 */
	void checkIssues() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				for (int count = 0; 2 > count; ++count) {
					try{
						String p = "request,currentissues,ver," + G.APP_VERSION + ",carrier," + AppConfig.Carrier;
						MiddleComm mc = new MiddleComm();
						if (0 != count) {
							mc.FORCENEWSESSION = true;
						}
						String r = mc.getString(AppConfig.AccountList.get(0).accountnumber, AppConfig.AccountList.get(0).password, "app_help.php", p, null);
						if (null == r) {
							Log.d(TAG, "ERROR null");
							setIssueText(null);
							setStatusSafe(R.string.servererror);
							break;
						} else {
							int rc = processIssues(r);
							if ((-2 == rc) && (0 != count)) {
								setIssueText(null);
							}
							count = (1==rc) ? 99 : count;
						}
					} catch (Exception exe) {
						setStatusSafe(R.string.servererror);
						setIssueText(null);
						break;
					}
				}
			}
		}.start();
	}
	
	/**
	 * Return codes: -1 when "results" is missing (view hidden), -2 for a FAIL whose reason is
	 * "invalid session" (view untouched, caller retries), 0 on any parse error (view hidden), and
	 * 1 after showing the joined "en" texts.
	 */
	int processIssues(String issues) {
		String issueText = "";
		try {
			JSONObject resp = new JSONObject(issues);
			if (false == resp.has("results")) {
				setIssueText(null);
				return -1;
			}
			
			if (resp.has("status") && "FAIL".equals(resp.getString("status"))) {
				// Here "results" is read as an object; a FAIL with another reason falls through to
				// getJSONArray, which throws for an object and ends in the catch, returning 0.
				if ("invalid session".equals(resp.getJSONObject("results").getString("reason").toLowerCase())) {
					return -2; // try once more
				}
			}
			
			JSONArray result = resp.getJSONArray("results");
			for (int i=0; i<result.length(); ++i) {
				JSONObject issue = result.getJSONObject(i);
				if (false == issue.has("en")) {
					continue;
				}
				issueText += issue.getString("en");
				// The separator is skipped only after the final array entry, so when that entry
				// lacks "en" the text ends with a newline.
				if (i+1 != result.length()) {
					issueText += "\n";
				}
			}
		} catch (Exception e) {
			Log.trace(TAG, e);
			setIssueText(null);
			return 0;
		}
		setIssueText(issueText);
		return 1;
	}
	
	/**
	 * Null or empty text hides the view, so an empty issue list leaves nothing on screen.
	 */
	void setIssueText(final String issues) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView ci = (TextView) findViewById(R.id.currentissues);
				if ((null == issues) || (0 == issues.length())) {
					ci.setVisibility(View.GONE);
				} else {
					ci.setVisibility(View.VISIBLE);
					ci.setText(issues);
				}
			}
		});
	}
}

/*
 * Runs the help screen, where onCreate wires each button to an information dialog, another
 * activity, or a multi-step flow. Re-registration goes in stages: repeatregister asks for
 * confirmation, registeragain wipes stored data on a worker thread behind a blocking progress
 * dialog, register may show a carrier notice, and doregister opens the registration screen and
 * closes this one. The progress and toast helpers move their work onto the UI thread, so worker
 * threads can call them. Several steps set static fields on AppConfig that other screens share.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Forgotpw;
import com.prisaza.voicemailplus.G;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.Forwarding;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.settings.ServiceChecks;

public class Help extends Activity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Compares the current thread with the main looper's thread, so this is true only on the UI
	 * thread.
	 */
	private static boolean isUIThread() {
	    return (Thread.currentThread() == Looper.getMainLooper().getThread());
	}
	
	/**
	 * Holds the one blocking progress dialog this screen owns; every path that dismisses it also
	 * resets it to null, so a later call builds a fresh one.
	 */
	ProgressDialog MyProgressDialog;


	/**
	 * Can be called from any thread: off the UI thread the work is posted with runOnUiThread, and
	 * on it the helper runs directly, because dialogs may only be touched on the UI thread.
	 */
	void displayProgressCircle(final String txt, final int action) {
		if (!isUIThread())
			runOnUiThread(new Runnable() {
				public void run() {
					displayProgressCircleHelper(txt, action);
				}
			});
		else
			displayProgressCircleHelper(txt, action);
	}
	/**
	 * Action codes: 0 shows a dialog with text, or dismisses it when text is null; 1 clears both
	 * the title-bar spinner and the dialog; 2 and 3 only turn the title-bar spinner on or off; 4
	 * creates or updates the dialog. Any other value does nothing. Exceptions are swallowed
	 * throughout so a window failure never escapes.
	 */
	void displayProgressCircleHelper(final CharSequence text, final int action) {
		switch (action) {
		case 0: /*making it progress*/
			if (text == null) {
				/*hiding and destroying it first*/
				if (MyProgressDialog != null) {
					try {
						MyProgressDialog.dismiss();
					} catch (Exception e) {
					}
					MyProgressDialog = null;
				}
			} else {
				if (MyProgressDialog != null) {
					try {
						MyProgressDialog.dismiss();
					} catch (Exception e) {
					}
					MyProgressDialog = null;
				} else {
					MyProgressDialog = new ProgressDialog(Help.this);
				}
				if (MyProgressDialog != null) {
					try {
						MyProgressDialog.setMessage(text);
						MyProgressDialog.setIndeterminate(true);
						MyProgressDialog.setCancelable(false);
						MyProgressDialog.show();
					} catch (Exception e) {
						// If showing fails, the reference is dropped so the next call starts from
						// scratch instead of reusing a broken dialog.
						MyProgressDialog = null;
					}
				}
			}
			break;
		case 1: /*hiding it*/
			try {
				// Case 1 also clears the title-bar spinner, so one call removes both progress
				// indicators.
				Help.this.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
			}
			if (MyProgressDialog != null) {
				try {
					MyProgressDialog.dismiss();
				} catch (Exception e) {
				}
				MyProgressDialog = null;
			}
			break;
		case 2: /*making it progress*/
			try {
				Help.this.setProgressBarIndeterminateVisibility(true);
			} catch (Exception e) {
			}
			break;
		case 3: /*hiding progress bar*/
			try {
				Help.this.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
			}
			break;
		case 4: // create and show dialog box****
			// The first call creates the dialog, and later calls only replace its text. For
			// example, ("A",4) shows A, ("B",4) keeps the same dialog showing B, and (null,4)
			// dismisses it along with the title spinner.
			if (MyProgressDialog == null) {
				try {
					MyProgressDialog = new ProgressDialog(Help.this);
					MyProgressDialog.setMessage(text);
					MyProgressDialog.setIndeterminate(true);
					MyProgressDialog.setCancelable(false);
					MyProgressDialog.show();
				} catch (Exception e) {
					MyProgressDialog = null;
				}
			} else {
				try {
					// change box defaults to new defaults!
					if(text==null) {
						Help.this.setProgressBarIndeterminateVisibility(false); // get rid of title one too
						if (MyProgressDialog != null) {
							MyProgressDialog.dismiss();
							MyProgressDialog = null;
						}
					} else
						MyProgressDialog.setMessage(text);
				} catch (Exception e) {
				
				// no progress bars if we can't do a dialog box
				}
			}
			break;
		}
	}

	// status messages****************************************************************************
	void setStatusSafe(final int resID) {
		setStatusSafe(getString(resID));
	}

	void setStatusSafe(final String txt) {
		// The status is stored right away on the calling thread, while the toast is posted to the
		// UI thread, so this is usable from worker threads.
		AppConfig.LastStatus = txt;
		runOnUiThread(new Runnable() {
			public void run() {
				setStatus(txt, Toast.LENGTH_SHORT);
			}
		});
	}

	void setStatus(final String txt, int timelen) {
		// Null text is ignored. The application context ties the toast to the app rather than to
		// this activity's window.
		if (txt != null)
			Toast.makeText(getApplicationContext(), txt, timelen).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// This repeating animation is started only on the troubleshoot button below.
		Animation animAlpha1 = AnimationUtils.loadAnimation(Help.this,R.anim.transrepeat);
		
		Help.this.setTitle(R.string.help);

		Button b = (Button) Help.this.findViewById(R.id.about);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayAbout();
			}
		});
		b = (Button) Help.this.findViewById(R.id.helpreq);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),HelpReqActivity.class));
			}
		});
		Button c = (Button) Help.this.findViewById(R.id.troubleshoot);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),ServiceChecks.class));
			}
		});
		c.startAnimation(animAlpha1);

		c = (Button) Help.this.findViewById(R.id.whatsnew);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WhatsNewDialog();
			}
		});

		c = (Button) Help.this.findViewById(R.id.privacy);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayPrivacy();
			}
		});

		c = (Button) Help.this.findViewById(R.id.forgotpw);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toast appears before the request is made; the request uses the stored phone
				// number and the ".email" option, with null as its second argument.
				setStatusSafe(R.string.subrequest);
				Forgotpw.forgotpw(AppConfig.PhoneNumber,null,FileVMStore.getStringOption(".email"));
			}
		});

		c = (Button) Help.this.findViewById(R.id.activate);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),Forwarding.class));
				// Finishing here means Back from the forwarding screen does not return to help.
				finish();
			}
		});

		c = (Button) Help.this.findViewById(R.id.cancel);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cancellation flow starts only when countAccounts(true) returns 0; otherwise
				// the user just sees a toast.
				if(FileVMStore.countAccounts(true)==0)
					cancelsub();
				else
					setStatusSafe("Can't cancel non-VM+ accounts");
			}
		});

		c = (Button) Help.this.findViewById(R.id.nomsg);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nomessagehelp();
			}
		});

		c = (Button) Help.this.findViewById(R.id.register);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Help.this.repeatregister();
			}
		});

		c = (Button) Help.this.findViewById(R.id.works);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayHowItWorks();
			}
		});

		c = (Button) Help.this.findViewById(R.id.use);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayHowToUse();
			}
		});

		c = (Button) Help.this.findViewById(R.id.faq);
		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayHelp();
			}
		});

	}
	void WhatsNewDialog() {
		try {
		// Building and showing are wrapped so any failure is swallowed. The message is rendered
		// from HTML, and the empty OK listener relies on the dialog closing itself.
		new AlertDialog.Builder(Help.this)
		  .setMessage(Html.fromHtml(getString(R.string.newwhatsnew)))
		  .setCancelable(true)
 		  .setTitle(R.string.whatsnew_title)
		  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
		})
		.show();
		} catch(Exception e) {
		}
	}
	void displayPrivacy() {
		new AlertDialog.Builder(Help.this)
		  .setMessage(R.string.privtxt)
		  .setIcon(R.drawable.ic_help)
		  .setTitle(R.string.privacy)
		  .setPositiveButton(R.string.ok, null)
		  .show();
	}
	void displayHowItWorks() {
		new AlertDialog.Builder(Help.this)
		  .setMessage(R.string.howitworks_text)
		  .setIcon(R.drawable.ic_help)
		  .setTitle(R.string.fvmp)
		  .setPositiveButton(R.string.ok, null)
		  .show();
	}

	void displayHowToUse() {
		new AlertDialog.Builder(Help.this)
		  .setMessage(R.string.howtouse_text)
		  .setIcon(R.drawable.ic_help)
		  .setTitle(R.string.fvmp)
		  .setPositiveButton(R.string.ok, null)
		  .show();
	}

	/**
	 * The text is made from the app name string, fixed text and the AppConfig version constant.
	 */
	void displayAbout() {
		new AlertDialog.Builder(Help.this)
		  .setMessage(	getString(R.string.fvmp)+"\n\n (C) 2007-2018 Acme Voice Labs\n\n"+getString(R.string.version)+" "+AppConfig.FVMP_VERSION
				+" 11/29/2018")
		  .setIcon(R.drawable.ic_help)
		  .setTitle(R.string.fvmp)
		  .setPositiveButton(R.string.ok, null)
		  .show();
	}
	
	void displayHelp() {
		new AlertDialog.Builder(Help.this)
		  .setMessage(R.string.help_text)
		  .setIcon(R.drawable.ic_help)
		  .setTitle(R.string.fvmp)
		  .setPositiveButton(R.string.ok, null)
		  .show();
	}
	void repeatregister() {
		{
			// The dialog is not cancelable, so a button must be pressed: the negative button,
			// labelled register, starts the flow, while the positive button, labelled cancel, only
			// closes it.
			new AlertDialog.Builder(Help.this)
			  .setMessage(R.string.repeatregister_text)
			  .setCancelable(false)
			  .setIcon(R.drawable.alert_dialog_icon)
			  .setTitle(R.string.register)
			  .setNegativeButton(R.string.register, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton) {
			    	  // The flag is raised before the wipe begins; nothing in this file clears it.
			    	  AppConfig.Registering=true;
			    	  registeragain();
			      }
			  })
			  .setPositiveButton(R.string.cancel, null)
			  .show();
		}
	}
	void registeragain() {
		// Action 0 with text puts up a non-cancelable dialog that blocks input while the data is
		// deleted.
		displayProgressCircle(getString(R.string.pleasewait), 0);
		Thread deleteThd = new Thread(new Runnable() {
			public void run() {
				// Gives the worker thread a message queue, so code run here that needs a Looper on
				// its own thread can work.
				Looper.prepare();
				try {
					// The flag is set and data deleted with false, then a fixed two-second pause
					// keeps the dialog up. Exceptions are swallowed, so hiding the dialog and
					// registering still happen after a failure.
					AppConfig.ClearList=true;
					FileVMStore.DeleteData(false);
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				// Back on the UI thread, the dialog is hidden before register runs, so it is gone
				// before any notice or new activity appears.
				runOnUiThread(new Runnable() {
					public void run() {
						displayProgressCircle(null, 1);
						register();
					}
				});
			}
		});
		deleteThd.start();

	}
	void register() {
		// A carrier name containing either substring, or one of the three listed IDs, gets a
		// notice first. Ignore goes on to doregister, and uninstall opens the system uninstall
		// screen for G.APP_PACKAGE and closes this activity. runOnUiThread runs the block at once
		// when already on the UI thread, as it is when called from registeragain.
		if(AppConfig.Carrier.contains("BOOST")
			||AppConfig.Carrier.contains("BST")
			||1002==AppConfig.CarrierID ||1010==AppConfig.CarrierID ||1009==AppConfig.CarrierID
			) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
						new AlertDialog.Builder(Help.this)
						  .setMessage(R.string.carriermessage)
						  .setCancelable(true)
						  .setIcon(R.drawable.alert_dialog_icon)
						  .setTitle(R.string.notice)
						  .setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int whichButton) {
						    	  doregister();
						      }
						})
						  .setNegativeButton(R.string.uninstall, new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int whichButton) {
						          Uri uninstallUri = Uri.parse("package:"+G.APP_PACKAGE);
						          Intent intent = new Intent(Intent.ACTION_DELETE, uninstallUri);
						          startActivity(intent);
						          Help.this.finish();
						      }
						})
						.show();
						} catch(Exception e2){
						}
					}
				});
		} else
			doregister();
	}
	void doregister() {

		// Closing help means Back from registration skips this screen.
		startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
		finish();
	}
	void cancelsub() {
		// Matching carriers go straight to the cancel screen with no confirmation; all others get
		// a dialog to confirm, back out, or open a help request.
		if(AppConfig.Carrier.contains("BOOST")
			||AppConfig.Carrier.contains("BST")
			||1002==AppConfig.CarrierID ||
			(1010==AppConfig.CarrierID)
			)
			startCancel();
		else
		runOnUiThread(new Runnable() {
			public void run() {
				try {
				new AlertDialog.Builder(Help.this)
				  .setMessage(R.string.cancelmessage)
				  .setCancelable(true)
				  .setIcon(R.drawable.alert_dialog_icon)
				  .setTitle(R.string.cancel)
				  .setNegativeButton(R.string.dontcancel, null)
				  .setPositiveButton(R.string.yescancel, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int whichButton) {
				    	  startCancel();
				      }
				  })
				  .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int whichButton) {
							startActivity(new Intent(getApplicationContext(),HelpReqActivity.class));
				      }
				  })
				.show();
				} catch(Exception e2){
				}

			}
		});

	}
	void startCancel() {
		// Unlike doregister, help stays open, so Back from the cancel screen returns here.
		startActivity(new Intent(getApplicationContext(), CancelActivity.class));
	}
	
	
	void nomessagehelp() {
		// The counter is reset to 0 each time this dialog is opened from the button.
		MessageService.NoMessageHelp=0;
		
		try{
 			new AlertDialog.Builder(Help.this)
			  .setMessage(R.string.nomessagehelp)
			  .setCancelable(true)
			  .setIcon(R.drawable.alert_dialog_icon)
			  .setTitle(R.string.nomessageshelp)
			  .setPositiveButton(R.string.ok, null)
			  .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton) {

					// The flag is set to true before settings open; nothing in this file resets
					// it.
					AppConfig.BYPASSPWOK = true;

					Intent myIntent = new Intent( getApplicationContext(), PrefCats.class);
					startActivity(myIntent);
			      }
			  })
			  .setNegativeButton(R.string.forward, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton) {

					// Unlike the activate button, this leaves help open beneath the forwarding
					// screen.
					startActivity(new Intent(getApplicationContext(),Forwarding.class));

			      }
			  })
			  .show();
		} catch(Exception e) {
		}
	}

}

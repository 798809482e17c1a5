/*
 * Cancels the account from the device in stages. onResume first checks that exactly one stored
 * account exists and asks for its password, or goes straight to cancelling for some carriers. The
 * cancel button needs the terms box ticked, then cancelhelper runs cancelthread on a worker thread
 * to send the request through MiddleComm and read the XML reply. On success doDeleteData wipes
 * local data and calls cancelForward, which dials deactivation codes; each dial leaves the screen,
 * and onResume with Forward set dials the next code or starts the uninstall. The steps share the
 * fields comment, PWOK, Forward and ProgDialog and the static AppConfig values.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.G;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.net.URLDecoder;
import java.util.AbstractList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * Cancel VoicemailPlus
 * 
 */
public final class CancelActivity extends Activity {
	final String TAG="CAN";
	/**
	 * The progress dialog being shown, or null when there is none; worker threads change it only
	 * through runOnUiThread.
	 */
	ProgressDialog ProgDialog;
	/**
	 * PWOK is set once the password is accepted so later resumes do not ask again. Forward is true
	 * while codes are being dialed and sends onResume into its dialing branch.
	 */
	boolean PWOK,Forward; 
	/**
	 * Text sent with the cancel request; filled from the comment box or, for the carriers handled
	 * in onResume, with a carrier marker.
	 */
	String comment="";

	@Override 
	public void onDestroy(){
		super.onDestroy();
		PWOK=false;
	}

	@Override
	public void onPause() {
		super.onPause();
        // Dismissing on pause keeps the dialog from outliving the window; any exception from
        // dismiss is ignored.
        if (ProgDialog != null) {
            try { ProgDialog.dismiss(); } catch (Exception e) { }
            ProgDialog = null;
        }

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canceldialog);
		 
		Button b = (Button) findViewById(R.id.dontcancel);	
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText ed=(EditText)findViewById(R.id.comment);
				String c=ed.getText().toString().trim();
				String l=c.toLowerCase();
				// Any listed word in the lowercased text replaces the whole comment with a fixed
				// marker; "this app sucks" contains "suck", so the comment sent is "APP:RUDE
				// COMMENT".
				if (l.contains("suck")||l.contains("fuck")||l.contains(" shit")||l.contains("sux")||l.contains("s u c k")||l.contains("f u c k")||l.contains("s h i t")||l.contains("bullshit")||l.contains("crap")||l.contains("c r a p")) c="APP:RUDE COMMENT";
				Checkable terms=(Checkable)findViewById(R.id.checkBox1);
				// Nothing is sent until the terms box is ticked; focus goes back to the comment
				// box and noterms explains why.
				if (!terms.isChecked()) {
					ed.requestFocus();
					noterms();
				} else  {
					comment=c;
					cancelhelper();
				}
			}
		});

        Button h=(Button)findViewById(R.id.help1);
        h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both help buttons finish this screen after opening Help, so leaving Help does
                // not return here.
                startActivity(new Intent(getApplicationContext(),Help.class));
                finish();
            }
        });

        h=(Button)findViewById(R.id.help2);
        h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),Help.class));
                finish();
            }
        });

	}

	/**
	 * Asks the system to uninstall this package, sets the static flags and closes the screen.
	 */
	void douninstall() {
		Uri packageUri = Uri.parse("package:"+getPackageName());
	    Intent uninstall_intent = 
	      new Intent(Intent.ACTION_DELETE, packageUri);
	    startActivity(uninstall_intent);
	    AppConfig.IsRegistered=true;                    
		AppConfig.AfterResume=-1;
	    finish();		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!Forward) {
			AbstractList<AccountEntry> AccountList =FileVMStore.getAccountEntries(false);
			// Zero accounts and more than one account both end in noaccount.
			if (1==AccountList.size()) {
				String c=AccountList.get(0).cos;
				// A null cos or "2005" lets cancelling go on; any other value blocks it.
				if (c!=null && !"2005".equals(c)) {
					noaccount();
				} else {
					// For a carrier name containing BOOST or BST, or CarrierID 1002, 1010 or 1009,
					// on any PhoneType but 1, no password is asked and cancelling starts at once.
					// The marker comment is set only when the stored password is not empty.
					if ((true==AppConfig.Carrier.contains("BOOST")||AppConfig.Carrier.contains("BST") || 1002==AppConfig.CarrierID||1010==AppConfig.CarrierID||1009==AppConfig.CarrierID) && 1!=AppConfig.PhoneType) { //boost? ugh.
						if (AccountList.get(0).password.length() > 0) comment="APP: UNSUPPORTED CARRIER/"+AppConfig.Carrier+"/"+AppConfig.CarrierID;
						cancelhelper();
					} else if (!PWOK) enterpw(AccountList.get(0).password);
				}
			} else noaccount();
		} else {
			// Comma-separated codes containing "*73": cancelForward dialed the first part, so
			// "*73,X" now stores and dials X. Without a second part Forward and the code are
			// cleared, which ends in uninstall below.
			if (AppConfig.deactivateCode.contains("*73")) {
				String d[]=AppConfig.deactivateCode.split(",");
				if (1<d.length) {
					AppConfig.deactivateCode=d[1];
					dial(d[1]);
					return;
				}
				Forward=false;
				AppConfig.deactivateCode="";
			}
			String fwd=AppConfig.deactivateCode;
			// A code containing "61" dials the "62" code. That code itself contains "62" and leads
			// to the "67" code, which contains neither and ends in uninstall. The "62" check comes
			// second, so it wins when both appear.
			if (null!=fwd && fwd.length()>0) {
				String forwarding="";
				if (fwd.contains("61")) forwarding="%23%2362%23";
				if (fwd.contains("62")) forwarding="%23%2367%23";
				if (forwarding.length()!=0) {
					AppConfig.deactivateCode=forwarding;
					dial(AppConfig.deactivateCode);
					return;
				}
			}
			Forward=false;
			douninstall();
			finish();
		}
	}

	/**
	 * Shows a modal password dialog and compares the trimmed input with the stored password. A
	 * wrong entry or any exception goes to badpw, which reopens this dialog, so it repeats until
	 * the password matches or the user chooses not to cancel.
	 */
	void enterpw(final String pw) {
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View pwentry = factory.inflate(R.layout.enterpassword_land,null); 
		final EditText p1=(EditText)pwentry.findViewById(R.id.password1);
		new AlertDialog.Builder(this)
	     .setView(pwentry)
	     .setMessage(R.string.actpswd)
	     .setTitle(R.string.password)
	     .setCancelable(false)
	     .setPositiveButton(R.string.ok,
	    		new DialogInterface.OnClickListener() {
	       	 	public void onClick(DialogInterface dialog, int whichButton) {
					try {
						String p=p1.getText().toString().trim();
						if (p.equals(pw)) {
							PWOK=true;
							setScroll();
							return;
						}
					} catch (Exception e) {
					}
					badpw(pw);
					return;
	             }
	         })
	     .setNegativeButton(R.string.dontcancel,
	    		new DialogInterface.OnClickListener() {
	       	 	public void onClick(DialogInterface dialog, int whichButton) {
	       	 		finish();
	       	 		return;
	             }
	         })
	     .show();
	}

	/**
	 * Brings the cancel form back to the top once the password dialog closes.
	 */
	void setScroll() {
               ScrollView s=(ScrollView)findViewById(R.id.cancelsv);
               s.scrollTo(0,0);  //scroll back to the top
   }

	void noterms() {
		new AlertDialog.Builder(this)
	     .setMessage(R.string.cancelterms_fail)
	     .setTitle(R.string.cancel)
	     .setCancelable(false)
	     .setPositiveButton(R.string.ok,null)
	     .show();
	}

	void badpw(final String pw) {
		new AlertDialog.Builder(this)
	     .setMessage(R.string.bad_pass)
	     .setTitle(R.string.password)
	     .setCancelable(false)
	     .setPositiveButton(R.string.ok,
	    		new DialogInterface.OnClickListener() {
	       	 	public void onClick(DialogInterface dialog, int whichButton) {
	       	 		enterpw(pw);
	             }
	         })
	     .show();
	}

	/**
	 * If the dialog cannot be shown, the error is logged and the screen still closes.
	 */
	private void noaccount() {
		try {
			new AlertDialog.Builder(this)
	     	.setMessage(R.string.no_account_cancelerror)
	     	.setTitle(R.string.not_account_config)
	     	.setCancelable(false)
	     	.setPositiveButton(R.string.ok,
	    		new DialogInterface.OnClickListener() {
	       	 	public void onClick(DialogInterface dialog, int whichButton) {
	       	 		finish();
	             }
	         })
	     .show();
		} catch (Exception e) { Log.trace("CAN", e); finish(); }
	}

	/**
	 * Shows a progress dialog on the UI thread, then a worker deletes the stored data and waits
	 * two seconds. Back on the UI thread it dismisses the dialog and calls cancelForward. Delete
	 * errors are ignored, so cancelForward runs either way.
	 */
	private void doDeleteData() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (ProgDialog != null) ProgDialog.dismiss();
                    ProgDialog = new ProgressDialog(CancelActivity.this);
                    ProgDialog.setMessage(getString(R.string.pleasewait));
                    ProgDialog.setIndeterminate(true);
                    ProgDialog.setCancelable(false);
                    ProgDialog.show();
                } catch (Exception e) { ProgDialog = null; }
            }
        });		
		Thread deleteThd = new Thread( new Runnable() {
			public void run() {
				// Gives this worker thread its own Looper and message queue.
				Looper.prepare();
                try {
                	AppConfig.ClearList=true; //we will clean this list up
					FileVMStore.DeleteData(false);
					Thread.sleep(2000);
				} catch (Exception e) { }
    			runOnUiThread(new Runnable() {
    	            public void run() {
		                if (ProgDialog != null) { 
		                    ProgDialog.dismiss(); 
		                }
		                ProgDialog = null;
    	            	cancelForward();
    	            }
    	        });	    
            }
		});
		deleteThd.start();
	}

	/**
	 * With no phone it goes straight to uninstall. With a nonzero ServiceState it cannot dial, so
	 * it shows the code for manual entry and uninstalls on OK. Otherwise it sets Forward and
	 * dials, and onResume carries on after each call.
	 */
	void cancelForward() {
		if (!AppConfig.HasPhone){ 
			douninstall();  // no Phone anymore... just cancel the app
			return;
		}
		// PhoneType 1 always uses this fixed code, whatever deactivateCode held.
		if (1==AppConfig.PhoneType) AppConfig.deactivateCode="%23%23004%23"; //GSM Cancel forwarding
		if (0!=MessageService.ServiceState) {
			// The percent-encoded form is swapped for the plain "##004#" so the user can read it
			// in the message.
			if ("%23%23004%23".equals(AppConfig.deactivateCode)) AppConfig.deactivateCode="##004#";
			new AlertDialog.Builder(this)
		     .setTitle(R.string.callfwd)
		     .setMessage(getString(R.string.sigerr3)+" "+AppConfig.deactivateCode)
		     .setPositiveButton(R.string.ok,
		    		new DialogInterface.OnClickListener() {
		       	 	public void onClick(DialogInterface dialog, int whichButton) {
		       	 		douninstall();
		             }
		         })
		     .show();
		} else {
			Toast.makeText(this,R.string.deactiviating,Toast.LENGTH_SHORT).show();
			Forward=true;
			// Only the first of several comma-separated codes is dialed here; onResume dials the
			// second.
			if (AppConfig.deactivateCode.contains(",")) {
				AppConfig.AfterResume=98;
				String[] d=AppConfig.deactivateCode.split(",");
          		dial(d[0]);
			} else {
				// The replacement code contains "61", so the onResume chain follows it with the
				// "62" and "67" codes.
				if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
					AppConfig.deactivateCode="%23%2361%23";
				} 
				dial(AppConfig.deactivateCode);
			}
		}
	}

	/**
	 * Places a call to the code through a tel: URI. On failure it shows a toast and logs the error
	 * while Forward stays set.
	 */
	void dial(final String code) {
		Log.i(TAG,"Deactivate "+code);
		try {
		    startActivity(new Intent()
	    	.setAction(Intent.ACTION_CALL)
	    	.setData(Uri.parse("tel:"+code)));
		} catch (Exception ex) { 
			Toast.makeText(this,R.string.failed,Toast.LENGTH_LONG).show();
			Log.trace(TAG, ex); 
		}
	}

	/**
	 * Runs cancelthread on a thread named "cancelt" and shows the progress dialog from the UI
	 * thread.
	 */
	void cancelhelper() {
		Thread cancelt = new Thread( null, new Runnable() {
			public void run() {
				Looper.prepare();
				cancelthread();
			}
		}, "cancelt");
		cancelt.start();
		ProgDialog = ProgressDialog.show(this, getString(R.string.pleasewait), getString(R.string.retrievedata), true);		
	}

	/**
	 * Rechecks the account rules from onResume and returns without a message if they fail.
	 * Otherwise it sends the cancel request and parses the reply.
	 */
	void cancelthread() {
		Document r;
		AbstractList<AccountEntry> AccountList =FileVMStore.getAccountEntries(false);
		if (1!=AccountList.size()) return;
		String c=AccountList.get(0).cos;
		if (c!=null && !"2005".equals(c)) return;
		MiddleComm mc=new MiddleComm();
		mc.NOSESSION=true;
		// The comment goes out prefixed with the app version and a slash, so an empty comment
		// still sends "<version>/".
		String commenta[]={"comment",AppConfig.FVMP_VERSION+"/"+comment};
		// The parameter string alternates names and values: dnis, account number, pw, password.
		r=mc.get(AccountList.get(0).accountnumber,AccountList.get(0).password,"cancel_vmplus_account.php","dnis,"+AccountList.get(0).accountnumber+",pw,"+AccountList.get(0).password,commenta);
		String resstring="";
		String result="";
		int rescode=0;
		if (null==r) {
			Log.d(TAG,"ERROR canceling");
		    runOnUiThread(new Runnable() {
                public void run() {
		            if (ProgDialog != null) { 
	                    ProgDialog.dismiss(); 
	                }
	                ProgDialog = null;
                    Toast.makeText(getBaseContext(),R.string.servererror,Toast.LENGTH_LONG).show();
                }
            });
		} else {
			// Walks every cancel_vmplus_account element and URL-decodes each child's text as
			// UTF-8. A value that fails to decode is skipped, and a later element overwrites an
			// earlier rescode, result or reason.
			NodeList caninfo=r.getElementsByTagName("cancel_vmplus_account");
			if (null!=caninfo&&caninfo.getLength()>0) {
				int p=caninfo.getLength();
				for (int i=0;i<p;i++) {
					NodeList canNode=caninfo.item(i).getChildNodes();
					int nodes=canNode.getLength();
					for (int x = 0; x < nodes; x++) {
						Node canItem=canNode.item(x);
						if (canItem.hasChildNodes()) {
							String value;
							try {
								value=URLDecoder.decode(canItem.getFirstChild().getNodeValue(),"UTF-8");
							} catch (Exception e) { continue; }
							String name = canItem.getNodeName();
							if ("rescode".equals(name)) rescode=Integer.parseInt(value);
							else if ("result".equals(name)) result=value;
							else if ("reason".equals(name)) resstring=value;
						}
					}
				} 
				Log.d(TAG,"can info: "+rescode+"/ "+result+"/"+resstring);

			}
		}
		// Success is result "PASS" with rescode 200, or rescode 555 whatever the result says;
		// rescode 555 with result "FAIL" still deletes the data.
		if (("PASS".equals(result)&&200==rescode)||555==rescode) {
		    runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(),R.string.accountcanceled,Toast.LENGTH_LONG).show();
                }
            });		
			doDeleteData();
		} else {
			// Any other outcome shows the server's reason text in an error dialog.
			final String canres=resstring;
			Log.d(TAG,"ERROR canceling");
		    runOnUiThread(new Runnable() {
                public void run() {
		            if (ProgDialog != null) { 
	                    ProgDialog.dismiss(); 
	                }
	                ProgDialog = null;
	                new AlertDialog.Builder(CancelActivity.this)
		     			.setMessage(canres)
		     			.setTitle(R.string.cancelerror)
		     			.setCancelable(false)
		     			.setPositiveButton(R.string.ok,null)
		     			.show();
                }
            });		
		}
	}

    /**
     * Back asks for confirmation: OK closes the screen and the continue button leaves it open.
     */
    @Override
    public void onBackPressed() {
       new AlertDialog
       .Builder(this)
       .setTitle(R.string.abortcancel)
       .setPositiveButton(R.string.ok,
   		new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int whichButton) {
       	 		finish();
            }
        })
         .setNegativeButton(R.string.cont,null)
       .show();
   }
}

/*
 * Shows a popup of actions for one stored message, loaded by file name from the launching intent's
 * extras. onCreate and onNewIntent call parseintent, which loads the Voicemail and the counters.
 * onResume then either asks for the app password, whose answer comes back through passwordResult,
 * or builds the views through dopopup. Most buttons do their action, set Done to 1 and call
 * finish. The onPause that follows sees Done, restarts status updates and broadcasts a refresh.
 * The contact picture is built on a background thread and handed back to the UI thread for the
 * badge.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.CalPre4;
import com.prisaza.voicemailplus.CallThruSetup;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.MessageStatusUpdater;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.NotificationPrefs;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

import java.io.File;
import java.util.AbstractList;

public class WidgetMenu extends Activity implements VoicemailAppService {
	Voicemail vm;
	/**
	 * Message counts taken from the intent extras; they are shown only in the footer of the popup.
	 */
	int del, numnew, total;
	String name;
	/**
	 * Intent extra "pop"; when false, the settings button is hidden.
	 */
	Boolean pop;
	QuickContactBadge QCB;
	ProgressDialog ProgDialog;
	EnterAppPW passwordDialog;
	/**
	 * validnum becomes 0 when the caller number cannot be dialled, and most buttons then only show
	 * a toast. Done is set to 1 once an action is finished; onPause reads it to decide whether to
	 * refresh and close. It is volatile because the call-through thread in trymenow also writes
	 * it.
	 */
	int validnum = 1; volatile int Done;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must run before any setContentView; the layout is only set later, in dopopup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // May call finish when the extras or the message are missing, and the window then never
        // shows.
        parseintent();
    }

    private void dopopup() {
    try {
        this.setContentView(R.layout.widgetpopup);
		QCB=(QuickContactBadge)findViewById(R.id.popup_contact);
        bgsetpic();
        setupbuttons();

        String status = "";
        // Chooses the headline and the second line. With an empty CNAM the formatted number is the
        // headline and the status starts empty. If CNAM equals the formatted number, the number is
        // not repeated on the second line.
        if (0 != vm.CNAM.length()) {
        	name = vm.CNAM;
	        if (vm.CNAM.equals(vm.ANIFormatted)) {
    	    	status = "";
        	} else {
	        	status = vm.ANIFormatted;
            }
        } else {
	        name = vm.ANIFormatted; status = "";
        }
        
        TextView TV=(TextView)findViewById(R.id.popupinfo);
        TV.setText(name);

        // Must run before DS and TS are read below.
        vm.makeDTS();
        if (0!=status.length()) { status = status  + "\n"; }
        status = status + vm.DS + " " + vm.TS;
        // MsgType 1 gets no duration. The same type also hides the play button and is refused by
        // forward.
        if (1 != vm.MsgType) {
            status = status + " (" + vm.Duration + ")";
        }
        if (4 == vm.MsgType) status = status + " (P" + vm.RecordingPart + ")";

        // Power users get one more line: the account name when the message has an account (Account
        // not -1) and ShowActName is on, otherwise the called number.
        if (AppConfig.PowerUser) {
	        if (-1 != vm.Account && AppConfig.ShowActName) {
	        	status = status + "\n" + FileVMStore.accountForVM(vm); 
	        } else {
	        		status = status + "\n" + vm.CalledNumFormatted; 
	        }
        }
        
        
        TV=(TextView)findViewById(R.id.popupinfo2);
        TV.setText(status);
        
    } catch (Exception e) {Log.trace("WM", e);}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Dialogs are dismissed here so their windows are not left attached to a paused activity.
        if (null != passwordDialog) {
        	passwordDialog.dismiss();
        	passwordDialog = null;
        }
        if (null != ProgDialog) {
        	try {
        		ProgDialog.dismiss();
	        	ProgDialog = null;
    	    } catch (Exception e) {}
    	}

        // The popup closes only after an action has set Done. Other pauses, such as the screen
        // turning off, leave it open. Updates are restarted and widgets refreshed before finish.
        if (1 == Done) {
    		MessageStatusUpdater.startupdates();
        	updatewidgets();
			finish();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        
        // A non-empty ".Reg" option means an app password is required. EnterAppPW reports back
        // through passwordResult, which then calls dopopup.
        String reg = FileVMStore.getStringOption(".Reg");
        if (null != reg && 0 < reg.length()) {
			passwordDialog = new EnterAppPW(this);
			passwordDialog.getPasswordDialog();
        } else {
        	// Runs on every resume, so the layout and listeners are rebuilt from the current vm
        	// each time.
        	dopopup();
        }
    }

    private void setupbuttons() {
    try {	
        ImageButton IB=(ImageButton)findViewById(R.id.popupcall);
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// RawCID is dialled when present; ANI is the fallback. routeCall decides between
        	// call-through and a direct call.
        	if (0 != WidgetMenu.this.validnum) {
	        	if (0 < vm.RawCID.length()) {
	        		WidgetMenu.this.routeCall(vm.RawCID, vm.DNIS, vm.OCN);
	        	} else {
	        		WidgetMenu.this.routeCall(vm.ANI, vm.DNIS, vm.OCN);
	        	}
	        } else {
	        	WidgetMenu.this.localtoast(R.string.invalid_phone);
	        }
        }
        });
        // Each button's long click only toasts its label and returns true, so the click listener
        // does not also fire.
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.call);
        			return true;
        		}
        });
        
        IB=(ImageButton)findViewById(R.id.popupsms);
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	if (0 != validnum) {
	        	smsreplywrapper(vm);
	        } else {
	        	localtoast(R.string.invalid_phone);
	        }
        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.sms);
        			return true;
        		}
        });
        
        IB=(ImageButton)findViewById(R.id.popupforward);
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// Forwarding needs a recorded message, so MsgType 1 and invalid numbers are refused.
        	if (1 == vm.MsgType || 0 == validnum) {
        		localtoast(R.string.no_message);
        	} else {
        		forward();
        	}
        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.forward);
        			return true;
        		}
        });
        
        IB=(ImageButton)findViewById(R.id.popupvim);
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	if (0 != WidgetMenu.this.validnum) {
        		// The contact id is passed as a string; a value of 0 or less means there is no
        		// contact.
        		VimRecord(vm.getANI(false), name, String.valueOf(vm.ContactID));
        	} else {
	        	localtoast(R.string.invalid_phone);
	        }
        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.vim);
        			return true;
        		}
        });

        IB=(ImageButton)findViewById(R.id.popupcontact);
        // With a known contact the icon switches to "view"; otherwise the button adds a new
        // contact.
        if (0 < vm.ContactID) {
	        IB.setImageResource(R.drawable.contact);
    	    IB.setContentDescription(getString(R.string.view_conact));
        }
        IB.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (0 != WidgetMenu.this.validnum) {
	        		add_editContact();
	        	} else {
	        		localtoast(R.string.invalid_phone);
	        	}
	        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
    		@Override
    		public boolean onLongClick(View v) {
        		if (0 < vm.ContactID) {
	        		localtoast(R.string.view_conact);
        		} else {
	        		localtoast(R.string.add_contact);
        		}
			return true;
        	}
        });
        
        IB=(ImageButton)findViewById(R.id.popuplock);
        // The icon shows the opposite of the current lock state. Each click toggles the state and
        // closes the popup.
        if (0 != vm.Locked) {
	         IB.setImageResource(R.drawable.ic_unclock);
     	    IB.setContentDescription(getString(R.string.unlock));
        }
        IB.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
        		if (0 == vm.Locked) {
        			vm.lock();
        		} else {
        			vm.unlock();
        		}
	        	Done = 1; finish();
	        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
    		@Override
            public boolean onLongClick(View v) {
    			if (0 == vm.Locked) {
    				localtoast(R.string.lock);
    			} else {
    				localtoast(R.string.unlock);
    			}
    			return true;
    		}
        });
        
        IB=(ImageButton)findViewById(R.id.popupvip);
        IB.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		if (0 == WidgetMenu.this.validnum) {
	    			localtoast(R.string.invalid_phone);
	    		} else {
			        // send user to the VIP settings screen.
	    	        Intent contactIntent = new Intent(WidgetMenu.this , VipSettingsActivity.class);
	        		contactIntent.setAction(Intent.ACTION_MAIN);
	        		contactIntent.putExtra("DNIS", vm.DNIS);
	        		contactIntent.putExtra("ocn", vm.OCN);
	        		contactIntent.putExtra("add", true); // add
	        		contactIntent.putExtra("number", vm.getANI(false));
	        		contactIntent.putExtra("name", name);
	        		startActivity(contactIntent);
	        		Done = 1; finish();
    			}
	        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
    		@Override
            public boolean onLongClick(View v) {
        		// The toast text depends on whether an account matches this message's OCN or DNIS.
        		AccountEntry a = FileVMStore.getaccount(vm.OCN, vm.DNIS, true);
        		if (null != a) {
        			localtoast(R.string.addvip);
        		} else {
        			localtoast(R.string.blockcaller);
        		}
        		return true;
    		}
        });
        
        IB=(ImageButton)findViewById(R.id.popupdelete);
        if (1 == vm.IsDeleted) {
	         IB.setImageResource(R.drawable.ic_undo);
    	     IB.setContentDescription(getString(R.string.undelete));
        }
        IB.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
        		if (0 == vm.IsDeleted) {
        			vm.delete();
        		} else {
        			vm.undelete();
        		}
        		Done = 1; finish();
	        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			if (0 == vm.IsDeleted) {
        				localtoast(R.string.delete);
        			} else {
        				localtoast(R.string.undelete);
        			}
        			return true;
        		}
        });
        
        
        
        IB=(ImageButton)findViewById(R.id.popupapt);
        IB.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				// Opens an event with CNAM as the title. The popup finishes without setting Done,
				// so onPause skips the status restart and the widget refresh.
				CalPre4.pre4addevent(WidgetMenu.this, vm.CNAM, vm.CNAM + " " + vm.ANIFormatted + "\n" +  vm.TS + " " + vm.DS);
        		finish();
	        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.appointment);
        			return true;
        		}
        });        

        
        IB=(ImageButton)findViewById(R.id.popupread);
        // An already-read message (IsNew 0) shows "mark unread"; a click toggles the state either
        // way.
        if (0 == vm.IsNew) {
	        IB.setImageResource(R.drawable.ic_unread);
    	    IB.setContentDescription(getString(R.string.mark_unread));
        }
        IB.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
        		if (0 != vm.IsNew) {
        			vm.setPlayed();
        		} else {
        			vm.unplay();
        		}
        		Done = 1; finish();
	        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			if (0 == vm.IsNew) {
        				localtoast(R.string.mark_unread);
        			} else {
        				localtoast(R.string.mark_read);
        			}
        			return true;
        		}
        });

        
        IB=(ImageButton)findViewById(R.id.widget_multi);
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            Intent homeIntent = new Intent(WidgetMenu.this, VoicemailPlus.class);
            homeIntent.setAction(Intent.ACTION_MAIN);
			startActivity(homeIntent);
        	finish();
        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.messages);
        			return true;
        		}
        });
        
        IB=(ImageButton)findViewById(R.id.settings);
        // Settings is offered only when the popup was opened with "pop" true.
        if (!pop) IB.setVisibility(View.INVISIBLE);
        else {
        IB.setContentDescription(getString(R.string.settings));
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
	        Intent intent = new Intent(WidgetMenu.this, NotificationPrefs.class );
    	    intent.setAction(Intent.ACTION_MAIN);
        	startActivity( intent);
        	finish();
        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			localtoast(R.string.settings);
        			return true;
        		}
        });
        }

        IB=(ImageButton)findViewById(R.id.play);
	// MsgType 1 hides play. Type 2 gets a picture icon, type 3 gets "view" and opens the reply
	// screen instead of the player, and other types open LargePlayer.
	if (1 == vm.MsgType) {
		IB.setVisibility(View.INVISIBLE);
	} else {
		if (2 == vm.MsgType) {
			IB.setImageResource(R.drawable.ic_pic);
			IB.setContentDescription(getString(R.string.view));
		} else if (3 == vm.MsgType) {
			IB.setContentDescription(getString(R.string.view));
		} else {
            IB.setContentDescription(getString(R.string.play));
		}
        IB.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
			if (3 == vm.MsgType) {
        		// Type 3 is marked played here, and sendpfreply marks it again.
        		vm.setPlayed(); sendpfreply(vm);
			} else {
            	Intent intent = new Intent(WidgetMenu.this, LargePlayer.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            	intent.setAction(Intent.ACTION_MAIN); 
            	intent.addCategory(Intent.CATEGORY_LAUNCHER);
            	intent.putExtra("id", vm.DomainID );
            	intent.putExtra("fromname", name );
            	intent.putExtra("contactid", vm.ContactID );
            	intent.putExtra("filename", vm.getVMFilename());
            	intent.putExtra("widget", true );
				startActivity(intent);
			}
	        Done = 1; finish();
        }
        });
        IB.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
            public boolean onLongClick(View v) {
        			if (2 == vm.MsgType || 3 == vm.MsgType) {
        				localtoast(R.string.view);
        			} else {
        				localtoast(R.string.play);
        			}
        			return true;
        		}
        });
	}            
            
	TextView TV=(TextView)findViewById(R.id.flip1);
    TV.setText(getString(R.string.widg_new) + " " + numnew);
	TV=(TextView)findViewById(R.id.flip2);
    // Old is derived as total minus new. For example msgs 5 and new 2 shows "old 3" next to the
    // deleted count.
    TV.setText(getString(R.string.widg_old) + " " + (total - numnew) + "   "
		+ getString(R.string.widg_del) + " " + del);


	} catch (Exception e) {Log.trace("WM", e);}
    }

	/**
	 * Uses only the first account entry's number and password. With no accounts it returns without
	 * starting anything and leaves Done unset.
	 */
	void VimRecord(String destnum, String vname, String id) {
		AbstractList<AccountEntry> acts = FileVMStore.getAccountEntries(false);
		int numacts = acts.size();
		
		if (0 == numacts) return;
		Intent rIntent = new Intent(getBaseContext(), VimActivity.class);
        rIntent.putExtra("sd", FileVMStore.DATAFILE_DIR );
		rIntent.putExtra("DNIS", acts.get(0).accountnumber);
		rIntent.putExtra("pw", acts.get(0).password);
		rIntent.putExtra("dest", destnum);
		rIntent.putExtra("id", id);
		rIntent.putExtra("name", vname);
		this.startActivity(rIntent);
		Done = 1;
	}
	
    void forward() {
            Intent fintent = new Intent(getBaseContext(), ForwardActivity.class);
            fintent.putExtra("domainid", vm.DomainID);
            fintent.putExtra("DNIS", vm.getDNIS(false));
            // The forwarded text holds the type, sender, formatted number, date, time and
            // duration, one per line.
            String body = getString(R.string.type) + " " + getString(vm.msgTypeDesc())
                    + "\n" + getString(R.string.from) + " " + vm.msgFrom() + "\n"
                     + vm.ANIFormatted + "\n" + vm.DS + " " + vm.TS + "\n"
                    + vm.Duration;
            fintent.putExtra("info", body);
            startActivity(fintent);
            Done = 1;
    }
	
	void add_editContact() {
    // add or take us to edit the CONTACT
    try {
        Intent contactIntent = null;
        
        // A ContactID of 0 or less opens an insert screen filled with the number and CNAM. A
        // positive id opens that contact for viewing.
        if (0 >= vm.ContactID) {
        	// create new
			Uri u = ContactGenie.contactURI;
	        contactIntent =
                	new Intent(Intent.ACTION_INSERT, u);

                contactIntent.putExtra("phone",vm.ANIFormatted);

            contactIntent.putExtra("name",vm.CNAM);
     
        } else {
        	// edit contact
	        Uri u = ContentUris.withAppendedId(ContactGenie.contactURI, vm.ContactID);
            contactIntent = new Intent(Intent.ACTION_VIEW, u);
        }
        
        contactIntent.putExtra("compose_mode",true);
        startActivity(contactIntent);

    } catch (Exception e) {
    }
        
    // Set even when starting the contact screen threw, so the popup still closes on the next
    // pause.
    Done = 1;
    }

    void smsreplywrapper(Voicemail v) {
    	// When the message belongs to one of the app's accounts (DNIS or OCN match), the reply
    	// goes through the in-app SMS screen. Otherwise the system composer opens with an "smsto:"
    	// address.
    	AbstractList<AccountEntry> acts = FileVMStore.getAccountEntries(true);
        int i, numacts = acts.size();
        if (0 < numacts) {
        	for (i=0; i < numacts; i++) {
        		if (acts.get(i).accountnumber.equals(v.DNIS)
        			|| acts.get(i).accountnumber.equals(v.OCN)) {
        		    sendpfreply(v);
        		    return;
        		}
        	}
        }
        
        Intent sintent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + v.ANIFormatted));
        startActivity(sintent);
        Done = 1;
    }
    
    void sendpfreply(Voicemail v) {
		// A null message is only logged. Note that the played flag is then set on vm, not on the
		// argument.
		if (null == v) { Log.d("WM", "sendpf reply vm ==nul?"); return; }
		vm.setPlayed();
        Intent fintent = new Intent(getApplicationContext(), PF1SMSActivity.class);
        fintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        fintent.putExtra( "ani", v.ANI);
        fintent.putExtra("DNIS", v.DNIS);
        fintent.putExtra("ocn", v.OCN);
        fintent.putExtra("cnam", v.CNAM);
        fintent.putExtra("domainid", v.DomainID);
        startActivity( fintent );
        Done = 1;
    }
    
    void DoCall(String convnumber, boolean recents) {
        // Records the raw digits of the dialled number in MessageService.IGNORENUMBER before
        // dialling.
        MessageService.IGNORENUMBER = UtilGenie.rawPhone(convnumber);
		// Only the call-through path asks for recents, storing the message's DNIS and ANI rather
		// than the converted number.
		if (recents) {
			FileVMStore.updaterecents(vm.DNIS, vm.ANI);
		}
        Log.d("WM", "call: " + convnumber);
        try {
            startActivity(new Intent(Intent.ACTION_CALL,
                                         Uri.parse("tel:" + convnumber)));
        } catch(Exception e) {
            // A failed ACTION_CALL is reported in a dialog posted to the UI thread, because DoCall
            // also runs on the call-through thread.
            runOnUiThread(new Runnable() {
                public void run() {
            try {
                new AlertDialog.Builder(WidgetMenu.this)
                    .setMessage(R.string.callfailed_text)
                    .setCancelable(true)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(getString(R.string.callfailed_title) + vm.ANI)
                    .setPositiveButton(R.string.ok, null)
                    .show();
                } catch(Exception ee) { }
                }
            });
        }
        // Set even after a failed start, so the next pause still closes the popup.
        Done = 1;
    }
   
    void routeCall(String number, String dnis, String ocn) {
        // Call-through needs a network connection and an account whose number matches the DNIS or
        // OCN. In every other case the number is dialled directly after fixInternational.
        if (NetInfo.checkInternetConnection(getApplicationContext())) {
            AbstractList<AccountEntry> acts = FileVMStore.getAccountEntries(true);
            int i, numacts = acts.size();

            if (0 != numacts) {
                for (i=0; i < numacts; i++) {
                    if (acts.get(i).accountnumber.equals( dnis ) || acts.get(i).accountnumber.equals( ocn )) {
                        trymenow(number,
                                 acts.get(i).accountnumber,
                                 acts.get(i).password);
                        return;
                    }
                }
            }
        }
        
        DoCall( UtilGenie.fixInternational(number), false );
    }

	private void trymenow(String numb, String dnis, String pw) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-empty "devicenumber" preference overwrites the shared AppConfig.PhoneNumber, which
		// CallThru then uses as the caller's own number.
		String devicenum = settings.getString("devicenumber", "");
		Log.d("WM", "DN: /" + devicenum + "/" + AppConfig.PhoneNumber);
		if (0 != devicenum.length()) {
			AppConfig.PhoneNumber = devicenum;
		}
		
	    // The progress dialog is created on the UI thread. The network setup below runs on its own
	    // thread.
	    runOnUiThread(new Runnable() {
	 		public void run() {
			     ProgDialog = ProgressDialog.show(WidgetMenu.this, getString(R.string.pleasewait), getString(R.string.settingup), true);
			}
		});

		final String dn = dnis;
		final String np = numb;
		final String p = pw;
		Thread call = new Thread(new Runnable() {
			public void run() {
		        // A result of 1 means setup succeeded and CallThruSetup.ConvDnis holds the number
		        // to dial. Any other value dismisses the progress dialog.
		        int res = CallThruSetup.CallThru(dn, p, AppConfig.PhoneNumber, np, false);
		        Log.d("WM", "CT result = " + res );
		        if (1 == res) {
		        	DoCall(CallThruSetup.ConvDnis, true);
		        	Done = 1;
		        } else {
				    runOnUiThread(new Runnable() {
				 		public void run() {
				 			ProgDialog.dismiss();
				 		}
				 	});
		        	// setStatusSafe is empty in this class, so nothing is shown here beyond the
		        	// log line.
		        	setStatusSafe("call failed");
		        }
		    }
		});
		call.start();
	}

	/**
	 * Posts to the UI thread, so it can be called from the background threads as well.
	 */
	void localtoast(final int msg) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The methods from here to mwiwarning satisfy VoicemailAppService. Those with empty bodies do
	 * nothing in this popup.
	 */
	public Context getContext() {
		return this;
	}

	public void showTextDialog(Voicemail _vm) {
	}

	public void updateTitleStatus() {
	}

	public void displayProgressCircle(String prompt, int count) {
	}

	public void notifyUser(String domainid) {
	}

	public void setStatusSafe(String txt) {
	}

	public void playMedia(File dataFile) {
	}

	public Bitmap findContactPic(long contactID) {
		// A ContactGenie is created for this one lookup, and its observer is released before the
		// picture is returned.
		ContactGenie cg = new ContactGenie(this.getContentResolver(), false);
		Bitmap picture = cg.newfindContactPic(this.getContentResolver(), contactID);
		cg.releaseObserver();
		return picture;
	}

	/**
	 * -1 closes the popup, 1 builds it, and any other value leaves the screen as it is.
	 */
	public void passwordResult(final int result) {
		if (-1 == result) finish();
		if (1 == result) dopopup();
	}

	public void downloadResult(int result, String domainId) {
	}

	public void updateAvailable(String appName, boolean secure, String url) {
	}

	public void refreshInbox() {
	}

	public void SetTopText(String text, int priority, int minutes, int title, long newTs) {
	}

	public void mwiwarning() {
	}
    
    void updatewidgets() {
        // The explicit broadcast with action "REFRESH" goes to SmsIntentReceiver after an action
        // changes a message.
        Intent intent = new Intent(getApplicationContext(), SmsIntentReceiver.class);
        intent.setAction("REFRESH");
        sendBroadcast(intent);
    }

    private void parseintent() {
	    Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity ends at once.
        if (null == extras) { finish(); return; }
        
        pop = extras.getBoolean("pop", false);

        String filename = extras.getString("filename");
        // A missing file name leaves vm as it was, and the check below then finishes when it is
        // still null.
        if (null != filename) vm = FileVMStore.getVoicemailByFile(this, filename);
        
		if (null == vm) {
	        finish();
	    } else {
    	    // CNAM and ContactID from the intent replace the values stored with the message.
    	    vm.CNAM = extras.getString("fromname");
        	vm.ContactID = extras.getLong("contactid");
        	// The number counts as undialable for test messages, an ANI shorter than 7 characters,
        	// or one rejected by isValidNumber.
        	if (vm.isTest() || 7 > vm.ANI.length() || !UtilGenie.isValidNumber(vm.ANI, false)) {
        		validnum = 0;
        	}

    	    total = extras.getInt("msgs");
        	numnew = extras.getInt("new");
            del = extras.getInt("del");
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras. The views are
		// rebuilt by the onResume that follows.
		setIntent(intent);
		parseintent();
	}
    
    Bitmap pic() {
    	Bitmap pic;
        Bitmap cpic = null;
        
        // Uses the contact's photo when one is found, otherwise the empty-contact drawable; either
        // way it is scaled to 50x50.
        if (0 < vm.ContactID) {
		cpic = findContactPic(vm.ContactID); 
	}
        if (cpic != null) {
        	pic = Bitmap.createScaledBitmap(cpic, 50, 50, true);
        } else {
        	Bitmap pic1 = BitmapFactory.decodeResource(getResources(), R.drawable.emptycontact);
    		pic = Bitmap.createScaledBitmap(pic1, 50, 50, true);
        }
        
        // offset into the icon table by message type
        int difset = vm.getStatus();
        // Index into the shared icon cache: getStatus plus 9, 3, 6 or 12 for MsgType 1 to 4. For
        // example status 2 with MsgType 2 gives 5, which resizeicon maps to fx_new.
        switch (vm.MsgType) {
        case 1: 	difset += 9; break;
        case 2:		difset += 3; break;
        case 3: 	difset += 6; break;
        case 4: 	difset += 12; break;
        default: break;
        }
        
        if (null == pic ) { pic = null; }
        else {
            Canvas myPic = new Canvas(pic);
            // Icons are resized on first use and kept in MessageService.ICONSSM. Each is drawn at
            // the bottom-left corner of the 50x50 picture.
            if (null == MessageService.ICONSSM[difset]) resizeicon(difset);
            myPic.drawBitmap(MessageService.ICONSSM[difset], 0, pic.getHeight() -  MessageService.ICONSSM[difset].getHeight(), null);
			if (0 != vm.Locked) {
	        	// The lock overlay is scaled to the full 50x50 picture and drawn from the top-left
	        	// corner.
	        	Bitmap lock = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lock);
    	    	lock = Bitmap.createScaledBitmap(lock, 50, 50, true);
				myPic.drawBitmap(lock, 0, 0, null);
			}
        } 
        
        return pic;
    }
    
   private void resize(int id, int resourceid) {
    	try {
        Bitmap pic = BitmapFactory.decodeResource(getResources(), resourceid);
        if (null != pic) {
            Matrix mat = new Matrix();
            int awidth = pic.getWidth();
            int aheight = pic.getHeight();
            mat.reset();
            // Scales the drawable to exactly 25x25 whatever its shape. For example a 100x80 source
            // gets factors 0.25 and 0.3125. Any exception leaves the cache slot unchanged.
            float dw = 25.0f / awidth;
            float dh = 25.0f / aheight;
            mat.postScale(dw, dh);
            MessageService.ICONSSM[id] = Bitmap.createBitmap(pic, 0, 0, awidth, aheight, mat, true);
        }
        } catch (Exception e) {}
    }
    
    private void resizeicon(int id) {
        // Maps a cache index to its drawable. An index without a case leaves its slot untouched.
        switch(id) {
        case 0:   resize(0, R.drawable.statlogo); break;
        case 2:   resize(2, R.drawable.vm_new); break;
        case 3:   resize(3, R.drawable.vm_old); break;
        case 4:   resize(4, R.drawable.vm_del); break;
        case 5:   resize(5, R.drawable.fx_new); break;
        case 6:   resize(6,  R.drawable.fx_old); break;
        case 7:   resize(7,  R.drawable.fx_del); break;
        case 8:   resize(8,  R.drawable.sm_new); break;
        case 9:   resize(9,  R.drawable.sm_old); break;
        case 10:  resize(10, R.drawable.sm_del); break;
        case 11:  resize(11, R.drawable.miss_new); break;
        case 12:  resize(12, R.drawable.miss_old); break;
        case 13:  resize(13, R.drawable.miss_del); break;
        case 14:  resize(14, R.drawable.cr_new); break;
        case 15:  resize(15, R.drawable.cr_old); break;
        case 16:  resize(16, R.drawable.cr_del); break;
        }
    }
    
    
    @Override
    protected void onDestroy() {
    	vm = null;
    	super.onDestroy();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        // The decor view's hit rectangle is compared with the event coordinates. A press starting
        // outside the window marks Done and closes the popup, and the event is still passed on.
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            	Done = 1;
            	finish();
            }
        }

        return super.dispatchTouchEvent(ev);
    }


	private void bgsetpic()  {
		Thread picthd = new Thread( new Runnable() {
   	        public void run() {
               	// Gives this worker thread a Looper in case code called from pic() needs one.
               	if (null == Looper.myLooper()) Looper.prepare();

   	            try {
                    // The contact lookup and bitmap work run off the UI thread. Only setbadge runs
                    // on it.
                    final Bitmap p = WidgetMenu.this.pic();
                    final String ani = vm.ANI;
                    WidgetMenu.this.runOnUiThread(new Runnable() {
                		public void run() {
		                	        setbadge(p, ani);
        	            }});
                       	} catch (Exception e) {
                       		Log.trace("WM", e);
                       	}
	             }});
    	picthd.start();
    }
    
    void setbadge(Bitmap pic, String val) {
    	if (null != QCB) {
    		// With no composed picture the default drawable is shown. The badge is tied to the
    		// phone number with lazy lookup, so the contact is only looked up when the badge is
    		// tapped.
    		if (null == pic) {
    			QCB.setImageResource(R.drawable.emptycontact);
    		} else {
    			QCB.setImageBitmap(pic);
    		}
    		QCB.assignContactFromPhone(val, true);
    	}
    }
}

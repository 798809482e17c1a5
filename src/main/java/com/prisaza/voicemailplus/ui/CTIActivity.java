/*
 * Shows a full-screen popup, over the lock screen, for live phone calls reported by CTI messages,
 * and sends the user's actions on those calls back as CTI commands. Each message is a string array
 * in the "data" extra of an intent, which arrives at launch, through onNewIntent or as a local
 * "CTI" broadcast; parseintent adds a CALL to the static Calls list or changes its callState, and
 * updatePopup then redraws the panels for the entry at index CurrentCall. Button handlers read
 * Calls.get(CurrentCall) and pass commands to sendCtiMessage, which runs sendmsg on a new thread;
 * a failed or NAK reply ends the call locally. Background threads load the contact photo, download
 * the caller's recording, fetch contact history and notes, tick the duration label, and send a
 * BEAT for each call every minute until onDestroy sets Exit.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.CallThruSetup;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.act.ActAddEdit;
import com.prisaza.voicemailplus.act.ActComm;
import com.prisaza.voicemailplus.act.ActListActivity;
import com.prisaza.voicemailplus.act.ActNoteActivity;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class CTIActivity extends Activity implements VoicemailAppService
{
    /**
     * Set to 1 in onCreate and to 0 in onDestroy; it is public and static so code outside this
     * activity can tell whether a popup instance exists.
     */
    public static volatile int ctiactive=0;
    /**
     * Stays false until dopopup's first redraw. updatePopup starts the call timer thread only
     * while it is false, so later redraws do not start more timer threads.
     */
    volatile Boolean pop=false;
    /**
     * The one "please wait" dialog. waitmsg creates it on the UI thread and dismissProg dismisses
     * and clears it there. It is volatile because worker threads test it for null before posting.
     */
    volatile ProgressDialog ProgDialog; 
    private Context AppContext; 
    /**
     * Loop flag for beatThread. startBeatThread clears it and onDestroy sets it. Because it is
     * static, any instance's onDestroy stops the loop of whichever beat thread is running.
     */
    static volatile boolean Exit=false;

    /**
     * Index into Calls of the call the popup shows, or -1 when there is none. The first CALL
     * message sets it to 0; the spinner and endCall move it.
     */
    volatile int CurrentCall=-1;
    /**
     * Static, so all instances and all worker threads share one list. Removing an entry shifts the
     * later indexes down, so code that keeps a call across a delay stores its RN and finds the
     * index again with findCall. The initial capacity of 3 does not limit the size.
     */
    volatile static ArrayList<CALL> Calls=new ArrayList<>(3);
    QuickContactBadge QCB;
    /**
     * Label written by the call timer thread. onDestroy sets it to null, and that ends the timer
     * loop at its next check.
     */
    TextView Duration;
    
    /**
     * Registered in onCreate for local broadcasts with action "CTI" and unregistered in onDestroy.
     * LocalBroadcastManager delivers on the main thread, so these messages are parsed on the UI
     * thread, as launch intents are.
     */
    final BroadcastReceiver msgReceiver = new BroadcastReceiver()
    {
    	@Override
		public void onReceive(Context context, Intent intent)
		{
        	parseintent(intent,false);
		}
    };    
    
    @Override
	public void onBackPressed()
	{
    	Log.d("CTI","onBackPressed Called");
    	// Moves the task to the background instead of finishing, so the calls, the beat thread and
    	// the timer keep running behind other apps.
    	moveTaskToBack(true);

	}
        
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window setup comes before setContentView because requestWindowFeature must be called
		// before any content is set. The layout is then chosen from the orientation already in
		// effect, so a device held in landscape at creation gets the landscape layout even though
		// portrait is requested just above.
		super.onCreate(savedInstanceState);
		ctiactive=1;
		AppContext=getApplicationContext();
		Log.d("CTI","CTI onCreate()");
	
		// setup activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w=getWindow();
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // These flags dismiss the keyguard, wake the screen, show over the lock screen and keep
        // the screen on. KEEP_SCREEN_ON is cleared later by releasescreen when a call connects,
        // and by the timer thread after one minute.
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int OR=AppContext.getResources().getConfiguration().orientation;
        Log.e("CTI","CTIOR: "+OR);
        if (Configuration.ORIENTATION_PORTRAIT==OR)
        	{
        	setContentView(R.layout.ctipopup);
        	}
        else
        {
        	setContentView(R.layout.ctipopup_land1);
		}
        // On API 21 and above the filler view is made invisible, which keeps its space in the
        // layout. The current layout may not contain the view, hence the null check.
        if (21<=Build.VERSION.SDK_INT)
		{
        	View v=findViewById(R.id.ctifiller);
        	if (null!=v)
			{
        		v.setVisibility(View.INVISIBLE);
			}
		}
       
        QCB=(QuickContactBadge) findViewById(R.id.popup_contact);
        // The launch intent is parsed before the receiver is registered and the buttons are wired.
        // A CALL intent therefore adds the first call and sets CurrentCall to 0 before onResume
        // draws it. The beat thread starts last.
        parseintent(getIntent(), false);
        
        IntentFilter intentFilter = new IntentFilter("CTI");
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, intentFilter);
        setupbuttons();
        startBeatThread();
    }  
   	/**
   	 * Called from onResume and after a successful password check. It draws the current call and
   	 * marks that the first redraw is done.
   	 */
   	private void dopopup() 
	{
		updatePopup(CurrentCall);
		pop=true;
	}
	void updateCurrentCall() 
	{
		// Posts the redraw to the UI thread so message handlers can call it from any thread.
		// CurrentCall is read when the runnable runs, not when it is posted.
		this.runOnUiThread(new Runnable() {
			  public void run() {
				  updatePopup(CurrentCall);
			  }
		});
	}
    /**
     * Redraws everything for the call at callno. The steps are: name lookup and photo, the action
     * button, the two text lines, panel visibility from callState, the park button and the call
     * spinner. If callno is -1 or past the end of Calls it draws nothing. Any exception is logged
     * and ends the redraw.
     */
    void updatePopup(int callno) 
    {
        Log.d("CTI","Callno "+callno);
        // Gives the calling thread a looper if it has none, so that Looper-bound calls made during
        // the redraw do not fail on worker threads.
        if (Looper.myLooper()==null) 
        {
            Looper.prepare();
        }
        try 
        { 
        	if ((-1!=(callno)) && (Calls.size()>callno))
        	 {
        		 CALL c=Calls.get(callno);
        	    // bgsetpic stores the contact name synchronously; only the photo is loaded on
        	    // another thread. ContactName is therefore already set for the checks below.
        	    bgsetpic(callno,c.ANI);
        		// setup action button
        	    ImageButton l=(ImageButton) findViewById(R.id.headbutton);
        	    if (c.actact && c.actid.length()>0)
        	    {
        	    	l.setImageResource(R.drawable.actbut);
        	    	l.setVisibility(View.VISIBLE);	
        	    }
        	    else
        		{
            		l.setVisibility(View.GONE);	
				}
    	    	
        	   // A name from the phone's contacts replaces CNAM. The first line then shows CNAM,
        	   // with ANI on the second line unless the two are equal. For example, CNAM "Desk"
        	   // with ANI "5551234" gives "Desk" and then "5551234". An empty CNAM gives ANI on
        	   // the first line and an empty start for the second.
        	   if (null!=c.ContactName && c.ContactName.length()>0)
        	   {
        	   	c.CNAM=c.ContactName;
        	   }
        		 String Com;
        		 if (c.CNAM.length()!=0)
                 {
                 c.name = c.CNAM;
                 if (c.CNAM.equals(c.ANI))
                 {
                 	Com="";
                 }
                 else
                 {
                 	Com=c.ANI; 
                 }
               }
                else 
                {
                	c.name=c.ANI;
                	Com="";
				}

                TextView t=(TextView) findViewById(R.id.popupinfo);
                // For calls with actact set and an actid, the contact data fetched for the call
                // replaces the lines above: ActName on the first line and ActComp at the start of
                // the second.
                if (c.actact && c.actid.length()>0)
                {
                  t.setText(c.ActName);
                  Com=c.ActComp;
                }	
                else
                {
                	t.setText(c.name);
                }
                
                // The second line always gets a newline and then either the account name for DNIS,
                // when one is found and ShowActName is on, or DNIS itself. When Com was empty,
                // this leaves a blank line first.
                String ActNa=FileVMStore.accountForNum(c.DNIS);
                if (ActNa.length()!=0 && AppConfig.ShowActName)
                {
                	Com+="\n"+ActNa;
                }
                else
				{
                	Com+="\n"+c.DNIS;
				}
                 
                t=(TextView) findViewById(R.id.popupinfo2);
                t.setText(Com);
                
                if (!pop)
                {
                	startCallTimer();
                }
                
                // Panels by state: 1, 2 and 4 show the answer panel. 5 (parked) shows it only for
                // park type "A". 6 (connected) shows the on-call panel and lets the screen dim. 7
                // (on hold) shows the on-call panel. 8, 9, 97 and 98 hide both panels. States 3,
                // 90 and any others leave the panels as they were.
                switch (c.callState)
	            {
	            case 1:
	            case 2:
	            	// inbound call, just show ui to answer
	            	hideOncall();
	            	showInbound();
	            	break;
	            case 4:
	            	hideOncall();
	            	showInbound();
	            	break;
					
	            case 5:
	            	if ("A".equals(Calls.get(CurrentCall).PARKTYPE))     	
	            	{
	            		showInbound();
	            	}
	            	else
	            	{
	            		hideInbound();
					}
	            	hideOncall();
	            	hideReply();
	            	break;
	            case 6:
	            	showOncall();
	            	hideInbound();
	            	hideReply();
	            	releasescreen(); // allow screen to dim now
	            	break;
	            	
				case 7:
					hideInbound();
					showOncall();
					break;
				case 8:
					hideInbound();
					hideOncall();
					hideReply();
					break;
				case 9:
					hideInbound();
					hideOncall();
					break;
	            case 97:
					hideInbound();
					hideOncall();
					break;
	            case 98:
				hideInbound();
				hideOncall();
				break;
				default:
					break;
	            }
	            // The park button and the call spinner are refreshed for every state, including
	            // those the switch leaves alone.
	            updatepark(c);
	            updateCallSpinner();
        	}
        } 
		catch (Exception ex) 
		{
			Log.trace("CTI",ex);
		}        
    }
	/**
	 * Dismisses the password dialog and any progress dialog, which would otherwise leak with the
	 * window, hides the keyboard, and lets the screen and the shared wake lock go while the popup
	 * is not in front.
	 */
	@Override
	public
	void onPause () 
	{
    	Log.e("CTI","On pause? "+isFinishing());
    	super.onPause();
    	if (eap!=null)
    	{
    		eap.dismiss();
    		eap=null;
    	}
    	dismissProg();
		hideKeyboard(getWindow().getDecorView().getWindowToken());
		if (isFinishing())
		{
		}
	    releasescreen();
	    MessageService.releaseWakeLock();
	}
    @Override
    protected void onDestroy ()
    {
    	ctiactive=0;
    	Log.e("CTI","OnDestroy: "+isFinishing());
    	try 
		{
        	// The receiver is unregistered and the calls are cleared in every case.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
    		// Clearing Duration ends the timer thread at its next 300 ms check. Setting Exit ends
    		// the beat thread after its current 5-second sleep.
    		Duration=null;
    		Exit=true;
			} 
		catch (Exception e1) 
		{
			Log.trace("CTI",e1);
		}
    	if (Calls!=null)
		{
			Calls.clear();
		}
        super.onDestroy();
    }
    

    /**
     * Password dialog reference, dismissed and cleared in onPause.
     */
    EnterAppPW eap;
    @Override
	public
	void onResume () 
    {
    	super.onResume();
    	Log.e("CTI","On resume");
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	dopopup();
    }   	
    /**
     * -1 finishes the activity and 1 redraws the popup. Both checks are independent, and any other
     * value is ignored.
     */
    @Override
    public void passwordResult(int result)
	{
		if (-1==result)
		{
			finish();
		}
		if (1==result)
		{
			dopopup();
		}
	}
	@Override
	public Context getContext()
	{
		return this;
	}
	/**
	 * This and the following interface callbacks have empty bodies, so calls to them have no
	 * effect on this activity.
	 */
	@Override
	public void showTextDialog(Voicemail vm)
	{
	}
	@Override
	public void downloadResult(int res,String domainid)
	{
	}
	@Override
	public void updateAvailable(String Version,boolean opt,String notes)
	{
	}
	@Override
	public void refreshInbox()
	{
	}
	@Override
	public void SetTopText(String txt,int index,int len,int outofnum,long pos)
	{
	}
	@Override
	public void setStatusSafe(String txt)
	{
	}
	@Override
	public void displayProgressCircle(String phonenumber,int pos)
	{
	}
	@Override
	public void updateTitleStatus()
	{
	}
	@Override
	public void notifyUser(String domainid)
	{
	}
	@Override
	public void mwiwarning()
	{
	}
	@Override
	public void playMedia(java.io.File file)
	{
	}
	
    /**
     * Wires every popup button. Each handler acts on Calls.get(CurrentCall). The feature flags set
     * by parseFeatures gate voicemail, meet-me, quick reply, park, transfer and recording; without
     * the flag a "no feature" toast is shown. While the call is in state 1 or 2, several actions
     * first send CALLDELAY without a dialog, so the caller is held while the user acts.
     */
    private void setupbuttons()
    {
    	Duration=(TextView) findViewById(R.id.duration);
		
		findViewById(R.id.decline).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only the command is sent here. The call is removed when the END message arrives,
				// or by sendmsg when the reply is null or contains NAK.
				sendCtiMessage(CurrentCall,"CTI|0|HANGUP",true,R.string.pleasewait);
			}
		});
		
		findViewById(R.id.voicemail).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Sends VOICEMAIL with a wait dialog when the call's feature flags allow it.
				if (Calls.get(CurrentCall).VM)
				{	
					sendCtiMessage(CurrentCall,"CTI|0|VOICEMAIL",true,R.string.pleasewait);
				}
				else
				{
					localtoast(R.string.nofeature);
				}
			}
		});

		findViewById(R.id.meetme).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (Calls.get(CurrentCall).MEETME)
				{	
					int state=Calls.get(CurrentCall).callState;
					// Delay requested for 30 s before the number panel opens, because the user
					// still has to type.
					if ( (1==state) || (2==state))
					{
						// currently announcing call info (caller id)
						sendCtiMessage(CurrentCall, "CTI|0|CALLDELAY^30",false,0);
					}
					doMeetme();			
				}
				else
				{
					localtoast(R.string.nofeature);
				}
			}
		});

		
		findViewById(R.id.who).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The delay here is 20 s, enough to hear the recording. The file is the one saved
				// by getwcthread; cachedWcFile throws for a DOMAINID that would leave the cache
				// folder, and playpcmfile logs and returns when the file is missing.
				int state=Calls.get(CurrentCall).callState;

				if ( (1==state) || (2==state))
				{
					// currently announcing call info (caller id)
					sendCtiMessage(CurrentCall, "CTI|0|CALLDELAY^20",false,0);
				}

				try
				{
					playpcmfile(cachedWcFile(Calls.get(CurrentCall).DOMAINID).getPath());
				}
				catch (Exception e)
				{
					Log.trace("CTI",e);
				}
			}
		});

		findViewById(R.id.expedite).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				sendCtiMessage(CurrentCall, "CTI|0|VIP",false,0);
			}
		});

		findViewById(R.id.quickreply).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (Calls.get(CurrentCall).QUICKMESSAGE)
				{	
					int state=Calls.get(CurrentCall).callState;
					if ( (1==state) || (2==state))
					{
						// currently announcing call info (caller id)
						sendCtiMessage(CurrentCall, "CTI|0|CALLDELAY^30",false,0);
					}
					quickmessage();
				}
				else
				{
					localtoast(R.string.nofeature);
				}
			}
		});
		
		// Park has three cases. If the call is not parked, it sends PARK and sets state 98 at
		// once, so updatepark leaves the button alone and handleHoldon ignores the call until
		// PARKED arrives. If the call is parked with type "A", it dials through with
		// connectToCall. Otherwise it sends UNPARK with the slot number.
		findViewById(R.id.park).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (Calls.get(CurrentCall).PARKING)
				{	
					String p=Calls.get(CurrentCall).PARKED;
		        	if (p.length()==0)
					{
		        		sendCtiMessage(CurrentCall,"CTI|0|PARK",true,R.string.pleasewait);
						Calls.get(CurrentCall).callState=98;	
					}
					else
					{
						if ("A".equals(Calls.get(CurrentCall).PARKTYPE))
						{
							connectToCall(CurrentCall);
						}
						else
						{
							sendCtiMessage(CurrentCall,"CTI|0|UNPARK^"+p,true,R.string.pleasewait);
						}
					}
				}
				else
				{
					localtoast(R.string.nofeature);
				}
			}
		});

		// State 7 (on hold) selects HOLDOFF, and any other state selects HOLDON. The label changes
		// only when the HOLDON or HOLDOFF reply updates the state.
		findViewById(R.id.hold).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (7==Calls.get(CurrentCall).callState)
					sendCtiMessage(CurrentCall,"CTI|0|HOLDOFF",true,R.string.pleasewait);
				else
					sendCtiMessage(CurrentCall,"CTI|0|HOLDON",true,R.string.pleasewait);
			}
		});
	
		
		findViewById(R.id.transfer).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (Calls.get(CurrentCall).XFER)
				{	
					int state=Calls.get(CurrentCall).callState;
					if ( (1==state) || (2==state))
					{
						// currently announcing call info (caller id)
						sendCtiMessage(CurrentCall, "CTI|0|CALLDELAY^30",false,0);
					}
					doXfer();			
				}
				else
				{
					localtoast(R.string.nofeature);
				}
			}
		});
		// The toggle is chosen from Recording, which only the RECSTART and RECSTOP messages
		// change, not this click.
		findViewById(R.id.record_info).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (Calls.get(CurrentCall).RECORDING)
					{	
					if (Calls.get(CurrentCall).Recording)
    				{
    					sendCtiMessage(CurrentCall,"CTI|0|RECOFF",true,R.string.pleasewait);
    				}
    				else
    				{
    					sendCtiMessage(CurrentCall,"CTI|0|RECON",true,R.string.pleasewait);
    				}
    				
				}
				else
					localtoast(R.string.nofeature);
			}
		});
		
		// updatePopup makes this button visible only for calls with actact set and an actid; the
		// click opens the contact's list screen.
		findViewById(R.id.headbutton).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				actButton(Calls.get(CurrentCall));
			}
		});
	
    }
	/**
	 * Posts the toast to the UI thread so worker threads can call it, such as sendmsg's checknet
	 * call or the dial-through thread.
	 */
	void localtoast(final int msg)
	{
		this.runOnUiThread(new Runnable() {
		      public void run() {
		    	  Toast.makeText(getBaseContext(),msg, Toast.LENGTH_LONG).show();
		      }
		});
	}
	/**
	 * 
	 * @param ContactList
	 * @param callno
	 * @param ani
	 * @return the contact's photo, the empty contact image if it has none, null on error
	 */
	Bitmap pic(ContactGenie ContactList,int callno,String ani)
	{
		// ContactList.LastID is the id found by the contactName call in bgsetpic, so that lookup
		// must run first on the same ContactGenie. The placeholder is scaled to 50 × ScaleDens
		// pixels a side; for example, ScaleDens 2.0 gives 100 × 100.
		Bitmap PIC=null;
        try
        {
			PIC=ContactList.newfindContactPic(getContentResolver(),ContactList.LastID);
			if (PIC==null)
			{
				PIC= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.emptycontact),(int) (50*AppConfig.ScaleDens),(int) (50*AppConfig.ScaleDens), true);
			}
		
        }
        catch (Exception ex2)
        {
        	PIC=null;
        }
		return PIC;
	}
	/**
	 * Looks up the name on the calling thread and stores it in the call. Then it starts one thread
	 * per redraw that loads the photo and posts setbadge back to the UI thread.
	 */
	private void bgsetpic(final int callno,final String ani)
	{
		final ContactGenie ContactList=new ContactGenie(getContentResolver(), false);
		Calls.get(callno).ContactName=ContactList.contactName(ani);
		// load the contact photo off the ui thread
		final Thread picthd=new Thread(new Runnable() {
			  public void run() {
				  if (null==Looper.myLooper())
				  {
					  Looper.prepare();
				  }
				  final Bitmap p=pic(ContactList,callno,ani);
				  runOnUiThread(new Runnable() {
					  public void run() {
						  setbadge(p,ani);
					  }
				  });
			  }
		});
		picthd.start();
	}
	@Override
	public Bitmap findContactPic(long ID)
	{
		return null;
	}
	/**
	 * Message layout in "data": index 0 is DOMAINID, 1 is RN and 2 is the command; arguments
	 * follow from index 3. Arrays shorter than 3 are logged and ignored. Any exception, including
	 * an index past the end for a command that needs more fields, is logged and drops the message.
	 */
	void parseintent(Intent intent,boolean create)
	{
		if (null!=intent)
		{
			 if (null==Looper.myLooper())
	         {
	             Looper.prepare();
	         }
			 
			 try
			 { 
				 String []cti=intent.getStringArrayExtra("data");
				 for (int i=0;i<cti.length;i++)
				 {
					 Log.e("CTI","CTI :"+i+'/'+cti[i]);					 
				 }	
				 if (3>cti.length)
				 {
					 Log.e("CTI","Bad intent len");
					 return;
				 }				 
				 String action=intent.getStringExtra("action");																							
				 int msgid=intent.getIntExtra("myid", 0);
				 
				 String cmd=cti[2];
				 // With an "action" extra the command is blanked, so the array only identifies the
				 // call by RN and the action branch below runs. A CALL in the array then never
				 // adds a call.
				 if (action!=null)
				 {
					 cmd="";
				 }
				 // A new call reads indexes 3 to 7, so its array needs at least 8 entries; the
				 // feature letters at index 8 are optional. Each new call starts in state 1 with
				 // beat set to now, so its first BEAT falls about a minute after arrival.
				 if ("CALL".equals(cmd))
				 {
					 CALL call=new CALL();
					 call.COS=cti[7];
					 call.IP=cti[6];
					 call.ANI=cti[5];
					 call.CNAM=cti[4];
					 call.DNIS=cti[3];
					 call.DOMAINID=cti[0];
					 call.RN=cti[1];
					 call.PARKED="";
					 call.callState=1;
					 call.beat=System.currentTimeMillis();
					 AccountEntry a=FileVMStore.getaccount(call.DNIS,"", false);
					 if (a!=null)
					 {
						 if ("ACT".equals(a.acttype))
						 {
							 call.actact=true;
						 }
					 }
					 if (8<cti.length)
					 {
						 parseFeatures(call,cti[8]);
					 }
					 //Extract time from domainid
					 Time time=new Time();
					 try
					 {
						 // The first 8 characters, then "T", then the next 6 make the basic
						 // date-time form that Time.parse reads. A DOMAINID that does not start
						 // with 14 digits makes parse throw, and the start time falls back to now.
						 // normalize returns the result in milliseconds.
						 time.parse(call.DOMAINID.substring(0,8) + "T" + call.DOMAINID.substring(8,14));
					 }
					 catch (Exception e3)
					 {
						 Log.trace("CTI",e3);
						 time.setToNow();
					 }
					 call.CallStart=time.normalize(false);
					 int callno;
					 // The first call becomes current at index 0. Later calls are found by RN,
					 // which returns the first entry with that RN if two share it. A 30-second
					 // delay is then requested for the new call.
					 Calls.add(call);
					 if (-1==CurrentCall)
					 {
						 callno=0;			 
						 CurrentCall=0;
					 }
					 else
					 {
						 callno=findCall(cti[1]);
					 }
					 Log.e("CTI","New call: "+callno);
					 sendCtiMessage(callno, "CTI|0|CALLDELAY^30",false, 0);
				 }
				 else
				 {
					 // Every other command must name a known RN. An unknown RN cancels the
					 // notification with the "myid" extra, and finishes the popup if no calls
					 // remain.
					 int callno=findCall(cti[1]); // rn
					 if (-1==callno)
					 {
						 Log.e("CTI","Couldn't find call number "+cti[1]);
						 MessageService.cancelNotifications(this, msgid);
						 if (Calls.size()==0)
						 {
							 finish();
						 }
					 }
					 else
					 {
						 if (action!=null)
						 {
							 if ("CTIHANG".equals(action))
							{
								// The hangup goes to the call whose RN came in the intent.
								sendCtiMessage(callno,"CTI|0|HANGUP",false,0);
							}
							else if ("CTIEXP".equals(action))
							{
								sendCtiMessage(callno, "CTI|0|VIP",false,0);
							}
							else if ("CTIVM".equals(action))
							{
								sendCtiMessage(callno,"CTI|0|VOICEMAIL",false,0);
							}
						 }
						 else if ("CALLING".equals(cmd))
						 {
							 // State 3, then the recording download starts. It plays on arrival
							 // only if this is still the shown call.
							 Calls.get(callno).callState=3;
							 getwc(callno,CurrentCall==callno);
							 if (callno==CurrentCall)
							 {
								 updateCurrentCall();
							 }
						 }
						 else if ("LAUNCHED".equals(cmd) || "VM".equals(cmd))
						 {
							 // VM moves the call to state 9 and LAUNCHED to state 4.
							 if ("VM".equals(cmd))
							 {		 
								 Calls.get(callno).callState=9;
							 }
							 else
							 {
								 Calls.get(callno).callState=4;
							 }
							 if (callno==CurrentCall)
							 {
								 updateCurrentCall();
							 }
						 }
						 else if ("CONNECT".equals(cmd))
						 {
							 // Connecting clears any park slot, so updatepark and handleHoldoff no
							 // longer treat the call as parked.
							 Calls.get(callno).PARKED="";
						     Calls.get(callno).callState=6;
						     if (callno==CurrentCall)
							 {
								 updateCurrentCall();
							 }							
						 }
						 else if ("END".equals(cmd))
						 {
								endCall(callno);								
						 }
						 else if ("PARKED".equals(cmd))
						 {
							// The slot at index 3 is required and the park type at index 4 is
							// optional.
							String ptype="";
							if (4<cti.length)
							{
								ptype=cti[4]; // "A" parks the call but offers to connect to it
							}
							handlePark(callno,cti[3],ptype);							
						 }
						 else if ("HOLDOFF".equals(cmd))
						 {
							// The argument at index 3 is passed only when the array has at least 4
							// entries.
							String three="";
							if (4<=cti.length)
							  {
								three=cti[3];
							  }
							 handleHoldoff(callno,three);			
						 }
						 else if ("HOLDON".equals(cmd))
						 {
							String three="";
							if (4<=cti.length)
							 {
								three=cti[3];
							 }
							 handleHoldon(callno,three);							 
						 }
						 else if ("UNPARKED".equals(cmd))
						 {
							 handleUnpark(callno);									
						 }
						 else if ("RECSTART".equals(cmd))
						 {
							 handlerecstart(callno);
						 }
						 else if ("RECSTOP".equals(cmd))
						 {
							 handlerecstop(callno);
						 }
						 else if ("XFER".equals(cmd))
						 {
							 // State 90 is kept by handleHoldoff, so a later HOLDOFF does not show
							 // a transferring call as connected.
							 Calls.get(callno).PARKED="";
						     Calls.get(callno).callState=90;
						     if (callno==CurrentCall)
							 {
								 updateCurrentCall();
							 }													
						 }
						 else if ("CONTACTINFO".equals(cmd))
						 {
							 // status|contactid|firstname|lastname|company
							 String con[] =cti[3].split("\\|");
							 // The first field must be "200". For example,
							 // "200|17|First|Last|Firm" gives actid "17", ActName "First Last" and
							 // ActComp "Firm", then starts the fetch of history and notes. Fewer
							 // fields fill only what is present.
							 if (0==con.length || !"200".equals(con[0])) 
							 {
								 Log.e("CTI","No act contact");
							 }
							 else
							 {
								 
								 try
								 {
									 if (3<con.length)
									 {
										 Calls.get(callno).ActName=con[2]+" "+con[3];
									 }
									 if (4<con.length)
									 {
										 Calls.get(callno).ActComp=con[4];
									 }	
									 if (1<con.length)
									 {
										 Calls.get(callno).actid=con[1];						 
										 getContactInfo(Calls.get(callno));									 
									 }
								 }
								 catch (Exception e2)
								 {
								    // if parsing contacts data fails then no contactid
									 Log.e("CTI","bad contact data");
								 }
								 if (callno==CurrentCall)
								 {
									 updateCurrentCall();
								 }							
							 }																									
						 }
					 }
				 }
			 }
			 catch (Exception ex)
			 {
				 Log.trace("CTI",ex);
			 }
		}

	}
		/**
		 * Intents delivered to the running instance are parsed just like the launch intent, so a
		 * new call or action reaches the existing popup.
		 */
		@Override
		protected void onNewIntent (Intent intent)
		{
			Log.e("CTI", "On new Intent");
			super.onNewIntent(intent);
			parseintent(intent, false);
		}
		
		/**
		 * Each letter found anywhere in the string sets one flag: M, P, V, R, Q and X. Order and
		 * other characters do not matter, so "XM" enables transfer and meet-me. Flags are only
		 * ever set here and default to false.
		 */
		private static void parseFeatures(CALL call,String f)
		{

			if (f.length()!=0)
			{
				if (f.contains("M"))
				{
					call.MEETME=true;
				}
				if (f.contains("P"))
				{
					call.PARKING=true;
				}
				if (f.contains("V"))
				{
					call.VM=true;
				}
				if (f.contains("R"))
				{
					call.RECORDING=true;
				}
				if (f.contains("Q"))
				{
					call.QUICKMESSAGE=true;
				}
				if (f.contains("X"))
				{
					call.XFER=true;
				}
			}
		}
		/**
		 * A null bitmap shows the placeholder image. The badge is tied to the given number, so
		 * tapping it opens the matching contact.
		 */
		void setbadge(Bitmap pic,String volatile_thread_use_m_anis)
		{
			if (QCB!=null) 
			{
				if (null==pic)
				{
					QCB.setImageResource(R.drawable.emptycontact);
				}
				else
				{
					QCB.setImageBitmap(pic);
				}
				QCB.assignContactFromPhone(volatile_thread_use_m_anis, true);	
			}
		}	
		/**
		 * Shown after the last call ends for calls with actact set and no actid. Either button, or
		 * dismissing the dialog, finishes the activity. "Add" first opens the edit screen with the
		 * call's name, DNIS, ANI and id. Exceptions are ignored.
		 */
		void addContact(final CALL c)
		{
			try
			{
				
				AlertDialog d=new AlertDialog.Builder(this)
				.setMessage("Do you want to create a contact for this call?")      
				.setCancelable(true)
				.setIcon(R.drawable.actlogo)
				.setTitle(R.string.add_contact)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
					.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) {
					    	{
							final Intent subIntent=new Intent(getApplicationContext(),ActAddEdit.class);
							subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							subIntent.putExtra("name",c.name);
							subIntent.putExtra("phone",c.DNIS);
							subIntent.putExtra("ani",c.ANI);
							subIntent.putExtra("id", c.actid);
							startActivity(subIntent);
							finish();
					    	}
							
						}
					}).setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							Log.e("CTI","Dismissed");
							finish();
						}
					}).show();
				// After 20000 ms (20 s) the dialog is dismissed. That fires the dismiss listener,
				// so an unanswered prompt closes the popup.
				new Handler().postDelayed(new DelayeddialogDismiss(d), 20000);	
				
					}catch (Exception e1){;}
		}
		/**
		 * Static, holding only the dialog, so the delayed task keeps no reference to the activity.
		 * Dismissing an already closed dialog is caught and ignored.
		 */
		static class DelayeddialogDismiss implements Runnable 
		{
			private final AlertDialog d;
			 public DelayeddialogDismiss(AlertDialog dialog)
			 {
			      d=dialog;
			 }
			public void run() 
			{
				try 
				{
					d.dismiss();
				}
				catch (Exception e){;}
			} 
		}
		/**
		 * Shown after the last call ends for calls with actact set and an actid. "Add" opens the
		 * note screen with the call's token, and every path finishes the activity.
		 */
		void addNote(final CALL c)
		{
			try
			{
				
				AlertDialog d=new AlertDialog.Builder(this)
				.setMessage("Add a note for this call?")      
				.setCancelable(true)
				.setIcon(R.drawable.actlogo)
				.setTitle(R.string.add_contact)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
					.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							String name=c.ActName;
							String com1=c.ActComp;
							
							 // The name is built from the contact data. For example, ActName
							 // "First Last" with ActComp "Firm" gives "First Last ( Firm )". A
							 // blank ActName uses the company alone.
							 if (name.trim().length()>0)
							 {
								 if (com1.length()>0)
								 {
									 name+=" ( "+com1+" )";
								 }
							 }
							 else
							 {
								 	name=com1;
							 }
							{
								try
								{
									final Intent subIntent=new Intent(getApplicationContext(),ActNoteActivity.class);
									subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									subIntent.putExtra("name", name);
									subIntent.putExtra("phone", c.DNIS);	
									subIntent.putExtra("token", c.actToken);
									subIntent.putExtra("ani", c.ANI);
									subIntent.putExtra("id", c.actid);
									startActivity(subIntent);
								}
								catch (Exception e){;}
							}
							
							finish();
							
						}
					}).setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							Log.e("CTI","Dismissed");
							finish();
						}
					}).show();
				new Handler().postDelayed(new DelayeddialogDismiss(d), 20000);	
			       
			}catch (Exception e1){;}

		}

		/**
		 * Called by endCall once the last call has been removed. Calls without actact close the
		 * popup. Otherwise it asks to add a note when an actid is known, or to create a contact
		 * when none is.
		 */
		void endCheck(final CALL c)
		{
			if (!c.actact)
			{
				finish();
			}
			else
			{
				if (c.actid.length()!=0)
				{
					this.runOnUiThread(new Runnable() {
						  public void run() {
							  addNote(c);
						  }
					});
					
				}
				else
				{
					this.runOnUiThread(new Runnable() {
						  public void run() {
							  addContact(c);
						  }
					});
				}
			}
			
		}
		
		/**
		 * Runs only with a network connection; checknet shows a toast otherwise. The thread fills
		 * the call's token, history and notes.
		 */
		void getContactInfo(final CALL c)
		{
			if (checknet())
			{
				final Thread thd=new Thread(new getActContactInfoThread(c) );
				thd.start();
			}			
		}
		
		/**
		 * Makes two posts in order, contact history and then notes, each a JSON reply that may
		 * carry accessToken and httpBody. The token from the later reply replaces the earlier one.
		 * A failure in either reply leaves that field unchanged, and any other exception is
		 * logged.
		 */
		private static class getActContactInfoThread implements Runnable
		{
			private final  CALL c;
			
			public getActContactInfoThread(CALL call)
			{
				c=call;
			}
		 public void run()
		 {
			Looper.prepare();
			try
			{
								AccountEntry a = FileVMStore.getaccount(c.DNIS, "", false);
								String param;
								param = "&op=GET_CONTACT_HISTORY&id=" + URLEncoder.encode(c.actid, "UTF-8");
								String url = "api.example/ESPpreAlpha/api/ACT/actcontacts.phtml";
								String res = ActComm.actPostRequest(a.accountnumber, a.password, url, param, null);
								Log.d("CTI", "contact history response: " + res.length());
								if (res.length() > 0)
								{
									try
									{
										JSONObject ret = new JSONObject(res);
										if (ret.has("accessToken"))
										{
											c.actToken = ret.getString("accessToken");
										}
										// getString throws when httpStatus is missing; the catch
										// below then skips httpBody for the history reply.
										String status = ret.getString("httpStatus");
										Log.i("CTI", status);
										if (ret.has("httpBody"))
										{
											c.ActHistory = ret.getString("httpBody");
										}
									} catch (Exception e3)
									{
										Log.trace("CTI",e3);
									}
								}
									
									param = "&op=GET_CONTACT_NOTES&id=" + URLEncoder.encode(c.actid, "UTF-8");
									res = ActComm.actPostRequest(a.accountnumber, a.password, url, param, null);
									if (res.length() > 0)
									{
										JSONObject ret=null;
										try
										{
											ret = new JSONObject(res);
											if (ret.has("accessToken"))
											{
												c.actToken = ret.getString("accessToken");
											}
											if (ret.has("httpBody"))
											{
												c.ActNotes = ret.getString("httpBody");
											}
										}
										catch (Exception e3)
										{
											Log.trace("CTI",e3);
										}
								}
							

		}
			catch (Exception e2)
			{
				Log.trace("CTI",e2);
			}		    
		 }
		}
		void actButton(final CALL c)
		{
			// Opens the list screen with whatever notes and token the background fetch has stored
			// so far. Before the fetch finishes, these are still empty.
			viewNote(c);
		}
		void viewNote(final CALL c)
		{
			try
			{
				final Intent subIntent=new Intent(getApplicationContext(),ActListActivity.class);
				subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				subIntent.putExtra("name", c.ActName);
				subIntent.putExtra("phone", c.DNIS);
				subIntent.putExtra("ani", c.ANI);
				subIntent.putExtra("id", c.actid);
				subIntent.putExtra("token", c.actToken);
				subIntent.putExtra("notes", c.ActNotes);

				startActivity(subIntent);
			}
			catch (Exception e){;}
		}

		/**
		 * download the caller's recorded announcement in the background
		 * @param callno - call index
		 * @param play - play it once downloaded
		 */
		private void getwc(final int callno, final boolean play)
		{
			// Each call starts a new thread with its own looper. Failures are only logged.
			final Thread wcthread=new Thread(new Runnable() {
					  public void run() {
						 Looper.prepare(); 
							try
							{
								getwcthread(callno,play);
							}
							catch (Exception e1)
							{
								Log.trace("CTI",e1);
							}
					    }
			});
			wcthread.start();				
		}		
		/**
		 * Builds "wc_<DOMAINID>.mp3" in the cache folder. The canonical paths are compared, so a
		 * DOMAINID with separators or "..", such as "../x", resolves outside the folder and throws
		 * IOException.
		 */
		private File cachedWcFile(final String domainid) throws IOException
		{
			File base=getCacheDir().getCanonicalFile();
			File f=new File(base,"wc_"+domainid+".mp3").getCanonicalFile();
			if (!base.equals(f.getParentFile()))
			{
				throw new IOException("Invalid domain id: "+domainid);
			}
			return f;
		}
		/**
		 * Replaces any earlier file for the same DOMAINID. Errors are logged and leave no file.
		 */
		private void writewc(final byte []byteData,final String domainid)
		{
			try
			{
				File path = cachedWcFile(domainid);
		        FileOutputStream fos = new FileOutputStream(path);
		        fos.write( byteData);
		        fos.close();
			}
			catch (Exception ex){
				
			Log.trace("CTI",ex);
			}	
		}
		/**
		 * Plays the file as 8000 Hz mono 16-bit PCM after skipping a 44-byte WAV header. The
		 * buffer has the full file length, so its last 44 bytes stay zero: 22 samples, about 2.75
		 * ms of silence. In stream mode write returns only after all bytes are queued, so a
		 * 16000-byte buffer keeps the caller about 1 s.
		 */
		static void playpcmfile(final String name)
		{
			 File file = new File(name);
	         byte[] byteData = new byte[(int) file.length()];
	         try
			{
	             FileInputStream in = new FileInputStream(file);
	             in.skip(44); // skip .wav header
	             in.read(byteData);
	            in.close();
			}     
	         catch (Exception e2) 
				{
					Log.trace("CTI",e2);
					return;
				}
	         
			 int intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
			 AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,intSize,AudioTrack.MODE_STREAM);             
	 		 if (at!=null)
	 		 {
	 		     at.play();
	 	
	 		     // Write the byte array to the track
	 		     at.write(byteData, 0, byteData.length);
	 		     at.stop();
	 		     at.release();
	 		 }
	 		 else
	 		 {
	 			 Log.d("CTI", "audio track is not initialised ");
	 		 }
			
		}
		
		volatile int Ctime;
		/**
		 * Every 300 ms this shows the time since the current call's CallStart. It follows the
		 * spinner when the current call changes. The label changes only once more than 600 ms have
		 * passed. After 60000 ms it clears KEEP_SCREEN_ON once. The loop ends when Duration is
		 * null, CurrentCall is -1 or the index is past the end.
		 */
		void startCallTimer()
		{
			final Thread durThd=new Thread(new Runnable() {
				  public void run() {
					  Looper.prepare();
					  boolean timeoutscreen=false;
					  try
					{
						  while (null!=Duration && -1!=CurrentCall && CurrentCall<Calls.size())
							{
								long callstart=Calls.get(CurrentCall).CallStart;
								long curtime=System.currentTimeMillis();
								if (600 < (curtime-callstart))
								{
									Ctime=(int) (curtime-callstart);
									CTIActivity.this.runOnUiThread(new Runnable() {
										   public void run() {
										    	try
												{
										    		Duration.setText(UtilGenie.millsToMinSec(Ctime,true));
												}
										    	catch (Exception e){;}
										    }
									});
									if (!timeoutscreen)
									{
										if (60000<Ctime)
										{
											Log.e("CTI", "Removing keep screen on");
											CTIActivity.this.runOnUiThread(new Runnable() {
												   public void run() {
													   try 
														{
															Window w=getWindow();
															WindowManager.LayoutParams l=w.getAttributes();
															l.flags&=~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
															CTIActivity.this.getWindow().setAttributes(l);
														} 
														catch ( Exception h1) 
														{
															;
														}						    
													  }
													});
											timeoutscreen=true;
										}
									}
								}
								try
								{
									Thread.sleep(300);
								}catch (Exception e){;}
							}
					}						
					 catch (Exception e1)
					{
						 Log.trace("CTI",e1);
					}
				    }							  
			});
			durThd.start();
		}
		/**
		 * Park button by state: disabled in states 1 and 2 or without the feature; disabled with
		 * the slot in 97; green CONNECT or UNPARK with the slot in 5; untouched in 98; otherwise
		 * plain, enabled only in 6.
		 */
		void updatepark(final CALL c)
		{
			TextView p=(TextView) findViewById(R.id.park);
			int state=c.callState;
			if ( (1==(state)) || (2==state) || (!c.PARKING))
			{
				// not connected, so park must be grey--disabled
				p.setText(R.string.park);
				p.setTextColor(Color.GRAY);
				p.setEnabled(false);
			}						
			else if (97==state) // state of being unparked
        	{
				p.setText("Un-parking ("+c.PARKED+")");
				p.setTextColor(Color.GRAY);
				p.setEnabled(false);
        	}
        	else if (5==state) // parked, show slot
        	{
        		if ("A".equals(c.PARKTYPE))
        		{
        			p.setText("CONNECT");
        		}
        		else
        		{
            		p.setText("UNPARK ("+c.PARKED+")");
        		}
        		p.setTextColor(Color.GREEN);
        		p.setEnabled(true);
        	}
        	else if (98!=state)
        	{
        		p.setText(R.string.park);
        		if (6==state)
        		{
        			p.setTextColor(Color.WHITE);
        			p.setEnabled(true);
        		}
        		else
        		{
        			// not connected, so park must be grey--disabled
        			p.setTextColor(Color.GRAY);
        			p.setEnabled(false);
        		}
        	}
			
		}

		/**
		 * The expedite button is live only in states 1 and 2. The who button is live only when the
		 * cached recording is larger than 44 bytes, the size of a WAV header alone.
		 */
		void showInbound()
		{
			try
			{
				
				LinearLayout ll=(LinearLayout) findViewById(R.id.inbound1);
				ll.setVisibility(View.VISIBLE);
				
				TextView pp=(TextView) findViewById(R.id.expedite);
				int state=Calls.get(CurrentCall).callState;
				if ( (1==(state)) || (2==state))
	        	{
	        		pp.setEnabled(true);
	        		pp.setTextColor(Color.GREEN);				
	        	}
				else
	        	{
	        		pp.setEnabled(false);
	        		pp.setTextColor(Color.GRAY);				
	        	}
				
				ll=(LinearLayout) findViewById(R.id.inbound2);
				ll.setVisibility(View.VISIBLE);
				File wc=cachedWcFile(Calls.get(CurrentCall).DOMAINID);
				TextView pp1=(TextView) findViewById(R.id.who);
				if (wc.exists() && 44<wc.length())
				{
					pp1.setEnabled(true);
					pp1.setTextColor(Color.WHITE);						
				}
				else
				{
					pp1.setEnabled(false);
					pp1.setTextColor(Color.GRAY);						
				}				
			}
			catch (Exception e2)
			{
				Log.trace("CTI",e2);
			}			
		}
		void hideInbound()
		{
			try
			{
				LinearLayout ll=(LinearLayout) findViewById(R.id.inbound1);
				ll.setVisibility(View.GONE);
				
				ll=(LinearLayout) findViewById(R.id.inbound2);
				ll.setVisibility(View.GONE);
			}
			catch (Exception e1)
			{
				Log.trace("CTI",e1);
			}
		}
		void hideReply()
		{
			try
			{
				// Hiding the reply panel also closes the keyboard that was opened for it.
				LinearLayout quick=(LinearLayout) findViewById(R.id.ctireply);
				quick.setVisibility(View.GONE);
				hideKeyboard(quick.getWindowToken());
			}
			catch (Exception e1)
			{
				Log.trace("CTI",e1);
			}
		}
		/**
		 * Hold shows "Hold OFF" in yellow in state 7. While recording, the record button is always
		 * enabled as "Stop Rec". Otherwise "Start Rec" is enabled only in state 6 with the
		 * recording feature; in other cases it returns early, leaving the button disabled.
		 */
		void showOncall()
		{
			try
			{
				LinearLayout ll=(LinearLayout) findViewById(R.id.oncall1);
				ll.setVisibility(View.VISIBLE);
				TextView t=(TextView) findViewById(R.id.hold);
				if (7==Calls.get(CurrentCall).callState)
				{
					t.setText("Hold OFF");
					t.setTextColor(Color.YELLOW);
				}
				else
				{
					t.setText("Hold");
					t.setTextColor(Color.WHITE);
				}
				t.setEnabled(true);
				
				TextView rec=(TextView) findViewById(R.id.record_info);
				if (Calls.get(CurrentCall).Recording)
				{
					rec.setText("Stop Rec");
					rec.setTextColor(Color.RED);
				}
			    else
			    {
			       	rec.setText("Start Rec");
			       	if ((6==Calls.get(CurrentCall).callState)  && Calls.get(CurrentCall).RECORDING)
			       	{
				       	rec.setTextColor(Color.GREEN);		       		
			       	}
			       	else
					{
			       		rec.setTextColor(Color.GRAY);
			       		rec.setEnabled(false);
			       		return;
					}
			    }
				rec.setEnabled(true);
			}
			catch (Exception e1)
			{
				Log.trace("CTI",e1);
			}
		}
		void hideOncall()
		{
			try
			{
				LinearLayout ll=(LinearLayout) findViewById(R.id.oncall1);
				ll.setVisibility(View.GONE);
			}
			catch (Exception e1)
			{
				Log.trace("CTI",e1);
			}
		}
		/**
		 * One input panel serves quick message, meet-me and transfer. It returns the text field,
		 * or null if the panel could not be shown. A hint of 0 clears the hint.
		 */
		TextView showReply(CharSequence txt,int hint)
		{
			TextView t=null;
			
			try
			{
				LinearLayout quick=(LinearLayout) findViewById(R.id.ctireply);
				quick.setVisibility(View.VISIBLE);
				t=(TextView) findViewById(R.id.text);
				t.setText(txt);
				if (0==hint)
				{
					t.setHint("");
				}
				else
				{
					t.setHint(hint);
				}
			}
			catch (Exception e1)
			{
				Log.trace("CTI",e1);
				t=null;
			}
			return t;		
		}
		/**
		 * Each opener rebinds the panel's cancel and send buttons. The buttons therefore act for
		 * whichever of quick message, meet-me or transfer was opened last.
		 */
		void quickmessage()
		{
			Log.e("CTI", "QM");
			hideInbound();
			TextView t=showReply("",0);
			if (t!=null)
			{
				t.setInputType(InputType.TYPE_CLASS_TEXT);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(t, InputMethodManager.SHOW_FORCED);
				t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						if (EditorInfo.IME_ACTION_DONE == actionId)
						{
							sendQuick();
						}
						return false;
					}
				});
				findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
					   hideReply();
					   updatePopup(CurrentCall);
					}
				});
				findViewById(R.id.popdo).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
					   sendQuick();
					}
				});
			}
		}
		void sendQuick()
		{
			Log.e("CTI", "SQ");
			try
			{
				TextView t=(TextView) findViewById(R.id.text);
				hideKeyboard(t.getWindowToken());
				String p=t.getText().toString().trim();
				if (p.length()!=0)
				{
					// The trimmed text is sent after "IMTTS^" and followed by ",,". An empty entry
					// sends nothing, but the panel still closes and the popup redraws.
					sendCtiMessage(CurrentCall, "CTI|0|IMTTS^"+p+",,", false, 0);
				}
			}catch (Exception e1){Log.trace("CTI",e1);}
			hideReply();
			updatePopup(CurrentCall);
		}
		void hideKeyboard (IBinder token)
		{
			try
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(token,0);
			}
			catch (Exception ih2){;}			
		}
		
		void doMeetme()
		{
			hideInbound();
			TextView t=showReply("",0);
			if (t!=null)
			{
				t.setInputType(InputType.TYPE_CLASS_PHONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(t, InputMethodManager.SHOW_FORCED);
				t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						if (EditorInfo.IME_ACTION_DONE == actionId)
						{
							sendMeetme();
						}
						return false;
					}
				});			
				findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
					   hideReply();
					   updatePopup(CurrentCall);
					}
				});
				findViewById(R.id.popdo).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						sendMeetme();

					}
				});
				
			}
		}
		/**
		 * An empty number sends plain MEETME; otherwise the number follows "^". The popup redraws
		 * in both cases.
		 */
		void sendMeetme()
		{
			try
			{
				TextView t=(TextView) findViewById(R.id.text);
				hideKeyboard(t.getWindowToken());
				String p=t.getText().toString().trim();
				if (p.length()!=0)
				{
					sendCtiMessage(CurrentCall, "CTI|0|MEETME^"+p,true,R.string.pleasewait);
				}
				else
				{
					sendCtiMessage(CurrentCall, "CTI|0|MEETME",true,R.string.pleasewait);					
				}
			}catch (Exception eww){;}
			hideReply();
			updatePopup(CurrentCall);
		}		
		
		void doXfer()
		{
			hideInbound();
			TextView t=showReply("",0);
			if (t!=null)
			{
				t.setInputType(InputType.TYPE_CLASS_PHONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(t, InputMethodManager.SHOW_FORCED);
				t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						if (EditorInfo.IME_ACTION_DONE == actionId)
						{
							sendXfer();
						}
						return false;
					}
				});			
				findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
					   hideReply();
					   updatePopup(CurrentCall);
					}
				});
				findViewById(R.id.popdo).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						sendXfer();

					}
				});
				
			}
		}
		/**
		 * The number is sent with a trailing "^P". An empty entry sends nothing.
		 */
		void sendXfer()
		{
			try
			{
				TextView t=(TextView) findViewById(R.id.text);
				hideKeyboard(t.getWindowToken());
				String p=t.getText().toString().trim();
				if (p.length()!=0)
				{
					sendCtiMessage(CurrentCall, "CTI|0|XFER^"+p+"^P",true,R.string.pleasewait);
				}
			}catch (Exception eww){;}
			hideReply();
			updatePopup(CurrentCall);
		}		
		
		/**
		 * Stores the slot and type and moves the call to state 5. Only the shown call is redrawn.
		 */
		void handlePark(int callno,String slot,String ptype)
		{
			Calls.get(callno).PARKED=slot;
			Calls.get(callno).PARKTYPE=ptype;
		    Calls.get(callno).callState=5;	
			if (CurrentCall==callno)
			{
				updateCurrentCall();
			}									
		}
		void handleUnpark(final int callno)
		{
			// Only the slot is cleared; the state stays until HOLDOFF or CONNECT arrives. If
			// HOLDOFF arrives before this message, the slot is still set and handleHoldoff shows
			// state 97.
			Calls.get(callno).PARKED="";
			if (CurrentCall==callno)
			{
				CTIActivity.this.runOnUiThread(new Runnable() {
					 public void run() {
						 updatePopup(CurrentCall);
					 }
				});	
			}									
		}
		/**
		 * The data argument is not read. A call in state 90 keeps its state; any other unparked
		 * call becomes 6 (connected).
		 */
		void handleHoldoff(int callno,String data)
		{
			CALL c=Calls.get(callno);
			if (0!=c.PARKED.length())// still parked, so it is being unparked
			{
				c.callState=97;
			}
			else if (90 != c.callState)
			{
				c.callState=6;
			}
			if (callno==CurrentCall)
				updateCurrentCall();	
		}
		/**
		 * Only the shown call changes to state 7, and only when it is not parked and not in state
		 * 98. Other calls keep their state.
		 */
		void handleHoldon(int callno,String data)
		{
			if (98 != Calls.get(callno).callState)
			{
				if (CurrentCall==callno) 
				{
					if (0==Calls.get(callno).PARKED.length()) // not parked
					{
						Calls.get(callno).callState=7;	
						updateCurrentCall();							
					}
				}
			}
		}
		void handlerecstart(int callno)
		{
			Calls.get(callno).Recording=true;
			if (CurrentCall==callno)
			{
				updateCurrentCall();
			}														
		}
		void handlerecstop(int callno)
		{
			Calls.get(callno).Recording=false;
			if (CurrentCall==callno)
			{
				updateCurrentCall();
			}
														
		}
		
		/**
		 * Linear search by RN that returns the first match, or -1. Static, so worker threads use
		 * it to find a call again after the list may have shifted.
		 */
		static int findCall(String rn)
		{
			Log.d("CTI", "Looking for: "+rn+"/"+Calls.size());
			int i,num=Calls.size();
			for (i=0;i<num;i++)
			{
				if (rn.equals(Calls.get(i).RN))
				{
					Log.d("CTI", "Found "+i);
					return i;
				}
			}
			return -1;
		}
		/**
		 * Public lookup that returns the first call whose ANI or DNIS equals the argument, or
		 * null. Each entry is checked against both fields before moving to the next.
		 */
		public static CALL findCallANI(String ANI)
		{
			if (Calls!=null)
			{
				int i,num=Calls.size();
				for (i=0;i<num;i++)
				{
					if (ANI.equals(Calls.get(i).ANI))
					{
						Log.d("CTI", "Found "+i);
						return Calls.get(i);
					}
					if (ANI.equals(Calls.get(i).DNIS))
					{
						Log.d("CTI", "Found "+i);
						return Calls.get(i);
					}
					
				}
			}
			return null;
			
		}	
		private boolean checknet() 
		{
			// Shows the "no network" toast on the failing path, so callers need not report it
			// again.
			if (NetInfo.checkInternetConnection(AppContext))
			{
				return true;
			}
			else
			{
				localtoast(R.string.nonet);
			}
			return false;
		}
	    /**
	     * Deletes the call's cached recording, cancels its notification, removes it and fixes
	     * CurrentCall. RN must parse as an int for the notification id, or this throws. For
	     * example, with calls [A, B, C] and C current at 2, ending A stores C's RN, removes A and
	     * finds C again at 1. Ending a later call only refreshes the spinner.
	     */
	    private void endCall(int call) 
		{
			if ((Calls.size()==0) || (-1==call) || (Calls.size()<=call))
			{
				Log.e("CTI","Bad call end "+call+"/"+Calls.size());
				if (Calls.size()==0)
				{
					finish();
				}
				return;
			}
			Log.e("CTI","This call has ended..."+call+"/"+CurrentCall+"/"+Calls.size());
			try
			{
				File wcFile = cachedWcFile(Calls.get(call).DOMAINID);
				if (wcFile.exists())
					{
					wcFile.delete();
					}
			}
			catch (Exception e)
			{
				Log.trace("CTI",e);
			}
			MessageService.cancelNotifications(this,Integer.valueOf(Calls.get(call).RN));
			if (call==CurrentCall)
			{
				// When the shown call is the last one, CurrentCall is set to -1 before endCheck
				// decides whether to prompt or finish. With other calls left, the first one
				// becomes current.
				if (1==Calls.size())
				{
					CALL c=Calls.get(call);
					CurrentCall=-1;
					Calls.remove(call);
					endCheck(c);
				}
				else
				{
					Calls.remove(call);
					CurrentCall=0;
					updateCurrentCall();			
				}
			}
			else
			{
				if ((call)>CurrentCall)
				{
					Calls.remove(call);	
					doUpdateCallSpinner();
				}
				else
				{
					String rn=Calls.get(CurrentCall).RN;
						Calls.remove(call);
						CurrentCall=findCall(rn);
						updateCurrentCall();
				}
				// The shown-call branch above handles its own finishing; this check covers
				// removing a call that is not shown.
				if (Calls.size()==0)
					{
						finish();
					}			
			}
		}        
		private void startBeatThread()
		{
			// Cleared before the thread starts, so a new instance runs its loop even after an
			// earlier onDestroy set Exit.
			Exit=false;
			final Thread beatThd=new Thread(new Runnable() {
				  public void run() {
						beatThread();
				    }
			});
			beatThd.start();
		}
	    
		/**
		 * Keeps each live call alive on the server. Every 5 s the loop checks each call and sends
		 * BEAT once 60 s have passed since its last successful message. It stops when Exit is set
		 * by onDestroy. The numcalls snapshot can go stale if calls are removed while the loop
		 * runs, and a lookup that fails is then skipped for that pass.
		 */
		void beatThread()
		{
			try
			{
			int numcalls,i;
			final int BEATTIME=60000; // 60 seconds
			    do 
				{
			    	numcalls=Calls.size();
			    	Log.e("CTI", "Beat: "+numcalls+" / "+Exit);
			    	for (i=0;i<numcalls;i++)
			    	{
			    		long ctime=System.currentTimeMillis();
			    		try
			    		{
			    		CALL c=Calls.get(i);
			    		// A call is checked every 5 s and becomes due 60000 ms after its last
			    		// beat, so BEATs go out every 60 to 65 s. sendmsg runs on this thread, so
			    		// a slow reply delays checks for the remaining calls.
			    		if (ctime>(c.beat+BEATTIME))
			    		{
			    			c.beat=ctime;
			    			sendmsg("BEAT",c.DOMAINID,c.RN);
			    		}
			    		}
			    		catch (Exception e2)
			    		{
			    			Log.trace("CTI",e2);
			    		}
			    	}
			    	try
					{
						Thread.sleep(5000);
					}catch(Exception ww2){;}
					}while (Exit==false);
			    Log.e("CTI", "Beat exit");
			}
			catch (Exception e1)
			{
				Log.trace("CTI",e1);
			}						
		}
		
		/**
		 * Runs sendmsg on a new thread so that the network call never blocks the UI. The callno
		 * index is only read when the thread runs, so it must still be valid at that point. Any
		 * exception is logged and the progress dialog is dismissed.
		 */
		void sendCtiMessage(final int callno,final String message,final boolean progress,final int text)
		{
			// The dialog is posted to the UI thread, while the send starts at once on its own
			// thread.
			if (progress)
			{
				waitmsg(text);
			}
			final Thread sendThd=new Thread(new Runnable() {
				  public void run() {
						Looper.prepare();
						try 
						{
				           CALL c=Calls.get(callno);
				           sendmsg(message,c.DOMAINID,c.RN);
		          		} 
				        catch ( Exception ex) {
				        	Log.trace("CTI",ex);
				        	dismissProg();
				        }
				    }
			});
			sendThd.start();
		}
			
		/**
		 * Sends one CTI message through the forwarder, then refreshes the call's beat time. With
		 * no network, or a null or NAK reply, the call is ended locally, on the UI thread, which
		 * alone adds and removes calls. The call is found again by RN after the network round
		 * trip, because its index may have changed or it may already be gone. The progress dialog
		 * is dismissed on every path.
		 */
		void sendmsg(String msg,String domainid,final String rn)
		{
	          try 
	          {
					if (!checknet())
					{
						// no net, end call (and make sure user understands why)
						runOnUiThread(new Runnable() {
							public void run() {
								int call=findCall(rn);
								if (-1!=call)
								{
									dismissProg();
									endCall(call);
								}
							}
						});
						return;
					}
					// The forwarder gets flat name,value pairs:
					// "domainid,<DOMAINID>,message,<msg>". A reply that is null or contains "NAK"
					// anywhere counts as failure.
					String p="domainid,"+domainid+",message,"+msg;
					MiddleComm mc=new MiddleComm();
					mc.NOSESSION=true;
		 		    String data=mc.getString(null,null,"msgforwarder.php",p, null);
		 		    Log.e("CTI",data);
		 		    int call=findCall(rn);
		 		    if (-1==call)
		 		    {
		 		    	dismissProg();
		 		    	return;
		 		    }
		 		    if ((data!=null) && (!data.contains("NAK")))
		 		    {
		 		    	// A successful reply of any kind, not only BEAT, pushes back this call's
		 		    	// next BEAT.
		 		    	Calls.get(call).beat=System.currentTimeMillis();
		 		    }
		 		    else
		 		    {
						runOnUiThread(new Runnable() {
							public void run() {
								endCall(findCall(rn));
							}
						});
					}		 		   
		          } 
          catch ( Exception ex) 
			{
				Log.trace("CTI",ex);
			}
          dismissProg();
		}
		/**
		 * Shows an indeterminate dialog titled "please wait" with the given text, posted so that
		 * any thread can call it.
		 */
		void waitmsg(final int msg)
		{
			
			this.runOnUiThread(new Runnable() {
				   public void run() {
					   ProgDialog=ProgressDialog.show(CTIActivity.this, getString(R.string.pleasewait), getString(msg), true);
				    }
			});				
	
		}
		
		void dismissProg()
		{
			// The null test runs on the calling thread; the dismiss and the clear run on the UI
			// thread. An exception from dismiss, such as for a closed window, is ignored.
			if (null!=ProgDialog)
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						try
						{
						  ProgDialog.dismiss();
						}
						catch (Exception dis)
						{
							; //just in case,ignore
						}
						ProgDialog=null;
					}
				});
			}
		}
		

		void doUpdateCallSpinner()
		{
			// Posts the spinner refresh for callers off the UI thread, such as endCall reached
			// from sendmsg.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					updateCallSpinner();
				}
			});
		}
		/**
		 * Rebuilds the call list now and again on every touch-down, so opening the spinner shows
		 * current states. The selection is set to CurrentCall before the item listener is
		 * attached, so the first selection callback, which reports that same position, does not
		 * trigger a redraw.
		 */
		void updateCallSpinner()
		{
	        if (Looper.myLooper()==null) 
	        {
	            Looper.prepare();
	        }
			try 
			{
				if ((Calls==null) || (Calls.size()==0))
				{
					return;
				}
				final Spinner callspin=(Spinner) findViewById(R.id.account);
				callspin.setOnTouchListener(new View.OnTouchListener() 
				{

		            @Override
		            public boolean onTouch(View v, MotionEvent event) 
		            {

		                if (event.getAction() == MotionEvent.ACTION_DOWN) 
		                {
		                	loadspinnerdata((Spinner)v);
		                }
		                return false;
		            }
		        });
				loadspinnerdata(callspin);
				callspin.setOnItemSelectedListener(new MyOnItemSelectedListener());
			} 
			catch (Exception ex) 
			{
				Log.trace("CTI",ex);
			}
		}
		/**
		 * Choosing a different entry makes it the shown call and redraws the popup. Choosing the
		 * current entry again does nothing.
		 */
		private class MyOnItemSelectedListener implements  OnItemSelectedListener 
		{
			
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) 
				{
					if (null!=parent)
					{
						switch (parent.getId())
						{
						case R.id.account:
							if (CurrentCall!=pos)
							{
								CurrentCall=pos; // CurrentCall may change from another thread
								updatePopup(CurrentCall);
							}
							break;
						}
					}
				}
				public void onNothingSelected(AdapterView<?> parent) 
				{
				  // Do nothing.
				}
		}
				/**
				 * Builds one label per call from ANI, name and state text. For example, ANI
				 * "5551234", CNAM "Desk" and state 6 give "C1 - 5551234DeskConnected". A contact
				 * name is shown as " ( Name )" instead. The logo follows the current call's actact
				 * flag.
				 */
				void loadspinnerdata(Spinner callspin)
				{				
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
						int i, numcalls=Calls.size();
						for (i=0;i<numcalls;i++) 
				   		{
							CALL c=Calls.get(i);
							String name="";
							
							if (null!=c.ContactName && c.ContactName.length()>0)
							{
								name=" ( "+c.ContactName+" )";
							}
							else if (c.CNAM.length()>0)
							{
									name=c.CNAM;
							}
								
							String state=callState(c);
							adapter.insert("C"+(i+1)+" - "+c.ANI+name+state, i);
				   		}
						callspin.setAdapter(adapter);
						if (-1!=CurrentCall)
						{
							callspin.setSelection(CurrentCall, false);
							ImageButton l=(ImageButton) findViewById(R.id.widget_multi);
							if (Calls.get(CurrentCall).actact)
							{
						    	l.setImageResource(R.drawable.actlogo);
							}
							else
							{
								l.setImageResource(R.drawable.pflogo);
							}
						}
				}
				/**
				 * Maps callState to spinner text. States 3 and 4 both read "Calling", and unknown
				 * values show the number, such as "Unk: 12".
				 */
				private static String callState(CALL call)
				{
					String state="";
					 switch (call.callState)
			            {
			            case 1:
			            	 state="Inbound";
			            	break;
			            case 2:
			            	 state="Asking who";
			            	break;
			            case 3:
			            case 4:
			            	state="Calling";
			            	break;
			            case 5:
			            	state="Parked ("+call.PARKED+")";
			            	break;
						case 6:
							 state="Connected";
							 break;
						case 7:
							 state="On Hold";
							 break;
						case 8:
							 state="Conference - ADD CONF #";
							 break;
						case 9:
							 state="Taking message";
							 break;
						case 90:
							 state="Transfering";
							 break;
						case 97:
							 state="Un-Parking";
							 break;
						case 98:
							 state="Parking";
							 break;
						default:
							state="Unk: "+call.callState;
							break;
					
					}
					return state;
				}
				/**
				 * Used to connect to a call parked with type "A". The account is looked up by the
				 * call's DNIS, and with none it shows a toast and stops. A dial-through is set up
				 * on a new thread with the account, the phone number from AppConfig and the
				 * DOMAINID. Result 1 records ANI in recents and dials CallThruSetup.ConvDnis; any
				 * other result shows a server error.
				 */
				void connectToCall(int call)
				{
					String dnis=null,pw=null;
					AccountEntry a=FileVMStore.getaccount(Calls.get(call).DNIS,null, false);
					if (a!=null)
					{
						dnis=a.accountnumber;
						pw=a.password;
					}
					if (dnis==null)
					{
						Log.e("CTI","No matched account dnis!");
						localtoast(R.string.not_account_config);
						return;
					}
					final String 
					 cdnis=dnis,
					 cpw=pw;

					waitmsg(R.string.settingup);
					final String
					 	numb=Calls.get(call).DOMAINID,
						realnumber=Calls.get(call).ANI; // real number to call
					MessageService.ACCOUNTNUM=cdnis;
					final Thread cThd=new Thread(new Runnable() {
						  public void run() {
							    int res=CallThruSetup.CallThru(cdnis, cpw, AppConfig.PhoneNumber, numb,false);
							    dismissProg();
							    Log.d("CTI", "CT result = "+res);
								if (1==res)
								{
									FileVMStore.updaterecents(cdnis, realnumber);
									DoCall(CallThruSetup.ConvDnis);
								}
								else
								{
									localtoast(R.string.servererror);
								}


						  }
					});
					cThd.start();
				}
				void DoCall(String number)
				{
					// IGNORENUMBER is stored before dialing. The number is passed through
					// fixInternational and then started as a CALL intent in a new task, which
					// needs the CALL_PHONE permission.
					MessageService.IGNORENUMBER=number;
					String s=UtilGenie.fixInternational(number);
					Log.d("CTI", "call: "+s);
					try 
				    {
						Intent cIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:"+s));
						cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(cIntent);
				    }
				    catch (Exception ee1)
				    {
				    	Log.trace("CTI",ee1);
				    }
				}
				// allow the screen to turn off
				void releasescreen()
				{
					 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
				}
				/**
				 * Downloads the caller's recording as 8000 Hz WAV, keyed by DOMAINID and the
				 * call's IP. It keeps the data only when the reply's declared length is above 300
				 * bytes, its type names audio/mpeg or audio/wave, and exactly that many bytes
				 * arrive. It saves the file, plays it if asked and the call is still the shown
				 * one, and enables the who button.
				 */
				void getwcthread(final int callno,final boolean play)
				{
					final String domainid=Calls.get(callno).DOMAINID;
					final String uri=(AppConfig.Server.isEmpty() ? "http://media.example" : AppConfig.Protocol + "://" + AppConfig.URL) + "/ctigetremoterec2.phtml";
			        final String param="outtype=wav&outbits=w&outrate=8000&GetFile="+domainid+"&ip="+Calls.get(callno).IP;
			        
			        Log.e("CTI", "WC: "+uri);
			        try 
			        {
						URL mUrl=new URL(uri);
						Log.d("CTI", param);
						
						final HttpURLConnection urlConn = (HttpURLConnection) mUrl.openConnection();			
					    try
					    {
					    urlConn.setDoOutput(true);
					    urlConn.setUseCaches(false);
					    urlConn.setDoInput(true);
					    urlConn.setConnectTimeout(5000);
					    urlConn.setRequestMethod("GET");
					    urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					    urlConn.setRequestProperty("Content-Length",Integer.toString(param.length()));
					    final DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
					    wr.writeBytes(param);
					    wr.flush();
					    wr.close();
					    // getContentLength returns -1 when the length is unknown, so the 300-byte
					    // test also rejects replies with no declared length.
					    final int dataLen = urlConn.getContentLength();
			        
					    if (300>=dataLen)
					    {
					    	Log.i("CTI","fail len = "+dataLen);
					    	return;
					    }
					    final String contentType = urlConn.getContentType();
						Log.e("CTI", "wc resp:"+dataLen+" / "+contentType);
						if (contentType.contains("audio/mpeg") || contentType.contains("audio/wave"))
						{
							final byte []data=new byte[dataLen];
							// Get the file
							int totalCnt = 0;
							final InputStream in = urlConn.getInputStream();			
							int inCnt = 0;
							// Reads until the declared length is filled or the stream ends. A
							// short read fails the length check below and nothing is saved.
							while((totalCnt < dataLen) && (-1 !=inCnt))
							{
								inCnt=in.read(data,totalCnt,dataLen-totalCnt);           	                    
								if(inCnt > 0){
									totalCnt+=inCnt;        	                    	
								}
							}
							in.close();
							if (dataLen!=totalCnt || 44==dataLen)
							{
								Log.d("CTI", "bad data error?");
								return;
							}
							// write data to cache directory
							writewc(data, domainid);
							if (callno==CurrentCall)
							{
								if (play)
								{
									playpcmfile(cachedWcFile(domainid).getPath());
								}
								this.runOnUiThread(new Runnable() {
									
									@Override
									public void run()
									{
										try 
										{
											TextView w=(TextView) findViewById(R.id.who);
											w.setEnabled(true);
											w.setTextColor(Color.WHITE);
										}
										catch (Exception e){;}
									}
								});
							}
						}
						else
						{
							Log.i("CTI", "fail content type ="+contentType);			
						}
					    }
					    finally
					    {
					    	urlConn.disconnect();
					    }
						
			        } 
			        catch (Exception ex) 
			        {
			        	Log.trace("CTI",ex);
					}	
			}
		 /**
		  * One call's data, shared by the UI thread and the beat, send, timer, photo and contact
		  * threads, which is why most fields are volatile. The feature flags are set once by
		  * parseFeatures before the call is added to Calls.
		  */
		 public static final class CALL
		    {
			 volatile boolean actact;
			 volatile boolean Recording;
		     /**
		      * 1 inbound, 2 asking who, 3 and 4 calling, 5 parked, 6 connected, 7 on hold, 8
		      * conference, 9 taking a message, 90 transferring, 97 un-parking, 98 parking, as
		      * callState labels them.
		      */
		     volatile int callState;	    	
		     volatile String IP="",ANI="";
		     public volatile String CNAM = "",ContactName = "";
		     volatile String accountname="";
		     /**
		      * Start time in milliseconds, taken from the start of DOMAINID or from the arrival
		      * time.
		      */
		     long CallStart;
		     volatile String DNIS="";
		     volatile String DOMAINID="";
		     /**
		      * Display name chosen by updatePopup, either CNAM or ANI, and passed on by
		      * addContact.
		      */
		     String name;
		     volatile String RN="";
		     volatile String COS="";
		     /**
		      * Park slot, empty when the call is not parked. PARKTYPE "A" turns the park button
		      * into CONNECT.
		      */
		     volatile String PARKED="";
		     volatile String PARKTYPE="";
		     volatile String actid="";
		     volatile String actToken="";
		     volatile String ActComp="",ActName="";
		     /**
		      * Time in milliseconds of the last successful message for this call. beatThread sends
		      * BEAT once 60 s have passed since it.
		      */
		     volatile long beat;
		     volatile String ActHistory="";
		     volatile String ActNotes="";
				
			 // features
		     boolean PARKING;
		     boolean MEETME;
		     boolean VM;
		     boolean RECORDING;
		     boolean QUICKMESSAGE;
		     boolean XFER;
		     
		    }

}

/*
 * Runs five diagnostic checks in order (data connection, account validation, power settings,
 * mailbox fill, account call activity), shows each result in its own row, then lists
 * recommendations. A worker thread polls the shared volatile fields Check, CheckStatus,
 * CheckResult and CheckText every 250 ms. Most checks start their own thread, which sets
 * CheckStatus to 1 while running and 2 when done. CheckResult is 1 for OK, 2 for a warning and -1
 * for a failure, and a failure ends the sequence. When the worker finishes, it saves the run into
 * AppConfig.CheckResult and renders the collected recommendations on the UI thread.
 */
package com.prisaza.voicemailplus.settings;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MailBoxUtil;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.ValidateUser;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.DeviceSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ServiceChecks extends Activity
{
 /**
  * Parallel to EVENTID: the index of an event type here selects the label string at the same index
  * there, which processCdrActivity relies on through indexOf.
  */
 final static String[] EVENTS = {
   "INBOUNDCALL","VOICEMAILTAKEN","INCOMINGFAX","ADMINISTRATOR"
 };
 final static int[] EVENTID = {
   R.string.call,R.string.voicemail,R.string.fax,R.string.emptystring
 };
 /**
  * One suggestion shown after the checks. A layout of 0 gives a plain text line; any other layout
  * is inflated, and its button starts intent with the label intentTxt.
  */
 static class Recommend
 {
  public int check;
  public int message;
  public int rec;
  public String url;
  public String setting;
  public int layout;
  public Intent intent;
  public int intentTxt;
 };
 
 /**
  * Created fresh by each startChecks. checks gets one line per finished check, and checkres stays
  * -1 unless the whole run passes.
  */
 AppConfig.CHECKRES RESULTS;
 boolean Checked;
 boolean Exit;
 /**
  * Shared between the polling worker, the per-check threads and the UI runnable, and volatile so
  * that polling sees their writes. CheckStatus is 0 before start, 1 while running and 2 when done;
  * a result of -999 is passed to upcateCheck only to show progress text.
  */
 volatile boolean Checking;
 volatile int Check=-1;
 volatile int CheckResult;
 volatile int CheckStatus;
 volatile String CheckText;
 /**
  * Set by netCheck and read by the power check. Case 2 is reached only after case 0 has finished
  * without failing, so NS is set by then.
  */
 NetInfo.NetStat NS;
 ArrayList<Recommend>Recomendations=new ArrayList<>();
 
 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_service_checks);
  this.setTitle(R.string.probcheck);
 }

 @Override
 protected void onResume()
 {
  super.onResume();
  // Runs the checks at most once per activity instance: Checking blocks a restart while they run,
  // and Checked blocks one after they finish.
  if((!Checking)&&(!Checked)) startChecks();
 }

 @Override
 protected void onDestroy()
 {
  super.onDestroy();
  // The worker loop tests Exit on each pass and stops, skipping the remaining checks.
  Exit=true;
 }

 /**
  * Resetting CheckStatus to 0 makes the worker's next pass start the new check's work.
  */
 void nextCheck()
 {
  Check++;
  CheckStatus=0;
  CheckResult=0;
  CheckText="";
 }

 /**
  * A finished check (status 2) is logged into RESULTS.checks as "check / result / status / text",
  * for example "3 / 2 / 2 / Mailbox ...". Check threads also call this with status 1 and result
  * -999 so that the row shows the account being processed.
  */
 void upcateCheck(int result,String restext,int check,int status)
 {
  if(2==status)
  {
   String res=""+check+" / "+result+" / "+status+" / "+restext;
   RESULTS.checks.add(res);
  }
  runOnUiThread(new Runnable()
  {
   @Override
   public void run()
   {
    int id=-1;
    int progid=-1;
    int infoid=-1;
    // The data connection and power rows have no progress bar, so progid stays -1 for them.
    switch(check)
    {
     case 0:  //Data connection
      id=R.id.constat;
      infoid=R.id.coninfo;
      break;
     case 1:  //Account validation
      id=R.id.accountstat;
      progid=R.id.accountstatprog;
      infoid=R.id.accountstatinfo;
      break;
     case 2:  //Power settings
      id=R.id.powerstat;
      infoid=R.id.pwrinfo;
      break;
     case 3:  //Mailbox status
      id=R.id.mbstat;
      progid=R.id.mbprog;
      infoid=R.id.mbinfo;
      break;
     case 4:  //Account activity status
      id=R.id.activitystat;
      progid=R.id.activityprog;
      infoid=R.id.activityinfo;
      break;
    }
    if(-1==id)
    {
     Log.e("SC","Bad update id: "+check);
     return;
    }
    if(-1!=progid)
    {
     ProgressBar pb=(ProgressBar)findViewById(progid);
     if(1!=status)
     {
      pb.setVisibility(View.GONE);
     }
     else
     {
      pb.setVisibility(View.VISIBLE);
     }
    }
    TextView t=(TextView)findViewById(id);
    String txt="";
    int color=0xffffffff;
    // While running, the row shows restext in white. A result of 1, -1 or 2 replaces it with a
    // coloured OK, FAIL or WARN.
    if(1==status)
    {
     txt=restext;
    }
    if(1==result)
    {
     txt="OK";
     color=0xff339900;
    }
    if(-1==result)
    {
     txt="FAIL";
     color=0xffE05050;
    }
    if(2==result)
    {
     txt="WARN";
     color=0xffFFFF80;
    }
    t.setText(txt);
    t.setTextColor(color);
    // The detail line is hidden until the check finishes, then shown in the result colour only
    // when restext is non-empty.
    if(-1!=infoid)
    {
     TextView info=(TextView)findViewById(infoid);
     if(2!=status)
     {
      info.setVisibility(View.GONE);
     }
     else
     {
      if(null!=restext)
      {
       if(restext.length()>0)
       {
        info.setText(restext);
        info.setTextColor(color);
        info.setVisibility(View.VISIBLE);
       }
      }
     }
    }
   }
  });
 }

 void startChecks()
 {
  final Context context=this.getApplicationContext();
  if(Checking) return;
  // checkres starts at -1 and becomes 1 only if the run ends with run still true.
  RESULTS=new AppConfig.CHECKRES();
  RESULTS.checktime=System.currentTimeMillis();
  RESULTS.checkres=-1;
  RESULTS.checks=new ArrayList<>();
  Checking=true;
  Check=0;
  CheckResult=0;
  CheckStatus=0;
  CheckText="";
  Thread worker=new Thread(new Runnable() {
   public void run() {
    Looper.prepare();
    // Power-setting warnings also clear run, even though they do not stop the sequence; this
    // suppresses the no-requirements message and leaves checkres at -1.
    boolean run=true; //Stays true while all checks pass
    // Each pass either starts the current check (status 0), reports it and moves on (status 2), or
    // falls through to a 250 ms sleep and polls again.
    while((!Exit)&&Checking)
    {
     switch(Check)
     {
      case 0:  //Data connection
       // netCheck sets CheckStatus to 1 before starting its thread, so later passes do not start
       // it twice.
       if(CheckStatus==0) netCheck(context);
       if(2==CheckStatus)
       {
        upcateCheck(CheckResult, CheckText, Check, CheckStatus);
        if(-1!=CheckResult)
        {
         nextCheck();
        }
        else
        {
         run=false;
         Checking=false;
         Checked=true;
        }
        // continue skips the sleep, so the next check starts at once.
        continue;
       }
       break;
      case 1:  //Account validation
       // With no accounts, accountCheck fails synchronously, so status 2 is already seen in this
       // same pass.
       if(CheckStatus==0) accountCheck(context);
       if(2==CheckStatus)
       {
        upcateCheck(CheckResult, CheckText, Check, CheckStatus);
        if(-1!=CheckResult)
        {
         nextCheck();
        }
        else
        {
         run=false;
         Checked=true;
         Checking=false;
         continue;
        }
       }
       break;
      case 2:  //Power settings
       // Runs synchronously. Each finding raises the result to warn, appends a line and adds a
       // recommendation, for example "Power Save\nBattery Optimization". CheckResult is only ever
       // set to 1 or 2 here, so the sequence continues.
       CheckStatus=2;
       CheckResult=1;
       if(NS.powerSave)
       {
        CheckResult=2;
        CheckText="Power Save";
        Intent i=new Intent(getApplicationContext(), DeviceSettings.class);
        addRecommendation(Check, R.string.powersavereq, -1, null, null, null, R.layout.layout_recommend, i, R.string.devicesettings);
         run=false;
       }
       // isIgnoringBatteryOptimizations needs API 23, and backgroundCheck is used only on API 26
       // and later.
       if(23<=Build.VERSION.SDK_INT)
       {
        PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
        if(!pm.isIgnoringBatteryOptimizations(getPackageName()))
        {
         CheckResult=2;
         if(CheckText.length()>0) CheckText+="\n";
         CheckText+="Battery Optimization";
         Intent i=new Intent(getApplicationContext(), DeviceSettings.class);
         addRecommendation(Check, R.string.poweroptimizereq, -1, null, null, null, R.layout.layout_recommend, i, R.string.devicesettings);
         run=false;
        }
        if(26<=Build.VERSION.SDK_INT)
        {
         if(!backgroundCheck())
         {
          CheckResult=2;
          if(CheckText.length()>0) CheckText+="\n";
          CheckText+="Background Activity";
          Intent i=new Intent(getApplicationContext(), DeviceSettings.class);
          addRecommendation(Check, R.string.backgroundactivity, -1, null, null, null, R.layout.layout_recommend, i, R.string.devicesettings);
          run=false;
         }
        }
       }
       
       upcateCheck(CheckResult, CheckText, Check, CheckStatus);
       if(-1!=CheckResult)
       {
        nextCheck();
       }
       else
       {
        run=false;
        Checked=true;
        Checking=false;
       }
       continue;
      case 3: //Mailbox status
       if(CheckStatus==0) mailboxCheck(context);
       if(2==CheckStatus)
       {
        upcateCheck(CheckResult, CheckText, Check, CheckStatus);
        if(-1!=CheckResult)
        {
         nextCheck();
        }
        else
        {
         Checking=false;
         Checked=true;
         run=false;
        }
        continue;
       }
       break;
      case 4: //Account activity status
       if(CheckStatus==0) cdrCheck(context);
       if(2==CheckStatus)
       {
        upcateCheck(CheckResult, CheckText, Check, CheckStatus);
        if(-1!=CheckResult)
        {
         nextCheck();
        }
        else
        {
         Checking=false;
         Checked=true;
         run=false;
        }
        continue;
       }
       break;
      // Check past 4 means every check passed or warned.
      default:
       Checked=true;
       Checking=false;
       continue;
     }
     try
     {
      Thread.sleep(250);
     }
     catch(Exception ignored){}
    }
    // Checked stays false when Exit ended the loop early, so an interrupted run is saved with
    // checkres -1.
    if(run&&Checked)
    {
     RESULTS.checkres=1;
    }
    AppConfig.CheckResult=RESULTS;
    AppSettings.saveprefs(getApplicationContext());
    if((Recomendations.size()==0)&&(run))
    {
     // Added only when nothing was recommended and run is still true.
     addRecommendation(Check, R.string.noreqs, -1, null, null, null, 0, null, 0);
    }
    displayRecommendations();
   }
  });
  worker.start();
 }

 /**
  * Queries the network on its own thread. No connection is a failure, and a dataSaver value of 3
  * is a warning with a recommendation.
  */
 void netCheck(final Context context)
 {
  CheckStatus=1;
  Thread worker=new Thread(new Runnable()
  {
   public void run()
   {
    Looper.prepare();
    NS=NetInfo.networkStatus(context, true);
    CheckText="";
    if(!NS.connected)
    {
     CheckResult=-1;
     CheckText="No data Connection";
     addRecommendation(Check, R.string.checkdatacon, -1, null, null, null, 0, null, 0);
    }
    else
    {
     CheckResult=1;
     if(3==NS.dataSaver)
     {
      CheckResult=2;
      CheckText="Data Saver";
      addRecommendation(Check, R.string.datasaverreq, -1, null, null, null, 0, null, 0);
     }
    }
    // The status is written last, so the worker reads the result and text only after both are set.
    CheckStatus=2;
   }
  });
  worker.start();
 }

 /**
  * Validates each account in list order with ValidateUser and stops at the first one whose
  * validaterequest does not return 1.
  */
 void accountCheck(final Context context)
 {
  if((null==AppConfig.AccountList)||(0==AppConfig.AccountList.size()))
  {
   CheckResult=-1;
   CheckStatus=2;
   return;
  }
  CheckStatus=1;
  Thread worker=new Thread(new Runnable()
  {
   public void run()
   {
    Looper.prepare();
    CheckText="";
    try
    {
     for(int i=0; i<AppConfig.AccountList.size(); i++)
     {
      AccountEntry a=AppConfig.AccountList.get(i);
      upcateCheck(-999, a.accountname, Check, CheckStatus);
      ValidateUser vu=new ValidateUser();
      int pass=vu.validaterequest(a.accountnumber, a.password, false);
      if(1==pass)
      {
       continue;
      }
      else
      {
       // Only a return of 0 picks a message; any other non-1 value leaves CheckText empty, so just
       // the account prefix is shown.
       if(0==pass)
       {
        if(0!=vu.ErrCode) CheckText=getString(R.string.account_prob);
        else if("DNIS error".equals(vu.ErrMsg)) CheckText=getString(R.string.account_prob); //DNIS error
        else CheckText=getString(R.string.act_badpw); //Auth failed
       }
      }
      addRecommendation(Check, R.string.accountissuereq, -1, null, null, null, 0, null, 0);
      // The failing account is prefixed, giving "name (number) message".
      CheckText=a.accountname+" ("+a.accountnumber+") "+CheckText;
      CheckResult=-1;
      CheckStatus=2;
      // Returns before the final status write, which is set just above.
      return;
     }
     CheckResult=1;
    }
    catch(Exception e)
    {
     // Any exception is reported as a failure with "Internal error", and status 2 is still set
     // below.
     Log.trace("SC",e);
     CheckText="Internal error";
     CheckResult=-1;
    }
    CheckStatus=2;
   }
  });
  worker.start();
 }

 /**
  * Syncs each account's mailbox and reads Qper. Above 91 fails at once, and above 69 warns and
  * continues; for example, 75 warns and 95 fails. The mbemptyreq recommendation is added once,
  * however many accounts have Deleted above 0.
  */
 void mailboxCheck(final Context context)
 {
  CheckStatus=1;
  Thread worker=new Thread(new Runnable()
  {
   public void run()
   {
    Looper.prepare();
    boolean empty=false;
    try
    {
     MailBoxUtil mb=new MailBoxUtil();
     // CheckText was reset to "" by nextCheck, so appending is safe.
     CheckResult=1;
     for(AccountEntry account: AppConfig.AccountList)
     {
      upcateCheck(-999, account.accountname, Check, CheckStatus);
      mb.syncMB(account.accountnumber, account.password, 1);
      if(91f<mb.Qper)
      {
       CheckResult=-1;
       CheckText+="Mailbox FULL "+account.accountnumber+" @ "+mb.Qper+"%\n";
       CheckStatus=2;
       addRecommendation(Check, R.string.mbfullreq, -1, null, null, null, 0, null, 0);
       return;
      }
      if(69f<mb.Qper)
      {
       CheckResult=2;
       if(CheckText.length()>0) CheckText+="\n";
       CheckText+="Mailbox "+account.accountnumber+" @ "+mb.Qper+"%";
      }
      if((!empty)&&(mb.Deleted>0))
      {
       empty=true;
       addRecommendation(Check, R.string.mbemptyreq, -1, null, null, null, 0, null, 0);
      }
     }
    }
    catch(Exception e)
    {
     Log.trace("SC",e);
     CheckText="Internal error";
     CheckResult=-1;
    }
    // One mbbigreq recommendation after the loop, only when some account warned and no failure or
    // exception occurred.
    if(2==CheckResult)
    {
     addRecommendation(Check, R.string.mbbigreq, -1, null, null, null, 0, null, 0);
    }
    CheckStatus=2;
   }
  });
  worker.start();
 }

 /**
  * Skips accounts for which FileVMStore.ispfcos(cos) is true, fetches call-detail activity for the
  * rest and evaluates it with processCdrActivity. A null response or a false return fails at once
  * with "Server error".
  */
 void cdrCheck(final Context context)
 {
  CheckStatus=1;
  Thread worker=new Thread(new Runnable()
  {
   public void run()
   {
    Looper.prepare();
    String act;
    MiddleComm mc;
    try
    {
     CheckResult=1;
     for(AccountEntry account: AppConfig.AccountList)
     {
      if(FileVMStore.ispfcos(account.cos)) continue;
      upcateCheck(-999, account.accountname, Check, CheckStatus);
      mc=new MiddleComm();
      act=mc.getString(account.accountnumber, account.password, "call_detail.php", "cdractivity,true", null);
      if(null==act)
      {
       Log.d("SC","ERROR null");
       CheckResult=-1;
       CheckText="Server error";
       CheckStatus=2;
       return;
      }
      if(!processCdrActivity(account.accountnumber, account.accountname, act))
      {
       CheckResult=-1;
       CheckText="Server error";
       CheckStatus=2;
       return;
      }
     }
    }
    catch(Exception e)
    {
     Log.trace("SC",e);
     CheckText="Internal error";
     CheckResult=-1;
    }
    // A warn or fail result from the activity data or an exception adds a recommendation that
    // opens Forwarding, using a different message for each. The early "Server error" returns skip
    // this.
    if(2==CheckResult)
    {
     Intent i=new Intent(getApplicationContext(), Forwarding.class);
     addRecommendation(Check, R.string.activatereq, -1, null, null, null, R.layout.layout_recommend, i, R.string.activatetxt);
    }
    if(-1==CheckResult)
    {
     Intent i=new Intent(getApplicationContext(), Forwarding.class);
     addRecommendation(Check, R.string.failactivatereq, -1, null, null, null, R.layout.layout_recommend, i, R.string.activatetxt);
    }
    CheckStatus=2;
   }
  });
  worker.start();
 }

 /**
  * Needs results with dnis; a true status there passes immediately. Otherwise it walks entries
  * keyed "0", "1" and so on until the first missing key, keeping those with a matching DNIS and an
  * EVENT_TYPE. It writes into CheckResult and CheckText, and returns false on missing fields or
  * any exception.
  */
 boolean processCdrActivity(String accountnumber,String accountname,String act)
 {
  try
  {
   JSONObject result;
   JSONObject resp=new JSONObject(act);
   if(!resp.has("results"))
   {
    return false;
   }
   result=resp.getJSONObject("results");
   if(!result.has("dnis"))
   {
    return false;
   }
   String dnis=result.getString("dnis");
   if(result.has("status"))
   {
    if(result.getBoolean("status"))
    {
     Log.e("SC", "Server result says OK");
     return true;
    }
   }
   int inbound=0;
   int admin=0;
   long lasttime;
   long age;
   String lastdts;
   String lastdtsreformat;
   String firstdts;
   // Set once before the loop and only ever cleared, so after the first recent event, later
   // entries no longer fail through issue.
   boolean issue=true;
   for(int i=-1; ; )
   {
    i++;
    if(!result.has(String.valueOf(i))) break;
    JSONObject ev=result.getJSONObject(String.valueOf(i));
    if((!ev.has("DNIS"))||(!dnis.equals(ev.getString("DNIS")))||(!ev.has("EVENT_TYPE"))) continue;
    firstdts="";
    if(ev.has("FIRST_DTS")) firstdts=ev.getString("FIRST_DTS");
    lastdts="";
    lasttime=0;
    if(ev.has("LAST_DTS"))
    {
     lastdts=ev.getString("LAST_DTS");
     // Separators are stripped, so "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDDhhmmss" for DTStomills.
     lastdtsreformat=lastdts.replaceAll("[- :]", "");
     lasttime=UtilGenie.DTStomills(lastdtsreformat, 0);
    }
    // Age is in seconds. Without LAST_DTS, lasttime is 0 and the age exceeds every threshold.
    age=(System.currentTimeMillis()-lasttime)/1000;
    String event=ev.getString("EVENT_TYPE");
    int t;
    // A missing RECORD_COUNT throws, and the catch below turns that into a false return.
    int recordcount=Integer.valueOf(ev.getString("RECORD_COUNT"));
    Log.e("SC",""+event+" "+firstdts+" / "+lastdts+" age:"+age+" / "+recordcount);
    t=Arrays.asList(EVENTS).indexOf(event);
    switch(t)
    {
     case 0:  //INBOUNDCALL
      // Up to a week old is OK; more than a week but at most 10 days warns unless a failure is
      // already set; over 10 days fails. For example, an age of 700000 gives a warning.
      if(604800<age) //1w
      {
       if(-1!=CheckResult) CheckResult=2;
       if(864000<age) //10d
       {
        CheckResult=-1;
       }
       else
       {
        issue=false;
       }
      }
      else
      {
       issue=false;
      }
      inbound=recordcount;
      break;
     case 1:  //VOICEMAILTAKEN
      // Voicemail and fax events older than 10 days leave issue unchanged.
      if(864000>age) issue=false;
      break;
     case 2:  //INCOMINGFAX
      if(864000>age) issue=false;
      break;
     // Administrator entries only record their count and add no text line.
     case 3:  //ADMINISTRATOR
      admin=recordcount;
      continue;
     default:
      continue;
    }
    // Each kept non-administrator event adds a line "name:   label   lastdts".
    if(CheckText.length()>0) CheckText+="\n";
    CheckText+=accountname+":   "+getString(EVENTID[t])+"   "+lastdts;
    if(issue) CheckResult=-1;
   }
   //No inbound calls other than administrator ones
   if((0==inbound)||(inbound==admin))
   {
    // Also covers every inbound record being administrative, for example inbound 5 and admin 5.
    CheckText+=""+accountname+" Never taken a call";
    CheckResult=-1;
   }
   return true;
  }
  catch (Exception e)
  {
   Log.trace("SC", e);
  }
  return false;
 }
 
 void addRecommendation(int check,int message,int rec,String url,String activity,String setting,int layout,Intent intent,int intentTxt)
 {
  Recommend r=new Recommend();
  r.check=check;
  r.message=message;
  r.rec=rec;
  r.url=activity;
  r.setting=setting;
  r.layout=layout;
  r.intent=intent;
  r.intentTxt=intentTxt;
  Recomendations.add(r);
 }
 
 /**
  * Adds one view per recommendation, in list order, to the recomendations container on the UI
  * thread.
  */
 void displayRecommendations()
 {
  final LayoutInflater factory=LayoutInflater.from(this);
  runOnUiThread(new Runnable()
  {
   @Override
   public void run()
   {
    View v;
    TextView tv;
    if(Recomendations.size()>0)
    {
     LinearLayout l=(LinearLayout)findViewById(R.id.recomendations);
     LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(
       LinearLayout.LayoutParams.WRAP_CONTENT,
       LinearLayout.LayoutParams.WRAP_CONTENT);
     lparams.setMargins(10, 10, 10, 10);
     for(int i=0; i<Recomendations.size(); i++)
     {
      final Recommend r=Recomendations.get(i);
      // A layout of 0 gives a plain TextView with 10-pixel margins.
      if(r.layout==0)
      {
       tv=new TextView(ServiceChecks.this);
       tv.setLayoutParams(lparams);
       tv.setText(r.message);
       v=tv;
      }
      else
      {
       v=factory.inflate(r.layout, null);
       tv=(TextView)v.findViewById(R.id.rectxt);
       tv.setText(r.message);
       Button b=(Button) v.findViewById(R.id.recbtn);
       // The button is shown only when an intent was supplied.
       if(r.intent!=null)
       {
        b.setOnClickListener(new View.OnClickListener()
        {
         @Override
         public void onClick(View v)
         {
          ServiceChecks.this.startActivity(r.intent);
         }
        });
        b.setText(r.intentTxt);
       }
       else b.setVisibility(View.GONE);
      }
      l.addView(v);
     }
    }
   }
  });
 }

 /**
  * Looks up checkOpNoThrow by reflection and asks app-op 63 about this app's uid and package.
  * Returns true only for MODE_ALLOWED; any exception is logged and gives false.
  */
 boolean backgroundCheck()
 {
  boolean allow=false;
  try
  {
   AppOpsManager appOps=(AppOpsManager)getSystemService(APP_OPS_SERVICE);
   Method method=appOps.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
   int result=(Integer)method.invoke(appOps, 63, android.os.Process.myUid(), getPackageName());
   allow=(result==AppOpsManager.MODE_ALLOWED);
   Log.e("SC","BA Status = "+allow);
  }
  catch(Exception e)
  {
   Log.trace("SC",e);
  }
  return allow;
 }
}

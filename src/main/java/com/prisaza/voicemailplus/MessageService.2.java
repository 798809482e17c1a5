package com.prisaza.voicemailplus;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

public final class MessageService extends Service implements     VoicemailAppService
{
    static long LastMessage;
    static int Exitflag;
    static boolean CheckingSMS = false;
    static Context ServAppContext;

    TextToSpeech TTS ;

    public static volatile long Beat;
    static volatile boolean ForcePhoneHome;

    // null when no vma UI
    static VoicemailAppService MainApp;

    volatile VoicemailList VMList;

    boolean RefreshFlag;

    private static boolean Locked;

    void handlestart(final Intent intent, int startId){
        if (null == intent) {   Log.e("MS", "NULL START INTENT");    return;   }

        String action = intent.getAction();
        action = (null == action) ? "" : action;
        Log.e("MS", "SERVICE OnStart "+startId+"/" + action);

        try
        {
            if (!AppConfig.UseInternal && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                MainApp = null;
                if (!AppConfig.WarnSD)
                {
                    showNotification(getString(R.string.app_name), getString(R.string.nosdcard), getString(R.string.appfunction), false, -1, null, null);
                }
                Log.d("MS", "Onstart: CAN'T ACCESS sd CARD!" + AppConfig.WarnSD);

                if (!(action.equals("com.prisaza.voicemailplus.and.BOOT")))
                {   return; }
            }
        }
        catch (Exception ee)
        {
            MainApp = null;
            if (!AppConfig.WarnSD)
            {
                showNotification(getString(R.string.app_name), getString(R.string.nosdcard), getString(R.string.appfunction), false, -1, null, null);
            }
            Log.d("MS", "Onstart: CAN'T ACCESS sd CARD!" + AppConfig.WarnSD);
            return;
        }

        checklocked();
        boolean Initialized = AppConfig.UseInternal? true: FileVMStore.usingSDCard();
        if (0 >= action.length()){ Log.e("MS", "No action, ignored.");
        }
        else
        {
            if (action.equals("com.prisaza.voicemailplus.and.ACTION"))
            {
                final Bundle extras = intent.getExtras() ;
                if (null != extras){
                    if (-1 !=startId){acquireWakeLock();}
                    final int delta = pushtiming(extras) ;
                    final String msg = extras.getString("message");

                    if (null!= msg){
                        Log.d("MS", "action: " +msg);
                        processAction(msg, delta);
                    }
                }
            }
            else {
                if (action.equals("com.prisaza.voicemailplus.and.NEWMSG"))
                {
                    if (CheckingSMS){ return; }
                    Bundle extras = intent.getExtras() ;
                    if (null != extras){
                        final String msg = extras.getString("message");
                        processNewMsg(msg);
                        return;
                    }
                }
                if (action.endsWith("BUTTON")){   dobutton(intent);     }
                else if (action.endsWith("LISTACTION")){  doaction(intent);}
                else if (action.endsWith("NOTIFICATION")){
                    processlocalnotification(intent);
                }
                else {
                    if (action.equals("com.prisaza.voicemailplus.and.REFRESH")) {
                        if (CheckingSMS) { return;
                        }
                        updatewidgetthread();
                    }
                    if (action.equals("com.prisaza.voicemailplus.and.BOOT")){
                        bootProcessThread();
                    }
                    else {
                        AppSettings.getprefsettings(true, this);
                        if ((null != AppConfig.cidParms ) && AppConfig.cidParms.ttsenabled && (null == TTS) )
                        {
                            ttsStart(null);
                        }
                        if (action.equals("com.prisaza.voicemailplus.and.NEWPUSH")) {
                            if (-1 != startId) {
                                acquireWakeLock();
                            }
                            AppConfig.MissedCounter = 0;
                            FileVMStore.setOption(".pendpush", true);
                            RetryMissed = 0;
                            AppSettings.saveprefs(this);
                            Bundle extras = intent.getExtras();
                            if (null != extras) {
                                pushtiming(extras);
                            }

                            checkformessages(true, "You may have new messages but app was unable to check due to data connectivity problems.");
                        }
                        else {
                            if (Initialized || action.equals("com.prisaza.voicemailplus.and.BOOT")) {
                                checkthread();
                            }
                            else {
                                Log.d("MS", "Init storage FAILED!");
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkthread()
    {
        Thread tmp = new Thread( new Runnable() {
            public void run() {
                try
                { if (AppConfig.Persist) { newMessagesNotification(true); } }
                catch (Exception e) {
                    Log.trace("MS", e);
                }
                checkSmsThread();
            }
        }, "MSCheckThd");
        tmp.start();
    }

    void bootProcessThread()
    {
        Thread tmp = new Thread(new Runnable() {
            public void run()
            {
                if (null == Looper.myLooper())
                {    Looper.prepare();       }
                FileVMStore.setOption(".PRTime", 0 );
                Beat = System.currentTimeMillis() ;
                FileVMStore.setOption(".boot",Beat);
                try
                {  Thread.sleep(10000);}
                catch (Exception ee) { }

                // wait for external storage to be mounted
                int intr=0 ;
                for ( ; 10 > intr && false==AppConfig.UseInternal ; ++intr)
                {
                    try
                    {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  break;  }
                        Thread.sleep(5000);
                    }
                    catch (Exception ee) { }
                }
                if (10 > intr)
                {
                    try
                    {
                        cancelNotifications(ServAppContext, 0);
                        newMessagesNotification(false);
                    }
                    catch (Exception ee) { }
                    checksms();
                }
            }
        });
        tmp.start();
    }

    private final BroadcastReceiver newmsgReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handlestart(intent,   -1);
        }
    };

    void checkSmsThread()
    {
        Thread tmp = new Thread( new Runnable(){
            public void run(){
                if (checksms())   {  updateWidgetWrapper(); }
                try {
                    if (null != VMList) {
                        VMList.clearlist();
                    }
                    VMList = null;
                } catch (Exception oe) {
                }
            }
        },"Checksmsthd");
        tmp.start();
    }

	@Override
	public void onDestroy()
    {
		super.onDestroy();
        try
        {
            Log.e("MS", "ONDESTROY!");
            Exitflag = 1;
            unregisterReceiver(gtalkIntentReceiver);
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newmsgReceiver);
        }
        catch (Exception oe){ }
        phtInterrupt();
	}

    boolean checksms(){
        Log.d("MS", "Checksms flag = "+CheckingSMS+"/ POST KK:" +AppConfig.OsPostKITKAT);
        boolean returnvalue = false;
        if ((!CheckingSMS) && (!AppConfig.OsPostKITKAT))
        {
            CheckingSMS = true;
            Cursor c = null;
            try
            {
                c = getContentResolver().query( Uri.parse("content://sms/inbox"), null, null, null, null);
            }
            catch (Exception e){  Log.trace("MS", e); }

            if (null == c)
            {
                CheckingSMS=false;
            }
            else
            {
                try
                {
                    int str = c.getColumnIndex("body");
                    while (c.moveToNext())
                    {
                        if (str < 0){continue;}
                        String smsmsg = c.getString(str);

                        if(null != smsmsg && 0 <smsmsg.length())
                        {
                            if (smsmsg.contains("PFMA:"))
                            {
                                processVoicemail( smsmsg, true);
                                returnvalue = true;
                            }
                        }
                    }
                }
                catch (Exception e)
                { Log.trace("MS", e); }

                try
                {   c.close(); }
                catch (Exception e)
                {}

                if (returnvalue) { ForcePhoneHome = true; }
                CheckingSMS=false;
            }
        }
        return returnvalue;
    }

    private void cleanupsms(String domainid){
        String smsmsg = null ;
        Cursor c = getContentResolver().query( Uri.parse("content://sms/inbox"), null, null, null, null);

        if(null != c){
            int str = c.getColumnIndex("body");

            while(c.moveToNext()) {
                if(str < 0) {continue;        }

                smsmsg = c.getString(str);

                if(null == smsmsg || 0 >= smsmsg.length()){
                    continue;
                }

                if(smsmsg.contains("PFMA:"+domainid)) {
                    try
                    {
                        String duri = "content://sms/";
                        getContentResolver().delete(Uri.parse(duri),  "body=?",
                            new String[] {smsmsg});
                    }
                    catch (Exception e)
                    {
                        Log.trace("MS", e);
                    }
                    break;
                }
            }
            c.close();
        }
    }

    // process a single voicemail message
    boolean processVoicemail( String SMSMsg, boolean notify)
    {
        boolean autoload = false;

        if(SMSMsg.contains("PFMA:"))
        {
            FileVMStore.setOption(".Mcount", FileVMStore.getLongOption(".Mcount") + 1);
            LastMessage = System.currentTimeMillis() ;

            String newmsg = SMSMsg.substring(SMSMsg.indexOf("PFMA:") + 5);

            if (SMSMsg.contains("PFMA:20107466338746663"))
            {
                Log.w("MS", "Phonehome request");
                forcePhoneHome();
                cleanupsms("20107466338746663");
                return autoload;
            }

            Log.w("MS", "Proc ["+SMSMsg+"]");
            Voicemail vm = new Voicemail(this, newmsg, VMList);
            autoload = processVoicemail(vm, notify,SMSMsg);
        }
        else
        {   Log.w("MS", "Invalid msg["+SMSMsg+"]"); }

        if (RefreshFlag)
        {
            RefreshFlag = false;
            if ((null != MainApp) && !AppConfig.Registering)
            {
                try
                {
                    AppConfig.ClearList = true;
                    MainApp.refreshInbox();
                }
                catch (Exception ee)
                {
                    MainApp = null;
                    Log.trace("MS", ee);
                }
            }
        }
        return  autoload;
    }

    private boolean processVoicemail(Voicemail vm, boolean notify, String msg)
    {

        boolean autoload = false;

        if (null == VMList)
        {
            VMList = new VoicemailList();
            Voicemail.getVoicemails(this, -1, VMList);
        }

        if (null != vm)
        {
            if (-729 == vm.MsgType)
            {
                Log.e("MS","UPDATE FOR "+vm.DomainID +"/"+vm.IsPermDeleted+"/"+Voicemail.notifyID(vm.DomainID)+" / "+vm.IsDeleted+" / "+vm.IsNew);
                if (1 == vm.IsPermDeleted) { cancelNotifications(ServAppContext,Voicemail.notifyID(vm.DomainID)); }
                 RefreshFlag = true;
                return autoload;
            }
            else if (-666 == vm.MsgType)
            {
                AppConfig.Sync = true;
                return autoload;
            }

            if (-1 != vm.MsgType)
            {
                VMList.addElement(vm);

                if (3 == vm.MsgType)
                { newpfsms(vm.DomainID); }

                if ((4 != vm.MsgType) && (1 != vm.MsgType) && AppConfig.IsAutoLoad
                        && availableNetwork(AppConfig.Roamsetting, AppConfig.WifiSetting))
                {
                    vm.App = this;

                    if (3 != vm.MsgType) { vm.linkAudio(true, false, false);    }
                    if ( (3 == vm.MsgType) || (vm.VTTFlag > 0))
                    {
                        vm.showText(false, false);
                    }
                }
                else
                {
                    if (notify)
                    {
                        Log.e("MS", "NOTIFY :" + vm.MsgType);
                        if ((4 != vm.MsgType) && (1 != vm.MsgType))
                        {
                            commonNotification(true, false, vm.DomainID);
                        }
                        else
                        {
                            if ((4 == vm.MsgType) || (1 == vm.MsgType) && !(AppConfig.AlertMissed))
                            {
                                commonNotification(false, false, vm.DomainID);
                            }
                            if ((1 == vm.MsgType) && (AppConfig.AlertMissed))
                            {
                                commonNotification(true, false, vm.DomainID);
                            }
                        }
                    }
                    autoload = true;
                }

                if ((4 == vm.MsgType) || (1 == vm.MsgType))
                {
                    if ((null != MainApp) && !AppConfig.Registering)
                    {
                        try
                        {
                            AppConfig.ClearList = true;
                            MainApp.refreshInbox();
                        }
                        catch (Exception ee)
                        {
                            MainApp = null;
                            Log.trace("MS", ee);
                        }
                    }
                }
            }
            else
            {
               if (vm.isTest())
                {commonNotification(true, false, vm.DomainID);}
            }
            cleanupsmsbymsg(msg);
        }

        return autoload;
    }

    private void setNotification(String domainid)
    { commonNotification(true, false, domainid);}

    void commonNotification(boolean notify, boolean nopop, String domainid)
    {
        if (!Locked)
        {
            Log.d("MS","Notify "+notify+"/"+nopop+"/"+domainid);
            try
            {
                VoicemailList vmlist = new VoicemailList();
                Voicemail.getVoicemails(this, -1, vmlist);
                int i = vmlist.getNumNew();

                if (0 < i)
                {
                    int w=0; int vm = w ;
                    int numVMs = vmlist.size();
                    if ((null != domainid) && (numVMs > vm))
                    {
                        while (w< numVMs)
                        {
                            if (vmlist.elementAt(w).DomainID.equals(domainid))
                            {   vm =w;
                                break;
                            }
                            ++w;
                        }
                    }
                    Voicemail VM = vmlist.elementAt(vm);
                    VM.makeDTS();
                    String Type = "";
                    int t = VM.msgTypeDesc();
                    if (-1 < t)
                    { Type = " ("+getString(t)+")"; }

                    String body = this.getString(R.string.last) + " " + VM.DS + " " + VM.TS + Type;
                    String name = getcontact(VM.ANIFormatted);
                    if (null == name)
                    {
                    	FileVMStore.getVoicemailInfo(VM);
                    	if ((null != VM.CNAM) && (0 < VM.CNAM.length()))
                        {    name = VM.CNAM;}
                    }
                    String body1 = null ;

                    if (null != name)
                    {
                        body1 = this.getString(R.string.from) + " " + name + " / "+VM.ANIFormatted ;
                    }
                    else
                    {
                        body1 = this.getString(R.string.from) + " " + VM.ANIFormatted ;
                    }
                    int x = R.string.new_messages;
                    String text = this.getString(R.string.app_name) + " "+i + " " + getString(x);
                    PreferenceManager.getDefaultSharedPreferences(this);
                    if (domainid == null && nopop && notify)
                    {
                        String remind = audioForNotification(this, -999, 0,0,0);
                        showNotification(text, body, body1, notify,-1,VM,remind);
                    }
                    else
                    {
                        newformatnotify(VM, notify);
                        if (!nopop && (null == MainApp)  && !AppConfig.Registering)
                        {   this.popupnotification(VM, notify,vmlist.getNumByTypeAll());}
                    }
                }
            }
            catch (Exception e)
            { Log.trace("MS", e); }
        }
    }

    static void showNotification(CharSequence text, CharSequence body, CharSequence body1, boolean notify, int iconid, Voicemail VM, String audio)
    {
        int newnotify = notify ? 1 : -1;

        newnotify(90210,newnotify,true,false,System.currentTimeMillis(),
            text,  body+"\r\n"+body1, R.drawable.statlogo,BitmapFactory.decodeResource(ServAppContext.getResources(), R.drawable.pflogo),
            intentfornotication(null,false), null,null,null,0,0,null,0,0,null,0,0,null, audio) ;

    }

    public static void cancelNotifications(Context context, int id)
    {
        try
        {
            Log.e("MS","Cancel notify " + id);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (0 == id)        {notificationManager.cancel(90210);}
            else
            {
                if (-1 == id)   {   notificationManager.cancelAll();}
                else {   notificationManager.cancel(id);}
            }
        }
        catch (Exception e) {}
    }


    static Thread PhoneHomeThread;

    public static void phtInterrupt() {
        if (null != PhoneHomeThread)
            PhoneHomeThread.interrupt();
    }

    static long RetryMissed;

    public static void forcePhoneHome() {
        ForcePhoneHome = true;

        if (null != PhoneHomeThread) {
            if (null != MainApp)
                MainApp.SetTopText(null, 0, 0, 0, 0);
            Log.e("MS", "forcing ph");
            PhoneHomeThread.interrupt();
        } else {
            Log.d("MS", "CAN'T force ph");
        }
    }
}

/*
 * Runs as a background service that watches telephony events and, for each incoming call, can ask
 * endCall to drop the caller, look up a caller name, show a draggable floating caller-ID window
 * and speak the caller through text-to-speech. MyPhoneStateListener is the entry point. Call-state
 * changes update the shared CALLSTATE and LastCallState, and a ringing call hands the number to a
 * worker thread that checks CTI records, then device contacts, then Cname. Results go to
 * createoverlaywindow, which builds the window on myHandler, and to speakCheck, which filters by
 * ringer mode, settings, network and screen state before voicing them. Most state is static and
 * volatile because the listener, the worker thread, the TTS init callback and a broadcast receiver
 * all read and write it.
 */
package com.prisaza.voicemailplus;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.CTIActivity;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public final class MessageService extends Service implements VoicemailAppService {
    /**
     * Latest message-waiting flag from the telephony listener; MainApp.mwiwarning is called right
     * after each change so it can read this value.
     */
    public volatile static boolean MWIstatus = false;
    /**
     * Static handler that createoverlaywindow posts to, so the overlay is inflated and added on
     * that handler's looper rather than on the calling thread.
     */
    static final Handler myHandler = new Handler();
    static VoicemailAppService MainApp;

    /**
     * True from the moment ttsStart launches engine creation until onInit runs, success or
     * failure; ttsSpeak polls it instead of creating a second engine.
     */
    static boolean TTSStarting = false;

    static MessageService MService;
    /**
     * Dereferenced with no null check by ringerState, createoverlaywindow and the caller-name
     * thread, so it must be set before any call event is handled.
     */
    static Context ServAppContext = null;

    TextToSpeech TTS;

    static String DeviceNum = "";
    /**
     * Call state seen on the previous callback; IDLE right after RINGING is what marks a missed
     * call.
     */
    static int LastCallState = 0;
    /**
     * Stored in seconds, not milliseconds, unlike LastCheck.
     */
    static long RetryMissed = 0L;
    public volatile static String DIALEDNUMBER = "";
    public volatile static String TRUENUMBER = "";
    /**
     * Holds android.telephony.ServiceState codes; -1 until the first onServiceStateChanged
     * callback.
     */
    public volatile static int ServiceState = -1;

    /**
     * Guards goForeGround so startForeground runs once until stopFG or stopfg clears it.
     */
    volatile static boolean ForeGround = false;
    /**
     * Set true only by the unlock broadcast and false only by screen-off, so a lit but still
     * locked screen counts as no user present.
     */
    static volatile boolean UserPresent = false;
    /**
     * Non-null once an overlay has been inflated; createoverlaywindow then updates that view
     * instead of adding another window.
     */
    volatile static View OverlayView = null;
    volatile static boolean CNAM = false;
    volatile static String CNAM_TEXT;

    /**
     * Caller name data recorded only when a successful lookup produced overlay text; INCOMINGNUM
     * holds the last ten digits that were looked up.
     */
    volatile static String INCOMINGNUM;
    /**
     * Epoch milliseconds; the missed-call branch shifts it so the next interval-based check comes
     * sooner.
     */
    volatile static long LastCheck = 0L;

    volatile static int CALLSTATE = 0;    // 0=idle, 1=ringing, 2=off hook

    /**
     * Instance field read through the enclosing service by the listener; an empty or null value
     * skips the idle-time call-thread update.
     */
    volatile String LASTNUMBER = "";

    /**
     * Shows caller text in a floating window, or refreshes the existing one; colours of 0 leave
     * the defaults chosen inside updateoverlay.
     */
    public static void createoverlaywindow(final String text1, final int t1color, final String text2, final int t2color, final String text3, final int t3color) {
        Log.e("MS", "OV: " + text1 + " // " + OverlayView);
        // When a window already exists the new text is applied at once on the calling thread and
        // every colour argument is replaced by 0.
        if (OverlayView != null) {
            updateoverlay(text1, 0, text2, 0, text3, 0);
            return;
        }

        // From API 23 the overlay permission is a separate user grant; without it the call returns
        // silently and nothing is shown.
        if (23 <= android.os.Build.VERSION.SDK_INT) {
            if (!Settings.canDrawOverlays(ServAppContext)) {
                return;
            }
        }

        myHandler.post(new Runnable() {
            public void run() {
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }

                try {
                    OverlayView = LayoutInflater.from(ServAppContext).inflate(R.layout.screen_overlay, null);
                    updateoverlay(text1, t1color, text2, t2color, text3, t3color);

                    // Wrap-content system alert window that never takes focus, so keys still reach
                    // the dialer, and stays visible over the lock screen.
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSLUCENT);

                    // Top-left gravity makes params.x and params.y plain pixel offsets from the
                    // screen's top-left corner, which is what the drag code and the saved
                    // "ovx"/"ovy" values assume.
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServAppContext);
                    params.x = preferences.getInt("ovx", 0);
                    // Position from the last drag; a first run puts the window at the left edge,
                    // 300 pixels down.
                    params.y = preferences.getInt("ovy", 300);

                    final WindowManager wm = (WindowManager) ServAppContext.getSystemService(Context.WINDOW_SERVICE);
                    wm.addView(OverlayView, params);

                    OverlayView.setOnTouchListener(new View.OnTouchListener() {
                        // Drag and tap state kept per window: start position of the window and
                        // finger, time of the press, and time of the last short tap (0 when none
                        // is pending).
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;
                        private long downtime;
                        private long taptime;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            try {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        initialX = params.x;
                                        initialY = params.y;
                                        initialTouchX = event.getRawX();
                                        initialTouchY = event.getRawY();
                                        downtime = System.currentTimeMillis();
                                        return true;
                                    case MotionEvent.ACTION_UP:
                                        // A second tap within a second of the first closes the overlay
                                        long currt = System.currentTimeMillis();
                                        // Trace: a 100 ms press ending at time T sets taptime to
                                        // T; a second release at T+600 is within 1000 ms and
                                        // closes the window; a release at T+1500 starts a new
                                        // pair. A press of 300 ms or more, such as a drag, clears
                                        // taptime.
                                        if (currt > taptime + 1000) {
                                            if (300 > currt - downtime) {  // If touch time is less than 300 ms, most likely a "tap"
                                                taptime = currt;
                                            } else {
                                                taptime = 0L;
                                            }
                                        } else {
                                            destroyoverlaywindow();
                                        }

                                        // The position is saved on every release, even when the
                                        // window was just closed, so the next overlay opens where
                                        // this one was left.
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServAppContext);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putInt("ovx", params.x);
                                        editor.putInt("ovy", params.y);
                                        editor.apply();

                                        return true;
                                    case MotionEvent.ACTION_MOVE:
                                        // The window moves by the finger's raw screen offset since
                                        // the press; raw coordinates are used because the view
                                        // itself moves while dragging.
                                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        wm.updateViewLayout(OverlayView, params);
                                        return true;
                                }
                            } catch (Exception e) {
                                Log.trace("MS", e);
                            }
                            return false;
                        }
                    });

                } catch (Exception e) {
                    Log.trace("MS", e);
                }
            }
        });
    }

    // Call this for the text-to-speech check.  It also repeats the text while the phone rings.
    void ttsSpeak(final String text) {
        // Blocks the calling thread, up to 2.5 s for engine start and then for the whole ring when
        // repeat is on, so it must not run on the main thread.
        Log.e("MS", "SPT: " + text);
        if (null == text) return;
        if (TTS != null || TTSStarting) {
            if (TTSStarting) {
                // Polls 10 times at 250 ms, waiting at most 2.5 s for ttsStart to finish; if the
                // engine is still null after that, nothing is spoken.
                int count = 10;
                while (TTSStarting && count > 0) {
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                    }
                    count--;
                }
                if (TTS == null) return;
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");

            // Speech only happens while the phone is ringing; if the call was answered or dropped
            // before this point, the loop never runs and nothing is said.
            while (1 == CALLSTATE) {
                TTS.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                // With repeat on, the text is spoken again about every 3.75 s until CALLSTATE
                // leaves ringing; QUEUE_FLUSH cuts off any unfinished earlier utterance.
                if (!AppConfig.cidParms.repeat) break;
                long time1 = System.currentTimeMillis();
                long time2 = time1;
                while (3750 > time2 - time1) {
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                    }
                    time2 = System.currentTimeMillis();
                }
            }

        } else {
            // No engine yet: ttsStart creates one and speaks the text once from onInit, without
            // the ringing check or repeat.
            ttsStart(text);
        }
    }

    /**
     * Applies the user's caller-ID speech settings, then passes the final text to ttsSpeak; type 0
     * adds the contact prefix, type 1 the unknown-caller prefix, and type 2 replaces the text with
     * the suspect-call phrase.
     */
    void speakCheck(String txt, int type) {
        // 0=contact, 1=unknown, 2=invalid number

        int audioOverride = ringerState();
        if (null == txt) return;
        Log.e("MS", "SP: " + type + " / " + txt + " / " + UserPresent + " / " + audioOverride);

        // Speech is allowed only when ringerState reports a normal ringer with no Do Not Disturb
        // filter; silent, vibrate or any filter stops it here.
        if (1 == audioOverride) {
            if (AppConfig.cidParms != null) {
                Log.e("MS", "TP:" + AppConfig.cidParms.ttsenabled);
                Log.e("MS", "TP:" + AppConfig.cidParms.wifi);
                Log.e("MS", "TP:" + AppConfig.cidParms.contact);
                Log.e("MS", "TP:" + AppConfig.cidParms.cel);
                Log.e("MS", "TP:" + AppConfig.cidParms.lookup);
                Log.e("MS", "TP:" + AppConfig.cidParms.screenon);
            } else {
                Log.e("MS", "CIDPARMS NULL");
            }
            if (AppConfig.cidParms != null && AppConfig.cidParms.ttsenabled) {
                switch (type) {
                    case 0:
                        if (AppConfig.cidParms.contact) {
                            txt = AppConfig.cidParms.ttscontxt + " " + txt;
                        } else {
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        if (AppConfig.cidParms.lookup) {
                            if (1 == type) {
                                txt = AppConfig.cidParms.ttsunktxt + " " + txt;
                            } else {
                                txt = AppConfig.cidParms.ttssustxt;
                            }
                        } else {
                            return;
                        }
                        break;
                }
                NetInfo.NetStat ns = NetInfo.networkStatus(ServAppContext, false);
                // On Wi-Fi the wifi setting must be on; off Wi-Fi the cel setting must be on. For
                // example, wifi true with cidParms.wifi false fails the first half and nothing is
                // spoken.
                if ((!ns.wifi || AppConfig.cidParms.wifi) && (ns.wifi || AppConfig.cidParms.cel)) {
                    // By default speech is for when nobody is at the unlocked phone; screenon also
                    // allows it while the user is present.
                    if (!UserPresent || AppConfig.cidParms.screenon) {
                        ttsSpeak(txt);
                    }
                }
            }
        }
    }

    /**
     * Starts the speech engine on its own thread and, when txt is non-null, speaks it once after a
     * successful init; passing null just warms the engine up.
     */
    void ttsStart(final String txt) {
        if (TTS == null && !TTSStarting) {
            // Set before the thread starts, so a ttsSpeak call during creation waits instead of
            // calling ttsStart again.
            TTSStarting = true;

            Thread u = new Thread(new Runnable() {
                public void run() {
                    TTS = new TextToSpeech(MessageService.this, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {

                            if (status == TextToSpeech.SUCCESS) {
                                if (txt != null) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
                                    TTS.speak(txt, TextToSpeech.QUEUE_FLUSH, params);
                                }
                            } else {
                                // A failed init drops the engine, so the next ttsSpeak or ttsStart
                                // builds a fresh one.
                                TTS = null;
                                Log.e("TTS", "Initilization Failed");
                            }
                            TTSStarting = false;
                        }
                    });
                }
            });
            u.start();
        }
    }

    /**
     * Keeps UserPresent current; ACTION_SCREEN_ON is in the filter but leaves the flag unchanged,
     * since a lit screen may still be locked.
     */
    private void monitorScreen() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);

        final BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    UserPresent = false;
                }
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    UserPresent = true;
                }
            }
        };
        getApplicationContext().registerReceiver(screenOnOffReceiver, screenStateFilter);
    }

    // Fetches the server settings of every account and stores the parsed options
    static void checkAccountOptions() {
        try {
            // The server is asked once per account; an exception in any account ends the loop and
            // also skips the write.
            if (AppConfig.AccountList != null && AppConfig.AccountList.size() != 0) {
                for (int i = 0; i < AppConfig.AccountList.size(); i++) {
                    AccountEntry ae = AppConfig.AccountList.get(i);
                    GetServerSettings gs = new GetServerSettings();
                    String[] r = gs.getSettings("220.5", ae.accountnumber, ae.password, false, null);
                    // Only a non-null reply of at most two entries is joined into parmlist and
                    // parsed; other replies leave that account's previous options in place.
                    if (r != null && 2 >= r.length) {
                        ae.parmlist = UtilGenie.joinArray(r);
                        FileVMStore.parseParms(ae, ae.parmlist);
                    }
                }
                // The accounts are written once after the loop rather than after each account.
                FileVMStore.writeAccounts(null);
            }
        } catch (Exception e) {
            Log.trace("MS", e);
        }
    }

    /**
     * Static path to the running instance; it relies on MService having been set.
     */
    static void stopfg() {
        ForeGround = false;
        MService.stopFG();
    }

    void stopFG() {
        ForeGround = false;
        // Passing true also removes the notification that goForeGround posted.
        stopForeground(true);
    }

    /**
     * Puts the service in the foreground with a notification that opens VoicemailPlus; below API
     * 16 (JELLY_BEAN) it does nothing, and a zero resource id shows the default "checking" text.
     */
    @SuppressLint("NewApi")
    void goForeGround(int stringResID) {
        if (Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT) {
            if (!ForeGround) {

                ForeGround = true;
                // The caller may be a worker thread; a Looper is prepared only when the thread has
                // none, since preparing twice throws.
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }

                if (0 == stringResID) {
                    stringResID = R.string.checking;
                }

                Log.e("MS", "Go foreground");
                Intent notificationIntent = new Intent(this, VoicemailPlus.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification = new Notification.Builder(this)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(stringResID))
                        .setSmallIcon(R.drawable.fvmplus_icon)
                        .setContentIntent(pendingIntent)
                        .build();

                startForeground(9666, notification);
                try {
                    // Holds the calling thread for 250 ms after startForeground before it goes on.
                    Thread.sleep(250);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns 1 only when the ringer mode is normal and, from API 23, the interruption filter is 1
     * (INTERRUPTION_FILTER_ALL, no Do Not Disturb); otherwise 0.
     */
    static int ringerState() {
        int ret = 1;
        AudioManager manager = (AudioManager) ServAppContext.getSystemService(Context.AUDIO_SERVICE);
        if (AudioManager.RINGER_MODE_NORMAL != manager.getRingerMode()) {
            ret = 0;
        }

        if (23 <= android.os.Build.VERSION.SDK_INT) {
            NotificationManager nm = (NotificationManager) ServAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (1 != nm.getCurrentInterruptionFilter()) {
                ret = 0;
            }
        }
        Log.d("MS", "RS: " + ret);

        return ret;
    }


    private class MyPhoneStateListener extends PhoneStateListener {

        MyPhoneStateListener() {
            super();
        }


        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
            // Stored before the callback so mwiwarning sees the new value; a failing callback is
            // logged and does not stop the listener.
            MWIstatus = mwi;
            if (MainApp != null) {
                try {
                    MainApp.mwiwarning();
                } catch (Exception e) {
                    Log.trace("MS", e);
                }
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            int state = serviceState.getState();
            // Refers to the static int field ServiceState, not the imported class of the same
            // name, which only types the parameter.
            if (ServiceState != state) {
                ServiceState = state;

                Log.e("MS", "Service state " + ServiceState);
            }
        }

        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("MS", "idle/" + incomingNumber + "/" + LASTNUMBER + "/" + TRUENUMBER + "/" + INCOMINGNUM + "/" + CNAM_TEXT);
                    CALLSTATE = TelephonyManager.CALL_STATE_IDLE;
                    // RINGING followed by IDLE means no one answered. With a CheckInterval of 15,
                    // LastCheck becomes now minus 900000 plus 300000, ten minutes ago, so the next
                    // interval-based check falls due about five minutes from now.
                    if (TelephonyManager.CALL_STATE_RINGING == LastCallState) {  // Rang and went idle: missed call
                        LastCheck = System.currentTimeMillis() - (long) (AppConfig.CheckInterval * 60000) + 300000L;
                        RetryMissed = System.currentTimeMillis() / 1000;
                        AppConfig.MissedCounter++;
                        AppSettings.saveprefs(getApplicationContext());
                        phtInterrupt();
                        checkMissedCallCounter();
                    }
                    // Runs only when both a last number and a true number were recorded; the call
                    // thread is updated only when the dialed number differs from LASTNUMBER.
                    if (LASTNUMBER != null && TRUENUMBER != null && LASTNUMBER.length() != 0 && TRUENUMBER.length() != 0) {
                        if (!DIALEDNUMBER.equals(LASTNUMBER))
                        {
                            updatecallthd(DIALEDNUMBER, TRUENUMBER, null);
                        }
                        cancelNotifications(ServAppContext, 9696969);
                    }

                    destroyoverlaywindow();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("MS", "MS+RING: " + incomingNumber);
                    CTIActivity.CALL cti = null;
                    // Set before anything else so ttsSpeak and the name thread started below see
                    // that the phone is ringing.
                    CALLSTATE = TelephonyManager.CALL_STATE_RINGING;
                    if (0 != CTIActivity.ctiactive && incomingNumber != null) {
                        String in10 = incomingNumber;
                        // Numbers are matched on their last ten digits; for example "+12025550123"
                        // becomes "2025550123".
                        if (10 < in10.length()) {
                            in10 = in10.substring(in10.length() - 10);
                        }
                        cti = CTIActivity.findCallANI(in10);
                    }

                    // Callers not in the contacts are dropped only when there is no CTI match. The
                    // number itself is used here, not its last ten digits.
                    if (AppConfig.IGNORENOCON && cti == null) {
                        ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                        if ((incomingNumber == null || ContactList.contactName(incomingNumber) == null) && endCall()) {
                            Log.d("MS", "Dropkick " + incomingNumber);
                            // Returning here skips the LastCallState update at the end of the
                            // method, so the IDLE that follows a dropped call is not counted as
                            // missed.
                            return;
                        }
                    }

                    // Treats empty, all-zero and withheld-style numbers as unknown; if endCall
                    // returns false the call is handled as usual below.
                    if (AppConfig.IGNOREUNKNOWN && cti == null && (incomingNumber == null || incomingNumber.length() == 0 || incomingNumber.startsWith("0000") || incomingNumber.endsWith("0000000000") ||
                            incomingNumber.startsWith("PRIVATE") || incomingNumber.startsWith("unknown") || incomingNumber.startsWith("unavailable") || incomingNumber.startsWith("ABSENT"))) {
                        if (endCall()) {
                            Log.d("MS", "IGUNK");
                            return;
                        }
                    }

                    // Lookups run on the "CNT" thread so slow contact and network queries do not
                    // hold up this callback; the thread checks CALLSTATE again before acting.
                    Thread cnThd = new Thread(null, new Runnable() {
                        public void run() {
                            if (null == incomingNumber || incomingNumber.length() == 0 || incomingNumber.startsWith("0000") || incomingNumber.endsWith("0000000000") ||
                                    incomingNumber.startsWith("PRIVATE") || incomingNumber.startsWith("unknown") || incomingNumber.startsWith("unavailable") ||
                                    incomingNumber.startsWith("ABSENT")) {
                                return;
                            }

                            // No caller-name lookup is done when the network country code is "uk"
                            // or "gb".
                            if ("uk".equals(AppConfig.NETISO) || "gb".equals(AppConfig.NETISO)) {
                                return;
                            }

                            // A null cidParms does not stop here; both checks below need it.
                            if (AppConfig.cidParms != null && !AppConfig.cidParms.cidoverlay && !AppConfig.cidParms.ttsenabled) {  // No cid and no tts = no reason to continue
                                return;
                            }

                            // Only a new thread reaches this line, so preparing cannot hit the
                            // already-prepared error; goForeGround then finds the Looper and skips
                            // its own prepare.
                            Looper.prepare();
                            AccountEntry ae = FileVMStore.getaccount(DeviceNum, DeviceNum, false, AppConfig.AccountList);
                            // The wake lock taken here is released on every exit below: the CTI
                            // match, a dropped call, the end of the lookup branch, and after the
                            // contact path or an exception.
                            if (ae != null && ae.cid) {
                                acquireWakeLock();
                                NetInfo.NetStat ns = NetInfo.networkStatus(MessageService.ServAppContext, false);
                                // The service goes foreground with the default text when power
                                // saving leaves no connection or the network status reports
                                // blocked.
                                if (ns.powerSave && !ns.connected || ns.blocked) {
                                    goForeGround(0);
                                }

                                try {
                                    if (AppConfig.cidParms.ttsenabled) {
                                        // Starts the engine early without speaking, so it is
                                        // likely ready when speakCheck needs it after the lookups.
                                        ttsStart(null);
                                    }

                                    String n = incomingNumber;

                                    if (10 < n.length()) {
                                        n = n.substring(n.length() - 10);
                                    }

                                    // A CTI record wins over contacts and lookups; its contact
                                    // name is spoken as a contact, otherwise its CNAM as an
                                    // unknown caller.
                                    if (0 != CTIActivity.ctiactive) {
                                        CTIActivity.CALL cti = CTIActivity.findCallANI(n);
                                        if (cti != null) {
                                            if (null != cti.ContactName && 0 != cti.ContactName.length()) {
                                                speakCheck(cti.ContactName, 0);
                                            } else {
                                                speakCheck(cti.CNAM, 1);
                                            }
                                            releaseWakeLock();
                                            return;
                                        }
                                    }

                                    ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                                    String contactName = ContactList.contactName(n);
                                    if (null == contactName) {


                                        // Runs only for numbers not in the contacts; a failure
                                        // marked badsess is retried once with the last argument
                                        // set to true.
                                        String res = Cname.getCname(n, ae.accountnumber, 0, false);
                                        Log.d("MS", "cnam lookup:" + res);
                                        if (res != null && res.length() > 0) {
                                            Cname.CNAME_ENTRY c = Cname.parseReturn(res);
                                            if (!c.success && c.badsess) {
                                                res = Cname.getCname(n, ae.accountnumber, 0, true);
                                                Log.d("MS", "cnam lookup:2" + res);

                                                if (res != null && res.length() > 0) {
                                                    c = Cname.parseReturn(res);
                                                }
                                            }

                                            Log.d("MS", "cnam success: " + c.success + " / State: " + CALLSTATE);
                                            // The lookup can take long enough for the call to end,
                                            // so results are used only if the phone has not gone
                                            // idle.
                                            if (c.success && CALLSTATE != TelephonyManager.CALL_STATE_IDLE) {
                                                if (4 == c.vpkg || 5 == c.vpkg || 6 == c.vpkg) {     // VIP packages
                                                    Log.e("MS", "Vip handling: " + c.vpkg + " / " + c.vpkgdesc);
                                                    // Ends calls for these packages only when hangupVIP
                                                    // is on; if endCall fails, processing continues as
                                                    // for other calls.
                                                    if (AppConfig.cidParms.hangupVIP && endCall()) {
                                                        releaseWakeLock();
                                                        return;
                                                    }
                                                }
                                                if (!c.valid && AppConfig.cidParms.hangupBadCalls) {
                                                    Log.e("MS", "End suspect call");
                                                    if (endCall()) {
                                                        releaseWakeLock();
                                                        return;
                                                    }
                                                }
                                                // Both the overlay and the spoken result in this
                                                // branch depend on cidoverlay; with it off, a
                                                // looked-up name is neither shown nor spoken.
                                                if (AppConfig.cidParms.cidoverlay) {
                                                    if (!c.valid) {
                                                        createoverlaywindow("Invalid number!", 0xffe05050, "", 0, null, 0);  // red
                                                        speakCheck("Invalid number.", 2);
                                                    } else {
                                                        // The first line prefers text and falls back to
                                                        // location. For example, text "SMITH J", location
                                                        // "Springfield IL" and zip "62701" give "SMITH J"
                                                        // over "Springfield IL 62701". When the location
                                                        // itself is the first line, the second line is left
                                                        // empty.
                                                        String txt = c.location;
                                                        if (c.text != null && c.text.length() > 0) txt = c.text;
                                                        if (txt != null && txt.length() > 0) {
                                                            INCOMINGNUM = n;
                                                            CNAM = true;
                                                            CNAM_TEXT = txt;

                                                            String loc = c.location;
                                                            if (txt.equals(loc)) {
                                                                loc = null;
                                                            } else {
                                                                if (c.zip != null) loc += " " + c.zip;
                                                            }
                                                            createoverlaywindow(txt, 0, loc, 0, null, 0);
                                                            speakCheck(txt, 1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        releaseWakeLock();
                                        return;
                                    }


                                    // A known contact is only spoken; no overlay is shown for
                                    // contacts.
                                    speakCheck(contactName, 0);   // Read the contact
                                } catch (Exception e) {
                                    Log.trace("MS", e);
                                }

                                releaseWakeLock();
                            }
                        }
                    }, "CNT");

                    cnThd.start();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("MS", "offhook/" + incomingNumber);
                    // Leaving the ringing state ends any ttsSpeak repeat loop after its current
                    // wait, and the caller-ID window is removed.
                    CALLSTATE = TelephonyManager.CALL_STATE_OFFHOOK;
                    destroyoverlaywindow();
                    break;
                default:
                    Log.e("MS", "Phone State= " + state + "/" + incomingNumber);
                    break;
            }
            // Recorded after every branch that completes; the idle branch uses it on the next
            // callback to spot a missed call.
            LastCallState = state;
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}

/*
 * Runs a phone dialer screen. A keypad fills a number field, and buttons place a call through a
 * selected account with CallThruSetup, ask to be called back, send an SMS or fax, or hand the
 * number to the device's own call and SMS apps. The static savedlist carries the number across
 * pauses and child activities, and the static Account index picks the account every send path
 * uses. Recent numbers load from the recentdial file on worker threads into the field's dropdown,
 * and contact names and photos are added afterwards. A speech path passes recognizer results to
 * processcommand, which fills the command_ fields, asks for spoken confirmation through
 * TextToSpeech, and then runs performCommand.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.CallThruSetup;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.act.ActContactsActivity;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.contacts.ContactGenieCommon;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.DialerPrefs;
import com.prisaza.voicemailplus.uimenus.PopItem;
import com.prisaza.voicemailplus.uimenus.PopMenu;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public final class DialerActivity extends Activity implements TextToSpeech.OnInitListener, android.speech.tts.TextToSpeech.OnUtteranceCompletedListener,
        OnClickListener, VoicemailAppService {

    /**
     * Request code for the contact picker, handled in onActivityResult. The fax, call log and ACT
     * screens all share request code 2 instead.
     */
    private static final int REQ_CODE_CONTACTPICKER = 1;

    /**
     * Number that CallThruSetup is given as the device to reach. onResume reads it from the
     * devicenumber preference, or from AppConfig.PhoneNumber when that is empty. trymenow refuses
     * to place calls while it is empty.
     */
    String DeviceNumber;
    /**
     * Number whose contact name and photo are on screen. updatecontactdisplay skips a new lookup
     * while the typed digits still equal it. Empty means no contact is shown.
     */
    String displayNumber = "";
    /**
     * Text of the number field at the moment it was long-pressed. copypaste offers it as COPY.
     */
    String copy = "";
    /**
     * Clipboard text reduced by rawPhone and offered as PASTE. It stays null when reading the
     * clipboard threw.
     */
    String paste = "";
    /**
     * Running transcript of heard phrases and spoken replies, each ended by CR LF. onPause submits
     * it on a worker thread, but only when the pause is not caused by a child activity started for
     * a result.
     */
    String VoiceCommands = "";
    /**
     * Read from the dialerautorec preference. When it is set and the screen came from a widget,
     * onResume starts speech recognition once and clears it. It is also cleared when no recognizer
     * is installed.
     */
    boolean autostart;
    boolean dontshowtext;
    boolean vibrate;
    /**
     * Number being worked on, kept static so it outlives pause and recreation. onPause copies the
     * field into it, and onResume's updateDisplay writes it back. Send paths read it, and doSMS
     * and doCall clear it after use.
     */
    static String savedlist = "";
    ProgressDialog ProgDialog;
    /**
     * Index into AccountList of the account every send path uses. It is static, so
     * MyOnItemSelectedListener and later instances share it. Each place that sets it from a list
     * clamps it to the list size.
     */
    static int Account = 0;
    /**
     * Set just before a child activity is launched and cleared in onResume. onPause uses it to
     * tell leaving the dialer apart from stepping into a child screen.
     */
    boolean forresult;
    EnterAppPW eap;
    /**
     * True once the app password has been accepted or is not needed. onPause clears it so the
     * password is asked again on return. onActivityResult sets it, and because that runs before
     * onResume, returning from a picker or the recognizer does not ask again.
     */
    boolean PWOK;
    /**
     * Process-wide one-shot flags. notapa makes sorry give its long reply only once, firstconf
     * gives the first failed confirmation the confirm help once, and didwarntts shows the TTS
     * warning dialog only once.
     */
    static boolean notapa;
    static boolean firstconf;
    static boolean didwarntts;
    PopMenu PopupMenu;
    AutoCompleteTextView EdTextView;
    /**
     * Taken from the widget extra. When set, Back and a refused password send the user to the home
     * screen, and autostart may launch voice input on resume.
     */
    boolean widget;
    ArrayList<AccountEntry> AccountList;
    Vibrator vbr;
    /**
     * Row checked in the selectContact dialog. The dialog resets it to 0 before showing, and the
     * OK button reads it.
     */
    int selectedContact;

    /**
     * Shared long-press handler for the toolbar buttons. It shows each button's help through
     * iconhelp and consumes the press, so no click follows.
     */
    final View.OnLongClickListener viewlongclick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            iconhelp(v.getId());
            return true;
        }
    };

    /**
     * Maps each keypad button to the character it appends. passback types a star, and its long
     * press opens starpop instead.
     */
    View.OnClickListener keypadListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.pass1:
                edAppend("1");
                break;

            case R.id.pass2:
                edAppend("2");
                break;

            case R.id.pass3:
                edAppend("3");
                break;

            case R.id.pass4:
                edAppend("4");
                break;

            case R.id.pass5:
                edAppend("5");
                break;

            case R.id.pass6:
                edAppend("6");
                break;

            case R.id.pass7:
                edAppend("7");
                break;

            case R.id.pass8:
                edAppend("8");
                break;

            case R.id.pass9:
                edAppend("9");
                break;

            case R.id.passback:
                edAppend("*");
                break;

            case R.id.pass0:
                edAppend("0");
                break;

            default:
                break;
            }
        }
    };

    /**
     * Points the account spinner at the account whose number equals act, as when a recent entry is
     * picked. If several accounts match, the last one wins. If none match, Account keeps its value
     * before the clamp.
     */
    void updateactspinner(String act) {
        int acts = this.AccountList.size();
        Spinner accountspin = (Spinner) this.findViewById(R.id.account);
        for (int i = 0; i < acts; i++) {
            if (AccountList.get(i).accountnumber.equals(act))
                DialerActivity.Account = i;
        }
        // An Account past the last entry is reset to the first.
        if (DialerActivity.Account >= acts)
            DialerActivity.Account = 0;
        accountspin.setSelection(DialerActivity.Account, true);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the label string of a long-pressed button as a long toast with a short vibration. The
     * speak button opens the speak help dialog instead, and because rid stays 0 it gets no toast.
     * Unknown ids do nothing.
     */
    void iconhelp(int id) {
        int rid = 0;
        switch (id) {
        case R.id.settings:
            rid = R.string.settings;
            break;

        case R.id.carrier:
            rid = R.string.callusecar;
            break;

        case R.id.history:
            rid = R.string.recent;
            break;

        case R.id.vimcontacts:
            rid = R.string.forward_contact;
            break;

        case R.id.calllog:
            rid = R.string.calllog;
            break;

        case R.id.buttonsms:
            rid = R.string.smsusecar;
            break;

        case R.id.sms:
            rid = R.string.smsusepf;
            break;

        case R.id.fax:
            rid = R.string.sendfax;
            break;

        case R.id.dial:
            rid = R.string.callusepf;
            break;

        case R.id.buttoncb:
            rid = R.string.callbacktip;
            break;

        case R.id.btn_speak:
            specialHelp();
            break;

        default:
        }
        if (0 != rid) {
            localtoast(getString(rid));
            if (vbr != null)
                vbr.vibrate(50);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The TextToSpeech engine is built on its own thread, and onInit later reports whether it
        // started. Until then TTS can still be null, and speakme falls back to toasts.
        new Thread(new Runnable() {

            @Override
            public void run() {
                TTS = new TextToSpeech(DialerActivity.this, DialerActivity.this);
            }
        }).start();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        autostart = mPrefs.getBoolean("dialerautorec", false);
        vbr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Loaded before the layout is inflated so that the account count can decide which controls
        // are shown.
        AccountList = FileVMStore.getAccountEntries(true);

        setContentView(R.layout.dialeractivity);

        // The soft keyboard stays hidden because digits come from the keypad buttons.
        // donumberadapter later also sets the field's input type to TYPE_NULL.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // A DNIS extra preselects the account with that number below. An ani extra replaces
        // savedlist, so the screen opens showing that number.
        String dnis = "";
        Bundle e = this.getIntent().getExtras();
        if (e != null) {
            widget = e.getBoolean("widget");
            PWOK = e.getBoolean("pwok");
            dnis = e.getString("DNIS");
            String ani = e.getString("ani");
            if (ani != null)
                savedlist = ani;
        }
        final int acts = AccountList.size();

        // The account picker is shown only when there is more than one account. With zero or one,
        // Account is the first.
        if (1 < acts) {
            findViewById(R.id.accounttext).setVisibility(View.VISIBLE);
            Spinner accountspin = (Spinner) findViewById(R.id.account);
            accountspin.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(this,
                    android.R.layout.simple_spinner_item);
            aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Each spinner row shows the account name and number. The account whose number equals
            // the DNIS extra becomes the selection, and if several match, the last one wins.
            for (int i = 0; i < acts; i++) {
                String name = AccountList.get(i).accountname + " ( " + AccountList.get(i).accountnumber + " )";
                if (AccountList.get(i).accountnumber.equals(dnis))
                    Account = i;
                aadapter.insert(name, i);
            }
            accountspin.setAdapter(aadapter);
            if (Account >= acts)
                Account = 0;
            accountspin.setSelection(Account, true);
            accountspin.setOnItemSelectedListener(new MyOnItemSelectedListener());
        } else {
            Account = 0;
            findViewById(R.id.accounttext).setVisibility(View.INVISIBLE);
            findViewById(R.id.account).setVisibility(View.INVISIBLE);
        }

        EdTextView = (AutoCompleteTextView) findViewById(R.id.number);

        // Picking a recent number shows its contact and switches the spinner to the account it was
        // used with. pos indexes entries, the same list the adapter displays.
        EdTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                try {
                    updatecontactdisplay(pos);
                    updateactspinner(entries.get(pos).act);
                } catch (Exception ex) {
                    Log.trace("DA", ex);
                }
            }
        });
        // Uses the same listener class as the spinner, but that class acts only on the account
        // spinner's id, so selections in this dropdown change nothing.
        EdTextView.setOnItemSelectedListener(new MyOnItemSelectedListener());

        // Paste function!
        EdTextView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Takes the current text as the COPY candidate and the clipboard text, reduced by
                // rawPhone, as the PASTE candidate. Any exception while reading leaves paste null.
                // The popup opens only when one of the two is non-empty.
                EditText t = (EditText) v;
                copy = t.getText().toString();
                paste = null;
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    paste = clipboard.getText().toString();
                    paste = UtilGenie.rawPhone(paste);
				} catch (Exception ex) {
                }
                if ((paste != null && paste.length() > 0) || (copy != null && copy.length() > 0))
                    copypaste(v);
                return true;
            }
        });

        ImageButton im = (ImageButton) findViewById(R.id.history);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                history();
            }
        });
        im.setOnLongClickListener(viewlongclick);

        im = (ImageButton) findViewById(R.id.settings);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings();
            }
        });
        im.setOnLongClickListener(viewlongclick);

        // Main dial button. trymenow with both flags true runs CallThru for the selected account
        // and then dials the returned number on the device.
        FrameLayout fb = (FrameLayout) findViewById(R.id.dial);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trymenow(true, true);
            }
        });
        fb.setOnLongClickListener(viewlongclick);

        // With no accounts and AppConfig.OptionOff equal to 1, each account-only button is hidden.
        // Otherwise those buttons stay visible and show the upgrade screen when pressed with no
        // accounts.
        if (0 == acts && 1 == AppConfig.OptionOff)
            fb.setVisibility(View.GONE);

        fb = (FrameLayout) findViewById(R.id.sms);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SMS through the account. trymenow with docall false goes straight to doSMS
                // without needing a device number.
                trymenow(false, false);
            }
        });

        if (0 == acts && 1 == AppConfig.OptionOff)
            fb.setVisibility(View.GONE);
        fb.setOnLongClickListener(viewlongclick);

        fb = (FrameLayout) findViewById(R.id.buttoncb);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Callback button. trymenow runs MakeCall and, on success, shows a wait message
                // instead of dialling anything itself.
                trymenow(true, false);
            }
        });

        fb.setOnLongClickListener(viewlongclick);
        if (0 == acts && 1 == AppConfig.OptionOff)
            fb.setVisibility(View.GONE);

        findViewById(R.id.pass1).setOnClickListener(keypadListener);
        findViewById(R.id.pass2).setOnClickListener(keypadListener);
        findViewById(R.id.pass3).setOnClickListener(keypadListener);
        findViewById(R.id.pass4).setOnClickListener(keypadListener);
        findViewById(R.id.pass5).setOnClickListener(keypadListener);
        findViewById(R.id.pass6).setOnClickListener(keypadListener);
        findViewById(R.id.pass7).setOnClickListener(keypadListener);
        findViewById(R.id.pass8).setOnClickListener(keypadListener);
        findViewById(R.id.pass9).setOnClickListener(keypadListener);
        findViewById(R.id.pass0).setOnClickListener(keypadListener);
        // Long press on 0 enters a leading plus, but only while the field is empty.
        findViewById(R.id.pass0).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (EdTextView.getText().length() == 0) {
                    if (!vibrate)
                        vbr.vibrate(50);
                    EdTextView.setText("+");
                }
                return true;
            }
        });
        findViewById(R.id.passback).setOnClickListener(keypadListener);
        findViewById(R.id.passback).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                starpop(v);
                return true;
            }
        });
        ImageView bclear = (ImageView) findViewById(R.id.passclear);
        // Deletes the last character, then updatecontactdisplay(-1) clears or refreshes the
        // contact shown for the shorter text. An empty field is left as is.
        bclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!vibrate)
                    vbr.vibrate(25);
                String t = EdTextView.getText().toString();

                if (t.length() > 0)
                    EdTextView.setText(t.substring(0, t.length() - 1));
                updatecontactdisplay(-1);
            }
        });

        // Long press clears the whole field and the contact display.
        bclear.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!vibrate)
                    vbr.vibrate(50);
                EdTextView.setText("");
                updatecontactdisplay(-1);
                return true;
            }
        });

        fb = (FrameLayout) findViewById(R.id.vimcontacts);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contacts();
            }
        });
        fb.setOnLongClickListener(viewlongclick);

        fb = (FrameLayout) findViewById(R.id.calllog);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logs();
            }
        });
        fb.setOnLongClickListener(viewlongclick);

        fb = (FrameLayout) findViewById(R.id.fax);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fax needs an account. The digits and the selected account number go to
                // FaxActivity, and a non-empty val extra in its result under code 2 replaces the
                // number.
                if (0 == AccountList.size())
                    upgrademessage();
                else {
                    savedlist = EdTextView.getText().toString();
                    savedlist = UtilGenie.rawPhone(savedlist);

                    Intent addEditIntent = new Intent(getApplicationContext(), FaxActivity.class);
                    addEditIntent.putExtra("dest", savedlist);
                    addEditIntent.putExtra("DNIS", AccountList.get(Account).accountnumber);
                    DialerActivity.this.startActivityForResult(addEditIntent, 2);

                }
            }

        });
        fb.setOnLongClickListener(viewlongclick);
        if (0 == acts && 1 == AppConfig.OptionOff)
            fb.setVisibility(View.GONE);

        // Use carrier
        fb = (FrameLayout) findViewById(R.id.carrier);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Device carrier call. It needs at least 10 characters of the text exactly as
                // typed, before any rawPhone cleanup. For example, a 7-digit number shows the
                // no-destination toast and opens the recents dropdown.
                savedlist = EdTextView.getText().toString();
                if (10 <= savedlist.length())
                    doCall(UtilGenie.fixInternational(savedlist), true);
                else {
                    localtoast(getString(R.string.forward_no_dest));
                    EdTextView.showDropDown();
                }
            }

        });
        fb.setOnLongClickListener(viewlongclick);

        // Use carrier sms
        fb = (FrameLayout) findViewById(R.id.buttonsms);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the carrier call, the 10-character check runs on the rawPhone result
                // rather than on the typed text.
                savedlist = EdTextView.getText().toString();
                savedlist = UtilGenie.rawPhone(savedlist);
                if (10 <= savedlist.length())
                    standardsms(savedlist);
                else {
                    localtoast(getString(R.string.forward_no_dest));
                    EdTextView.showDropDown();
                }
            }

        });
        fb.setOnLongClickListener(viewlongclick);

        FrameLayout speakButton = (FrameLayout) findViewById(R.id.btn_speak);
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        // Speech input is offered only if some activity handles ACTION_RECOGNIZE_SPEECH. Without
        // one, the button is hidden and autostart is cleared so onResume never launches
        // recognition.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            speakButton.setOnClickListener(this);
            speakButton.setOnLongClickListener(viewlongclick);
        } else {
            autostart = false;
            speakButton.setVisibility(View.INVISIBLE);
            Log.e("DA", "no recognizer");
        }

        FrameLayout act = (FrameLayout) findViewById(R.id.act);
        act.setOnClickListener(this);
        // The ACT button keeps its layout visibility unless some account's acttype starts with
        // ACT, which makes it visible.
        for (int i = 0; i < AccountList.size(); i++) {
            if (AccountList.get(i).acttype.startsWith("ACT")) {
                act.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Screens 480 dp tall or less are locked to portrait. For example, 800 pixels at density
        // 2.0 gives 400 dp and locks. onResume requests portrait again on every resume, and
        // onPause releases it to the user's setting.
        DisplayMetrics screen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screen);
        float dpHeight = screen.heightPixels / screen.density;

        if (!(480 < dpHeight))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rereads the .Register option. When the app is unregistered, a phone-home
        // attempt is forced, with any failure ignored, then RegisterActivity opens and this screen
        // finishes.
        AppConfig.IsRegistered = FileVMStore.isOption(".Register");

        if (!AppConfig.IsRegistered) {
            try {
                MessageService.forcePhoneHome();
            } catch (Exception e) {
            }
            AppConfig.Registering = true;
            startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            finish();
        }
    }

    @Override
    public void onResume() {
        Log.d("DA", "on res");
        super.onResume();
        // Clearing displayNumber forces updateDisplay to look up the contact afresh for the
        // restored number.
        displayNumber = "";
        forresult = false;
        updateDisplay();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A non-empty .Reg option means an app password is set. The dialog is shown unless PWOK
        // came in from the intent or from a just-returned child result. Its outcome arrives in
        // passwordResult.
        String pw = FileVMStore.getStringOption(".Reg");
        if (pw != null && pw.length() > 0 && !PWOK) {
            eap = new EnterAppPW(this);
            eap.getPasswordDialog();
        } else
            PWOK = true;

        // Reloads recents only when entries is null. That is the case on the first resume and
        // after settings, a send or a call has cleared it.
        updateRecents();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        DeviceNumber = mPrefs.getString("devicenumber", "");
        Log.d("DA", "DN: /" + DeviceNumber + "/" + AppConfig.PhoneNumber);
        if (DeviceNumber.length() == 0)
            DeviceNumber = AppConfig.PhoneNumber;
        dontshowtext = mPrefs.getBoolean("dontshowspeech", false);
        vibrate = mPrefs.getBoolean("keyvib", false);
        // The confirmcommand preference sets dontconfirmcommands, which lets speakme run a command
        // at once instead of waiting for a spoken yes.
        dontconfirmcommands = mPrefs.getBoolean("confirmcommand", false);
        if (widget && autostart) {
            autostart = false;
            startVoiceRecognitionActivity();
        }
    }

    public void onPause() {
        // Keeps the typed number in the static savedlist so onResume can put it back.
        if (EdTextView != null)
            savedlist = EdTextView.getText().toString();
        if (eap != null) {
            eap.dismiss();
            eap = null;
        }
        // Force PW on next time.
        PWOK = false;
        // Dismisses any progress dialog so none stays attached to the paused window.
        progdismiss();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.d("DA", "On Pause");
        // The transcript is submitted only when leaving the dialer, not when a child activity
        // started for a result is on top.
        if (!forresult && VoiceCommands.length() != 0) {
            Thread u = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.submitLog("VOICECOMMANDS", VoiceCommands);
                }
            });
            u.start();
        }
        super.onPause();
    }

    /**
     * Clearing entries makes the next onResume reload recents and rebind the number adapter.
     */
    void settings() {
        forresult = true;
        entries = null;
        startActivity(new Intent(getApplicationContext(), DialerPrefs.class));
    }

    /**
     * Saves the typed text, or an empty string, in savedlist before the picker opens. The picker's
     * result later replaces it.
     */
    void contacts() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText ed = (EditText) findViewById(R.id.number);
                if (ed.getText().length() > 0)
                    savedlist = ed.getText().toString();
                else
                    savedlist = "";
                try {
                    doLaunchContactPicker();
                } catch (Exception ex) {
                    Log.trace("DA", ex);
                }

            }
        });
    }

    /**
     * Opens the recents dropdown on demand, without waiting for the six-character threshold.
     */
    void history() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EdTextView.requestFocus();
                EdTextView.showDropDown();
            }
        });
    }

    /**
     * Opens the call log in single-pick mode. Its val result comes back under request code 2 and
     * replaces the number.
     */
    void logs() {
        forresult = true;
        Intent addEditIntent = new Intent(getApplicationContext(), CallLogActivity.class);
        addEditIntent.putExtra("single", true);
        DialerActivity.this.startActivityForResult(addEditIntent, 2);

    }

    /**
     * A failure to read ContactGenie.contactURI is logged, and the picker is then opened with a
     * null URI.
     */
    void doLaunchContactPicker() {
        Uri contactURI = null;
        try {
            contactURI = ContactGenie.contactURI;
        } catch (Exception e) {
            Log.trace("DA", e);
        }
        forresult = true;
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, contactURI);

        startActivityForResult(contactPickerIntent, DialerActivity.REQ_CODE_CONTACTPICKER);
    }

    /**
     * Phone rows of all contacts, used for voice name matching. getrecents fills a new list and
     * swaps it in whole. volatile makes the swap visible to the worker thread that runs
     * processcommand.
     */
    volatile ArrayList<Person> people = new ArrayList<Person>();
    /**
     * Values found for the picked contact. More than one opens multiChoice, and exactly one is
     * used directly.
     */
    AbstractList<ContactGenieCommon.ContactItem> clist;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // finishActivity on the request code closes the child if it is still running. Returning
        // from any child marks the password as accepted.
        finishActivity(requestCode);
        Log.w("DA", "Activity res " + resultCode);
        PWOK = true;
        if (data == null)
            Log.e("DA", "bad data");
        else if (com.prisaza.voicemailplus.ui.DialerActivity.VOICE_RECOGNITION_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {

            AbstractList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The top recognizer match is parsed on a worker thread. processcommand and speakme
            // may sleep there without stalling the UI, and their screen work goes through
            // runOnUiThread.
            if (matches.size() > 0) {
                Thread u = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processcommand(matches.get(0));
                    }
                });
                u.start();
            }
        } else if (RESULT_OK == resultCode) {
            switch (requestCode) {
            case REQ_CODE_CONTACTPICKER:

                Uri result = data.getData();
                if (result != null) {
                    Log.d("DA", "Got a res: " + result);
                    String id = result.getLastPathSegment();
                    Log.d("DA", "Got a resultid: " + id);
                    try {
                        ContactGenie contactgenie = new ContactGenie(getContentResolver(), false);
                        clist = contactgenie.contactemail(data, REQ_CODE_CONTACTPICKER);
                    } catch (Exception ex) {
                        Log.trace("DA", ex);
                    }
                    try {
                        if (clist != null && clist.size() > 0) {
                            if (1 < clist.size()) {
                                multiChoice();
                            } else
                                doAddclist();
                        } else {
                            savedlist = "";
                            updateDisplay();
                            localtoast(getString(R.string.forward_no_dest));
                        }

                    } catch (Exception ex) {
                        Log.trace("DA", ex);
                    }

                }
                break;

            // Result code shared by fax, call log and ACT contacts. A non-empty val extra becomes
            // the number shown.
            case 2:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String val = extras.getString("val");
                    if (val != null && val.length() > 0) {
                        savedlist = val;
                        updateDisplay();
                    }
                }
                break;

            } // switch
        } else {
            // A cancelled or failed child, the recognizer included, drops any pending voice
            // command so the next phrase starts a new one.
            command_action = 0;
            command_retry = 0;
            command_confirm = false;
            Log.w("DA", "act res not ok");
        }
    }

    /**
     * Walks the whole list, so the last item's value ends up in savedlist. It is reached only when
     * the list has one item.
     */
    private void doAddclist() {
        String returnedvalue = null;
        Iterator<ContactGenieCommon.ContactItem> ci = clist.iterator();

        while (ci.hasNext()) {
            returnedvalue = ci.next().val;
            savedlist = returnedvalue;
        }
        updateDisplay();
    }

    /**
     * Writes savedlist into the field, then refreshes the contact shown from the typed digits.
     */
    void updateDisplay() {
        EdTextView.setText(savedlist);
        updatecontactdisplay(-1);
    }

    /**
     * Offers each value with its type label. Each tap puts that value into the field at once, and
     * OK only closes the dialog.
     */
    private void multiChoice() {

        int i;
        final String[] mult = new String[clist.size()];
        for (i = 0; i < clist.size(); i++) {
            mult[i] = clist.get(i).val;
            if (clist.get(i).type != null)
                mult[i] += " - " + clist.get(i).type;
        }
        int msel = -1;
        new AlertDialog.Builder(this).setTitle(R.string.to)
                .setSingleChoiceItems(mult, msel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        savedlist = clist.get(whichButton).val;
                        updateDisplay();
                    }
                }).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Posts the toast to the UI thread, so worker threads such as the voice parser and the call
     * setup thread can call it.
     */
    void localtoast(final CharSequence msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Back always finishes the dialer. For a widget launch it also opens the home screen and
     * forces the password next time. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (widget) {
                PWOK = false;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
            ret = true;
            finish();
            break;
        }
        return ret;
    }

    /**
     * Shared send path for the keypad buttons and voice commands. It needs an account, at least 3
     * characters and, for calls, a device number. docall false sends an SMS through the account.
     * docall true places a call, where callthru picks CallThru, which dials
     * CallThruSetup.ConvDnis, over MakeCall, which waits to be rung.
     */
    void trymenow(final boolean docall, final boolean callthru) {
        if (0 == AccountList.size())
            upgrademessage();
        else {
            if (EdTextView != null) {
                savedlist = EdTextView.getText().toString();

                if (3 > savedlist.length()) {
                    localtoast(getString(R.string.forward_no_dest));
                    EdTextView.showDropDown();
                } else {
                    // Clearing entries makes the next resume reload recents from the file.
                    entries = null;

                    if (!docall) {
                        doSMS();
                    } else if (0 == DeviceNumber.length()) {
                        // Calls need DeviceNumber, so settings are opened to set it.
                        localtoast(getString(R.string.setdevicenumber));
                        startActivity(new Intent(getApplicationContext(), DialerPrefs.class));
                    } else {
                        waitmsg(R.string.settingup);

                        // CallThruSetup runs off the UI thread. The progress dialog is dismissed
                        // through progdismiss, and later screen work goes through localtoast,
                        // waitmsg or doCall.
                        Thread thr = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int res;
                                if (callthru)
                                    res = CallThruSetup.CallThru(AccountList.get(Account).accountnumber,
                                            AccountList.get(Account).password, DeviceNumber, savedlist, false);
                                else
                                    res = CallThruSetup.MakeCall(AccountList.get(Account).accountnumber,
                                            AccountList.get(Account).password, DeviceNumber, savedlist);
                                Log.d("DA", "CT result = " + res);
                                progdismiss();

                                // A positive result counts as success and records the account in
                                // MessageService.ACCOUNTNUM. CallThru then saves a call contact
                                // for ConvDnis and dials it, while MakeCall only shows the
                                // wait-for-ring message.
                                if (res > 0) {
                                    MessageService.ACCOUNTNUM = AccountList.get(Account).accountnumber;
                                    if (callthru) {
                                        ContactGenie.addCallContact(DialerActivity.this, CallThruSetup.ConvDnis,
                                                savedlist);

                                        doCall(CallThruSetup.ConvDnis, false);
                                    } else
                                        waitmsg(R.string.waitring);
                                } else
                                    localtoast(getString(R.string.callerror));

                            }
                        });
                        thr.start();

                    }
                }
            }
        }
    }

    /**
     * Opens the device SMS app addressed to the number after fixInternational. Launch errors are
     * only logged.
     */
    void standardsms(String innumber) {
        try {
            String number = UtilGenie.fixInternational(innumber);
            Intent sintent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            startActivity(sintent);
        } catch (Exception e) {
            Log.trace("DA", e);
        }

    }

    /**
     * Records the number under the selected account in recents, hands it to PF1SMSActivity with an
     * empty cnam, then clears savedlist.
     */
    private void doSMS() {
        FileVMStore.updaterecents(AccountList.get(Account).accountnumber, savedlist);
        Intent fintent = new Intent(getApplicationContext(), PF1SMSActivity.class);
        fintent.putExtra("ani", savedlist);
        fintent.putExtra("DNIS", AccountList.get(Account).accountnumber);
        fintent.putExtra("cnam", "");
        startActivity(fintent);

        savedlist = "";
    }

    /**
     * Dials through the device with ACTION_CALL. IGNORENUMBER is set to the digits of the dialled
     * number first. The recents entry, under CARRIER or the account number, is written before
     * savedlist is cleared, because that write reads savedlist.
     */
    void doCall(String number, boolean carrier) {
        MessageService.IGNORENUMBER = UtilGenie.rawPhone(number);
        if (carrier)
            FileVMStore.updaterecents("CARRIER", savedlist);
        else
            FileVMStore.updaterecents(AccountList.get(Account).accountnumber, savedlist);
        savedlist = "";
        try {
            startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(Uri.parse("tel:" + number)));
            Log.e("DA", "made call");
        } catch (Exception ex) {
            localtoast(getString(R.string.failed));
            Log.trace("DA", ex);
        }
        entries = null;
    }

    /**
     * Gives the activity itself as the Context, for the VoicemailAppService interface and for
     * doemail.
     */
    public Context getContext() {
        return this;
    }

    // Used for password entry
    @Override
    public void passwordResult(int result) {
        // A result of -1 means the password was refused, so the dialer finishes and, for a widget
        // launch, opens the home screen. 1 accepts it. Other values change nothing.
        if (-1 == result) {
            if (widget) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
            finish();
        }
        if (1 == result) {
            PWOK = true;
        }
    }

    /**
     * These VoicemailAppService callbacks have no work on this screen and are left empty.
     */
    @Override
    public void updateTitleStatus() {
    }

    @Override
    public void showTextDialog(Voicemail VM) {
    }

    @Override
    public void refreshInbox() {
    }

    @Override
    public void displayProgressCircle(String message, int progress) {
    }

	public void notifyUser(String domainid) {
    }

    @Override
    public void setStatusSafe(String val) {
    }

    @Override
    public void downloadResult(int result, String val) {
    }

    @Override
    public void playMedia(File audioFile) {
    }

    /**
     * Recent dial entries in file order, with repeated account and number pairs dropped. Null
     * means stale, and updateRecents reloads only then. The adapter, updatecontactdisplay and
     * redial all index into it.
     */
    ArrayList<DialEntry> entries;

    @Override
    public void updateAvailable(String availaversion, boolean force, String install) {
    }

    @Override
    public void SetTopText(String txt, int level, int next, int id, long expire) {

    }

    @Override
    public void mwiwarning() {
    }

    /**
     * Binds entries to the field's dropdown. Threshold 6 means suggestions appear only after six
     * characters, and TYPE_NULL keeps the soft keyboard away. Exceptions are swallowed, leaving
     * the field without suggestions.
     */
    void donumberadapter() {
        if (EdTextView != null) {
            try {
                NumberAdapter adapter = new NumberAdapter(DialerActivity.this,
                        com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item, entries);
                EdTextView.setThreshold(6);
                EdTextView.setAdapter(adapter);
                EdTextView.setBackgroundResource(0);
                EdTextView.setInputType(InputType.TYPE_NULL);
                updateDisplay();

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs on a worker thread started by updateRecents. Each line of recentdial holds account,
     * number and time separated by CR. Lines with any other field count are dropped, so a line
     * with only a number and a time is skipped.
     */
    void getrecents() {
        if (Looper.myLooper() == null)
            Looper.prepare();
        Log.e("DA", "GR START");
        try {
            entries = new ArrayList<DialEntry>();
            DialEntry o1;

            // A null read leaves entries empty. An exception while parsing keeps whatever was
            // loaded before it.
            String recent = FileVMStore.readfile("recentdial");
            String[] recents = null;
            if (recent != null) {
                recents = recent.split("\n");
                if (recents.length > 0) {
                    for (String entry : recents) {
                        String[] fields = entry.split("\r");
                        if (3 == fields.length) {
                            boolean found = false;
                            // Skip duplicate number/account pairs
                            for (DialEntry o : entries) {
                                // The first occurrence of an account and number pair is kept, and
                                // later repeats are skipped.
                                if (o.number.equals(fields[1]) && o.act.equals(fields[0])) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found == true)
                                continue;
                            o1 = new DialEntry();
                            entries.add(o1);
                            o1.act = fields[0];
                            o1.number = fields[1];
                            o1.datetime = fields[2];
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // The contact list used by voice matching and the names and photos for recents are filled
        // on another thread. The list is filled before it replaces people, so until then voice
        // matching sees the earlier list, which starts empty.
        Thread u = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null)
                    Looper.prepare();
                Log.e("DA", "Contact:GR start");
                try {

                    ArrayList<DialerActivity.Person> found = new ArrayList<DialerActivity.Person>();
                    getpeople(getContentResolver(), found);
                    people = found;
                    ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                    // Names and photos are filled in place on the same entries the adapter holds.
                    // Rows inflated after this point show them.
                    for (DialEntry entry : entries) {
                        entry.name = ContactList.contactName(entry.number);
                        // A nonzero LastID after contactName means a contact matched, and only
                        // then is a photo fetched.
                        if (0 != ContactList.LastID)
                            entry.pic = ContactList.newfindContactPic(getContentResolver(), ContactList.LastID);
                    }
                } catch (Exception ex) {
                    Log.trace("DA", ex);
                }
                Log.e("DA", "Contact:GR done");
                tests();
            }
        });
        u.start();
        Log.e("DA", "GR Done");

    }

    /**
     * Stops and shuts down the TTS engine before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        vbr = null;
        if (TTS != null) {
            TTS.stop();
            TTS.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Loads recents on a worker thread, then binds the adapter on the UI thread. It does nothing
     * while entries is still set.
     */
    private void updateRecents() {
        if (entries == null) {
            Thread u = new Thread(new Runnable() {
                @Override
                public void run() {
                    getrecents();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            donumberadapter();
                        }
                    });
                }
            });
            u.start();
        }
    }

    /**
     * One recent dial holding account, number and time from the file, plus a contact name and
     * photo filled in later. toString gives the number, so the number is what the field shows when
     * an entry is chosen.
     */
    static final class DialEntry {
        public String act;
        public String number;
        public String name;
        public String datetime;
        public Bitmap pic;

        @Override
        public String toString() {
            return number;
        }
    }

    /**
     * Adapter that reads counts and items from the list passed in, held by reference in DialList.
     * As an Observer it redraws through update when an Observable notifies it.
     */
    private class NumberAdapter extends ArrayAdapter<DialEntry> implements Observer {

        private final ArrayList<DialEntry> DialList;
        private final LayoutInflater vi;

        public NumberAdapter(Context context, int textViewResourceId, ArrayList<DialEntry> diallist) {
            super(context, textViewResourceId);
            vi = (LayoutInflater) DialerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DialList = diallist;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent);
        }

        /**
         * Inflates a fresh dialrow for every position and fills number, account, time and name.
         * The photo is set only when one was found. The row id is set to the position.
         */
        public View getCustomView(int position, ViewGroup parent) {
            View row = vi.inflate(R.layout.dialrow, parent, false);
            DialEntry d = DialList.get(position);
            TextView label = (TextView) row.findViewById(R.id.number);
            label.setText(d.number);
            label = (TextView) row.findViewById(R.id.act);
            label.setText(d.act);
            label.setTextColor(0xFF00DD00);
            label = (TextView) row.findViewById(R.id.time);
            label.setText(d.datetime);
            label = (TextView) row.findViewById(R.id.cname);
            label.setText(d.name);
            label.setTextColor(0xFFFFFFFF);
            if (d.pic != null) {
                ImageView i = (ImageView) row.findViewById(R.id.imageView1);
                i.setImageBitmap(d.pic);
            }
            row.setId(position);

            return row;

        }

        @Override
        public int getCount() {
            return DialList.size();
        }

        @Override
        public DialEntry getItem(int pos) {
            return DialList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Any notification from an observed Observable simply redraws the list.
         */
        public void update(Observable arg0, Object arg1) {
            notifyDataSetChanged();
        }
    }

    static class MyOnItemSelectedListener implements OnItemSelectedListener {

        /**
         * Selecting an item in the account spinner sets the shared Account index to that position.
         * The number field's dropdown lists recent numbers, so its positions are no account index.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (R.id.account == parent.getId() && Account != pos)
                Account = pos;
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Dismisses on the UI thread so the call setup worker can call it. It does nothing when no
     * dialog was ever shown.
     */
    void progdismiss() {
        if (ProgDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgDialog.dismiss();
                }
            });

        }
    }

    @Override
    public Bitmap findContactPic(long ID) {
        return null;
    }

    /**
     * Builds a popup with COPY (id 1) and PASTE (id 2) for whichever candidates are non-empty.
     * docopypaste acts on the chosen id, and dismissal drops the popup reference.
     */
    void copypaste(final View view) {
        PopupMenu = new PopMenu(this, 1);

        PopItem pItem;
        if (copy != null && copy.length() > 0) {
            pItem = new PopItem(1, "COPY", 0, 0);
            PopupMenu.addActionItem(pItem);
        }
        if (paste != null && paste.length() > 0) {
            pItem = new PopItem(2, "PASTE {" + paste + "}", 0, 0);
            PopupMenu.addActionItem(pItem);
        }
        PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener() {

            @Override
            public void onItemClick(PopMenu source, int pos, int actionId) {
                docopypaste(actionId);
            }
        });

        PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener() {

            @Override
            public void onDismiss() {
                PopupMenu = null;
            }

        });
        PopupMenu.show(view, 0, 0, 0);
    }

    /**
     * COPY puts the field text on the clipboard. PASTE puts the cleaned clipboard digits into
     * savedlist and the field.
     */
    void docopypaste(int actionId) {
        if (1 == actionId) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(copy);
        }
        if (2 == actionId) {
            savedlist = UtilGenie.rawPhone(paste);
            updateDisplay();
        }

    }

    /**
     * Reads every phone data row, sorted by display name, into peopleList with a lowercase name
     * for matching. Errors are logged and keep whatever rows were added so far.
     */
    static void getpeople(ContentResolver cr, ArrayList<DialerActivity.Person> peopleList) {

        Cursor cur;
        try {
            cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                    Phone.TYPE, Phone.NUMBER }, "mimetype = ?",
                    new String[] { Phone.CONTENT_ITEM_TYPE }, Phone.DISPLAY_NAME
                    + " COLLATE LOCALIZED ASC");
            if (cur != null && cur.getCount() > 0) {
                Log.d("DA", "total: " + cur.getCount());

                DialerActivity.Person item;
                while (cur.moveToNext()) {
                    item = new DialerActivity.Person();
                    item.id = cur.getString(0);
                    item.name = cur.getString(1);
                    item.lcname = item.name.toLowerCase();
                    item.phone = cur.getString(3);
                    item.phonetype = cur.getInt(2);
                    peopleList.add(item);
                }
            }
            if (cur != null)
                cur.close();
        } catch (Exception ex) {
            Log.trace("DA", ex);
        }
        Log.e("DA", "contact entries: " + peopleList.size());

    }

    /**
     * Collects contacts whose email data contains name, keeping only values with both an @ and a
     * dot. It serves the email voice command. For example, name ann matches any stored address
     * containing ann.
     */
    static void getpeopleEmails(ContentResolver cr, ArrayList<DialerActivity.Person> peopleList, String name) {

        Cursor cur;
        try {
            cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { Email.CONTACT_ID,
                    Email.DISPLAY_NAME, Email.DATA }, Email.DATA + " like ?", new String[] { "%" + name
                    + "%" }, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (cur != null && cur.getCount() > 0) {
                Log.d("DA", "total: " + cur.getCount());

                DialerActivity.Person item;
                while (cur.moveToNext()) {
                    item = new DialerActivity.Person();
                    item.id = cur.getString(0);
                    item.name = cur.getString(1);
                    item.lcname = item.name.toLowerCase();
                    item.email = cur.getString(2);
                    if (0 != item.email.length() && item.email.contains("@") && item.email.contains(".")) {
                        Log.e("DA", "E: " + item.name + "/" + item.email);
                        peopleList.add(item);
                    }
                }
            }
            if (cur != null)
                cur.close();
        } catch (Exception ex) {
            Log.trace("DA", ex);
        }
        Log.e("DA", "contact entries: " + peopleList.size());

    }

    static void tests() {
    }

    /**
     * One contact row. getpeople fills phone and phonetype, while getpeopleEmails fills email.
     */
    static final class Person {
        public String id;
        public String name;
        public String lcname;
        public String phone;
        public String email;
        public int phonetype;
    }

    /**
     * Shown when an account-only action is tried with no accounts.
     */
    void upgrademessage() {
        forresult = true;
        Log.d("DA", "no PF accounts?");
        startActivity(new Intent(getApplicationContext(), NoFeatureAvail.class));
    }

    /**
     * Long-press menu on the star key. Item 1 toggles a *67 prefix and is labelled by whether the
     * field already starts with it. Items 2 and 3 are added only when accounts exist.
     */
    void starpop(View view) {
        PopItem pItem;
        String num = EdTextView.getText().toString();
        PopupMenu = new PopMenu(this, 1);
        if (num.startsWith("*67"))
            pItem = new PopItem(1, "Private off", 0, 0);
        else
            pItem = new PopItem(1, "Private on", 0, 0);
        PopupMenu.addActionItem(pItem);
        if (0 < AccountList.size()) {
            pItem = new PopItem(2, "Intercom", 0, 0);
            PopupMenu.addActionItem(pItem);
            pItem = new PopItem(3, "Page", 0, 0);
            PopupMenu.addActionItem(pItem);
        }

        PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener() {

            @Override
            public void onItemClick(PopMenu source, int pos, int actionId) {
                dostarpopaction(actionId);
            }
        });

        PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener() {

            @Override
            public void onDismiss() {
                PopupMenu = null;
            }

        });
        PopupMenu.show(view, 0, 0, 0);
    }

    /**
     * Each item strips the other two prefixes and toggles its own. For example, with **5551234,
     * item 1 drops ** and gives *675551234. Pressing item 1 again gives 5551234.
     */
    void dostarpopaction(int actionId) {
        String num = EdTextView.getText().toString();
        if (1 == actionId) {

            if (num.startsWith("*53"))
                num = num.substring(3);
            if (num.startsWith("**"))
                num = num.substring(2);
            if (num.startsWith("*67"))
                num = num.substring(3);
            else
                num = "*67" + num;
            EdTextView.setText(num);
        } else if (2 == actionId) {
            if (num.startsWith("*67"))
                num = num.substring(3);
            if (num.startsWith("*53"))
                num = num.substring(3);
            if (num.startsWith("**"))
                num = num.substring(2);
            else
                num = "**" + num;
            EdTextView.setText(num);
        } else if (3 == actionId) {
            if (num.startsWith("*67"))
                num = num.substring(3);
            if (num.startsWith("**"))
                num = num.substring(2);
            if (num.startsWith("*53"))
                num = num.substring(3);
            else
                num = "*53" + num;
            EdTextView.setText(num);
        }

    }

    // //////////////////////////////////////////////////////////////

    // ADDING VOICE SUPPORT

    // ///////////////////////////////////////////////////////////////

    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

    /**
     * Null until the worker in onCreate builds it, and null again after a failed onInit. speakme
     * then falls back to toasts.
     */
    TextToSpeech TTS;

    /**
     * Handles the speak button, silencing any speech in progress first, and the ACT button.
     */
    public void onClick(View v) {

        if (R.id.btn_speak == v.getId()) {
            // action for button
            if (TTS != null && TTS.isSpeaking())
                TTS.stop();
            startVoiceRecognitionActivity();
        } else if (R.id.act == v.getId())
            actcontacts();
    }

    /**
     * The prompt depends on whether a confirmation is awaited. Results return to onActivityResult
     * under VOICE_RECOGNITION_REQUEST_CODE, and forresult keeps onPause from submitting the
     * transcript.
     */
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        if (command_confirm)
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Confirm action");
        else
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Action to perform say HELP for more info");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        forresult = true;
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    /**
     * Reply path for the voice dialogue. In testprocess mode it only clears command_confirm. With
     * dontconfirmcommands set and a confirmation pending, it runs the command instead of speaking.
     * Without TTS it toasts, waits 1.5 s and listens again if an answer is awaited. With TTS,
     * onUtteranceCompleted does the listening again.
     */
    void speakme(String speak) {

        Log.e("DA", "SPEAK: " + speak);
        if (testprocess) {
            command_confirm = false;
        } else {
            VoiceCommands += "TTS: " + speak + "\r\n";
            if (dontconfirmcommands && command_confirm) {
                command_confirm = false;
                performCommand();

            } else if (TTS == null) {
                localtoast(speak);
                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {

                }
                if (command_confirm || 1 == command_retry)
                    startVoiceRecognitionActivity();
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                // The utterance id is what lets the completion listener receive a callback for
                // this speech.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
                TTS.speak(speak, TextToSpeech.QUEUE_FLUSH, params);
            }
        }

    }

    /**
     * On success it registers for utterance completion. On failure it drops the engine and warns
     * once through ttsfail.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            TTS.setOnUtteranceCompletedListener(this);
        } else {
            TTS = null;
            ttsfail();
            Log.e("TTS", "Initilization Failed");
        }

    }

    /**
     * Listens again after speech ends whenever a confirmation or retry is pending, so the dialogue
     * continues hands-free.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        Log.i("DA", utteranceId);
        if (!testprocess)
            if (command_confirm || 1 == command_retry)
                startVoiceRecognitionActivity();
    }

    /**
     * Set from the confirmcommand preference in onResume.
     */
    boolean dontconfirmcommands;

    // When set to 1 we expect a yes or no confirmation to our action.
    int command_retry;
    /**
     * Set while a yes or no answer is awaited for the command held in the fields below.
     */
    boolean command_confirm;
    boolean command_private;
    String command_emails;
    String command_number;
    String command_name;
    String command_accountName;
    /**
     * Action codes used here: 1 call, 2 callback, 4 text, 5 redial, 7 email. 0 means none is
     * pending.
     */
    int command_action;
    String command_account;
    int command_transport; // 1 = auto, 2 = callback, 3 = carrier
    int badcounter; // Count how many bad commands we have sent.

    /**
     * Parses one heard phrase after lowercasing and trimming it. While a confirmation is pending,
     * it looks only for help words, yes words, call, or no words. Otherwise it handles greetings,
     * cancel, help and navigation words, then modifiers, redial and dial-type commands. Those
     * resolve a number or contact into the command_ fields before speakme asks for confirmation.
     */
    void processcommand(String incmd) {
        VoiceCommands += incmd + "\r\n";
        if (!testprocess && !dontshowtext)
            localtoast(incmd);
        String cmd = incmd.toLowerCase().trim();
        Log.e("DA", "CMD: " + cmd);
        if (command_confirm || 1 == command_retry) {
            Log.e("DA", "Looking for confirmation");

            String cmds[] = cmd.split(" ");
            int c = cmds.length;
            if ("help".equals(cmds[0]) || "actions".equals(cmds[0]) || "commands".equals(cmds[0]))
                confirmhelp();
            else {
                command_confirm = false;
                if ("s".equals(cmds[0]) || "sure".equals(cmds[0]) || "yes".equals(cmds[0]) || "yeah".equals(cmds[0])
                        || "ok".equals(cmds[0]) || "right".equals(cmds[0]) || "correct".equals(cmds[0])
                        || "absolutely".equals(cmds[0]) || "confirm".equals(cmds[0])) {
                    performCommand();
                } else if (1 == command_action && "call".equals(cmds[0])) {
                    // When the pending action is a call, saying call again counts as yes.
                    performCommand();
                } else if ("no".equals(cmds[0]) || "stop".equals(cmds[0]) || "cancel".equals(cmds[0])
                        || "abort".equals(cmds[0]) || "wrong".equals(cmds[0]) || "incorrect".equals(cmds[0])
                        || "quit".equals(cmds[0])) {
                    // A no word may be followed by a new command. For example, no call 5551234
                    // blanks no, rebuilds " call 5551234" and parses it again with nothing
                    // pending. Phrases over 10 words are only cancelled.
                    command_retry = 0;
                    if (0 == c || 10 < c) {
                        badcounter = 0;
                        speakme("action canceled");
                    } else {
                        cmds[0] = "";
                        cmd = "";
                        for (int i = 0; i < c; i++) {
                            if (0 != cmds[i].length())
                                cmd += ' ' + cmds[i];
                        }
                        if (cmd.length() == 0) {
                            badcounter = 0;
                            speakme("action canceled");
                        } else
                            processcommand(cmd);
                    }
                } else if (1 != command_retry) {
                    // The first unrecognised answer sets command_retry to 1 and replies through
                    // sorry. Once command_retry is already 1, a further unrecognised answer gets
                    // no reply.
                    command_retry = 1;
                    sorry();
                }
            }
        } else {
            String words[] = cmd.split(" ");
            int w = words.length;
            if (w == 0) {
                speakme("If you need help, just say help.");
                badcounter++;
                return;
            }
            String cmd1 = words[0];
            if ("hello".equals(cmd1) || "hi".equals(cmd1) || "hey".equals(cmd1)) {
                speakme("Hello,,  I can only do a few things right now, For an example of commands please say help.");
                return;
            }
            if ("stop".equals(cmd1) || "cancel".equals(cmd1) || "abort".equals(cmd1) || "quit".equals(cmd1)) {
                command_retry = 0;
                badcounter = 0;
                speakme("action canceled");
                return;
            }
            if ("help".equals(cmd1) || "actions".equals(cmd1) || "commands".equals(cmd1)) {
                usagehelp();
                return;
            }
            // Let's see if we should process an exit command.
            if ("settings".equals(cmd1)) {
                badcounter = 0;
                settings();
                return;
            }

            if ("contacts".equals(cmd1)) {
                badcounter = 0;
                contacts();
                return;
            }

            if (cmd1.startsWith("recent") || "history".equals(cmd1)) {
                badcounter = 0;
                history();
                return;
            }

            if (cmd1.startsWith("log")) {
                badcounter = 0;
                logs();
                return;
            }

            if ("voicemail".equals(cmd1) || "messages".equals(cmd1)) {
                badcounter = 0;
                Intent messages = new Intent(getApplicationContext(), VoicemailPlus.class);
                messages.addFlags(1082130432);
                startActivity(messages);
                finish();
                return;
            }

            // With three or more words, re dial and call back spoken as two words are merged. For
            // example, please re dial mom becomes please, "", redial, mom.
            if (2 < w) {
                // Time to check for a few combined commands.
                for (int i = 0; i < w - 1; i++) {
                    Log.d("DA", "wrd: " + words[i]);
                    if ("re".equals(words[i])) {
                        if ("dial".equals(words[i + 1])) {
                            Log.e("DA", "redial subst");
                            words[i] = "";
                            words[i + 1] = "redial";
                        }
                    } else if ("call".equals(words[i])) {
                        if ("back".equals(words[i + 1])) {
                            Log.e("DA", "callback subst");
                            words[i] = "";
                            words[i + 1] = "callback";
                        }
                    }
                }
            }

            // Setup our state machine
            command_account = "";
            // The state for the new command is reset here. Transport defaults to 1 before any
            // modifier changes it.
            command_accountName = "";
            command_name = "";
            command_number = "";
            command_private = false;
            command_transport = 1; // 1 = auto, 2 = callback, 3 = carrier

            // Let's check for modifiers
            String n;
            if (2 < w) {
                for (int i = 0; i < w; i++) {

                    // use, using or from is blanked, and the next word selects carrier or mobile
                    // (transport 3), call back or callback (transport 2), or an account by
                    // lowercase name. That next word is blanked even when no account matches.
                    if ("use".equals(words[i]) || "using".equals(words[i]) || "from".equals(words[i])) {
                        words[i] = "";
                        if (i == w - 1) {
                            speakme("Incomplete command");
                            return;
                        }

                        n = words[i + 1];
                        Log.e("DA", "USING: " + n);
                        if ("carrier".equals(n) || "mobile".equals(n)) {
                            command_transport = 3;
                            words[i + 1] = "";
                            continue;
                        }

                        if ("call".equals(n) || "phone".equals(n)) {
                            if (i + 2 < w && "back".equals(words[i + 2])) {
                                command_transport = 2;
                                words[i + 1] = "";
                                words[i + 2] = "";
                                continue;
                            }
                        }
                        if ("callback".equals(n)) {
                            command_transport = 2;
                            words[i + 1] = "";
                            continue;
                        }
                        for (int a = 0; a < AccountList.size(); a++) {
                            if (n.equals(AccountList.get(a).accountname.toLowerCase())) {
                                command_accountName = n;
                                command_account = AccountList.get(a).accountnumber;
                                break;
                            }
                        }
                        words[i + 1] = "";

                        continue;
                    }
                    // private or anonymous sets command_private, which performCommand turns into a
                    // *67 prefix.
                    if ("private".equals(words[i]) || "anonymous".equals(words[i])) {
                        command_private = true;
                        words[i] = "";
                    }
                }
            }

            // The first non-blank word left after modifiers is the command word. If every word is
            // blank, nothing usable was said.
            int cmdloc = -1;
            for (int i = 0; i < w; i++) {
                if (0 != words[i].length()) {
                    cmdloc = i;
                    break;
                }
            }

            if (-1 == cmdloc) {
                speakme("Incomplete command");
                return;
            }

            cmd1 = words[cmdloc];
            // Let's check for a redial
            if ("redial".equals(cmd1)) {
                // Redial uses the first recent entry, its contact name or else its digits spaced
                // out for speech, and its account unless a using modifier already chose one.
                if (0 == entries.size()) {
                    speakme("Sorry, no number to dial.");
                    return;
                }
                command_confirm = true;
                String name;
                command_action = 5;
                DialEntry e = entries.get(0);
                if (e.name == null || e.name.length() <= 0)
                    name = spaceme(e.number);
                else
                    name = e.name;
                if (0 == command_account.length()) {
                    command_account = e.act;
                    command_accountName = e.act;
                }
                command_name = name;
                command_number = e.number;
                speakme(buildCallQuestion());
                return;
            }
            if ("dial".equals(cmd1) || "call".equals(cmd1) || "callback".equals(cmd1) || "sms".equals(cmd1)
                    || "text".equals(cmd1) || "test".equals(cmd1) || "phone".equals(cmd1) || "email".equals(cmd1)) {
                // A phrase that is only the command word is incomplete.
                if (1 == words.length) {
                    speakme("Incomplete command");
                    return;
                }
                words[cmdloc] = "";
                command_action = 1;
                if ("callback".equals(cmd1)) {
                    command_action = 2;
                    command_transport = 2;
                }

                if ("sms".equals(cmd1) || "text".equals(cmd1) || "test".equals(cmd1)) {
                    command_action = 4;
                }
                if ("email".equals(cmd1)) {
                    command_action = 7;
                }
                // back following the command word, as in call back spoken apart, makes the action
                // a callback.
                if (cmdloc + 1 < words.length) {
                    if ("back".equals(words[cmdloc + 1])) {
                        words[cmdloc + 1] = "";
                        command_action = 2;
                    }
                }
                command_confirm = true;
                String where = null;
                // Fix possible issues
                for (int i = 0; i < w; i++) {

                    // Recognizer words that sound like digits or symbols are mapped before the
                    // number check. For example, for becomes 4 and to becomes 2.
                    if ("for".equals(words[i]))
                        words[i] = "4";
                    else if ("star".equals(words[i])) {
                        words[i] = "*";
                    } else if ("plus".equals(words[i])) {
                        words[i] = "+";
                    } else if ("pound".equals(words[i]) || "hash".equals(words[i])) {
                        words[i] = "#";
                    } else if ("to".equals(words[i]) || "too".equals(words[i])) {
                        words[i] = "2";
                    }

                }
                // Final check for just numbers and symbols
                String collapse = Arrays.toString(words);
                // Arrays.toString joins the words with brackets and commas, and the regex strips
                // those along with every other non-letter, non-digit character, including the
                // mapped star, plus and pound. For example, ["", "555", "1234"] becomes 5551234.
                // If rawPhone keeps the whole result, it is taken as a number, and fewer than 3
                // digits is rejected.
                collapse = collapse.replaceAll("[^\\p{L}\\p{N}]+", "");
                if (collapse.length() == 0) {
                    command_confirm = false;
                    speakme("Incomplete command");
                    return;
                }
                Log.e("DA", "collapse:" + collapse);
                String digits = UtilGenie.rawPhone(collapse);

                if (digits.length() == collapse.length()) {
                    command_number = digits;
                    if (3 > command_number.length()) {
                        command_confirm = false;
                        speakme("Incomplete number");
                        return;
                    }
                    speakme(buildCallQuestion());
                    return;
                }

                w = words.length;
                // let's check for an "at" statement.
                if (2 < w) {
                    // The first at or on is blanked, and the word after it is taken as where: a
                    // phone type or carrier.
                    for (int i = 0; i < w; i++) {
                        if ("at".equals(words[i]) || "on".equals(words[i])) {
                            words[i] = "";
                            if (i == w - 1) {
                                command_confirm = false;
                                speakme("Incomplete command");
                                return;
                            }
                            where = words[i + 1];
                            Log.e("DA", "at: " + where);
                            words[i + 1] = "";
                            break;
                        }

                    }
                }
                String name1 = null;
                String name2 = null;
                String at = null;
                // The remaining words give a first name, a second name and a third word taken as a
                // location. For example, mom cell gives name1 mom and name2 cell.
                for (int i = 0; i < words.length; i++) {
                    if (0 != words[i].length()) {
                        if (name1 == null)
                            name1 = words[i];
                        else if (name2 == null)
                            name2 = words[i];
                        else {
                            at = words[i];
                            break;
                        }
                    }
                }

                ArrayList<Person> match1 = new ArrayList<Person>();
                ArrayList<Person> match2 = new ArrayList<Person>();
                if (null == name1) {
                    command_confirm = false;
                    speakme("Incomplete command");
                    return;
                }

                String fullname = name1;
                if (name2 != null) {
                    String lastname = ' ' + name2;
                    fullname += lastname;
                }

                Log.e("DA", "Looking for " + name1 + '/' + name2 + '/' + at);

                // Email looks up contact addresses containing fullname. Other actions scan people
                // for fullname anywhere in the lowercase name, and also collect first-name prefix
                // matches when there are exactly two name words.
                if (7 == command_action)
                    getpeopleEmails(getContentResolver(), match1, fullname);
                else {
                    ArrayList<Person> known = people;
                    int p = known.size();
                    for (int i = 0; i < p; i++) {
                        Person person = known.get(i);

                        if (person.lcname.contains(fullname)) {
                            Log.e("DA", "FULLMATCH:" + person.lcname + "/" + person.phone + "/" + person.phonetype);
                            match1.add(person);
                            // Full name match.
                        }
                        if (name2 != null && at == null && person.lcname.startsWith(name1)) {
                            Log.e("DA", "FIRSTMATCH:" + person.lcname + "/" + person.phone + "/" + person.phonetype);
                            match2.add(person);
                            // First name matches but keep looking for a full
                            // match.
                        }
                    }
                }

                // Let's see if we have a last name
                if (match1.size() == 0) {
                    // With no full match, the second word becomes the location. For example, call
                    // mom mobile finds no "mom mobile", then filters the mom prefix matches by
                    // desttype("mobile"), which is 2.
                    if (at == null) {
                        at = name2;
                        name2 = "";
                    }
                }

                int location = -2;
                // Let's check for contact location
                if (where != null)
                    at = where;
                // desttype turns the word into a phone type. An unknown word gives -1, and if that
                // word is carrier, the device carrier is used instead.
                if (at != null) {
                    location = desttype(at);
                    if (-1 == location) {
                        // Check names we might use.
                        if ("carrier".equals(at))
                            command_transport = 3;
                    }
                }
                Log.e("DA", "Location: " + location);

                if (name2 == null)
                    name2 = "";
                if (at == null)
                    at = "";

                String cantfind = "Sorry, I can't find " + name1 + ' ' + name2 + ' ' + at;
                if (match1.size() == 0 && match2.size() == 0) {
                    command_confirm = false;
                    speakme(cantfind);
                    return;
                }

                // Prefix matches are used only when no full-name match was found.
                if (0 == match1.size())
                    match1 = match2;
                ArrayList<Person> found = new ArrayList<Person>();
                // Okay now do we have a location?
                if (location > -1) {
                    for (int i = 0; i < match1.size(); i++) {

                        if (match1.get(i).phonetype == location) {
                            found.add(match1.get(i));
                        }
                    }
                    if (found.size() == 0) {
                        command_confirm = false;
                        speakme(cantfind);
                        return;
                    }
                    match1 = found;
                }

                // A single match fills the number or email and asks for confirmation. Several
                // matches are announced and, unless testing, offered in selectContact.
                if (1 == match1.size()) {
                    if (7 == command_action)
                        command_emails = match1.get(0).email;
                    else
                        command_number = UtilGenie.rawPhone(match1.get(0).phone);
                    if (7 == command_action)
                        command_name = match1.get(0).name;
                    speakme(buildCallQuestion());
                    return;
                }

                // Multple entries.
                command_confirm = false;
                speakme("I found " + match1.size() + " entries for " + name1 + ' ' + name2 + ' ' + at);
                if (!testprocess)
                    selectContact(match1);
                return;
            }
            for (int i = 0; i < w; i++) {
                if ("help".equals(words[i])) {
                    usagehelp();
                    return;
                }
            }

            sorry();
        }

    }

    /**
     * Builds the spoken confirmation from the command_ fields. For example, action 1 on transport
     * 1 with two accounts, accountName work and number 5551234 with no contact gives "using work
     * call 5 5 5 1 2 3 4 ". Email forces transport 3, so no account is named.
     */
    String buildCallQuestion() {

        Log.e("DA", "BCQ: " + command_transport + "/" + command_number + "/" + command_name + "/" + command_account
                + "/" + command_accountName);
        String type = "";
        if (2 == command_transport)
            type = "callback";
        if (1 == command_action)
            type = "call";
        if (4 == command_action)
            type = "text";
        if (7 == command_action) {
            type = "email ";
            command_transport = 3;
        }
        String use;
        String using = "";
        // An account is named only for non-carrier transports. No accounts forces the carrier. No
        // chosen account falls back to the spinner's account. With exactly one account, it is not
        // named.
        if (3 != command_transport) {
            if (0 == AccountList.size())
                command_transport = 3;
            else if ((0 == command_accountName.length()) && (0 == command_account.length())) {
                command_account = AccountList.get(Account).accountnumber;
                command_accountName = AccountList.get(Account).accountname;
            }
            if (0 == command_accountName.length())
                use = spaceme(command_account);
            else
                use = command_accountName;
            if (1 == AccountList.size())
                use = "";
            if (0 != use.length())
                using = "using " + use;
        }
        String name;
        if (command_name == null || command_name.length() == 0) {
            ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
            String n = ContactList.contactName(command_number);
            if (n == null)
                name = spaceme(command_number);
            else
                name = n;
        } else
            name = command_name;

        String priv = "";
        if (command_private)
            priv = " and block caller i d";
        return using + " " + type + " " + name + priv;
    }

    /**
     * Spells a value character by character for speech. For example, 123 becomes "1 2 3 " with a
     * trailing space.
     */
    static String spaceme(String in) {
        StringBuilder sb = new StringBuilder(40);

        char[] c = in.toCharArray();
        for (char n : c) {
            sb.append(n).append(' ');
        }
        return sb.toString();
    }

    /**
     * Shows an indeterminate progress dialog from any thread and keeps it in ProgDialog so
     * progdismiss can close it.
     */
    void waitmsg(final int msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgDialog = ProgressDialog.show(DialerActivity.this, getString(R.string.pleasewait),
                        getString(msg), true);
            }
        });
    }

    /**
     * Runs on the UI thread because processcommand calls it from its worker. Rows show name and
     * email for email commands, otherwise name, phone type label and number.
     */
    void selectContact(final ArrayList<DialerActivity.Person> contacts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String[] items = new String[contacts.size()];
                int cnts = contacts.size();
                for (int i = 0; i < cnts; i++) {
                    if (7 == command_action)
                        items[i] = contacts.get(i).name + " - " + contacts.get(i).email;
                    else
                        items[i] = contacts.get(i).name + " - " + ContactGenie.contacttype(contacts.get(i).phonetype)
                                + " / " + contacts.get(i).phone;
                }
                // Defaults to the checked item 0, so OK without a tap takes the entry shown as chosen.
                selectedContact = 0;

                new AlertDialog.Builder(DialerActivity.this).setTitle("Which contact?")
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                selectedContact = whichButton;
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK fills the chosen number or email, sets command_confirm and
                                // asks again, so a spoken answer still decides.
                                if (-1 != selectedContact) {
                                    if (7 == command_action) {
                                        command_emails = contacts.get(selectedContact).email;
                                        command_name = contacts.get(selectedContact).name;
                                    } else
                                        command_number = UtilGenie.rawPhone(contacts.get(selectedContact).phone);
                                    command_confirm = true;
                                    speakme(buildCallQuestion());
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();

            }
        });
    }

    /**
     * Runs the confirmed command. The action is copied and the dialogue state cleared first, so
     * the next phrase starts fresh. Transports 1 and 2 go through trymenow with CallThru or
     * MakeCall, and transport 3 goes through the device. Text (4) takes the SMS path of each.
     */
    void performCommand() {
        int action = command_action;
        command_action = 0;
        command_retry = 0;
        badcounter = 0;

        if (7 == action) {
            doemail(command_emails);
        } else {
            if (2 == command_transport)
                speakme("waiting for call");
            if (1 == command_transport && 4 != action)
                speakme("calling");
            if (3 != command_transport && 4 != action) {
                speakme("calling");
                try {
                    Thread.sleep(400);
                } catch (Exception ex) {

                }
            }
            savedlist = command_number;
            // Private adds *67 unless the action is 4 or 6, or the number already starts with a
            // star.
            if (command_private && 4 != action && 6 != action && (savedlist.length() <= 0 || '*' != savedlist.charAt(0)))
                savedlist = "*67" + savedlist;
            // Screen updates and launches run on the UI thread, after the account spinner moves to
            // the command's account.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (command_account != null || command_account.length() > 0)
                        updateactspinner(command_account);
                    updateDisplay();
                    switch (command_transport) {
                    case 1:
                        if (4 == action)
                            trymenow(false, false);
                        else
                            trymenow(true, true);
                        break;
                    case 2:
                        if (4 == action)
                            trymenow(false, false);
                        else
                            trymenow(true, false);
                        break;
                    case 3:
                        if (4 == action)
                            standardsms(savedlist);
                        else
                            doCall(UtilGenie.fixInternational(savedlist), true);
                        break;
                    }
                }
            });
        }
    }

    void specialHelp() {
        new AlertDialog.Builder(this).setTitle(R.string.speakbtn).setMessage(R.string.speakhelp)
                .setPositiveButton(R.string.ok, null).show();

    }

    /**
     * Warns once per process that speech output failed, with a button that opens a store page for
     * a speech engine. A launch error shows a toast.
     */
    void ttsfail() {
        if (!didwarntts) {
            didwarntts = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(DialerActivity.this).setCancelable(false).setMessage(R.string.ttsfail)
                            .setPositiveButton("Get TTS", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        getContext().startActivity(
                                                new Intent(Intent.ACTION_VIEW, Uri
                                                        .parse("https://play.google.com/store/apps/details?id=com.google.android.TTS")));
                                    } catch (Exception ex) {
                                        localtoast("Error starting Play app");
                                    }

                                }
                            }).setNegativeButton(R.string.ok, null).show();

                }
            });
        }
    }

    /**
     * Resets badcounter and explains which answers a pending confirmation accepts.
     */
    void confirmhelp() {
        badcounter = 0;
        speakme("Confirm action by speaking yes, ok, no, or cancel.  If you cancel the action you can issue a new command after the cancel command. Please confirm last action or cancel.");
    }

    /**
     * The help text depends on whether accounts exist, because account modifiers apply only then.
     */
    void usagehelp() {
        badcounter = 0;
        if (AccountList.size() != 0)
            speakme("You can say, Call Ray on mobile using work, or, using work call ray on mobile, or just, call ray mobile using work.  You can also say, re dial with the same command modifiers. To block caller i d say private.  To use carrier say carrier. To use call back say call back .");
        else
            speakme("You can say, Call Ray on mobile, or, text ray on mobile.  To block caller i d say private. You can also say, re dial, messages. settings, contacts and log.");
    }

    /**
     * Picks the reply to an unrecognised phrase. The first failed confirmation in the process gets
     * confirmhelp. Otherwise the first reply of the process is the long one. After that,
     * badcounter rises with each sorry, and at 4 the help hint is given and the counter restarts
     * at 0. Starting from 1 after the long reply, that is three sorries and then the hint.
     */
    void sorry() {
        if (1 == command_retry && false == firstconf) {
            firstconf = true;
            confirmhelp();
        } else {
            if (notapa) {
                if (4 > badcounter)
                    speakme("sorry, I don't understand");
                else {
                    speakme("If you need assistance please say help");
                    badcounter = -1;
                }
            } else {
                speakme("Sorry, I'm not a personal assistant.  I currently perform only a limited set of functions. If you need assistance please say help.");
                notapa = true;
            }
            badcounter++;
        }
    }

    /**
     * Starts ACTION_SEND addressed to the one address. An empty address does nothing.
     */
    void doemail(String contact) {
        if (0 != contact.length()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact });
            getContext().startActivity(emailIntent);
        }

    }

	/**
	 * Opens ACT contacts. A val result under request code 2 replaces the number.
	 */
	void actcontacts() {
        forresult = true;
        Intent addEditIntent = new Intent(getApplicationContext(), ActContactsActivity.class);
        DialerActivity.this.startActivityForResult(addEditIntent, 2);
    }

    /**
     * Appends a keypad character, then refreshes the contact shown for the new text.
     */
    void edAppend(CharSequence t) {
        if (!vibrate)
            vbr.vibrate(25);
        EdTextView.append(t);
        updatecontactdisplay(-1);
    }

    /**
     * A pos other than -1 shows the recent entry at that position directly. -1 works from the
     * field text: a *67 prefix is ignored, an unchanged number keeps the current display, and a
     * changed one clears it. Ten or more digits start a background contact lookup, and its name
     * and photo are posted to the UI thread.
     */
    void updatecontactdisplay(int pos) {
        TextView t = (TextView) findViewById(R.id.toname);
        ImageView i = (ImageView) findViewById(R.id.imageView1);
        if (-1 != pos) {
            DialEntry d = entries.get(pos);
            displayNumber = d.number;
            t.setText(d.name);
            if (d.pic != null)
                i.setImageBitmap(d.pic);
            else
                i.setImageResource(R.drawable.emptycontact);

        } else {
            String s = EdTextView.getText().toString();
            if (s.startsWith("*67"))
                s = s.substring(3);
            final String n = UtilGenie.rawPhone(s);
            if ((0 != displayNumber.length()) && (n.equals(displayNumber)))
                return;

            if (0 != displayNumber.length() && false == n.equals(displayNumber)) {
                displayNumber = "";
                t.setText("");
                i.setImageResource(R.drawable.emptycontact);
            }
            if (10 <= n.length()) {
                Thread u = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Looper.myLooper() == null)
                            Looper.prepare();
                        try {

                            ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                            final String name = ContactList.contactName(n);
                            if (0 != ContactList.LastID) {
                                displayNumber = n;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        t.setText(name);
                                        Bitmap p = ContactList.newfindContactPic(getContentResolver(),
                                                ContactList.LastID);
                                        if (p != null)
                                            i.setImageBitmap(p);
                                        else
                                            i.setImageResource(R.drawable.emptycontact);
                                        return;
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.trace("DA", ex);
                        }
                    }
                });
                u.start();
            }
        }
    }

    /**
     * When true, speakme stays silent and processcommand neither toasts nor opens the contact
     * chooser, so results stay only in the command_ fields.
     */
    boolean testprocess;

    /**
     * Maps a spoken place word to the phone type numbers compared with Person.phonetype from
     * getpeople. For example, cell and mobile both give 2. Any other word gives -1.
     */
    static int desttype(String s) {
        // Taking these from Phone contract.
        if ("home".equals(s))
            return 1;
        if ("mobile".equals(s) || "cell".equals(s))
            return 2;
        if ("work".equals(s))
            return 3;
        if ("car".equals(s))
            return 9;
        if ("main".equals(s))
            return 12;
        if ("assistant".equals(s))
            return 19;
        if ("other".equals(s))
            return 7;
        return -1;

    }

}

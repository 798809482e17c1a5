/*
 * Shows and edits the settings of one voicemail account as a preference screen, then fills in its
 * status rows from a check against the server. onCreate reads the account from the launching
 * intent and builds the rows. Each onResume starts a worker thread (checkaccountinfo then
 * checkThread) that validates the password, reads a few settings, stores them in the account list
 * and calls updateinfo, which posts the results to the UI thread. Changes go through savesetting
 * on another worker thread, which then runs the same check again. Most action rows are gated first
 * by acterr and then by enterpw, which compares the typed password with the stored one. The shared
 * fields are written by worker threads and read on the UI thread.
 */
package com.prisaza.voicemailplus.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Forgotpw;
import com.prisaza.voicemailplus.GetServerSettings;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.LoginRedir;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.OptionSettings;
import com.prisaza.voicemailplus.ValidateUser;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.AccountNew;
import com.prisaza.voicemailplus.ui.CancelActivity;
import com.prisaza.voicemailplus.ui.DestinationsActivity;
import com.prisaza.voicemailplus.ui.HoneyHelpers;
import com.prisaza.voicemailplus.ui.LogActivity;
import com.prisaza.voicemailplus.ui.ManageAudio;
import com.prisaza.voicemailplus.ui.VipSettingsActivity;

import java.util.ArrayList;

public final class AccountPrefs extends PreferenceActivity {
    /**
     * These start empty and are replaced from the launching intent's extras. After an edit result
     * or a validation, name, phone, type, cos and password are refreshed so that summaries and
     * server calls use the new values.
     */
    String AccountName = "";
    String AccountPhone = "";
    String AccountPassword = "";
    String AccountType;
    EditTextPreference vmPref;
    /**
     * -1 means no id was supplied. deleteaccount and savenewpw act only when the id is above -1
     * and matches an entry in the stored account list.
     */
    int AccountId = -1;
    String Nums = "";
    /**
     * Filled from a successful validation and copied into the stored entry by savenewpw; it stays
     * empty until a validation succeeds.
     */
    String ActType = "";
    /**
     * The stored entry for AccountPhone. It is looked up again after every write so it reflects
     * the saved list, and its cid flag drives the two caller-name rows.
     */
    AccountEntry AE;
    String AccountCos = "";
    /**
     * Account count passed in by the caller. A value of 1 together with cos "2005" turns the
     * delete row into the cancel flow.
     */
    int Accounts;
    /**
     * Set from the validation result. 0 means no problem, and -666666 is the local marker for a
     * rejected password. 501, 503, 505 and 507 raise the suspended alert in updateinfo.
     */
    int ErrorCode;
    /**
     * Null while the account checks out. Any text here replaces the row summaries, is shown as a
     * toast, and makes acterr block the protected rows.
     */
    String Error;
    /**
     * Written by the check thread and read on the UI thread, hence volatile. The defaults "0" and
     * "N" stay until the first settings read succeeds.
     */
    volatile String TranMin = "0";
    volatile String IgnoreInvalid = "N";
    volatile String IgnoreBlocked = "N";
    ProgressDialog ProgDialog;
    /**
     * Nonzero code from the "login" extra. While it is set, onResume shows a progress dialog and
     * checkThread opens enterpw with this code as the next step. It is reset to 0 when there is no
     * network, when auth fails, and in subscribe.
     */
    int Action;
    /**
     * A null vttdesc means no transcription subscription; updateinfo enables the minimum-length
     * editor only when it is set.
     */
    String vttdate, vttdesc;
    /**
     * Holds the last alert from badpw, badPWalert or suspendedAlert, so onPause can dismiss
     * whichever one is showing.
     */
    AlertDialog BadPw;
    
    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is closed here as well, so it does not outlive the window if the
        // activity pauses in the middle of a check.
        progdismiss();
        /* Saved our BadPW alert?  Close it so its not leaked */
        try { if(BadPw != null) BadPw.dismiss(); } catch (Exception e){ } 
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, every field keeps its default above and the screen is built from those
        // defaults.
        Bundle e = getIntent().getExtras();
        if (e != null) {
            AccountName = e.getString("name");
            if(AccountName==null) AccountName="";
            AccountPhone = e.getString("phone");
            AccountPassword = e.getString("pw");
            AccountType = e.getString("type");
            if(AccountType==null) AccountType="";
            AccountId = e.getInt("id");
            Nums = e.getString("nums");
            Accounts = e.getInt("accounts");
            AccountCos = e.getString("cos");
            if(AccountCos == null) AccountCos="";
            // Any nonzero "login" value makes the password prompt open by itself once the
            // background check completes.
            Action = e.getInt("login");
            // Phone is passed as both lookup arguments. The entry is needed before the rows are
            // built, because createPreferenceHierarchy and updateinfo read it.
            AE = FileVMStore.getaccount(AccountPhone, AccountPhone, false, AppConfig.AccountList);
            
            if(AE == null) { /* Make sure the account exists.  It may not if deleted */
               finish();
               return;
            }
        }
        
        // Built only after the extras are read, so the titles and summaries use the account's
        // values.
        setPreferenceScreen(createPreferenceHierarchy());
        getListView().setBackgroundColor(Color.BLACK);  
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        checkaccountinfo(false); /* check info always.  Always update data */
        // Shown only when a login action is pending. checkThread dismisses it once validation
        // finishes or fails.
        if(Action != 0) ProgDialog = ProgressDialog.show(this, getString(R.string.pleasewait), getString(R.string.getsettings), true);
    }
    
    /**
     * Builds every row in a fixed order. The keys ainfo, tinfo, adinfo, cidstatus, cidset,
     * blockinvalid and blockunknown are how updateinfo finds the rows again to refresh them. Rows
     * that depend on server data start as placeholders or disabled.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        final PreferenceManager pm = getPreferenceManager();
        final PreferenceScreen root = pm.createPreferenceScreen(this);
        
        // Account Info summary
        PreferenceScreen intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                editAccountConfig();
                return true;
            }
        });            
        // updateinfo later rewrites this title, and adds the error text to the summary when there
        // is one.
        intentPref.setKey("ainfo");
        intentPref.setTitle(AccountName);
        intentPref.setSummary(AccountPhone + " / " + AccountType);            
        intentPref.setWidgetLayoutResource( R.layout.image );
        root.addPreference(intentPref);

        /* last SYNC time */
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle(R.string.last_sync);
        // Sync time and info are stored per account under option names suffixed with the phone
        // number.
        long last = FileVMStore.getLongOption(".SyncTime_" + AccountPhone);
        String mbinfo = FileVMStore.getStringOption(".SyncInfo_" + AccountPhone);
        // A value of 0 or less means no sync has been recorded, so the summary is left empty.
        if(0 < last)
            intentPref.setSummary(UtilGenie.millstodatetime(last, false) + "\n" + mbinfo);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Code 56 falls in the 54–58 range, so a correct password leads to subscribe.
                if(acterr()) enterpw(AccountPassword, 56);
                return true;                    
            }
        }); 
        root.addPreference(intentPref);        
        
        // Transcription Info
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle("Transcription Status");
        // Placeholder text until updateinfo knows whether transcription is subscribed.
        intentPref.setSummary(R.string.checking);
        intentPref.setKey("tinfo");            
        root.addPreference(intentPref);
        
        // Minimum transcribe message seconds - EDIT/CHANGE Box
        vmPref = new EditTextPreference(this);
        // Numeric keyboard only; the listener below still checks that the value is all digits and
        // within range.
        vmPref.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
        vmPref.setDialogTitle("Minimum length to transcribe (seconds 0-30)");
        vmPref.setKey("tmin");
        vmPref.setTitle("Minimum length to transcribe");
        vmPref.setSummary("Set minimum length of message to transcribe: " + TranMin);

        // MIN trans time changed!
        vmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int l;
                // Example: "15" passes isDigits and 0 ≤ 15 ≤ 30, so the summary shows 15 and
                // "42.207" is saved as "15". "45" or "" shows "Bad value", and returning false
                // keeps the stored preference unchanged.
                String value = newValue.toString().trim();
                if (value != null && value.length() > 0 && UtilGenie.isDigits(value)) {
                    l = Integer.valueOf(value);
                    if (0 <= l && 30 >= l) {
                        vmPref.setSummary("Set minimum length of message to transcribe: " + l);
                        savesetting("42.207", String.valueOf(l));
                        return true;
                    }
                }
                localtoast("Bad value");
                return false;
            }
        });
        // Stays disabled until updateinfo sees a transcription subscription (vttdesc set).
        vmPref.setEnabled(false);
        root.addPreference(vmPref);
                  
        /* Not a PLUS user? Then they will have ads */
        if(!FileVMStore.ispfcos(AccountCos)) {
        
            // Ad info summary
            intentPref = pm.createPreferenceScreen(this);
            intentPref.setTitle("Ad Status");            
            intentPref.setSummary(R.string.checking);            
            
            intentPref.setKey("adinfo");  
            root.addPreference(intentPref);            
        }
        
        /* Caller ID status */
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle("Caller ID Status");            
        intentPref.setSummary(R.string.checking);            
        intentPref.setKey("cidstatus");  
        root.addPreference(intentPref);            
        
        /* Destinations is for PLUS users */
        if(FileVMStore.ispfcos(AccountCos)) {
            // Destinations CFD - open activity
            intentPref = pm.createPreferenceScreen(this);
            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if(acterr()) {
                        Intent addEditIntent = new Intent(getApplicationContext(), DestinationsActivity.class);
                        addEditIntent.putExtra("DNIS", AccountPhone);
                        startActivity(addEditIntent);
                    }
                    return true;
                }
            });            
            
            intentPref.setKey("managedest");
            intentPref.setTitle(R.string.managedests);
            root.addPreference(intentPref);
        }
        
        // CID announce summary/controls
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(acterr()) {
                    Intent addEditIntent = new Intent(getApplicationContext(), CIDSettings.class);
                    addEditIntent.putExtra("DNIS", AccountPhone);
                    startActivity(addEditIntent);
                }
                return true;
            }
        });            
        
        intentPref.setKey("cidset");
        intentPref.setTitle(R.string.callerannounce);
        // Enabled by updateinfo once the stored entry reports caller name on.
        intentPref.setEnabled(false);
        root.addPreference(intentPref);                
        
        // Greeting summary/record preference
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(acterr()) greetRecordHelper();
                return true;
            }
        });     
        
        intentPref.setTitle(R.string.managegreet);
        intentPref.setSummary(R.string.managegreetsum); 
        root.addPreference(intentPref);    
        
        // Email summary/view button
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(acterr()) emailhelper();
                return true;
            }
        });                            
        intentPref.setTitle(R.string.emailnotify);
        intentPref.setSummary(R.string.emailnotifysum); 
        root.addPreference(intentPref);      
        
        // Change web pw button
        // Option: 51
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle(R.string.changewebpw);
        intentPref.setSummary(R.string.changewebpwsum); 
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(acterr())
                    enterpw(AccountPassword, 51);
                return true;
            }
        });                              
        root.addPreference(intentPref);         
        
        // Change Dialin PIN button
        // Option:  50
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle(R.string.changedialinpw);
        intentPref.setSummary(R.string.changedialinpwsum); 
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(acterr())
                    enterpw(AccountPassword, 50);
                return true;
            }
        });                                      
        root.addPreference(intentPref);            
        
        /* Manage Whitelist/Blacklist */
        intentPref = pm.createPreferenceScreen(this);
        FileVMStore.getaccount(AccountPhone, null, true);
        // AE is non-null whenever onCreate kept the activity open with extras, so the VIP wording
        // shows then. The block-list wording appears only when no extras were passed.
        if(null != AE) {        
            intentPref.setTitle(R.string.manageviplist);
            intentPref.setSummary(R.string.manageviplistsum); 
        } else {
            intentPref.setTitle(R.string.manageblocklist);
            intentPref.setSummary(R.string.manageblocklistsum); 
        }
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(acterr())
                    viphelper();
                return true;
            }
        });                                            
        root.addPreference(intentPref);      
        
        // invalid block toggle
        CheckBoxPreference togglePref = new CheckBoxPreference(this);
        
        togglePref.setKey("blockinvalid");
        togglePref.setTitle("Block invalid Numbers");
        togglePref.setSummary("Block calls that are from an invalid number");
        // By the time this runs, the box already shows its new state. Unchecking saves "N"
        // straight away, while checking first asks for confirmation in invalidAlert.
        togglePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                if (!cb.isChecked()) savesetting("53.5","N");
                else invalidAlert();
                return true;
            }
        });
         root.addPreference(togglePref);         
         
         CheckBoxPreference togglePref1 = new CheckBoxPreference(this);
         togglePref1.setKey("blockunknown");
         togglePref1.setTitle("Block private calls");
         togglePref1.setSummary("Block ALL calls that have the callerid blocked");
         togglePref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
             public boolean onPreferenceClick(Preference preference) {
                 CheckBoxPreference cb = (CheckBoxPreference) preference;
                 if (!cb.isChecked()) savesetting("53.501","N");
                 else blockAlert();
                 return true;
             }
         });
         root.addPreference(togglePref1);           
        
         /* Activity Log Button */
         intentPref = pm.createPreferenceScreen(this);
         intentPref.setTitle(R.string.activity);
         intentPref.setSummary(R.string.activitysum); 
         intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
             public boolean onPreferenceClick(Preference preference) {
                 if(acterr()) {
                     Intent addEditIntent = new Intent(getApplicationContext(), LogActivity.class);
                     addEditIntent.putExtra("DNIS", AccountPhone);
                     startActivity(addEditIntent);
                 }
                 return true;
             }
         });                                          
         root.addPreference(intentPref);  	 
         
        /* Forgot Password Button */
         intentPref = pm.createPreferenceScreen(this);
         intentPref.setTitle(R.string.forgotpw);
         intentPref.setSummary(R.string.forgotpwsum);         
         intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
             public boolean onPreferenceClick(Preference preference) {
                 subpwrequest();
                 return true;
             }
         });                                          
         root.addPreference(intentPref);  	 
         
         /* Is Push available?  If so give the option to test */
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle("Push Test");
        // An empty registration ID disables the row, so the test can only be sent from a
        // registered device.
        if (0 != AppConfig.PushRegistrationID.length()) {
            intentPref.setSummary("Send test Push notification");
        } else {
            intentPref.setSummary("Not registered for Push");
            intentPref.setEnabled(false);
        }
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // true asks the server validation to also send a test push. Its result comes back
                // as vu.PushErr in checkThread.
                checkaccountinfo(true);
                localtoast("Test requested");
                return true;
            }
        });
        root.addPreference(intentPref);
      
        // Delete button
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setTitle(R.string.delete);
        // For a single account with cos "2005", the row changes to the cancel flow. deletequestion
        // checks the same condition.
        if (1 == Accounts && "2005".equals(AccountCos)) {
            intentPref.setTitle(R.string.cancelact);
            intentPref.setSummary(R.string.cancelactsum);
        }
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                deletequestion();
                return true;
            }
        });
        root.addPreference(intentPref);     
 
        return root;
    }    
     
    /**
     * Needs a network connection, because both the cancel and delete paths lead to server or list
     * changes. The cancel path is also gated by acterr. The plain delete only asks for
     * confirmation and then removes the local entry.
     */
    void deletequestion() {
        if (!NetInfo.checkInternetConnection(getApplicationContext()))
            localtoast(getString(R.string.nonet));
        else {
            if(1 == Accounts && "2005".equals(AccountCos)) {
                if(acterr()) cancelaccount();
            } else {
                 new AlertDialog.Builder(this).setIcon(R.drawable.statlogo).setTitle(getString(R.string.delete) + " " + AccountName
                        + " ?").setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteaccount();
                            }
                        }).show();
            }
        }   
    }
    
    /**
     * Request code 3 is handled in onActivityResult, which applies the edited values or a delete.
     */
    void editAccountConfig() {
        Intent addEditIntent = new Intent(getApplicationContext(), AccountNew.class);
        addEditIntent.putExtra("new", false);
        addEditIntent.putExtra("name", AccountName);
        addEditIntent.putExtra("phone", AccountPhone);
        addEditIntent.putExtra("pw", AccountPassword);
        addEditIntent.putExtra("id", AccountId);
        addEditIntent.putExtra("nums", Nums);
        addEditIntent.putExtra("accounts",Accounts);
        startActivityForResult(addEditIntent, 3);       
    }
    
    /**
     * Finds the stored entry by AccountId rather than by phone. Nothing changes, and the activity
     * stays open, unless the id is above -1 and present in the list.
     */
    void deleteaccount() {
        int entry = -1;
        ArrayList<AccountEntry> AccountList = FileVMStore.getAccountEntries(false);
        for (int x = 0; x < AccountList.size() ; x++) {
            if(AccountList.get(x).id == AccountId) {
                entry = x;
                break;
            }
        }     
        if (-1 < AccountId && -1 < entry) {
            AccountList.remove(entry);
            FileVMStore.writeAccounts(AccountList);
            finish();
        }
    }   
    
    /**
     * The greeting screen receives the data directory along with the credentials and cos, so it
     * can work on audio files directly.
     */
    void greetRecordHelper() {
        Intent rIntent = new Intent(getApplicationContext(), ManageAudio.class);
        rIntent.putExtra("sd", FileVMStore.DATAFILE_DIR);
        rIntent.putExtra("DNIS", AccountPhone);
        rIntent.putExtra("pw", AccountPassword);
        rIntent.putExtra("cos", AccountCos);
        startActivity(rIntent);
    }    
    
    void emailhelper() {
        Intent rIntent = new Intent(getApplicationContext(), EmailSettings.class);
        rIntent.putExtra("DNIS", AccountPhone);
        rIntent.putExtra("pw", AccountPassword);        
        startActivity(rIntent);    
    } 
    
    void viphelper() {
        Intent rIntent = new Intent(getApplicationContext(), VipSettingsActivity.class);
        rIntent.putExtra("DNIS", AccountPhone);
         startActivity(rIntent);    
    }     

    /**
     * Only results with RESULT_OK are acted on, and data is read only then. Request 3 carries the
     * edited account: action -1 deletes it and action 0 modifies it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishActivity(requestCode);      
        Log.w("AP", "Activity res " + resultCode + '/' + requestCode);
        
        if(Activity.RESULT_OK == resultCode) {
            Bundle e = data.getExtras();
            switch(requestCode) {
                case 3:     /* Account definition/change */
                    String name,actnum,pw,cosname,acttype,cos;
                    if (e != null) {
                        int action = e.getInt("action");
                        int id = e.getInt("id");
                        name = e.getString("name");
                        actnum = e.getString("number");
                        pw = e.getString("pw");
                        cos = e.getString("cos");
                        cosname = e.getString("cosname");
                        acttype = e.getString("acttype");
                        // "type" defaults to 0 when the editor does not send it.
                        int type = e.getInt("type", 0);
                        int entry = -1;
                        // The entry is matched by the id returned in the result, not by AccountId.
                        ArrayList<AccountEntry> AccountList = FileVMStore.getAccountEntries(false);
                        for (int x = 0; x < AccountList.size() ; x++) {
                            if(AccountList.get(x).id == id) {
                                entry = x;
                                break;
                            }
                        }                            
                        Log.d("AP", "log : " + action + '/' + id + '/' + entry);
                        switch(action) {
                            case -1: // Delete
                                // The delete path closes this screen, because the account it shows
                                // no longer exists.
                                if (-1 < id && -1 < entry) {
                                    AccountList.remove(entry);
                                    FileVMStore.writeAccounts(AccountList);
                                    finish();
                                }
                                break;
                            case 0:  // Modify
                                // Example: when the number changes, AccountPhone takes the new
                                // number, so the AE reload and the next check both use it.
                                if (-1 < id && -1 < entry) {
                                    AccountEntry a1 = AccountList.get(entry);
                                    a1.accountname = name;
                                    a1.accountnumber = actnum;
                                    a1.password = pw;
                                    a1.accounttype = type;
                                    a1.cos = cos;
                                    a1.cosname = cosname;
                                    a1.acttype = acttype;
                                    // The cached session is cleared so the next server call logs
                                    // in again with the edited credentials.
                                    a1.SessionExpire = 0;
                                    a1.SessionID = "";
                                    a1.SessionTime = 0;
                                    AccountName = name;
                                    AccountPhone = actnum;
                                    AccountType = cosname;
                                    AccountCos = cos;
                                    AccountPassword = pw;
                                }
                                // After saving, the push registration is marked pending and
                                // MessageService is asked to contact the server, so the change
                                // reaches it.
                                FileVMStore.writeAccounts(AccountList);
                                AE = FileVMStore.getaccount(AccountPhone, AccountPhone, false, AppConfig.AccountList);
                                FileVMStore.setOption(".pendpush", true);
                                MessageService.forcePhoneHome();
                                checkaccountinfo(false); /* Do quick(non-testpush) status check */
                                break;    
                        }
                    }   
                    break;
                case 99:
                    if (e != null) {
                        switch(e.getInt("action")) {     
                        }
                    } else  Log.d("AP", "e == null?? ");                    
                    break;
            }
        } else Log.w("AP", "activity res not ok");
    }
    
    /**
     * Can be called from any thread, since all the work is posted to the UI thread. It copies the
     * fields written by checkThread into the rows, and any exception is logged instead of thrown.
     */
    void updateinfo() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Preference info;
                    final PreferenceManager pm = getPreferenceManager();
                    String adsp;

                    info = pm.findPreference("ainfo");
                    if(null != info) {
                        info.setTitle(AccountName);
                        if (null == Error)
                            info.setSummary(AccountPhone + " / " + AccountType);
                        else
                            info.setSummary(AccountPhone + " / " + AccountType + "\n" + Error);
                    }

                    /* Are we  suspended?? */
                    if(503 == ErrorCode || 501 == ErrorCode || 505 == ErrorCode || 507 == ErrorCode) {        /* Yes */
                        // The alert is stored in BadPw, so onPause can dismiss it.
                        suspendedAlert();      
                    }             
                    
                    if(null != Error ) {   /* Show generic / server error message on sub screens */
                        localtoast(Error);                  /* Any error will just pop a toast msg */
                    }
                    
                    // An error message takes precedence over the subscription text. The
                    // password-gated click (code 54) is attached only when there is no error.
                    PreferenceScreen intentPref = (PreferenceScreen) pm.findPreference("tinfo");
                    if (null != intentPref) {
                        adsp = getString(R.string.novtt);
                        if(null != vttdesc) {
                            adsp = vttdesc + "\r\nSubscribed on: " + vttdate;
                            vmPref.setDefaultValue(TranMin);
                            vmPref.setSummary("Set minimum length of message to transcribe: " + TranMin);
                            vmPref.setEnabled(true);
                        } else {
                            if (AppConfig.OsPostHoney) HoneyHelpers.myseticon(intentPref, R.drawable.error);
                        }
                        if (null != Error) {
                            adsp = Error;
                        } else {
                            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    if (acterr())
                                        enterpw(AccountPassword, 54);
                                    return true;
                                }
                            });
                        }
                        intentPref.setSummary(adsp);
                    }
                    
                    intentPref = (PreferenceScreen) pm.findPreference("adinfo");
                    if (null != intentPref) {
                        adsp = getString(R.string.adsenabled);
                        // A positive OptionOff means ads are off for this device; otherwise the
                        // row gets the error icon on newer OS versions.
                        if(0 < AppConfig.OptionOff) {
                            adsp = "Ads DISABLED";
                        } else { 
                            if (AppConfig.OsPostHoney) HoneyHelpers.myseticon(intentPref, R.drawable.error);
                        }
                        if (null != Error) {
                            adsp = Error;
                        } else {
                            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    if (acterr())
                                        enterpw(AccountPassword, 55);
                                    return true;
                                }
                            });
                        }
                        intentPref.setSummary(adsp);
                    }
                    
                    intentPref = (PreferenceScreen) pm.findPreference("cidstatus");
                    if (null != intentPref) {
                        adsp = "Caller Name enabled";
                        // The caller-name text comes from the stored entry's cid flag, which the
                        // settings read in checkThread refreshes.
                        if(! AE.cid) {
                            adsp = "Caller Name DISABLED";
                        }
                        if (null != Error) {
                            adsp = Error;
                            if (AppConfig.OsPostHoney) HoneyHelpers.myseticon(intentPref, R.drawable.error);
                        } else {
                            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    if (acterr())
                                        enterpw(AccountPassword, 58);
                                    return true;
                                }
                            });
                        }
                        intentPref.setSummary(adsp);
                    }
                    
                    intentPref = (PreferenceScreen) pm.findPreference("cidset");
                    if (null != intentPref) {
                        // The announce row is only enabled here, once caller name is on.
                        if (AE.cid) {
                            intentPref.setEnabled(true);
                        }
                    }                    
                    
                    CheckBoxPreference togglePref = (CheckBoxPreference) pm.findPreference("blockunknown");
                    if (null != togglePref) {
                        // Checkbox states are reset from the server's values. This also undoes a
                        // toggle whose confirmation dialog was cancelled.
                        togglePref.setChecked("Y".equals(IgnoreBlocked));
                    }
                    
                    togglePref = (CheckBoxPreference) pm.findPreference("blockinvalid");
                    if (null != togglePref) {
                        togglePref.setChecked("Y".equals(IgnoreInvalid));
                    }                    
                } catch (Exception e) {
                    com.prisaza.voicemailplus.Log.trace("AP", e);
                }
            }
        });            
    }
    
    /**
     * Shown after a mismatched pair of entries. Pressing OK reopens the matching entry dialog (50
     * dial-in, 51 web), or the cancel flow for -1.
     */
    void passwordsDontMatch(final int next) {
        new AlertDialog.Builder(this).setMessage(R.string.pass_no_match).setTitle(R.string.fvmp).setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(50 == next) changedialinpwHelper();
                if(51 == next) changewebpwHelper();
                if(-1 == next) cancelaccount();
            }
        }).show();        
    }
    
    /**
     * The two fields must match first, then the length is checked. Example: "abc"/"abc" shows too
     * short, and "abcd"/"abce" goes to passwordsDontMatch(51). A matching pair of 4 or more
     * characters is sent as setting "51".
     */
    void changewebpwHelper() {
        final EditText p1;
        final EditText p2;
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.setpassword, null);
        p1 = (EditText) textEntryView.findViewById(R.id.password1);
        p2 = (EditText) textEntryView.findViewById(R.id.password2);
        ((TextView) textEntryView.findViewById(R.id.passwordhint)).setText("Minimum 4 chars");
        new AlertDialog.Builder(this).setIcon(R.drawable.pflogo).setCancelable(true).setTitle(R.string.changewebpw).setView(textEntryView)
        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pw = p1.getText().toString();
                String vpw = p2.getText().toString();
                if(vpw.equals(pw)) {
                    if(4 > pw.length()) {
                        localtoast(getString(R.string.tooshort));
                    } else {
                        savesetting("51", pw);
                    }
                } else {
                    passwordsDontMatch(51);
                }                    
            }}).setNegativeButton(R.string.cancel, null).show();   
    }
    
    /**
     * Same flow as changewebpwHelper, but both fields use a numeric keyboard. The value is sent as
     * setting "50".
     */
    void changedialinpwHelper() {
        final EditText p1;
        final EditText p2;
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.setpassword, null);
        p1 = (EditText) textEntryView.findViewById(R.id.password1);
        p2 = (EditText) textEntryView.findViewById(R.id.password2);
        p1.setInputType(InputType.TYPE_CLASS_NUMBER);
        p2.setInputType(InputType.TYPE_CLASS_NUMBER);
        ((TextView) textEntryView.findViewById(R.id.passwordhint)).setText("DIGITS ONLY, Min 4");
        new AlertDialog.Builder(this).setIcon(R.drawable.pflogo).setCancelable(true).setTitle(R.string.changedialinpw).setView(textEntryView)
        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pw = p1.getText().toString();
                String vpw = p2.getText().toString();
                if(vpw.equals(pw)) {
                    if(4 > pw.length()) {
                        localtoast(getString(R.string.tooshort));
                    } else {
                        savesetting("50", pw);
                    }
                } else {
                    passwordsDontMatch(50);
                }                    
            }}).setNegativeButton(R.string.cancel, null).show();   
    }
    
    /**
     * Sends one setting to the server on a new worker thread. The true flag and single-value array
     * ask for a write, while checkThread passes false and null to read.
     */
    void savesetting(final String parm, final String val) {
        Thread SaveSetting = new Thread(new Runnable() {
            public void run() {
                GetServerSettings gs;
                // Prepares a Looper for this worker thread before any toast or network call is
                // made from it.
                Looper.prepare();
                String[] r,setvals;
                
                localtoast(getBaseContext().getString(R.string.saving));
                setvals = new String[1];
                setvals[0]=val;
                gs = new GetServerSettings();
                
                r = gs.getSettings(parm, AccountPhone, AccountPassword, true, setvals);
                
                if(null == r) {  /* Error?  Failed */
                    // Result code "101" gets the bad-password message; every other failure shows
                    // the generic server error.
                    if ("101".equals(gs.rescode)) {
                        localtoast(getBaseContext().getString(R.string.sync_bad_pw));
                    } else {
                        localtoast(getBaseContext().getString(R.string.servererror));
                    }
                } else {                                                       
                    // A new web password must also replace the one stored on the device, or later
                    // calls would keep sending the old one.
                    if("51".equals(parm)) {   /* Web PW update */
                        savenewpw(val);
                        MessageService.forcePhoneHome();
                        localtoast(getBaseContext().getString(R.string.saved));
                    } else {
                        // Other settings are confirmed by reading them back, which refreshes the
                        // checkboxes and the transcription summary.
                        checkaccountinfo(false); /* Check/refresh all account settings again w/o push request */
                    }
                }
            }
        });
        SaveSetting.start();
    }   

    /**
     * Runs on the savesetting worker thread. It writes the new password into the stored entry,
     * reloads AE, and finishes with updateinfo, which posts its work to the UI thread.
     */
    void savenewpw(final String val) {
        int entry = -1;
        ArrayList<AccountEntry> AccountList = FileVMStore.getAccountEntries(false);
        for (int x = 0; x < AccountList.size() ; x++) {
            if(AccountList.get(x).id == AccountId) {
                entry = x;
                break;
            }
        }     
        if (-1 < AccountId && -1 < entry) {
            AccountEntry a1 = AccountList.get(entry);
            a1.password = val;
            // Copies the account type from the last successful validation into the stored entry.
            a1.acttype = ActType;
            // Clearing the session fields forces a fresh login with the new password.
            a1.SessionID = "";
            a1.SessionTime = 0;
            a1.SessionExpire = 0;
            AccountPassword = val;
        } 
        FileVMStore.writeAccounts(AccountList);
        AE = FileVMStore.getaccount(AccountPhone, AccountPhone, false, AppConfig.AccountList);
        FileVMStore.setOption(".pendpush", true);
        MessageService.forcePhoneHome();
        updateinfo();
    }

    /**
     * Asks for the account password and compares it locally with pw; no server call is made. On a
     * match, next selects what follows: 50 and 51 open the password-change dialogs, 54–58 go to
     * subscribe, and -1 opens the cancel flow. Any other code only picks the dialog title.
     */
    void enterpw(final String pw, final int next) {
        final EditText p1;
        int id = R.string.password;
          
        // Codes with no case keep the plain password title.
        switch(next) {
            case 50: id = R.string.changedialinpw; break;
            case 51: id = R.string.changewebpw;    break;
            case 54: id = R.string.vttsubscribe;   break;
            case 55: id = R.string.adremoval;      break;
            case 56: id = R.string.addstorage;     break;
            case 57: id = R.string.addblock;       break;
            case 58: id = R.string.enablecnam;     break;
        }        
        View pwEntryView = LayoutInflater.from(this).inflate(R.layout.enterpassword_land, null);
        p1 = (EditText) pwEntryView.findViewById(R.id.password1);
        AlertDialog.Builder ad = new AlertDialog.Builder(this).setView(pwEntryView).setMessage(R.string.servicepwd).setTitle(id)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String p = p1.getText().toString().trim();
                // Surrounding spaces in the typed text are trimmed before comparing.
                if(p.equals(pw)) {
                    if(50 == next) changedialinpwHelper();
                    if(51 == next) changewebpwHelper();
                    if(53 < next && 59 > next) subscribe();   /* 54 to 58 are different types of services to subscribe to */
                    if (-1 == next) cancelaccount();
                } else {
                    badpw();
                }                    
            }
        }).setNeutralButton(R.string.forgotpwbut, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                subpwrequest();
            }}); 
        // In the cancel flow, the negative button closes the whole screen; elsewhere it just
        // dismisses the dialog.
        if (-1 == next) {
            ad.setNegativeButton(R.string.dontcancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
        }else 
            ad.setNegativeButton(R.string.cancel, null);
          ad.show();
    }
    
    /**
     * Kept in BadPw so onPause can dismiss it.
     */
    void badpw() {
        BadPw = new AlertDialog.Builder(this).setMessage(R.string.bad_pass).setTitle(R.string.password).setCancelable(false)
        .setPositiveButton(R.string.ok, null).show();        
    }
    
    /**
     * The cancel screen is started without any extras.
     */
    void cancelaccount() {
        startActivity(new Intent(getApplicationContext(), CancelActivity.class));
    }
    
    /**
     * Posts the toast to the UI thread, so worker threads here can call it directly.
     */
    void localtoast(final CharSequence msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });      
    }
    
    /**
     * Each call starts its own thread named "CheckThread". testPush is passed through to
     * checkThread.
     */
    void checkaccountinfo(final boolean testPush) {
        final Thread ChkThd = new Thread(null, new Runnable() {
            public void run() {
                checkThread(testPush);                    
            }
        }, "CheckThread");          
        ChkThd.start();            
    }
    
    /**
     * Runs off the UI thread. It validates the account, reads settings on success, fetches options
     * for accounts where ispfcos is false, and then refreshes the rows. Alerts and dialogs are
     * posted to the UI thread with runOnUiThread.
     */
    void checkThread(Boolean testPush) { 
        ValidateUser vu;
        int pass;

        if(!isFinishing()) {  /* Gotta make sure we are alive on activity!! */
            if(!NetInfo.checkInternetConnection(getApplicationContext())) {
                Error = getString(R.string.nonet);
                updateinfo();
                // Clearing Action stops the automatic password prompt, since it cannot proceed
                // without a network.
                Action = 0;
                runOnUiThread(new Runnable() {
                    public void run() {
                        progdismiss();
                    }
                });
            } else {
                vu = new ValidateUser();

                // Cleared before validating, so a previous error does not survive a successful
                // check.
                Error = null;
                ErrorCode = 0;
                pass = vu.validaterequest(AccountPhone, AccountPassword, testPush);
                ErrorCode = vu.ErrCode;                 
                // pass 1 is success, and the server's type, transcription and push results are
                // copied into the fields. pass 0 is failure. Any other value leaves Error null.
                if(1 == pass) {
                    AccountType = vu.Cosname;
                    ActType = vu.ActType;
                    vttdesc = vu.vttdesc;
                    vttdate = vu.vttdate;
                    com.prisaza.voicemailplus.Log.e("AP", "Push test res = " + vu.PushErr);
                    // A non-null PushErr is reported: "NOREG" gets its own message, and anything
                    // else is treated as a send error.
                    if(null != vu.PushErr) {
                        if("NOREG".equals(vu.PushErr)) 
                            localtoast("Device not registered for Push");
                        else 
                            localtoast("Error sending Push");
                    }
                } else if(0 == pass) {
                    // A failure with a server error code is reported as an account problem. A
                    // failure with code 0 is treated as a wrong password and gets the local
                    // -666666 marker.
                    if(0 != ErrorCode) { 
                        Error = getString(R.string.account_prob);
                    } else {
                        Error = getString(R.string.act_badpw);
                        ErrorCode = -666666;    /* BAD PW */
                    }
                    Action = 0;             /* Shut off auto opening of password prompt.  Auth failed.. */
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progdismiss();
                        }
                    });
                }

                // Settings are read only when no error code is set, so a bad password or a
                // suspended account skips the read.
                if(0 == ErrorCode) {
                    GetServerSettings gs = new GetServerSettings();
                    // The code reads indexes 1, 5 and 7. Index 1 feeds TranMin (saved as 42.207),
                    // index 5 feeds IgnoreInvalid (53.5) and index 7 feeds IgnoreBlocked (53.501).
                    String[] r = gs.getSettings("42.207,220.5,53.5,53.501", AccountPhone, AccountPassword, false, null);
                    if (null == r) {                        
                        localtoast(getBaseContext().getString(R.string.servererror));
                    } else {
                        TranMin = r[1];
                        IgnoreInvalid = r[5];
                        IgnoreBlocked = r[7];
                        // The whole result is joined into parmlist and parsed into AE. The entry
                        // is then merged into the shared list, saved, and reloaded, so AE matches
                        // what was stored.
                        AE.parmlist = UtilGenie.joinArray(r);
                        FileVMStore.parseParms(AE, AE.parmlist);
                        FileVMStore.updateEntry(AE, AppConfig.AccountList);
                        FileVMStore.writeAccounts(null);
                        AE = FileVMStore.getaccount(AccountPhone, AccountPhone, false, AppConfig.AccountList);
                        AppConfig.AccountList.size();
                    }
                }

                if(0 == ErrorCode && !FileVMStore.ispfcos(vu.Cos)) {  /* Is NOT PF? Then we care about options still */
                    OptionSettings.OptionsResponse or;
                    or = OptionSettings.getopt(AccountPhone);
                    if(null != or) 
                        AppSettings.updateopts(this, or);
                }                
               
                if(-666666 == ErrorCode) {  /* Bad password?  Tell user and offer all options */
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progdismiss();
                                badPWalert();
                            } catch (Exception e) {
                                com.prisaza.voicemailplus.Log.trace("AP", e);
                            }
                        }
                    });
                }

                // Called after all server work, so the rows change in one pass with the final
                // Error and ErrorCode.
                updateinfo();
                com.prisaza.voicemailplus.Log.e("AP", "validate pass=" + pass + "/" + vu.Cosname + '/' + vu.Cos + '/' + ErrorCode);
                // Action is still nonzero only if nothing above cleared it, meaning validation did
                // not fail.
                if (0 != Action) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progdismiss();
                                // Action is passed as the next code, so a "login" value of, for
                                // example, 56 opens the prompt that leads to subscribe.
                                enterpw(AccountPassword, Action);
                            } catch (Exception exc) {
                                com.prisaza.voicemailplus.Log.trace("AP", exc);
                            }
                        }
                    });
                }                 
            }        
        }
    }
    
    /**
     * Gate used by most action rows. It returns true only while Error is null. Otherwise it shows
     * an alert whose OK button opens the account editor, and returns false.
     */
    boolean acterr() {
        boolean ready = false;
        /* There is an error!!  We must stop right here!! */
        if(null != Error) { 
            new AlertDialog.Builder(this)
            .setMessage(R.string.actcfgerr)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    editAccountConfig();
                }
            }).show();            
        } else
            ready = true;
        return ready;
    }
    
    /**
     * Shows progress, then asks LoginRedir for a redirect URL on a worker thread. A non-empty URL
     * opens in a viewer with ACTION_VIEW. An empty or null result shows r.ErrCode.
     */
    void subscribe() {
        ProgDialog = ProgressDialog.show(this, getString(R.string.pleasewait), getString(R.string.getsettings), true);
        Thread SubThd = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                try {
                    LoginRedir r = new LoginRedir();
                    // The fixed cosreq string is passed as is to getredirurl along with the
                    // account credentials.
                    String cosreq = "vlMFNdyubGE9OWnsLLaZGA==";
                    String res = r.getredirurl(AccountPhone, AccountPassword, cosreq);

                     runOnUiThread(new Runnable() {
                        public void run() {
                            progdismiss();
                        }
                    });                       
                    
                    // Cleared so the password prompt does not reopen when this screen resumes
                    // after the viewer.
                    Action = 0;
                    if (null != res && 0 < res.length()) {
                        try {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(res)));
                        } catch (Exception e) {
                            com.prisaza.voicemailplus.Log.trace("AP", e);
                            localtoast("Error connecting.  Please login to your account online");
                        }
                    } else {
                        localtoast("Error: " + r.ErrCode);
                    }
                    
                }
                catch(Exception e) {
                    // Any failure on this thread is only logged, so the user may get no message.
                    com.prisaza.voicemailplus.Log.trace("AP", e);
                }
            }
        });
        SubThd.start();        
    }
    
    
    
    /**
     * Dismiss errors are ignored, so it can be called after the window is gone or more than once.
     */
    void progdismiss() {
        if (ProgDialog != null) {
            try { ProgDialog.dismiss(); }  catch(Exception inner_e) { }
        }               
    }
    
    /**
     * Runs on the caller's thread. It sends the account phone, the device phone number and the
     * stored ".email" option to Forgotpw.
     */
    void subpwrequest() {
        Toast.makeText(getBaseContext(), R.string.subrequest, Toast.LENGTH_LONG).show();
         Forgotpw.forgotpw(AccountPhone, AppConfig.PhoneNumber, FileVMStore.getStringOption(".email")); 
    }
    
    /**
     * Shown when blocking of invalid numbers is switched on; only OK saves "53.5" as "Y".
     */
    void invalidAlert() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.invalidblockhelp)
        .setCancelable(true)
        .setIcon(R.drawable.alert_dialog_icon)
        .setPositiveButton(R.string.ok, null)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel calls updateinfo so the checkbox returns to the last known IgnoreInvalid
            // value.
            public void onClick(DialogInterface dialog, int whichButton) {
                updateinfo();
            }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                                  
                savesetting("53.5","Y");
            }
        })
        .show();              
    }
    
    /**
     * Same confirmation for private-call blocking; OK saves "53.501" as "Y".
     */
    void blockAlert() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.privateblockhelp)
        .setCancelable(true)
        .setIcon(R.drawable.alert_dialog_icon)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Restores the checkbox from IgnoreBlocked, because the click had already checked
                // it.
                updateinfo();
            }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                                  
                savesetting("53.501","Y");
            }
        })
        .show();                  
    }
    
    /**
     * Shown when checkThread marks a rejected password. The options are to request a reset, leave
     * the rows as they are, or open the account editor to fix the stored password.
     */
    void badPWalert() {
        BadPw = new AlertDialog.Builder(this)
                       .setMessage(R.string.badpwset)
                       .setCancelable(true)
                       .setIcon(R.drawable.alert_dialog_icon)
                       .setNeutralButton(R.string.forgotpwbut, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               subpwrequest();
                           }}) 
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    updateinfo();
                                }
                       })
                       .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    editAccountConfig();
                                }
                       }).show();                 
    }
    
    /**
     * Kept in BadPw so onPause can close it.
     */
    void suspendedAlert() {
        BadPw = new AlertDialog.Builder(this)
        .setMessage(R.string.accountsuspended)
        .setCancelable(true)
        .setIcon(R.drawable.alert_dialog_icon)
        .setPositiveButton(R.string.ok, null)
        .show();
    }    
}

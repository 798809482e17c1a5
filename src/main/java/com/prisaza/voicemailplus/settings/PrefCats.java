/*
 * Builds and runs the app's top-level settings screen: a root PreferenceScreen assembled in code
 * once per activity instance, whose entries either open other settings activities or run actions
 * in this class. Besides navigation, it turns call forwarding on and off by placing ACTION_CALL
 * intents with dial strings. The static AppConfig.AfterResume code lets onResume continue
 * multi-step dialing when the user comes back from each call: 7 and 98 step through follow-up
 * codes, and 9 asks whether forwarding worked. Power-user entries show push, data and storage
 * figures and can move the message store between internal memory and the SD card on a background
 * thread, with results posted back to the UI thread. Shared state lives mostly in static
 * AppConfig, FileVMStore and MessageService fields, plus the NumberSel and ProgDialog fields used
 * across dialogs and threads.
 */
package com.prisaza.voicemailplus.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Cname;
import com.prisaza.voicemailplus.Cname.CNAME_ENTRY;
import com.prisaza.voicemailplus.DataStats;
import com.prisaza.voicemailplus.G;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactMamagement;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.AccountsActivity;
import com.prisaza.voicemailplus.ui.HoneyHelpers;
import com.prisaza.voicemailplus.ui.LogActivity;
import com.prisaza.voicemailplus.ui.PushLog;
import com.prisaza.voicemailplus.ui.RegisterActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity whose screen is the root built in code rather than inflated from XML. The dial and
 * dialog helpers are package-private instance methods called from listeners inside that root,
 * while DeleteData and oneaccount(Context) are static and need no activity instance.
 */
public class PrefCats extends PreferenceActivity
{

    /**
     * Index chosen in whichever single-choice dialog is open, either the forwarding number list or
     * the carrier list. Both dialogs reset it to 0 before showing, their item listener updates it,
     * and the OK handler reads it, skipping the action while it is -1, its value before any dialog
     * has run.
     */
    int NumberSel = -1;
    /**
     * Progress dialog shown by docopy while files move; the copy thread closes it through
     * dismissprog on the UI thread, which sets it back to null after a successful dismiss.
     */
    ProgressDialog ProgDialog;
    /**
     * Root screen filled by createPreferenceHierarchy and installed in onCreate; onDestroy
     * releases it.
     */
    PreferenceScreen root;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever another activity covers this one, including the dialer started for a
        // forwarding code and the child settings screens, not only when the user leaves settings
        // altogether.
        AppSettings.getprefsettings(true, getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy is built only here, so entries that depend on AppConfig flags such as
        // PowerUser or IsDevDevice, and on account counts, reflect their values at creation;
        // showing a change needs a new activity, as the power-user toggle does.
        createPreferenceHierarchy();
        setPreferenceScreen(root);
        getListView().setBackgroundColor(Color.BLACK);
    }

    /**
     * Builds every entry in display order: accounts, general settings for power users, display,
     * notification, blocking, dialer, activate, deactivate and carrier voicemail, then the Info
     * and Debug groups for power users, the advanced toggle, and a Development group on dev
     * devices. Entries that open another screen carry an Intent; the rest carry click listeners
     * that call the helpers below.
     */
    private void createPreferenceHierarchy() {
        PreferenceScreen intentPref;

        // Read only for the stored dloc index that seeds the debug-location summary further down.
        SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        root = getPreferenceManager().createPreferenceScreen(this);

        // Each entry is a fresh PreferenceScreen reassigned to intentPref; one carrying an Intent
        // starts that activity when tapped.
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        if (AppConfig.OsPostHoney) {
            HoneyHelpers.myseticon(intentPref, R.drawable.accounts);
        }
        intentPref.setTitle(R.string.manageactsPrefs);
        intentPref.setSummary(R.string.manageactsPrefsum);
        // Non-power users with zero or one account go straight to the single-account editor built
        // by oneaccount(Context) instead of the account list; with two or more accounts, or in
        // power-user mode, the list activity opens.
        if (!AppConfig.PowerUser && 1 >= FileVMStore.countAccounts(false)) {
            intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    oneaccount();
                    return true;
                }
            });
        } else {
            intentPref.setIntent(new Intent(getApplicationContext(), AccountsActivity.class));
        }
        root.addPreference(intentPref);

        // The screen is created and given an icon even when PowerUser is false, but it is added to
        // root only inside the branch, so ordinary users never see it.
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        if (AppConfig.OsPostHoney) {
            HoneyHelpers.myseticon(intentPref, R.drawable.settings);
        }
        if (AppConfig.PowerUser) {
            intentPref.setTitle(R.string.generalPrefs);
            intentPref.setSummary(R.string.generalPrefsSum);
            intentPref.setIntent(new Intent(getApplicationContext(), MyPrefs.class));
            root.addPreference(intentPref);
        }

        intentPref = getPreferenceManager().createPreferenceScreen(this);
        if (AppConfig.OsPostHoney) {
            HoneyHelpers.myseticon(intentPref, R.drawable.display);
        }
        intentPref.setTitle(R.string.displayPrefs);
        intentPref.setSummary(R.string.displayPrefsSum);
        intentPref.setIntent(new Intent(getApplicationContext(), DisplayPrefs.class));
        root.addPreference(intentPref);

        intentPref = getPreferenceManager().createPreferenceScreen(this);
        if (AppConfig.OsPostHoney) {
            HoneyHelpers.myseticon(intentPref, R.drawable.notification);
        }
        intentPref.setTitle(R.string.notificationPrefs);
        intentPref.setSummary(R.string.notificationPrefsSum);
        intentPref.setIntent(new Intent(getApplicationContext(), NotificationPrefs.class));
        root.addPreference(intentPref);

        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setTitle(R.string.phoneblock);
        intentPref.setSummary(R.string.blocksum);
        intentPref.setIntent(new Intent(getApplicationContext(), Blocking.class));
        root.addPreference(intentPref);
        
        // The dialer entry appears only when FileVMStore.countAccounts(true) returns more than
        // zero.
        if(0<FileVMStore.countAccounts(true))
        {
            intentPref = getPreferenceManager().createPreferenceScreen(this);
            if (AppConfig.OsPostHoney) {
                HoneyHelpers.myseticon(intentPref, R.drawable.statlogo);
            }
            intentPref.setTitle(R.string.dialerset);
            intentPref.setSummary("Manage PF Dialer settings");
            intentPref.setIntent(new Intent(getApplicationContext(), DialerPrefs.class));
            root.addPreference(intentPref);
        }

        // When no activation code is configured and CarrierID is not 2, default codes are derived
        // from the first voicemail number and written into AppConfig for the rest of the run; for
        // VMNUMBER "X,Y", activateCode becomes "**004*X%23". "%23" is the percent-encoded "#",
        // since a raw "#" in a tel: URI passed to Uri.parse would start a fragment.
        if (AppConfig.activateCode.length() == 0 && 2 != AppConfig.CarrierID) {
            String[] items = AppConfig.VMNUMBER.split(",");
            AppConfig.activateCode = "**004*" + items[0] + "%23";
            AppConfig.deactivateCode = "%23%23004%23";
        }

        intentPref = getPreferenceManager().createPreferenceScreen(this);
        // The activate entry itself only opens the Forwarding screen; the activateHelper path in
        // this class is reached from the carrier picker, and activateHelper2 from the retry
        // dialogs.
        intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getApplicationContext(), Forwarding.class));
                return true;
            }
        });
        if (AppConfig.OsPostHoney) {
            HoneyHelpers.myseticon(intentPref, R.drawable.activate);
        }
        intentPref.setTitle(R.string.activate);
        intentPref.setSummary(R.string.activatesum);
        root.addPreference(intentPref);

        intentPref = getPreferenceManager().createPreferenceScreen(this);
        // Deactivation runs here through doDeActivate, which may chain further codes through
        // onResume after each call returns.
        intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                doDeActivate();
                return true;
            }
        });
        if (AppConfig.OsPostHoney) {
            HoneyHelpers.myseticon(intentPref, R.drawable.deactivate);
        }
        intentPref.setTitle(R.string.deactivate);
        intentPref.setSummary(R.string.deactivatesum);
        root.addPreference(intentPref);


        // Shown only when a carrier voicemail number is known, which also keeps doCallVM from
        // reading a null number.
        if (null != AppConfig.CarrierVMNumber) {
            intentPref = getPreferenceManager().createPreferenceScreen(this);
            if (AppConfig.OsPostHoney) {
                HoneyHelpers.myseticon(intentPref, R.drawable.callvm);
            }
            intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    doCallVM();
                    return true;
                }
            });
            intentPref.setTitle(R.string.callvm);
            intentPref.setSummary(getString(R.string.callvmsum) + "("
                    + AppConfig.CarrierVMNumber + ")");
            root.addPreference(intentPref);
        }
        if (AppConfig.PowerUser) {
            PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
            inlinePrefCat.setTitle("Info");
            root.addPreference(inlinePrefCat);
            intentPref = getPreferenceManager().createPreferenceScreen(this);
            if (AppConfig.OsPostHoney) {
                HoneyHelpers.myseticon(intentPref, R.drawable.log);
            }
            intentPref.setTitle(R.string.activity);
            intentPref.setSummary(R.string.activitysum);
            intentPref.setIntent(new Intent(getApplicationContext(), LogActivity.class));
            root.addPreference(intentPref);
            
            // dumpdata returns a comma-separated string; the first field is shown as received data
            // and the second as transmitted, so it must hold at least two fields.
            String dcsv = DataStats.dumpdata(getApplicationContext());
            String d[] = dcsv.split(",");
            
            PreferenceScreen info = getPreferenceManager().createPreferenceScreen(this);
            if (AppConfig.OsPostHoney) {
                HoneyHelpers.myseticon(info, R.drawable.datausage);
            }
            String data = getString(R.string.datarx) + ": " + d[0] + "\n" +
                            getString(R.string.datatx) + ": " + d[1];
            info.setTitle(R.string.datausage);
            info.setSummary(data);
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            info
                    .setTitle(R.string.pushinfo);
            String sent = "";
            String rcv = "";
            String delay = "";
            // Difference of the two stored push times multiplied by 1000 for millsToMinSec; with
            // sent 100 and received 103, delta is 3000.
            int delta = (int)(MessageService.LastPushRcv-MessageService.LastPushSent)*1000;
            // A zero send time means no push was sent since the app started, so no delay line is
            // shown; nor is it shown when the last receive is older than the last send. The
            // receive line is decided on its own.
            if (0 == MessageService.LastPushSent)
            {
                sent = "Sent: None since last App start";
            }
            else
            {
                // Stored push times are multiplied by the long literal 1000L before formatting,
                // which keeps the product in long arithmetic.
                sent = "Sent: "+ UtilGenie.millstodatetime(MessageService.LastPushSent*1000L, false);
                if (MessageService.LastPushRcv >= MessageService.LastPushSent) {
                    delay = "Time to receive: " + UtilGenie.millsToMinSec(delta, false)
                                + " (delays caused by Google, carrier or device)";
                }
            }
            if (0 == MessageService.LastPushRcv)
            {
                rcv = "Recv: None since last App start";
            }
            else
            {
                rcv = "Recv: "+ UtilGenie.millstodatetime(MessageService.LastPushRcv*1000L, false);
            }
            // The summary always has three lines; the delay line is empty when no delay was
            // computed.
            info.setSummary(sent+'\n'+rcv + '\n' + delay);            
            info
                    .setIntent(new Intent(getApplicationContext(), PushLog.class));
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            if (AppConfig.OsPostHoney) {
                HoneyHelpers.myseticon(info, R.drawable.storage);
            }
            // The meminfo key lets updateinfo find this entry again after a move and refresh its
            // summary.
            info.setKey("meminfo");
            info.setTitle(R.string.spaceusage);
            // Shows the bytes used by the app-private data directory and by
            // FileVMStore.EXTERNAL_DIR, each formatted by Formatter.formatFileSize.
            String s = "Internal: "
                    + Formatter.formatFileSize(getApplicationContext(),
                            FileVMStore.fileusage(getDir("data",
                                    Context.MODE_PRIVATE).getAbsolutePath()))
                    + " /SD "
                    + Formatter.formatFileSize(getApplicationContext(),
                            FileVMStore.fileusage(FileVMStore.EXTERNAL_DIR));
            info.setSummary(s);
            root.addPreference(info);
            // The storage toggle is offered only when external storage is mounted while the screen
            // is built; the listener checks again because the card can be removed later.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                CheckBoxPreference togglePref = new CheckBoxPreference(this);
                if (AppConfig.OsPostHoney) {
                    HoneyHelpers.myseticon(togglePref, R.drawable.storageloc);
                }
                // The useinternal key makes the checkbox persist its state in default shared
                // preferences, apart from AppConfig.UseInternal, which the listener sets by hand.
                togglePref.setKey("useinternal");
                togglePref.setTitle("Use Internal memory");
                togglePref.setSummary("Use internal memory otherwise use SD card");
                // CheckBoxPreference flips its checked state before this click listener runs, so
                // isChecked already shows the requested location: unchecked asks to move to the SD
                // card, checked asks to move to internal memory. Each refusal flips the box back
                // and returns true.
                togglePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        boolean ret = false;

                        CheckBoxPreference cb = (CheckBoxPreference) preference;
                        double bytesAvailable = 0;
                        long need = 0;

                        // The card may have been unmounted since the screen was built.
                        if (!Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            localtoast("SD card not mounted!");
                            cb.setChecked(!cb.isChecked());
                            ret = true;
                        } else if (!cb.isChecked()) {
                            try {
                                // Space needed is the internal data size plus a 200 KiB margin of
                                // 204800 bytes, and the SD check below adds 4096 bytes more; for
                                // 1,000,000 bytes of data, need is 1,204,800 and the card must
                                // report at least 1,208,896 free bytes.
                                need = FileVMStore.fileusage(getDir("data", MODE_PRIVATE)
                                        .getAbsolutePath())
                                        + 200 * 1024;
                                // EXTERNAL_DIR is created first because StatFs needs a path that
                                // exists.
                                File f = new File(FileVMStore.EXTERNAL_DIR);
                                f.mkdirs();
                                StatFs stat = new StatFs(FileVMStore.EXTERNAL_DIR);
                                // Free space is block size times available blocks, computed in
                                // double so the product cannot overflow int.
                                bytesAvailable = (double) stat.getBlockSize()
                                        * (double) stat.getAvailableBlocks();
                            } catch (Exception ex) {
                                Log.trace("PREF", ex);
                            }
                            Log.e("PREF", "move: " + bytesAvailable + "/" + need);
                            if (bytesAvailable < need + 4096) {
                                localtoast("Not enough space to move!");
                                cb.setChecked(!cb.isChecked());
                                ret = true;
                            } else {
                                // docopy returns as soon as its copy thread starts, so these
                                // assignments run while the copy is still going.
                                docopy(false);
                                FileVMStore.DATAFILE_DIR = FileVMStore.EXTERNAL_DIR;
                                AppConfig.UseInternal = false;
                            }
                        } else {
                            // Moving back to internal memory needs the SD data size plus the same
                            // 200 KiB margin, checked against free space in the private data
                            // directory with no extra 4096 bytes.
                            need = FileVMStore.fileusage(FileVMStore.EXTERNAL_DIR) + 200 * 1024;
                            StatFs stat = new StatFs(getDir("data", MODE_PRIVATE)
                                    .getAbsolutePath());
                            bytesAvailable = (double) stat.getAvailableBlocks()
                                    * stat.getBlockSize();
                            Log.e("PREF", "move: " + bytesAvailable + "/" + need + "/"
                                    + stat.getAvailableBlocks() + "/" + stat.getBlockSize());
                            if (bytesAvailable < need) {
                                localtoast("Not enough space to move!");
                                cb.setChecked(!cb.isChecked());
                                ret = true;
                            } else {
                                docopy(true);
                                // The internal path is stored with a trailing slash appended to
                                // the directory path.
                                FileVMStore.DATAFILE_DIR = getDir("data", MODE_PRIVATE)
                                        .getAbsolutePath()
                                        + "/";
                                AppConfig.UseInternal = true;
                            }
                        }
                        return ret;
                    }
                });
                root.addPreference(togglePref);
            }
        }
        if (AppConfig.PowerUser) {
            PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
            inlinePrefCat.setTitle("Debug");
            root.addPreference(inlinePrefCat);

            CheckBoxPreference togglePref = new CheckBoxPreference(this);
            togglePref.setKey("debug");
            togglePref.setTitle(R.string.debug);
            togglePref.setSummary(R.string.debugsum);
            // Unchecking sends the log to the address stored under the .email option; checking
            // shows a warning, except on dev devices.
            togglePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    CheckBoxPreference cb = (CheckBoxPreference) preference;
                    if (!cb.isChecked()) {
                        Log.i("PREF", "Manual log submission");
                        Log.submitLog(FileVMStore.getStringOption(".email"), null);
                    } else {
                        if (!AppConfig.IsDevDevice) {
                            debugAlert();
                        }
                    }
                    return true;
                }
            });
            root.addPreference(togglePref);
        }

        {
            PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
            inlinePrefCat.setTitle(R.string.advsettings);
            root.addPreference(inlinePrefCat);

            CheckBoxPreference togglePref = new CheckBoxPreference(this);
            togglePref.setKey("pwrusr");
            togglePref.setTitle("I'm a Power User!");
            togglePref.setSummary("Enable ADVANCED settings and features");
            togglePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    CheckBoxPreference cb = (CheckBoxPreference) preference;
                    AppConfig.PowerUser = cb.isChecked();
                    // restart the screen so the hierarchy reflects the new mode
                    startActivity(new Intent(getApplicationContext(), PrefCats.class));
                    // Finishing after starting the new instance keeps the outdated screen off the
                    // back stack.
                    PrefCats.this.finish();
                    return true;
                }
            });
            // The icon shows the mode at build time and changes only because the toggle rebuilds
            // the screen.
            if (AppConfig.OsPostHoney) {
                if (AppConfig.PowerUser) {
                    HoneyHelpers.myseticon(togglePref, R.drawable.ic_action_star);
                } else {
                    HoneyHelpers.myseticon(togglePref, R.drawable.ic_empty_star);
                }
            }
            root.addPreference(togglePref);
        }
        if (AppConfig.IsDevDevice) {
            PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
            inlinePrefCat.setTitle("Development");
            root.addPreference(inlinePrefCat);

            intentPref = getPreferenceManager().createPreferenceScreen(this);
            intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    ContactMamagement.updateContacts(getApplicationContext());
                    return true;
                }
            });
            intentPref.setTitle("Contact upload");
            intentPref.setSummary("Contact upload");
            root.addPreference(intentPref);

            PreferenceScreen info = getPreferenceManager().createPreferenceScreen(this);
            // KillProcess ends the app's own process straight from the click.
            info.setOnPreferenceClickListener(new KillProcess());
            info.setTitle("Kill Process");
            info.setSummary("Forces a re-spawn");
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            info.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent rIntent = new Intent(getApplicationContext(), RegisterActivity.class);
                    // The test extra goes to RegisterActivity, and this screen finishes so the
                    // register flow replaces it.
                    rIntent.putExtra("test", true);
                    startActivity(rIntent);
                    PrefCats.this.finish();
                    return true;
                }
            });
            info.setTitle("Partial register test");
            info.setSummary("Partial register test");
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            info.setOnPreferenceClickListener(new ForcePhoneHome());
            info.setTitle("FORCE PHONEHOME");
            info.setSummary("Forces a PHONEHOME");
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            info.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Removes .pf files from the current data directory, internal or SD depending
                    // on FileVMStore.DATAFILE_DIR.
                    DeleteData();
                    return true;
                }
            });
            info.setTitle("Delete message data");
            info.setSummary("Delete message data files");
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            info.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // deliberately dereferences null to test crash handling
                    String x = null;
                    if (x.length() > 0) {
                    }
                    return true;
                }
            });
            info.setTitle("FORCE EXCEPTION TEST");
            info.setSummary("FORCE APP TO CRASH");
            root.addPreference(info);

            info = getPreferenceManager().createPreferenceScreen(this);
            info.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    manualcnam();
                    return true;
                }
            });
            info.setTitle("Manual Cnam");
            info.setSummary("Man Cnam lookup");
            root.addPreference(info);

            // Stores the chosen value from entryvalues_d_preference under dloc; debugloc turns
            // that value, read as an index, into the label at the same position in
            // entries_d_preference, so both arrays must line up.
            ListPreference listPref = new ListPreference(this);
            listPref.setEntries(R.array.entries_d_preference);
            listPref.setEntryValues(R.array.entryvalues_d_preference);
            listPref.setDialogTitle(R.string.developsum);
            listPref.setKey("dloc");
            listPref.setTitle(R.string.develop);
            listPref.setSummary(debugloc(mPrefs.getString("dloc", "0")));
            listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the new value be saved; the summary is updated with the
                    // same lookup used at build time.
                    preference.setSummary(debugloc(newValue.toString()));
                    return true;
                }
            });
            root.addPreference(listPref);

            // Plain checkbox with no listener; its only effect here is the stored proto value.
            CheckBoxPreference togglePref1 = new CheckBoxPreference(this);
            togglePref1.setKey("proto");
            togglePref1.setTitle(R.string.proto);
            togglePref1.setSummary(R.string.protosum);
            root.addPreference(togglePref1);
        }
    }

    /**
     * Deactivates forwarding by dialing a code. It refuses without a phone or when
     * MessageService.ServiceState is not 0, and sends the user through the carrier picker when
     * CarrierID is 2. A comma-separated deactivateCode, and the SM-/"AT" case, dial the first code
     * now and set AfterResume to 98 so onResume dials the next ones.
     */
    void doDeActivate() {
        if (!AppConfig.HasPhone) {
            new AlertDialog.Builder(this).setTitle(R.string.callfwd).setMessage(R.string.nophone)
                    .show();
        } else if (MessageService.ServiceState != 0) {
            new AlertDialog.Builder(this).setTitle(R.string.callfwd).setMessage(R.string.sigerr)
                    .show();
        } else {

            if (2 == AppConfig.CarrierID) {
                pickcarrier(false);
            } else {

                localtoast(R.string.deactiviating);
                // On phone models containing "SM-" with a carrier name starting with "AT",
                // deactivation dials "%23%2361%23" first; onResume then steps to the 62 and 67
                // variants because AfterResume is 98.
                if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
                    AppConfig.AfterResume = 98;
                    activate("%23%2361%23");
                } else {
                    // PhoneType 1 uses the fixed code, overwriting any configured deactivateCode
                    // in AppConfig for the rest of the run.
                    if (1 == AppConfig.PhoneType) {
                        AppConfig.deactivateCode = "%23%23004%23";
                    }
                    if (AppConfig.deactivateCode.contains(",")) {
                        AppConfig.AfterResume = 98; // after resume, checkforwards, if never
                                                    // happened, do secondary
                        String[] d = AppConfig.deactivateCode.split(",");
                        activate(d[0]);
                    } else {
                        Log.i("PREF", "Deactivate for " + AppConfig.deactivateCode);
                        // The single-code path dials directly and, unlike activate, does not store
                        // the code in .lastact.
                        try {
                            MessageService.IGNORENUMBER = AppConfig.deactivateCode;
                            startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(
                                    Uri.parse("tel:" + AppConfig.deactivateCode)));
                        } catch (Exception ex) {
                            localtoast(R.string.failed);
                            Log.trace("PREF", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Places an activation call with a complete dial string, or with a bare number on SM-/"AT"
     * devices, where specialActivate builds the string after a confirmation. NeedForward is
     * cleared and the settings saved before any dialing, because the call takes the user out of
     * this activity.
     */
    void doActivate(String dial) {
        AppConfig.NeedForward = false; // no need to notify
        // save here!
        AppSettings.saveprefs(this);

        if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
            specialActivate(dial);
        } else {
            localtoast(R.string.activating);
            // AfterResume 9 makes onResume ask whether forwarding worked when the user returns
            // from the call.
            AppConfig.AfterResume = 9;
            activate(dial);
        }
    }

    /**
     * Records the dial string as .lastact before dialing; selectNumber uses it to preselect a
     * number and onResume uses it to derive the next code. MessageService.IGNORENUMBER is set to
     * the same string before the ACTION_CALL intent starts, and a failure to start the call is
     * shown as a toast and logged.
     */
    void activate(String dial) {
        FileVMStore.setStringOption(".lastact", dial);
        try {
            MessageService.IGNORENUMBER = dial;
            startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(
                    Uri.parse("tel:" + dial)));
        } catch (Exception ex) {
            localtoast(R.string.failed);
            Log.trace("PREF", ex);
        }
    }

    /**
     * Checks that a phone exists and that MessageService.ServiceState is 0 before activating; a
     * nonzero state offers the noSignal dialog instead of refusing outright.
     */
    void activateHelper() {
        if (!AppConfig.HasPhone) {
            new AlertDialog.Builder(this).setTitle(R.string.callfwd).setMessage(R.string.nophone)
                    .show();
        } else if (MessageService.ServiceState != 0) {
            noSignal();
        } else {
            activateHelper2();
        }
    }

    /**
     * Activation without the phone and signal checks, so the retry and try-anyway buttons call it
     * directly. CarrierID 2 asks for a carrier first.
     */
    void activateHelper2() {
        if (2 == AppConfig.CarrierID) {
            pickcarrier(true);
        } else {
            // A single VMNUMBER uses activateCode directly, or the bare number on SM-/"AT", since
            // specialActivate wraps it itself. A comma-separated list asks the user which number
            // to use.
            if (-1 == AppConfig.VMNUMBER.indexOf(',')) {
                if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
                    doActivate(AppConfig.VMNUMBER);
                } else {
                    doActivate(AppConfig.activateCode);
                }
            } else {
                selectNumber();
            }
        }
    }

    /**
     * Offers each comma-separated VMNUMBER entry and preselects the first one contained in the
     * last dialed string; with VMNUMBER "X,Y" and .lastact "**004*Y%23", NumberSel starts at 1.
     * With no match or no stored value it starts at 0.
     */
    void selectNumber() {
        // show a select dialog box
        String[] items = AppConfig.VMNUMBER.split(",");
        String last = FileVMStore.getStringOption(".lastact");
        NumberSel = 0;
        if (null != last) {
            for (int i = 0; i < items.length; i++) {
                if (last.contains(items[i])) {
                    NumberSel = i;
                    break;
                }
            }
        }
        // items is captured by the OK listener, which turns the chosen entry into a dial string.
        // PhoneType 1 wraps it as "**004*" + entry + "%23", except on SM-/"AT" devices, where the
        // raw entry goes to doActivate and then specialActivate; other phone types prefix
        // AppConfig.ActivateDigits.
        new AlertDialog.Builder(this).setTitle(R.string.select_number)
                .setSingleChoiceItems(items, NumberSel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NumberSel = whichButton;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (-1 != NumberSel) {
                            String number;
                            if (1 == AppConfig.PhoneType) {
                                if (G.PHONE_MODEL.contains("SM-") && AppConfig.Carrier.startsWith("AT")) {
                                    number = items[NumberSel];
                                } else {
                                    number = "**004*" + items[NumberSel] + "%23";
                                }
                            } else {
                                number = AppConfig.ActivateDigits + items[NumberSel];
                            }
                            doActivate(number);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.help,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                activatehelp();
                            }
                        }).show();
    }

    /**
     * Help text whose OK button reopens the number list, so reading help returns the user to the
     * choice; preselection again comes from .lastact.
     */
    void activatehelp() {
        new AlertDialog.Builder(this).setMessage(R.string.activatehelp).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selectNumber();
                    }
                }).show();
    }

    /**
     * Explains the deactivate-then-dial route, naming AppConfig.CarrierVMNumber in the message.
     */
    private void cantcallvm() {
        new AlertDialog.Builder(this)
                .setMessage(
                        "Your carrier does not have a dedicated Voicemail Access number.  To get your carrier messages please De-activate VM+ then call your Voicemail as you normally would, or dial "
                                + AppConfig.CarrierVMNumber
                                + " . When done, Re-Activate in the App under settings.")
                .setCancelable(true).setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * A carrier number of "*86", or one equal to the user's own PhoneNumber, takes the explanation
     * path; any other number is dialed. CarrierVMNumber must be non-null, which the settings entry
     * ensures before adding this action.
     */
    void doCallVM() {
        if ("*86".equals(AppConfig.CarrierVMNumber)
                || AppConfig.CarrierVMNumber.equals(AppConfig.PhoneNumber)) {
            cantcallvm();
        } else {
            localtoast("Calling CARRIER Voicemail..");
            try {
                startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(
                        Uri.parse("tel:" + AppConfig.CarrierVMNumber)));
            } catch (Exception ex) {
                localtoast(R.string.failed);
                Log.trace("PREF", ex);
            }
        }
    }

    /**
     * Maps a stored index string to its label: "2" returns the third entry, and an index past the
     * end returns an empty string. val must parse as an int; the default read at build time is
     * "0".
     */
    CharSequence debugloc(String val) {
        String[] d = getResources().getStringArray(R.array.entries_d_preference);
        int i = Integer.parseInt(val);
        if (i < d.length) {
            return d[i];
        } else {
            return "";
        }
    }

    /**
     * Lets the user name a carrier. The chosen index, 0 for the first and 6 for Other, goes to
     * selectedCarrier together with whether the flow was activating or deactivating.
     */
    private void pickcarrier(boolean activate) {
        // show a select dialog box
        String[] items = "Verizon,Sprint,MetroPCS,Cricket,US Cellular,nTelos,Other".split(",");
        NumberSel = 0;
        new AlertDialog.Builder(this).setTitle(R.string.selectcarrier)
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NumberSel = whichButton;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (-1 != NumberSel) {
                            selectedCarrier(NumberSel, activate);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * UtilGenie.setCarrierInfo applies the choice. If CarrierID is then no longer 2, the original
     * action restarts from activateHelper or doDeActivate, which open the picker only when
     * CarrierID is 2. Otherwise a message is shown, with VMNUMBER appended when activating.
     */
    void selectedCarrier(int number, boolean activate) {
        UtilGenie.setCarrierInfo(number);
        if (2 != AppConfig.CarrierID) {
            if (activate) {
                activateHelper();
            } else {
                doDeActivate();
            }
        } else {
            String message = getString(R.string.carrierother) + AppConfig.VMNUMBER;
            if (!activate) {
                message = getString(R.string.carrierotherdeact);
            }
            new AlertDialog.Builder(this).setMessage(message).setCancelable(true)
                    .setIcon(R.drawable.alert_dialog_icon).setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    void debugAlert() {
        new AlertDialog.Builder(this)
                .setMessage(
                        "Note that there is *NO* user viewable data with this option enabled and it will not add to the performance of the application and is recommended that you *NOT* turn it on unless instructed to do so by support.")
                .setCancelable(true).setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Shows a non-cancelable progress dialog, then copies files on CopyThread through
     * FileVMStore.fcopy in the direction given by toint, which the callers pass as true when
     * moving to internal memory. When the copy returns, updateinfo refreshes the meminfo summary
     * and dismissprog closes the dialog, both posted to the UI thread because this thread must not
     * touch views.
     */
    void docopy(final boolean toint) {

        ProgDialog = new ProgressDialog(this);
        ProgDialog.setMessage(getBaseContext().getString(R.string.getsettings));
        ProgDialog.setMessage("Moving files");
        ProgDialog.setIndeterminate(true);
        ProgDialog.setCancelable(false);
        ProgDialog.show();

        Thread CopyThd;
        CopyThd = new Thread(null, new Runnable() {
            public void run() {
                FileVMStore.fcopy(getBaseContext(), toint, true);
                updateinfo();
                dismissprog();
            }
        }, "CopyThread");
        CopyThd.start();
    }

    /**
     * Recomputes the same internal and SD sizes shown at build time; if no meminfo entry is found,
     * nothing is updated.
     */
    void updateinfo() {
        runOnUiThread(new Runnable() {
            public void run() {
                Preference info;
                info = getPreferenceManager().findPreference("meminfo");
                if (null != info) {
                    String s = "Internal: "
                            + Formatter.formatFileSize(getBaseContext(), FileVMStore
                                    .fileusage(getDir("data", Context.MODE_PRIVATE)
                                            .getAbsolutePath())) + " /SD "
                            + Formatter.formatFileSize(getBaseContext(), FileVMStore
                                    .fileusage(FileVMStore.EXTERNAL_DIR));
                    info.setSummary(s);
                }
            }
        });
    }

    /**
     * Resolves the string resource on the calling thread, then shows it through the CharSequence
     * form.
     */
    void localtoast(final int msg) {
        localtoast(getString(msg));
    }

    /**
     * Posts to the UI thread, so background threads such as the caller-name lookup can call it.
     */
    void localtoast(final CharSequence msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks for a dialog on the calling thread, then dismisses it on the UI thread. Any exception
     * from dismiss is ignored, in which case ProgDialog stays set.
     */
    void dismissprog() {
        if (null != ProgDialog) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ProgDialog.dismiss();
                        ProgDialog = null;
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Deletes regular files ending in .pf directly inside DATAFILE_DIR, leaving subfolders and
     * other names alone. A missing or unreadable directory makes list() return null, and then
     * nothing happens. Delete failures are ignored.
     */
    static void DeleteData() {
        File storeDir = new File(FileVMStore.DATAFILE_DIR);
        String[] filenames = storeDir.list();
        if (null != filenames) {
            int maxfiles = filenames.length;
            if (maxfiles != 0) {
                for (int f = 0; f < maxfiles; f++) {
                    if (filenames[f].endsWith(".pf")) {
                        File vmFile = new File(FileVMStore.DATAFILE_DIR, filenames[f]);
                        if (vmFile.isFile()) {
                            try {
                                vmFile.delete();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the single-account editor with the extras built by the static overload.
     */
    void oneaccount() {
        startActivity(oneaccount(getApplicationContext()));
    }

    /**
     * Detaches the screen and drops root so the preference tree is not held after destruction.
     */
    protected void onDestroy() {
        super.onDestroy();
        setPreferenceScreen(null);
        root = null;
    }

    /**
     * The first account supplies the editor's fields, and each remaining account number is added
     * to nums followed by a comma. Accounts with numbers A, B and C give nums "B,C," and accounts
     * 3. With no accounts, the editor opens in new mode with id -1, an empty password, the name
     * "My Phone" and the device PhoneNumber as both number and phone.
     */
    public static Intent oneaccount(Context context) {
        Intent accountIntent;
        ArrayList<AccountEntry> AccountList = FileVMStore.getAccountEntries(false);
        accountIntent = new Intent(context, AccountPrefs.class);
        String nums = "";
        for (int i = 1; i < AccountList.size(); i++) {
            nums = nums + AccountList.get(i).accountnumber + ",";
        }
        accountIntent.putExtra("accounts", AccountList.size());
        accountIntent.putExtra("nums", nums);
        if (AccountList.size() > 0) {
            accountIntent.putExtra("name", AccountList.get(0).accountname);
            accountIntent.putExtra("phone", AccountList.get(0).accountnumber);
            accountIntent.putExtra("pw", AccountList.get(0).password);
            accountIntent.putExtra("type", AccountList.get(0).cosname);
            accountIntent.putExtra("id", AccountList.get(0).id);
            accountIntent.putExtra("cos", AccountList.get(0).cos);
        } else {
            accountIntent.putExtra("new", true);
            accountIntent.putExtra("pw", "");
            accountIntent.putExtra("id", -1);
            accountIntent.putExtra("number", AppConfig.PhoneNumber);
            accountIntent.putExtra("name", "My Phone");
            accountIntent.putExtra("phone", AppConfig.PhoneNumber);
        }
        return accountIntent;
    }

    /**
     * Warns about the signal. The negative button, labeled try anyway, skips the checks by calling
     * activateHelper2; the positive button only cancels.
     */
    private void noSignal() {
        new AlertDialog.Builder(this).setMessage(R.string.sigerr).setTitle(R.string.callfwd)
                .setNegativeButton(R.string.tryanyway,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                activateHelper2();
                            }
                        }).setPositiveButton(R.string.cancel, null)
                .show();
    }

    /**
     * Continues multi-step dialing after the user returns from a call. The code in
     * AppConfig.AfterResume is read and cleared first so it acts only once; a branch that needs
     * another step sets it again before dialing.
     */
    public void onResume() {
        super.onResume();
        int resumeaction = AppConfig.AfterResume;
        AppConfig.AfterResume = 0;
        String last;
        // 7 is the specialActivate chain. For .lastact "**61*X%23", the next dial is "**62*X%23"
        // with 7 kept; after that comes "**67*X%23" with 9 set, so the following resume asks
        // whether forwarding worked. The suffix comes from substring(4), everything after the
        // four-character prefix.
        if (7 == resumeaction) {
            last = FileVMStore.getStringOption(".lastact");
            if (null != last && 0 < last.length()) {
                String fwd = "";
                if (last.startsWith("**61")) {
                    fwd = "**62";
                    AppConfig.AfterResume = 7;
                }
                if (last.startsWith("**62")) {
                    fwd = "**67";
                    AppConfig.AfterResume = 9;
                }
                if (0 != fwd.length()) {
                    String dial = fwd + last.substring(4);
                    activate(dial);
                }
            }
        } else if (9 == resumeaction) {
            // 9 asks the user whether the activation call worked.
            forwardResultQuestion();
        } else if (98 == resumeaction) {
            // 98 is the deactivation chain. A deactivateCode containing *73 with a second
            // comma-separated part dials that part and stops. Otherwise .lastact picks the next
            // code: one containing 61 dials "%23%2362%23" and keeps 98, one containing 62 dials
            // "%23%2367%23" with the code left at 0, and the chain ends there.
            if (AppConfig.deactivateCode.contains("*73")) {
                String[] d = AppConfig.deactivateCode.split(",");
                if (1 < d.length) {
                    activate(d[1]);
                    return;
                }
            }
            last = FileVMStore.getStringOption(".lastact");
            if (null != last && 0 < last.length()) {
                String fwd = "";
                if (last.contains("61")) {
                    fwd = "%23%2362%23";
                    AppConfig.AfterResume = 98;
                }
                if (last.contains("62")) {
                    fwd = "%23%2367%23";
                }
                if (0 != fwd.length()) {
                    activate(fwd);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled and offers only the activate button. Its click wraps the bare
     * number as "**61*" + number + "%23" and sets AfterResume to 7 so onResume continues with the
     * 62 and 67 steps. Exceptions while showing the dialog are ignored.
     */
    void specialActivate(final String number) {
        try {
            new AlertDialog.Builder(this).setMessage(R.string.specialactivate)
                    .setCancelable(false).setTitle(R.string.callfwd)
                    .setPositiveButton(R.string.activatetxt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface nameAttendentDialog,
                                        int whichButton) {
                                    String dial = "**61*" + number + "%23";
                                    AppConfig.AfterResume = 7;
                                    activate(dial);
                                }
                            }).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Shown on resume after an activation call. Try again re-runs activateHelper2, the yes button
     * opens forwardErrorHelp, and no just closes the dialog; it cannot be cancelled, so one of the
     * three must be chosen.
     */
    private void forwardResultQuestion() {
        new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.askfwderr)
                .setTitle(R.string.callfwd)
                .setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activateHelper2();
                    }
                }).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        forwardErrorHelp();
                    }
                }).setPositiveButton(R.string.no, null).show();
    }

    /**
     * Its try-again button sets AfterResume to 9 before re-running activation, so the result
     * question comes back after the next call.
     */
    void forwardErrorHelp() {
        new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.fwderrormsg)
                .setTitle(R.string.callfwd)
                .setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppConfig.AfterResume = 9;
                        activateHelper2();
                    }
                }).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Prompt for a number on dev devices. OK passes the trimmed text to cnamlu; there is no cancel
     * button, so dismissing the dialog another way does nothing.
     */
    void manualcnam() {
        View pwEntryView = LayoutInflater.from(this).inflate(R.layout.phone_input, null);
        final EditText p1 = (EditText) pwEntryView.findViewById(R.id.number);
        AlertDialog.Builder ad = new AlertDialog.Builder(this).setView(pwEntryView)
                .setTitle("manual cnam")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String p = p1.getText().toString().trim();
                        cnamlu(p);
                    }
                });
        ad.show();
    }

    /**
     * Runs the lookup on the thread named CNT, off the UI thread, and reports results only as
     * toasts through localtoast. Looper.prepare gives this thread a message queue for any code on
     * it that needs one.
     */
    void cnamlu(final String number) {
        Thread cnThd;
        cnThd = new Thread(null, new Runnable() {
            public void run() {
                Looper.prepare();
                try {
                    String res;
                    SharedPreferences mPrefs = PreferenceManager
                            .getDefaultSharedPreferences(PrefCats.this);
                    // The dialact preference names the account used for the lookup and is passed
                    // to getaccount as both of its first two arguments; it defaults to an empty
                    // string when unset.
                    String dnis = mPrefs.getString("dialact", "");
                    AccountEntry ae = FileVMStore.getaccount(dnis, dnis, true, AppConfig.AccountList);
                    // The last argument is false on the first try and true only on the single
                    // retry below.
                    res = Cname.getCname(number, ae.accountnumber, 2, false);
                    Log.d("PREF", "cnam lookup:" + res);
                    if (null != res && 0 < res.length()) {
                        CNAME_ENTRY c = Cname.parseReturn(res);
                        // retry once with a fresh session
                        if (!c.success && c.badsess) {
                            res = Cname.getCname(number, ae.accountnumber, 2, true);
                            Log.d("PREF", "cnam lookup:2" + res);
                            if (null != res && 0 < res.length()) {
                                c = Cname.parseReturn(res);
                            }
                        }
                        if (c.success) {
                            // vpkg values 4, 5 and 6 are reported in both the log and a toast,
                            // before the normal result.
                            if ((4 == c.vpkg) || (5 == c.vpkg) || (6 == c.vpkg)) {
                                Log.e("PREF", "Vip handling: " + c.vpkg + " / " + c.vpkgdesc);
                                localtoast("Vip handling: " + c.vpkg + " / " + c.vpkgdesc);
                            }

                            if (!c.valid) {
                                localtoast("Invalid number!");
                            } else {
                                // Prefers c.text over c.location for the first field. When the
                                // shown text equals the location, loc is set to null rather than
                                // repeating it; otherwise the zip is appended when present. For
                                // empty text, location "L" and zip "Z", txt is "L" and loc is
                                // null.
                                String txt = c.location;
                                if (null != c.text && 0 < c.text.length()) {
                                    txt = c.text;
                                }
                                if (null != txt && 0 < txt.length()) {
                                    String loc = c.location;
                                    if (txt.equals(loc)) {
                                        loc = null;
                                    } else if (null != c.zip) {
                                        loc += " " + c.zip;
                                    }
                                    localtoast(txt + " / " + c.age + " / " + loc);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception on this thread, such as from getaccount or the lookup, is
                    // logged and the thread ends without a toast.
                    Log.trace("PREF", ex);
                }
            }
        }, "CNT");
        cnThd.start();
    }

    /**
     * Static listener that holds no activity reference and asks MessageService to force a
     * phone-home.
     */
    static class ForcePhoneHome implements OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference preference) {
            MessageService.forcePhoneHome();
            return true;
        }
    }

    /**
     * Ends the app's own process by its pid, using android.os.Process rather than
     * java.lang.Process.
     */
    static class KillProcess implements OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference preference) {
            Process.killProcess(Process.myPid());
            return true;
        }
    }

}

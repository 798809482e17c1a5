/*
 * Builds a call-blocking settings screen with two kinds of switches: device-side toggles that
 * write straight into AppConfig flags, and service-side toggles for one chosen account that are
 * read from and saved to a server through GetServerSettings. onCreate builds the hierarchy from
 * the stored account entries. onResume and any account change call checkaccountinfo, which shows a
 * progress dialog and starts a worker thread that fetches settings 53.5 and 53.501 into the
 * volatile fields. updateinfo then copies those fields onto the checkboxes on the UI thread.
 * Turning a service toggle off saves "N" at once, while turning it on first asks for confirmation;
 * a successful save triggers a fresh fetch.
 */
package com.prisaza.voicemailplus.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.GetServerSettings;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.BlockedActivity;
import com.prisaza.voicemailplus.ui.HoneyHelpers;

import java.util.AbstractList;

public class Blocking extends PreferenceActivity {
   /**
    * Built in createPreferenceHierarchy and must exist before onCreate passes it to
    * setPreferenceScreen.
    */
   PreferenceScreen root;
   /**
    * Account number picked in the "bsetact" list; it stays empty when there are no accounts.
    */
   String ACCOUNT = "";
   /**
    * Server values for 53.5 (invalid numbers) and 53.501 (private calls). checkThread writes them
    * on a worker thread and updateinfo reads them on the UI thread; "Y" shows as checked and any
    * other value as unchecked.
    */
   volatile String IgnoreInvalid="N", IgnoreBlocked="N";
   /**
    * Credentials sent with every GetServerSettings call, copied from the AccountEntry whose
    * accountnumber matches ACCOUNT; with several accounts and no match they keep their earlier
    * values.
    */
   volatile String AccountPhone="", AccountPassword="";
   /**
    * Created on the UI thread by checkaccountinfo and dismissed through progdismiss when
    * updateinfo runs.
    */
   ProgressDialog ProgDialog;

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   protected void onStop() {
      super.onStop();// Always call the superclass method first
      // Calls AppSettings.getprefsettings with true once the screen stops, after the checkboxes
      // here may have changed keys in the default shared preferences.
      AppSettings.getprefsettings(true, getApplicationContext());
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      createPreferenceHierarchy();
      setPreferenceScreen(root);
      // Paints the list background black.
      getListView().setBackgroundColor(Color.BLACK);
  }

   private void createPreferenceHierarchy() {
      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
      // Root
      root = getPreferenceManager().createPreferenceScreen(this);

      // A child-less screen works as a clickable row; here it opens the help dialog.
      PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
      intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

         public boolean onPreferenceClick(Preference preference) {
            // Show help screen
            new AlertDialog.Builder(preference.getContext())
                  .setMessage(R.string.blocksethelp)
                  .setCancelable(true)
                  .setIcon(R.drawable.ic_help)
                  .setPositiveButton(R.string.ok, null)
                  .show();
            // Returning true marks the click as handled.
            return true;
         }
      });
      intentPref.setTitle(this.getString(R.string.help));
      if (AppConfig.OsPostHoney)HoneyHelpers.myseticon(intentPref, R.drawable.ic_help);
      root.addPreference(intentPref);

      AbstractList<AccountEntry>AccountList = FileVMStore.getAccountEntries(false);

      int acts = AccountList.size();
      // finish() only schedules closing, so the rest of the screen is still built; with acts at 0
      // the account list block below is skipped.
      if (acts == 0) {
         localtoast("Must have an account setup");
         finish();
      }

      //Device settings
      PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
      inlinePrefCat.setTitle("Device Call Blocking");
      root.addPreference(inlinePrefCat);

      // Row that opens BlockedActivity for the device's own block list.
      intentPref = getPreferenceManager().createPreferenceScreen(this);
      intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

         public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(getApplicationContext(), BlockedActivity.class));
            return true;
         }
      });
      intentPref.setTitle(this.getString(R.string.phoneblock));
      intentPref.setSummary(R.string.phoneblocksum);
      root.addPreference(intentPref);

      // The checkbox persists under key IGNOREUNKNOWN in the default shared preferences. Its click
      // listener runs after the toggle, so isChecked is already the new state, which is mirrored
      // into AppConfig; the warning shows only when switching on.
      CheckBoxPreference togglePref = new CheckBoxPreference(this);
      togglePref.setKey("IGNOREUNKNOWN");
      togglePref.setTitle("IGNORE BLOCKED calls");
      togglePref.setSummary("IGNORE ALL calls that have the callerid blocked (same as decline/send to voicemail)");
      togglePref.setOnPreferenceClickListener( new OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference cb=(CheckBoxPreference) preference;
            AppConfig.IGNOREUNKNOWN=cb.isChecked();
            if (cb.isChecked())exAlert();
            return true;
         }
      });
      root.addPreference(togglePref);


      // Same pattern as IGNOREUNKNOWN, mirrored into AppConfig.IGNORENOCON.
      togglePref = new CheckBoxPreference(this);
      togglePref.setKey("IGNORENOCON");
      togglePref.setTitle("IGNORE non-Contacts");
      togglePref.setSummary("IGNORE ALL calls that are NOT in your contacts (same as decline/send to voicemail)");
      togglePref.setOnPreferenceClickListener( new OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference cb=(CheckBoxPreference) preference;
            AppConfig.IGNORENOCON = cb.isChecked();
            if (cb.isChecked())exAlert();
            return true;
         }
      });
      root.addPreference(togglePref);

      //Service side block settings
      inlinePrefCat = new PreferenceCategory(this);
      inlinePrefCat.setTitle(R.string.serviceblocking);
      root.addPreference(inlinePrefCat);

      if (1<=acts) {
         // Uses the saved "bsetact" choice and falls back to the first account. Example: with
         // accounts A and B and "B" saved, the loop sets AccountPhone to B and takes B's password.
         ACCOUNT = mPrefs.getString("bsetact", AccountList.get(0).accountnumber);
         CharSequence[] alist = new String[AccountList.size()];
         if (AccountList.size() > 0) {
            for (int i = 0; i < AccountList.size(); i++) {
               alist[i] = AccountList.get(i).accountnumber;
               if (ACCOUNT.equals(alist[i])) {
                  AccountPhone = ACCOUNT;
                  AccountPassword = AccountList.get(i).password;
               }
            }

            ListPreference clistPref = new ListPreference(this);
            clistPref.setEntries(alist);
            clistPref.setEntryValues(alist);
            clistPref.setDialogTitle("Account");
            // With key "bsetact" the chosen value is persisted and read back at the next creation.
            clistPref.setKey("bsetact");

            clistPref.setTitle("Settings for account");

            // SetAccount reloads credentials and refetches the server toggles for the new account.
            clistPref.setOnPreferenceChangeListener(new SetAccount());
            if (acts == 0)clistPref.setEnabled(false);
            root.addPreference(clistPref);
            clistPref.setSummary(ACCOUNT);
         }
      }
      if (1 == acts) {
         // With a single account, that account always wins, even if the saved "bsetact" names a
         // different number.
         ACCOUNT = AccountList.get(0).accountnumber;
         AccountPhone = ACCOUNT;
         AccountPassword = AccountList.get(0).password;
      }

      // Opens VipSettingsActivity through addnewvip with empty fields and add false.
      intentPref = getPreferenceManager().createPreferenceScreen(this);
      intentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

         public boolean onPreferenceClick(Preference preference) {
            addnewvip("","","","",false);
            return true;
         }
      });
      // The title and summary depend on FileVMStore.countAccounts(true): VIP-list wording when it
      // is above zero, block-list wording otherwise.
      if (FileVMStore.countAccounts(true) > 0) {
         intentPref.setTitle(this.getString(R.string.manageviplist));
         intentPref.setSummary(R.string.vipsum);
      } else {
         intentPref.setTitle(this.getString(R.string.manageblocklist));
         intentPref.setSummary(R.string.blocksum);
      }
      root.addPreference(intentPref);

      togglePref = new CheckBoxPreference(this);
      // Maps to server setting 53.5. Unchecking saves "N" at once. Checking opens invalidAlert,
      // which saves "Y" only on OK; otherwise updateinfo resets the box to the last server value.
      togglePref.setKey("blockinvalid");
      togglePref.setTitle("Block invalid Numbers");
      togglePref.setSummary("Block calls that are from invalid numbers (includes blocked callerid calls)");
      togglePref.setOnPreferenceClickListener( new OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference cb=(CheckBoxPreference) preference;
            if (!cb.isChecked())savesetting("53.5","N");
            else invalidAlert();
            return true;
         }
      });
      root.addPreference(togglePref);
      togglePref = new CheckBoxPreference(this);
      // Maps to server setting 53.501, with the same flow through blockAlert.
      togglePref.setKey("blockunknown");
      togglePref.setTitle("Block private calls");
      togglePref.setSummary("Block ALL calls that have the callerid blocked");
      togglePref.setOnPreferenceClickListener( new OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference cb=(CheckBoxPreference) preference;
            if (!cb.isChecked())savesetting("53.501","N");
            else blockAlert();
            return true;
         }
      });
      root.addPreference(togglePref);
   }

   /**
    * Posts to the UI thread, so the worker threads in checkThread and savesetting can call it.
    */
   void localtoast(final CharSequence msg) {
      runOnUiThread(new Runnable() {
         public void run() {
            Toast.makeText(getBaseContext(),
                    msg,
                    Toast.LENGTH_LONG).show();
         }
      });
   }

   /**
    * Informational warning shown after a device-side ignore toggle is switched on; its OK button
    * has no action.
    */
   void exAlert() {
      new AlertDialog.Builder(this)
              .setMessage(R.string.blockingwarning)
              .setCancelable(true)
              .setIcon(R.drawable.alert_dialog_icon)
              .setPositiveButton(R.string.ok, null)
              .show();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();// Always call the superclass
   }

   /**
    * Returning true lets the ListPreference persist the new value. Credentials come from the entry
    * whose accountnumber equals newValue; if none matches, AccountPhone and AccountPassword keep
    * their old values while ACCOUNT changes.
    */
   class SetAccount implements Preference.OnPreferenceChangeListener {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
         //get new Id from newValue
         ACCOUNT = newValue.toString();
         preference.setSummary(ACCOUNT);
         AbstractList<AccountEntry> AccountList = FileVMStore.getAccountEntries(false);
         if (AccountList.size()>0) {
            for (int i=0; i<AccountList.size();i++ ) {
               if (newValue.equals(AccountList.get(i).accountnumber)) {
                  AccountPhone = ACCOUNT;
                  AccountPassword = AccountList.get(i).password;
               }
            }

         }
         checkaccountinfo();
         return true;
      }
   }


   /**
    * Sets AppConfig.BYPASSPWOK before launching the editor and passes number, name, DNIS and ocn
    * as extras; "add" is added only when add is true.
    */
   void addnewvip(String number, String name, String dnis, String ocn, Boolean add) {
      AppConfig.BYPASSPWOK=true;
      Intent addEditIntent =  new Intent(getApplicationContext(), com.prisaza.voicemailplus.ui.VipSettingsActivity.class);
      addEditIntent.setAction(Intent.ACTION_MAIN);
      addEditIntent.putExtra("DNIS", dnis);
      addEditIntent.putExtra("ocn", ocn);
      if (add) addEditIntent.putExtra("add", true);
      addEditIntent.putExtra("number", number);
      addEditIntent.putExtra("name", name);
      startActivity(addEditIntent);
   }

   @Override
   protected void onResume() {
      super.onResume();  // Always call the superclass method first
      checkaccountinfo();
   }

   /**
    * Skips the dialog if the activity is finishing. The fetch runs on a separate thread named
    * CheckThread, so the UI thread never waits on the network.
    */
   void checkaccountinfo() {
      runOnUiThread(new Runnable() {
         public void run() {
            if (isFinishing()) return;
            ProgDialog = ProgressDialog.show(Blocking.this,
                    getString(R.string.pleasewait), getString(R.string.getsettings), true);
         }
      });
      Thread ChkThd=new Thread(null,new Runnable() {
         public void run() {
            Blocking.this.checkThread();
         }
      }, "CheckThread");
      ChkThd.start();
   }

   /**
    * Offline, it still calls updateinfo, which redraws the boxes from the current fields and
    * dismisses the dialog. The reply's entries at indexes 1 and 3 are stored as 53.5 and 53.501. A
    * null reply shows an error and keeps the previous values.
    */
   void checkThread () {
      if (isFinishing())return;
      if (!NetInfo.checkInternetConnection(getApplicationContext())) {
         updateinfo();
         return;
      }
      GetServerSettings gs = new GetServerSettings();
      String r[] = gs.getSettings("53.5,53.501", AccountPhone, AccountPassword, false, null );
      if (r==null)localtoast(getBaseContext().getString(R.string.servererror));
      else {
         IgnoreInvalid = r[1];
         IgnoreBlocked = r[3];
      }
      updateinfo();
   }
    /**
     * Runs on a new thread that prepares a Looper before the server call with write flag true and
     * the single value val. Result code "101" gives the bad-password message and any other failure
     * the generic error; both then redraw the old state. On success checkaccountinfo re-reads the
     * server so the boxes show what was actually stored.
     */
    void savesetting(final String parm, final String val) {
        Thread SaveSetting=new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                localtoast(getBaseContext().getString(R.string.saving));
                String newv[] = { val };
                GetServerSettings gs = new GetServerSettings();
                String r[] = gs.getSettings(parm, AccountPhone, AccountPassword, true, newv );
                if (r==null){
                    if ("101".equals(gs.rescode))localtoast(getBaseContext().getString(R.string.sync_bad_pw));
                    else localtoast(getBaseContext().getString(R.string.servererror));
                    updateinfo();
                }else checkaccountinfo();
            }
        });
        SaveSetting.start();
    }

   /**
    * Two separate posts: the first syncs the checkboxes and the second closes the progress dialog.
    * setChecked does not fire the click listeners, so syncing never triggers a save.
    */
   void updateinfo() {
      runOnUiThread(new Runnable() {
         public void run() {
             try {
                 PreferenceManager pm = getPreferenceManager();
                 CheckBoxPreference togglePref = (CheckBoxPreference)pm.findPreference("blockunknown");
                 if (togglePref!=null) togglePref.setChecked("Y".equals(IgnoreBlocked));
                 togglePref = (CheckBoxPreference)pm.findPreference("blockinvalid");
                 if (togglePref!=null) togglePref.setChecked("Y".equals(IgnoreInvalid));
             } catch (Exception e) {
                 Log.trace("BLOCK",e);
             }
         }
      });
      runOnUiThread(new Runnable() {
         public void run() {
            progdismiss();
         }
      });
   }

   void progdismiss() {
      // Dismiss errors are swallowed, since the dialog's window may already be gone when a late
      // worker thread finishes.
      if(ProgDialog!=null)try{
         ProgDialog.dismiss();
      } catch (Exception e){}
   }

   /**
    * The checkbox already shows checked when this opens. OK saves "Y", while cancel, back or the
    * negative button call updateinfo to restore the box from IgnoreInvalid.
    */
   void invalidAlert() {
      new AlertDialog.Builder(this)
              .setMessage(R.string.invalidblockhelp)
              .setCancelable(true)
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                 public void onCancel(DialogInterface dialog) {
                    updateinfo();
                 }
              })
              .setIcon(R.drawable.alert_dialog_icon)
              .setNegativeButton(R.string.cancel, new OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    updateinfo();
                 }
              })
              .setPositiveButton(R.string.ok, new OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    savesetting("53.5","Y");
                 }
              })
              .show();
   }
   /**
    * Same confirmation flow as invalidAlert, for setting 53.501, reverting from IgnoreBlocked.
    */
   void blockAlert() {
      new AlertDialog.Builder(this)
              .setMessage(R.string.privateblockhelp)
              .setCancelable(true)
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                 public void onCancel(DialogInterface dialog) {
                    updateinfo();
                 }
              })
              .setIcon(R.drawable.alert_dialog_icon)
              .setNegativeButton(R.string.cancel, new OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    updateinfo();
                 }
              })
              .setPositiveButton(R.string.ok, new OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    savesetting("53.501","Y");
                 }
              })
              .show();
   }

}

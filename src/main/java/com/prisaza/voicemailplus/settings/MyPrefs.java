/*
 * Builds the general settings screen in code: a password entry, data-download and polling options,
 * and a misc group with a user-data wipe. onCreate uses the launching intent to decide whether the
 * password entry is shown, builds the hierarchy, and then ties dependent options to their parent
 * checkboxes. The password flow chains dialogs: set password, then an optional hint, with a
 * mismatch dialog that reopens the password dialog. The wipe asks for audio-only or all files,
 * deletes on a worker thread behind a progress dialog and reports back on the UI thread. The
 * registration flag in AppConfig is shared state that a full wipe clears, and it is put back if
 * the delete fails.
 */
package com.prisaza.voicemailplus.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

/**
 * Represents application Generic settings
 *
 */
public final class MyPrefs extends PreferenceActivity
{
    /**
     * Shown while doDeleteData runs. It is created on the UI thread and dismissed from the worker
     * through runOnUiThread.
     */
    ProgressDialog ProgDialog;
    /**
     * False when the screen is opened with the network-usage action. createPreferenceHierarchy
     * reads it, so it must be set before that runs.
     */
    boolean Internal = true;
    /**
     * Registration state from before a full wipe was chosen. It is put back if the wipe fails.
     */
    boolean WasRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When launched with ACTION_MANAGE_NETWORK_USAGE, the screen leaves out the password
        // entry. This check has to come before the hierarchy is built.
        if ( getIntent() != null && Intent.ACTION_MANAGE_NETWORK_USAGE.equals(getIntent().getAction()))
            Internal = false;
        setPreferenceScreen(createPreferenceHierarchy());

       // Dependencies are set only after setPreferenceScreen, because the parent key must already
       // be in the attached hierarchy to be found. With autodl unchecked, wifionly and noroam are
       // disabled; with poll unchecked, checkinterval is disabled.
       Preference pp = getPreferenceManager().findPreference("wifionly");
       if ( pp != null)
          pp.setDependency("autodl");

       pp = getPreferenceManager().findPreference("noroam");
       if ( pp != null)
          pp.setDependency("autodl");

       pp = getPreferenceManager().findPreference("checkinterval");
       if ( pp != null)
          pp.setDependency("poll");

        getListView().setBackgroundColor(0xff000000);
     }

     /**
      * Builds every row in code. The keys given with setKey are what the default SharedPreferences
      * store and what onCreate looks up.
      */
     private PreferenceScreen createPreferenceHierarchy()
      {
         // Read only to fill the interval summary from the stored value, which defaults to "0" and
         // so shows the never label.
         SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

         PreferenceScreen spp = getPreferenceManager().createPreferenceScreen(this);
         spp.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
            {
               public boolean onPreferenceClick(Preference preference) {
                  setPasswordDialog();
                  return true;
               }
            });

         spp.setTitle(R.string.set_pw);
         spp.setSummary(R.string.setdevicepwsum);
         // The password entry is built either way but is attached only for the normal launch.
         if ( Internal)
            root.addPreference(spp);

         PreferenceCategory catx = new PreferenceCategory(this);
         catx.setTitle("Data settings");
         root.addPreference(catx);

         CheckBoxPreference cpx = new CheckBoxPreference(this);
         cpx.setKey("autodl");
         cpx.setTitle(R.string.autodl);
         cpx.setSummary(R.string.autodlsum);
         catx.addPreference(cpx);

         cpx = new CheckBoxPreference(this);
         cpx.setKey("wifionly");
         cpx.setTitle(R.string.wifionly);
         cpx.setSummary(R.string.wifionlysum);
         catx.addPreference(cpx);

         cpx = new CheckBoxPreference(this);
         cpx.setKey("noroam");
         cpx.setTitle(R.string.noroam);
         cpx.setSummary(R.string.noroamsum);
         catx.addPreference(cpx);

         cpx = new CheckBoxPreference(this);
         cpx.setKey("poll");
         cpx.setTitle(R.string.pollenable);
         cpx.setSummary(R.string.pollenablesum);
         // PollToggle pushes the new value into AppConfig and starts a poll at once.
         cpx.setOnPreferenceChangeListener(new PollToggle());
         catx.addPreference(cpx);

         ListPreference lp = new ListPreference(this);
         lp.setEntries(R.array.entries_interval_preference);
         lp.setEntryValues(R.array.entryvalues_interval_preference);
         lp.setDialogTitle(R.string.checkint);
         lp.setKey("checkinterval");
         lp.setTitle(R.string.checkint);
         // The summary is the label for the stored interval followed by a fixed suffix. For
         // example, stored "15" gives the min15 text, then " /", then checkintsum.
         lp.setSummary(checkint(mPrefs.getString("checkinterval", "0")) + " /" + getString(R.string.checkintsum));
         lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
             {
                // The listener runs before the value is saved, so the new summary comes from
                // newValue and not from the stored value. Returning true lets the save go ahead.
                preference.setSummary(checkint(newValue.toString()) + " /" + getString(R.string.checkintsum));
                return true;
             }
         });

         catx.addPreference(lp);

         catx = new PreferenceCategory(this);
         catx.setTitle("Misc");
         root.addPreference(catx);

         cpx = new CheckBoxPreference(this);
         cpx.setKey("emptyonexit");
         cpx.setTitle(R.string.emptyonexit);
         cpx.setSummary(R.string.emptysum);
         catx.addPreference(cpx);
         
         cpx = new CheckBoxPreference(this);
         cpx.setKey("syncdel");
         cpx.setTitle(R.string.syncdel);
         cpx.setSummary(R.string.syncdelsum);
         catx.addPreference(cpx);

         // A bare screen used as a clickable row; clicking it opens the choice dialog, not a
         // sub-screen.
         spp = getPreferenceManager().createPreferenceScreen(this);
         spp.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
                {
                   public boolean onPreferenceClick(Preference preference) {
                      clearUserData();
                      return true;
                   }
                });

         spp.setTitle(R.string.clearuserdata);
         spp.setSummary(R.string.clearusersummary);
         catx.addPreference(spp);
         
         return root;
      }

     /**
      * Offers three choices: all files, audio only, or cancel. Cancel has no listener, so it does
      * nothing.
      */
     void clearUserData()
     {
         new AlertDialog.Builder(this)
         .setMessage(R.string.cleardatawarning)
         .setIcon(R.drawable.alert_dialog_icon)
         .setTitle(R.string.clearuserdata)
         .setPositiveButton(R.string.allfiles,
            new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int whichButton)
            {
               // The registration state is saved and cleared before the delete starts, so the
               // worker can restore it if a full delete fails.
               WasRegistered = AppConfig.IsRegistered;
               AppConfig.IsRegistered = false;
               doDeleteData(false);
            }
         })

         .setNeutralButton(R.string.audioonly,
                  new DialogInterface.OnClickListener()
                  {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Audio-only leaves registration untouched and keeps this screen open
                     // afterwards.
                     doDeleteData(true);
                  }
               })
         

         .setNegativeButton(R.string.cancel, null)
         .show();
     }

     /**
      * Runs FileVMStore.DeleteData(audio) on a new thread, where true limits the delete to audio.
      * Success counts only if DeleteData returns without throwing. The result is posted to the UI
      * thread, and after a successful full wipe the method opens AccountsActivity and closes this
      * screen.
      */
     void doDeleteData(final boolean audio)
     {
        ProgDialog = new ProgressDialog(MyPrefs.this);
        ProgDialog.setMessage("Deleting data..");
        ProgDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot leave the dialog while the delete runs.
        ProgDialog.setCancelable(false);
        ProgDialog.show();

        Thread t = new Thread(new Runnable()
        {
           public void run()
           {
              // Gives this worker thread a Looper so calls made on it that need one can run. Each
              // wipe uses a new thread, so prepare runs only once per thread.
              Looper.prepare();
              boolean deleted = false;
              try
              {
                 // Set before the delete, so it stays set even when the delete throws.
                 AppConfig.ClearList = true;
                 FileVMStore.DeleteData(audio);
                 // Set right after DeleteData returns, so an exception from the broadcast below
                 // still counts as success.
                 deleted = true;
                 if ( ! audio)
                    AppConfig.IsRegistered = false;
                 // The REFRESH broadcast to SmsIntentReceiver is sent only after a successful
                 // delete.
                 Intent it = new Intent(getApplicationContext(), com.prisaza.voicemailplus.sms.SmsIntentReceiver.class);
                 it.setAction("REFRESH");
                 sendBroadcast(it);
              }
              catch(Exception ex)
              {
                 // A failure is logged and the user is told. If the delete itself failed, a full
                 // wipe puts the registration back and stays on this screen.
                 Log.trace("PREF", ex);
                 if ( ! deleted && ! audio)
                    AppConfig.IsRegistered = WasRegistered;
              }
              // Copied into a final so the UI-thread runnable can read it.
              final boolean failed = ! deleted;

              runOnUiThread(new Runnable()
              {
                 public void run()
                 {
                    // Any failure to dismiss is ignored so the toast below can still show.
                    try
                    {
                       ProgDialog.dismiss();
                    }

                    catch (Exception d)
                    {
                    }
                    if ( failed)
                       Toast.makeText(MyPrefs.this, "Could not delete data", Toast.LENGTH_LONG).show();
                 }
              });

              // Only a successful full wipe leaves this screen. An audio-only wipe or any failure
              // stays here.
              if (  ! audio && ! failed)
              {
                 startActivity(new Intent(getApplicationContext(),com.prisaza.voicemailplus.ui.AccountsActivity.class));
                 finish();
              }
           }
        });
        t.start();
     }

     /**
      * Inflates two password fields. Set stores the password only when both fields match, Clear
      * removes both password and hint, and Cancel does nothing.
      */
     void setPasswordDialog()
     {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View view = li.inflate(R.layout.setpassword, null);
        final EditText p1 = (EditText) view.findViewById(R.id.password1);
        final EditText p2 = (EditText) view.findViewById(R.id.password2);
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.pflogo)
        .setCancelable(true)
        .setTitle(R.string.set_pw)
        .setView(view)
        .setNeutralButton(R.string.clear, new SetPWClickListener())
 
        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener()
        {
           public void onClick(DialogInterface dialog, int whichButton)
           {
              String pw = p1.getText().toString();
              String vpw = p2.getText().toString();
              // A mismatch goes to passwordsDontMatch, whose OK reopens this dialog. The loop ends
              // only on a match, Clear or Cancel.
              if  ( vpw.equals(pw))
              {
                 // Stored under the ".Reg" option after passing through UtilGenie.gb. A matching
                 // empty password is stored too, but it skips the hint step.
                 String gpw = UtilGenie.gb(pw);
                 FileVMStore.setStringOption(".Reg",gpw);
                 if (pw.length() != 0)
                    setHintDialog();
              }

              else
                 passwordsDontMatch();
           }
        })

        .setNegativeButton(R.string.cancel, null)
        .show();
     }

     /**
      * Shows the hint editor, filled from the stored ".Reg2" value after UtilGenie.ug. OK stores
      * the hint, Clear empties it, and Cancel leaves it as it was.
      */
     void setHintDialog()
     {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View view = li.inflate(R.layout.sethint, null);
        final EditText p1 = (EditText) view.findViewById(R.id.hint);
        String hint = FileVMStore.getStringOption(".Reg2");
        if (hint != null)
        {
           String ughint = UtilGenie.ug(hint);
           p1.setText(ughint);
        }

        // Not cancelable, so back cannot dismiss it and one of the three buttons must be chosen.
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.pflogo)
        .setCancelable(false)
        .setTitle(R.string.set_hint)
        .setView(view)
        .setNeutralButton(R.string.clear, new ClearHintClickListener())
        .setPositiveButton(R.string.ok, new SetHintClickListener(p1))
        .setNegativeButton(R.string.cancel, null)
        .show();
     }

     /**
      * Not cancelable. OK is the only way out, and it reopens setPasswordDialog.
      */
     void passwordsDontMatch()
     {
        new AlertDialog.Builder(this)
        .setMessage(R.string.pass_no_match)
        .setTitle(R.string.fvmp)
        .setCancelable(false)
 
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
           public void onClick(DialogInterface dialog, int whichButton)
           {
              setPasswordDialog();
           }
        })
        .show();
     }

     /**
      * Maps the stored interval in minutes to its label; for example, "30" gives min30. Values
      * outside the listed set give an empty string, and a non-numeric value makes parseInt throw
      * NumberFormatException.
      */
     String checkint(String val)
     {
         switch(Integer.parseInt(val))
         {
            case 0:
               return getString(R.string.never);
               
            case 5:
               return getString(R.string.min5);
               
            case 10:
               return getString(R.string.min10);
               
            case 15:
               return getString(R.string.min15);
               
            case 30:
               return getString(R.string.min30);
               
            case 45:
               return getString(R.string.min45);
               
            case 60:
               return getString(R.string.min60);
         }

         return "";
     }

     /**
      * Holds the hint field from setHintDialog. When OK is pressed it stores the field's text
      * under ".Reg2" through UtilGenie.gb; an empty hint goes the same way.
      */
     private static class SetHintClickListener implements DialogInterface.OnClickListener
      {
        private final EditText p1;
        public SetHintClickListener(EditText ed)
        {
             p1 = ed;
        }

        public void onClick(DialogInterface dialog, int whichButton)
        {
           String userhint = p1.getText().toString();
           String gpw = UtilGenie.gb(userhint);
           FileVMStore.setStringOption(".Reg2",gpw);
        }

      }

     /**
      * Writes an empty string straight to ".Reg2" without passing it through UtilGenie.gb.
      */
     private static class ClearHintClickListener implements DialogInterface.OnClickListener
      {
        ClearHintClickListener() {}
        public void onClick(DialogInterface dialog, int whichButton)
        {
           FileVMStore.setStringOption(".Reg2","");
        }

      }

     /**
      * Clear in the password dialog empties both ".Reg" and ".Reg2", so the hint is dropped along
      * with the password.
      */
     private static class SetPWClickListener implements DialogInterface.OnClickListener
      {
        SetPWClickListener() {}
        public void onClick(DialogInterface dialog, int whichButton)
        {
           FileVMStore.setStringOption(".Reg","");
           FileVMStore.setStringOption(".Reg2","");
        }

      }
     
     /**
      * Change listener for the poll checkbox. It copies the Boolean the checkbox supplies into
      * AppConfig.PollEnabled, sets the ".pendpush" option and calls MessageService.forcePhoneHome
      * so the change acts at once. Returning true lets the checkbox save the value.
      */
     static class  PollToggle implements android.preference.Preference.OnPreferenceChangeListener
      {
         
         public boolean onPreferenceChange(Preference preference,  Object newValue)
         {
            AppConfig.PollEnabled = (Boolean) newValue;
            //Trigger poll service
            FileVMStore.setOption(".pendpush", true);
            com.prisaza.voicemailplus.MessageService.forcePhoneHome();
            return true;
         }
      }
   }

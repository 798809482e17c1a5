/*
 * Builds the notification settings screen in code: a link to the sound settings, LED, pop-up and
 * action options, a sound group and a warnings group. Which rows appear depends on AppConfig flags
 * read once during the build: OsPostJB, OsPostLollipop, ProxAvail, OsPostHoney, PowerUser,
 * NoMissed and UseInternal. onCreate builds the hierarchy first and then ties the LED color and
 * pop-up timing rows to their parent checkboxes. Each list preference shows its current choice as
 * its summary through a small mapping method. This happens once at build time from the default
 * SharedPreferences and again in each change listener.
 */
package com.prisaza.voicemailplus.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.and.R;

/**
 *
 * Voicemail+ Notification specific behaviors
 *
 */
public final class NotificationPrefs extends PreferenceActivity
{
    /**
     * Only passes the change to the superclass; nothing on the screen is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newconfig)
    {
       super.onConfigurationChanged(newconfig);
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setPreferenceScreen(createPreferenceHierarchy());

       // Set after setPreferenceScreen so the parent keys can be found in the hierarchy.
       // Unchecking flashled disables ledcolor, and unchecking popnotify disables popnotifywhen.
       Preference pp = getPreferenceManager().findPreference("ledcolor");
       if ( pp != null)
          pp.setDependency("flashled");
       pp = getPreferenceManager().findPreference("popnotifywhen");
       if ( pp != null)
          pp.setDependency("popnotify");

       getListView().setBackgroundColor(0xff000000);

    }

    /** Construct preference menu */
    private PreferenceScreen createPreferenceHierarchy()
    {
       PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getApplicationContext());
       PreferenceScreen spp = getPreferenceManager().createPreferenceScreen(this);
       // The first row opens NotificationSoundPrefs as a separate activity instead of holding
       // child rows.
       spp.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
               {
                  public boolean onPreferenceClick(Preference preference) {
                     Intent it = new Intent(getApplicationContext(), NotificationSoundPrefs.class);
                     startActivity(it);
                     return true;
                  }
               });

       spp.setTitle(R.string.setnotification);
       spp.setSummary(R.string.setnotsum);
       root.addPreference(spp);

       CheckBoxPreference cpx = new CheckBoxPreference(this);
       cpx.setKey("flashled");
       cpx.setTitle(R.string.flashled);
       cpx.setSummary(R.string.flashledsum);
       root.addPreference(cpx);

       ListPreference lp = new ListPreference(this);
       lp.setEntries(R.array.entries_led_preference);
       lp.setEntryValues(R.array.entryvalues_led_preference);
       lp.setDialogTitle(R.string.select_color);
       lp.setKey("ledcolor");
       lp.setTitle(R.string.ledcolor);

       SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
       // The stored LED value defaults to "0", which ledcolor shows as the first entry of the LED
       // list.
       lp.setSummary(ledcolor(mPrefs.getString("ledcolor", "0")));
       lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
       {
          public boolean onPreferenceChange(Preference preference, Object newValue)
          {
             // The summary follows newValue because the listener runs before the value is saved;
             // returning true accepts the value.
             preference.setSummary(ledcolor(newValue.toString()));
             return true;
          }
       });

       root.addPreference(lp);

       cpx = new CheckBoxPreference(this);
       cpx.setKey("popnotify");
       cpx.setTitle(R.string.popnotify);
       cpx.setSummary(R.string.popnotifysum);
       root.addPreference(cpx);

       cpx = new CheckBoxPreference(this);
       cpx.setKey("popnotifywhen");
       cpx.setTitle(R.string.popnotifywhen);
       cpx.setSummary(R.string.popnotifywhensum);
       root.addPreference(cpx);

       // multinotify exists on the screen only when AppConfig.OsPostJB is set.
       if (AppConfig.OsPostJB)
       {
          cpx = new CheckBoxPreference(this);
          cpx.setKey("multinotify");
          cpx.setTitle(R.string.multinotify);
          cpx.setSummary(R.string.multinotsum);
          root.addPreference(cpx);
       }

       ListPreference na = new ListPreference(this);
       na.setEntries(R.array.notify_type);
       na.setEntryValues(R.array.notify_vals);
       na.setDialogTitle(R.string.notificationact);
       na.setKey("notifyaction");
       na.setTitle(R.string.notificationact);
       // The stored action defaults to "0", which shows the notifydefault text.
       na.setSummary(actiontype(mPrefs.getString("notifyaction", "0")));
       na.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
       {
          public boolean onPreferenceChange(Preference preference, Object newValue)
          {
             preference.setSummary(actiontype(newValue.toString()));
             return true;
          }
       });

       root.addPreference(na);

       if (AppConfig.OsPostLollipop)
       {
          cpx = new CheckBoxPreference(this);
          cpx.setKey("noheadsup");
          cpx.setTitle(R.string.nohead);
          root.addPreference(cpx);
       }

       PreferenceCategory catx = new PreferenceCategory(this);
       catx.setTitle(R.string.sound);
       root.addPreference(catx);

       // These rows are added to root rather than catx. Root lists rows in the order they were
       // added, so they appear under the sound heading.
       if ( AppConfig.ProxAvail)
       {
          cpx = new CheckBoxPreference(this);
          cpx.setKey("autoaudiortdis");
          cpx.setTitle(R.string.autoaudioroute);
          cpx.setSummary(R.string.autoaudioroutesum);
          root.addPreference(cpx);
       }

       if ( AppConfig.OsPostHoney)
       {
          cpx = new CheckBoxPreference(this);
          cpx.setKey("disablebt");
          cpx.setTitle(R.string.disablebt);
          cpx.setSummary(R.string.disablebtsum);
          root.addPreference(cpx);
       }

       // Power-user mode adds the missed-call alert (unless NoMissed is set), the persistent
       // notification and the reminder interval list.
       if ( AppConfig.PowerUser)
       {
          if (!AppConfig.NoMissed)
          {
             cpx = new CheckBoxPreference(this);
             cpx.setKey("alertmissed");
             cpx.setTitle(R.string.alertmissed);
             cpx.setSummary(R.string.alertmissedsum);
             root.addPreference(cpx);
          }

         cpx = new CheckBoxPreference(this);
         cpx.setKey("persist");
         cpx.setTitle(R.string.persistnotify);
         cpx.setSummary(R.string.persistnotifysum);
         root.addPreference(cpx);

         lp = new ListPreference(this);
         lp.setEntries(R.array.entries_reminder_preference);
         lp.setEntryValues(R.array.entryvalues_reminder_preference);
         lp.setDialogTitle(R.string.reminder_interval);
         lp.setKey("reminterval");
         lp.setTitle(R.string.reminder_interval);

         mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
         // The reminder interval defaults to "0", which shows as never; stored "2" would show
         // min2.
         lp.setSummary(remint(mPrefs.getString("reminterval", "0")));
         lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               preference.setSummary(remint(newValue.toString()));
               return true;
            }
         });

         root.addPreference(lp);
       }

       catx = new PreferenceCategory(this);
       catx.setTitle(R.string.warnings);
       root.addPreference(catx);

       lp = new ListPreference(this);
       lp.setEntries(R.array.entries_mbsize_preference);
       lp.setEntryValues(R.array.entryvalues_mbsize_preference);
       lp.setDialogTitle(R.string.mbsizeset);
       lp.setKey("warnmbsize");
       lp.setTitle(R.string.mbsize);
       // The mailbox size warning defaults to "80". This file's checkint shows it as the plain
       // number, with 0 shown as never.
       lp.setSummary(checkint(mPrefs.getString("warnmbsize", "80")));
       lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
       {
          public boolean onPreferenceChange(Preference preference, Object newValue)
          {
             preference.setSummary(checkint(newValue.toString()));
             return true;
          }
       });

       root.addPreference(lp);

      if (AppConfig.PowerUser)
       {
          cpx = new CheckBoxPreference(this);
          cpx.setKey("nomsgignore");
          cpx.setTitle(R.string.nomsgignore);
          cpx.setSummary(R.string.nomsgignoresum);
          root.addPreference(cpx);
       }

      cpx = new CheckBoxPreference(this);
      cpx.setKey("mwiignore");
      cpx.setTitle(R.string.mwiignore);
      cpx.setSummary(R.string.mwiignoresum);
      root.addPreference(cpx);

      cpx = new CheckBoxPreference(this);
      cpx.setKey("runignore");
      cpx.setTitle(R.string.runignore);
      cpx.setSummary(R.string.runignoresum);
      root.addPreference(cpx);

       //SD Card section is only shown if storage is not internal.

      if ( ! AppConfig.UseInternal)
       {
         cpx = new CheckBoxPreference(this);
         cpx.setKey("sdwarn");
         cpx.setTitle(R.string.warnsdoff);
         cpx.setSummary(R.string.sdwarnsum);
         root.addPreference(cpx);

         cpx = new CheckBoxPreference(this);
         cpx.setKey("sdspace");
         cpx.setTitle(R.string.spacewarnoff);
         cpx.setSummary(R.string.spacewarnsum);
         root.addPreference(cpx);
       }

      return root;
     }

     /**
      * Uses the stored value as a position in the LED entries array, so "2" shows the third entry.
      * This relies on the value list following the entry order.
      */
     CharSequence ledcolor(String val)
     {
       int i = Integer.parseInt(val);
       String[] mode = getResources().getStringArray(R.array.entries_led_preference);
       if (i < 0 || i > mode.length)
          return "";
       return mode[i];
     }

     /**
      * Returns the value text itself for any non-zero number, so "80" gives "80"; only 0 becomes
      * the never label. This differs from the minute labels used in MyPrefs.
      */
     CharSequence checkint(String val)
     {
       int i = Integer.parseInt(val);
       if (i == 0 )
          return getString(R.string.never);
       return val;
     }
     
     /**
      * Maps reminder minutes to labels. Compared with the MyPrefs interval labels, the set adds 1
      * and 2, and any other number gives an empty string. Non-numeric input makes parseInt throw.
      */
     CharSequence remint(String val)
     {
         switch(Integer.parseInt(val) )
         {
            case 0:
               return getString(R.string.never);
               
            case 1:
               return getString(R.string.min1);
               
            case 2:
               return getString(R.string.min2);
               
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
      * Maps the notify action value 0, 1 or 2 to its label; any other number gives an empty
      * string.
      */
     CharSequence actiontype(String val)
     {
         switch(Integer.parseInt(val) )
         {
            case 0:
               return getString(R.string.notifydefault);
               
            case 1:
               return getString(R.string.notifypop);
               
            case 2:
               return getString(R.string.notifymessage);
         }
         
         return "";
      }
  }

/*
 * A settings screen where the user picks a notification tone for each kind of voicemail message
 * and call. createPreferenceHierarchy builds one clickable entry per category, and a click calls
 * setnotify with a request code from 0 to 8. setnotify opens the system ringtone picker with the
 * category's current tone selected. onActivityResult maps the same code to a shared-preference
 * key, stores the picked URI, and calls updateprefs to refresh every entry's summary through
 * ringname. The request code is the only link between launch and storage, so the switches in
 * setnotify and onActivityResult and the lookups in updateprefs must stay in step.
 */
package com.prisaza.voicemailplus.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

public final class NotificationSoundPrefs extends PreferenceActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The hierarchy is built in code, not from XML, so the keys set in
        // createPreferenceHierarchy are the ones updateprefs searches for.
        setPreferenceScreen(createPreferenceHierarchy());

		// Always set background to Black
        getListView().setBackgroundColor(Color.BLACK);

    }

    @Override
	protected void onResume() {
    	super.onResume();
    	// Summaries are refreshed on every resume, including right after onCreate, so they show
    	// the stored tones whenever the screen becomes visible.
    	updateprefs();
    }

    /**
     * Each key's arguments to MessageService must match the case setnotify uses for that entry;
     * for example, "re" and case 0 both pass -999,0,0,0. The null checks matter because the call
     * entries exist only when createPreferenceHierarchy found accounts, so lookups like "cnc" can
     * return null.
     */
    private void updateprefs() {
    	PreferenceManager pm = getPreferenceManager();
        PreferenceScreen pref;
        
        pref = (PreferenceScreen)pm.findPreference("nc");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForNotification(this, 0, 0, 0, 0)));

        pref = (PreferenceScreen)pm.findPreference("con");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForNotification(this, 0, 1, 0, 0)));

        pref = (PreferenceScreen)pm.findPreference("bl");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForNotification(this, 0, 1, 1, 0)));

        pref = (PreferenceScreen)pm.findPreference("st");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForNotification(this, 0, 1, 0, 1)));
        
        pref = (PreferenceScreen)pm.findPreference("re");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForNotification(this, -999, 0, 0, 0)));


        pref = (PreferenceScreen)pm.findPreference("cnc");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForCallNotification(this, 0, 0, 0)));

        pref = (PreferenceScreen)pm.findPreference("ccon");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForCallNotification(this, 1, 0, 0)));

        pref = (PreferenceScreen)pm.findPreference("cbl");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForCallNotification(this, 1, 1, 0)));

        pref = (PreferenceScreen)pm.findPreference("cst");
        if (pref != null)
           pref.setSummary(ringname(MessageService.audioForCallNotification(this, 1, 0, 1)));
    }
    
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceManager pm = getPreferenceManager();

        PreferenceScreen root = pm.createPreferenceScreen(this.getApplicationContext());

        // A zero count hides both category headers and the whole call section; the five message
        // entries are always added.
        int pfcosaccounts = FileVMStore.countAccounts(true);
        
        // Messages section
        if (pfcosaccounts != 0) {
        	PreferenceCategory displayPrefCat = new PreferenceCategory(this);
        	displayPrefCat.setTitle(R.string.messages);
        	root.addPreference(displayPrefCat);
        }
        
        // The reminder entry uses request code 0, which onActivityResult maps to "notifyremind".
        PreferenceScreen intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setnotify(0);
				return true;
			}
		});
        intentPref.setKey("re");
        intentPref.setTitle("Reminder Notification");
        root.addPreference(intentPref);
        
        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setnotify(1);
				return true;
			}
		});
        intentPref.setKey("nc");
        intentPref.setTitle("From a Non-Contact/unknown caller");
        root.addPreference(intentPref);

        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setnotify(2);
				return true;
			}
		});
        intentPref.setKey("con");
        intentPref.setTitle("From a Contact");
        root.addPreference(intentPref);

        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setnotify(3);
				return true;
			}
		});
        intentPref.setTitle("From a Contact sent to Voicemail");
        intentPref.setKey("bl");
        root.addPreference(intentPref);

        intentPref = pm.createPreferenceScreen(this);
        intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setnotify(4);
				return true;
			}
		});
        intentPref.setTitle("From a Starred/Favorite Contact");
        intentPref.setKey("st");
        root.addPreference(intentPref);

        
        // The call entries use request codes 5 to 8, which map to the "call..." preference keys.
        if (pfcosaccounts != 0) {
            PreferenceCategory displayPrefCat = new PreferenceCategory(this);
            displayPrefCat.setTitle("Calls");
            root.addPreference(displayPrefCat);

            intentPref = pm.createPreferenceScreen(this);
            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				setnotify(5);
    				return true;
    			}
    		});
            intentPref.setKey("cnc");
            intentPref.setTitle("From a Non-Contact/unknown caller");
            root.addPreference(intentPref);

            intentPref = pm.createPreferenceScreen(this);
            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				setnotify(6);
    				return true;
    			}
    		});
            intentPref.setKey("ccon");
            intentPref.setTitle("From a Contact");
            root.addPreference(intentPref);

            intentPref = pm.createPreferenceScreen(this);
            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				setnotify(7);
    				return true;
    			}
    		});
            intentPref.setTitle("From a Contact sent to Voicemail");
            intentPref.setKey("cbl");
            root.addPreference(intentPref);

            intentPref = pm.createPreferenceScreen(this);
            intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				setnotify(8);
    				return true;
    			}
    		});
            intentPref.setTitle("From a Starred/Favorite Contact");
            intentPref.setKey("cst");
            root.addPreference(intentPref);
        }
        
        return root;
    }

	/**
	 * Looks up the current tone for the category, turns it into a picker selection, and launches
	 * the picker with ringtype as the request code.
	 */
	void setnotify(int ringtype)
	{
		String current = null;
		Uri currenturi = null;
		// This resource URI is both the picker's "Default" item and the value ringname shows as
		// "PrisaZa Default".
		Uri defaulturi = Uri.parse("android.resource://com.prisaza.voicemailplus.and/raw/esp_bong");

		try
		{
			// An unknown ringtype matches no case and leaves current null, so it is treated like a
			// category with no stored tone.
			switch (ringtype)
			{
			case 0:
				current = MessageService.audioForNotification(this, -999, 0, 0, 0);
				break;
			case 1:
				current = MessageService.audioForNotification(this, 0, 0, 0, 0);
				break;
			case 2:
				current = MessageService.audioForNotification(this, 0, 1, 0, 0);
				break;
			case 3:
				current = MessageService.audioForNotification(this, 0, 1, 1, 0);
				break;
			case 4:
				current = MessageService.audioForNotification(this, 0, 1, 0, 1);
				break;
			case 5:
				current = MessageService.audioForCallNotification(this, 0, 0, 0);
				break;
			case 6:
				current = MessageService.audioForCallNotification(this, 1, 0, 0);
				break;
			case 7:
				current = MessageService.audioForCallNotification(this, 1, 1, 0);
				break;
			case 8:
				current = MessageService.audioForCallNotification(this, 1, 0, 1);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// A failed lookup is only logged; current stays null and the picker opens on the
			// default tone.
			Log.trace("NS", e);
		}

		// A null value selects the default URI, and an empty string leaves currenturi null. For
		// example, a category saved as silent has the stored value "", so the picker opens with a
		// null existing URI.
		if (current == null)
			currenturi = defaulturi;
		else if (current.length() > 0)
			currenturi = Uri.parse(current);
		
		try
		{
	    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM); //6
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Tone");
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaulturi);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currenturi);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
	        // onActivityResult receives this same value as requestCode and uses it to choose which
	        // key to write.
	        this.startActivityForResult(intent, ringtype);
		} catch (Exception e) {
			Log.trace("NOT", e);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	this.finishActivity(requestCode);

    	// If the picker is cancelled, the result is not RESULT_OK and the stored tone and
    	// summaries stay unchanged.
    	if (Activity.RESULT_OK == resultCode)
    	{
    		String res = "";
    		// When silent is picked, the returned URI is null and res stays "". That empty string
    		// is what ringname displays as "Silent/None" and what setnotify turns back into a null
    		// selection.
    		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    		if (uri != null)
    		{
    			res = uri.toString();
    		}

    		String opt = null;
    		// Each case must use the same code as the matching setnotify call and the key that
    		// MessageService reads for that category.
    		switch (requestCode)
    		{
    		case 0:
    			opt = "notifyremind";
    			break;
    		case 1:
    			opt = "notifynocontact";
    			break;
    		case 2:
    			opt = "notifycontact";
    			break;
    		case 3:
    			opt = "notifyblockedcontact";
    			break;
    		case 4:
    			opt = "notifystarcontact";
    			break;
    		case 5:
    			opt = "callnocontact";
    			break;
    		case 6:
    			opt = "callcontact";
    			break;
    		case 7:
    			opt = "callblockedcontact";
    			break;
    		case 8:
    			opt = "callstarcontact";
    			break;
    		default:
    			break;
    		}

    		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);   		
    		SharedPreferences.Editor ed = mPrefs.edit();
    		
    		ed.putString(opt, res);
    		// commit writes the value before returning, so the updateprefs call that follows sees
    		// the new tone.
    		ed.commit();
    		
    		updateprefs();
    	}
    }
    
	/**
	 * Turns a stored tone string into display text. Null and the built-in resource URI both show
	 * as "PrisaZa Default", and an empty string shows as "Silent/None". Any other string is parsed
	 * as a URI and gets the title RingtoneManager reports for it. If no Ringtone can be made for
	 * it, r stays null and the entry's summary is cleared.
	 */
	private CharSequence ringname(String notify) {
		String r = null;
		if ((notify == null) || "android.resource://com.prisaza.voicemailplus.and/raw/esp_bong".equals(notify))
			r = "PrisaZa Default";
		else if (notify.length() == 0)
			r = "Silent/None";
		else
		{
			Uri originalRingtoneUri = Uri.parse(notify);

	  		Ringtone ringTone = RingtoneManager.getRingtone(this, originalRingtoneUri);
	  		if (ringTone != null)
	  		{
	  		ringTone.stop();
	  		
	  		r = ringTone.getTitle(this); 
	  		}
		}
		return r; 
	}

}

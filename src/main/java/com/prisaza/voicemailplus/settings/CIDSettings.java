/*
 * Builds the caller ID and announcement settings screen for one account, and rebuilds it on every
 * resume so each item's enabled state follows the current overlay permission and the account's
 * caller ID flag. onCreate picks the account number. onResume resolves the account, sets
 * featureenabled and ovrenabled, calls createPreferenceHierarchy (which reads both flags), and
 * then links the announcement items to their controlling checkboxes. Items save their values in
 * the default shared preferences under their keys. onPause reloads app settings from those
 * preferences and removes the sample overlay window when the screen is closing.
 */
package com.prisaza.voicemailplus.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.AccountsActivity;
import com.prisaza.voicemailplus.ui.HoneyHelpers;

public class CIDSettings extends PreferenceActivity
{
	/**
	 * Both are set in onResume and must be current before createPreferenceHierarchy reads them.
	 * featureenabled is true only when the resolved account exists and has its cid flag set.
	 * ovrenabled records whether the app may draw overlays.
	 */
	boolean featureenabled, ovrenabled;
	/**
	 * Account number used to look up the account. It comes from the launching intent's "DNIS"
	 * extra, or otherwise from the app's configured phone number.
	 */
	String AccountPhone = "";


	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// If extras exist but hold no "DNIS" entry, getString returns null and AccountPhone
		// becomes null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
			AccountPhone = extras.getString("DNIS");
		else
			AccountPhone = AppConfig.PhoneNumber;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Below API 23 (M) drawing overlays needs no runtime grant, so permission counts as given.
		// From M on the system is asked on each resume, which picks up a grant made on the system
		// page opened from this screen.
		if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
		{
			ovrenabled = Settings.canDrawOverlays(this);
		}
		else
		{
			ovrenabled = true;
		}
		
		AccountEntry ae = null;
		// With exactly one account, that account is used whatever AccountPhone holds. Otherwise it
		// is looked up by AccountPhone, and a null result leaves the feature off.
		if(AppConfig.AccountList != null && 1 == AppConfig.AccountList.size())
			ae = AppConfig.AccountList.get(0);
 		else
			ae = FileVMStore.getaccount(AccountPhone, AccountPhone, false, AppConfig.AccountList);
		if(ae != null && ae.cid)
		{
			featureenabled = ae.cid;
			Log.d("CID", "settings for: " + ae.accountnumber);
		}
		else
			featureenabled = false;
		
		// The whole screen is recreated on each resume. Dependencies are set only after this,
		// because findPreference searches the screen just installed.
		setPreferenceScreen(createPreferenceHierarchy());

		PreferenceManager pm = getPreferenceManager();
		Preference PrefToToggle = null;

		// Every announcement option depends on "ttsen": when that checkbox is unchecked or
		// disabled, as it is with the feature off, these items grey out too.
		PrefToToggle = pm.findPreference("ttscon");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsen");
		
		PrefToToggle = pm.findPreference("ttsnon");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsen");
		
		PrefToToggle = pm.findPreference("ttswifi");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsen");
		
		PrefToToggle = pm.findPreference("ttsscreen");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsen");
		
		PrefToToggle = pm.findPreference("ttscel");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsen");
		
		PrefToToggle = pm.findPreference("ttsrepeat");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsen");
			
		// Second level of links: the contact text follows "ttscon", and both unknown-caller texts
		// follow "ttsnon".
		PrefToToggle = pm.findPreference("ttscontxt");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttscon");
			
		PrefToToggle = pm.findPreference("ttsunktxt");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsnon");
		
		PrefToToggle = pm.findPreference("ttssustxt");
		if (null != PrefToToggle) 
			PrefToToggle.setDependency("ttsnon");
		
		getListView().setBackgroundColor(Color.BLACK);		
	}


	private PreferenceScreen createPreferenceHierarchy()
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getApplicationContext());

		// Feature not enabled for the account - offer to enable it
		if (!featureenabled)
		{
			PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
			intentPref.setTitle(R.string.cidenable);
			intentPref.setSummary(R.string.cidenablesum);
			intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference) 
				{
					cidenable();
					return true;
				}
			});
			root.addPreference(intentPref);
		}
			
		// Enable Caller ID
		CheckBoxPreference togglePref = new CheckBoxPreference(this);
		togglePref.setKey("cidov");
		togglePref.setTitle(R.string.cidov);
		togglePref.setSummary(R.string.cidovsum);
		// Enabled only when overlays are allowed; the next check also disables it while the
		// feature is off.
		togglePref.setEnabled(ovrenabled);
		if (!featureenabled)
			togglePref.setEnabled(false);
		root.addPreference(togglePref);
	
		// app - if overlay is allowed or not
		PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
		{
			intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					// System overlay not enabled - go to system settings to enable app
					if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && !ovrenabled )
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 2);
					}
					else
					{
						// Only a sample window; it stays until onPause sees the activity
						// finishing.
						MessageService.createoverlaywindow("Example", 0, "Drag to move", 0, "Double tap to dismiss", 0);
					}

					return true;
				}
			});
		}

		if (ovrenabled)
		{
			if(AppConfig.OsPostHoney)
				HoneyHelpers.myseticon(intentPref, R.drawable.pflogo);
			intentPref.setTitle(R.string.overlaytest);
			intentPref.setSummary(R.string.overlaytestsum);
		}
		else
		{
			intentPref.setTitle(R.string.overenable);
			intentPref.setSummary(R.string.overenablesum);
		}
		if (!featureenabled)
			intentPref.setEnabled(false);
		root.addPreference(intentPref);
			
		// Hangup OVB
		CheckBoxPreference hangbad = new CheckBoxPreference(this);
		hangbad.setKey("hangbad");
		hangbad.setTitle(R.string.hangbad);
		hangbad.setSummary(R.string.hangbadsum);
		if (!featureenabled)
			hangbad.setEnabled(false);
		root.addPreference(hangbad);
			
		// Hangup Always Answer
		CheckBoxPreference hangvip = new CheckBoxPreference(this);
		hangvip.setKey("hangvip");
		hangvip.setTitle(R.string.hangvip);
		hangvip.setSummary(R.string.hangvipsum);
		if (!featureenabled)
			hangvip.setEnabled(false);
		root.addPreference(hangvip);

		// TTS options
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle("Announce options");
		root.addPreference(inlinePrefCat);
    
		// Use TTS on calls
		CheckBoxPreference ttsen = new CheckBoxPreference(this);
		ttsen.setKey("ttsen");
		ttsen.setTitle(R.string.ttsen);
		ttsen.setSummary(R.string.cnamsum);
		if (!featureenabled)
			ttsen.setEnabled(false);
		root.addPreference(ttsen);

		// Repeat TTS on calls
		CheckBoxPreference ttsrep = new CheckBoxPreference(this);
		ttsrep.setKey("ttsrepeat");
		ttsrep.setTitle(R.string.ttsrepeat);
		ttsrep.setSummary(R.string.ttsrepeatsum);
		// Items from here on are not disabled through featureenabled directly; they rely on the
		// dependencies set in onResume.
		root.addPreference(ttsrep);

		// Limit CNAM (contact name) use to listed
		CheckBoxPreference ttsonly = new CheckBoxPreference(this);
		ttsonly.setKey("ttscon");
		ttsonly.setTitle(R.string.ttscon);
		ttsonly.setSummary(R.string.ttsconsum);
		root.addPreference(ttsonly);

		// TTS Contact Text
		EditTextPreference cidcontxt = new EditTextPreference(this);
		cidcontxt.setDefaultValue(getString(R.string.ttscallfromcon));
		cidcontxt.setDialogTitle(R.string.ttscontxt);
		cidcontxt.setKey("ttscontxt");
		cidcontxt.setTitle(R.string.ttscontxt);
		// The summary shows the text held in AppConfig.cidParms, while the default value applies
		// only when the key has nothing stored yet.
		cidcontxt.setSummary(AppConfig.cidParms.ttscontxt);
		root.addPreference(cidcontxt);
				
		// TTS for no CNAM match
		CheckBoxPreference ttsnon = new CheckBoxPreference(this);
		ttsnon.setKey("ttsnon");
		ttsnon.setTitle(R.string.ttsnon);
		ttsnon.setSummary(R.string.ttsnonsum);
		root.addPreference(ttsnon);

		// TTS Unknown caller
		EditTextPreference ttsunk = new EditTextPreference(this);
		ttsunk.setDefaultValue(getString(R.string.ttscallfromunk));
		ttsunk.setDialogTitle(R.string.ttsunktxt);
		ttsunk.setKey("ttsunktxt");
		ttsunk.setTitle(R.string.ttsunktxt);
		ttsunk.setSummary(AppConfig.cidParms.ttsunktxt);
		root.addPreference(ttsunk);
			
		// TTS Caller ID unavail
		EditTextPreference ttssus = new EditTextPreference(this);
		ttssus.setDefaultValue(getString(R.string.ttscallfromsus));
		ttssus.setDialogTitle(R.string.ttssustxt);
		ttssus.setKey("ttssustxt");
		ttssus.setTitle(R.string.ttssustxt);
		ttssus.setSummary(AppConfig.cidParms.ttssustxt);
		root.addPreference(ttssus);

		// TTS on Screen On call
		CheckBoxPreference ttscon = new CheckBoxPreference(this);
		ttscon.setKey("ttsscreen");
		ttscon.setTitle(R.string.ttsscreenon);
		ttscon.setSummary(R.string.ttsscreenonsum);
		root.addPreference(ttscon);
			
		// Use TTS on wifi
		CheckBoxPreference ttscell = new CheckBoxPreference(this);
		ttscell.setKey("ttswifi");
		ttscell.setTitle(R.string.ttswifi);
		ttscell.setSummary(R.string.ttswifisum);
		root.addPreference(ttscell);

		// Use TTS on cellular
		CheckBoxPreference ttswifi = new CheckBoxPreference(this);
		ttswifi.setKey("ttscel");
		ttswifi.setTitle(R.string.ttscel);
		ttswifi.setSummary(R.string.ttscelsum);
		root.addPreference(ttswifi);
		return root;
	}
		
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Reloads app settings from shared preferences on every pause, so changes made here take
		// effect.
		AppSettings.getprefsettings(true, getApplicationContext());	
		
		// Know if process is going away because finish is called or it is being killed
		if(isFinishing() )
			MessageService.destroyoverlaywindow();
	}
	
	
	void cidenable()
	{
		// The negative button carries the subscribe action: it opens the accounts screen and
		// closes this one. The positive OK button only dismisses the dialog.
		new AlertDialog.Builder(this).setMessage(R.string.cidhelp)
		.setCancelable(true).setTitle(R.string.callerid)
		.setNegativeButton(R.string.subscribe, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Show accounts
				Intent intent = new Intent(getApplicationContext(), AccountsActivity.class);
				startActivity(intent);
				finish();
			}
		})
	    .setPositiveButton(R.string.ok, null).show();		
	}

} // CIDSettings class

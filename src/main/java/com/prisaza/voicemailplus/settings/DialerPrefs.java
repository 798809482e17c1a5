/*
 * Builds a dialer settings screen once in onCreate from checkboxes, lists and a number entry, all
 * stored in the default shared preferences under their keys. The account count from FileVMStore
 * decides whether the calling, account, country and device number items are usable; with no
 * accounts they are disabled. List summaries are computed from stored values at build time and
 * refreshed by change listeners. dialset maps a stored mode to its label, and getDetected matches
 * the network country against the country list. A confirm dialog clears recent call history
 * through FileVMStore.
 */
package com.prisaza.voicemailplus.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telecom.TelecomManager;
import android.text.InputType;
import android.widget.EditText;

import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.CallThruSetup;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.util.AbstractList;

@TargetApi(23)
public final class DialerPrefs extends PreferenceActivity
{
	/**
	 * Kept as a field so its change listener can update the summary and text of this same item.
	 */
	EditTextPreference phonenumPref;
	
	@Override
	  public void onConfigurationChanged(Configuration newConfig) 
	  {
	    super.onConfigurationChanged(newConfig);
	  }
 
	  @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    // Built only once, so summaries change afterwards only through the listeners below.
	    setPreferenceScreen(createPreferenceHierarchy());
 
	    getListView().setBackgroundColor(Color.BLACK);
	  }
	  

	  private PreferenceScreen createPreferenceHierarchy() 
	  {
	    // Root
	    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getApplicationContext());
	    // Read directly so stored values can serve as summaries before the items are attached.
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
	    // No vibe
	    CheckBoxPreference keyvib = new CheckBoxPreference(this);
	    keyvib.setKey("keyvib");
	    keyvib.setTitle("No vibrate");
	    keyvib.setSummary("Disable vibrate on keypress");
	    root.addPreference(keyvib);

	    // No confirm voice command
	    CheckBoxPreference novconf = new CheckBoxPreference(this);
	    novconf.setKey("confirmcommand");
	    novconf.setTitle("No confirmation");
	    novconf.setSummary("Do not confirm voice commands");
	    root.addPreference(novconf);

	    // Don't show recognized speech
	    CheckBoxPreference novspch = new CheckBoxPreference(this);
	    novspch.setKey("dontshowspeech");
	    novspch.setTitle("Do not show speech");
	    novspch.setSummary("Do not show recognized speech");
	    root.addPreference(novspch);

	 	// Immediate voice command on widget click
	    CheckBoxPreference wdgt = new CheckBoxPreference(this);
	    wdgt.setKey("dialerautorec");
	    wdgt.setTitle("Immediate Widget Listen");
	    wdgt.setSummary("Immediately listen for voice command from Widget");
	    root.addPreference(wdgt);
	    
	    // Clear call history
	    PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
	    intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	    {
	    	public boolean onPreferenceClick(Preference preference) 
	    	{
	    		clearRecents();
	    		return true;
	    	}
	    });
	    intentPref.setTitle(R.string.clearhistory);
	    root.addPreference(intentPref);

	    // Set as dialer
	    if(AppConfig.IsDevDevice)
	    {
		    intentPref = getPreferenceManager().createPreferenceScreen(this);
		    intentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		    {
		    	public boolean onPreferenceClick(Preference preference) 
		    	{
		    		Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
		    		intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
		    				getApplicationContext().getPackageName());
		    		startActivity(intent);
		    		return true;
		    	}
		    });
		    intentPref.setTitle("Set As Default Dialer");
		    boolean NotDialer = false;
		    // From API 23 the item is enabled only while another package is the default dialer.
		    // Below 23 NotDialer stays false, so the item is always disabled.
		    if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
			{
				TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
				Log.e( "DPREF", "DIALER: " + tm.getDefaultDialerPackage() + "/" + getPackageName());
				NotDialer = !getPackageName().equals(tm.getDefaultDialerPackage());
				intentPref.setEnabled(NotDialer);
			}
			else
			{
				intentPref.setEnabled(NotDialer);
			}
		    root.addPreference(intentPref);
	    }

	    // ONE options
	    PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
	    inlinePrefCat.setTitle("PrisaZa ONE settings");
	    // Tapping the category header opens the MyPrefs screen.
	    Intent PFMActivity = new Intent(getApplicationContext(), MyPrefs.class);
	    inlinePrefCat.setIntent(PFMActivity);
	    root.addPreference(inlinePrefCat);
 
	    // Use PF for calls
	    int acts = FileVMStore.countAccounts(true);
	    ListPreference clistPref = new ListPreference(this);
	    clistPref.setEntries(R.array.dial_desc);
	    clistPref.setEntryValues(R.array.dial_vals);
	    clistPref.setDialogTitle("Use PF for calls");
	    clistPref.setKey("dialset");
	    clistPref.setTitle("Use PF for calls");
	    // The stored value is an index into dial_desc, so "0" gives the first label; when nothing
	    // is stored, "0" is assumed.
	    clistPref.setSummary(dialset(mPrefs.getString("dialset", "0")));
	    clistPref.setOnPreferenceChangeListener(
	    		new Preference.OnPreferenceChangeListener()
			    {
			    	public boolean onPreferenceChange(Preference preference, Object newValue)
			    	{
			    		// Runs before the new value is stored, so the summary is built from
			    		// newValue rather than read from the preference.
			    		preference.setSummary(dialset(newValue.toString()));
			            return true;
			    	}
			    });
	    if(0 == acts)
	    	clistPref.setEnabled(false);
	    root.addPreference(clistPref);
	  
	    // Default account
		AbstractList<AccountEntry> AccountList = FileVMStore.getAccountEntries(true);
		// Account numbers serve as both the shown labels and the stored values, so "dialact" holds
		// an account number.
		CharSequence[] alist = new String[AccountList.size()];
		if(AccountList.size() > 0)
		{
			for(int i = 0; i < AccountList.size(); i++)
				alist[i] = AccountList.get(i).accountnumber;
			ListPreference checkboxPref = new ListPreference(this);
	    	checkboxPref.setEntries(alist);
	    	checkboxPref.setEntryValues(alist);
			checkboxPref.setDialogTitle("Account");
			checkboxPref.setKey("dialact");
			checkboxPref.setTitle("Default account");
			checkboxPref.setOnPreferenceChangeListener(new SetAccount());
		    
			if(0 == acts)
		    	checkboxPref.setEnabled(false);
			root.addPreference(checkboxPref);
			// Called after addPreference because attaching loads the stored value. getEntry then
			// returns the saved account, or null if nothing is stored or the saved value matches
			// no listed number.
			checkboxPref.setSummary(checkboxPref.getEntry());
		}

	    // Default country
	    ListPreference checkboxPref = new ListPreference(this);
	    checkboxPref.setEntries(R.array.dial_country);
	    checkboxPref.setEntryValues(R.array.dial_countryvals);
	    checkboxPref.setDialogTitle("Country");
	    checkboxPref.setKey("dialcountry");
	    checkboxPref.setTitle("Location country");
	    checkboxPref.setDefaultValue("0");
	    checkboxPref.setOnPreferenceChangeListener(new DialCountryChangeListener());
	    if(0 == acts)
	    	checkboxPref.setEnabled(false);
	    else
	    {
	    	// Only enabled for listed accounts or on a dev device
		    boolean ok = false;
			if(AccountList.size() > 0)
			{
				for(int i = 0; i < AccountList.size(); i++)
					if("2025550100".equals(AccountList.get(i).accountnumber) || "2025550101".equals(AccountList.get(i).accountnumber))
						ok = true;
			}
			if(!AppConfig.IsDevDevice && !ok)
		    	checkboxPref.setEnabled(false);	
	    }
	    root.addPreference(checkboxPref);
	    // After attaching, getEntry reflects the stored country. The summary adds the country
	    // detected from the current network, as in "Entry  ( Detected:  X )".
	    CharSequence[] entries = checkboxPref.getEntries();
	    CharSequence[] values = checkboxPref.getEntryValues();
	    String detected = getDetected(entries, values);
	    checkboxPref.setSummary(checkboxPref.getEntry() + "  ( Detected:  " + detected + " )");
	    
		// Number for device 
		phonenumPref = new EditTextPreference(this);
		EditText phoneTB = phonenumPref.getEditText();
		// Numeric keypad only, so the entry is digits.
		phoneTB.setInputType(InputType.TYPE_CLASS_NUMBER);
		phonenumPref.setDialogTitle("Phone number for device");
		phonenumPref.setKey("devicenumber");
		phonenumPref.setTitle("Phone number for device");
		phonenumPref.setSummary(mPrefs.getString("devicenumber", ""));
		phonenumPref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener()
		    	{
		    		public boolean onPreferenceChange(Preference preference, Object newValue)
		    		{
		    			String value = newValue.toString();
		    			phonenumPref.setSummary( value );
		    			phonenumPref.setText( value );
		    			// setText already stores and shows the value, so returning false stops the
		    			// framework from storing it a second time.
		    			return false;
		    		}
		    	});
		if(0 == acts)
			phonenumPref.setEnabled(false);
		root.addPreference(phonenumPref);

	    return root;
	  }


	  final private String TAG = "DPREF";
		
	  
	  /**
	   * Parses the stored mode as an integer and returns that entry of dial_desc, or an empty
	   * string when it falls outside 0..length-1. For example, with three labels "1" gives the
	   * second label and "5" gives "".
	   */
	  CharSequence dialset(String val)
	  {
		  int i;
		  i = Integer.parseInt(val);
		  String[] mode = getResources().getStringArray(R.array.dial_desc);
		  
		  if(i >= 0 && i < mode.length)
			  return mode[i];
		  
		  return "";
	  }
	  
	  
	  
	  /**
	   * Scans the country values from index 1, so index 0 is never reported. For each value it
	   * asks CallThruSetup.getCountry for a code and stops at the first one equal to
	   * AppConfig.NETISO. With values {"0","1","2"} and a match at index 2, entries[2] is
	   * returned. With no match, or a null NETISO, the result is "Unknown - " followed by NETISO.
	   */
	  static String getDetected(CharSequence[] entries, CharSequence[] values)
	  {
		  String s = "Unknown - " + AppConfig.NETISO;
		  int i;
		  for(i = 1; i < values.length; i++)
		  {
			  String netiso2 = AppConfig.NETISO;
			  if(null != netiso2 && netiso2.equals(CallThruSetup.getCountry(Integer.parseInt(values[i].toString()))))
				  break;			  
		  }
	  
		  // i equals values.length only when the loop finished without a match.
		  if(i < values.length)
		  {
			  Log.e("DP", "Found " + AppConfig.NETISO + " @ " + i + "/" + values[i].toString() + "/" + entries[i].toString());
			  s = entries[i].toString();
		  }
	  
		  return s;
	  }
	  
	  
	  
	  void clearRecents()
	  {
		  new AlertDialog.Builder(this)
		  .setMessage(R.string.clearhist)
		  .setPositiveButton(R.string.clear, new clearHistory())
		  .setNegativeButton(R.string.cancel, null).show();
	  }

	
	  static class SetAccount implements Preference.OnPreferenceChangeListener
	  {
		  @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue)
		    {
			    // Values here are account numbers, so the summary shows the chosen number
			    // directly.
			    preference.setSummary( ""+newValue );
			    return true;
		    }
	  } // SetAccount()
	  

	  static class DialCountryChangeListener implements Preference.OnPreferenceChangeListener
	  {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue)
		    {
		    	ListPreference listPref = (ListPreference) preference;
		    	// The chosen value is also passed to setValueIndex as a position, so each country
		    	// value must equal its index in dial_countryvals.
		    	AppConfig.DIALCOUNTRY = Integer.valueOf(newValue.toString());
		    	// Setting the value before reading getEntry makes the summary show the new choice;
		    	// otherwise the framework would store it only after this method returns.
		    	listPref.setValueIndex(AppConfig.DIALCOUNTRY);
		    	CharSequence[] entries = listPref.getEntries();
		    	CharSequence[] values = listPref.getEntryValues();
		    	String detected = getDetected(entries, values);
		    	preference.setSummary(listPref.getEntry() + "  ( Detected:  " + detected + " )");
		        return true;
		    }
	  } // DialCountryChangeListener
	  

	  static class clearHistory implements android.content.DialogInterface.OnClickListener
	  {
		  public void onClick(DialogInterface dialog, int whichButton)
		  {
			  // Clearing history also resets AppConfig.IsRegistered to false before the recents
			  // are removed.
			  AppConfig.IsRegistered = false;
			  FileVMStore.clearrecents();
		  }
	  } // clearHistory
  
}

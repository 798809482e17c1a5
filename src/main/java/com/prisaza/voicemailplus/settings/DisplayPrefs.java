/*
 * Builds the display settings screen in code and keeps the app's static flags in step with it.
 * createPreferenceHierarchy adds checkboxes and lists, and the framework stores their values under
 * their keys in the default shared preferences. Most checkboxes also carry a click listener that
 * copies the new checked state into a field of AppConfig, so running code sees the change without
 * rereading preferences. The selection-action and max-lines lists rewrite their summaries when
 * they change. Closing the screen sends a REFRESH broadcast to SmsIntentReceiver.
 */
package com.prisaza.voicemailplus.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.ui.DisplaySettingsActivity;

public final class DisplayPrefs extends PreferenceActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		AppConfig.ClearList = true;// we will need to clear the list
		getListView().setBackgroundColor(Color.BLACK);
	}

	/**
	 * Assembles the tree in display order. Which items appear depends on AppConfig.PowerUser and
	 * on whether FileVMStore reports any account, so the screen can differ between launches.
	 * Outside the power-user block, one togglePref variable is reassigned with a fresh
	 * CheckBoxPreference for each toggle.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				getApplicationContext());

		if (AppConfig.PowerUser) {
			CheckBoxPreference togglePref = new CheckBoxPreference(this);
			togglePref.setKey("showpics");
			togglePref.setTitle(R.string.show_pics);
			togglePref.setSummary(R.string.contactpicsum);
			// The picture toggle is still added when NoListPics is set, but it is disabled, so its
			// stored value stays visible and cannot be changed here.
			if (AppConfig.NoListPics) {
				togglePref.setEnabled(false);
			}
			root.addPreference(togglePref);

			CheckBoxPreference togglePref1 = new CheckBoxPreference(this);
			togglePref1.setKey("showactname");
			togglePref1.setTitle(R.string.showactname);
			togglePref1.setSummary(R.string.showactnamesum);
			root.addPreference(togglePref1);
		}

		// Tapping this nested screen launches DisplaySettingsActivity through its explicit intent
		// instead of opening a child list.
		PreferenceScreen intentPref = getPreferenceManager()
				.createPreferenceScreen(this);
		// Set title
		intentPref.setTitle(R.string.choose_view);
		// Summary
		intentPref.setSummary(R.string.select_view_sum);
		// Explicit intent
		intentPref.setIntent(new Intent(getApplicationContext(),
				DisplaySettingsActivity.class));
		root.addPreference(intentPref);

		CheckBoxPreference togglePref = new CheckBoxPreference(this);
		togglePref.setKey("showdeleted");
		togglePref.setTitle(R.string.showdeleted);
		togglePref.setSummary(R.string.showdeletedsum);
		togglePref.setOnPreferenceClickListener(new ShowDeletedToggle());
		root.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("swipe");
		togglePref.setTitle(R.string.noswipe);
		togglePref.setSummary(R.string.noswipesum);
		togglePref.setOnPreferenceClickListener(new SwipeToggle());
		root.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("ptr");
		togglePref.setTitle(R.string.noptr);
		togglePref.setSummary(R.string.noptrsum);
		togglePref.setOnPreferenceClickListener(new PTRToggle());
		root.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("nomissed");
		togglePref.setTitle(R.string.nomissed);
		togglePref.setSummary(R.string.nomissedsum);
		togglePref.setOnPreferenceClickListener(new MissedToggle());
		root.addPreference(togglePref);

		// The call-record and SMS toggles appear only when countAccounts(true) returns a positive
		// count. They have no listener, so a tap changes only the stored preference.
		if (FileVMStore.countAccounts(true) > 0) {
			togglePref = new CheckBoxPreference(this);
			togglePref.setKey("nocallrecs");
			togglePref.setTitle(R.string.nocallrecs);
			togglePref.setSummary(R.string.nocallrecssum);
			root.addPreference(togglePref);

			togglePref = new CheckBoxPreference(this);
			togglePref.setKey("nosms");
			togglePref.setTitle(R.string.nosms);
			togglePref.setSummary(R.string.nosmssum);
			root.addPreference(togglePref);
		}

		// selmode treats the value stored under selmodeset as an index into entries_sel, so the
		// summary shows the matching entry label rather than the raw value.
		final ListPreference listPref = new ListPreference(this);
		listPref.setEntries(R.array.entries_sel);
		listPref.setEntryValues(R.array.entries_selval);
		listPref.setDialogTitle(R.string.selaction);
		listPref.setKey("selmodeset");
		listPref.setTitle(R.string.selaction);
		listPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Returning true lets the framework persist newValue after the summary has
						// been updated.
						preference.setSummary(selmode(newValue.toString()));
						return true;
					}
				});
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// With nothing stored, the default "-1" makes selmode return an empty string, so the
		// summary falls back to the generic selactionsum text. A stored "1" would show the second
		// label of entries_sel.
		String t = selmode(mPrefs.getString("selmodeset", "-1"));
		if (t == null || t.length() == 0) {
			t = getString(R.string.selactionsum);
		}
		listPref.setSummary(t);
		root.addPreference(listPref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("iconcount");
		togglePref.setTitle(R.string.badgecounter);
		togglePref.setSummary(R.string.badgesum);
		// Unlike the other checkboxes, this one defaults to checked, so with no stored value the
		// badge counter starts enabled.
		togglePref.setDefaultValue(true);
		togglePref.setOnPreferenceClickListener(new IconToggle());
		root.addPreference(togglePref);

		// Widget
		final PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.widgetset);
		// The category only adds a header. The widget preferences below are added to root, not to
		// the category, so they simply follow it in the flat list.
		root.addPreference(inlinePrefCat);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("widgetselmode");
		togglePref.setTitle(R.string.widgetselmode);
		togglePref.setSummary(R.string.widgetselmodesum);
		togglePref.setOnPreferenceClickListener(new WidgetMode());
		root.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("widgetback");
		togglePref.setTitle("Remove Widget Background");
		togglePref.setSummary("Remove background from most widgets (not all)");
		togglePref.setOnPreferenceClickListener(new WidgetBGToggle());
		root.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("widgetpic");
		togglePref.setTitle(R.string.widgetpic);
		togglePref.setSummary("Don't show pictures on List widget");
		togglePref.setOnPreferenceClickListener(new WidgetPicToggle());
		root.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("widgcolor");
		togglePref.setTitle("List widget Black Theme");
		togglePref.setSummary("Default is White theme");
		togglePref.setOnPreferenceClickListener(new ListThemeToggle());
		root.addPreference(togglePref);

		// Entries and entry values both come from max_lines, so the label the user picks is
		// exactly the string WidgetLines parses. The initial summary shows the stored value, or
		// "2" when none is stored.
		ListPreference clistPref = new ListPreference(this);
		clistPref.setEntries(R.array.max_lines);
		clistPref.setEntryValues(R.array.max_lines);
		clistPref.setDialogTitle("Max lines to show");
		clistPref.setKey("maxlines");
		clistPref.setTitle("Max lines to show");
		clistPref.setSummary("Lines of text for SMS/transctiption to show: "
				+ mPrefs.getString("maxlines", "2"));
		clistPref.setOnPreferenceChangeListener(new WidgetLines());
		root.addPreference(clistPref);

		PreferenceScreen info = getPreferenceManager().createPreferenceScreen(
				this);
		info.setKey("future1");
		info.setTitle("Future List widget filter");
		info.setSummary("Current: ALL");
		info.setEnabled(false);
		root.addPreference(info);

		info = getPreferenceManager().createPreferenceScreen(this);
		info.setKey("future2");
		info.setTitle("Future List widget actions");
		info.setSummary("Display actions footer");
		info.setEnabled(false);
		root.addPreference(info);

		return root;
	}

	/**
	 * Parses the chosen entry with Integer.valueOf into AppConfig.WigetListLines and echoes it in
	 * the summary. For example, picking "3" sets the field to 3 and the summary ends in ": 3".
	 * Returning true stores the new string under maxlines.
	 */
	static class WidgetLines implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			AppConfig.WigetListLines = Integer.valueOf(newValue.toString());
			preference.setSummary("Lines of text for SMS/transctiption to show: "
					+ AppConfig.WigetListLines);
			return true;
		}
	}

	/**
	 * The checkbox has already toggled when a click listener runs, so isChecked reports the new
	 * state. Returning false lets the click continue to the framework's default handling. Checked
	 * maps to WidgetListcolor 1 and unchecked to 0.
	 */
	static class ListThemeToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			if (cb.isChecked()) {
				AppConfig.WidgetListcolor = 1;
			} else {
				AppConfig.WidgetListcolor = 0;
			}
			return false;
		}
	}

	static class WidgetPicToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppConfig.WidgetPics = cb.isChecked();
			return false;
		}
	}

	static class WidgetBGToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppConfig.WidgetBack = cb.isChecked();
			return false;
		}
	}

	/**
	 * Checked selects WidgetMode 0 and unchecked selects 1. Both branches set
	 * MessageService.WidgetDomainid to null, so any value held there is dropped whenever the mode
	 * flips.
	 */
	static class WidgetMode implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			if (cb.isChecked()) {
				AppConfig.WidgetMode = 0;
				MessageService.WidgetDomainid = null;
			} else {
				AppConfig.WidgetMode = 1;
				MessageService.WidgetDomainid = null;
			}
			return false;
		}
	}

	static class IconToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppConfig.IconCount = cb.isChecked();

			return false;
		}
	}

	static class PTRToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppConfig.NoPTR = cb.isChecked();
			return false;
		}
	}

	static class MissedToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppConfig.NoMissed = cb.isChecked();
			return false;
		}
	}

	static class SwipeToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppConfig.NoSwipe = cb.isChecked();
			return false;
		}
	}

	/**
	 * ShowDeleted is an int, so the checked state is kept as 1 or 0 rather than as a boolean.
	 */
	static class ShowDeletedToggle implements OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			if (cb.isChecked()) {
				AppConfig.ShowDeleted = 1;
			} else {
				AppConfig.ShowDeleted = 0;
			}
			return false;
		}
	}

	/**
	 * Maps a stored selection value to its display label by parsing it as a decimal index into
	 * entries_sel. val must be an integer string, since parseInt throws otherwise. An index
	 * outside the array, such as the default -1, yields an empty string; the onCreate path
	 * replaces that with the generic summary.
	 */
	String selmode(String val) {
		int i = Integer.parseInt(val);

		String mode[] = getResources().getStringArray(R.array.entries_sel);
		if (i >= 0 && i < mode.length) {
			return mode[i];
		}
		return "";
	}

	@Override
	protected void onDestroy() {
		// Each time the screen is destroyed, sends an explicit broadcast with action REFRESH to
		// SmsIntentReceiver. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver
		// even while the package is in the stopped state.
		Intent startItent = new Intent(this, SmsIntentReceiver.class);
		startItent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	    startItent.setAction("REFRESH");
		
		this.sendBroadcast(startItent);
		super.onDestroy();
	}
}

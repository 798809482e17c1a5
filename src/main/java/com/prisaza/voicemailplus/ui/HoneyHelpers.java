/*
 * Static wrappers that set an icon on a preference screen or checkbox preference, with the NewApi
 * lint check suppressed for these calls.
 */
package com.prisaza.voicemailplus.ui;

import android.annotation.SuppressLint;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

@SuppressLint("NewApi")
public class HoneyHelpers {
	public static void myseticon(PreferenceScreen p, int icon) {
		p.setIcon(icon);
	}
	
	public static void myseticon(CheckBoxPreference p, int icon) {
		p.setIcon(icon);
	}
}

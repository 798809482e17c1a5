/*
 * Locks an activity to portrait on smaller screens unless AppConfig.IgnoreOrient is set. The
 * portrait display height (the longer side) in pixels divided by the density factor gives density-independent units;
 * above 600 the orientation is left free. For example, 1920 px at density 3.0 gives 640, which
 * stays free, while 800 px at 1.5 gives about 533, which is locked. The longer side is used in
 * either orientation, so the same device measures the same however it is held.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;

public class Orient {
	public static void setportrait(Activity activity) {
		if (AppConfig.IgnoreOrient) {
			return;
		}
		
		DisplayMetrics Sinfo = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(Sinfo);
		
		Log.e("ORIENT",
				"Sinfo " +
				Sinfo.heightPixels +
				"/" +
				Sinfo.widthPixels +
				"/" +
				Sinfo.density +
				"/" +
				Sinfo.densityDpi +
				"/" +
				Sinfo.scaledDensity);
		
		float reduction = Math.max(Sinfo.heightPixels, Sinfo.widthPixels) / Sinfo.density;
		
		if (600 < reduction) {
			return;
		}
		
		Log.e("ORIENT", "Setting portrait!");
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}

package com.prisaza.voicemailplus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the calendar's new-event screen through the generic event intent, which calendars
 * before the CalendarContract API also answer.
 */
public final class CalPre4 {

	private CalPre4() {
	}

	public static void pre4addevent(Context c, String title, String description) {
		long now = System.currentTimeMillis();
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("beginTime", now);
		intent.putExtra("endTime", now + 3600000L);
		if (!(c instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("CAL", "No calendar");
		}
	}
}

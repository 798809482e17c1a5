package com.prisaza.voicemailplus.and;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

/**
 * App Widget code (large layout). Shows a header and up to two lines of text.
 * <p/>
 * The SmsIntentReceiver does the work of refreshing the widget.
 */
public final class VVMAppWidget_big extends AppWidgetProvider {
    /**
     * Start the intent receiver by sending it a refresh intent.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks SmsIntentReceiver to rebuild the widget, even when the app is in a stopped state.
        Intent intent = new Intent(context, SmsIntentReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("REFRESH");
        context.sendBroadcast(intent);
    }

    /**
     * Create the widget view.
     */
    public static RemoteViews buildUpdate(Context context, CharSequence hdr, String string) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_big);

        // When WidgetBack is set, resource 0 removes the background, leaving the widget
        // transparent.
        if (AppConfig.WidgetBack) {
            views.setInt(R.id.widget_big, "setBackgroundResource", 0);
        }else{
            views.setInt(R.id.widget_big, "setBackgroundResource", R.drawable.widget_bg_normal);
        }

        // Set a custom icon
        views.setImageViewResource(R.id.iv_icon, R.drawable.statlogo);

        // If counting new messages expected to have a string like "(n) new", "(n) saved"
        views.setTextViewText(R.id.widget_header, hdr);
        // The first line is always set. A second line is used only if present, and any further
        // lines are ignored.
        String[] lines = string.split("\n");
        int idx = 0;
        views.setTextViewText(R.id.widget_line1, lines[idx++]);
        if (idx < lines.length) views.setTextViewText(R.id.widget_line2, lines[idx++]);

        // When user clicks on widget, go to Inbox
        Intent i = new Intent(context, VoicemailPlus.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // The same request code, 0, with FLAG_UPDATE_CURRENT means repeated updates replace a
        // single pending intent rather than creating new ones.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_big, pi);

        return views;
    }

}

package com.prisaza.voicemailplus.and;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

/**
 * App Widget code. The text passed in holds one line per entry: new, old and (optionally) deleted.
 * <p/>
 * The SmsIntentReceiver does the work of refreshing the widget.
 */
public final class VVMAppWidget extends AppWidgetProvider {
    /**
     * Start the intent receiver by sending it a refresh intent.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget does not build its own view here. The explicit broadcast asks
        // SmsIntentReceiver to refresh it, and FLAG_INCLUDE_STOPPED_PACKAGES lets that broadcast
        // reach the app even when it is in a stopped state.
        Intent intent = new Intent(context, SmsIntentReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("REFRESH");
        context.sendBroadcast(intent);
    }

    /**
     * Create the widget view.
     */
    public static RemoteViews buildUpdate(Context context, String string) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Set a custom icon
        views.setImageViewResource(R.id.icon, R.drawable.pflogo);

        // If counting new messages expected to have a string like "(n) new", "(n) saved"
        String[] lines = string.split("\n");
        int idx = 0;
        views.setTextViewText(R.id.widget_new, lines[idx++]);
        if (idx < lines.length) views.setTextViewText(R.id.widget_old, lines[idx++]);
        if (idx < lines.length) {
            views.setViewVisibility(R.id.widget_deltext, View.VISIBLE);
            views.setViewVisibility(R.id.widget_deleted, View.VISIBLE);
            views.setTextViewText(R.id.widget_deleted, lines[idx++]);
        } else {
            views.setViewVisibility(R.id.widget_deltext, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_deleted, View.INVISIBLE);
        }

        // When user clicks on widget, go to Inbox
        Intent i = new Intent(context, VoicemailPlus.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 0x08000000 is the value of PendingIntent.FLAG_UPDATE_CURRENT, so the existing pending
        // intent is reused with these extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0x08000000);
        views.setOnClickPendingIntent(R.id.widget, pi);

        return views;
    }

}

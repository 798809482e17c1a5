package com.prisaza.listwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

/**
 * List widget. MessageService.updatelistwidget builds its views and binds WidgetService to the
 * message list; the SmsIntentReceiver does the work of refreshing it.
 */
public final class WidgetProvider extends AppWidgetProvider {
    /**
     * Start the intent receiver by sending it a refresh intent.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, SmsIntentReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("REFRESH");
        context.sendBroadcast(intent);
    }
}

package com.prisaza.voicemailplus.and;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.ui.VimActivity;

import java.util.AbstractList;

/**
 * App Widget code (voice instant message). One button that opens VimActivity for the first
 * account, with no recipient set.
 * <p/>
 * The SmsIntentReceiver does the work of refreshing the widget.
 */
public final class VVMVIMWidget extends AppWidgetProvider {
    /**
     * Start the intent receiver by sending it a refresh intent.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, SmsIntentReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("REFRESH");
        context.sendBroadcast(intent);
    }

    /**
     * Create the widget view.
     */
    public static RemoteViews buildUpdate(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_vim);

        // The same extras the message popup passes to VimActivity, for the first account.
        Intent i = new Intent(context, VimActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("sd", FileVMStore.DATAFILE_DIR);
        AbstractList<AccountEntry> acts = FileVMStore.getAccountEntries(false);
        if (0 < acts.size()) {
            i.putExtra("DNIS", acts.get(0).accountnumber);
            i.putExtra("pw", acts.get(0).password);
        }
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_vim, pi);

        return views;
    }

}

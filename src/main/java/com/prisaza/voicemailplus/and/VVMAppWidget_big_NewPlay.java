package com.prisaza.voicemailplus.and;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

/**
 * App Widget code (large layout with the caller's picture). Shows a header and up to two lines
 * of text; MessageService attaches the click that plays the newest new message.
 * <p/>
 * The SmsIntentReceiver does the work of refreshing the widget.
 */
public final class VVMAppWidget_big_NewPlay extends AppWidgetProvider {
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
    public static RemoteViews buildUpdate(Context context, String hdr, String string, Bitmap pic) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_big_newplay);

        if (AppConfig.WidgetBack) {
            views.setInt(R.id.widget_big_newplay, "setBackgroundResource", 0);
        }else{
            views.setInt(R.id.widget_big_newplay, "setBackgroundResource", R.drawable.widget_bg_normal);
        }

        // The caller passes no picture while the app is locked.
        if (null != pic)
            views.setImageViewBitmap(R.id.iv_icon, pic);
        else
            views.setImageViewResource(R.id.iv_icon, R.drawable.statlogo);

        views.setTextViewText(R.id.widget_header, hdr);
        String[] lines = string.split("\n");
        int idx = 0;
        views.setTextViewText(R.id.widget_line1, lines[idx++]);
        views.setTextViewText(R.id.widget_line2, idx < lines.length ? lines[idx] : "");

        return views;
    }

}

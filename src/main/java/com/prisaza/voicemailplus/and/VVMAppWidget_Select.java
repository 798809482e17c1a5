package com.prisaza.voicemailplus.and;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

/**
 * App Widget code (browse one message at a time). Shows a header, the picture and three lines of
 * the selected message, with previous, next and delete/undelete buttons; MessageService attaches
 * the click that plays the message.
 * <p/>
 * The SmsIntentReceiver does the work of refreshing the widget and passes the buttons on to
 * MessageService.
 */
public final class VVMAppWidget_Select extends AppWidgetProvider {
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
     * Create the widget view. buttons: 0 no messages (no buttons), 1 all buttons, 2 no previous
     * and next. vm is the message shown, or null.
     */
    public static RemoteViews buildUpdate(Context context, String hdr, String string, Bitmap pic,
            int buttons, Voicemail vm) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_select);

        if (AppConfig.WidgetBack) {
            views.setInt(R.id.widget_big_select, "setBackgroundResource", 0);
        }else{
            views.setInt(R.id.widget_big_select, "setBackgroundResource", R.drawable.widget_bg_normal);
        }

        if (null != pic)
            views.setImageViewBitmap(R.id.iv_icon, pic);
        else
            views.setImageViewResource(R.id.iv_icon, R.drawable.statlogo);

        views.setTextViewText(R.id.widget_header, hdr);
        String[] lines = string.split("\n");
        views.setTextViewText(R.id.widget_line1, lines[0]);
        views.setTextViewText(R.id.widget_line2, 1 < lines.length ? lines[1] : "");
        views.setTextViewText(R.id.widget_line3, 2 < lines.length ? lines[2] : "");

        int nav = 1 == buttons ? View.VISIBLE : View.GONE;
        views.setViewVisibility(R.id.widget_left, nav);
        views.setViewVisibility(R.id.widget_right, nav);
        views.setViewVisibility(R.id.widget_multi, 0 != buttons && null != vm ? View.VISIBLE : View.GONE);
        if (null != vm)
            views.setImageViewResource(R.id.widget_multi,
                    0 != vm.IsDeleted ? R.drawable.ic_undo : R.drawable.ic_action_delete);

        views.setOnClickPendingIntent(R.id.widget_left, button(context, "LEFTBUTTON", null));
        views.setOnClickPendingIntent(R.id.widget_right, button(context, "RIGHTBUTTON", null));
        views.setOnClickPendingIntent(R.id.widget_multi, button(context, "MULTIBUTTON", vm));

        return views;
    }

    /**
     * Broadcast for one button; MessageService.dobutton matches the end of the action.
     */
    private static PendingIntent button(Context context, String name, Voicemail vm) {
        Intent i = new Intent(context, SmsIntentReceiver.class);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setAction("com.prisaza.voicemailplus.and." + name);
        if (null != vm) i.putExtra("id", vm.DomainID);
        return PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}

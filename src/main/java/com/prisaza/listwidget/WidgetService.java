/*
 * Supplies the list widget's rows from a copy of MessageService.WidgetVMListvmlist. The widget
 * host calls onDataSetChanged to refresh ListFactory.items, then getCount and getViewAt build one
 * row per copied message with its name, time, optional text, and either a picture or a status
 * icon. Each row carries fill-in intents whose MESSAGE or MENU extra holds the message's DomainID
 * and completes the click template set on the widget.
 */
package com.prisaza.listwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailList;
import com.prisaza.voicemailplus.VoicemailListAdapter;
import com.prisaza.voicemailplus.and.R;

import java.util.ArrayList;

/**
 * Rows of the list widget: the messages of MessageService.WidgetVMListvmlist, the list the
 * service keeps for all widgets. A tap on a row opens the message, a tap on its picture or time
 * opens the message menu; both go through the service's LISTACTION template.
 */
public final class WidgetService extends RemoteViewsService {

    /**
     * Row icons by status plus the message-type offset, as MessageService.resizeicon.
     */
    static final int[] ICONS = {R.drawable.statlogo, R.drawable.statlogo,
            R.drawable.vm_new, R.drawable.vm_old, R.drawable.vm_del,
            R.drawable.fx_new, R.drawable.fx_old, R.drawable.fx_del,
            R.drawable.sm_new, R.drawable.sm_old, R.drawable.sm_del,
            R.drawable.miss_new, R.drawable.miss_old, R.drawable.miss_del,
            R.drawable.cr_new, R.drawable.cr_old, R.drawable.cr_del};

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent is not read, so every factory builds its rows from the same shared service
        // list.
        return new ListFactory(getApplicationContext());
    }

    static final class ListFactory implements RemoteViewsService.RemoteViewsFactory {
        final Context ctx;
        /**
         * Copy taken on each data change, so the count and the rows agree while the service
         * reloads its list.
         */
        final ArrayList<Voicemail> items = new ArrayList<Voicemail>();

        ListFactory(Context c) {
            ctx = c;
        }

        public void onCreate() {
        }

        /**
         * Rebuilds the copy from scratch. A null list leaves the copy empty, so getCount returns
         * 0, and null elements are skipped, so getViewAt never meets a null message.
         */
        public void onDataSetChanged() {
            items.clear();
            VoicemailList l = MessageService.WidgetVMListvmlist;
            if (null == l) return;
            for (int i = 0; i < l.size(); i++) {
                Voicemail vm = l.elementAt(i);
                if (null != vm) items.add(vm);
            }
        }

        public void onDestroy() {
            items.clear();
        }

        public int getCount() {
            return items.size();
        }

        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_listrow);
            // A position past the end of the copy gets the bare row layout instead of an
            // IndexOutOfBoundsException.
            if (position >= items.size()) return rv;
            Voicemail vm = items.get(position);
            int status = vm.getStatus();
            // The status indexes both color tables directly. WidgetListcolor 0 selects the white
            // colors and any other value selects the black ones.
            int color = 0 == AppConfig.WidgetListcolor ? VoicemailListAdapter.STAT_COLORS_WHITE[status]
                    : VoicemailListAdapter.STAT_COLORS_BLACK[status];

            String t = (null == vm.CNAM || 0 == vm.CNAM.length()) ? vm.ANIFormatted : vm.CNAM;
            // For MsgType 4 the name is cut to 20 characters before the part number is added. For
            // example, a 25-character name with RecordingPart 2 becomes its first 20 characters
            // followed by " (P2)".
            if (4 == vm.MsgType) {
                if (20 < t.length()) t = t.substring(0, 20);
                t += " (P" + vm.RecordingPart + ")";
            }
            rv.setTextViewText(R.id.cnamtext, t);
            rv.setTextColor(R.id.cnamtext, color);
            // Messages from today show only the time, and older ones put the date in front of it.
            rv.setTextViewText(R.id.timetext, 0 != vm.TODAY ? vm.TS : vm.DS + " " + vm.TS);
            rv.setTextColor(R.id.timetext, color);

            // Transcription or SMS text, cut to the configured number of lines.
            if (0 < AppConfig.WigetListLines && null != vm.VTT && 0 < vm.VTT.length()) {
                rv.setViewVisibility(R.id.vtttext, View.VISIBLE);
                rv.setTextViewText(R.id.vtttext, vm.VTT);
                rv.setInt(R.id.vtttext, "setMaxLines", AppConfig.WigetListLines);
                rv.setTextColor(R.id.vtttext, color);
            } else
                rv.setViewVisibility(R.id.vtttext, View.GONE);

            // WidgetPics set means no pictures ("widgetpic" preference).
            if (!AppConfig.WidgetPics) {
                rv.setViewVisibility(R.id.cimage, View.VISIBLE);
                Bitmap pic = null;
                // An exception while loading the picture counts as no picture, so the row falls
                // back to the status icon.
                try {
                    pic = vm.PIC();
                } catch (Exception e) {
                }
                if (null != pic)
                    rv.setImageViewBitmap(R.id.cimage, Bitmap.createScaledBitmap(pic, 50, 50, true));
                else
                    rv.setImageViewResource(R.id.cimage, ICONS[status + typeoffset(vm.MsgType)]);
            } else
                rv.setViewVisibility(R.id.cimage, View.GONE);

            // Extras read by MessageService.doaction.
            Intent open = new Intent();
            open.putExtra("com.prisaza.voicemailplus.widget.MESSAGE", vm.DomainID);
            // A tap on the row opens the message. The picture and the time carry the MENU extra
            // instead, so taps on them open the message menu.
            rv.setOnClickFillInIntent(R.id.widget_row, open);
            Intent menu = new Intent();
            menu.putExtra("com.prisaza.voicemailplus.widget.MENU", vm.DomainID);
            rv.setOnClickFillInIntent(R.id.cimage, menu);
            rv.setOnClickFillInIntent(R.id.timetext, menu);
            return rv;
        }

        /**
         * Gives the offset into ICONS for a message type, which is added to the status. For
         * example, MsgType 1 with status 3 gives 9 + 3 = 12, miss_old. An unlisted type uses
         * offset 0, so status 2 to 4 land on the vm_ icons.
         */
        static int typeoffset(int msgtype) {
            switch (msgtype) {
                case 1: return 9;
                case 2: return 3;
                case 3: return 6;
                case 4: return 12;
            }
            return 0;
        }

        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Ids are list positions and hasStableIds returns false, so the host does not match rows
         * to messages by id across reloads.
         */
        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return false;
        }
    }
}

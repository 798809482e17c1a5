/*
 * Binds a VoicemailList to Android list rows and redraws the rows whenever that list notifies its
 * observers. The constructor registers the adapter as an observer, caches the missed-call label
 * and builds the static icon bitmaps once through loadimages and resize. getView picks a row
 * layout from AppConfig.VTTDisplayMode and AppConfig.ColorMode, colors the row from the entry's
 * check state and status, and draws a status icon or a contact photo with a status badge. Clicks
 * on a row's buttons and checkbox go to the shared static VoicemailPlus instance through the
 * ViewHolder stored on each view. reset and clearcache drop the static bitmaps and text so the
 * next constructor reloads them.
 */
package com.prisaza.voicemailplus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;

import java.util.Observable;
import java.util.Observer;

public class VoicemailListAdapter extends BaseAdapter implements Observer {
    public static VoicemailPlus vmp;
    /**
     * The list being shown; the constructor subscribes to it, so every change it reports triggers
     * notifyDataSetChanged through update.
     */
    final VoicemailList Voicemails;
    /**
     * Set once in the constructor; if that fails it stays null and getView returns only
     * placeholder TextViews.
     */
    LayoutInflater vi;
    /**
     * Static scratch bitmaps shared by loadimages and getView: PIC holds the source picture for
     * the row being drawn and PIC2 the composed result.
     */
    static volatile Bitmap PIC, PIC2;
    /**
     * Composed icons, indexed by status plus a message-type offset; loadimages fills slots 0 and 2
     * to 16, and slot 0 being null means nothing has been loaded yet.
     */
    static volatile Bitmap[] ICONS = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Badge-sized icons made by resize at the same indexes as ICONS, drawn over contact photos and
     * over the default contact picture.
     */
    static volatile Bitmap[] ICONSSM = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    static Bitmap Lock;
    /**
     * Cached on the first construction and cleared by reset, so it is fetched from resources at
     * most once per reset.
     */
    private static String MissedText;

    /**
     * Each table has five ARGB entries indexed by Voicemail.getStatus(), so status must stay in
     * the range 0 to 4 for a lookup to succeed.
     */
    public static final int[] STAT_COLORS_WHITE = {-7682561, -16777216, -16777216, -10461088, -65485};    // object color shades if displayed on a white background
    public static final int[] STAT_COLORS_BLUE = {-7682561, -13395712, -2039584, -3092272, -39836};
    public static final int[] STAT_COLORS_PINK = {-7682561, -13395712, -16777216, -2037528, -65536};
    public static final int[] STAT_COLORS_PURPLE = {-7682561, -13395712, -16777216, -2037528, -2064256};
    public static final int[] STAT_COLORS_PINKGRAD = {-7682561, -13395712, -16777216, -8353656, -2097152};
    public static final int[] STAT_COLORS_RED = {-7682561, -13395712, -16777216, -2037528, -4671304};
    public static final int[] STAT_COLORS_BLACK = {-7682561, -458753, -253697824, -5658199, -65485};

    /**
     * Holder of the row currently being bound; getView overwrites it on each call, so it is valid
     * only within that call.
     */
    volatile ViewHolder Holder;

    /**
     * Caches a row's child views so they are looked up once per inflated view. color and mode
     * record the ColorMode and VTTDisplayMode the view was built under, and position is rewritten
     * on every bind so listeners act on the row currently shown.
     */
    static final class ViewHolder {
        public ImageView IV;
        public TextView CT, TT, ST, TO, DT, NT, VT;
        public CheckBox cb;
        public ImageView Call, Options, SMS, VIM;
        public int position;
        public int color;
        public int mode;
    }

    /**
     * Every row reports type 0, so all rows share one recycle pool; getView inflates a new view
     * instead when a recycled one was built under other settings.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 10;
    }

    /**
     * Called by the observed VoicemailList; redrawing is the only response, and data is ignored.
     */
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    /**
     * Scratch value inside getView: first the card background color, then reused for the
     * status-based text color.
     */
    private int color;

    /**
     * Reads the row position from the ViewHolder set as the checkbox tag and flips that entry's
     * check state.
     */
    private final CompoundButton.OnCheckedChangeListener checkboxclick = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            ViewHolder v = (ViewHolder) buttonView.getTag();
            toggleitem(v.position);
        }
    };

    /**
     * Handles taps on a row's call, SMS, options and record buttons; the ViewHolder tag supplies
     * the position, and taps are ignored when vmp is null or the position is outside the list.
     */
    private final View.OnClickListener viewclick = new View.OnClickListener() {

        public void onClick(View v) {

            if (null != vmp) {
                final ViewHolder vholder = ((ViewHolder) v.getTag());
                int i = vholder.position;
                if (i >= Voicemails.size() || i < 0)
                    return;
                // In action mode, SelectionMode 1 confirms the selection, 2 toggles the check and
                // 3 ignores the tap; any other value falls through to the normal button handling
                // below.
                if (VoicemailPlus.Actionmode) {
                    switch (AppConfig.SelectionMode) {
                        case 1:
                            vmp.selectionconfirm(i);
                            return;
                        case 2:
                            toggleitem(i);
                            return;
                        case 3:
                            return;

                    }
                }
                // The selected entry is recorded before dispatching, so the options menu opened
                // for popupvip works on this row.
                VoicemailPlus.setSelectedVM(i);
                switch (v.getId()) {
                    case R.id.popupcall:
                        vmp.docall(Voicemails.elementAt(i));
                        break;
                    case R.id.popupsms:
                        vmp.smsreplywrapper(Voicemails.elementAt(i));
                        break;
                    case R.id.popupvip:
                        vmp.vmOptionsMenu(VoicemailPlus.InboxView, true);
                        break;
                    case R.id.popupvim:
                        vmp.VimRecord(Voicemails.elementAt(i).ANI, Voicemails.elementAt(i).CNAM, String.valueOf(Voicemails.elementAt(i).ContactID), Voicemails.elementAt(i).DNIS);
                        break;
                }
            }
        }
    };

    /**
     * Static, so it holds no adapter reference and reaches the activity only through the static
     * vmp; returning true consumes the long press.
     */
    static class MyOnLongClickListener implements View.OnLongClickListener {

        public boolean onLongClick(View v) {
            vmp.iconhelp(v.getId());
            return true;
        }
    }

    private final View.OnLongClickListener viewlongclick = new MyOnLongClickListener();

    /**
     * Errors during setup are logged and swallowed, so a failure can leave vi null and the icons
     * unloaded while the adapter is still usable.
     */
    public VoicemailListAdapter(VoicemailList v) {
        Voicemails = v;

        try {
            vi = LayoutInflater.from(AppConfig.VMPAPP.getContext());

            // Registration makes list changes call update, which refreshes the view.
            Voicemails.addObserver(this);

            if (MissedText == null)
                MissedText = AppConfig.VMPAPP.getContext().getString(R.string.missed);

            Resources rsc = AppConfig.VMPAPP.getContext().getResources();
            // Icons are static and loadimages returns at once if they already exist, so later
            // adapters reuse them.
            loadimages(rsc);

        }
        catch (final Exception ex) {
            Log.trace("VMLA", ex);
        }
    }

    /**
     * Reports zero rows when there is no list.
     */
    public int getCount() {
        return Voicemails == null ? 0 : Voicemails.size();
    }

    public Object getItem(int position) {
        return Voicemails.getItem(position);
    }

    /**
     * Row ids are just positions, so they change when entries move.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses or inflates a row view, fills its texts from the Voicemail at position, and sets its
     * image. Any exception, such as a failed CardView cast or a bad index, is caught and gives a
     * blank TextView when an app context exists. If position is out of range or vi is null, a
     * blank TextView, or null without an app context, is returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View CurView = convertView;
        if (position <= Voicemails.getCount() && null != vi) {
            try {
                if (null != convertView) {
                    Holder = (ViewHolder) convertView.getTag();
                    // The row layout depends on the color and display modes, so a recycled view is
                    // reused only if it was built under the current ColorMode and VTTDisplayMode.
                    // Otherwise a fresh view is inflated.
                    if (Holder != null && AppConfig.ColorMode == Holder.color && AppConfig.VTTDisplayMode == Holder.mode)
                        ; //same color mode, keep going
                    else
                        CurView = null; //force new view
                }

                // A view is inflated when nothing is recycled or when the recycled one was built
                // for other color or display settings.
                if (null == CurView) {
                    Holder = new ViewHolder();
                    switch (AppConfig.VTTDisplayMode) {
                        case 0:
                            CurView = vi.inflate(R.layout.messagerow2, parent, false);
                            break;
                        case 1:
                            CurView = vi.inflate(R.layout.messagerow1, parent, false);
                            break;
                        case 2:
                            CurView = vi.inflate(R.layout.messagerow3, parent, false);
                            break;
                        case 3:
                            // For custom color 99, the light layout is used when any channel
                            // exceeds 140; for example COLOR_CUSTOM 0x00A01010 gives r = 160, so
                            // the _white variant is chosen, while 0x00404040 has all channels at
                            // 64 and gets the default one.
                            if (99 == AppConfig.ColorMode) {
                                int custom_r = (AppConfig.COLOR_CUSTOM >> 16) &0xFF;
                                int custom_g = (AppConfig.COLOR_CUSTOM >> 8) &0xFF;
                                int custom_b = AppConfig.COLOR_CUSTOM  &0xFF;
                                if (140<custom_r||140<custom_g||140<custom_b)
                                    CurView = vi.inflate(R.layout.messagerow4_white, parent, false);
                                else
                                    CurView = vi.inflate(R.layout.messagerow4, parent, false);
                            }
                            else if (1 == AppConfig.ColorMode || 4 == AppConfig.ColorMode)
                                CurView = vi.inflate(R.layout.messagerow4_white, parent, false);
                            else
                                CurView = vi.inflate(R.layout.messagerow4, parent, false);
                            break;
                        case 4:
                            // Same light-or-dark layout choice as mode 3, with the messagerow5
                            // pair.
                            if (99 == AppConfig.ColorMode) {
                                int custom_r = (AppConfig.COLOR_CUSTOM >> 16) &0xFF;
                                int custom_g = (AppConfig.COLOR_CUSTOM >> 8) &0xFF;
                                int custom_b = AppConfig.COLOR_CUSTOM  &0xFF;
                                if (140<custom_r||140<custom_g||140<custom_b)
                                    CurView = vi.inflate(R.layout.messagerow5_white, parent, false);
                                else
                                    CurView = vi.inflate(R.layout.messagerow5, parent, false);
                            }
                            else if (1 == AppConfig.ColorMode || 4 == AppConfig.ColorMode)
                                CurView = vi.inflate(R.layout.messagerow5_white, parent, false);
                            else
                                CurView = vi.inflate(R.layout.messagerow5, parent, false);
                            break;
                        case 5:
                            // Same light-or-dark layout choice as mode 3, with the messagerow6
                            // pair.
                            if (99 == AppConfig.ColorMode) {
                                int custom_r = (AppConfig.COLOR_CUSTOM >> 16) &0xFF;
                                int custom_g = (AppConfig.COLOR_CUSTOM >> 8) &0xFF;
                                int custom_b = AppConfig.COLOR_CUSTOM  &0xFF;
                                if (140<custom_r||140<custom_g||140<custom_b)
                                    CurView = vi.inflate(R.layout.messagerow6_white, parent, false);
                                else
                                    CurView = vi.inflate(R.layout.messagerow6, parent, false);
                            }
                            else if (1 == AppConfig.ColorMode || 4 == AppConfig.ColorMode)
                                CurView = vi.inflate(R.layout.messagerow6_white, parent, false);
                            else
                                CurView = vi.inflate(R.layout.messagerow6, parent, false);
                            break;
                        default: //0 is the default display style
                            CurView = vi.inflate(R.layout.messagerow2, parent, false);
                            break;
                    }
                    // Recording the settings lets a later recycle check whether this view still
                    // matches them.
                    Holder.color = AppConfig.ColorMode;
                    Holder.mode = AppConfig.VTTDisplayMode;
                    // Any of these children may be missing from a given layout and so be null;
                    // each use below checks for null first.
                    Holder.CT = (TextView) CurView.findViewById(R.id.cnamtext);
                    Holder.TT = (TextView) CurView.findViewById(R.id.timetext);
                    Holder.NT = (TextView) CurView.findViewById(R.id.numbertext);
                    Holder.VT = (TextView) CurView.findViewById(R.id.vtttext);
                    Holder.ST = (TextView) CurView.findViewById(R.id.sizetext);
                    Holder.TO = (TextView) CurView.findViewById(R.id.totext);
                    Holder.DT = (TextView) CurView.findViewById(R.id.datetext);
                    Holder.IV = (ImageView) CurView.findViewById(R.id.cimage);
                    Holder.cb = (CheckBox) CurView.findViewById(R.id.checkBox1);

                    // With pictures off the image view is hidden once here, and the bind returns
                    // before any bitmap work.
                    if (AppConfig.NoListPics)
                        Holder.IV.setVisibility(View.GONE);

                when:
                    {     //only set up once, when a new view is created

                        // Only display modes above 2 get the popup buttons and a visible checkbox;
                        // each button found gets the holder as its tag and the shared listeners.
                        if (2 < AppConfig.VTTDisplayMode) {
                            Holder.Call = (ImageView) CurView.findViewById(R.id.popupcall);
                            Holder.SMS = (ImageView) CurView.findViewById(R.id.popupsms);
                            Holder.Options = (ImageView) CurView.findViewById(R.id.popupvip);
                            Holder.VIM = (ImageView) CurView.findViewById(R.id.popupvim);

                            if (null != Holder.cb)
                                Holder.cb.setVisibility(View.VISIBLE);
                            if (null != Holder.Call) {
                                // Keeping the buttons unfocusable lets the list row still receive
                                // focus and item clicks.
                                Holder.Call.setFocusable(false);
                                Holder.Call.setTag(Holder);
                                Holder.Call.setOnClickListener(viewclick);
                                Holder.Call.setOnLongClickListener(viewlongclick);
                            }

                            if (null != Holder.SMS) {
                                Holder.SMS.setFocusable(false);
                                Holder.SMS.setTag(Holder);
                                Holder.SMS.setOnClickListener(viewclick);
                                Holder.SMS.setOnLongClickListener(viewlongclick);
                            }
                            if (null != Holder.Options) {
                                Holder.Options.setFocusable(false);
                                Holder.Options.setTag(Holder);
                                Holder.Options.setOnClickListener(viewclick);
                                Holder.Options.setOnLongClickListener(viewlongclick);
                            }

                            if (null != Holder.VIM) {
                                Holder.VIM.setFocusable(false);
                                Holder.VIM.setTag(Holder);
                                Holder.VIM.setOnClickListener(viewclick);
                                Holder.VIM.setOnLongClickListener(viewlongclick);
                            }
                        }
                        // Stores the holder so the recycle check at the top of getView can find
                        // it.
                        CurView.setTag(Holder);
                    }//end when
                }

                // Updated on every bind, so a recycled view's listeners, which share this holder,
                // act on the row it now shows.
                Holder.position = position;
                if (null != Holder.cb)
                    Holder.cb.setTag(Holder);

                Voicemail currentVM = Voicemails.elementAt(position);

                if (currentVM != null) {


                    //set voicemail background color
                    if (currentVM.IsChecked == 0) {
                        switch (AppConfig.ColorMode) {
                            case 0:
                                color = -16777216;
                                break;
                            case 1:
                                color = -1;
                                break;
                            case 2:
                                color = -13618992;
                                break;
                            case 3:
                                color = -7319297;
                                break;
                            case 4:
                                color = -128;
                                break;
                            case 5:
                                color = -28512;
                                break;
                            case 6:
                                color = -16738152;
                                break;
                            case 7:
                                color = -2076592;
                                break;
                            case 99:
                                // Forces full opacity onto the custom RGB value; for example
                                // 0x00123456 becomes 0xFF123456.
                                color = 0xFF000000 | AppConfig.COLOR_CUSTOM; // 0x??RRGGBB
                                break;
                        }
                    }
                    else {
                        // Checked rows get the same highlight whatever the color mode.
                        switch (AppConfig.ColorMode) {
                            case 0:
                                color = -1333082625;
                                break;
                            case 1:
                                color = -1333082625;
                                break;
                            case 2:
                                color = -1333082625;
                                break;
                            case 3:
                                color = -1333082625;
                                break;
                            case 4:
                                color = -1333082625;
                                break;
                            case 5:
                                color = -1333082625;
                                break;
                            case 6:
                                color = -1333082625;
                                break;
                            case 7:
                                color = -1333082625;
                                break;
                            case 99:
                                color = -1333082625;
                                break;
                        }
                    }

                    // The root of every row layout is cast to a CardView, so each layout must have
                    // one at its root.
                    CardView cv = (CardView) CurView;
                    cv.setCardBackgroundColor(color);
                    // Flat view removes elevation and corner radius so the rows draw as plain
                    // rectangles.
                    if (AppConfig.FLATVIEW) {
                        cv.setCardElevation(0f);
                        cv.setRadius(0);
                        cv.setMaxCardElevation(0f);

                    }


                    if (null != Holder.cb) {
                        // Removing the listener first keeps the setChecked call below from firing
                        // checkboxclick and toggling the entry again.
                        Holder.cb.setOnCheckedChangeListener(null);
                        if (currentVM.IsChecked == 0)
                            Holder.cb.setChecked(false);
                        else
                            Holder.cb.setChecked(true);
                        Holder.cb.setOnCheckedChangeListener(checkboxclick);
                    }

                    // status is both the index into the color tables and part of the icon index
                    // below.
                    int status = currentVM.getStatus();
                    switch (AppConfig.ColorMode) {
                        case 0:
                            color = STAT_COLORS_BLACK[status];
                            break;
                        case 1:
                            color = STAT_COLORS_WHITE[status];
                            break;
                        case 2:
                            color = STAT_COLORS_BLUE[status];
                            break;
                        case 3:
                            color = STAT_COLORS_PURPLE[status];
                            break;
                        case 4:
                            color = STAT_COLORS_WHITE[status];
                            break;
                        case 5:
                            color = STAT_COLORS_PINK[status];
                            break;
                        case 6:
                            color = STAT_COLORS_PINK[status];
                            break;
                        case 7:
                            color = STAT_COLORS_RED[status];
                            break;
                        case 99: {
                            int custom_r = (AppConfig.COLOR_CUSTOM >> 16) &0xFF;
                            int custom_g = (AppConfig.COLOR_CUSTOM >> 8) &0xFF;
                            int custom_b = AppConfig.COLOR_CUSTOM  &0xFF;
                            // Custom colors use the white-background palette when any channel
                            // exceeds 140, the same test that chooses the layout.
                            if (140<custom_r||140<custom_g||140<custom_b)
                                color = STAT_COLORS_WHITE[status];
                            else
                                color = STAT_COLORS_BLACK[status];
                            break; // 0x??RRGGBB
                        }
                    }

                    //choose icon based on Message type
                    int iconnum = 0;
                    // MsgType 1 to 4 map to offsets 9, 3, 6 and 12; others keep 0. Adding status
                    // picks the icon, so MsgType 2 with status 2 gives slot 5, which loadimages
                    // fills from fx_new.
                    switch (currentVM.MsgType) {
                        case 1:
                            iconnum = 9;
                            break;
                        case 2:
                            iconnum = 3;
                            break;
                        case 3:
                            iconnum = 6;
                            break;
                        case 4:
                            iconnum = 12;
                            break;
                    }

                    int style = Typeface.NORMAL;
                    // Status 2 rows are drawn in bold.
                    if (2 == status)
                        style = Typeface.BOLD;

                    if (null != Holder.CT) {
                        String t;
                        // Falls back to the formatted number when there is no caller name.
                        if (currentVM.CNAM.length() != 0)
                            t = currentVM.CNAM;
                        else
                            t = currentVM.ANIFormatted;
                        // For MsgType 4 the label is cut to 20 characters and the part number
                        // appended; a 25-character name with RecordingPart 2 becomes its first 20
                        // characters plus " (P2)".
                        if (4 == currentVM.MsgType) {
                            final int max_caller_name_length = 20;
                            if (max_caller_name_length < t.length())
                                t = t.substring(0, max_caller_name_length);
                            t += " (P" + currentVM.RecordingPart + ')';
                        }

                        Holder.CT.setText(t);
                        Holder.CT.setTextColor(color);
                        Holder.CT.setTypeface(null, style);
                    }

                    if (null != Holder.NT) {
                        Holder.NT.setText(currentVM.ANIFormatted);
                        Holder.NT.setTextColor(color);
                        Holder.NT.setTypeface(null, style);
                    }

                    if (null != Holder.TT) {
                        // Entries from today show TS in the time field with an empty date field;
                        // older ones show DS in the time field and TS in the date field.
                        if (0 != currentVM.TODAY)
                            Holder.TT.setText(currentVM.TS);
                        else
                            Holder.TT.setText(currentVM.DS);
                        Holder.TT.setTextColor(color);
                        Holder.TT.setTypeface(null, style);
                    }

                    if (null != Holder.DT) {
                        if (0 != currentVM.TODAY)
                            Holder.DT.setText("");//no date on messages today
                        else
                            Holder.DT.setText(currentVM.TS);
                        Holder.DT.setTextColor(color);
                        Holder.DT.setTypeface(null, style);
                    }

                    if (null != Holder.VT) {
                        // The transcript field is shown only when there is non-empty text and is
                        // collapsed otherwise.
                        if (null != currentVM.VTT && 0 < currentVM.VTT.length()) {
                            Holder.VT.setVisibility(View.VISIBLE);
                            Holder.VT.setText(currentVM.VTT);
                            Holder.VT.setTextColor(color);
                            Holder.VT.setTypeface(null, style);
                        }
                        else
                            Holder.VT.setVisibility(View.GONE);
                    }


                    if (null != Holder.ST) {
                        // MsgType 1 shows the cached missed label instead of a duration.
                        if (1 == currentVM.MsgType)//hide duration misses
                            Holder.ST.setText(MissedText);//show the word "missed" instead of a duration
                        else
                            Holder.ST.setText(currentVM.Duration);
                        Holder.ST.setTextColor(color);
                        Holder.ST.setTypeface(null, style);
                    }

                    if (null != Holder.TO) {
                        if (AppConfig.PowerUser) {
                            Holder.TO.setVisibility(View.VISIBLE);

                            // Account -1 shows the called number; any other value is used as an
                            // index into AppConfig.AccountList.
                            if (-1 == currentVM.Account)
                                Holder.TO.setText(currentVM.CalledNumFormatted);
                            else
                                Holder.TO.setText(AppConfig.AccountList.get(currentVM.Account).accountname);
                            Holder.TO.setTextColor(color);
                            Holder.TO.setTypeface(null, style);
                        }
                        else {//not power user use INVISIBLE instead of GONE to maintain layout
                            Holder.TO.setVisibility(View.INVISIBLE);
                        }
                    }

                    // This early return skips the bitmap work and the reset of PIC and PIC2 at the
                    // end.
                    if (AppConfig.NoListPics)//don't load pics
                        return CurView;

                    // PIC is assigned only for entries with a positive ContactID; otherwise its
                    // current value decides the branch below, which is why it is cleared after
                    // each bound row.
                    if (0 < currentVM.ContactID)PIC = currentVM.PIC();

                    // Without a photo the cached composed icon is shown; for a locked entry the
                    // lock is drawn onto a new copy so the shared cached icon stays unchanged.
                    if (null == PIC) {   //no contact photo
                        if (0 == currentVM.Locked)
                            Holder.IV.setImageBitmap(ICONS[status + iconnum]);
                        else {
                            PIC = ICONS[status + iconnum];
                            PIC2 = Bitmap.createBitmap(PIC.getWidth(), PIC.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvasb = new Canvas(PIC2);
                            canvasb.drawBitmap(PIC, 0, 0, null);
                            canvasb.drawBitmap(Lock, 0, 0, null);
                            Holder.IV.setImageBitmap(PIC2);
                        }
                    }
                    else {   //has a contact photo
                        // Builds a mask the size of the photo; only its alpha matters, since
                        // DST_IN keeps the destination pixels where the mask is opaque.
                        final int w = PIC.getWidth(), h = PIC.getHeight();
                        Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(rounder);
                        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        xferPaint.setColor(Color.RED);
                        // roundType 0 gives rounded corners of radius 15, 1 a circle centered in
                        // the bitmap, and 2 a circle of radius w centered on the top-left corner;
                        // any other value draws no shape.
                        switch (AppConfig.roundType) {
                            case 0:
                                canvas.drawRoundRect(new RectF(0, 0, w, h), 15.0f, 15.0f, xferPaint);
                                break;//creates round rect contacts
                            case 1:
                                canvas.drawCircle(w / 2, h / 2, h / 2, xferPaint);
                                break; //creates circular contacts
                            case 2:
                                canvas.drawCircle(0, 0, w, xferPaint);
                                break;
                            default:
                                break;
                        }

                        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        PIC2 = Bitmap.createBitmap(PIC.getWidth(), PIC.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvasc = new Canvas(PIC2);
                        canvasc.drawBitmap(PIC, 0, 0, null);
                        // The small status icon is drawn at the bottom-left corner, at y = photo
                        // height minus icon height.
                        canvasc.drawBitmap(ICONSSM[status + iconnum], 0, PIC2.getHeight() - ICONSSM[status + iconnum].getHeight(), null);
                        if (0 != currentVM.Locked)
                            canvasc.drawBitmap(Lock, 0, 0, null);
                        // Drawing the mask last with DST_IN clips the photo, badge and lock
                        // together to the chosen shape.
                        if (!AppConfig.norounder)
                            canvasc.drawBitmap(rounder, 0, 0, xferPaint);
                        Holder.IV.setImageBitmap(PIC2);

                    }

                }

                else {
                    // A null entry returns the prepared view without filling it.
                    return CurView;
                }
            }
            catch (final Exception ex) {
                // On failure a blank TextView is returned when a context exists; otherwise CurView
                // stays null and falls through to the return below.
                CurView = null;
                if (null != AppConfig.VMPAPP) {
                    CurView = new TextView(AppConfig.VMPAPP.getContext());
                    return CurView;
                }
            }
            // Clears the shared scratch bitmaps so the next row cannot pick up this row's picture.
            PIC = PIC2 = null;
        }
        else { //position out of range or no inflater
            if (null == AppConfig.VMPAPP)
                CurView = null;//no object to use context from
            else
                CurView = new TextView(AppConfig.VMPAPP.getContext());
        }

        return CurView;
    }//end getview

    /**
     * Decodes the drawable and scales it into ICONSSM[id] with a side of 25 times
     * AppConfig.ScaleDens; if decoding returns null the slot is left unchanged.
     */
    private static void resize(int id, int r, Resources rsc) {
        Bitmap p = BitmapFactory.decodeResource(rsc, r);
        if (null != p) {
            Matrix matrix = new Matrix();
            final int width = p.getWidth(), height = p.getHeight();
            matrix.postScale(25 * AppConfig.ScaleDens / width, 25 * AppConfig.ScaleDens / height);
            ICONSSM[id] = Bitmap.createBitmap(p, 0, 0, width, height, matrix, true);
        }
    }//end resize

    /**
     * Flips IsChecked between 0 and 1. Checking also records the entry's DomainID and the selected
     * index, then the entry is updated and vmp.updatechecks runs. Any exception is caught and
     * ignored, so steps already done stay in place.
     */
    void toggleitem(int i) {
        try {
            if (null != Voicemails) {
                if (Voicemails.elementAt(i).IsChecked == 0) { //check
                    Voicemails.elementAt(i).IsChecked = 1;
                    AppConfig.SelectedDomainid = Voicemails.elementAt(i).DomainID;
                    VoicemailPlus.SelectedEntry = i;
                }
                else { //uncheck
                    Voicemails.elementAt(i).IsChecked = 0;
                }
                Voicemails.elementAt(i).update(false);

                vmp.updatechecks();
            }
        }
        catch (final Exception x) {

        }
    }//end toggleitem

    /**
     * Empties both icon caches so loadimages will rebuild them, since it tests ICONS[0].
     */
    public static void clearcache() {
        for (int i = 0; i < ICONS.length; i++)
            ICONS[i] = null;

        for (int i = 0; i < ICONSSM.length; i++)
            ICONSSM[i] = null;
    }

    /**
     * Drops every static reference, including vmp and the cached label, so the next construction
     * starts from scratch.
     */
    public static void reset() {
        vmp = null;
        PIC = null;
        PIC2 = null;
        Lock = null;
        clearcache();

        MissedText = null;

    }

    /**
     * Runs only when ICONS[0] is null. Each badge icon is loaded with resize, then drawn onto the
     * default contact picture and clipped to the chosen shape to fill ICONS at the same index.
     */
    private static void loadimages(Resources rsc) {
        if (null == ICONS[0]) { //load icons
            resize(0, R.drawable.statlogo, rsc);
            resize(2, R.drawable.vm_new, rsc);
            resize(3, R.drawable.vm_old, rsc);
            resize(4, R.drawable.vm_del, rsc);
            resize(5, R.drawable.fx_new, rsc);
            resize(6, R.drawable.fx_old, rsc);
            resize(7, R.drawable.fx_del, rsc);
            resize(8, R.drawable.sm_new, rsc);
            resize(9, R.drawable.sm_old, rsc);
            resize(10, R.drawable.sm_del, rsc);
            resize(11, R.drawable.miss_new, rsc);
            resize(12, R.drawable.miss_old, rsc);
            resize(13, R.drawable.miss_del, rsc);
            resize(14, R.drawable.cr_new, rsc);
            resize(15, R.drawable.cr_old, rsc);
            resize(16, R.drawable.cr_del, rsc);

            // The lock overlay is scaled to the same 50 times ScaleDens square as the default
            // contact picture, so drawing both at (0, 0) lines them up.
            Lock = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(rsc, R.drawable.ic_lock), (int) (50 * AppConfig.ScaleDens), (int) (50 * AppConfig.ScaleDens), true);

            //load the default contact pic


            PIC = BitmapFactory.decodeResource(rsc, R.drawable.emptycontact);
            PIC = Bitmap.createScaledBitmap(PIC, (int) (50 * AppConfig.ScaleDens), (int) (50 * AppConfig.ScaleDens), true);

            // Same mask construction and roundType rules as in getView, applied once to the
            // default picture size.
            final int w = PIC.getWidth(), h = PIC.getHeight();
            Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rounder);
            Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            xferPaint.setColor(Color.RED);
            switch (AppConfig.roundType) {
                case 0:
                    canvas.drawRoundRect(new RectF(0, 0, w, h), 15.0f, 15.0f, xferPaint);
                    break;//creates round rect contacts
                case 1:
                    canvas.drawCircle(w / 2, h / 2, h / 2, xferPaint);
                    break; //creates circular contacts
                case 2:
                    canvas.drawCircle(0, 0, w, xferPaint);
                    break;
                default:
                    break;
            }

            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Covers ids 0 to 16 and skips 1, matching the slots resize filled; each ICONS entry
            // gets its own new bitmap.
            for (int id = 0; 17 > id; id++) {        //go though each icon
                if (1 == id) continue;                            //ignore 1
                PIC2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvasc = new Canvas(PIC2);
                canvasc.drawBitmap(PIC, 0, 0, null);
                canvasc.drawBitmap(ICONSSM[id], 0, PIC2.getHeight() - ICONSSM[id].getHeight(), null);
                if (!AppConfig.norounder)
                    canvasc.drawBitmap(rounder, 0, 0, xferPaint);
                ICONS[id] = PIC2;
            }
            // Drops the last scratch reference; the final icon is still held in ICONS.
            PIC2 = null;
        }
    }

}

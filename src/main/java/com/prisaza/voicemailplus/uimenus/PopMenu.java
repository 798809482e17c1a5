package com.prisaza.voicemailplus.uimenus;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pop-up action menu: one row per PopItem in a PopupWindow. Rows with click false are headers;
 * a tap on any other row closes the menu (unless the item is sticky) and reports the item's
 * actionId.
 */
public class PopMenu {

	public interface OnActionItemClickListener {
		void onItemClick(PopMenu source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final LinearLayout items;
	private final PopupWindow window;
	private final int pad;
	private OnActionItemClickListener clickListener;
	private OnDismissListener dismissListener;

	/**
	 * orientation is a LinearLayout orientation: 1 (VERTICAL) lists the rows top to bottom.
	 */
	public PopMenu(Context c, int orientation) {
		context = c;
		pad = (int) (12 * c.getResources().getDisplayMetrics().density);
		items = new LinearLayout(c);
		items.setOrientation(orientation);
		ViewGroup scroll = LinearLayout.HORIZONTAL == orientation ? new HorizontalScrollView(c) : new ScrollView(c);
		scroll.addView(items);
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xf0303030));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (null != dismissListener)
					dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(final PopItem item) {
		final int pos = items.getChildCount();
		TextView row = new TextView(context);
		row.setText(0 != item.text ? context.getString(item.text) : item.textstring);
		row.setTextSize(17);
		row.setTextColor(0 != item.color ? item.color : 0xffffffff);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinWidth(pad * 16);
		if (0 != item.icon) {
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
			row.setCompoundDrawablePadding(pad);
		}
		if (item.click) {
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// closed first, so a listener that opens a new menu is not cleared by this one's dismiss
					if (!item.sticky)
						dismiss();
					if (null != clickListener)
						clickListener.onItemClick(PopMenu.this, pos, item.actionId);
				}
			});
		} else {
			row.setTypeface(Typeface.DEFAULT_BOLD);
			row.setBackgroundColor(0xff202020);
		}
		if (0 != item.helptext) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					Toast.makeText(context, item.helptext, Toast.LENGTH_LONG).show();
					return true;
				}
			});
		}
		items.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener l) {
		clickListener = l;
	}

	public void setOnDismissListener(OnDismissListener l) {
		dismissListener = l;
	}

	/**
	 * Drops the menu below anchor, moved by xoff/yoff; a non-zero gravity aligns it to the anchor.
	 */
	public void show(View anchor, int xoff, int yoff, int gravity) {
		if (0 == gravity)
			window.showAsDropDown(anchor, xoff, yoff);
		else
			window.showAsDropDown(anchor, xoff, yoff, gravity);
	}

	public void showCentered(View v) {
		window.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	// Safe to call again after the menu has closed.
	public void dismiss() {
		if (window.isShowing())
			window.dismiss();
	}

	public boolean isVisible() {
		return window.isShowing();
	}
}

package com.prisaza.multicontact;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Token input of the forward screen (layout id forwardloc): each chosen destination shows as a
 * rounded chip with its name.
 */
public class ContactsCompletionView extends TokenCompleteTextView<MultiContact.Person> {

	public ContactsCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getViewForObject(MultiContact.Person p) {
		TextView t = new TextView(getContext());
		t.setText(p.cmask != null ? p.cmask : p.name);
		t.setTextColor(0xff000000);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		t.setPadding(2 * pad, pad, 2 * pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xffdddddd);
		bg.setCornerRadius(3 * pad);
		t.setBackground(bg);
		return t;
	}

	/**
	 * A destination typed in full: an e-mail address when it holds '@', otherwise a number.
	 */
	@Override
	protected MultiContact.Person defaultObject(String text) {
		MultiContact.Person p = new MultiContact.Person();
		if (text.indexOf('@') > 0)
			p.email = text;
		else
			p.phone = text;
		p.name = text;
		p.lcname = text.toLowerCase();
		p.cmask = text;
		return p;
	}
}

/*
 * Feeds a navigation spinner from a list of BoxNavEntry rows that the caller holds: the closed
 * spinner shows a label with an optional count, and the drop-down shows label and count in
 * separate views in the row's colour. The adapter reads the caller's list directly instead of
 * ArrayAdapter's own storage, and as an Observer it redraws whenever the observed object notifies
 * it.
 */
package com.prisaza.voicemailplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

final public class  BoxNavAdapter extends ArrayAdapter<BoxNavEntry> implements Observer {
	final ArrayList<BoxNavEntry> Nav;
	private final LayoutInflater vi;
	
	public BoxNavAdapter(final Context context,final int textViewResourceId,
			final ArrayList<BoxNavEntry> navlist) {
		// The superclass is given no items, so getCount and getItem are overridden to read Nav.
		super(context, textViewResourceId);
		Nav=navlist;
		vi=LayoutInflater.from(context);
	}
	
	@Override
	public View getDropDownView(final int position,View convertView,final ViewGroup parent) {
		return getCustomView(position,parent);
    }
	
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		   final View v=vi.inflate(R.layout.nav_spinner_item, parent,false);
		   // A position past the list end is logged and gets the inflated row with no text set.
		   if(position<Nav.size()) {
			   TextView tt = (TextView) v.findViewById(android.R.id.text1);
			   if (Nav.get(position).num>0) {
				   tt.setText(" "+UtilGenie.joinfixed(Nav.get(position).text,"("+Nav.get(position).num+")",15));
			   }
			   else
				   tt.setText(Nav.get(position).text);
		   } else
			   Log.e("BNA","GV pos = "+position);
		   v.setId(position);
		return v;
	}

	
	private View getCustomView(final int position, final ViewGroup parent) {
	     final View row = vi.inflate(R.layout.navrow, parent,false);
	     final TextView tvname = (TextView) row.findViewById(R.id.type);
	     // Colour 0 keeps the layout's own text colour, and a count of 0 or less leaves the count
	     // view as the layout has it.
	     if (Nav.get(position).color!=0)
	    	 tvname.setTextColor(Nav.get(position).color);
	     tvname.setText(Nav.get(position).text); 
		 
	     final TextView tvcount = (TextView) row.findViewById(R.id.count);
	     if(Nav.get(position).num>0)
	    	 tvcount.setText(String.valueOf(Nav.get(position).num));
	     if (Nav.get(position).color!=0)
	    	 tvcount.setTextColor(Nav.get(position).color);
	     row.setId(position);
	    return row;
	}
	
	@Override
	public int getCount() {
		return Nav.size();
	}

	@Override
	public BoxNavEntry getItem(final int pos) {
		return Nav.get(pos);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public void update(final Observable observable, final Object data) {
			this.notifyDataSetChanged();
	}
	
}

/*
 * Feeds a grid of CallerInfo entries where each cell shows a name and a picture. Cells are reused
 * through a ViewHolder kept in the view's tag, and the picture is chosen by the entry's id.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisaza.voicemailplus.and.R;

import java.util.AbstractList;

/** 
 * Contacts Grid
 * 
 */
class ContactsGridAdapter extends BaseAdapter {
	final Activity activity;
	
	/**
	 * Backing list read directly for count, items and cells; the grid shows it in list order.
	 */
	final AbstractList<ManageAudio.CallerInfo> cinfo;
	/**
	 * This is the adapter for loading the contacts grid
	 * @param act 
	 * @param info 
	 */
	public ContactsGridAdapter(Activity act,AbstractList<ManageAudio.CallerInfo> info) {
		cinfo=info;
		activity=act;
	}
	
	@Override
	public int getCount() {
		return cinfo.size();
	}
	
	@Override
	public Object getItem(int position) {
		return cinfo.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The item id is the position, so ids stay stable only while the list order does.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder view;
		LayoutInflater inflator = activity.getLayoutInflater();
		// A new cell is inflated once and its views are cached in the tag; a recycled cell reuses
		// them, so the text and image are set again every time.
		if (convertView == null) {
			view = new ViewHolder();
			convertView = inflator.inflate(R.layout.callersel, null);
			view.txtViewTitle = (TextView) convertView.findViewById(R.id.name);
			view.imgViewFlag = (ImageView) convertView.findViewById(R.id.cpic);
			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
		}
		view.txtViewTitle.setText(cinfo.get(position).name);
		switch (cinfo.get(position).id) {
			// For id 0 a null pic clears whatever image the recycled cell already held.
			case 0:
				if (cinfo.get(position).pic!=null)
					view.imgViewFlag.setImageBitmap(cinfo.get(position).pic);
				else
					view.imgViewFlag.setImageDrawable(null);
				break;
			case 1:
			// Ids 1 and 2 share the add-contact icon. Other ids clear the image.
			case 2:
				view.imgViewFlag.setImageResource(R.drawable.add_contact);
				break;
			case 3:
				view.imgViewFlag.setImageResource(R.drawable.add_group);
				break;
			default:
				view.imgViewFlag.setImageDrawable(null);
				break;
		}
		return convertView;
	}
	
	private static final class ViewHolder {
		public ImageView imgViewFlag;
		public TextView txtViewTitle;
	}
	
}

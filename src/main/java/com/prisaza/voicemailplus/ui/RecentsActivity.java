/*
 * Shows the recipient lists saved in the ".vimrecents" file as a list and hands the one the user
 * picks back to the calling activity as the "val" extra. onCreate binds the adapter and calls
 * updateInfo. updateInfo clears the rows, shows a progress dialog and starts a worker thread that
 * runs getrecents. getrecents parses the file and posts the entries back to the UI thread, which
 * fills the adapter and dismisses the dialog. A tap or a long press ends the activity through
 * returnSelected, and the menu's clear item empties the file and reloads.
 */
package com.prisaza.voicemailplus.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.util.AbstractList;
import java.util.ArrayList;

public final class RecentsActivity extends ListActivity {
   

    private class EntryAdapter extends ArrayAdapter<RecentEntry> {
        private final AbstractList<RecentEntry> items;

        public EntryAdapter(Context context, int textViewResourceId, AbstractList<RecentEntry> ritems) {
            super(context, textViewResourceId, ritems);
            items = ritems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)RecentsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.recentrow, null);
            }
            RecentEntry o = items.get(position);
            if (o != null) {
                TextView tt = (TextView) v.findViewById(R.id.toptext);
                TextView bt = (TextView) v.findViewById(R.id.middletext);
                
                if (tt != null) {
                      tt.setText(o.contactlist);                            
                }
                if(bt != null){
                	bt.setText((o.sent));
                }
               
            }
            return v;
        }
    }
    
    static final class RecentEntry {
        public String contactlist;
        public String sent;
    }

    ArrayList<RecentEntry> entries;
    EntryAdapter v_adapter;
    ProgressDialog ProgDialog; 
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is what onOptionsItemSelected matches to clear the stored recents.
        menu.add(0, 0, 0, R.string.clear);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	case 0:
	    		// Overwriting the file with an empty string leaves getrecents nothing to parse, so
	    		// the reload shows the empty view.
	    		FileVMStore.writefile(".vimrecents", "");
	    		updateInfo();
	    		break;
	    	case 1:
	    		return true;
        }
        return false;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recentmain);        
        this.entries = new ArrayList<RecentEntry>();
        // The adapter is built over this first entries list, so it is the list the rows are drawn
        // from.
        this.v_adapter = new EntryAdapter(this, R.layout.recentrow, entries);
        setListAdapter(this.v_adapter);
        final ListView lv = getListView();
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {       
        	@Override
        	 public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
               returnSelected(pos);
               return true;
        	 }
        });
        
        this.updateInfo();
    }
    
    
    /**
     * Example: a stored " Ann,Bob, " trims to "Ann,Bob," and loses one trailing comma, giving
     * "Ann,Bob". Only one comma is stripped.
     */
    void returnSelected(int pos){
    	final RecentEntry re = this.entries.get(pos);
    	String rs = re.contactlist.trim();
    	if(rs.endsWith(",")){
    		rs = rs.substring(0, rs.length()-1);  //strip last comma
    	}
    	final Intent myIntent = new Intent();
   	 	myIntent.putExtra("val", rs);
        setResult(RESULT_OK, myIntent);
        finish();
    }
    private void updateInfo(){
    	
    	// Runs before the worker starts, so the old rows vanish while the dialog is up.
    	if(this.entries != null){
    		this.entries.clear();
    		this.v_adapter.clear();
    		this.v_adapter.notifyDataSetChanged();
    	}
    	// Entries were just cleared, so this shows the empty view until the worker's results
    	// arrive.
    	updateLogActivity();
    	this.ProgDialog = ProgressDialog.show(this, getString(R.string.pleasewait), getString(R.string.retrievedata), true);
    	 Thread thread = new Thread(null, new Runnable(){
    		   
    		  public void run() {
    			  Looper.prepare();
    			  getrecents();
    			  
    		  }
    		}, 
    		  "GetEntB");
    		 thread.start();
    }
    
    
    @Override
	 protected void onListItemClick(ListView l, View v, int pos, long id) {
    	super.onListItemClick(l, v, pos, id);
    	this.returnSelected(pos);
	 }
    
   
    void getrecents(){
    	// From here this.entries is a new list, apart from the one the adapter draws from. The UI
    	// thread below copies the entries into the adapter with add.
    	this.entries = new ArrayList<RecentEntry>();
    	
		String allx = FileVMStore.readfile(".vimrecents");
		if(allx != null){
			String [] lines = allx.split("\n");
			if(lines.length > 0){
					for(String line:lines){
						Log.d("RECENTS",line);
						// each line is "sent\rcontactlist"
						String [] parts = line.split("\r");
						// Example: "x\rAnn,Bob," splits into two parts, giving sent "x" and
						// contactlist "Ann,Bob,". A blank line or a line with no "\r" yields one
						// part and is skipped.
						if(2 == parts.length){
							final RecentEntry thisone = new RecentEntry();
							thisone.contactlist = parts[1];
							thisone.sent = parts[0];
							this.entries.add(thisone);
						}
					}
			}
		}
		// Adapter and view changes are posted to the UI thread because this method runs on the
		// worker thread.
		runOnUiThread(new Runnable() { 
	        public void run() {
	        	updateLogActivity();
	        	if(RecentsActivity.this.entries != null && RecentsActivity.this.entries.size() > 0){
	        		RecentsActivity.this.v_adapter.notifyDataSetChanged();
	        		for(RecentEntry i:RecentsActivity.this.entries){
	        			
	        			// Adding through the adapter puts each entry in the adapter's own list, in
	        			// file order. That matches the positions returnSelected looks up in
	        			// this.entries.
	        			RecentsActivity.this.v_adapter.add(i);
	        		}
	        	}
	        	// Refreshes even when nothing was parsed, so a cleared list is redrawn.
	        	RecentsActivity.this.v_adapter.notifyDataSetChanged();
	        	if(ProgDialog != null){
		        	try{
		        		ProgDialog.dismiss();
		    	   	}catch(Exception ee){        		
		    	   		
		    	   	}
	        	}
	        }
		});
    }
  
    
    void updateLogActivity(){
    			// Toggles the empty-list message on whether this.entries has any items.
    			final TextView emptylist = (TextView) findViewById(R.id.empty);
    		    if((entries != null && entries.size() != 0)){
    		        emptylist.setVisibility(View.GONE);
    		    }
    		    else{
    		        emptylist.setVisibility(View.VISIBLE);
    		    }
   }
    
  
    
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean dead = false;
        switch(keyCode){
            // Back closes the activity and consumes the key. Any other key returns false, so it is
            // reported unhandled.
            case KeyEvent.KEYCODE_BACK:
            	finish();
            	dead=true;
            	break;
            default:
                ;
        }
        
        return(dead);
    }   
}

/*
 * Shows the phone's contacts filtered by a block flag (vm). The user can flip that flag for one
 * contact from a popup, for many at once from a checkbox action mode, for numbers picked from the
 * call log, or for a newly typed contact. Every reload goes through updateInfo, which starts a
 * worker thread running getlog; getlog posts back to the UI thread to refill the adapter and close
 * the progress dialog. Each change runs on its own worker thread and then calls updateInfo on the
 * UI thread. The fields entries, ProgDialog, Actionmode and ActionPreserve are shared between the
 * UI thread and these workers.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.voicemailplus.BoxNavAdapter;
import com.prisaza.voicemailplus.BoxNavEntry;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.contacts.ContactGenieCommon;
import com.prisaza.voicemailplus.uimenus.PopItem;
import com.prisaza.voicemailplus.uimenus.PopMenu;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public final class BlockedActivity extends SherlockListActivity implements ActionBar.OnNavigationListener
{
	/**
	 * True while the contextual checkbox mode is open; list clicks then toggle checks instead of
	 * opening the popup.
	 */
	boolean Actionmode;
	ActionMode mMode;
	/**
	 * Set by changestate so that onDestroyActionMode leaves the checks in place while the worker
	 * reads them.
	 */
	boolean ActionPreserve;
	/**
	 * Index into entries of the row whose popup is open; optionsMenuSelected reads it.
	 */
	int					Selected = -1;
	/**
	 * Filter value passed to getPhoneContacts2; the initial 1 matches navigation position 0, the
	 * first entry.
	 */
	int 				Type = 1;
	ArrayList<ContactGenieCommon.CItem> entries;
	/**
	 * The most recent loader thread started by updateInfo; only its results are shown.
	 */
	Thread				LoadThread;
	EntryAdapter 		v_adapter;
	LayoutInflater 		vi;
	ProgressDialog 		ProgDialog;
	ContactGenie 		ContactList;
	PopMenu				PopupMenu;
	/**
	 * Both bitmaps are 50x50 so they can be drawn into the 50x50 row images that getView builds.
	 */
	Bitmap				nocontact,REJECTED;
	
	Boolean 			FirstNav = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{			
		// The ids 0, 1, 2, 9 and 10 are the cases switched on in onOptionsItemSelected.
		menu.add(0,0,0,R.string.refresh).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0,1,0,R.string.calllog).setIcon(R.drawable.log).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0,2,0,R.string.add_contact).setIcon(R.drawable.add_contact).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0,9,4,R.string.selall).setIcon(R.drawable.ic_selectall).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0,10,5,R.string.help).setIcon(R.drawable.ic_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return (super.onCreateOptionsMenu(menu));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		Intent ni;
		switch (item.getItemId()) 
		{
	    	case 0:
	    		result = true;
	    		updateInfo();
	    		break;
	    	case 1:
	    		// Request code 2 is the one onActivityResult handles, reading a comma-separated
	    		// "val" extra from the result.
	    		ni = new Intent(getApplicationContext(),CallLogActivity.class);
	            ni.putExtra("name",true);            
	            startActivityForResult(ni, 2);
	            result = true;
	            break;
	    	case 10:
	    		HelpDialog();
	    		result = true;
	    		break;
	    	case 9:
	    		selectall();
	    		result = true;
	    		break;
	    	case 2:
	    		addcontact();
	    		result = true;
	    		break;
	    }
	    return result;
	}
	
	private void HelpDialog()
	{
	    new AlertDialog.Builder(this)
	     .setMessage(R.string.blockhelp)
	     .setTitle(R.string.help)
	     .setPositiveButton(R.string.ok, null)
	     .show();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blockmain);
        
        vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        entries = new ArrayList<ContactGenieCommon.CItem>();
        // The adapter keeps this first list as its items; getlog later points entries at a new
        // list but adds the same objects to the adapter in the same order, so row positions index
        // both lists alike.
        v_adapter = new EntryAdapter(this, R.layout.blockrow1, entries);
        setListAdapter(v_adapter); 
        if(nocontact == null) 
        	nocontact = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.emptycontact), 50, 50, true);
        // resize returns null if decoding fails; getView checks for null before drawing the
        // overlay.
        REJECTED = resize(R.drawable.redx,50);
        

		ActionBar ab = getSupportActionBar();
		
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setSplitBackgroundDrawable(this.getResources().getDrawable(R.drawable.dkgray));		
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));

    	// These positions map to Type in onNavigationItemSelected: 0 gives 1, 1 gives 0, 2 gives
    	// -1.
    	ArrayList<BoxNavEntry> bxlist = new ArrayList<BoxNavEntry>();
        
    	BoxNavEntry bx = new BoxNavEntry();
    	bx.text = "Blocked Contacts";
    	bx.type = 0;
    	bx.num = 0;
        bxlist.add(bx);
        bx = new BoxNavEntry();
        bx.text = "UnBlocked Contacts";
        bx.type = 1;
        bx.num = 0;
        bxlist.add(bx);
        bx = new BoxNavEntry();
        bx.text = "All Contacts";
        bx.type = 2;
        bx.num = 0;
        bxlist.add(bx);

    	BoxNavAdapter bn = new BoxNavAdapter (this, R.layout.nav_spinner_item, bxlist);
    	bn.setDropDownViewResource(R.layout.navrow);
		// Setting the callbacks triggers an initial selection, which onNavigationItemSelected
		// skips using FirstNav.
		ab.setListNavigationCallbacks(bn, this);

    }
    
    private Bitmap resize(int id, int size)
    {
    	Bitmap b=null;
    	try
    	{
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inPurgeable = true;
	    	Bitmap bak = BitmapFactory.decodeResource(getResources(), id);
	    	if(bak != null)
	    	{
		    	Matrix m = new Matrix();
			    int width = bak.getWidth();
			    int height = bak.getHeight();
		
			    m.reset();		    
			    // Width and height are scaled separately, so the result is always size by size and
			    // the aspect ratio is not kept; for example, 100x80 with size 50 scales by 0.5 and
			    // 0.625.
			    m.postScale((float)size/width, (float)size/height);	    
			    b = Bitmap.createBitmap(bak, 0, 0, width, height, m, true);
	    	}
    	}
    	catch(Exception e)
    	{
    		Log.trace("BLOCK", e);
    	}
	    return b;
    }
    
    @SuppressWarnings("deprecation")
	void dismissProgress()
    {
    	// Nulling the field afterwards lets the next dialog be tracked; dismiss is wrapped because
    	// it can throw once the window is gone.
    	if(ProgDialog != null) 
    	{	 
    		try
    		{
    			ProgDialog.dismiss();
    		}catch(Exception e){}
    		ProgDialog = null;
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	if(ContactList != null)
    	{
    		// The ContactGenie is rebuilt in onResume. While it is null, getView shows no contact
    		// photos and add_editContact does nothing.
    		ContactList.releaseObserver();
    		ContactList = null;
    	}
    	dismissProgress();
    	if(PopupMenu != null)
    	{
    		try
    		{
    			PopupMenu.dismiss();
    		}
    		catch(Exception e){}
    		PopupMenu = null;
    	}
		if(this.isFinishing() == true)
    	{
    		// The lists are cleared only when the activity is really finishing, not on a pause
    		// that will be followed by onResume.
    		if(entries != null)
    			entries.clear();
    		if(v_adapter != null)
    			v_adapter.clear();
    	}

    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
		Log.d("BLOCK", "On Res");
    	
    	ContactList = new ContactGenie(getContentResolver(),false);
    	
		// Reloading on every resume picks up changes made in the contact screens this activity
		// starts.
		updateInfo();
    }

	void updateInfo() 
	{
		if(entries != null)
		{
			// Clearing both lists first empties the view, so stale rows are not shown while the
			// worker loads.
			entries.clear();
			v_adapter.clear();
			v_adapter.notifyDataSetChanged();
		}
		updateLogActivity();

		Thread viewentries = new Thread(null,new Runnable()
		{
			public void run()
			{
				// Gives the worker thread a Looper so that code called from it can create a
				// Handler there.
				Looper.prepare();
				getlog();
			}
		},"GetEntB");
		LoadThread = viewentries;
		viewentries.start();
		// The dialog is assigned on the UI thread before getlog's posted Runnable can run there,
		// so that Runnable always sees it set.
		ProgDialog = ProgressDialog.show(BlockedActivity.this, getString(R.string.pleasewait), getString(R.string.getsettings), true);
		
	}
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
    	super.onListItemClick(l, v, position, id);
		logOptionsMenu(position);
    	return;
	}

	void getlog()
	{
		// Runs on the worker thread. On the UI thread below, the new list replaces entries and the
		// adapter is filled from it, unless a newer load has started since.
		final Thread self = Thread.currentThread();
		final ArrayList<ContactGenieCommon.CItem> list = ContactGenie.getPhoneContacts2(this,Type);
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(self != LoadThread)
					return;
				entries = list;
				updateLogActivity();
				if(entries != null && entries.size() > 0)
				{
					for(ContactGenieCommon.CItem s : entries)
					{
						v_adapter.add(s);
					}
				}
				v_adapter.notifyDataSetChanged();							
				if(ProgDialog != null)
				{
					try
					{
						// ProgDialog is not nulled here, so a later dismissProgress calls dismiss
						// on it again inside its try.
						ProgDialog.dismiss();
					}catch(Exception e){}
				}
			}
		});
	}

    void updateLogActivity()
    {
    	try
    	{
	        TextView ni = (TextView) findViewById(R.id.empty);
			if(entries == null || entries.size() == 0)
				ni.setVisibility(View.VISIBLE);
			else
				ni.setVisibility(View.GONE);
    	}
    	catch(Exception e){}
    }

	private void logOptionsMenu(int item) 
	{
		if(Actionmode == true)
		{
			// The check flag is an int toggled between 0 and 1; updatechecks then opens or closes
			// the action mode and updates its title.
			if(v_adapter.items.get(item).IsChecked == 0)
				v_adapter.items.get(item).IsChecked = 1;
			else
				v_adapter.items.get(item).IsChecked = 0;
				
			v_adapter.notifyDataSetChanged();
			updatechecks();
		}
		else
		{
			Selected = item;	

			if(entries != null && Selected >= 0 && Selected < entries.size())
			{
				ContactGenieCommon.CItem le = entries.get(Selected);
				if(le == null)
				{
					Log.e("BLOCK","Error LE = null");
				}
				else
				{
					PopupMenu = new PopMenu(BlockedActivity.this, 1);
		
					// Id -2 with click false makes the contact's name a header row that does
					// nothing when tapped.
					PopItem pItem = new PopItem(-2,le.val,0,0);
						pItem.click = false;
					PopupMenu.addActionItem(pItem);
					// A vm of 0 is offered Block, any other value Unblock; both use action id 0,
					// and optionsMenuSelected works out which from vm.
					if(le.vm == 0)
						pItem = new PopItem(0,R.string.blockcontact,R.drawable.redx,0);
					else
						pItem = new PopItem(0,R.string.unblockcontact,R.drawable.ic_undo,0);
	
					PopupMenu.addActionItem(pItem);
					pItem = new PopItem(4,R.string.view_conact,R.drawable.contact,0);
					PopupMenu.addActionItem(pItem);
					PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener()
					{
						@Override
						public void onItemClick(PopMenu source, int pos, int actionId)
						{
							optionsMenuSelected(actionId);
						}
		
					});
					PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener()
					{
						@Override
						public void onDismiss()
						{
							// Clearing the reference on dismiss keeps onPause and
							// optionsMenuSelected from dismissing a closed popup.
							PopupMenu = null;
						}
					});
	
					PopupMenu.showCentered(getListView());
				}
			}
		}
	}
	
	void optionsMenuSelected(int which)
	{
		if(PopupMenu != null)
			PopupMenu.dismiss();
		
		ContactGenieCommon.CItem le = entries.get(Selected);		
		
		if(le != null)
		{
			String id = Long.toString(le.id);
			int value = 0;
			// Inverts the flag: a contact with vm 0 is set to 1, and any nonzero vm is set to 0.
			if(le.vm == 0)
				value = 1;
			switch(which)
			{
				case 0:
					ContactGenie.changecontactvm(this, id, value);				
					// Reloads so the row moves out of a Blocked or Unblocked filter that no longer
					// matches it.
					updateInfo();
					break;
				case 4:
					add_editContact(le);
					break;
			}
		}
	}
	
	
    private void add_editContact(final ContactGenieCommon.CItem le) 
    {
    	if(ContactList != null)
    	{
    		try
    		{
	    		Intent ii;
	    		Uri p;
	            // An id of zero or less has no stored contact, so an insert screen opens;
	            // otherwise the contact URI with the id appended is viewed.
	            if(0L >= le.id)
	            {
	            	ii = new Intent(Intent.ACTION_INSERT,ContactGenie.contactURI);
	            }
	            else 
	            {
		    		p = ContentUris.withAppendedId(ContactGenie.contactURI,le.id);
	            	ii = new Intent(Intent.ACTION_VIEW,p);
	            }
	            
	            ii.putExtra("compose_mode",true);
	            // Exceptions from starting the activity, such as no app to handle the intent, are
	            // swallowed.
	            startActivity(ii);
    		}
    		catch(Exception e)
    		{}
    	}
    }

    @Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
    {
    	// ignore the initial selection callback
    	if(FirstNav == true)
    	{
    		FirstNav = false;
    		return true;
    	}

		switch(itemPosition)
		{
			case 0:
				// Position 0 (Blocked) selects Type 1, position 1 (UnBlocked) selects 0, and
				// position 2 (All) selects -1.
				Type = 1;
				break;
			case 1:
				Type = 0;
				break;
			case 2:
				Type = -1;
				break;
		}
		updateInfo();

		return true;
	}
    
    
    void toggleactionmode(boolean showorhide)
    {
    	// Acts only on a real change of state, so repeated calls with the same argument do
    	// nothing.
    	if(Actionmode == false && showorhide == true)
    	{
    		Actionmode = true;
    		mMode = startActionMode(new ActionModeHandler());
    	}
    	if(Actionmode == true && showorhide == false)
    	{
    		Actionmode = false;
    		if(mMode != null)
    			mMode.finish();
    	}
    }
  
	void updatechecks()
	{
		int checked = 0;
		try
		{
			// Runs after every check change. With zero checked rows the mode closes; otherwise it
			// opens if needed and the title shows the count, such as "3 selected".
			for(ContactGenieCommon.CItem s:entries)
			{
				if(s.IsChecked != 0)
					checked++;
			}
			
			if(checked == 0)
			{
				toggleactionmode(false);
			}
			else
			{
				if(Actionmode == false)
					toggleactionmode(true);

				updatemodetitle(checked);
			}
		}
		catch(Exception e)
		{
			Log.trace("BLOCK", e);
		}
	}
    
    private void updatemodetitle(int checked)
    {
    	if(mMode != null)
    		mMode.setTitle(checked + " selected");
    }

    private class ActionModeHandler implements ActionMode.Callback 
    {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
	        // Item ids 1 and 2 are passed to changestate as the action, where 1 blocks and 2
	        // unblocks.
	        menu.add(0,1,0,R.string.block).setIcon(R.drawable.redx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        menu.add(0,2,1,R.string.unblock).setIcon(R.drawable.ic_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        menu.add(0,9,4,R.string.selall).setIcon(R.drawable.ic_selectall).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			return false;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			int action = item.getItemId();
			if(9 == action)
			{
				selectall();
			}
			else
			{
				// Clearing Actionmode before mode.finish makes onDestroyActionMode skip its reset,
				// so the checked flags survive for the worker in changestate to read.
				Actionmode = false;	
	
				changestate(action);

				mode.finish();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			// Reached when the user closes the mode without choosing Block or Unblock; all checks
			// are cleared so the next session starts empty.
			if(entries != null && BlockedActivity.this.Actionmode == true && ActionPreserve == false)
			{
				for(ContactGenieCommon.CItem s : entries)
				{
					s.IsChecked = 0;
				}
				BlockedActivity.this.Actionmode = false;			
				v_adapter.notifyDataSetChanged();
			}
		}
    }
    
    void changestate(final int action)
    {
    	ActionPreserve = true;
		Thread cThd = new Thread(null,new Runnable()
		{
			public void run()
			{
				// Held true only while the loop runs and reset once it ends, even after an
				// exception.
				ContactGenie.IgnoreChange = true;
				// The dialog must be shown on the UI thread. Posted Runnables run in order, so it
				// appears before the final Runnable dismisses it.
				runOnUiThread(new Runnable(){
					public void run()
					{
						pleasewaitupdating();
					}});
				Looper.prepare();
				try
				{
					for(ContactGenieCommon.CItem s:entries)
					{
						if(1 == s.IsChecked)
						{
							// Each check is cleared as its row is processed, so the reload that
							// follows starts with no selections.
							s.IsChecked = 0;
							String id = Long.toString(s.id);
							switch(action)
							{
								case 1:
									ContactGenie.changecontactvm(BlockedActivity.this, id, 1);
									break;
								case 2:
									ContactGenie.changecontactvm(BlockedActivity.this, id, 0);
									break;
							}
						}
					}
				}
				catch(Exception e){}
				ActionPreserve = false;
				ContactGenie.IgnoreChange = false;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						dismissProgress();							
						// updateInfo opens a fresh progress dialog for the reload after the update
						// dialog is closed.
						updateInfo();
					}
				});
			}
		},"cthd");
		cThd.start();
    }
    
    void selectall()
    {
    	try
    	{
    		if(entries != null && entries.size() > 0)
    		{
    			Iterator<ContactGenieCommon.CItem> iterator = entries.iterator();
    			while(iterator.hasNext())
    			{
    				// The mode title is not set here; it is updated when a check changes through
    				// updatechecks.
    				iterator.next().IsChecked = 1;
    			}
    			toggleactionmode(true);
    			
    			v_adapter.notifyDataSetChanged();
    		}
    	}
    	catch(Exception e)
    	{
    		Log.trace("BLOCK", e);
    	}
    }
 	
    @Override    
    protected void onActivityResult(int req,int res, final Intent i)    
    {    
    	// Closes any activity still open under this request code before the result is handled.
    	finishActivity(req);
    	
    	switch(res)
    	{
    		case Activity.RESULT_OK:
    			switch(req)
    			{
    				case 2:
    					Bundle extras = i.getExtras();
    					if(extras != null)
    					{    						
    						String val = extras.getString("val");    						
    						if(val != null) 
    						{
    	  	            		Log.d("BLOCK", "log : " + val);
    	  	            		if(val.length() > 0)
    	  	            		{
    	  	            			// A bare value becomes a pair such as "5551234,5551234", so it
    	  	            			// serves as both the number and the name.
    	  	            			if(val.contains(",") == false)
    	  	            				val += "," + val;
    	  	            			confirmchange(val);
    	  	            		}
    						}    						
    					}
    					break;
    			}
    			break;
    		default:
    			Log.w("BLOCK","act res not ok");
    	}       
    }

	private void confirmchange(final String list)
	{
		int count = 0;
		// Counts fields as commas plus one and shows pairs as fields divided by 2; for
		// "111,Ann,222,Bob" that is 3 commas, 4 fields, 2 pairs.
		for(int i=0;i < list.length();i++)
		{
			if(',' == list.charAt(i))
				count++;
		}
		count++;
		String msg = "Please select the action you wish to perform on these numbers. (" + (count/2) + ")";
	    new AlertDialog.Builder(BlockedActivity.this)
	     .setMessage(msg)
	     .setCancelable(false)
	     .setPositiveButton(R.string.block, new DialogInterface.OnClickListener()
	     {
	         public void onClick(DialogInterface dialog, int whichButton)
	         {
	        	 changelist(list,1);
	         }
	     })
	     .setNeutralButton(R.string.unblock, new DialogInterface.OnClickListener()
	     {
	         public void onClick(DialogInterface dialog, int whichButton)
	         {
	        	 changelist(list,0);
	         }
	     })
	     .setNegativeButton(R.string.cancel, null)
	     .show();
	}

	void changelist(final String list,final int vm)
	{
		pleasewaitupdating();
		Thread update = new Thread(null,new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				ContactGenie c = new ContactGenie(getContentResolver(),false);
				try
				{
					String[] split = list.split(",");
					int len = split.length;
					// Consumes the list in pairs, passing each number with its name to addContact.
					// With an odd field count, the last split[i+1] throws, and the earlier pairs
					// are already saved before the catch logs it.
					for(int i=0;i<len;i+=2)
					{
						c.addContact(BlockedActivity.this, split[i],split[i+1], getString(R.string.blockcaller), "BLOCKNUMBER", vm,-1L);
					}
				}
				catch(Exception e)
				{
					Log.trace("BLOCK", e);
				}

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						dismissProgress();							
						updateInfo();
					}
				});
			}
		},"changelist");
		update.start();
	}

	private void addcontact()
	{
		LayoutInflater factory = LayoutInflater.from(this);

		View textEntryView = factory.inflate(R.layout.addcontact, null);

		final EditText nameEdit = (EditText) textEntryView.findViewById(R.id.name);
		final EditText numberEdit = (EditText) textEntryView.findViewById(R.id.number);
		numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(this)
				.setTitle(R.string.add_contact).setIcon(R.drawable.add_contact).setCancelable(true).setView(textEntryView).setPositiveButton(R.string.set, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String name = nameEdit.getText().toString();
				String number = numberEdit.getText().toString();
				// Both fields must be non-empty, or nothing is saved and a toast is shown.
				if(name != null && name.length() > 0 && number.length() > 0)
					addnewcontact(name,number);
				else 
					localtoast("Add canceled");
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}


	void addnewcontact(final String name, final String number)
	{
		pleasewaitupdating();
		Thread update = new Thread(null,new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				ContactGenie c = new ContactGenie(getContentResolver(),false);
				try
				{
					// A contact added here always gets vm 1, so it starts out blocked.
					c.addContact(BlockedActivity.this, number, name, getString(R.string.blockcaller), "BLOCKNUMBER", 1,-1L);
				}
				catch(Exception e)
				{
					Log.trace("BLOCK", e);
				}

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						dismissProgress();							
						updateInfo();
					}
				});
			}
		},"update");
		update.start();
	}
	
	void localtoast(final CharSequence msg)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Posting through runOnUiThread lets the toast be shown from any thread.
				Toast.makeText(getBaseContext(),msg, Toast.LENGTH_LONG).show();
			}
		});
	}
    
  	final CompoundButton.OnCheckedChangeListener checkboxclick = new CompoundButton.OnCheckedChangeListener() 
  	{
  	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
  	    {
  	      // The tag is the row position set in getView, and it indexes the adapter's item list.
  	      int position = (Integer)buttonView.getTag();
  	      
  	      if(isChecked)
  	      {
  	    	  v_adapter.items.get(position).IsChecked = 1;
  	      }
	      else 
	      {
			  v_adapter.items.get(position).IsChecked = 0;
		  }
  	      
  	      updatechecks();
  	    }
  	};

    void pleasewaitupdating()
    {
    	ProgDialog = ProgressDialog.show(BlockedActivity.this, getString(R.string.pleasewait), getString(R.string.updating), true);
    }

    private class EntryAdapter extends ArrayAdapter<ContactGenieCommon.CItem>
	{
        /**
         * The same list object given to the constructor, which is the list created in onCreate;
         * add and clear on the adapter change it.
         */
        public final AbstractList<ContactGenieCommon.CItem> items;
        private View v;

        public EntryAdapter(Context context, int textViewResourceId,AbstractList<ContactGenieCommon.CItem> citems) 
        {
                super(context, textViewResourceId, citems);
                items = citems;
        }

        @Override
        public boolean isEnabled(int position) 
        {
            return(true);
        }
        
        @Override
        public View getView(int position, View convertView,ViewGroup parent) 
        {
            v = vi.inflate(R.layout.blockrow1, null);

            ContactGenieCommon.CItem o = items.get(position);
            if (o != null) 
            {
                    TextView ct = (TextView) v.findViewById(R.id.cnamtext);
                    TextView nt = (TextView) v.findViewById(R.id.numbertext);
                    CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
                    cb.setTag(position);
                    // The listener is removed before setChecked so that restoring the stored state
                    // does not fire checkboxclick and change the selection.
                    cb.setOnCheckedChangeListener(null);
                    if(o.IsChecked == 0)
                    	cb.setChecked(false);
                    else
                    	cb.setChecked(true);
                    cb.setOnCheckedChangeListener(checkboxclick);
                    
            		Bitmap cPIC = null;
            		if(ContactList != null)
            		{
            			cPIC = ContactList.newfindContactPic(getContentResolver(), o.id);
            		}

                    if (ct != null) 
                      ct.setText(o.val);
                    if(nt != null)
                      nt.setText(o.label);
                    
                    //now create image
                    Bitmap PIC;
                    if(cPIC != null)
					{
                        PIC = Bitmap.createScaledBitmap(cPIC,50,50,true);
					}
					else
					{
						// With no photo, a new 50x50 ARGB bitmap is made and the placeholder drawn
						// into it, giving a drawable canvas for the overlay.
						PIC = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(PIC);
						canvas.drawBitmap (nocontact, 0, 0, null);
					}
					
					Canvas canvas = new Canvas(PIC);
					Bitmap logic = null;

					if(o.vm != 0)
						logic = REJECTED;
			
			
					if(logic != null)
					{
						// The overlay is drawn at y = image height - overlay height; with both 50
						// px that is 0, so the red X covers the whole image.
						canvas.drawBitmap(logic, 0, PIC.getHeight()-logic.getHeight(), null);
					}
					ImageView image = (ImageView)v.findViewById(R.id.cimage);
					image.setImageBitmap(PIC);
            }
            return v;
        }
	}
}

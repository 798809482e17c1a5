/*
 * Shows the stored account entries in a list and sends add and edit requests to separate screens,
 * each started with request code 3. The result comes back in onActivityResult, which changes
 * m_Accounts in place and writes the whole list back through FileVMStore. It then either reloads
 * the list or, during registration, leaves for the main or register screen. m_Accounts is the
 * shared state: the click handler, numlist and the result handler all index into it, and the
 * adapter is refilled from it after each reload. The AppConfig flags IsRegistered and Registering
 * decide whether the register button shows and where the back key and result handling go.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.AccountPrefs;

import java.util.AbstractList;
import java.util.ArrayList;

public final class AccountsActivity extends ListActivity
{
	/**
	 * Account entries as loaded from FileVMStore. Positions match list rows, and onActivityResult
	 * searches it by id.
	 */
	ArrayList<AccountEntry> m_Accounts;
	EntryAdapter v_adapter;
	/**
	 * Set from the "reg" extra. When true, a returning result ends this screen instead of
	 * refreshing it.
	 */
	boolean haveacnt;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Loaded before the adapter is built so the size checks below see the stored accounts.
        m_Accounts = FileVMStore.getAccountEntries(false);
        boolean newact = false;
        Bundle e = getIntent().getExtras();
    	// Both extras stay false when the intent carries no extras.
    	if(e != null)
    	{
    		newact = e.getBoolean("new", false);
    		haveacnt = e.getBoolean("reg", false);
    	}
    	setContentView(R.layout.accountactivity);
    	Button b = (Button)findViewById(R.id.addaccount);
    	b.setOnClickListener(new View.OnClickListener(){
    		  public void onClick(View view)
    		  {
    			  addAccount();
    		  }
    		});
    	// With no accounts or the "new" extra set, the add screen opens at once; otherwise the
    	// list is reloaded from storage.
    	v_adapter = new EntryAdapter(this, R.layout.accountrow, m_Accounts);
    	setListAdapter(v_adapter);
        // if this was an activation, then force to create new account
        if(m_Accounts.size() == 0 || newact)
        	addAccount();
        else
        	updateInfo();
        // The register button shows only when the app is unregistered or has no accounts;
        // updateActivity hides it again once accounts exist.
        Button r = (Button)findViewById(R.id.register);
        // do we need to register?
        if(!AppConfig.IsRegistered || m_Accounts.size() == 0)
        {
            r.setVisibility(View.VISIBLE);
            r.setOnClickListener(new View.OnClickListener(){
          		  public void onClick(View view)
          		  {
          			  repeatregister();
          		  }
          		});
        }
    }
    
    public void onPause ()
    {
      super.onPause();
    }
    
    private void updateInfo()
    {
        if(m_Accounts != null)
        {
        	// Both are cleared first so the add loop in getaccounts does not show rows twice.
        	m_Accounts.clear();
        	v_adapter.clear();
        }
        // Runs while the list is empty, so the empty text shows until getaccounts refills the
        // rows.
        updateActivity();
        getaccounts();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	super.onListItemClick(l, v, position, id);
    	// Ignores positions past the last loaded entry.
    	if(position <= (m_Accounts.size() -1))
    	{
    	    AccountEntry r = m_Accounts.get(position);
    		Intent accountIntent = new Intent(getApplicationContext(), AccountPrefs.class);
    		accountIntent.putExtra("name", r.accountname);
    		accountIntent.putExtra("phone", r.accountnumber);
    		accountIntent.putExtra("pw", r.password);
    		accountIntent.putExtra("type", r.cosname);
    		accountIntent.putExtra("id", r.id);
    		// Passes the numbers of all the other accounts, built by numlist.
    		accountIntent.putExtra("nums", numlist(r.id));
    		accountIntent.putExtra("accounts", m_Accounts.size());
    		// must hand down cos 
    		accountIntent.putExtra("cos", r.cos);
	        startActivityForResult(accountIntent, 3);
    	}
    }
	
	void getaccounts()
	{
		// Replaces the list with a fresh load. The view and adapter work is posted to the UI
		// thread because it touches widgets.
		m_Accounts = FileVMStore.getAccountEntries(false);
		// update list
		runOnUiThread(new Runnable(){
		    public void run(){
		    	
		    	updateActivity();			    	
		    	if(m_Accounts != null && m_Accounts.size() > 0)
		    	{
		    		// notify
		    	    v_adapter.notifyDataSetChanged();
		            // Adds each reloaded entry to the adapter. With an empty reload, only the
		            // visibility update and the final notify run.
		            for (AccountEntry e : m_Accounts)
			               v_adapter.add(e);
		    	}
		        v_adapter.notifyDataSetChanged();
		    }
		});
    } 
    
    void updateActivity()
    {
    	TextView  ni = (TextView)findViewById(R.id.empty);
        // When accounts exist, both the empty text and the register button are hidden.
        if(m_Accounts != null && m_Accounts.size() != 0)
        {
        	ni.setVisibility(View.GONE);
            Button r = (Button)findViewById(R.id.register);
            r.setVisibility(View.GONE);
        }
        else
        	ni.setVisibility(View.VISIBLE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        finishActivity(requestCode);
        if(RESULT_OK == resultCode)
        {
			Bundle e = data.getExtras();
			switch(requestCode)
			{
			case 3:
				if(e != null)
				{
					// Action -1 deletes and 0 saves. Any other value changes nothing but still
					// reaches the refresh or exit step below.
					int action = e.getInt("action");
					int id = e.getInt("id");
					String name = e.getString("name");
					String actnum = e.getString("number");
					String pw = e.getString("pw");
					String cos = e.getString("cos");
					String cosname = e.getString("cosname");
					String acttype = e.getString("acttype");
					int type = e.getInt("type", 0);
					AccountEntry a;
					int entry = -1;
					int x;
					// set the entry in the accountslist
					for(x = 0; x < m_Accounts.size(); x++)
					{
						a = m_Accounts.get(x);
						if(a.id == id)
						{
							entry = x;
						    break;
						}
							
					}
					// put in new values for the account
					switch(action)
					{
						case -1:
						{
							// delete
							if(-1 < id && -1 < entry)
							{
								m_Accounts.remove(entry);
								// save the accounts file
								writeaccounts();
							}
							break;
						}
						case 0:
						{
							// ok: update an existing account or add a new one
							if(-1 < id && -1 < entry)
							{
								a = m_Accounts.get(entry);
								a.accountname = name;
								a.accountnumber = actnum;
								a.password = pw;
								a.accounttype = type;
								a.cos = cos;
								a.cosname = cosname;
								a.acttype = acttype;
							}
							else
							{
								AccountEntry a1 = new AccountEntry();
								a1.accountname = name;
								a1.accountnumber = actnum;
								a1.password = pw;
								a1.accounttype = type;
								a1.cos = cos;
								a1.cosname = cosname;
								a1.acttype = acttype;
								m_Accounts.add(a1);
							}
							// save the accounts file
							writeaccounts();
							break;
						}
					}
				}
				break;
			// Reads the action, but no case acts on it.
			case 99:
				if(e != null)
				{
					int action = e.getInt("action");
					switch(action)
					{
					default:
						break;
					}
				}
				break;
			}
        }
        // Outside registration, and when not opened with "reg", the screen stays open and reloads
        // from storage.
        if (!AppConfig.Registering && !haveacnt)
            updateInfo();
        else
        {
            // At least one account completes registration: flags are set, the ".Register" option
            // is saved and the main screen opens. With no accounts the user returns to
            // RegisterActivity. Both paths then finish this screen.
            if (m_Accounts.size() > 0)
            {
                AppConfig.IsRegistered = true;
                AppConfig.Registering = false;
                FileVMStore.setOption(".Register", true);
                startActivity(new Intent(getApplicationContext(), VoicemailPlus.class));
            }
            else
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            finish();
        }
	}

 	private void writeaccounts()
 	{
 		FileVMStore.writeAccounts(m_Accounts);
 	}
 	
 	/**
 	 * Example: with ids 1 and 2 and numbers "111" and "222", numlist(1) gives "222," and
 	 * numlist(-1) gives "111,222,". Every number keeps its trailing comma, and an empty list gives
 	 * "".
 	 */
 	private String numlist(int id)
 	{
 		String nums = "";
 		for(AccountEntry e : m_Accounts)
 		{
 			if(e.id != id)
 				nums += e.accountnumber + ",";
 		}
 		return nums;
 	}
    
 	void addAccount()
    {
		// The add screen uses the same request code 3 as editing. Its id of -1 matches no entry,
		// so a saved result is appended.
		Intent addEditIntent = new Intent(getApplicationContext(), AccountNew.class);
	    addEditIntent.putExtra("new", true);
	    addEditIntent.putExtra("pw", "");
	    addEditIntent.putExtra("id", -1);
	    addEditIntent.putExtra("number", AppConfig.PhoneNumber);
	    addEditIntent.putExtra("nums", numlist(-1));
	    addEditIntent.putExtra("accounts", m_Accounts.size());
	    // if no accounts yet, auto fill in
	    if(m_Accounts.size() == 0)
	    {
	    	addEditIntent.putExtra("name", "My Phone");
	    	addEditIntent.putExtra("phone", AppConfig.PhoneNumber);
	    }
	    else
	    {
	    	addEditIntent.putExtra("name", "");
	    	addEditIntent.putExtra("phone", "");
	    }
		startActivityForResult(addEditIntent, 3);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is consumed and returns true. Other keys return false without calling
		// super.
		boolean r = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			r = true;
			// not registered yet: go back to the register activity
			if(!AppConfig.IsRegistered)
				startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
			finish();
		}
		return r;
	}
     
    void repeatregister()
    {
		// The button labelled register is the negative button: it sets Registering and
		// AfterResume, then closes this screen. The cancel button only dismisses the dialog.
		new AlertDialog.Builder(AccountsActivity.this)
		 .setMessage( R.string.repeatregister_text)
		 .setCancelable(false)
		 .setIcon(R.drawable.alert_dialog_icon)
		 .setTitle(R.string.register)
		 .setNegativeButton(R.string.register, new DialogInterface.OnClickListener()
			 {
		     public void onClick(DialogInterface dialog, int whichButton)
		     {
		    	AppConfig.Registering = true;
				AppConfig.AfterResume = 66;
		        finish();
		     }
        })
   	.setPositiveButton(R.string.cancel, null)
   	.show();
   
    }
    
    private final class EntryAdapter extends ArrayAdapter<AccountEntry> 
    {
        /**
         * The same list handed to super, kept so getView can read entries by position.
         */
        private final AbstractList<AccountEntry> items;

        public EntryAdapter(Context context, int textViewResourceId, AbstractList<AccountEntry> aitems) 
        {
            super(context, textViewResourceId, aitems);
            this.items = aitems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            // Inflates a fresh row on every call, ignoring convertView. Any of the three text
            // views missing from the row is skipped.
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.accountrow, null);

            AccountEntry o = items.get(position);
            if (o != null) 
            {
                TextView ct = (TextView) v.findViewById(R.id.accountname);
                TextView nt = (TextView) v.findViewById(R.id.accountnumber);
                TextView at = (TextView) v.findViewById(R.id.accounttype);
                if(ct != null)
                	ct.setText(o.accountname);
                if(nt != null)
                	nt.setText(o.accountnumber);
                if(at != null)
                	at.setText(o.cosname);
            }
            return v;
        }
    }
    

}

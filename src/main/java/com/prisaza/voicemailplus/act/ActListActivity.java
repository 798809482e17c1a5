/*
 * Shows a contact's ACT notes or call history for a single account, and lets the user delete
 * entries. onCreate keeps only accounts whose acttype starts with "ACT", reads the contact from
 * the intent extras and picks the matching account. updateInfo then loads entries on a worker
 * thread, either by parsing JSON passed in the intent or by calling getlist. processResponse
 * parses the entries into ACTNote objects, and populateList copies them into the adapter on the UI
 * thread. Worker threads and the UI thread share entries, Account, Token and SelectedEntry, so any
 * change to a view goes through runOnUiThread.
 */
package com.prisaza.voicemailplus.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.util.NetInfo;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActListActivity extends SherlockListActivity
{
	EntryAdapter v_adapter;
	ArrayList<AccountEntry> AccountList;
	/**
	 * Volatile because processResponse swaps in a new list on a worker thread while the UI thread
	 * reads it. After that swap the adapter still uses its own backing list, and populateList
	 * copies entries into it so both hold the same notes in the same order.
	 */
	volatile ArrayList<ACTNote> entries;
	/**
	 * Account is an index into the filtered AccountList. SelectedEntry is -1 until a row is
	 * tapped.
	 */
	int Account, SelectedEntry = -1;
	/**
	 * Token is sent with every request and is replaced whenever a response carries an accessToken.
	 */
	String INFO, OCN, DNIS, Notes, History, ID, Token;
	/**
	 * Chooses between notes and history in getlist. The "getnotes" extra defaults to true.
	 */
	Boolean IsNote;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, R.string.add)
				.setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 1, 0, R.string.calllog)
				.setIcon(R.drawable.log).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 0, R.string.refresh)
				.setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 4, 0, R.string.search)
		.setIcon(R.drawable.ic_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0,4,0, "Sort").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		// These flags let the list show over the lock screen and turn the screen on.
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int i;
		AccountList = FileVMStore.getAccountEntries(false);
		// The loop walks backwards so that removing index i does not shift entries still to be
		// checked. For example, with [ACT, other, ACT] it removes index 1 and keeps index 0.
		for (i = AccountList.size() - 1; i >= 0; i--)
		{
			if (!AccountList.get(i).acttype.startsWith("ACT"))
			{
				AccountList.remove(i);
			}
		}
		
		// With no ACT account the screen closes at once and the layout is never set.
		if (AccountList.size() == 0)
		{
			localtoast(R.string.no_account_config_check);
			finish();
		}
		else
		{
			setContentView(R.layout.vipmain);

			Bundle b = getIntent().getExtras();
			if(b!=null)
			{
				// INFO becomes the trimmed name, followed by " / " and the number only when ani is
				// non-empty.
				INFO = b.getString("name", "").trim();
				String num = b.getString("ani");
				if (null != num && 0 < num.length())
				{
					INFO += " / " + num;
				}
				OCN = b.getString("phone");
				DNIS = b.getString("DNIS");
				ID = b.getString("id");
				Token = b.getString("token");
				Notes = b.getString("notes", null);
				History = b.getString("history", null);
				IsNote = b.getBoolean("getnotes", true);
	
				// Selects the first account whose number equals DNIS or OCN. With no match,
				// Account keeps its current value, which is 0 on a fresh activity.
				for (i = 0; i < AccountList.size(); i++)
				{
					if (AccountList.get(i).accountnumber.equals(DNIS) || AccountList.get(i).accountnumber.equals(OCN))
					{
						Account = i;
						break;
					}
				}
			}
			if (1 < AccountList.size())
			{
				Spinner accountspin = (Spinner) findViewById(R.id.account);
				accountspin.setVisibility(View.VISIBLE);
				ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (i = 0; i < AccountList.size(); i++)
				{
					String name = AccountList.get(i).accountname + " ( " + AccountList.get(i).accountnumber + " )";
					// Inserting at i keeps spinner positions equal to AccountList indexes, so the
					// listener can use pos directly as Account.
					aadapter.insert(name, i);
				}
				accountspin.setAdapter(aadapter);
				if (Account > AccountList.size())
					Account = 0;
				accountspin.setSelection(Account, true);
				// The listener reloads only when pos differs from Account, so a selection callback
				// for the account already chosen here does not trigger a second load.
				accountspin.setOnItemSelectedListener(new MyOnItemSelectedListener());
			}

			entries = new ArrayList<ACTNote>();
			v_adapter = new EntryAdapter(this, R.layout.viprow, entries);
			setListAdapter(v_adapter);
			ListView list = getListView();

			// A tapped row stores its position and opens the Edit/Delete dialog.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
				{
					SelectedEntry = position;
					VipOptionsMenu();
				}
			});
			try
			{
				list.setBackgroundColor(0xffefefef);
				list.setCacheColorHint(0xffefefef);
			}
			catch (Exception e)
			{
			}

			// Nothing is loaded without a connection. checknet has already shown the toast, so the
			// screen just closes.
			if (!checknet())
			{
				finish();
			}
			else
				updateInfo();

		}
		
	}

	/**
	 * Shows the progress dialog, empties both entries and the adapter, then fills them on a
	 * worker. Notes and History from the intent are used once and then set to null, so later
	 * reloads, such as after an account change, go to the server. Notes are checked before
	 * History.
	 */
	void updateInfo()
	{
		if (checknet())
		{
			progdialog(getString(R.string.retrievedata));

			if (entries != null)
			{
				entries.clear();
				v_adapter.clear();
				v_adapter.notifyDataSetChanged();
			}
			updateActivity();
			Thread updateThd = new Thread(null, new Runnable()
			{
				public void run()
				{
					Looper.prepare();
					if (Notes != null)
					{
						// Preloaded notes are parsed as notes whatever IsNote says.
						processResponse(Notes, true);
						Notes = null;
						populateList();
						progdismiss();
					}
					else if (History != null)
					{
						processResponse(History, false);
						History = null;
						populateList();
						progdismiss();
					}
					else
						getlist();
				}
			}, "Updatelist");
			updateThd.start();
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		super.onListItemClick(l, v, position, id);

		SelectedEntry = position;
		Log.e("ACTL", "List item clicked: " + position);
		VipOptionsMenu();
	}



	/**
	 * Menu index 0 is Edit and index 1 is Delete; optionsMenuSelected receives that index.
	 */
	void VipOptionsMenu()
	{
		if (-1 != SelectedEntry)
		{
			ACTNote note = entries.get(SelectedEntry);
			String item;
			item = "this note";
			String[] items =
			{ "Edit", getString(R.string.delete) };
			try
			{
				new AlertDialog.Builder(this).setTitle(item).setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						optionsMenuSelected(which);
					}
				}).show();
			}
			catch (Exception e)
			{
				Log.trace("ACTL", e);
			}
		}
	}

	void optionsMenuSelected(int which)
	{
		// Only Delete is handled. Edit falls into default and shows the nofeature toast.
		switch (which)
		{

		case 1:
			deleteItem(SelectedEntry);
			break;

		default:
			localtoast(R.string.nofeature);
			break;

		}
	}

	/**
	 * Records the row and asks for confirmation. Nothing is deleted until OK is pressed.
	 */
	private void deleteItem(int item)
	{

		SelectedEntry = item;
		ACTNote note = entries.get(SelectedEntry);
		String msg = "This note";
		confirmDelete(msg);
	}

	/**
	 * Runs doDelete off the UI thread. doDelete starts one more thread for the request itself.
	 */
	void doDeleteItem(final int item)
	{
		Thread delThd = new Thread(null, new Runnable()
		{
			public void run()
			{
				doDelete(item);
			}
		}, "DeleteEntry");
		delThd.start();
	}

	void doDelete(final int item)
	{
		if (checknet())
		{
			progdialog("Deleting...");
			// Capturing the ACTNote object lets the later removals go by object rather than by a
			// position that may have shifted.
			final ACTNote ve = entries.get(item);
			final Thread thd = new Thread(new Runnable()
			{
				public void run()
				{

					String url, param;
					// A note is deleted through the contact ID plus its note id. A history entry
					// is deleted by its own id alone.
					if (ve.isNote)
					{
						url = "api.service.example/ESPpreAlpha/api/ACT/actcontacts.phtml";
						param = "&op=DELETE_CONTACT_NOTE&id=" + ID + "&noteid=" + ve.id;
					}
					else
					{
						url = "api.service.example/ESPpreAlpha/api/ACT/acthistory.phtml";
						param = "&op=DELETE_HISTORY_BY_ID&id=" + ve.id;
					}
					String res = ActComm.actPostRequest(AccountList.get(Account).accountnumber, AccountList.get(Account).password, url, param, Token);
					String errcode = null;
					Log.d("ACTL", res);
					if (res.length() > 0)
					{
						try
						{
							JSONObject ret = new JSONObject(res);
							// Without an errorCode, errcode stays null and the result is reported
							// as a server error.
							if (ret.has("errorCode"))
								errcode = ret.getString("errorCode");
							Log.i("ACTL", ret.getString("httpStatus"));

							URLDecoder.decode(ret.getString("httpBody"), "UTF-8");
						}
						catch (Exception e)
						{
							Log.trace("ACTL", e);
						}
					}
					else
					{
						localtoast(R.string.servererror);
						progdismiss();
						return;
					}

					// Only errorCode "0" counts as success. The entry is then removed from entries
					// here and from the adapter on the UI thread.
					if ("0".equals(errcode))
					{
						Log.d("ACTL", "E len:" + entries.size());
						entries.remove(ve);
						Log.d("ACTL", "E len2:" + entries.size());
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								v_adapter.remove(ve);
								v_adapter.notifyDataSetChanged();
								Log.d("ACTL", "E len2:" + entries.size());
								updateActivity();
							}
						});
					}
					else
						localtoast(R.string.servererror);
					progdismiss();
				}
			});
			thd.start();

		}

	}

	/**
	 * Turns each ACTNote into a viprow view with a top, middle and bottom line.
	 */
	private class EntryAdapter extends ArrayAdapter<ACTNote>
	{

		/**
		 * The list given at construction; getView reads rows from it by position.
		 */
		private final AbstractList<ACTNote> items;

		public EntryAdapter(Context context, int textViewResourceId, AbstractList<ACTNote> vitems)
		{
			super(context, textViewResourceId, vitems);
			this.items = vitems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View v = convertView;

			// A layout is inflated only when no recycled view is passed in.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.viprow, null);
			}
			final ACTNote o = items.get(position);
			if (o != null)
			{
				int color = 0xff000000;
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView mt = (TextView) v.findViewById(R.id.middletext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);

				if (tt != null)
				{
					String txt;
					// For notes the top line is the created time, with " Edit: " and the edit time
					// added only when the two differ. For history it is the start time, the end
					// time when it differs, and then the duration.
					if (o.isNote)
					{
						txt = o.created;
						if (!txt.equals(o.edit))
							txt += " Edit: " + o.edit;
					}
					else
					{
						if (o.start != null)
						{
							txt = o.start;
							if (!txt.equals(o.end))
								txt += " End: " + o.end;
						}
						else
							txt = "";
						txt += " duration: " + o.duration;
					}
					tt.setText(txt);
					tt.setTextColor(color);
				}
				if (mt != null)
				{
					String txt = Integer.toString(o.noteid);
					mt.setText(txt);
					mt.setTextColor(color);
				}
				if (bt != null)
				{
					// Strip RTF control words and groups from the note text
					bt.setText(o.note.replaceAll("\\{\\*?\\\\[^\\{\\}]+\\}|[\\{\\}]|\\\\\\n?[A-Za-z]+\\n?(?:-?\\d+)?[ ]?", ""));
					bt.setTextColor(color);
				}
			}
			return v;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Reloads the list only when the chosen account differs from the current Account.
	 */
	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id)
		{
			if (Account != pos)
			{
				Account = pos;
				updateInfo();
			}
		}

		public void onNothingSelected(final AdapterView<?> parent)
		{
		}
	}

	void confirmDelete(final String msg)
	{
		new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.delete) + " " + msg).setTitle(R.string.delete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The index is re-read when OK is pressed. If the list has shrunk since
						// then, entries.get throws and the catch skips the delete.
						try
						{
							ACTNote note = entries.get(SelectedEntry);
							doDeleteItem(SelectedEntry);
						}
						catch (Exception e)
						{
						}
					}

				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Can be called from any thread: it logs the text and posts the toast to the UI thread.
	 */
	void localtoast(final int id)
	{
		Log.e("ACTL", getString(id));
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(ActListActivity.this, id, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Updates the note count and shows the empty view when there are no entries. It touches views,
	 * so it runs on the UI thread, and any exception, such as from a missing view, is ignored.
	 */
	void updateActivity()
	{
		try
		{
			TextView vt = (TextView) findViewById(R.id.vipacttext);
			int num = 0;
			if (entries != null)
				num = entries.size();
			vt.setText(num+" "+getString(R.string.notes));
			
			TextView ni = (TextView) findViewById(R.id.empty);
			if (entries == null || entries.size() == 0)
				ni.setVisibility(View.VISIBLE);
			else
				ni.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Accessed only inside runOnUiThread.
	 */
	ProgressDialog ProgDialog;

	void progdialog(final CharSequence msg)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				ProgDialog = ProgressDialog.show(ActListActivity.this, getString(R.string.pleasewait), msg, true);
			}
		});
	}

	void progdismiss()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Setting the field to null makes repeated dismiss calls harmless. populateList
				// and getlist both call progdismiss, and the second call finds null.
				if (ProgDialog != null)
				{
					try
					{
						ProgDialog.dismiss();
					}
					catch (Exception e)
					{
					}
					ProgDialog = null;
				}
			}
		});
	}

	/**
	 * On failure the nonet toast is shown and false is returned; callers then stop or close the
	 * screen.
	 */
	private boolean checknet()
	{
		if (NetInfo.checkInternetConnection(getApplicationContext()))
			return true;

		localtoast(R.string.nonet);
		return false;
	}

	/**
	 * Notes and history both come from the contacts endpoint, with the op chosen by IsNote and the
	 * URL-encoded contact ID. The reply is a JSON wrapper whose httpBody holds the array of
	 * entries.
	 */
	void getlist()
	{
		Log.d("ACTL", "Getting list");
		Thread thd = new Thread(new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					String param;

					if (IsNote)
						param = "&op=GET_CONTACT_NOTES&id=" + URLEncoder.encode(ID, "UTF-8");
					else
						param = "&op=GET_CONTACT_HISTORY&id=" + URLEncoder.encode(ID, "UTF-8");

					String url = "api.service.example/ESPpreAlpha/api/ACT/actcontacts.phtml";
					String res = ActComm.actPostRequest(AccountList.get(Account).accountnumber, AccountList.get(Account).password, url, param, Token);
					if (res.length() > 0)
					{
						try
						{
							JSONObject ret = new JSONObject(res);

							if (ret.has("accessToken"))
								Token = ret.getString("accessToken");

							// IsNote is passed explicitly because processResponse also handles the
							// preloaded Notes and History strings.
							processResponse(ret.getString("httpBody"), IsNote);
							populateList();
							progdismiss();
						}
						catch (Exception e)
						{
							Log.trace("ACTL", e);
							localtoast(R.string.servererror);
						}
					}

				}
				catch (Exception e)
				{
					Log.trace("ACTL", e);
				}
				progdismiss();

			}
		}, "getlist");
		thd.start();
	}

	/**
	 * Replaces entries with a new list before parsing. If parsing throws part way, the entries
	 * parsed so far stay. noteTypeID for notes, details and historyTypeID for history, and
	 * isPrivate for both are read with throwing getters, so a missing one ends the loop. Optional
	 * history fields are set only when present.
	 */
	void processResponse(final String data, final boolean IsNote)
	{
		entries = new ArrayList<ACTNote>();

		try
		{
			// Created and edited times are reformatted from the server pattern to the display
			// pattern. A failed parse, including the empty string from fixJSONval, leaves created
			// or edit unset.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("hh:mm aa MM-dd-yy");
			JSONArray larr = new JSONArray(data);
			int larrlen = larr.length();
			Log.e("ACTL", "L: " + larrlen);
			for (int i = 0; i < larrlen; i++)
			{
				JSONObject en = larr.getJSONObject(i);
				ACTNote note = new ACTNote();

				note.id = fixJSONval(en, "id");
				if (IsNote)
				{
					note.isNote = true;
					note.note = fixJSONval(en, "noteText");
					note.noteid = en.getInt("noteTypeID");
				}
				else
				{
					note.isNote = false;
					note.note = en.getString("details");
					if (en.has("regarding"))
						note.regarding = en.getString("regarding");
					if (en.has("duration"))
						note.duration = en.getString("duration");
					note.historytypeid = en.getInt("historyTypeID");
					if (en.has("start"))
						note.start = en.getString("start");
					if (en.has("end"))
						note.end = en.getString("end");

				}
				try
				{
					Date date = dateFormat.parse(fixJSONval(en, "created"));
					note.created = dateFormat2.format(date);
				}
				catch (Exception e)
				{
				}
				try
				{
					Date date = dateFormat.parse(fixJSONval(en, "edited"));
					note.edit = dateFormat2.format(date);
				}
				catch (Exception e)
				{
				}
				note.ispriv = en.getBoolean("isPrivate");
				entries.add(note);
			}
		}
		catch (Exception e)
		{
			Log.trace("ACTL", e);
		}

	}

	/**
	 * Returns the value as text, or "" when the key is missing, the value is empty, or it reads as
	 * the text "null", which is what JSONObject.getString gives for a JSON null.
	 */
	static String fixJSONval(final JSONObject j, final String val)
	{
		try
		{
			String string = j.getString(val);
			if (string != null && string.length() > 0 && !"null".equals(string))
				return string;
		}
		catch (Exception e)
		{
		}

		return "";
	}

	/**
	 * Appends entries to the adapter on the UI thread. The adapter must already have been cleared,
	 * as updateInfo does, or rows would be duplicated.
	 */
	void populateList()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (entries != null)
					{
						if (entries.size() > 0)
						{
							for (ACTNote entry : entries)
							{
								v_adapter.add(entry);
							}
						}
					}
					v_adapter.notifyDataSetChanged();
					updateActivity();
					progdismiss();
				}
				catch (Exception e)
				{
					Log.trace("ACTL", e);
				}

			}
		});
	}
}

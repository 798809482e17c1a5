/*
 * Shows the call destinations of one voicemail account as a list fetched as JSON from a server,
 * and lets the user switch account and toggle, edit, add or delete destinations. onCreate resolves
 * the account from the "DNIS" extra, builds the optional account spinner and the list, and then
 * starts updateInfo, whose destinfo fetches on a worker thread and hands the rows to the UI
 * thread. Each change (setDestinationStatus, saveDestination) posts to the server on its own
 * thread, with up to three tries, and then calls destinfo to reload. A tap or long-click opens a
 * popup menu whose choice reaches optionsMenuSelected through the shared Selected index.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.uimenus.PopItem;
import com.prisaza.voicemailplus.uimenus.PopMenu;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class DestinationsActivity extends ListActivity {

	private final String TAG = "DESTS";

	/**
	 * Backed by DestEntries itself, so clearing or filling that list changes the rows once
	 * notifyDataSetChanged runs.
	 */
	EntryAdapter v_adapter;
	/**
	 * Non-null only while a menu is showing; its dismiss listener and onPause set it back to null.
	 */
	PopMenu PopupMenu;
	AccountEntry AE;

	private ProgressDialog ProgDialog = null;

	/**
	 * AccountPhone and AccountPassword are the credentials for every server request; the spinner
	 * replaces them when another account is picked.
	 */
	String AccountPhone = "";
	String AccountPassword = "";
	/**
	 * Index into AppConfig.AccountList; stays 0 when no account number matches AccountPhone.
	 */
	int Account = 0;
	/**
	 * Zero means no limit has been read yet, and updateActivity then blanks the counter text.
	 */
	long MaxDests = 0;
	/**
	 * Row index picked in optionMenu and read later by optionsMenuSelected and confirmDelete; -1
	 * until a row is picked.
	 */
	int Selected = -1;

	View EditEntry;

	volatile ArrayList<DestEntry> DestEntries;

	/**
	 * Swallows any exception from dismiss and clears the field, so a second call does nothing.
	 */
	void progDismiss()
	{
		if (ProgDialog != null)
		{
			try { ProgDialog.dismiss(); } catch (Exception e1) { }
			ProgDialog = null;
		}
	}

	/**
	 * Posts to the UI thread so worker threads can call it too; any earlier dialog is closed
	 * first, so only one is on screen.
	 */
	void pleaseWait()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				progDismiss();
				ProgDialog = ProgressDialog.show(DestinationsActivity.this, getString(R.string.pleasewait), getString(R.string.getsettings), true);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DestEntries = new ArrayList<DestEntry>();

		// With no extras, AccountPhone stays "" and no entry matches it below, so Account stays 0.
		Bundle e = getIntent().getExtras();
		if (null != e)
		{
			AccountPhone = e.getString("DNIS");
			AE = FileVMStore.getaccount(AccountPhone, AccountPhone, false, AppConfig.AccountList);
			// A failed lookup ends the activity before any layout is set.
			if (AE == null)
			{
				finish();
				return;
			}
			AccountPassword = AE.password;
		}

		setContentView(R.layout.destinationactivity);

		// The index of the matching account becomes the spinner's initial selection.
		for (int i = 0; i < AppConfig.AccountList.size(); i++)
		{
			if (AppConfig.AccountList.get(i).accountnumber.equals(AccountPhone))
			{
				Account = i;
				break;
			}
		}

		// The spinner is filled and shown only with two or more accounts; with one, the layout's
		// own visibility for it is kept.
		if (1 < AppConfig.AccountList.size())
		{
			Spinner s = (Spinner) findViewById(R.id.account);
			s.setVisibility(View.VISIBLE);

			ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
			aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			for (int i = 0; i < AppConfig.AccountList.size(); i++)
			{
				// A label reads name, then number in parentheses, e.g. "Home ( 5551234 )";
				// inserting at i keeps spinner positions equal to AccountList indexes.
				String name = AppConfig.AccountList.get(i).accountname + " ( " + AppConfig.AccountList.get(i).accountnumber + " )";
				aadapter.insert(name, i);
			}

			s.setAdapter(aadapter);
			if (Account > AppConfig.AccountList.size()) Account = 0;
			s.setSelection(Account, true);
			s.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}

		Button b = (Button) findViewById(R.id.addaccount);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				addDestination();
			}
		});


		v_adapter = new EntryAdapter(this, R.layout.viprow, DestEntries);
		setListAdapter(v_adapter);

		final ListView list = getListView();
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id)
			{
				// Logs at error level whenever a row is long-pressed.
				Log.e(TAG, "" + id + " / " + position + " / " + DestEntries.get(position).destName);
				optionMenu(position);
				return true;
			}
		});

		// Any failure to set the list colours is ignored.
		try
		{
			list.setBackgroundColor(0xffefefef);
			list.setCacheColorHint(0xffefefef);
		}
		catch (Exception e1)
		{
		}

		// First load; runs on the UI thread and starts the worker fetch.
		updateInfo();
	}

	/**
	 * Action ids are 0 toggle, 1 delete and 2 edit; the -2 item with click false only heads the
	 * menu. An entry with status "A" is offered deactivation, and any other status is offered
	 * activation.
	 */
	void optionMenu(int id)
	{
		Selected = id;

		PopupMenu = new PopMenu(this, 1);

		DestEntry de = DestEntries.get(id);
		{
			PopItem pItem = new PopItem(-2, getString(R.string.dest) + " " + de.destName, 0, 0);
			pItem.click = false;
			PopupMenu.addActionItem(pItem);
		}

		PopItem pItem;
		if ("A".equals(de.status))
			{ pItem = new PopItem(0, getString(R.string.deactivatetxt), R.drawable.navigation_cancel, 0); }
		else
			{ pItem = new PopItem(0, getString(R.string.activatetxt), R.drawable.navigation_accept, 0); }
		PopupMenu.addActionItem(pItem);

		pItem = new PopItem(2, getString(R.string.editvip), R.drawable.content_edit, 0);
		PopupMenu.addActionItem(pItem);

		pItem = new PopItem(1, getString(R.string.delete), R.drawable.ic_action_delete, 0);
		PopupMenu.addActionItem(pItem);

		PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener()
		{
			public void onItemClick(PopMenu source, int pos, int actionId)
			{
				// The action id, not the menu position, picks the branch in optionsMenuSelected.
				optionsMenuSelected(actionId);
			}
		});

		PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				PopupMenu = null;
			}
		});

		PopupMenu.showCentered(getListView());
	}


	/**
	 * Reads the entry at Selected, which optionMenu set before showing the menu.
	 */
	void optionsMenuSelected(int which)
	{
		DestEntry de = DestEntries.get(Selected);

		try
		{
			if (null != PopupMenu)
			{
				PopupMenu.dismiss();
			}

			switch (which)
			{
				case 0:
					// The flip is local first: "A" becomes "I" and any other value becomes "A",
					// e.g. "I" is posted as "A"; the reload after the post replaces the entry with
					// the server's values.
					if ("A".equals(de.status))
						{ de.status = "I"; }
					else
						{ de.status = "A"; }
					setDestinationStatus(Selected, de.status);
					break;
				case 1:
					confirmDelete();
					break;
				case 2:
					editDest(false, Selected);
					break;
			}
		}
		catch (Exception e)
		{
			Log.trace(TAG, e);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Closes an open menu and the wait dialog so neither window is left attached to a paused
		// activity.
		if (null != PopupMenu)
		{
			try {PopupMenu.dismiss();} catch (Exception e) {}
			PopupMenu = null;
		}
		progDismiss();
	}

	/**
	 * Shows the wait dialog, empties the rows, refreshes the empty text and counter, then fetches;
	 * called on the UI thread from onCreate and the spinner.
	 */
	private void updateInfo()
	{
		pleaseWait();

		if (null != DestEntries)
		{
			DestEntries.clear();
			v_adapter.clear();
		}

		updateActivity();
		destinfo();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Taps at positions past the last entry are ignored.
		if (position <= (DestEntries.size() - 1))
		{
			optionMenu(position);
		}
	}

	/**
	 * Refreshes the views on the UI thread and always dismisses the wait dialog, even if the
	 * refresh throws.
	 */
	void updateList()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					updateActivity();
					v_adapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
					Log.trace(TAG, e);
				}
				progDismiss();
			}
		});
	}

	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			// Reloads only for a different account, so the spinner reporting the current position
			// again causes no fetch.
			if (Account != pos)
			{
				Account = pos;
				AccountPassword = AppConfig.AccountList.get(Account).password;
				AccountPhone = AppConfig.AccountList.get(Account).accountnumber;
				updateInfo();
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Touches views, so it must run on the UI thread. The register button is hidden once any entry
	 * exists and is not shown again here.
	 */
	void updateActivity()
	{
		TextView ni = (TextView) this.findViewById(R.id.empty);
		if ((null == DestEntries) || (0 == DestEntries.size()))
		{
			ni.setVisibility(View.VISIBLE);
		}
		else
		{
			ni.setVisibility(View.GONE);
			// hide the reg button, if we have endpoints
			Button r = (Button) findViewById(R.id.register);
			r.setVisibility(View.GONE);
		}

		TextView di = (TextView) this.findViewById(R.id.desttext);
		if (0 == MaxDests)
		{
			di.setText("");
		}
		else
		{
			// For example, 3 entries with MaxDests 5 show "3 of 5 " followed by the used string.
			di.setText(DestEntries.size() + " of " + MaxDests + " " + getString(R.string.used));
		}
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event)
	{
		// Back finishes the activity; any other key returns false without calling super.
		boolean processed = false;

		switch (keyCoder)
		{
			case KeyEvent.KEYCODE_BACK:
				finish();
				processed = true;
				break;
			default:
				break;
		}
		return (processed);
	}

	void destinfo()
	{
		// The list is emptied and redrawn before the fetch starts, so the screen shows no rows
		// while the worker thread fills the fetched list.
		final ArrayList<DestEntry> fetched = new ArrayList<DestEntry>();
		runOnUiThread(new Runnable() {
			public void run() {
				DestEntries.clear();
				updateActivity();
				v_adapter.notifyDataSetChanged();
			}
		});
		// The worker fills only its own fetched list and hands it over at the end, so DestEntries
		// is not grown from this thread.
		new Thread()
		{
			public void run()
			{
				try
				{
					MiddleComm mc = new MiddleComm();
					// A non-200 reply or an exception uses one of the three tries.
					for (int tries = 0; tries < 3; )
					{
						tries++;
						try
						{
							String u = "get_destinations_new.php";
							String data = mc.getString(AccountPhone, AccountPassword, u, "output_format,JSON", null);

							if (mc.HTTPRC == 200)
							{
								// a 200 reply ends the retries, whatever its content
								tries = 3;
								JSONObject resp = new JSONObject(data);

								if (resp.has("result"))
								{
									if ("OK".equals(resp.get("result")))
									{
										Log.e(TAG, resp.toString());

										JSONObject atrib = resp.getJSONObject("attributes");

										Log.e(TAG, atrib.toString());

										// A max_dests value that is not a number throws here; the
										// catch below logs it and, since tries is already 3, the
										// fetch ends with no rows.
										MaxDests = Integer.valueOf(atrib.getString("max_dests"));

										JSONObject locs = resp.getJSONObject("locations");

										// Row order follows the key order of locations, not any
										// field of the entries.
										Iterator<String> keys = locs.keys();
										while (keys.hasNext())
										{
											String key = keys.next();
											JSONObject l = locs.getJSONObject(key);
											Log.e(TAG, "key: " + key + " / " + l.toString());
											DestEntry d = new DestEntry();

											// A missing key makes getString throw and ends the
											// parse: rows added before it stay in fetched and are
											// shown.
											d.destName = l.getString("dest_name");
											d.destNum = l.getString("dest_num");
											d.destination = l.getString("destination");
											d.status = l.getString("dest_status");
											d.schedule = l.getString("dest_hours");
											d.dest_type = l.getString("dest_type");
											d.destTZ = l.getString("dest_tz");
											d.dest_delay = l.getString("delay_time");
											d.conn_prot = l.getString("conn_prot");
											d.series_seq = l.getString("series_seq");
											d.destwaittime = l.getString("dest_wait_time");
											d.destwaittimeinbound = l.getString("dest_wait_time_inbound");
											d.dest_accept_time = l.getString("dest_accept_time");
											d.postdialdtmf = l.getString("postdial_dtmf");
											d.pin = l.getString("pin");
											d.amd = l.getString("amd");
											d.context_type = l.getString("context_type");
											d.autoaction = l.getString("auto_action");
											d.mobile_email = l.getString("mobile_mail_enabled");
											d.sms_cti = l.getString("sms_cti");
											// dest_wait_time_inbound is read into
											// destwaittimeinbound and dest_wait_time into
											// destwaittime.
											d.destwaittime = l.getString("dest_wait_time");
											d.dest_device = l.getString("dest_device");
											d.os_id = l.getString("os_id");
											d.destwaittime = l.getString("dest_wait_time");
											d.mobile_email_address = l.getString("mobile_email_address");
											d.sms_enabled = l.getString("sms_enabled");
											d.bs_carrierid = l.getString("bs_carrier_id");
											d.delivertype = l.getString("delivery_type");
											d.push_type = l.getString("push_type");
											d.altTZ = l.getString("alt_timezone_id");
											d.mwialways = l.getString("mwi_always");
											d.qwaitoutcall = l.getString("q_wait_between_outcall_attempts");
											d.qmaxtime = l.getString("q_max_time");
											fetched.add(d);
										}
										// A full parse leaves the retry loop at once.
										break;
									}
								}
							}
						}
						catch (Exception e)
						{
							Log.trace(TAG, e);
						}
					}
					// Both posts go to the UI thread queue in order, so the copy into DestEntries
					// runs before updateList refreshes the adapter.
					runOnUiThread(new Runnable() {
						public void run() {
							DestEntries.clear();
							DestEntries.addAll(fetched);
						}
					});
					updateList();
				}
				catch (Exception e)
				{
					Log.trace(TAG, e);
				}
			}
		}.start();
	}

	/**
	 * Looks up the entry at id on the worker thread; the loop stops at the first 200 reply, and
	 * after three failed tries the list is reloaded anyway.
	 */
	void setDestinationStatus(final int id, final String status)
	{
		pleaseWait();

		new Thread()
		{
			public void run()
			{
				try
				{
					DestEntry de = DestEntries.get(id);

					MiddleComm mc = new MiddleComm();
					// A fresh session is made from the account picked in the spinner; with no
					// session nothing is sent and the list is not reloaded.
					AccountEntry ae = mc.createSession(AccountPhone, AccountPassword);
					if (ae == null || ae.SessionID == null) return;

					for (int tries = 0; tries < 3; )
					{
						tries++;
						try
						{
							String u = "set_destination_status.php";
							// Session, dest_num and the new status go to makeparms as one
							// comma-joined name,value string.
							String r = mc.simpleStringRequest("POST", AppConfig.URL + "/php/" + u, mc.makeparms("session," + ae.SessionID + ",dest_num," + de.destNum + ",dest_status," + status, null), null);
							Log.e(TAG, r);
							if (mc.HTTPRC == 200) break;
						}
						catch (Exception e)
						{
							Log.trace(TAG, e);
						}
					}
					destinfo();
				}
				catch (Exception e)
				{
					Log.trace(TAG, e);
				}
			}
		}.start();
	}

	/**
	 * Posts one destination for the picked account; with delete true only dest_num and delete_flag YES
	 * go to save_destination2.php, otherwise every field of the entry goes to
	 * save_destination.php.
	 */
	void saveDestination(final int id, final boolean delete)
	{
		pleaseWait();
		// The delete flag is sent on both paths, as YES for a delete and NO for a save.
		final String del = delete ? "YES" : "NO";
		new Thread()
		{
			public void run()
			{
				try
				{
					String data = "";
					DestEntry de = DestEntries.get(id);

					MiddleComm mc = new MiddleComm();

					AccountEntry ae = mc.createSession(AccountPhone, AccountPassword);
					// The reload drops local changes, such as an entry editDest just appended,
					// because destinfo replaces DestEntries with the server's list.
					if (ae == null || ae.SessionID == null)
					{
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(DestinationsActivity.this)
										.setMessage("No session, the change was not sent")
										.setPositiveButton(R.string.ok, null).show();
							}
						});
						destinfo();
						return;
					}

					String u;
					if (delete)
					{
						u = "save_destination2.php";
					}
					else
					{
						u = "save_destination.php";
						// Each value is joined into a comma-separated name,value string for
						// makeparms, so a value that holds a comma would shift the later pairs.
						// The typed name goes to makeparms as its own pair for that reason.
						data = ",destination," + de.destination +
								",dest_status," + de.status +
								",dest_tz," + de.destTZ +
								",delay_time," + de.dest_delay +
								",conn_prot," + de.conn_prot +
								",series_seq," + de.series_seq +
								",dest_hours," + de.schedule +
								",dest_wait_time," + de.destwaittime +
								",dest_accept_time" + "," + de.dest_accept_time +
								",postdial_dtmf," + de.postdialdtmf +
								",pin," + de.pin +
								",amd," + de.amd +
								",context_type," + de.context_type +
								",auto_action," + de.autoaction +
								",sms_cti," + de.sms_cti +
								",dest_device," + de.dest_device +
								",os_id," + de.os_id +
								",mobile_email_address," + de.mobile_email_address +
								",dest_type," + de.dest_type +
								",sms_enabled," + de.sms_enabled +
								",bs_carrier_id," + de.bs_carrierid +
								",delivery_type," + de.delivertype +
								",push_type," + de.push_type +
								",alt_timezone_id," + de.altTZ +
								",dest_wait_time_inbound," + de.destwaittimeinbound +
								",q_wait_between_outcall_attempts," + de.qwaitoutcall +
								",q_max_time," + de.qmaxtime +
								",mwi_always," + de.mwialways +
								"";
					}

					for (int tries = 0; tries < 3; )
					{
						tries++;
						try
						{
							// For a delete, makeparms gets null in place of the separate dest_name
							// pair.
							String r = mc.simpleStringRequest("POST", AppConfig.URL + "/php/" + u, mc.makeparms("session," + ae.SessionID + ",dest_num," + de.destNum + ",delete_flag," + del + data, delete ? null : new String[] {"dest_name", de.destName}), null);
							// Success needs a non-empty reply, HTTP 200 and "result=OK" in the
							// text; any other outcome retries, up to three times, and destinfo
							// then reloads either way.
							if (r.length() != 0)
							{
								if ((mc.HTTPRC == 200) && (r.contains("result=OK")))
								{
									break;
								}
							}
						}
						catch (Exception e)
						{
							Log.trace(TAG, e);
						}
					}
					destinfo();
				}
				catch (Exception e)
				{
					Log.trace(TAG, e);
				}
			}
		}.start();
	}

	/**
	 * An id of -1 makes editDest start from a blank DestEntry and append it only on save.
	 */
	void addDestination()
	{
		editDest(true, -1);
	}

	void confirmDelete()
	{
		// The message shows the name and the number on two lines.
		DestEntry de = DestEntries.get(Selected);

		new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.delete) + " " + de.destName + "\n" + de.destination)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try
						{
							// Selected is read when OK is pressed, not when the dialog was built.
							saveDestination(Selected, true);
						}
						catch (final Exception e)
						{
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Runs on the UI thread. The dialog is not cancelable, so only Save or Cancel closes it; the
	 * number field is filled from destination, not from destNum.
	 */
	void editDest(final boolean add, final int id)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					DestEntry de;
					if (id > -1)
					{
						de = DestEntries.get(id);
					}
					else
					{
						de = new DestEntry();
					}

					LayoutInflater factory = LayoutInflater.from(DestinationsActivity.this);
					EditEntry = factory.inflate(R.layout.edit_dest, null);
					final EditText destname = (EditText) EditEntry.findViewById(R.id.destname);
					destname.setText(de.destName);
					final EditText destnum = (EditText) EditEntry.findViewById(R.id.destnum);
					destnum.setText(de.destination);

					String t = "New Item";
					if (!add) t = "Edit Item";

					TextView title = (TextView) EditEntry.findViewById(R.id.title);
					title.setText(t);

					AlertDialog.Builder b = new AlertDialog.Builder(DestinationsActivity.this);
					b.setCancelable(false);

					b.setView(EditEntry);

					b.setPositiveButton(DestinationsActivity.this.getString(R.string.save), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The name is trimmed; the number text goes to rawPhone untrimmed.
							String dname = destname.getText().toString().trim();
							String dinfo = destnum.getText().toString();
							dinfo = UtilGenie.rawPhone(dinfo);
							if ((0 != dinfo.length()) && (0 == dname.length()))
							{
							}

							// On save the entry at id is looked up again; a new one (id -1 from
							// addDestination) joins the list first.
							if (0 > id) DestEntries.add(new DestEntry());
							// For example, with 4 entries, adding makes 5 and at becomes 4; an
							// edit keeps the given id.
							int at = 0 > id ? DestEntries.size() - 1 : id;
							DestEntry de = DestEntries.get(at);
							de.destination = dinfo;
							de.destName = dname;
							saveDestination(at, false);
						}
					});
					b.setNegativeButton(DestinationsActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});

					b.show();

				}
				catch (Exception e)
				{
					Log.trace(TAG, e);
				}
			}
		});
	}

	/**
	 * A new row view is inflated on every call, convertView is not reused, and v holds the last
	 * row built.
	 */
	private final class EntryAdapter extends ArrayAdapter<DestEntry>
	{

		private final AbstractList<DestEntry> items;
		private View v;

		public EntryAdapter(Context context, int textViewResourceId, AbstractList<DestEntry> aitems)
		{
			super(context, textViewResourceId, aitems);
			this.items = aitems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.destrow, null);

			DestEntry o = items.get(position);
			// A null entry yields a blank row.
			if (o == null)
			{
				return v;
			}

			TextView ct = (TextView) v.findViewById(R.id.toptext);
			TextView nt = (TextView) v.findViewById(R.id.middletext);
			TextView at = (TextView) v.findViewById(R.id.bottomtext);

			if (ct != null)
			{
				ct.setText(o.destName);
			}

			if (nt != null)
			{
				nt.setText(o.destination);
			}

			if (at != null)
			{
				String info;
				// Status "A" shows green "ON" and any other value red "OFF", followed by the
				// schedule, e.g. "ON / " plus the dest_hours text.
				if ("A".equals(o.status))
				{
					info = "ON";
					at.setTextColor(0xff00ff00);
				}
				else
				{
					info = "OFF";
					at.setTextColor(0xffff0000);
				}
				info += " / " + o.schedule;
				at.setText(info);
			}
			return v;
		}

	}

}

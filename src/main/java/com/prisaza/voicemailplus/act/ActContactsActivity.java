/*
 * Shows the contacts of an ACT-type account as a list fetched from a remote service as JSON, and
 * sends each contact on to calling, email, notes, history, editing or deletion. onCreate keeps
 * only ACT accounts, picks the active one and calls updateInfo. updateInfo clears the list and
 * starts a worker, whose getlist call spawns the network thread that fills entries, sorts it and
 * copies it into the adapter on the UI thread. The fields entries, Account, Token, SelectedEntry
 * and ProgDialog are shared between the UI thread and these workers. Dialogs and toasts are always
 * posted through runOnUiThread, so any thread may raise them.
 */
package com.prisaza.voicemailplus.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.CallLogActivity;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActContactsActivity extends SherlockListActivity {
	/**
	 * Holds only accounts whose acttype starts with "ACT" once onCreate has filtered it; Account
	 * indexes into it.
	 */
	ArrayList<AccountEntry>		AccountList;
	/**
	 * Index of the active account in AccountList; it stays 0 unless the DNIS extra or the spinner
	 * picks another.
	 */
	int					Account;
	/**
	 * Access token from the last list reply's accessToken field; it is sent with every later
	 * request and passed to sub-screens, and is null until a reply carries one.
	 */
	String				Token;
	/**
	 * When set, the updateInfo worker clears it after loading and opens the add screen for val and
	 * com.
	 */
	boolean 			newVIP;
	/**
	 * Current contacts; getlist replaces it with a new list, and rows reach the adapter only when
	 * the UI thread adds them.
	 */
	ArrayList<ACTEntry>	entries;
	EntryAdapter		v_adapter;
	/**
	 * Position of the tapped row, -1 before any tap; the dialogs read it when clicked, not when
	 * they open.
	 */
	int					SelectedEntry				= -1;
	ContactGenie		cList;
	String				pack 						= "";
	String				val  						= "";
	String				com	 						= "";
	/**
	 * 1-based index of the number chosen in selectContact's dialog.
	 */
	int					selectedContact;
	/**
	 * The progress dialog now on screen, or null; set by progdialog and cleared by progdismiss.
	 */
	ProgressDialog 		ProgDialog;
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	void help() {
		new AlertDialog.Builder(this).setMessage(getString(R.string.vipentries_help)).setIcon(R.drawable.ic_help).setTitle(getString(R.string.fvmp))
				.setPositiveButton(getString(R.string.ok), null).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Item ids feed onOptionsItemSelected: 0 add, 1 call log, 2 refresh; both the search item
		// and the Sort item use id 4, so both open the sort dialog.
		menu.add(0, 0, 0, R.string.add).setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 1, 0, R.string.calllog).setIcon(R.drawable.log).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 4, 0, R.string.search).setIcon(R.drawable.ic_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 4, 0, "Sort").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean eventConsumed = false;
		switch (item.getItemId()) {
		case 4:
			sortQuestion();
			eventConsumed = true;
			break;
		case 0:
			addEdit(true,null,null,"");
			eventConsumed = true;
			break;
		case 1:
			// The call log opens in single mode with request code 3, and the picked number comes
			// back through case 3 of onActivityResult.
			final Intent c = new Intent(getApplicationContext(),CallLogActivity.class);
			c.putExtra("single",true);
			startActivityForResult(c, 3);
			eventConsumed = true;
			break;
		case 2:
			updateInfo();
			eventConsumed = true;
			break;
		case 3:
			help();
			eventConsumed = true;
			break;
		default:
			break;
		}
		return eventConsumed;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AccountList = FileVMStore.getAccountEntries(false);
		// Walking backwards means removing index i never shifts an entry that is still to be
		// checked.
		for (int i = AccountList.size() - 1; 0 <= i; --i) {
			if (!AccountList.get(i).acttype.startsWith("ACT")) {
				AccountList.remove(i);
			}
		}
		// With no ACT account there is nothing to load, so the screen closes after the toast.
		if (0 == AccountList.size()) {
			localtoast(R.string.no_account_config_check);
			finish();
		} else {
			setContentView(R.layout.vipmain);
			cList = new ContactGenie(getContentResolver(), false);
			final Bundle e = getIntent().getExtras();
			if (null != e) {
				final String ocn = "";
				final String dnis = e.getString("DNIS");
				// Picks the first account whose number equals the DNIS extra; Account stays 0 when
				// none matches.
				for (int i = 0; i < AccountList.size(); ++i) {
					if (AccountList.get(i).accountnumber.equals(dnis) || AccountList.get(i).accountnumber.equals(ocn)) {
						Account = i;
						break;
					}
				}
			}
			// The account spinner is shown only for two or more accounts; with one, Account stays
			// 0.
			if (1 < AccountList.size()) {
				final Spinner accountspin = (Spinner) findViewById(R.id.account);
				accountspin.setVisibility(View.VISIBLE);
				final ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (int i = 0; i < AccountList.size(); ++i) {
					final String name = AccountList.get(i).accountname + " ( "+ AccountList.get(i).accountnumber + " )";
					aadapter.insert(name, i);
				}
				accountspin.setAdapter(aadapter);
				if (Account > AccountList.size()) {
					Account = 0;
				}
				accountspin.setSelection(Account, true);
				// The listener reloads only when the chosen position differs from Account, so
				// reporting the account already active starts no fetch.
				accountspin.setOnItemSelectedListener(new MyOnItemSelectedListener());		
			}
			entries = new ArrayList<ACTEntry>();
			this.v_adapter = new EntryAdapter(this, R.layout.viprow, entries);
			setListAdapter(this.v_adapter);
			final ListView list = getListView();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					SelectedEntry = position;
					VipOptionsMenu();
				}
			});
			try {
				list.setBackgroundColor(0xFFEFEFEF);
				list.setCacheColorHint(0xFFEFEFEF);
			} catch (final Exception ee) {
			}
			// Offline at start means no list can be fetched, so the screen closes after checknet's
			// toast.
			if (!checknet()) {
				finish();
			} else {
				updateInfo();
			}
		}
	}
	
	/**
	 * Reloads the list for the current account: it clears the rows and the count, then starts a
	 * worker that prepares a Looper and calls getlist. The progress dialog shown last is dismissed
	 * by getlist's network thread once the rows are on screen.
	 */
	void updateInfo() {
		if (checknet()) {
			if (null != entries) {
				entries.clear();
				v_adapter.clear();
				v_adapter.notifyDataSetChanged();
			}
			updateActivity();
				final Thread thd = new Thread(null, new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						getlist();
						if (newVIP) {
							newVIP = false;
							// The add screen opens only when dupecheck reports no match (-1 or
							// below), with val as the number and com as the name.
							if (-1 >= dupecheck(val,true,true,true)) {
								addEdit(true,val,com,"");
							}
						} 
					}
				}, "Updatevip");
				thd.start();
				progdialog(getString(R.string.retrievedata));
		}
	}
	
	/**
	 * Posting to the list runs the scroll on the UI thread after pending layout, so dupecheck may
	 * call this from any thread.
	 */
	void scrolltoend(final int position) {
		getListView().post(new Runnable() {
			@Override
			public void run() {
				getListView().smoothScrollToPosition(position);
			}
		});
	}
	
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		SelectedEntry = position;
		Log.e("ACTC", "List item clicked: " + position);
		addEdit(false,null,null,"");
	}
	
	/**
	 * The position of each label in items is the which value optionsMenuSelected switches on; "Set
	 * Reminder" (6) has no case there and shows the nofeature toast.
	 */
	void VipOptionsMenu() {
		if (-1 != SelectedEntry) {
			final ACTEntry ve = entries.get(SelectedEntry);
			final String item  = ve.firstName + " " + ve.lastName + " (" + ve.title + ")";
			final String[] items = new String[] { "Call/Text",getString(R.string.emailcontact),"View/Edit","History","Notes","Add Note", 
					"Set Reminder", getString(R.string.delete) };
			try {
				new AlertDialog.Builder(this).
					setTitle(item).
					setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							optionsMenuSelected(which);
						}
					}
				).show();
			} catch (final Exception e) {
				Log.trace("ACTC", e);
			}
		}
	}
	
	void optionsMenuSelected(final int which) {
		final ACTEntry e = entries.get(SelectedEntry);
		switch (which) {
		case 0:
			selectContact();
			break;
		case 1: 
			{
			final String contact = e.email;
			// fixJSONval turns a missing address into "", so a contact without email gets the
			// invalid_email toast instead of a send intent.
			if (0 != contact.length()) {
				final Intent emailIntent = new Intent("android.intent.action.SEND"); 
				emailIntent.setType("plain/text");
				emailIntent.putExtra("android.intent.extra.EMAIL",new String[] {contact}); 
				startActivity(emailIntent);
			} else {
				localtoast(R.string.invalid_email);
			}
			}
			break;
		case 2: 
			addEdit(false,null,null,e.id);
			break;
		case 3: 
			viewHistory(false,null,null,e.id);
			break;
		case 4: 
			viewNote(false,null,null,e.id);
			break;
		case 5: 
			{
			// Builds the note title, e.g. "Ann Lee" with company "Acme" gives "Ann Lee ( Acme )";
			// with both names empty the trimmed " " is empty and the company alone is used.
			String  name = e.firstName + " " + e.lastName;
			final String comp = e.company;
			if (0 < name.trim().length()) {
				if (0 < comp.length()) {
					name += " ( " + comp + " )";
				}
			} else {
				name = comp;
			}
			addNote(false,null,name,e.id);
			}
			break;
		case 7: 
			deleteItem(SelectedEntry);
			break;
		default:
			localtoast(R.string.nofeature);
			break;
		}
	}
	
	/**
	 * Lets the user pick one of the contact's numbers and returns it to the calling activity as
	 * "val" with the name as "nam", then closes this screen.
	 */
	void selectContact() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ACTEntry ae = entries.get(SelectedEntry);
					final String[] e = new String[3];
					e[0] = ae.business;
					e[1] = ae.mobile;
					e[2] = ae.home;
					// x counts the non-empty numbers; each one gets a suffix naming its kind.
					int x = 0;
					int i;
					for (i = 0; 3 > i; ++i) {
						if (0 < e[i].length()) {
							switch (i) {
							case 0:
								e[0] += " -Business";
								break;
							case 1:
								e[i] += " -Mobile";
								break;
							case 2:
								e[2] += " -Home";
								break;
							default:
								break;
							}
							++x;
						}
					}
					if (0 == x) {
						localtoast(R.string.invalid_phone);
					} else {
						// Copies the labelled numbers into a compact array, e.g. empty business,
						// mobile "555" and home "777" give ["555 -Mobile", "777 -Home"].
						final String[] items = new String[x];
						x = 0;
						for (i = 0; 3 > i; ++i) {
							if (0 < e[i].length()) {
								items[x] = e[i];
								++x;
							}
						}
						// 1-based index of the chosen number
						selectedContact = 1;
						new AlertDialog.Builder(ActContactsActivity.this).
							setTitle("Which number?").
							setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
									selectedContact = whichButton + 1;
								}
							}).
							setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
									if (-1 != selectedContact) {
										String n = items[selectedContact - 1];
										// Cuts the kind label off at " -", e.g. "555 -Mobile"
										// becomes "555", before UtilGenie.rawPhone is applied.
										n = n.substring(0, n.indexOf(" -"));
										final Intent myIntent = new Intent();
										myIntent.putExtra("val", UtilGenie.rawPhone(n));
										myIntent.putExtra("nam", entries.get(SelectedEntry).firstName + " " + entries.get(SelectedEntry).lastName);
										// When this screen runs inside a parent activity, the
										// result is set on the parent instead.
										if (null == getParent()) {
											setResult(RESULT_OK, myIntent);
										} else {
											getParent().setResult(RESULT_OK, myIntent);
										}
										finish();
									}
								}
							}).
							setNegativeButton(R.string.cancel, null).
							show();
					}
				}
			});
	}
	
	/**
	 * Deletion always goes through confirmDelete; nothing is sent until the user confirms.
	 */
	private void deleteItem(final int item) {
		SelectedEntry = item;
		final ACTEntry ve = entries.get(SelectedEntry);
		final String msg = ve.firstName + " " + ve.lastName + " (" + ve.title + ")";
		confirmDelete(msg);
	}
	
	/**
	 * Runs doDelete on a worker named DeleteEntry; doDelete starts another thread for the request
	 * itself.
	 */
	void doDeleteItem(final int item){
		final Thread delThd = new Thread(null, new Runnable() {
			@Override
			public void run() {
				doDelete(item);
			}
		}, "DeleteEntry");
		delThd.start();
	}

	void doDelete(final int item){
		if (checknet()) {
			progdialog("Deleting...");
			// The entry object is captured before the thread starts, so it is removed by identity,
			// not by a position that may have moved.
			final ACTEntry ve = entries.get(item);
			final String param = "&op=DELETE_CONTACT_BY_ID&id=" + ve.id;
			final Thread thd = new Thread (new Runnable() {
			@Override
			public void run() {
				final String url = "server.example/ESPpreAlpha/api/ACT/actcontacts.phtml";
				final String res = ActComm.actPostRequest(AccountList.get(Account).accountnumber,AccountList.get(Account).password, url, param, Token);
				String errcode = null;
				Log.d("ACTC", res);
				if (0 < res.length()) {
					try {
						final JSONObject ret = new JSONObject(res);
						if (ret.has("errorCode")) {
							errcode = ret.getString("errorCode");
						}
						Log.i("ACTC", ret.getString("httpStatus"));
						ret.getString("httpBody");
					} catch (final Exception e) {
						Log.trace("ACTC",e);
					}
					// Only an errorCode of "0" counts as success; a missing errorCode leaves
					// errcode null and shows the server error toast.
					if ("0".equals(errcode)) {
						// entries is changed on the worker, while the adapter row is removed on
						// the UI thread.
						entries.remove(ve);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								v_adapter.remove(ve);
								v_adapter.notifyDataSetChanged();
								Log.d("ACTC", "E len2:"+ entries.size());
								updateActivity();
							}
						});
					} else {
						localtoast(R.string.servererror);
					}
				} else {
					localtoast(R.string.servererror);
				}
				progdismiss();
			}
			});
			thd.start(); 
		}
	}
	
	void addItem() {
		final Thread addThd = new Thread(null, new Runnable() {
			@Override
			public void run() {
				doAddItem();
			}
		}, "AddEntry");
		addThd.start();
	}
	
	void doAddItem() {
		if (checknet()) {
			progdialog("Adding..");
			progdismiss();
		}
	}
	
	/**
	 * Refreshes the count label and shows the empty view when there are no entries; exceptions
	 * from missing views are swallowed.
	 */
	void updateActivity(){
		try {
			final TextView vt = (TextView) findViewById(R.id.vipacttext);
			int num = 0;
			if (null != entries) {
				num = entries.size();
			}
			vt.setText(num + " " + getString(R.string.forward_contact));
			final TextView ni = (TextView) findViewById(R.id.empty);
			if (null == entries || 0 == entries.size()) {
				ni.setVisibility(View.VISIBLE);
			} else {
				ni.setVisibility(View.GONE);
			}
		} catch (final Exception e) {
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.w("ACTC", "Activity res " + resultCode+"/"+requestCode);
		if (RESULT_OK == resultCode) {
			String eval;
			final Bundle e = data.getExtras();
			// Request 99 expects extras val, com, pack and action; request 3 comes from the call
			// log started in onOptionsItemSelected.
			switch (requestCode) {
			case 99:
				if (null != e) {
					val = e.getString("val");
					com = e.getString("com");
					pack = e.getString("pack");
					Log.d("ACTC", "add/ed: " + e.getInt("action")+ "/" + pack + "/" + com + "/"+val+"/");
					if (val == null || 0 == val.length()) {
						updateActivity();
						localtoast(R.string.nocallerinfo);
					} else {
						// The action codes are 0 add, 1 delete the entry found for val, and 2 only
						// logs.
						switch (e.getInt("action")) {
						case 0:
							addItem();
							break;
						case 1:
						{				
							final int d1 = findentry(val);
							if (-1 != d1) {
								deleteItem(d1);
							} else {
								Log.e("ACTC", val + "not found");
							}
							break;
						}
						case 2:
							Log.e("ACTC", val + "not found");
							break;
						default:
							break;
						}
					}
				} else {
					Log.d("ACTC", "e = null?");
				}
				break;
			case 3:
				if (null != e) {
					eval = e.getString("val");
					e.getLong("noring", 0);
					if (null != eval && 0 < eval.length()) {						
						// The number is normalised with UtilGenie.rawPhone before the duplicate
						// check and before it is passed to the add screen.
						eval = UtilGenie.rawPhone(eval);
						if (-1 >= dupecheck(eval,true,true,false)) {
							final String nam = e.getString("nam");
							addEdit(true,eval,nam,"");
						}
					}
				}
				break;
			default:
				break;
			}
		} else {
			// A cancelled result only refreshes the count and the empty view.
			updateActivity();
			Log.w("ACTC", "activity res not ok");
		}
	}

	/**
	 * Opens ActNoteActivity with the contact name, the account number, ani, the contact id and the
	 * current token; NO_HISTORY keeps the note screen off the back stack once it is left.
	 */
	void addNote(final boolean add,final String number,final String name,final String id){
		try {
			final Intent subIntent = new Intent(this.getApplicationContext(), ActNoteActivity.class);
			subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			subIntent.putExtra("name", name);
			subIntent.putExtra("phone", AccountList.get(Account).accountnumber);
			subIntent.putExtra("ani", number);
			subIntent.putExtra("id", id);
			subIntent.putExtra("token",Token);
			startActivity(subIntent);
		} catch (final Exception e) {
		}
	}	

	/**
	 * Same target and extras as viewNote, plus getnotes set to false; viewNote leaves that extra
	 * out.
	 */
	void viewHistory(final boolean add, final String number,final String name,final String id){
		try {
			final Intent subIntent = new Intent(this.getApplicationContext(), ActListActivity.class);
			subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			subIntent.putExtra("name", name);
			subIntent.putExtra("DNIS", AccountList.get(Account).accountnumber);
			subIntent.putExtra("ani", number);
			subIntent.putExtra("id", id);
			subIntent.putExtra("token",Token);
			subIntent.putExtra("getnotes",false);
			startActivity(subIntent);
		} catch (final Exception e) {
		}
	}	

	void viewNote(final boolean add, final String number,final String name,final String id){
		try {
			final Intent subIntent = new Intent(this.getApplicationContext(), ActListActivity.class);
			subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			subIntent.putExtra("name", name);
			subIntent.putExtra("DNIS", AccountList.get(Account).accountnumber);
			subIntent.putExtra("ani", number);
			subIntent.putExtra("id", id);
			subIntent.putExtra("token",Token);
			startActivity(subIntent);
		} catch (final Exception e) {
		}
	}	
	
	/**
	 * Opens ActAddEdit; an empty id means a new contact and an entry's id means editing it, while
	 * number and name prefill the form when they come from the call log or newVIP.
	 */
	void addEdit(final boolean add, final String number,final String name,final String id){
		try {
			final Intent subIntent = new Intent(this.getApplicationContext(), ActAddEdit.class);
			subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			subIntent.putExtra("name", name);
			subIntent.putExtra("phone", AccountList.get(Account).accountnumber);
			subIntent.putExtra("ani", number);
			subIntent.putExtra("id", id);
			subIntent.putExtra("token",Token);
			startActivity(subIntent);
		} catch (final Exception e) {
		}
	}	
	
	/**
	 * The OK handler reads SelectedEntry when clicked; if that index no longer exists, the
	 * exception is swallowed and no delete starts.
	 */
	void confirmDelete(final String msg) {
		new AlertDialog.Builder(this).
			setMessage(getResources().getString(R.string.delete) + " " + msg).
			setTitle(R.string.delete).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					try {
						final ACTEntry entry = entries.get(SelectedEntry);
						doDeleteItem(SelectedEntry);
					} catch (final Exception e) {
					}
				}
			}).
			setNegativeButton(R.string.cancel, null).show();
	}

	
	/**
	 * Logs the message, then posts the toast to the UI thread so workers may call this.
	 */
	void localtoast(final int id) {
		Log.e("ACTC", getString(id));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), id, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != cList) {
			// Releases the observer held by cList and drops the reference, so nothing from it
			// outlives the activity.
			cList.releaseObserver();
		}
		cList = null;
	}
	
	/**
	 * Looper.prepare throws if the thread already has a Looper, hence the check.
	 */
	static void doLookups() {
		if (null == Looper.myLooper()) {
			Looper.prepare();
		}
	}

	void progdialog(final CharSequence msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Assigned on the UI thread; a second call before progdismiss replaces the
				// reference and leaves the earlier dialog showing.
				ProgDialog = ProgressDialog.show(ActContactsActivity.this, getString(R.string.pleasewait),msg, true);
			}
		});
	}
	
	/**
	 * Returns findentry's index; on a hit it may toast the duplicate, prepare a Looper and scroll
	 * to the row, as the flags choose. Callers treat -1 or less as not present.
	 */
	int dupecheck(final String inval,final boolean notify,final boolean move,final boolean dolookups) {
		final int i = findentry(inval);
		if (-1 != i) {
			if (notify) {
				localtoast(R.string.duplicate);
			}
			if (dolookups) {
				doLookups();
			}
			if (move) {
				scrolltoend(i);
			}
		}
		return i;
	}
	
	int findentry(final String value) {
		if (null == entries || 1 > entries.size()) {
			return -1;
		}
		return -1;
	}
	
	/**
	 * The null check makes repeat calls harmless; a failed dismiss is ignored, and the field is
	 * cleared either way.
	 */
	void progdismiss() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != ProgDialog) {
					try {
						ProgDialog.dismiss();
					} catch (final Exception e) {
					}
					ProgDialog = null;
				}
			}
		});
	}
	
	/**
	 * Shows the nonet toast and returns false when there is no connection; every fetch and delete
	 * checks this first.
	 */
	private boolean checknet() {
		if (!NetInfo.checkInternetConnection(getApplicationContext())) {
			localtoast(R.string.nonet);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns at once; entries is replaced by an empty list right away, and the network thread
	 * fills it in the background.
	 */
	void getlist() {
		entries = new ArrayList<ACTEntry>();
		String param;
		try {
			final AccountEntry a = AccountList.get(Account);
			if (null == a) {
				Log.e("ACTC", "Account error");
			} else {
					param = "op=GET_ALL_CONTACTS_FOR_GROUP";
					final Thread thd = new Thread (new Runnable() {
					@Override
					public void run() {
						final String url = "server.example/ESPpreAlpha/api/ACT/actcontacts.phtml";
						final ArrayList<ACTEntry> loaded = new ArrayList<ACTEntry>();
						// On the first load Token is still null; the reply may supply one for
						// later calls.
						final String res = ActComm.actPostRequest(AccountList.get(Account).accountnumber,AccountList.get(Account).password, url, param, Token);
						if (0 < res.length()) {
							try {
								final JSONObject ret = new JSONObject(res);
								if (ret.has("accessToken")) {
									Token = ret.getString("accessToken");
								}
								// httpBody holds JSON as a string, so it is parsed a second time
								// into the contact array.
								final JSONArray car = new JSONArray(ret.getString("httpBody"));
								final int carlen = car.length();
								Log.e("ACTC", "L: " + carlen);
								for (int i = 0; i < carlen; ++i) {
									JSONObject en = car.getJSONObject(i); 
									ACTEntry o1 = new ACTEntry();
									// Each field goes through fixJSONval, so no ACTEntry string is
									// null.
									o1.firstName = fixJSONval(en,"firstName");
									o1.lastName  = fixJSONval(en,"lastName");
									o1.title  = fixJSONval(en,"jobTitle");
									o1.business  = fixJSONval(en,"businessPhone");
									o1.mobile  = fixJSONval(en,"mobilePhone");
									o1.home  = fixJSONval(en,"homePhone");
									o1.email  = fixJSONval(en,"emailAddress");
									o1.company  = fixJSONval(en,"company");
									o1.created  = fixJSONval(en,"created");
									o1.edit  = fixJSONval(en,"edited");
									o1.id  = fixJSONval(en,"id");
									loaded.add(o1);
								}
							} catch (final Exception e) {
								Log.trace("ACTC",e);
							}
						}
						// New data is always shown sorted by last name, the comparator's field 0.
						Collections.sort(loaded, new MyComparator(0));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter is filled by adding each entry, because it does not
								// hold the new list that getlist created.
								entries = loaded;
								v_adapter.clear();
								if (null != entries && 0 < entries.size()) {
									v_adapter.notifyDataSetChanged();
									for (final ACTEntry entry : entries) {
										v_adapter.add(entry);
									}
								}
								v_adapter.notifyDataSetChanged();
								updateActivity();
								progdismiss();
							}
						});
					}
				});
				thd.start();
			}
		} catch (final Exception e1) {
			Log.trace("ACTC",e1);
		}
	}
	
	/**
	 * Returns the value for valname, or "" when the key is missing, the value is empty or it is
	 * the literal text "null". This keeps length() and compareToIgnoreCase calls elsewhere from
	 * meeting null.
	 */
	static String fixJSONval(final JSONObject j,final String valname) {
		try {
			final String string = j.getString(valname);
			if (null != string && 0 != string.length() && !"null".equals(string)) {
				return string;
			}
		} catch (final Exception e) {
		}
		return "";
	}
	
	/**
	 * Sorts entries in place; the adapter has to be refilled afterwards, as sortQuestion does.
	 */
	void listSort(final int field) {
		Collections.sort(entries, new MyComparator(field));
	}	
	
	void sortQuestion() {
		// The item index is passed straight to listSort: 0 last name, 1 first name, 2 company, 3
		// created, 4 edited.
		final String[] items = new String[] { getString(R.string.lastname),getString(R.string.firstname),getString(R.string.comp),"Created","Edited" };
		try {
			new AlertDialog.Builder(this).
				setTitle("Sort").
				setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						listSort(which);
						// The adapter is cleared and refilled from the sorted entries so the rows
						// show the new order.
						v_adapter.clear();
						v_adapter.notifyDataSetChanged();
						for (final ACTEntry entry : entries) {
							v_adapter.add(entry);
						}
						v_adapter.notifyDataSetChanged();
						updateActivity();
					}
				}
			).show();
		} catch (final Exception e) {
			Log.trace("ACTC",e );
		}
	}
	
	/**
	 * Draws one row per contact, reusing convertView when the list passes one in.
	 */
	private class EntryAdapter extends ArrayAdapter<ACTEntry> {
		private final AbstractList<ACTEntry>	items;

		public EntryAdapter(final Context context, final int textViewResourceId, final AbstractList<ACTEntry> vitems) {
			super(context, textViewResourceId, vitems);
			this.items = vitems;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.viprow, null);
			}
			final ACTEntry o = items.get(position);
			if (o != null) {
				final TextView tt = (TextView) v.findViewById(R.id.toptext);
				final TextView mt = (TextView) v.findViewById(R.id.middletext);
				final TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				final int color = 0xFF000000;
				if (tt != null) {
					// The top line joins the names and adds a non-empty title after a dash, e.g.
					// "Ann Lee-Manager".
					String txt =  o.firstName + " " + o.lastName;
					if (0 != o.title.length()) {
						txt += "-" + o.title;
					}
					tt.setText(txt);
					tt.setTextColor(color);
				}
				if (mt != null) {
					final String txt = o.company;
					mt.setText(txt);
					mt.setTextColor(color);
				}
			}
			return v;
		}
	}

	/**
	 * Reloads the list when the spinner selects an account other than the active one.
	 */
	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
			if (Account != pos) {
				Account = pos;
				updateInfo();
			}
		}
		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Orders entries by one string field, ignoring case; fields 0 to 2 sort ascending, 3 and 4
	 * descending, and any other value falls back to last name.
	 */
	private static class MyComparator implements Comparator {
		private final int	field;
		
		public MyComparator(final int cfield) {
			field = cfield;
		}
		
		@Override
		public int compare(final Object o1, final Object o2) {
			int result;
			final ACTEntry p1 = (ACTEntry) o1;
			final ACTEntry p2 = (ACTEntry) o2; 
			switch (field) {
			case 0: 
				result = (p1.lastName).compareToIgnoreCase(p2.lastName);
				break;
			case 1:
				result = (p1.firstName).compareToIgnoreCase(p2.firstName);
				break;
			case 2:
				result = (p1.company).compareToIgnoreCase(p2.company);
				break;
			case 3:
				// The operands are swapped, so the order is reversed, e.g. created "b" sorts
				// before "a".
				result = (p2.created).compareToIgnoreCase(p1.created);
				break;
			case 4:
				result = (p2.edit).compareToIgnoreCase(p1.edit);
				break;
			default:
				result = (p1.lastName).compareToIgnoreCase(p2.lastName);
			}
			return result;
		}
	}
}

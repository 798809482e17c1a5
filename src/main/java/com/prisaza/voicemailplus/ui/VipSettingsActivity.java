/*
 * Shows one account's server-side list of caller-number entries and lets the user add, edit and
 * delete them. onCreate picks an account, and updateInfo runs getvipsettings on a worker thread.
 * That method fetches an XML document, parses the enabled packages and the entries, and hands them
 * to the list adapter on the UI thread. The add/edit screen (request 99) and the call log (request
 * 3) return through onActivityResult, which copies the result into the shared
 * val/com/pack/type/vmflag fields. doAddItem, doUpdateItem and doDelete then read those fields on
 * worker threads to build pref_ani_action.php requests. Worker threads touch the UI only through
 * runOnUiThread helpers such as localtoast, progdialog, progdismiss and notifychange.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.AccountPrefs;

import java.net.URLDecoder;
import java.util.AbstractList;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VipSettingsActivity extends SherlockListActivity {
	final String TAG = "VIPA";
	/**
	 * Entries parsed from the server. getvipsettings assigns a fresh list on every refresh, so
	 * after the first refresh this is not the list the adapter holds. Positions still line up
	 * because the UI thread adds every entry to the adapter in the same order.
	 */
	ArrayList<VIPEntry> entries;
	/**
	 * Enabled packages from the last fetch. Index 0 is the default package for new entries, and
	 * EntryAdapter uses this list to turn a package id into its description.
	 */
	ArrayList<Pinfo> pkgs;
	EntryAdapter v_adapter = null;
	/**
	 * Taken from the max_vip_numbers attribute and zero until the first successful parse, so
	 * before data arrives any add attempt meets the limit check and shows the maxvip dialog.
	 */
	int maxvip;
	int maxpack;
	ProgressDialog ProgDialog;
	/**
	 * Position of the row last tapped or long-pressed, or -1 before any. addEdit(false, ...) and
	 * the delete dialogs index entries with it.
	 */
	int SelectedEntry = -1;
	ArrayList<AccountEntry> AccountList;

	/**
	 * Contact helper whose LastID and LastVM are read right after a contactName call, so each
	 * lookup and the reads that follow must stay together.
	 */
	ContactGenie cList;
	/**
	 * type, pack, val and com are written by onActivityResult (val and com also by onCreate) and
	 * read later by worker threads when they build server requests.
	 */
	int type;
	String pack = "";
	String val = "";
	String com = "";
	/**
	 * Index into AccountList of the account being shown; it stays 0 unless an extra or the spinner
	 * selects another.
	 */
	int Account;
	/**
	 * Labels indexed by an entry's matchType, in the same order as the CONTAINS=0, STARTS=1,
	 * ENDS=2 and EQUALS=3 codes below.
	 */
	String[] types;

	/**
	 * Package ids compared with Integer.valueOf(entryValue) in EntryAdapter.getView to choose a
	 * row colour.
	 */
	final int BYPASS = 1;
	final int VM = 2;
	final int ADMIN = 3;
	final int REJECT = 4;
	final int INTERCEPT = 5;
	final int FAX = 6;

	final int EQUALS = 3;
	final int STARTS = 1;
	final int ENDS = 2;
	final int CONTAINS = 0;

	/**
	 * Set when the activity is started with an "add" extra. The refresh thread then opens the add
	 * or edit screen once the data has loaded, and addEdit clears the flag.
	 */
	boolean newVIP;
	/**
	 * 1 when the add/edit screen returned noring true, else 0. It is passed to the contact helper
	 * as the contact's phone-side flag.
	 */
	long vmflag;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	void help() {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.vipentries_help))
				.setIcon(R.drawable.ic_help)
				.setTitle(getString(R.string.fvmp))
				.setPositiveButton(getString(R.string.ok), null)
				.show();
		return;
	}

	/**
	 * Item ids 0 to 3 are the cases matched in onOptionsItemSelected, so the two must change
	 * together.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, R.string.add).setIcon(R.drawable.ic_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 1, 0, R.string.calllog).setIcon(R.drawable.log)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 0, R.string.refresh)
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 3, 0, R.string.help).setIcon(R.drawable.ic_help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both add paths check the limit first: with maxvip 10 and 10 entries, the upgrade dialog
	 * appears, the switch breaks and false is returned. The call log is opened with request code
	 * 3, and its result is handled in onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (entries.size() >= maxvip) {
				maxvip();
				break;
			}
			addEdit(true, null, null, 0);
			return true;
		case 1:
			if (entries.size() >= maxvip) {
				maxvip();
				break;
			}
			Intent addEditIntent = new Intent(getApplicationContext(),
					CallLogActivity.class);
			addEditIntent.putExtra("single", true);
			startActivityForResult(addEditIntent, 3);
			return true;
		case 2:
			updateInfo();
			return true;
		case 3:
			help();
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Accounts are loaded before anything else, because without one the screen has nothing to
		// show and finishes with a toast.
		AccountList = FileVMStore.getAccountEntries(false);
		if (AccountList.size() == 0) {
			localtoast(R.string.no_account_config_check);
			finish();
			return;
		}

		setContentView(R.layout.vipmain);
		cList = new ContactGenie(getContentResolver(), false);

		Bundle e = getIntent().getExtras();

		types = new String[] { getString(R.string.contains),
				getString(R.string.startswith), getString(R.string.endswith),
				getString(R.string.equals) };

		int i;

		if (null != e) {
			String ocn = "";

			String dnis = e.getString("DNIS");
			if (e.getBoolean("add") == true) {
				val = e.getString("number");
				com = e.getString("name");
				ocn = e.getString("ocn");
				Log.d(TAG, "ADD: " + dnis + "/" + ocn + "/" + val + "/"
						+ com);
				newVIP = true;
			}

			// Picks the first account whose number equals the DNIS or ocn extra. ocn is filled
			// only for an "add" launch, and when nothing matches, Account keeps 0.
			for (i = 0; i < AccountList.size(); i++) {
				if (AccountList.get(i).accountnumber.equals(dnis)
						|| AccountList.get(i).accountnumber.equals(ocn)) {
					Account = i;
					break;
				}
			}

		}
		// The spinner appears only when there is more than one account. Its listener ignores a
		// position equal to Account, so the initial selection made here does not start a second
		// refresh.
		if (1 < AccountList.size()) {
			Spinner accountspin = (Spinner) findViewById(R.id.account);
			accountspin.setVisibility(View.VISIBLE);
			ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(
					this, android.R.layout.simple_spinner_item);

			aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (i = 0; i < AccountList.size(); i++) {
				String name = AccountList.get(i).accountname + " ( "
						+ AccountList.get(i).accountnumber + " )";
				aadapter.insert(name, i);
			}
			accountspin.setAdapter(aadapter);
			if (Account > AccountList.size())
				Account = 0;
			accountspin.setSelection(Account, true);
			accountspin
					.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}
		entries = new ArrayList<VIPEntry>();
		pkgs = new ArrayList<Pinfo>();
		v_adapter = new EntryAdapter(this, R.layout.viprow, entries);
		setListAdapter(v_adapter);

		// A long press records the row and opens the per-entry options dialog.
		final ListView list = getListView();
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int index, long arg3) {
				SelectedEntry = index;
				VipOptionsMenu();
				return true;
			}
		});

		try {
			list.setBackgroundColor(0xFFEFEFEF);
			list.setCacheColorHint(0xFFEFEFEF);
		} catch (Exception e1) {

		}
		// Accounts whose cos passes FileVMStore.ispfcos get the VIP-list title; all others get the
		// block-list title.
		int id = R.string.manageblocklist;
		if (FileVMStore.ispfcos(AccountList.get(Account).cos))
			id = R.string.manageviplist;
		setTitle(id);
		// Tapping the empty-state text opens the options menu so the first entry can be added.
		TextView b = (TextView) findViewById(R.id.empty);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		// checknet has already shown the no-network toast, so the activity just finishes.
		if (!checknet()) {
			finish();
			return;
		}
		updateInfo();

	}

	/**
	 * Empties the list on the UI thread right away, then fetches on a worker thread while a
	 * progress dialog shows. getvipsettings dismisses that dialog through runOnUiThread.
	 */
	void updateInfo() {
		if (checknet()) {
			if (null != entries) {
				entries.clear();
				v_adapter.clear();
				v_adapter.notifyDataSetChanged();
			}
			Thread updateThd = new Thread(null, new Runnable() {
				public void run() {
					Looper.prepare();
					getvipsettings();
					// Handles an add requested at launch once the data has loaded. If the number
					// is already listed, dupecheck toasts and scrolls, and the entry opens for
					// editing. Otherwise the add screen opens, unless the limit is reached.
					// Passing -1 as noring makes addEdit look up the contact's flag.
					if (newVIP) {
						newVIP = false;
						int entry;
						if (-1 < (entry = dupecheck(val, true, true, false))) {
							SelectedEntry = entry;
							Log.d(TAG, "dupe " + val + "/" + com);
							addEdit(false, val, com, -1);
						} else {
							if (entries.size() >= maxvip) {
								Log.d(TAG, "Max entries! "
										+ entries.size() + "/" + maxvip);
								maxvip();
							} else
								addEdit(true, val, com, -1);
						}
					}

				}
			}, "Updatevip");
			updateThd.start();
			progdialog(getString(R.string.retrievedata));
		}
	}

	/**
	 * Posts to the list view so the scroll runs on the UI thread after pending layout; it scrolls
	 * to the given position, not necessarily the end.
	 */
	void scrolltoend(final int position) {
		getListView().post(new Runnable() {
			public void run() {
				getListView().smoothScrollToPosition(position);
			}
		});
	}

	// fires when list entry is selected
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SelectedEntry = position;
		addEdit(false, null, null, -1);
		return;
	}

	/**
	 * Runs on a worker thread. pc_global supplies the limits, pc_package elements become Pinfo
	 * records, and pc_entry elements become VIPEntry records. Every child value is URL-decoded as
	 * UTF-8.
	 */
	void getvipsettings() {
		entries = new ArrayList<VIPEntry>();
		pkgs.clear();
		if (null == AccountList || AccountList.size() - 1 < Account)
			return;
		String dnis = AccountList.get(Account).accountnumber;
		String pw = AccountList.get(Account).password;

		MiddleComm mc = new MiddleComm();
		Document r = mc.get(dnis, pw, "get_preferred_anis2.php", null, null);
		Node xmlNode;
		NodeList packs;
		// A null document means the request failed. The UI update below still runs, so the
		// progress dialog closes and the count shows zero.
		if (null == r) {
			Log.d(TAG, "ERROR getting settings");
			localtoast(R.string.servererror);
		} else {
			NodeList pc = r.getElementsByTagName("pc_global");
			if (null != pc) {
				int len = pc.getLength();
				if (0 < len) {
					NamedNodeMap pcinfo = pc.item(0).getAttributes();
					// A missing or non-numeric attribute leaves maxvip and maxpack at their
					// previous values, which are 0 on the first load.
					try {
						maxvip = Integer.parseInt(pcinfo
								.getNamedItem("max_vip_numbers")
								.getNodeValue());
						maxpack = Integer.parseInt(pcinfo
								.getNamedItem("max_packages").getNodeValue());
					} catch (Exception e1) {
					}
					Log.d(TAG, "pc info: " + maxvip + "/ maxpack" + maxpack);
				}
			}
			packs = r.getElementsByTagName("pc_package");
			int p = packs.getLength();
			for (int j = 0; j < p; j++) {
				NodeList packNode = packs.item(j).getChildNodes();
				int nodes = packNode.getLength();
				String pi = null;
				String id = null;
				String name;
				String value;
				boolean enabled = false;
				for (int i = 0; i < nodes; i++) {
					xmlNode = packNode.item(i);
					// Skips children without a text child, such as whitespace text nodes between
					// elements, and any value that fails to decode.
					if (!xmlNode.hasChildNodes())
						continue;
					try {
						value = URLDecoder.decode(xmlNode.getFirstChild()
								.getNodeValue(), "UTF-8");
					} catch (Exception e1) {
						continue;
					}
					name = xmlNode.getNodeName();
					// A package counts as enabled only for the exact value "Y"; disabled packages
					// are dropped entirely.
					if ("enabled".equals(name)) {
						if ("Y".equals(value))
							enabled = true;
					} else if ("package_id".equals(name))
						id = value;
					else if ("actual_text".equals(name))
						pi = value;
				}
				if (enabled) {
					Pinfo pk = new Pinfo();
					pk.pkgid = id;
					pk.pkgdesc = pi;
					pkgs.add(pk);
				}
			}
			packs = r.getElementsByTagName("pc_entry");
			p = packs.getLength();
			for (int j = 0; j < p; j++) {
				NodeList packNode = packs.item(j).getChildNodes();
				int nodes = packNode.getLength();
				String pi = null;
				String comment = null;
				String id = null;
				String origval = null;
				// Stays 0 (contains, as on the edit screen) when the entry has no keyval_type
				// child, since it indexes the type labels.
				int matchtype = 0;
				String name;
				String value;
				for (int i = 0; i < nodes; i++) {
					xmlNode = packNode.item(i);
					if (!xmlNode.hasChildNodes())
						continue;
					try {
						value = URLDecoder.decode(xmlNode.getFirstChild()
								.getNodeValue(), "UTF-8");
					} catch (Exception e1) {
						continue;
					}
					name = xmlNode.getNodeName();
					if ("package_id".equals(name))
						id = value;
					else if ("feat_ovr_comment".equals(name))
						comment = value;
					else {
						if ("keyval".equals(name))
							pi = value;
						if ("keyval_type".equals(name))
							matchtype = Integer.valueOf(value);
						if ("orig_keyval".equals(name))
							origval = value;
					}
				}
				// An entry without keyval is dropped. For example, package_id "1", keyval "555"
				// and keyval_type "3" become an entry shown in green as the equals label followed
				// by 555.
				if (pi != null) {
					VIPEntry o;
					o = new VIPEntry();
					if (null == comment)
						o.entryName = "";
					else
						o.entryName = comment;
					o.entryValue = id;
					o.entrySetting = pi;
					o.matchType = matchtype;
					o.origVal = origval;
					entries.add(o);
				}
			}
		}
		// Captured now because a pending launch add is handled right after this method returns.
		// Passing true then skips the contact lookup on this pass.
		final boolean update = newVIP;
		runOnUiThread(new Runnable() {
			public void run() {
				updateVipActivity(update);
				if (entries != null && entries.size() > 0) {
					v_adapter.notifyDataSetChanged();
					for (VIPEntry entry : entries)
						v_adapter.add(entry);
				}
				v_adapter.notifyDataSetChanged();
				progdismiss();
			}
		});
	}

	/**
	 * The dialog lists only edit and delete when the limit is reached; otherwise it also offers
	 * add and call log. For example, with maxvip 5 and 5 entries, two items show. The item
	 * position is the index optionsMenuSelected switches on.
	 */
	void VipOptionsMenu() {
		if (-1 != SelectedEntry) {
			VIPEntry ve = entries.get(SelectedEntry);
			String item = ve.entryName + " (" + ve.entrySetting + ")";
			int max = 2;
			if (entries.size() < maxvip)
				max = 4;
			String[] items = new String[max];
			items[0] = getString(R.string.editvip);
			items[1] = getString(R.string.delete);
			if (3 <= max)
				items[2] = getString(R.string.addvip);
			if (4 <= max)
				items[3] = getString(R.string.calllog);
			try {
				new AlertDialog.Builder(this).setTitle(item)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								optionsMenuSelected(which);
							}
						}).show();
			} catch (Exception e) {
				Log.trace(TAG, e);
			}
		}
	}

	void optionsMenuSelected(int which) {
		switch (which) {
		case 0:
			addEdit(false, null, null, -1);
			break;
		case 1:
			deleteItem(SelectedEntry);
			break;
		case 2:
			addEdit(true, null, null, -1);
			break;
		case 3:
			Intent addEditIntent = new Intent(getApplicationContext(),
					CallLogActivity.class);
			addEditIntent.putExtra("single", true);
			startActivityForResult(addEditIntent, 3);
			break;
		}
	}

	private void deleteItem(int item) {
		SelectedEntry = item;
		VIPEntry ve = entries.get(SelectedEntry);
		String msg = ve.entryName + " (" + ve.entrySetting + ")";
		confirmDelete(msg);
	}

	/**
	 * Runs the server delete off the UI thread because MiddleComm does network I/O.
	 */
	void doDeleteItem(final int item) {
		Thread delThd = new Thread(null, new Runnable() {
			public void run() {
				doDelete(item);
			}
		}, "DeleteEntry");
		delThd.start();
	}

	/**
	 * Sends a DELETE request whose parameter string alternates names and values, with an empty
	 * comment and the entry's package, keyval and orig_keyval. Only a reply containing "=OK"
	 * removes the row, and that happens on the UI thread.
	 */
	void doDelete(final int item) {
		if (checknet()) {
			progdialog("Deleting...");
			String dnis = AccountList.get(Account).accountnumber;
			String pw = AccountList.get(Account).password;
			VIPEntry ve = entries.get(item);
			String name = cList.contactName(ve.entrySetting);
			if (null != name)
				ContactGenie.changecontactvm(this, Long.toString(cList.LastID),
						0);
			MiddleComm mc = new MiddleComm();
			String r;
			r = mc.getString(dnis, pw, "pref_ani_action.php",
					"action,DELETE,package," + ve.entryValue + ",comment,,"
							+ "keyval," + ve.entrySetting + ",orig_keyval,"
							+ ve.origVal, null);
			if (null == r) {
				Log.d(TAG, "ERROR performing action");
				localtoast(R.string.servererror);
			} else {
				if (r.contains("=OK")) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// The adapter removes by object and entries by index, because the
								// two lists are separate objects holding the same entries.
								v_adapter.remove(entries.get(item));
								entries.remove(item);
								v_adapter.notifyDataSetChanged();
								updateVipActivity(false);
							} catch (Exception e) {
								Log.trace(TAG, e);
							}
						}
					});
				} else
					localtoast(R.string.unabletodeleteentry);
			}
			progdismiss();
		}
	}

	void addItem() {

		Thread addThd = new Thread(null, new Runnable() {
			public void run() {
				doAddItem();
			}
		}, "AddEntry");
		addThd.start();
	}

	/**
	 * First records the number as a contact marked BLOCKNUMBER with the chosen flag, then sends
	 * ADD with the package, value and match type. The comment goes as a separate name/value pair.
	 */
	void doAddItem() {
		if (checknet()) {
			progdialog("Adding..");
			cList.addContact(this, val, com,
					getString(R.string.blockcaller), "BLOCKNUMBER", (int)vmflag, -1);
			String dnis = AccountList.get(Account).accountnumber;
			String pw = AccountList.get(Account).password;
			String comment[] = { "comment", com };
			MiddleComm mc = new MiddleComm();
			String r = mc.getString(dnis, pw, "pref_ani_action.php",
					"action,ADD," + "package," + pack + ",keyval," + val
							+ ",keyval_type," + type, comment);
			if (null == r) {
				Log.d(TAG, "ERROR performing action");
				localtoast(R.string.servererror);
			} else {
				// On success, a full refresh reloads the list with server-assigned fields. The
				// early return avoids a second dismiss, since one is already queued.
				if (r.contains("=OK")) {
					runOnUiThread(new Runnable() {
						public void run() {
							localtoast(R.string.added);
							progdismiss();
							updateInfo();
						}
					});
					return;
				} else
					localtoast(R.string.unabletoaddentry);
			}
			progdismiss();
		}
	}

	/**
	 * Updates the "n of max used" line and the empty-state view, then optionally starts a
	 * background contact lookup. Any exception, such as a missing view, is swallowed.
	 */
	void updateVipActivity(boolean dontlookup) {
		try {
			Log.d(TAG, "updatevip " + dontlookup);
			TextView vt = (TextView) findViewById(R.id.vipacttext);
			int num = 0;
			if (null != entries)
				num = entries.size();
			vt.setText(num + " of " + maxvip + " used");

			TextView ni = (TextView) findViewById(R.id.empty);
			if (entries != null && entries.size() != 0)
				ni.setVisibility(View.GONE);
			else
				ni.setVisibility(View.VISIBLE);

			if (!dontlookup)
				contactlookup();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.w(TAG, "Activity res " + resultCode + "/" + requestCode);
		if (RESULT_OK == resultCode) {
			Bundle e = data.getExtras();
			switch (requestCode) {
			// Result from the add/edit screen. Action 0 adds, 1 deletes the entry whose value
			// equals val, and 2 modifies.
			case 99:
				if (null != e) {
					val = e.getString("val");
					com = e.getString("com");
					pack = e.getString("pack");
					type = e.getInt("type");
					if (e.getBoolean("noring", false))
						vmflag = 1;
					else
						vmflag = 0;

					Log.d(TAG, "add/ed: " + e.getInt("action") + "/"
							+ pack + "/" + com + "/" + val + "/" + vmflag);

					// An empty value sends nothing; it only refreshes the counters and tells the
					// user.
					if (null == val || val.length() == 0) {
						updateVipActivity(false);
						localtoast(R.string.nocallerinfo);
						break;
					}
					switch (e.getInt("action")) {
					case 0:
						addItem();
						break;
					case 1:
						int d;
						if (-1 == (d = findentry(val))) {
							Log.e(TAG, val + "not found");
							break;
						} else
							deleteItem(d);
						break;
					case 2:
						// For a modify, a changed comment, package or match type goes to the
						// server. If only the block flag differs, just the phone contact is
						// updated or created, and no request is sent.
						for (VIPEntry entry : entries) {
							if (!entry.entrySetting.equals(val))
								continue;

							if (!entry.entryName.equals(com)
									|| !entry.entryValue.equals(pack)
									|| entry.matchType != type) {
								updateItem();
							} else if (entry.VMflag != vmflag) {
								// vm value only change
								String name = cList.contactName(val);
								if (null != name)
									ContactGenie.changecontactvm(this,
											Long.toString(cList.LastID),
											(int)vmflag);
								else if (0 != vmflag)
									cList.addContact(this, val,
											com, getString(R.string.blockcaller),
											"BLOCKNUMBER", (int)vmflag,-1);

								entry.VMflag = vmflag;
								notifychange();
							}
							return;
						}
						Log.e(TAG, val + "not found");
						break;
					}

				} else
					Log.d(TAG, "e = null?");
				break;
			// Result from the call log. The number is normalised with UtilGenie.rawPhone, ignored
			// if already listed, and otherwise opened in the add screen with the returned name and
			// noring value (default 0).
			case 3:
				if (e != null) {
					String eval = e.getString("val");
					long noring = e.getLong("noring", 0);

					if (null != eval && eval.length() > 0) {

						/*
						 * Normalize the phone number
						 */
						eval = UtilGenie.rawPhone(eval);
						if (-1 < dupecheck(eval, true, true, false))
							break;
						String nam = e.getString("nam");
						addEdit(true, eval, nam, noring);
					}
				}
				break;
			}
		} else {
			// On cancel, the counters are refreshed and a contact lookup starts, so flag changes
			// made elsewhere show up.
			updateVipActivity(false);
			Log.w(TAG, "activity res not ok");
		}

	}

	/**
	 * Opens the add/edit screen with request code 99. An edit pre-fills from
	 * entries[SelectedEntry]. An add defaults to the first enabled package; if none was parsed,
	 * pkgs.get(0) throws, the catch only logs it, and no screen opens.
	 */
	void addEdit(boolean add, String number, String name, long noring) {
		try {
			boolean ringflag = false;
			Intent addEditIntent = new Intent(this, VipAddEditActivity.class);

			if (!add) {
				VIPEntry ve = entries.get(SelectedEntry);
				addEditIntent.putExtra("val", ve.entrySetting);
				addEditIntent.putExtra("com", ve.entryName);
				addEditIntent.putExtra("pack", ve.entryValue);
				addEditIntent.putExtra("type", ve.matchType);
				ringflag = (0 != ve.VMflag);
			} else {
				// For accounts that fail ispfcos, the ring flag starts true, and the screen
				// receives the opposite as "pfcos".
				if (!FileVMStore.ispfcos(AccountList.get(Account).cos))
					ringflag = true;
				addEditIntent.putExtra("pfcos", !ringflag);
				addEditIntent.putExtra("pack", pkgs.get(0).pkgid);
				String cname = null;
				// A noring of -1 asks for a contact lookup. If the number matches a contact, its
				// name replaces the given one and its LastVM becomes noring, so a value of 1 turns
				// the ring flag on.
				if (-1l == noring && number != null) {
					cname = cList.contactName(number);
					if (null != cname)
						noring = cList.LastVM;
				}
				if (cname != null)
					name = cname;
				
				if (0 < noring)
					ringflag = true;
				
				if (null != number && number.length() > 0) {
					addEditIntent.putExtra("val", number);
					addEditIntent.putExtra("new", true);
				}
				if (null != name && name.length() > 0) {
					addEditIntent.putExtra("com", name);
					addEditIntent.putExtra("new", true);
				}

			}
			addEditIntent.putExtra("ai",
					AccountList.get(Account).accountname
							+ " ( "
							+ AccountList.get(Account).accountnumber
							+ " )");
			addEditIntent.putExtra("noring", ringflag);
			addEditIntent.setAction(Intent.ACTION_MAIN);
			addEditIntent.putExtra("add", add);
			// Package ids and descriptions are sent as parallel arrays, with matching indices.
			String[] pid = new String[pkgs.size()];
			String[] pdesc = new String[pkgs.size()];
			for (int i = 0; i < pkgs.size(); i++) {
				pid[i] = pkgs.get(i).pkgid;
				pdesc[i] = pkgs.get(i).pkgdesc;
			}
			addEditIntent.putExtra("pids", pid);
			addEditIntent.putExtra("pdescs", pdesc);

			startActivityForResult(addEditIntent, 99);
		} catch (Exception e) {
			Log.trace(TAG, e);
		}
		// Cleared even when starting the screen failed, so a launch add is attempted only once.
		newVIP = false;
	}

	/**
	 * An entry flagged 1 on the phone gets a second dialog asking whether to also unblock the
	 * contact; any other entry is deleted directly.
	 */
	void confirmDelete(String msg) {
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.delete) + " " + msg)
				.setIcon(R.drawable.pflogo).setTitle(R.string.delete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							if (1 == entries.get(SelectedEntry).VMflag)
								deletesendtovm();
							else
								doDeleteItem(SelectedEntry);
						} catch (Exception e) {
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Both buttons delete the server entry. Only the positive button also resets the contact's
	 * flag to 0, using the id found by doLookups.
	 */
	void deletesendtovm() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.unblockdel)
				.setIcon(R.drawable.pflogo)
				.setTitle(R.string.blockcontact)
				.setPositiveButton(R.string.unblockcontact,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								VIPEntry ve = entries.get(SelectedEntry);
								ContactGenie.changecontactvm(
										VipSettingsActivity.this, Long
												.toString(ve.id), 0);
								doDeleteItem(SelectedEntry);
							}
						})
				.setNegativeButton(R.string.blockcontact,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								doDeleteItem(SelectedEntry);
							}
						}).show();
	}

	void updateItem() {
		Thread addThd = new Thread(null, new Runnable() {
			public void run() {
				doUpdateItem();
			}
		}, "AddEntry");
		addThd.start();
	}

	/**
	 * Updates the contact's flag when the number matches a contact, then sends MODIFY. orig_keyval
	 * comes from the matching entry's origVal, or val itself when no entry matches. For example, a
	 * match at index 2 with origVal "555" sends 555.
	 */
	void doUpdateItem() {
		if (checknet()) {
			progdialog(getString(R.string.updating));
			String dnis = AccountList.get(Account).accountnumber;
			String pw = AccountList.get(Account).password;
			String comment[] = { "comment", com };
			String name = cList.contactName(val);
			if (null != name)
				ContactGenie.changecontactvm(this, Long.toString(cList.LastID),
						(int)vmflag);
			int i = findentry(val);
			String origkeyval = val;
			if (-1 != i)
				origkeyval = entries.get(i).origVal;
			MiddleComm mc = new MiddleComm();
			String r = mc.getString(dnis, pw, "pref_ani_action.php",
					"action,MODIFY,package," + pack + ",keyval," + val
							+ ",keyval_type," + type + ",orig_keyval,"
							+ origkeyval, comment);
			if (null == r) {
				Log.d(TAG, "ERROR performing action");
				localtoast(R.string.servererror);
			} else {
				if (r.contains("=OK")) {
					runOnUiThread(new Runnable() {
						public void run() {
							progdismiss();
							updateInfo();
							localtoast(R.string.updated);
						}
					});
					return;
				} else
					localtoast(R.string.cantupdate);
			}
			progdismiss();
		}
	}

	/**
	 * Can be called from any thread. It logs the message text at error level and posts the toast
	 * to the UI thread.
	 */
	void localtoast(final int id) {
		Log.e(TAG, getString(id));
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), id, Toast.LENGTH_LONG)
						.show();
			}
		});
		return;
	}

	/**
	 * May be called from the refresh worker, so the dialog is built on the UI thread. Its title
	 * follows the same ispfcos choice as onCreate, and the positive button opens the account
	 * upgrade screen.
	 */
	void maxvip() {
		if (null == AccountList || AccountList.size() - 1 < Account) {
			localtoast(R.string.not_account_config);
			return;
		}
		int id = R.string.manageblocklist;
		if (FileVMStore.ispfcos(AccountList.get(Account).cos))
			id = R.string.manageviplist;
		final int mid = id;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(VipSettingsActivity.this)
							.setMessage(R.string.maxvipupgrade)
							.setCancelable(true)
							.setIcon(R.drawable.alert_dialog_icon)
							.setTitle(mid)
							.setNegativeButton(R.string.later, null)
							.setPositiveButton(R.string.add,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											startupgrade();
										}
									}).show();
				} catch (Exception e) {

				}
			}
		});
		return;
	}

	/**
	 * Passes the current account's details to AccountPrefs along with a fixed login value. The
	 * flags keep that screen out of the back stack and the recents list.
	 */
	void startupgrade() {
		int account = Account;
		Intent subIntent = new Intent(getApplicationContext(),
				AccountPrefs.class);
		subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		subIntent.putExtra("name", AccountList.get(account).accountname);
		subIntent.putExtra("phone", AccountList.get(account).accountnumber);
		subIntent.putExtra("pw", AccountList.get(account).password);
		subIntent.putExtra("type", AccountList.get(account).cosname);
		subIntent.putExtra("id", AccountList.get(account).id);
		subIntent.putExtra("cos", AccountList.get(account).cos);
		subIntent.putExtra("login", 57);
		startActivity(subIntent);
	}

	/**
	 * Releases the contact helper's observer. Worker threads still running afterwards find cList
	 * null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != cList)
			cList.releaseObserver();
		cList = null;
		return;
	}

	/**
	 * entryValue is the package id, entryName the comment, entrySetting the key value, and origVal
	 * the server's orig_keyval. id, cname and VMflag are filled from the contacts by doLookups.
	 */
	static final class VIPEntry {
		public long id;
		public String entryValue;
		public String entryName;
		public String entrySetting;
		public String cname;
		public int matchType;
		public long VMflag;
		public String origVal;
	}

	static final class Pinfo {
		public String pkgid;
		public String pkgdesc;
	}

	/**
	 * Switching to a different account reloads the list; reselecting the current one does nothing.
	 */
	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (Account != pos) {
				Account = pos;
				updateInfo();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * items is the list given at construction and is the adapter's own backing list.
	 */
	private class EntryAdapter extends ArrayAdapter<VIPEntry> {

		private final AbstractList<VIPEntry> items;

		public EntryAdapter(Context context, int textViewResourceId,
				AbstractList<VIPEntry> vitems) {
			super(context, textViewResourceId, vitems);
			this.items = vitems;
		}

		/**
		 * Reuses convertView when it can. Row colour follows the package id: 1 green, 4 or 5 red,
		 * 2 dark grey, anything else black.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.viprow, null);
			}
			VIPEntry o = items.get(position);
			if (o != null) {

				int color = Color.BLACK;

				switch (Integer.valueOf(o.entryValue)) {
				case BYPASS:
					color = 0xFF00A000;
					break;
				case REJECT:
				case INTERCEPT:
					color = 0xFFE05050;
					break;
				case VM:
					color = Color.DKGRAY;
					break;
				default:
					break;

				}

				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView mt = (TextView) v.findViewById(R.id.middletext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (tt != null) {
					String txt;

					if (o.entryName.length() == 0)
						txt = getString(R.string.nodesc);
					else
						txt = o.entryName;
					// The contact name is appended only after a lookup found a contact (nonzero
					// id) whose name differs from the comment.
					if (0l != o.id && !txt.equals(o.cname))
						txt = txt + " (" + o.cname + ")";
					tt.setText(txt);
					tt.setTextColor(color);

				}
				if (mt != null) {
					// For example, matchType 1 with value 555 shows the starts-with label followed
					// by 555, with a blocked suffix when VMflag is 1.
					String txt = types[o.matchType] + " " + o.entrySetting;
					if (1l == o.VMflag)
						txt = txt + " (BLOCKED ON PHONE)";
					mt.setText(txt);
					mt.setTextColor(color);

				}
				String eval = o.entryValue;
				int i;
				// Shows the package description when the id is among the enabled packages,
				// otherwise the raw id.
				for (i = 0; i < pkgs.size(); i++) {
					if (pkgs.get(i).pkgid.equals(eval))
						break;
				}
				if (bt != null) {
					if (i < pkgs.size())
						bt.setText(pkgs.get(i).pkgdesc);
					else
						bt.setText(o.entryValue);
					bt.setTextColor(color);
				}

			}
			return v;
		}
	}

	private void contactlookup() {
		Thread cThd = new Thread(null, new Runnable() {
			public void run() {
				doLookups();
			}
		}, "Updatecontacts");
		cThd.start();
	}

	/**
	 * Runs on its own thread and mutates entries directly. An entry changes only when the lookup
	 * set a nonzero LastID, and the adapter is then refreshed on the UI thread.
	 */
	void doLookups() {
		if (null == Looper.myLooper())
			Looper.prepare();
		try {
			for (VIPEntry entry : entries) {
				String n = cList.contactName(entry.entrySetting);
				if (0l != cList.LastID) {
					entry.cname = n;
					entry.id = cList.LastID;
					entry.VMflag = cList.LastVM;
				}
			}
			notifychange();
		} catch (Exception e) {
			Log.trace(TAG, e);
		}
	}

	/**
	 * Shows an indeterminate dialog on the UI thread. A second call before progdismiss replaces
	 * the stored reference, so only the newest dialog can be dismissed.
	 */
	void progdialog(final CharSequence msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgDialog = ProgressDialog.show(VipSettingsActivity.this,
						getString(R.string.pleasewait), msg, true);
			}
		});
	}

	/**
	 * Returns the index of an existing entry with the same value, or -1. The flags choose whether
	 * to toast, rerun contact lookups and scroll to the match.
	 */
	int dupecheck(String inval, boolean notify, boolean move, boolean dolookups) {
		int i = findentry(inval);
		if (-1 != i) {
			if (notify)
				localtoast(R.string.duplicate);
			if (dolookups)
				doLookups();
			if (move)
				scrolltoend(i);
		}
		return i;
	}

	/**
	 * Exact string comparison against entrySetting that returns the first match, so "555" and
	 * "+1555" count as different.
	 */
	int findentry(String value) {
		int size;
		if (null == entries || 1 > entries.size())
			return -1;
		size = entries.size();
		for (int i = 0; i < size; i++) {
			if (entries.get(i).entrySetting.equals(value))
				return i;
		}
		return -1;
	}

	void notifychange() {
		runOnUiThread(new Runnable() {
			public void run() {
				v_adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Dismissal runs on the UI thread and ignores errors such as a window that is already gone.
	 * Clearing the reference makes repeated calls harmless.
	 */
	void progdismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (null != ProgDialog) {
					try {
						ProgDialog.dismiss();
					} catch (Exception e) {
					}

					ProgDialog = null;
				}
			}
		});
	}

	/**
	 * Returns false and shows the no-network toast when there is no connection; callers then skip
	 * their server work.
	 */
	private boolean checknet() {
		if (NetInfo.checkInternetConnection(getApplicationContext()))
			return true;
		localtoast(R.string.nonet);
		return false;
	}
}

/*
 * Shows the call-detail log for one configured account over a chosen period. The account spinner,
 * the period spinner and the two date labels all lead to updateInfo. That method clears the list
 * and starts a worker thread, which fetches XML from the server through MiddleComm, merges records
 * that share a domain id into one LogEntry and tallies PeriodStats. It then posts the entries to
 * the UI thread, which adds them to the adapter in reverse order, so row position p maps to
 * entries index size-1-p. Tapping or long-pressing a row opens a PopMenu whose choices lead to
 * calling, SMS, contact, playback, details or web-search actions. Static fields keep the account,
 * period and date range across activity instances.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.uimenus.PopItem;
import com.prisaza.voicemailplus.uimenus.PopMenu;

import java.io.File;
import java.net.URLDecoder;
import java.util.AbstractList;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LogActivity extends SherlockListActivity {

	/**
	 * Dates as yyyymmdd strings built by the date listener; empty means not chosen, and a
	 * custom-range fetch is skipped until both are set.
	 */
	static String from = "", to = "";
	/**
	 * Index into entries, not the row position, of the row whose popup is open; logOptionsMenu
	 * writes it and optionsMenuSelected reads it later.
	 */
	static int Selected = -1;
	/**
	 * Account indexes AccountList and Period indexes R.array.entries_log, where 6 is the custom
	 * date range. A negative Account gates work: onCreate fetches only when it is non-negative,
	 * onResume turns -1 into -2 and opens the account spinner, and the spinner listener ignores
	 * selections while it is negative.
	 */
	static int Account, Period;

	/**
	 * Reused by EntryAdapter.getView to inflate every row.
	 */
	LayoutInflater vi;

	EntryAdapter v_adapter;
	/**
	 * Badge bitmaps scaled in onCreate and drawn over the 50x50 avatar; nocontact is the 50x50
	 * placeholder avatar.
	 */
	Bitmap nocontact, VM, FAX, SMS, MISSED, RECORDING, REJECTED, CONF;

	/**
	 * Local message file names, listed lazily by domainexists and reset to null at the start of
	 * each getlog so every fetch rereads the directory.
	 */
	String[] Filenames;
	/**
	 * Created in onResume and released in onPause, so it is null while paused; contact lookups and
	 * contact pictures are skipped then.
	 */
	ContactGenie ContactList;
	PopMenu PopupMenu;
	ArrayList<AccountEntry> AccountList;
	/**
	 * Shown through runOnUiThread from the worker thread and cleared by waitDismiss.
	 */
	volatile ProgressDialog ProgDialog;
	/**
	 * getlog replaces this with a new list on the worker thread, while the adapter keeps the list
	 * given to it in onCreate; rows reach the adapter only through the add calls in getlog's final
	 * runnable, in reverse order.
	 */
	ArrayList<LogEntry> entries;

	/**
	 * One displayed row, filled from a cdr-item's child elements (ocn, dest, cnam, src, evt, dur,
	 * did, dts, disp, rawani) and refined by later records with the same domain id.
	 */
	static final class LogEntry {
		public boolean seperator;
		/**
		 * message holds the matching local file name from domainexists, or null when there is
		 * none.
		 */
		public String message = null, dest = "", dts = "", cnam = "", source = "", domainid = "", dur = "", ocn = "", eventtype = "", disp = "";
		/**
		 * ext collects newline-separated detail lines from merged records and is shown by the
		 * details action; rawani, when non-empty, is preferred over source for calling.
		 */
		public String ext = "", rawani = "";
		/**
		 * ContactID stays -1 until the contact lookup runs; tovm is copied from ContactList.LastVM
		 * on a name match, and a non-zero value turns the number red with "(Ignore Call)".
		 */
		public long ContactID = -1, tovm;
		/**
		 * type and subtype take the codes assigned in the constructor, and -1 means unset; vtt
		 * becomes 1 once a transcription record is merged.
		 */
		public int type = -1, subtype = -1, vtt = -1;
	}

	
	/**
	 * Event codes set in the constructor. periodupdate, calltype and getView switch on the same
	 * numeric literals, so a changed value here has to be changed in those switches too.
	 */
	final int Inbound, Vm, Fax, Sms, SmsSent, Missed, Recording, Outbound, Rejected, Finder, Accepted, Meetme, Admin, MBFULL, MANENTRY, VTT, REJECTBLOCKED, REJECTNANP;

	public LogActivity() {
		super();
		Inbound = 0;
		Vm = 1;
		Fax = 2;
		Sms = 3;
		SmsSent = 4;
		Missed = 5;
		Recording = 6;
		Outbound = 7;
		Rejected = 8;
		Finder = 9;
		Accepted = 10;
		Meetme = 11;
		Admin = 12;
		MBFULL = 13;
		MANENTRY = 14;
		VTT = 15;
		REJECTBLOCKED = 16;
		REJECTNANP = 17;
	}

	/**
	 * Counters for the current fetch. events counts every periodupdate call whose type is not -1,
	 * and contacts counts those with a positive id, which only the first record of each domain
	 * supplies.
	 */
	static final class PeriodStats {
		public int callsin, callsout, voicemails, fax, rejected, callrecordings, missed, admin, contacts, smsin, smsout, confpar, vtt, events, mbfull, manentry;
		
	}

	/**
	 * getlog replaces it at the start of each fetch; dumpperiod and showstats read it.
	 */
	private PeriodStats periodstats = new PeriodStats();

	/**
	 * Can be called from any thread because the work is posted to the UI thread. Dismiss failures
	 * are ignored, and the field is cleared so a second call does nothing.
	 */
	void waitDismiss() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ProgDialog != null) {
					try {
						ProgDialog.dismiss();
					} catch (Exception e) {
					}
					;
					ProgDialog = null;
				}
			}
		});
	}

	/**
	 * Lets the worker thread in getlog report errors; any failure showing the toast is ignored.
	 */
	void toast(final int rid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(getBaseContext(), rid, Toast.LENGTH_LONG)
							.show();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 (refresh), 1 (export) and 2 (stats) are matched in onOptionsItemSelected; the
		// stats item exists only when AppConfig.IsDevDevice is set.
		menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 1, 0, R.string.export).setIcon(R.drawable.av_upload)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (AppConfig.IsDevDevice) {
			menu.add(0, 2, 0, R.string.stats).setIcon(R.drawable.log)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case 0:
			updateInfo();
			break;
		case 1:
			export();
			break;
		case 2:
			showstats();
			break;
		default:
			// Unknown ids return false so the menu event is not consumed.
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String dnis = "";
		int acctindex = 0;

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// "DNIS" picks an account by number when there are several, and that match is applied
			// after "act", so it wins. "act" is a 1-based account index, and 0 keeps the previous
			// static Account.
			dnis = b.getString("DNIS");
			acctindex = b.getInt("act");
			if (0 != acctindex) {
				Account = acctindex - 1;
			}
		}

		AccountList = FileVMStore.getAccountEntries(false);

		// With no stored accounts the layout is never set and the activity finishes.
		if (0 == AccountList.size()) {
			Toast.makeText(getBaseContext(), R.string.no_account_config_check,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			
			

			setContentView(R.layout.logmain);

			final Spinner accountspin = (Spinner) findViewById(R.id.account);
			final int acts = AccountList.size();

			String name;
			// The account spinner shows only with two or more accounts; one entries row per
			// account reads "name ( number )".
			if (1 < acts) {
				accountspin.setVisibility(View.VISIBLE);

				ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<CharSequence>(
						this, android.R.layout.simple_spinner_item);

				aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				
				for (int i = 0; i < acts; i++) {
					name = AccountList.get(i).accountname + " ( "
							+ AccountList.get(i).accountnumber + " )";
					aadapter.insert(name, i);
					if (AccountList.get(i).accountnumber.equals(dnis)) {
						Account = i;
					}
				}

				accountspin.setAdapter(aadapter);
				if (Account >= acts) {
					Account = 0;
				}
				if (-1 != Account) {
					accountspin.setSelection(Account, false);
				}
				// The shared listener refreshes only when the reported position differs from
				// Account or Period, so the spinner reporting the selection just restored does not
				// start a second fetch.
				accountspin
						.setOnItemSelectedListener(new MyOnItemSelectedListener());
			} else {
				accountspin.setVisibility(View.GONE);
				Account = 0;
			}

			Spinner period = (Spinner) findViewById(R.id.period);
			ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this,
					R.array.entries_log, android.R.layout.simple_spinner_item);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			period.setAdapter(adapter);
			// Restores the static Period so a recreated activity keeps the same period.
			period.setSelection(Period);
			period.setOnItemSelectedListener(new MyOnItemSelectedListener());

			try {
				// The placeholder is decoded and scaled only once per instance.
				if (nocontact == null) {
					Bitmap bm2 = BitmapFactory.decodeResource(getResources(),
							R.drawable.emptycontact);
					nocontact = Bitmap.createScaledBitmap(bm2, 50, 50, true);
				}
			} catch (Exception e) {
				Log.trace("LOGA", e);
			}

			entries = new ArrayList<LogEntry>();
			// EntryAdapter keeps this same list as its items, which isEnabled and getView read.
			this.v_adapter = new EntryAdapter(this, R.layout.logrow1, entries);

			setListAdapter(this.v_adapter);

			ListView _Lview = getListView();
			// A long press and a plain click (onListItemClick) both open the same popup.
			_Lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v,
						int position, long id) {

					logOptionsMenu(position);
					return true;
				}

			});

			TextView _From = (TextView) findViewById(R.id.deails_from1);
			_From.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// picktype tells the date dialog which end it edits: 0 for from, 1 for to.
					// Dialog id 999 is handled by onCreateDialog and onPrepareDialog.
					picktype = 0;
					showDialog(999);
				}
			});

			TextView _To = (TextView) findViewById(R.id.details_to);
			_To.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					picktype = 1;
					showDialog(999);
				}
			});

			if (-1 < Account) {
				updateInfo();
			}

			// Badges are 25 pixels, drawn at the bottom-left of the 50-pixel avatar. REJECTED is
			// 50 pixels, so it is drawn at y = 50 - 50 = 0 and covers the whole avatar.
			VM = resize(R.drawable.vm_new, 25);
			FAX = resize(R.drawable.fx_new, 25);
			SMS = resize(R.drawable.sm_new, 25);
			MISSED = resize(R.drawable.miss_new, 25);
			RECORDING = resize(R.drawable.cr_new, 25);
			REJECTED = resize(R.drawable.redx, 50);
			CONF = resize(R.drawable.greetings, 25);
		}
	}

	/**
	 * Scales to size x size without keeping the aspect ratio; a 40x30 source with size 25 is
	 * scaled by 0.625 across and about 0.833 down. Returns null on any failure, and getView then
	 * skips the badge.
	 */
	private Bitmap resize(int resid, int size) {
		Bitmap rb = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			Bitmap b = BitmapFactory.decodeResource(getResources(), resid);
			if (b != null) {
				Matrix matrix = new Matrix();
				float scaleWidth = 1;
				float scaleHeight = 1;
				int width = b.getWidth();
				int height = b.getHeight();
				matrix.reset();
				scaleWidth = (float) size / (float) width;
				scaleHeight = (float) size / (float) height;
				matrix.postScale(scaleWidth, scaleHeight);
				rb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
			}
		} catch (Exception e) {
			Log.trace("LOGA", e);
			rb = null;
		}
		return rb;
	}

	/**
	 * Pausing drops the contact observer, the progress dialog and any open popup. The entry lists
	 * and the cached file names are cleared only when the activity is finishing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (ContactList != null) {
			ContactList.releaseObserver();
			ContactList = null;
		}
		waitDismiss();

		if (PopupMenu != null) {
			try {
				PopupMenu.dismiss();
			} catch (Exception e) {
			}
			PopupMenu = null;
		}

		if (isFinishing()) {
			if (entries != null) {
				entries.clear();
			}
			if (this.v_adapter != null) {
				this.v_adapter.clear();
			}
			Filenames = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new ContactGenie on each resume; getlog reads LastID and LastVM from it right after
		// each lookup.
		ContactList = new ContactGenie(this.getContentResolver(), false);
		if (-1 == Account) {
			Spinner accountspin = (Spinner) findViewById(R.id.account);
			// Account becomes -2 before the spinner opens, so this branch runs once, and the
			// listener ignores picks while Account stays negative.
			Account = -2;
			accountspin.performClick();
		}
	}

	/**
	 * Refreshes the view and starts a new fetch. For the custom period (6) it shows the date row
	 * with the formatted from and to dates; otherwise it hides that row.
	 */
	void updateInfo() {
		LinearLayout _Length = (LinearLayout) findViewById(R.id.length);
		if (6 == Period) {
			_Length.setVisibility(View.VISIBLE);

			TextView _From = (TextView) findViewById(R.id.deails_from1);
			_From.setText(getString(R.string.from) + " "
					+ UtilGenie.makeDTS(from, 1, true, getBaseContext()));

			TextView _To = (TextView) findViewById(R.id.details_to);
			_To.setText(getString(R.string.to) + " "
					+ UtilGenie.makeDTS(to, 1, true, getBaseContext()));

		} else {
			_Length.setVisibility(View.GONE);
		}

		// Empties the list and the adapter on the UI thread before the worker builds a new list.
		if (entries != null) {
			entries.clear();
			this.v_adapter.clear();
			this.v_adapter.notifyDataSetChanged();
		}
		updateLogActivity();
		Thread _viewentries = new Thread(null, new Runnable() {
			@Override
			public void run() {
				// Gives the worker thread a message queue, which Android APIs that create a
				// Handler on the calling thread need.
				Looper.prepare();
				// getlog runs to completion before dumpperiod, so the counters that are logged
				// belong to this fetch.
				getlog();
				dumpperiod();
			}
		}, "GetEntB");
		_viewentries.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		logOptionsMenu(position);
	}

	/**
	 * Runs on the worker thread. It builds the request parameters from Period, calls the server,
	 * turns each cdr-item into a LogEntry or merges it into an earlier one, and finally posts the
	 * list to the adapter and dismisses the progress dialog.
	 */
	void getlog() {

		entries = new ArrayList<LogEntry>();

		periodstats = new PeriodStats();

		Filenames = null;

		String dnis = AccountList.get(Account).accountnumber;
		String pw = AccountList.get(Account).password;

		// Periods 0-5 map to a one-letter period code; period 6 sends "R" with the from and to
		// dates appended.
		String per = "D";
		String range = "";

		switch (Period) {
		case 0:
			per = "D";
			break;
		case 1:
			per = "d";
			break;

		case 2:
			per = "W";
			break;

		case 3:
			per = "w";
			break;

		case 4:
			per = "M";
			break;
		case 5:
			per = "m";
			break;
		case 6:
			// The dates are compared as yyyymmdd numbers (Time.month is 0-based, hence the +1).
			// The span test uses the difference of those numbers, not a count of days: inside one
			// month it equals the days, but crossing from day 31 into day 1 of the next month adds
			// 100 - 30 = 70. The limit is 101, or 301 on dev devices.
			if (0 != from.length() && 0 != to.length()) {
				Time _now = new Time();
				_now.setToNow();
				long now = (_now.year * 10000)
						+ ((_now.month + 1) * 100)
						+ (_now.monthDay);
				long m = Long.valueOf(from);
				long n = Long.valueOf(to);
				int mx = 101;
				if (AppConfig.IsDevDevice) {
					mx = 301;
				}
				if (m <= n && mx >= (n - m) && m <= now && n <= now) {
					per = "R";
					range = ",from," + from + ",to," + to;
				} else {
					// Invalid ranges return before the progress dialog is shown, so there is
					// nothing to dismiss and the cleared list stays empty.
					toast(R.string.invalidrange);
					return;
				}
			} else
				return;
			break;
		default:
			break;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgDialog = android.app.ProgressDialog.show(LogActivity.this,
						getString(R.string.pleasewait),
						getString(R.string.retrievedata), true);
			}
		});

		// Comma-separated key,value pairs, for example "period,D,format,XML", with the range pairs
		// appended for period 6.
		String parms = "period," + per + ",format,XML" + range;

		String name;
		int nodes;
		long lastid;
		Document response = null;
		String dest;
		MiddleComm mc = new MiddleComm();
		response = mc.get(dnis, pw, "call_detail.php", parms, null);
		// On a null response only a toast is shown; the final runnable below still runs, so the
		// dialog is dismissed and the empty view appears.
		if (null == response) {
			Log.d("LOGA", "ERROR null");
			toast(R.string.servererror);
		} else {

			String lastdomain = "";
			NodeList log = (NodeList) response.getElementsByTagName("cdr-item");
			int count = log.getLength();
			for (int i = 0; i < count; i++) {
				NodeList ite = (NodeList) log.item(i).getChildNodes();

				nodes = ite.getLength();
				final LogEntry le = new LogEntry();

				for (int x = 0; x < nodes; x++) {
					Node nodeItem = ite.item(x);

					// Elements without a child node are skipped. A value that fails URL decoding
					// skips only that field, not the whole record.
					if (nodeItem.hasChildNodes()) {
						String value = null, nodeName = null;
						try {
							value = URLDecoder.decode(nodeItem.getFirstChild()
									.getNodeValue(), "UTF-8");
						} catch (Exception e) {
							continue;
						}
						nodeName = nodeItem.getNodeName();

						if ("ocn".equals(nodeName)) {
							le.ocn = value;
						} else if ("dest".equals(nodeName)) {
							le.dest = value;
						} else if ("cnam".equals(nodeName)) {
							le.cnam = value;
						} else if ("src".equals(nodeName)) {
							le.source = value;
						} else if ("evt".equals(nodeName)) {
							le.eventtype = value;
						} else if ("dur".equals(nodeName)) {
							le.dur = value;
						} else if ("did".equals(nodeName)) {
							le.domainid = value;
						} else if ("dts".equals(nodeName)) {
							le.dts = value;
						} else if ("disp".equals(nodeName)) {
							le.disp = value;
						} else if ("rawani".equals(nodeName)) {
							// Keeps the text between the '<' that follows the last single quote
							// and the last '>'. For 'A' <12345>, the last quote is at 2, '<' is at
							// 4 and '>' is at 10, so substring(5, 10) gives "12345".
							if (value.contains("'") && value.contains(">")) {
								final int s = value.indexOf('<',
										value.lastIndexOf('\''));
								final int e = value.lastIndexOf('>');
								value = value.substring(s + 1, e);
							}
							le.rawani = value;
						}
					}
				}

				if (null == le.cnam || 0 == le.cnam.length()) {
					le.cnam = le.source;
				}

				// SMS events never show a duration.
				if (le.eventtype.startsWith("SMS")) {
					le.dur = "";
				}

				// Only a record whose domain id equals that of the record just before it is
				// merged; a repeat that is not adjacent becomes a new entry.
				if (lastdomain.equals(le.domainid)) {
					updateentry(lastdomain, le);
				} else {
					// typecheck ignores its first argument and returns Missed when no keyword
					// matches.
					le.type = Missed;
					le.type = typecheck(le.type, le.eventtype);

					// An outgoing fax is stored as Outbound with subtype 2 (Fax), so getView shows
					// the fax badge and the out-fax label.
					if (Fax == le.type && le.eventtype.contains("OUTGOING")) {
						le.subtype = 2;
						le.type = Outbound;
					}

					lastdomain = le.domainid;

					lastid = 0;
					name = "";
					try {
						if (ContactList != null) {

							// Outgoing calls and sent SMS are looked up by destination, everything
							// else by source. LastID and LastVM are read right after the call, so
							// they belong to this lookup.
							if (Outbound == le.type || SmsSent == le.type) {
								dest = le.dest;
								name = ContactList.contactName(dest);
							} else {
								name = ContactList.contactName(le.source);
							}

							lastid = ContactList.LastID;
						}
					} catch (Exception e) {
						Log.trace("LOGA", e);
					}
					
					if (name != null && name.length() > 0) {
						le.cnam = name;
						if (ContactList != null) {
							le.tovm = ContactList.LastVM;
						}
					}
					// A disposition containing "rejected" turns any non-outbound entry into
					// Rejected.
					if (Outbound != le.type && le.disp != null
							&& le.disp.contains("rejected")) {
						le.type = Rejected;
					}

					le.ContactID = lastid;

					// Local message files are looked up only for entries that are not missed or
					// rejected; a file name starting with the domain id followed by "M" is
					// dropped.
					if (Missed != le.type && Rejected != le.type) {
						le.message = domainexists(lastdomain);
						if (le.message != null) {
							if (le.message.startsWith(lastdomain + "M")) {
								le.message = null;
							}
						}
					}
					// For Inbound entries the disposition sets a subtype; when both texts appear,
					// MANENTRY wins because it is checked second.
					if (0 == le.type && le.disp != null) {
						if (le.disp.contains("MAILBOX FULL")) {
							le.subtype = MBFULL;
						}
						if (le.disp.contains("MANUAL NUMBER ENTRY")) {
							le.subtype = MANENTRY;
						}
					}

					entries.add(le);
					// Only this first record of a domain is counted with its contact id; merged
					// records pass -1.
					periodupdate(le.type, le.subtype, le.ContactID);
				}
			}
		}
		// Copies the entries into the adapter on the UI thread in reverse order, refreshes the
		// empty view and dismisses the progress dialog, even after a failed fetch.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLogActivity();
				if (entries !=null && entries.size() > 0) {
					v_adapter.notifyDataSetChanged();
					for (int i = entries.size() - 1; i >= 0; i--) {
						v_adapter.add(entries.get(i));
					}
				}
				v_adapter.notifyDataSetChanged();
				waitDismiss();

			}
		});
	}

	/**
	 * The first matching keyword in this order wins, so an event containing both VOICEMAIL and FAX
	 * becomes Vm. SMS events must start with "SMS": exactly "SMSSENT" gives SmsSent, exactly
	 * "SMSCALLBACK" gives Outbound, and any other SMS event gives Sms.
	 */
	private int typecheck(int typein, String eventtype) {
		int type = Missed;
		if (eventtype.contains("VOICEMAIL")) {
			type = Vm;
		} else if (eventtype.contains("VOICETOTEXT")) {
			type = VTT;
		} else if (eventtype.contains("INBOUNDCALL")) {
			type = Inbound;
		} else if (eventtype.contains("CALLRECORDED")) {
			type = Recording;
		} else if (eventtype.contains("DIALOUT")) {
			type = Outbound;
		} else if (eventtype.contains("FINDERCALL")) {
			type = Finder;
		} else if (eventtype.contains("MEETME")) {
			type = Meetme;
		} else if (eventtype.contains("FAX")) {
			type = Fax;
		} else if (eventtype.startsWith("SMS")) {
			type = Sms;
			if ("SMSSENT".equals(eventtype)) {
				type = SmsSent;
			} else if ("SMSCALLBACK".equals(eventtype)) {
				type = Outbound;
			}
		} else if (eventtype.contains("ACCEPTED")) {
			type = Inbound;
		} else if (eventtype.contains("NOCID")) {
			type = REJECTBLOCKED;
		} else if (eventtype.contains("NOTNANP")) {
			type = REJECTNANP;
		} else if (eventtype.contains("ACCEPTED")) {
			type = Inbound;
		} else if (eventtype.contains("ADMINISTRATOR")) {
			type = Admin;
		}

		return type;
	}

	/**
	 * Merges a follow-up record into the most recent entry with the same domain id and appends a detail
	 * line "dts source ocn dest eventtype dur" to its ext. Entries of type Missed, Recording,
	 * Inbound or Admin are retyped from the new event; a Finder result instead keeps the type and
	 * may mark the subtype Accepted. A VTT entry takes the new type and sets vtt, and any other
	 * entry gets its subtype from the new event. Every change is counted with id -1, so contacts
	 * is not counted twice.
	 */
	private void updateentry(String domain, LogEntry incoming) {
		int match = -1;
		int size = entries.size();
		for (int i = size - 1; i >= 0; i--) {
			if ((entries.get(i).domainid).equals(domain)) {
				match = i;
				break;
			}
		}
		if (-1 != match) {
			int type;
			final String ex = incoming.dts
							+ (" " + incoming.source)
							+ (" " + incoming.ocn) 
							+ (" " + incoming.dest)
							+ (" " + incoming.eventtype)
							+ (" " + incoming.dur);

			final LogEntry le = entries.get(match);
			if (Missed == le.type || Recording == le.type || 0 == le.type
					|| Admin == le.type) { // update type
				// An entry that began as a recording keeps that fact as its subtype before it is
				// retyped.
				if (Recording == le.type) {
					le.subtype = Recording;
				}
				type = typecheck(le.type, incoming.eventtype);
				periodupdate(type, -1, -1);
				if (Finder != type) {
					le.type = type;
				} else {
					if (incoming.disp.contains("ACCEPTED")) {
						le.subtype = Accepted;
					}
				}
				
				if (Outbound == le.type) {
					// An outbound entry keeps its earlier destination when the new record's
					// destination is the account's own number.
					if (!(incoming.dest).equals(AccountList.get(Account).accountnumber)) {
						le.dest = incoming.dest;
					}
					le.dur = incoming.dur;
				}

				if (0 == le.type) {
					le.dur = incoming.dur;
				}

				if (Outbound != le.type && incoming.disp != null
						&& incoming.disp.contains("rejected")) {
					le.type = Rejected;
				}
			} else if (VTT == le.type) {
				le.vtt = 1;
				le.type = typecheck(0, incoming.eventtype);
				periodupdate(le.type, -1, -1);
			} else if (VTT == incoming.type) {
				le.vtt = 1;
			} else { // update subtype
				le.subtype = typecheck(0, incoming.eventtype);
				periodupdate(le.subtype, -1, -1);
			}

			// ext starts as "", so the first merge stores just the new line, and each later merge
			// adds a newline first; after two merges it reads "line1\nline2".
			String px = le.ext;

			if (null != px) {
				if (0 != px.length()) {
					px += "\n";
				}
			}
			if (px == null) {
				le.ext = ex;
			} else {
				le.ext = px + ex;
			}
			entries.set(match, le);
		}
	}

	/**
	 * Shows the empty-list text only when there are no entries; a missing view is ignored.
	 */
	void updateLogActivity() {
		try {
			TextView emptyView = (TextView) findViewById(R.id.empty);
			if (entries == null || 0 == entries.size()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens LargePlayer for the entry's domain id, caller name, contact id and local message file
	 * name.
	 */
	private void accessMessage(String id, String fromname, long contactid,
			String filename) {
		Log.d("LOGA", id + "/" + fromname + "/" + contactid + "/"
				+ filename);
		Intent i = new Intent(getApplicationContext(), LargePlayer.class);
		i.putExtra("id", id);
		i.putExtra("fromname", fromname);
		i.putExtra("contactid", contactid);
		i.putExtra("filename", filename);
		i.putExtra("widget", false);
		i.setAction(Intent.ACTION_MAIN);
		startActivity(i);
	}

	/**
	 * Turns a row position into an entries index: with 5 entries, row 0 gives Selected 4, because
	 * rows were added in reverse. The popup holds a non-clickable header (-2), then call, SMS,
	 * VIM, VIP and contact actions (0-4), details (5) only when ext is non-empty, a message action
	 * (6), and search (7).
	 */
	void logOptionsMenu(int item) {

		Selected = (entries.size() - 1) - item;

		if (Selected >= 0) {
			final LogEntry le = entries.get(Selected);
			if (null == le)
			{
				Log.e("LOGA", "Error LE = null");
				return;
			}
			String source = le.source;
			String cnam = le.cnam;
			int mtype = -1;
			if (le.message != null) {
				// The MsgType of the stored voicemail for the matched file decides the message
				// action: 2 View, 3 Read, 1 none, and any other value Play unless the entry is
				// Rejected.
				Voicemail p = FileVMStore.getVoicemailByFile(null, le.message);
				if (p != null) {
					mtype = p.MsgType;
				}
			}
			// For outgoing calls and sent SMS, the actions target the destination instead of the
			// source.
			if (Outbound == le.type || SmsSent == le.type) {
				source = le.dest;
			}

			if (cnam == null || 0 == cnam.length()) {
				cnam = source;
			}
			PopupMenu = new PopMenu(this, 1);
			
			PopItem i1;
			if (Outbound == le.type || SmsSent == le.type) {
				i1 = new PopItem(-2, getString(R.string.to) + cnam, 0, 0);
			} else {
				i1 = new PopItem(-2, getString(R.string.from) + " " + cnam, 0, 0);
			}
			i1.click = false;
			PopupMenu.addActionItem(i1);

			i1 = new PopItem(0, getString(R.string.call) + " " + source,
					R.drawable.callvm, 0);
			PopupMenu.addActionItem(i1);
			i1 = new PopItem(1, getString(R.string.smsto) + " " + source,
					R.drawable.send_sms, 0);
			PopupMenu.addActionItem(i1);
			i1 = new PopItem(2, getString(R.string.vimto) + " " + source,
					R.drawable.vim, 0);
			PopupMenu.addActionItem(i1);
			i1 = new PopItem(3, R.string.addvipentry, R.drawable.add_group, 0);

			PopupMenu.addActionItem(i1);

			if (0 < le.ContactID) {
				i1 = new PopItem(4, R.string.view_conact, R.drawable.contact, 0);
			} else {
				i1 = new PopItem(4, R.string.add_contact, R.drawable.add_contact, 0);
			}
			PopupMenu.addActionItem(i1);

			if (le.ext != null && le.ext.length() > 0) {
				i1 = new PopItem(5, R.string.details, R.drawable.log, 0);
				PopupMenu.addActionItem(i1);
			}

			if (le.message != null) {
				i1 = null;
				if (2 == mtype) {
					i1 = new PopItem(6, R.string.view, R.drawable.ic_pic, 0);
				}
				if (3 == mtype) {
					i1 = new PopItem(6, R.string.read, R.drawable.ic_email, 0);
				}

				if (3 != mtype &&
					2 != mtype &&
					1 != mtype &&
					Rejected != le.type ) {
					i1 = new PopItem(6, R.string.play, R.drawable.ic_play, 0);
				}
				if (i1 != null) {
					PopupMenu.addActionItem(i1);
				}
			}

			i1 = new PopItem(7, getString(R.string.search) + " " + source,
					R.drawable.ic_search, 0);	
						PopupMenu.addActionItem(i1);
			PopupMenu
					.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener() {
						@Override
						public void onItemClick(PopMenu source, int pos,
								int actionId) {
							optionsMenuSelected(actionId);
						}
					});

			// Clearing the field on dismiss keeps onPause and optionsMenuSelected from dismissing
			// a popup that is already gone.
			PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener() {
				@Override
				public void onDismiss() {
					PopupMenu = null;
				}
			});

			PopupMenu.showCentered(this.getListView());

		}
	}

	/**
	 * Dismisses the popup, then runs the chosen action on entries[Selected]. Any exception is
	 * logged rather than thrown.
	 */
	void optionsMenuSelected(int which) {
		try {
			if (PopupMenu != null) {
				PopupMenu.dismiss();
			}

			if (entries != null && Selected <= entries.size()) {
				LogEntry le = entries.get(Selected);
				if (le != null) {
					String source = le.source;
					if (Outbound == le.type || SmsSent == le.type) {
						source = le.dest;
					}
					String cnam = le.cnam;

					switch (which) {
					case 0:
						// Calling prefers the cleaned rawani number and falls back to the source
						// or destination.
						if (le.rawani.length() > 0) {
							routeCall(le.rawani);
						} else {
							routeCall(source);
						}
						break;
					case 1:
						smsreplywrapper(source, cnam, le.domainid);
						break;
					case 2:
						VimRecord(source, le.cnam, String.valueOf(le.ContactID));
						break;
					case 3:
						addnewvip(source, le.cnam);
						break;
					case 4:
						add_editContact(le);
						break;
					case 5:
						details(Selected);
						break;
					case 6:
						accessMessage(le.domainid, le.cnam, le.ContactID,
								le.message);
						break;
					case 7:
						try {
							Intent intent = new Intent(
									Intent.ACTION_WEB_SEARCH);
							intent.putExtra("query", source);
							startActivity(intent);
						} catch (Exception e) {
							toast(R.string.failed);
						}
						break;
					default:
						break;
					}

				}
			}
		} catch (Exception e) {
			Log.trace("LOGA", e);
		}
		;
	}

	/**
	 * Normalizes the number with fixInternational and starts a direct call; if that fails, an
	 * alert shows the number in its title.
	 */
	private void DoCall(String num) {
		String destnum = UtilGenie.fixInternational(num);
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + destnum));
			startActivity(intent);
		} catch (Exception e) {
			try {
				new AlertDialog.Builder(this)
						.setMessage(R.string.callfailed_text)
						.setCancelable(true)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(
								getString(R.string.callfailed_title) + destnum)
						.setPositiveButton(R.string.ok, null).show();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Starts VimActivity with the data directory, the current account's number and password, and
	 * the target number, contact id and name.
	 */
	private void VimRecord(String destnum, String name, String id) {

		Intent vimrecord = new Intent(getApplicationContext(),
				VimActivity.class);

		vimrecord.putExtra("sd", FileVMStore.DATAFILE_DIR);
		vimrecord.putExtra("DNIS", AccountList.get(Account).accountnumber);
		vimrecord.putExtra("pw", AccountList.get(Account).password);
		vimrecord.putExtra("dest", destnum);
		vimrecord.putExtra("id", id);
		vimrecord.putExtra("name", name);
		startActivity(vimrecord);
	}

	/**
	 * Opens the VIP settings screen in add mode, prefilled with the number, name and current
	 * account number.
	 */
	private void addnewvip(String number, String name) {
		Intent addeditvip = new Intent(getApplicationContext(),
				VipSettingsActivity.class);
		addeditvip.setAction(Intent.ACTION_MAIN);
		addeditvip.putExtra("add", true);
		addeditvip.putExtra("number", number);
		addeditvip.putExtra("name", name);
		addeditvip.putExtra("DNIS", AccountList.get(Account).accountnumber);
		startActivity(addeditvip);
	}

	/**
	 * Shows the merged detail lines collected in the entry's ext.
	 */
	private void details(int index) {
		final LogEntry l = entries.get(index);
		new AlertDialog.Builder(LogActivity.this)
				.setMessage(l.ext).setTitle(R.string.fvmp)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * An entry without a contact (id 0 or less) opens an insert screen prefilled with the source
	 * and name; otherwise the contact itself is viewed. Nothing happens while ContactList is null,
	 * that is while paused, and failures are ignored.
	 */
	private void add_editContact(LogEntry le) {
		if (ContactList != null) {
			try {
				Intent intent;

				if (0 >= le.ContactID) {
					intent = new Intent(Intent.ACTION_INSERT,
							ContactGenie.contactURI);
					intent.putExtra("phone", le.source);
					intent.putExtra("name", le.cnam);
				} else {
					Uri contacti = ContentUris.withAppendedId(
							ContactGenie.contactURI, le.ContactID);

					intent = new Intent(Intent.ACTION_VIEW, contacti);
				}
				intent.putExtra("compose_mode", true);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The first file name starting with the domain id ends the search, and it is returned only if
	 * it ends in ".pf", so a matching file with another extension listed earlier yields null.
	 * Returns null when the directory cannot be listed.
	 */
	private String domainexists(String dom1) {
		String test = null;

		if (null == Filenames) {

			File sddir = new File(FileVMStore.DATAFILE_DIR);
			Filenames = sddir.list(new FileVMStore.FVMS_VMFileFilter());
			if (Filenames == null) {
				return null;
			}
		}

		for (String Filename : Filenames) {
			if (Filename.startsWith(dom1)) {
				if (Filename.endsWith(".pf")) {
					test = Filename;
				}
				break;
			}
		}

		return test;
	}

	/**
	 * Pads with spaces to exactly max characters, or cuts a longer string to max-1 characters plus
	 * a space; null counts as empty. For example, "type" with max 15 becomes "type" plus 11
	 * spaces, and a 12-character value with max 10 keeps 9 characters plus a space.
	 */
	private static String addspaces(String in1, int max) {
		String in = in1;

		if (null == in) {
			in = "";
		}

		if (max < in.length()) {
			return in.substring(0, max - 1) + " ";
		} 
			char[] chars = new char[max - in.length()];
			// A new char array is all NUL characters, which are then replaced by spaces.
			String spaces = new String(chars).replace("\0", " ");
			return in + spaces;
		
	}

	/**
	 * Builds a fixed-width text table (a header row plus one row per entry in entries order) and
	 * hands it to an email chooser. The from and to columns hold source and ocn. The recipient
	 * comes from the stored ".email" option, and the subject ends with the selected period's
	 * label. Does nothing when there are no entries.
	 */
	private void export() {
		if (entries == null || 0 == entries.size()) {
			return;
		}

		String dash = addspaces("Date/Time", 26);
		dash += addspaces("type", 15);
		dash += addspaces("subtype", 15);
		dash += addspaces("from", 20);
		dash += addspaces("to", 20);
		dash += addspaces("dest", 20);
		dash += addspaces("length", 10) + "\n";

		for (LogEntry entry : entries) {
			dash += addspaces(entry.dts, 26);
			dash += addspaces(calltype(entry.type), 15);
			dash += addspaces(calltype(entry.subtype), 15);
			dash += addspaces(entry.source, 20);
			dash += addspaces(entry.ocn, 20);
			dash += addspaces(entry.dest, 20);
			dash += addspaces(entry.dur, 10) + "\n";
		}

		String name = AccountList.get(Account).accountname;

		if (name == null || 0 == name.length()) {
			name = AccountList.get(Account).accountnumber;
		} else {
			name += " (" + AccountList.get(Account).accountnumber + ") ";
		}

		String[] p = getResources().getStringArray(R.array.entries_log);
		final String subj = "Log for: " + name + p[Period];
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
			FileVMStore.getStringOption(".email")
		});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, dash);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Turns an event code into its export label; some labels are localized. Codes 12, 15 and -1,
	 * and any unknown code, give an empty string.
	 */
	private String calltype(int t) {
		String p = "";
		switch (t) {

		case 0:
			p = "Inbound";
			break;
		case 7:
			p = "Outbound";
			break;
		case 6:
			p = "Recorded";
			break;
		case 5:
			p = getString(R.string.missed);
			break;
		case 1:
			p = getString(R.string.voicemail);
			break;
		case 2:
			p = getString(R.string.fax);
			break;
		case 3:
		case 4:
			p = getString(R.string.sms);
			break;
		case 8:
			p = "Rejected";
			break;
		case 9:
			p = "Finder";
			break;
		case 10:
			p = "Accepted";
			break;
		case 11:
			p = "Meetme";
			break;
		case 13:
			p = "Mailbox Full";
			break;
		case 14:
			p = "Manual number entry";
			break;
		case 16:
			p = "Rejected: Blocked CID";
			break;
		case 17:
			p = "Rejected: Not a Valid Number";
			break;
		case 12:
		case -1:
		default:
			p = "";
			break;
		}
		return p;
	}

	
	
	

	/**
	 * Back finishes the activity directly; other keys return false, which leaves them unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * Rejects invalid numbers with a toast. Accounts whose cos passes ispfcos reply through the
	 * in-app SMS screen; all others open the system SMS app with an smsto: URI.
	 */
	private void smsreplywrapper(String am, String cid, String id) {

		if (false == UtilGenie.isValidNumber(am, false)) {
			Toast.makeText(getBaseContext(), R.string.invalid_phone,
					Toast.LENGTH_LONG).show();
			return;
		}

		boolean cook = FileVMStore.ispfcos(AccountList.get(Account).cos);
		if (cook) {
			sendpfreply(am, cid, id);
		} else {

			String number = "";
			try {

				number = UtilGenie.fixInternational(am);
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:" + number));
				startActivity(intent);

			} catch (Exception e) {
				Log.trace("LOGA", e);
			}
		}
	}

	/**
	 * Sets the global BYPASSPWOK flag, then starts PF1SMSActivity with the number, the account
	 * number and the domain id.
	 */
	private void sendpfreply(String num, String name, String domainid) {

		AppConfig.BYPASSPWOK = true;
		Intent ispf1 = new Intent(getApplicationContext(), PF1SMSActivity.class);
		ispf1.putExtra("ani", num);
		ispf1.putExtra("DNIS", AccountList.get(Account).accountnumber);
		ispf1.putExtra("domainid", domainid);
		startActivity(ispf1);
	}

	/**
	 * Uses the same ispfcos split as SMS: matching accounts open DialMenu in a new task; all
	 * others call directly through DoCall.
	 */
	private void routeCall(String num) {

		if (false == UtilGenie.isValidNumber(num, false)) {
			Toast.makeText(getBaseContext(), R.string.invalid_phone,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (AccountList.size() > 0 && FileVMStore.ispfcos(AccountList.get(Account).cos)) {
			Intent icall = new Intent(getApplicationContext(), DialMenu.class);
			icall.putExtra("number", num);
			icall.putExtra("act", AccountList.get(Account).accountnumber);
			icall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			icall.putExtra("call", 0);
			try {
				startActivity(icall);
			} catch (Exception e) {
				Log.trace("LOGA", e);
			}
		} else {
			DoCall(num);
		}

	}

	/**
	 * Counts one event by code. Codes 9, 10, 16 and 17 have no counter of their own but still add
	 * to events; type -1 is ignored entirely.
	 */
	void periodupdate(int type, int subtype, long id) {
		if (-1 != type) {
			switch (type) {
			case 0:
				periodstats.callsin++;
				break;
			case 1:
				periodstats.voicemails++;
				break;
			case 2:
				Log.e("LOGA", "Fax in or out?");
				periodstats.fax++;
				break;
			case 3:
				periodstats.smsin++;
				break;
			case 4:
				periodstats.smsout++;
				break;
			case 5:
				periodstats.missed++;
				break;
			case 6:
				periodstats.callrecordings++;
				break;
			case 7:
				periodstats.callsout++;
				break;
			case 8:
				periodstats.rejected++;
				break;
			case 11:
				periodstats.confpar++;
				break;
			case 12:
				periodstats.admin++;
				break;
			case 13:
				periodstats.mbfull++;
				break;
			case 14:
				periodstats.manentry++;
				break;
			case 15:
				periodstats.vtt++;
				break;
			}
			if (0 < id) {
				periodstats.contacts++;
			}
			periodstats.events++;
		}
	}

	/**
	 * Logs the counters on the worker thread right after getlog finishes.
	 */
	void dumpperiod() {
		Log.i("LOGA", "events:" + periodstats.events);
		Log.i("LOGA", "ADMIN:" + periodstats.admin);
		Log.i("LOGA", "callsin:" + periodstats.callsin);
		Log.i("LOGA", "recs:" + periodstats.callrecordings);
		Log.i("LOGA", "callsout:" + periodstats.callsout);
		Log.i("LOGA", "confpar:" + periodstats.confpar);
		Log.i("LOGA", "contacts:" + periodstats.contacts);
		Log.i("LOGA", "fax:" + periodstats.fax);
		Log.i("LOGA", "missed:" + periodstats.missed);
		Log.i("LOGA", "smsin:" + periodstats.smsin);
		Log.i("LOGA", "smsout:" + periodstats.smsout);
		Log.i("LOGA", "voicemails:" + periodstats.voicemails);
		Log.i("LOGA", "vtt:" + periodstats.vtt);
		Log.i("LOGA", "rej:" + periodstats.rejected);
		Log.i("LOGA", "man:" + periodstats.manentry);
		Log.i("LOGA", "mbfull:" + periodstats.mbfull);

	}

	/**
	 * Lists only the non-zero counters of the last fetch; the event total is always shown.
	 */
	void showstats() {
		String show = "";
		show += "Events: " + periodstats.events + "\n";
		if (periodstats.admin > 0) {
			show += "ADMIN: " + periodstats.admin + "\n";
		}
		if (periodstats.callsin > 0) {
			show += "Calls: " + periodstats.callsin + "\n";
		}
		if (periodstats.callsout > 0) {
			show += "Calls out: " + periodstats.callsout + "\n";
		}
		if (periodstats.callrecordings > 0) {
			show += "Recordings: " + periodstats.callrecordings + "\n";
		}
		if (periodstats.contacts > 0) {
			show += "Contacts: " + periodstats.contacts + "\n";
		}
		if (periodstats.fax > 0) {
			show += "Fax: " + periodstats.fax + "\n";
		}
		if (periodstats.missed > 0) {
			show += "Missed: " + periodstats.missed + "\n";
		}
		if (periodstats.voicemails > 0) {
			show += "Voicemail: " + periodstats.voicemails + "\n";
		}
		if (periodstats.vtt > 0) {
			show += "Transcription: " + periodstats.vtt + "\n";
		}
		if (periodstats.smsin > 0) {
			show += "SMS in: " + periodstats.smsin + "\n";
		}
		if (periodstats.smsout > 0) {
			show += "SMS out: " + periodstats.smsout + "\n";
		}
		if (periodstats.rejected > 0) {
			show += "Rejected: " + periodstats.rejected + "\n";
		}
		if (periodstats.manentry > 0) {
			show += "Manual Entry: " + periodstats.manentry + "\n";
		}
		if (periodstats.mbfull > 0) {
			show += "MB Full: " + periodstats.mbfull + "\n";
		}
		if (periodstats.confpar > 0) {
			show += "Conf mmembers: " + periodstats.confpar + "\n";
		}
		try {
			new AlertDialog.Builder(LogActivity.this)
					.setTitle("Stats for calls").setCancelable(true)
					.setPositiveButton(R.string.ok, null).setMessage(show)
					.show();
		} catch (Exception e) {
		}
		;
	}

	/**
	 * Date-dialog state shared by onCreateDialog, onPrepareDialog and setdate. month is 0-based,
	 * as the picker expects.
	 */
	volatile int year, month, day, picktype;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is created once per id, so it falls back to today only when no date is set;
		// onPrepareDialog sets the shown date on every open.
		if (999 == id) {
			Time now = null;
			if (0 == year || 0 == day) {
				now = new Time();
				now.setToNow();
				year = now.year;
				month = now.month;
				day = now.monthDay;
			}
			return new DatePickerDialog(this, myDateListener, year, month, day);
		}
		return null;
	}

	/**
	 * Loads the from or to date, chosen by picktype, into the dialog, defaulting to today when
	 * that date is empty.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		final Time now = new Time();
		now.setToNow();
		if (picktype == 0) {
			if (from.length() == 0) {

				year = now.year;
				month = now.month;
				day = now.monthDay;
			} else {
				setdate(from);
			}
		} else {
			if (to.length() == 0) {
				year = now.year;
				month = now.month;
				day = now.monthDay;
			} else {
				setdate(to);
			}
		}
		((DatePickerDialog) dialog).updateDate(year, month, day);
	}

	/**
	 * Parses yyyymmdd: characters 0-3 give the year, 4-5 the month and 6-7 the day.
	 */
	void setdate(String d) {
		year = Integer.valueOf(d.substring(0, 4));
		month = Integer.valueOf(d.substring(4, 6));
		month -= 1; // the date picker counts months from 0
		day = Integer.valueOf(d.substring(6, 8));
	}

	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker v, int y, int m, int d) {
			// Ignores callbacks when the picker is not on screen. Otherwise it stores the date as
			// yyyymmdd, with the month back to 1-based, and refetches.
			if (v.isShown()) {
				if (picktype == 0) {
					from = y + pad(m + 1) + pad(d);
				}
				if (1 == picktype) {
					to = y + pad(m + 1) + pad(d);
				}
				updateInfo();
			}
		}
	};

	/**
	 * Gives two digits for values 0-99: 3 becomes "03" and 12 stays "12".
	 */
	static String pad(int c) {
		return (10 <= c) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Tells the spinners apart by view id; a position equal to the current Account or Period is
	 * ignored.
	 */
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (parent != null) {
				if (Account >= 0) {
					switch (parent.getId()) {
					case R.id.account:
						if (Account != pos) {
							Account = pos;
							updateInfo();
						}
						break;
					case R.id.period:
						if (Period != pos) {
							Period = pos;
							updateInfo();
						}
						break;

					}
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Draws each row from the same list that ArrayAdapter holds. A row can be disabled through its
	 * entry's seperator flag.
	 */
	private class EntryAdapter extends ArrayAdapter<LogEntry> {
		private View v;

		@Override
		public boolean isEnabled(int position) {
			return !(items.get(position).seperator);
		}

		private final AbstractList<LogEntry> items;

		public EntryAdapter(Context context, int textViewResourceId,
				AbstractList<LogEntry> litems) {
			super(context, textViewResourceId, litems);
			this.items = litems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so the red
			// text color set for one row never carries over to another.
			v = vi.inflate(R.layout.logrow1, null);

			final LogEntry entry = items.get(position);

			if (entry != null) {

				TextView t1 = (TextView) v.findViewById(R.id.cnamtext);
				TextView t3 = (TextView) v.findViewById(R.id.timetext);
				TextView dtext = (TextView) v.findViewById(R.id.numbertext);
				TextView durtext = (TextView) v.findViewById(R.id.durtext);
				String name;
				Bitmap b = null;
				// Outbound rows show the destination with a dial-out or out-fax label; all others
				// show the caller name and source number.
				if (Outbound != entry.type) {
					name = entry.source;
					if (t1 != null) {
						t1.setText(entry.cnam);
					}
					if (dtext != null) {
						if (0 == entry.tovm) {
							dtext.setText(name);
						} else {
							dtext.setTextColor(0xffE05050);
							dtext.setText(name + " (Ignore Call)");
						}
					}

				} else {
					name = entry.dest;
					if (t1 != null) {
						if (Fax == entry.subtype) {
							t1.setText(R.string.outfax);
						} else {
							t1.setText(R.string.dialout);
						}
					}
					if (dtext != null) {
						if (0 == entry.tovm) {
							dtext.setText(name);
						} else {
							dtext.setTextColor(0xffE05050);
							dtext.setText(name + " (Ignore Call)");
						}
					}
				}

				if (t3 != null) {
					t3.setText(entry.dts);
				}
				if (durtext != null) {
					durtext.setText(entry.dur);
				}

				// The avatar is the contact photo scaled to 50x50, or a copy of the placeholder. A
				// badge is then drawn at its bottom-left, at y = 50 - badge height, for example y
				// = 25 for a 25-pixel badge.
				Bitmap bm2 = null;

				if (ContactList != null) {
					bm2 = ContactList.newfindContactPic(getContentResolver(),
							entry.ContactID);
				}
				if (bm2 != null) {
					b = Bitmap.createScaledBitmap(bm2, 50, 50, true);
				} else {
					b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
					final Canvas canvas1 = new Canvas(b);
					canvas1.drawBitmap(nocontact, 0f, 0f, null);
				}

				final Canvas canvas = new Canvas(b);

				Bitmap typeicon = null;

				switch (entry.type) {
				// Inbound rows get the missed-call badge unless their subtype is Accepted.
				case 0:
					if (Accepted != entry.subtype) {
						typeicon = MISSED;
					}
					break;
				case 1:
					typeicon = VM;
					break;
				case 8:
					typeicon = REJECTED;
					break;
				case 2:
					typeicon = FAX;
					break;
				case 3:
				case 4:
					typeicon = SMS;
					if (SmsSent == entry.type) {
						if (dtext != null) {
							dtext.setText(entry.dest + " (SENT)");
						}
					}
					break;
				case 5:
					typeicon = MISSED;
					if (MBFULL == entry.subtype) {
						if (dtext != null) {
							dtext.setTextColor(0xffE05050);
							dtext.setText(entry.source + " MAILBOX FULL");
						}
					}
					break;
				case 7:
					if (dtext != null) {
						dtext.setText(name);
					}
					switch (entry.subtype) {
					case 2:
						typeicon = FAX;
						break;
					case 6:
						typeicon = RECORDING;
						break;
					default:
						break;
					}
					break;
				case 6:
					typeicon = RECORDING;
					break;
				case 11:
					typeicon = CONF;
					break;
				case 16:
					dtext.setTextColor(0xffE05050);
					dtext.setText(dtext.getText() + " Blocked CID");
					typeicon = REJECTED;
					break;
				case 17:
					dtext.setTextColor(0xffE05050);
					dtext.setText(dtext.getText() + " Invalid number");
					typeicon = REJECTED;
					break;
				default:
					typeicon = null;
					break;
				}

				// The manual-entry note is appended after any text the type cases added.
				if (MANENTRY == entry.subtype && dtext != null) {
					dtext.setTextColor(0xffE05050);
					dtext.setText(dtext.getText() + " MANUAL NUMBER ENTRY");
				}

				if (typeicon != null) {
					canvas.drawBitmap(typeicon, 0f, (b.getHeight() - typeicon
							.getHeight()), null);
				}

				ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
				iv.setImageBitmap(b);

				// Rows with a matching local message get a light gray background, except the
				// rejected kinds.
				if (entry.message != null) {
					if ((Rejected != entry.type && REJECTBLOCKED != entry.type && REJECTNANP != entry.type)) {
						v.setBackgroundResource(R.drawable.ltgray);

					}
				}

			}
			return v;
		}
	}
}

/*
 * The inbox, and the screen the launcher starts. It loads the preferences and the accounts,
 * starts MessageService and sends an unregistered install to registration. It lists the local
 * message store through VoicemailListAdapter, one box at a time from the action bar's list
 * navigation, and opens a tapped message in LargePlayer (an SMS on a PF account in
 * PF1SMSActivity). While resumed it is the service's registered app, and it stays in
 * AppConfig.VMPAPP and VoicemailListAdapter.vmp until destroyed. The statics hold the audio
 * routing state LargePlayer keeps across players, and the inline player fields that
 * Voicemail.play fills when popup is set; this screen shows no inline player, so popup stays null.
 */
package com.prisaza.voicemailplus.and;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.BoxNavAdapter;
import com.prisaza.voicemailplus.BoxNavEntry;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MailBoxUtil;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.VoicemailList;
import com.prisaza.voicemailplus.VoicemailListAdapter;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.Blocking;
import com.prisaza.voicemailplus.settings.Forwarding;
import com.prisaza.voicemailplus.settings.PrefCats;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.ui.AccountsActivity;
import com.prisaza.voicemailplus.ui.DialMenu;
import com.prisaza.voicemailplus.ui.DialerActivity;
import com.prisaza.voicemailplus.ui.EnterAppPW;
import com.prisaza.voicemailplus.ui.Help;
import com.prisaza.voicemailplus.ui.LargePlayer;
import com.prisaza.voicemailplus.ui.LogActivity;
import com.prisaza.voicemailplus.ui.NewVersion;
import com.prisaza.voicemailplus.ui.PF1SMSActivity;
import com.prisaza.voicemailplus.ui.RegisterActivity;
import com.prisaza.voicemailplus.ui.VimActivity;
import com.prisaza.voicemailplus.ui.WidgetMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class VoicemailPlus extends SherlockListActivity implements VoicemailAppService, ActionBar.OnNavigationListener
{
	/** 0 is a domestic (10-digit) registration; otherwise InternationalPrefix is the country code. */
	public static int International = 0;
	public static String InternationalPrefix = "";
	/** Audio routing kept across LargePlayer instances: 1 earpiece, 2 speaker, -1 not saved. */
	public static volatile boolean UseBT;
	public static int OriginalOutput = -1;
	public static int SavedVolume;
	public static volatile boolean Actionmode;
	public static int SelectedEntry = -1;
	/** Anchor for the per-message options; the list view. */
	public static View InboxView;
	/** The inline player and its fields; never shown here, so popup stays null. */
	public static View popup, btnText;
	public static TextView popup_call_info, popup_contact_info, popup_contact_info1, vtt_text;

	static volatile VoicemailPlus Me;
	/** Every message in the store, unfiltered: counts, mark all read and empty trash work on it. */
	static volatile VoicemailList AllMsgs = new VoicemailList();
	/** The messages of the selected box, observed by the adapter; changed on the UI thread only. */
	final VoicemailList Messages = new VoicemailList();
	VoicemailListAdapter Adapter;
	final ArrayList<BoxNavEntry> NavList = new ArrayList<BoxNavEntry>();
	BoxNavAdapter NavAdapter;
	/** The shown box: -1 all, -2 new, -3 deleted, otherwise a Voicemail.MsgType. */
	int Box = -1;
	ActionMode mMode;
	EnterAppPW eap;
	boolean PWOK;
	ProgressDialog MyProgressDialog;
	ContactGenie ContactList;
	String GotoDomain;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Me = this;
		AppConfig.VMPAPP = this;
		VoicemailListAdapter.vmp = this;
		AppConfig.ExitFlag = false;

		// The preferences are loaded only once setdefaultprefs has written them (first run).
		if (!AppSettings.getprefsettings(true, this))
		{
			// A new install keeps its store in app storage, the default getprefsettings reads.
			AppConfig.UseInternal = true;
			AppSettings.setdefaultprefs(this);
			AppSettings.getprefsettings(true, this);
		}
		// The service moves the store the same way, but only once it has started.
		if (AppConfig.UseInternal)
			FileVMStore.DATAFILE_DIR = getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/";
		FileVMStore.SYNCDIR = getDir("sync", Context.MODE_PRIVATE).getAbsolutePath();
		AppConfig.ScaleDens = getResources().getDisplayMetrics().scaledDensity;
		// The phone as call forwarding needs it: none without voice telephony, **004* codes on GSM,
		// and the carrier name in upper case, as the carrier checks compare it.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		AppConfig.PhoneType = tm.getPhoneType();
		AppConfig.HasPhone = TelephonyManager.PHONE_TYPE_NONE != AppConfig.PhoneType;
		AppConfig.Carrier = null == tm.getNetworkOperatorName() ? "" : tm.getNetworkOperatorName().toUpperCase(Locale.US);
		AppConfig.MCCMNC = tm.getNetworkOperator();
		AppConfig.CarrierVMNumber = tm.getVoiceMailNumber();
		FileVMStore.getAccountEntries(false);
		checkInbox("CHECKINBOX");

		AppConfig.IsRegistered = FileVMStore.isOption(".Register");
		if (!AppConfig.IsRegistered)
		{
			startRegister();
			return;
		}

		setContentView(R.layout.main);
		InboxView = getListView();
		Adapter = new VoicemailListAdapter(Messages);
		setListAdapter(Adapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				toggleitem(position);
				return true;
			}
		});
		// The forwarding reminder (top text action 99) opens the forwarding screen.
		findViewById(R.id.toptext).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (99 == AppConfig.TopTextNextAction)
					startActivity(new Intent(getApplicationContext(), Forwarding.class));
			}
		});

		addBox(R.string.all, -1);
		addBox(R.string.new_messages, -2);
		addBox(R.string.voicemail, 0);
		addBox(R.string.fax, 2);
		if (!AppConfig.NoSMS)
			addBox(R.string.sms, 3);
		if (!AppConfig.NoMissed)
			addBox(R.string.missed, 1);
		if (!AppConfig.NoCallRec)
			addBox(R.string.callrec, 4);
		addBox(R.string.deleted, -3);
		// The saved box; setting the navigation callbacks may report position 0 first.
		final int view = (0 > AppConfig.SelectedView || NavList.size() <= AppConfig.SelectedView) ? 0 : AppConfig.SelectedView;
		Box = NavList.get(view).type;

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		NavAdapter = new BoxNavAdapter(this, R.layout.nav_spinner_item, NavList);
		NavAdapter.setDropDownViewResource(R.layout.navrow);
		ab.setListNavigationCallbacks(NavAdapter, this);
		ab.setSelectedNavigationItem(view);

		GotoDomain = getIntent().getStringExtra("domainid");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		GotoDomain = intent.getStringExtra("domainid");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (isFinishing())
			return;
		if (checklocked())
		{
			Messages.clearlist();
			return;
		}
		MessageService.registerApp(this);
		// A new account or the service asks for a sync: check the server as Refresh does.
		if (AppConfig.Sync)
		{
			AppConfig.Sync = false;
			checkInbox("NEWPUSH");
		}
		if (null == ContactList)
			ContactList = new ContactGenie(getContentResolver(), false);

		// Codes no other screen reads: 6 registration done, 8 forwarding not confirmed while
		// registering, 66 register again, 99 the server asks to check forwarding, -1 uninstalling.
		int resumeaction = AppConfig.AfterResume;
		AppConfig.AfterResume = 0;
		switch (resumeaction)
		{
			case 6:
				startActivity(new Intent(getApplicationContext(), Forwarding.class).putExtra("register", true));
				break;
			case 8:
				startActivity(new Intent(getApplicationContext(), Help.class));
				break;
			case 66:
				startRegister();
				return;
			case 99:
				startActivity(new Intent(getApplicationContext(), Forwarding.class));
				break;
			case -1:
				finish();
				return;
		}

		// A first service account still to be forwarded (AccountNew sets NeedForward, activating
		// clears it) keeps a reminder in the top text.
		if (AppConfig.NeedForward)
			SetTopText(getString(R.string.activatereq), 0, 99, 0, 0);
		else if (99 == AppConfig.TopTextNextAction)
			SetTopText(null, 0, 0, 0, 0);
		if (null != AppConfig.NextTopText && 0 < AppConfig.NextTopText.length())
		{
			long expire = AppConfig.NextTopTextExpire;
			// A negative expiry is relative to now.
			if (0 > expire)
				expire = System.currentTimeMillis() - expire;
			SetTopText(AppConfig.NextTopText, AppConfig.NextTopTextLevel, AppConfig.NextTopTextAction, AppConfig.NextTopTextID, expire);
			AppConfig.NextTopText = "";
			AppConfig.NextTopTextExpire = 0;
		}
		Voicemail.resetLocalTimeZone();

		// A screen this one opened sets BYPASSPWOK so that coming back asks no password.
		if (AppConfig.BYPASSPWOK)
		{
			PWOK = true;
			AppConfig.BYPASSPWOK = false;
		}
		String pw = FileVMStore.getStringOption(".Reg");
		if (null != pw && 0 < pw.length() && !PWOK)
		{
			Messages.clearlist();
			eap = new EnterAppPW(this);
			eap.getPasswordDialog();
		}
		else
		{
			PWOK = true;
			loadMessages();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MessageService.unregisterApp();
		if (null != eap)
		{
			eap.dismiss();
			eap = null;
		}
		displayProgressCircle(null, 1);
		if (null != ContactList)
		{
			ContactList.releaseObserver();
			ContactList = null;
		}
		AppSettings.saveprefs(this);
		PWOK = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Messages.deleteObservers();
		// Registration's screens report (e.g. a forgotten password) through the inbox they left.
		if (this == AppConfig.VMPAPP && !AppConfig.Registering)
			AppConfig.VMPAPP = null;
		if (this == VoicemailListAdapter.vmp)
			VoicemailListAdapter.reset();
		if (this == Me)
		{
			Me = null;
			InboxView = null;
			AppConfig.ExitFlag = true;
			Voicemail.stopGetter();
			Voicemail.stopVTTGetter();
			if (isFinishing() && AppConfig.EmptyOnExit && AppConfig.IsRegistered)
				emptyTrash();
		}
	}

	private void startRegister()
	{
		try
		{
			MessageService.forcePhoneHome();
		}
		catch (Exception e) {}
		AppConfig.Registering = true;
		startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
		finish();
	}

	/**
	 * Starts the service if it is not running. CHECKINBOX looks at the phone's SMS inbox only;
	 * NEWPUSH, as a push announcing new messages does, has it check the server now.
	 */
	private void checkInbox(String action)
	{
		try
		{
			startService(new Intent("com.prisaza.voicemailplus.and." + action).setComponent(AppConfig.MSCNAME));
		}
		catch (Exception e)
		{
			Log.trace("VMP", e);
		}
	}

	private void addBox(int text, int type)
	{
		BoxNavEntry bx = new BoxNavEntry();
		bx.text = getString(text);
		bx.type = type;
		NavList.add(bx);
	}

	private boolean inBox(Voicemail vm)
	{
		switch (Box)
		{
			case -2:
				return 0 != vm.IsNew && 0 == vm.IsDeleted;
			case -3:
				return 0 != vm.IsDeleted;
			default:
				if (0 != vm.IsDeleted && 0 == AppConfig.ShowDeleted)
					return false;
				return -1 == Box || Box == vm.MsgType;
		}
	}

	/** Reads the store again, fills the shown box and the counts. UI thread. */
	void loadMessages()
	{
		VoicemailList all = new VoicemailList();
		Voicemail.getVoicemails(this, -1, all);
		for (int i = 0; i < all.size(); i++)
		{
			Voicemail vm = all.elementAt(i);
			try
			{
				// The list is built from file names; caller name, length and text are in the files.
				FileVMStore.getVoicemailInfo(vm);
				if (0 != vm.VTTFlag || 3 == vm.MsgType)
				{
					String vtt = FileVMStore.getVTT(vm.DomainID);
					if (null != vtt)
						vm.VTT = vtt;
				}
				if (null != ContactList)
				{
					String name = ContactList.contactName(vm.ANIFormatted);
					if (null != name)
					{
						vm.CNAM = name;
						vm.ContactID = ContactList.LastID;
					}
				}
			}
			catch (Exception e)
			{
				Log.trace("VMP", e);
			}
		}
		AllMsgs = all;
		Messages.clearlist();
		for (int i = 0; i < all.size(); i++)
			if (inBox(all.elementAt(i)))
				Messages.addElement(all.elementAt(i));
		Messages.vmlistupdated();
		Actionmode = false;
		if (null != mMode)
			mMode.finish();
		updateCounts();
		if (null != GotoDomain)
		{
			int i = Messages.contains2(GotoDomain);
			if (-1 != i)
				getListView().setSelection(i);
			GotoDomain = null;
		}
	}

	private void updateCounts()
	{
		if (null == NavAdapter)
			return;
		VoicemailList.MsgTypes t = AllMsgs.getNumByTypeAll();
		for (BoxNavEntry bx : NavList)
		{
			switch (bx.type)
			{
				case -1: bx.num = t.total - t.del; break;
				case -2: bx.num = t.newmsgs; break;
				case -3: bx.num = t.del; break;
				case 0: bx.num = t.vm - t.vmDel; break;
				case 1: bx.num = t.missed - t.missedDel; break;
				case 2: bx.num = t.fax - t.faxDel; break;
				case 3: bx.num = t.sms - t.smsDel; break;
				case 4: bx.num = t.cr - t.crDel; break;
			}
		}
		NavAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		AppConfig.SelectedView = itemPosition;
		int type = NavList.get(itemPosition).type;
		if (type != Box)
		{
			Box = type;
			if (PWOK)
				loadMessages();
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		if (Actionmode)
			toggleitem(position);
		else
		{
			setSelectedVM(position);
			Voicemail vm = Messages.elementAt(position);
			if (null != vm)
				openMessage(vm);
		}
	}

	/** As MessageService.openmessage: an SMS on a PF account opens the SMS screen, all else the player. */
	void openMessage(Voicemail vm)
	{
		if (3 == vm.MsgType && null != FileVMStore.getaccount(vm.OCN, vm.DNIS, true))
		{
			vm.setPlayed();
			sendpfreply(vm);
		}
		else
		{
			Intent i = new Intent(getApplicationContext(), LargePlayer.class);
			i.setAction(Intent.ACTION_MAIN);
			i.putExtra("id", vm.DomainID);
			i.putExtra("fromname", vm.CNAM);
			i.putExtra("contactid", vm.ContactID);
			i.putExtra("filename", vm.getVMFilename());
			i.putExtra("widget", false);
			startActivity(i);
		}
	}

	private void sendpfreply(Voicemail v)
	{
		Intent fintent = new Intent(getApplicationContext(), PF1SMSActivity.class);
		fintent.putExtra("ani", v.getANI(false));
		fintent.putExtra("DNIS", v.getDNIS(false));
		fintent.putExtra("ocn", v.OCN);
		fintent.putExtra("cnam", v.CNAM);
		fintent.putExtra("domainid", v.DomainID);
		startScreen(fintent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 1, 1, R.string.selall).setIcon(R.drawable.ic_selectall).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 2, R.string.mark_read).setIcon(R.drawable.ic_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 3, 3, R.string.empty_trash_menu).setIcon(R.drawable.emptytrash_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 4, 4, R.string.settings).setIcon(R.drawable.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 5, 5, R.string.manageactsPrefs).setIcon(R.drawable.accounts).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 6, 6, R.string.dialerset).setIcon(R.drawable.callvm).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 7, 7, R.string.phoneblock).setIcon(R.drawable.redx).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 8, 8, R.string.activity).setIcon(R.drawable.log).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 9, 9, R.string.help).setIcon(R.drawable.ic_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Class<?> screen = null;
		switch (item.getItemId())
		{
			case 0:
				checkInbox("NEWPUSH");
				loadMessages();
				return true;
			case 1:
				selectall();
				return true;
			case 2:
				markAllRead();
				return true;
			case 3:
				if (0 == AllMsgs.getNumDeleted(0))
					setStatusSafe(getString(R.string.nodelete));
				else
					emptyTrash();
				return true;
			case 4: screen = PrefCats.class; break;
			case 5: screen = AccountsActivity.class; break;
			case 6: screen = DialerActivity.class; break;
			case 7: screen = Blocking.class; break;
			case 8: screen = LogActivity.class; break;
			case 9: screen = Help.class; break;
			default:
				return false;
		}
		// "pwok": the dialer asks no password either.
		startScreen(new Intent(getApplicationContext(), screen).putExtra("pwok", true));
		return true;
	}

	void markAllRead()
	{
		AppConfig.MarkAll = true;
		try
		{
			for (int i = 0; i < AllMsgs.size(); i++)
				if (0 == AllMsgs.elementAt(i).IsDeleted)
					AllMsgs.elementAt(i).setPlayed();
		}
		finally
		{
			AppConfig.MarkAll = false;
		}
		loadMessages();
		updatewidgets();
	}

	/** Removes deleted, unlocked messages here and on the server, off the UI thread. */
	void emptyTrash()
	{
		final VoicemailList all = AllMsgs;
		final Context ctx = getApplicationContext();
		if (this == Me)
			displayProgressCircle(getString(R.string.pleasewait), 0);
		new Thread(new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				boolean ok = MailBoxUtil.doEmptyTrash(ctx, all, true);
				final VoicemailPlus m = Me;
				if (null != m)
				{
					if (!ok)
						m.setStatusSafe(m.getString(R.string.servererror));
					m.runOnUiThread(new Runnable()
					{
						public void run()
						{
							m.displayProgressCircle(null, 1);
							if (m.PWOK)
								m.loadMessages();
						}
					});
				}
			}
		}, "emptytrash").start();
	}

	void updatewidgets()
	{
		Intent intent = new Intent(getApplicationContext(), SmsIntentReceiver.class);
		intent.setAction("REFRESH");
		sendBroadcast(intent);
	}

	/** Starts one of the app's screens; coming back from it asks no password. */
	void startScreen(Intent i)
	{
		AppConfig.BYPASSPWOK = true;
		startActivity(i);
	}

	// ---- row buttons and checks (called through VoicemailListAdapter.vmp) ----

	public static void setSelectedVM(int i)
	{
		SelectedEntry = i;
		final VoicemailPlus m = Me;
		if (null != m && null != m.Messages.elementAt(i))
			AppConfig.SelectedDomainid = m.Messages.elementAt(i).DomainID;
	}

	public void selectionconfirm(int i)
	{
		toggleitem(i);
	}

	void toggleitem(int i)
	{
		Voicemail vm = Messages.elementAt(i);
		if (null == vm)
			return;
		if (0 == vm.IsChecked)
		{
			vm.IsChecked = 1;
			setSelectedVM(i);
		}
		else
			vm.IsChecked = 0;
		vm.update(false);
		updatechecks();
	}

	void selectall()
	{
		for (int i = 0; i < Messages.size(); i++)
			Messages.elementAt(i).IsChecked = 1;
		Adapter.notifyDataSetChanged();
		updatechecks();
	}

	public void updatechecks()
	{
		int checked = 0;
		for (int i = 0; i < Messages.size(); i++)
			if (0 != Messages.elementAt(i).IsChecked)
				checked++;
		if (0 == checked)
		{
			if (null != mMode)
				mMode.finish();
			else
				Actionmode = false;
		}
		else
		{
			if (!Actionmode)
			{
				Actionmode = true;
				mMode = startActionMode(new ActionModeHandler());
			}
			if (null != mMode)
				mMode.setTitle(checked + " selected");
		}
	}

	private final class ActionModeHandler implements ActionMode.Callback
	{
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			menu.add(0, 0, 0, R.string.delete).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 1, 1, R.string.undelete).setIcon(R.drawable.ic_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2, 2, R.string.mark_read).setIcon(R.drawable.ic_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3, 3, R.string.mark_unread).setIcon(R.drawable.ic_unread).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 4, 4, R.string.lock).setIcon(R.drawable.ic_lock).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 5, 5, R.string.unlock).setIcon(R.drawable.ic_unclock).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 9, 9, R.string.selall).setIcon(R.drawable.ic_selectall).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			int action = item.getItemId();
			if (9 == action)
			{
				selectall();
				return true;
			}
			AppConfig.MarkAll = true;
			try
			{
				for (int i = 0; i < Messages.size(); i++)
				{
					Voicemail vm = Messages.elementAt(i);
					if (0 == vm.IsChecked)
						continue;
					switch (action)
					{
						case 0: vm.delete(); break;
						case 1: vm.undelete(); break;
						case 2: vm.setPlayed(); break;
						case 3: vm.unplay(); break;
						case 4: vm.lock(); break;
						case 5: vm.unlock(); break;
					}
				}
			}
			finally
			{
				AppConfig.MarkAll = false;
			}
			mode.finish();
			loadMessages();
			updatewidgets();
			return true;
		}

		public void onDestroyActionMode(ActionMode mode)
		{
			for (int i = 0; i < Messages.size(); i++)
				Messages.elementAt(i).IsChecked = 0;
			Actionmode = false;
			mMode = null;
			Adapter.notifyDataSetChanged();
		}
	}

	/** Calls the raw caller id, else the number; through the dial menu when the message came to an account. */
	public void docall(Voicemail v)
	{
		final String num = UtilGenie.fixInternational(UtilGenie.rawPhone(0 < v.RawCID.length() ? v.RawCID : v.ANIFormatted));
		if (!UtilGenie.isValidNumber(num, false))
		{
			setStatusSafe(getString(R.string.invalid_phone));
			return;
		}
		AccountEntry ae = FileVMStore.getaccount(v.OCN, v.DNIS, true);
		if (null != ae)
		{
			Intent cIntent = new Intent(getApplicationContext(), DialMenu.class);
			cIntent.putExtra("number", num);
			cIntent.putExtra("act", ae.accountnumber);
			cIntent.putExtra("call", 0);
			startScreen(cIntent);
			return;
		}
		try
		{
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num)));
		}
		catch (Exception e)
		{
			setStatusSafe(getString(R.string.callfailed_text));
		}
	}

	/** With internet and a message to one of the accounts the reply goes through the service SMS. */
	public void smsreplywrapper(Voicemail v)
	{
		if (!UtilGenie.isValidNumber(v.ANI, false))
			setStatusSafe(getString(R.string.invalid_phone));
		else if (NetInfo.checkInternetConnection(getApplicationContext()) && null != FileVMStore.getaccount(v.OCN, v.DNIS, true))
			sendpfreply(v);
		else
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + v.ANIFormatted)));
	}

	/** The per-message actions are those of the message popup (WidgetMenu), for the selected message. */
	public void vmOptionsMenu(View anchor, boolean fromList)
	{
		Voicemail vm = Messages.elementAt(SelectedEntry);
		if (null == vm)
			return;
		VoicemailList.MsgTypes t = AllMsgs.getNumByTypeAll();
		Intent i = new Intent(getApplicationContext(), WidgetMenu.class);
		i.putExtra("id", vm.DomainID);
		i.putExtra("fromname", vm.CNAM);
		i.putExtra("contactid", vm.ContactID);
		i.putExtra("filename", vm.getVMFilename());
		i.putExtra("msgs", t.total);
		i.putExtra("new", t.newmsgs);
		i.putExtra("del", t.del);
		startScreen(i);
	}

	/** Records a video message to the caller from the account the message came to, else the first. */
	public void VimRecord(String destnum, String name, String id, String dnis)
	{
		if (!UtilGenie.isValidNumber(destnum, false))
		{
			setStatusSafe(getString(R.string.invalid_phone));
			return;
		}
		ArrayList<AccountEntry> accounts = FileVMStore.getAccountEntries(false);
		if (0 == accounts.size())
		{
			setStatusSafe(getString(R.string.no_account_config));
			return;
		}
		AccountEntry ae = accounts.get(0);
		for (AccountEntry a : accounts)
			if (a.accountnumber.equals(dnis))
				ae = a;
		Intent rIntent = new Intent(getApplicationContext(), VimActivity.class);
		rIntent.putExtra("sd", FileVMStore.DATAFILE_DIR);
		rIntent.putExtra("DNIS", ae.accountnumber);
		rIntent.putExtra("pw", ae.password);
		rIntent.putExtra("dest", destnum);
		rIntent.putExtra("id", id);
		rIntent.putExtra("name", name);
		startScreen(rIntent);
	}

	public void iconhelp(int id)
	{
		int rid = 0;
		switch (id)
		{
			case R.id.popupcall: rid = R.string.call; break;
			case R.id.popupsms: rid = R.string.sms; break;
			case R.id.popupvim: rid = R.string.vim; break;
			case R.id.popupvip: rid = R.string.actions; break;
		}
		if (0 != rid)
		{
			setStatusSafe(getString(rid));
			Vibrator vbr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (null != vbr)
				vbr.vibrate(50);
		}
	}

	// ---- statics for other screens ----

	/** Redraws the inbox after a message changed; any thread, and nothing when there is no inbox. */
	public static void inboxRedraw()
	{
		final VoicemailPlus m = Me;
		if (null != m && null != m.Adapter)
			m.runOnUiThread(new Runnable()
			{
				public void run()
				{
					m.Adapter.notifyDataSetChanged();
				}
			});
	}

	/** The inline player's position counter; there is no inline player. */
	public static void updatelpcount() {}

	/** The inline player's contact badge; there is no inline player. */
	public static void setbadge(Bitmap pic, String ani) {}

	/** Output button image: Bluetooth, speaker or earpiece. UI thread. */
	public static void setOutputIcon(ImageButton b)
	{
		if (null == b)
			return;
		AudioManager am = (AudioManager) b.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (UseBT)
			b.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
		else if (2 == AppConfig.OutputSelected || (null != am && am.isSpeakerphoneOn()))
			b.setImageResource(android.R.drawable.stat_sys_speakerphone);
		else
			b.setImageResource(android.R.drawable.stat_sys_phone_call);
	}

	/** Message counts for the support report: total/new/deleted/locked. */
	public static String vmdata()
	{
		VoicemailList.MsgTypes t = AllMsgs.getNumByTypeAll();
		return "\r\nMsgs : " + t.total + "/" + t.newmsgs + "/" + t.del + "/" + t.locked;
	}

	// ---- VoicemailAppService ----

	public Context getContext()
	{
		return this;
	}

	public void passwordResult(int err)
	{
		eap = null;
		if (-1 == err)
			finish();
		if (1 == err)
		{
			PWOK = true;
			loadMessages();
		}
	}

	public void updateTitleStatus()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateCounts();
			}
		});
	}

	public void mwiwarning()
	{
		if (MessageService.MWIstatus && !AppConfig.MWIIgnore)
			SetTopText(getString(R.string.mwiwarn), 0, 0, 0, 0);
		else
			SetTopText(null, 0, 0, 0, 0);
	}

	public void refreshInbox()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AppConfig.ClearList = false;
					if (checklocked())
						Messages.clearlist();
					else if (PWOK)
						loadMessages();
				}
				catch (Exception e)
				{
					Log.trace("VMP", e);
				}
			}
		});
	}

	public void notifyUser(String domainid)
	{
		inboxRedraw();
	}

	public void setStatusSafe(final String txt)
	{
		AppConfig.LastStatus = txt;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(VoicemailPlus.this, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 0 shows the circle with text (null hides), 1 hides, 2/3 title spinner on/off, 4 sets the text. */
	public void displayProgressCircle(final String text, final int action)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (2 == action || 3 == action)
				{
					setSupportProgressBarIndeterminateVisibility(2 == action);
					return;
				}
				if (null != MyProgressDialog && (1 == action || null == text || 0 == action))
				{
					try
					{
						MyProgressDialog.dismiss();
					}
					catch (Exception e) {}
					MyProgressDialog = null;
				}
				if (null == text || 1 == action)
					return;
				if (null != MyProgressDialog)
					MyProgressDialog.setMessage(text);
				else
				{
					MyProgressDialog = new ProgressDialog(VoicemailPlus.this);
					MyProgressDialog.setMessage(text);
					MyProgressDialog.setIndeterminate(true);
					MyProgressDialog.setCancelable(false);
					try
					{
						MyProgressDialog.show();
					}
					catch (Exception e)
					{
						MyProgressDialog = null;
					}
				}
			}
		});
	}

	public void updateAvailable(final String description, final boolean required, final String type)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				new NewVersion(VoicemailPlus.this).updateAvailable(description, required, type);
			}
		});
	}

	/** Messages open in LargePlayer, which shows and plays them; this screen plays nothing itself. */
	public void showTextDialog(final Voicemail vmail) {}

	public void playMedia(File mediaFile) {}

	/** The status banner over the list; null clears it. The service reads the state back from AppConfig. */
	public void SetTopText(final String txt, int level, int next, int id, long expire)
	{
		AppConfig.LastTopText = null == txt ? "" : txt;
		AppConfig.TopTextID = null == txt ? 0 : id;
		AppConfig.TopTextNextAction = null == txt ? 0 : next;
		AppConfig.TopTextExpire = null == txt ? 0 : expire;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				TextView tt = (TextView) findViewById(R.id.toptext);
				if (null != tt)
				{
					tt.setText(txt);
					tt.setVisibility(null == txt ? View.GONE : View.VISIBLE);
				}
			}
		});
	}

	public void downloadResult(int result, String fname)
	{
		inboxRedraw();
	}

	public Bitmap findContactPic(long contactid)
	{
		ContactGenie cg = ContactList;
		if (AppConfig.NoContactPics || null == cg)
			return null;
		return cg.newfindContactPic(getContentResolver(), contactid);
	}

	/** A remotely locked app (.aud set) shows only the lock notice. */
	private boolean checklocked()
	{
		String locked = FileVMStore.getStringOption(".aud");
		if (null == locked || 0 == locked.length())
			return false;
		try
		{
			new AlertDialog.Builder(this).setMessage(R.string.applocked)
				.setCancelable(false)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.fvmp)
				.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				}).show();
		}
		catch (Exception e) {}
		return true;
	}
}

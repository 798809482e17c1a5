/*
 * Greetings screen for one account (extras "sd", "DNIS", "pw", "cos"). Recorder records the
 * chosen greeting from the microphone into a local file (greet<type>_<DNIS>.pcm in the data
 * folder), which can be played back. Delete removes the local file and, for the voicemail (3) and
 * inbound (4) greetings, the greeting on the back end through DeleteGreeting. Accounts of a PF
 * class also have a custom greeting; the grid lists the callers it is meant for and is kept in
 * .greetcallers<DNIS>. The app has no request that uploads a greeting or lists custom greetings,
 * so recordings and the caller list stay on the phone.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.DeleteGreeting;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.File;
import java.util.ArrayList;

public final class ManageAudio extends Activity {
	/**
	 * One grid cell: id 0 is a contact (pic may be null), 1 and 2 the add-contact tile, 3 the
	 * add-group tile.
	 */
	public static class CallerInfo {
		public String name;
		public int id;
		public Bitmap pic;
	}

	private static final int PICKCONTACT = 1;

	String Sd, Dnis, Pw;
	/**
	 * Greeting type as DeleteGreeting numbers it: 3 voicemail, 4 inbound, 6 custom.
	 */
	int GreetType = 3;
	RecordPlay Rec;
	final ArrayList<CallerInfo> Callers = new ArrayList<CallerInfo>();
	/**
	 * Contact ids of Callers, same order, without the add tile at the end.
	 */
	final ArrayList<Long> CallerIds = new ArrayList<Long>();
	ContactsGridAdapter GridAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manageaudio);
		Bundle e = getIntent().getExtras();
		String cos = null;
		Sd = FileVMStore.DATAFILE_DIR;
		if (null != e) {
			if (null != e.getString("sd")) Sd = e.getString("sd");
			Dnis = e.getString("DNIS");
			Pw = e.getString("pw");
			cos = e.getString("cos");
		}
		((TextView) findViewById(R.id.greetacct)).setText(Dnis);
		final Button RecButton = (Button) findViewById(R.id.greetrecord);
		Rec = new RecordPlay(RecButton);

		final GridView grid = (GridView) findViewById(R.id.callergrid);
		if (!FileVMStore.ispfcos(cos))
			findViewById(R.id.greetcustom).setVisibility(View.GONE);
		((RadioGroup) findViewById(R.id.greettype)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				stopall();
				GreetType = R.id.greetinbound == checkedId ? 4 : R.id.greetcustom == checkedId ? 6 : 3;
				grid.setVisibility(6 == GreetType ? View.VISIBLE : View.GONE);
			}
		});

		RecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				record();
			}
		});
		findViewById(R.id.greetplay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});
		findViewById(R.id.greetdelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delete();
			}
		});

		GridAdapter = new ContactsGridAdapter(this, Callers);
		grid.setAdapter(GridAdapter);
		// The last cell adds a contact; a long press on a contact removes it.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				if (0 != Callers.get(pos).id)
					startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICKCONTACT);
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				if (0 != Callers.get(pos).id) return false;
				Callers.remove(pos);
				CallerIds.remove(pos);
				savecallers();
				GridAdapter.notifyDataSetChanged();
				return true;
			}
		});
		loadcallers();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopall();
	}

	File greetfile() {
		return new File(Sd, "greet" + GreetType + "_" + Dnis + ".pcm");
	}

	void record() {
		Rec.record(greetfile());
	}

	void play() {
		Rec.play(greetfile());
	}

	void stopall() {
		if (null != Rec) Rec.stopall();
	}

	/**
	 * Removes the local recording; voicemail and inbound greetings are also deleted on the back
	 * end. DeleteGreeting prepares a Looper, so it runs on its own thread, and shows its result
	 * through the main screen (AppConfig.VMPAPP); only without one is it shown here.
	 */
	void delete() {
		stopall();
		greetfile().delete();
		if (6 == GreetType) {
			Toast.makeText(getApplicationContext(), R.string.greet_deleted_local, Toast.LENGTH_SHORT).show();
			return;
		}
		final int type = GreetType;
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = DeleteGreeting.deleteGreetingThread(Dnis, Pw, type, null);
				if (null != AppConfig.VMPAPP) return;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), ok ? R.string.del_greet_done : R.string.servererror,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "DelGreet").start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (PICKCONTACT != requestCode || RESULT_OK != resultCode || null == data || null == data.getData())
			return;
		Uri uri = data.getData();
		String name = null;
		try {
			Cursor c = getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
			if (null != c) {
				if (c.moveToFirst()) name = c.getString(0);
				c.close();
			}
			long cid = Long.parseLong(uri.getLastPathSegment());
			if (null == name || CallerIds.contains(cid)) return;
			CallerIds.add(cid);
			Callers.add(Callers.size() - 1, contact(name));
			savecallers();
			loadpics();
		} catch (Exception e) {
			Log.trace("MA", e);
		}
		GridAdapter.notifyDataSetChanged();
	}

	static CallerInfo contact(String name) {
		CallerInfo ci = new CallerInfo();
		ci.id = 0;
		ci.name = name;
		return ci;
	}

	/**
	 * Reads the caller list (lines "contactid\rname") and adds the add-contact tile.
	 */
	void loadcallers() {
		Callers.clear();
		CallerIds.clear();
		String all = FileVMStore.readfile(".greetcallers" + Dnis);
		if (null != all) {
			for (String line : all.split("\n")) {
				String[] parts = line.split("\r");
				if (2 != parts.length) continue;
				try {
					CallerIds.add(Long.parseLong(parts[0]));
					Callers.add(contact(parts[1]));
				} catch (NumberFormatException e) {
				}
			}
		}
		CallerInfo add = new CallerInfo();
		add.id = 1;
		add.name = getString(R.string.add_contact);
		Callers.add(add);
		GridAdapter.notifyDataSetChanged();
		loadpics();
	}

	void savecallers() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CallerIds.size(); i++)
			sb.append(CallerIds.get(i)).append('\r').append(Callers.get(i).name).append('\n');
		FileVMStore.writefile(".greetcallers" + Dnis, sb.toString());
	}

	/**
	 * Contact photos are read on a worker thread, as the other screens do with ContactGenie.
	 */
	void loadpics() {
		final ArrayList<Long> ids = new ArrayList<Long>(CallerIds);
		new Thread(new Runnable() {
			public void run() {
				if (null == Looper.myLooper()) Looper.prepare();
				ContactGenie cg = new ContactGenie(getContentResolver(), false);
				final Bitmap[] pics = new Bitmap[ids.size()];
				for (int i = 0; i < pics.length; i++)
					pics[i] = cg.newfindContactPic(getContentResolver(), ids.get(i));
				cg.releaseObserver();
				runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < pics.length && i < CallerIds.size(); i++)
							if (ids.get(i).equals(CallerIds.get(i))) Callers.get(i).pic = pics[i];
						GridAdapter.notifyDataSetChanged();
					}
				});
			}
		}, "GreetPics").start();
	}
}

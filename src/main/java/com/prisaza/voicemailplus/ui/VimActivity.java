/*
 * Records a voice instant message for one or more recipients. The recipients come from the
 * "dest" extra, typed numbers separated by commas, or a pick from RecentsActivity. Recorder
 * writes the message from the microphone into vimrec.pcm in the data folder, where it can be
 * played back. The app has no request that sends a voice message, so Save keeps the recording on
 * the phone and adds the recipients to the .vimrecents list that RecentsActivity shows.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.File;

public final class VimActivity extends Activity {
	/**
	 * Request code for the RecentsActivity picker.
	 */
	private static final int RECENTS = 1;

	String Dnis;
	File RecFile;
	RecordPlay Rec;
	EditText DestView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vimactivity);
		Bundle e = getIntent().getExtras();
		String sd = FileVMStore.DATAFILE_DIR;
		String dest = "";
		String name = "";
		if (null != e) {
			Dnis = e.getString("DNIS");
			if (null != e.getString("sd")) sd = e.getString("sd");
			if (null != e.getString("dest")) dest = e.getString("dest");
			if (null != e.getString("name")) name = e.getString("name");
		}
		if (null == Dnis) {
			Toast.makeText(getApplicationContext(), R.string.no_account_config_check, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		RecFile = new File(sd, "vimrec.pcm");

		((TextView) findViewById(R.id.vimname)).setText(name);
		DestView = (EditText) findViewById(R.id.vimdest);
		DestView.setText(dest);
		final Button RecButton = (Button) findViewById(R.id.vimrecord);
		Rec = new RecordPlay(RecButton);

		findViewById(R.id.vimrecents).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), RecentsActivity.class), RECENTS);
			}
		});
		RecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				record();
			}
		});
		findViewById(R.id.vimplay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});
		findViewById(R.id.vimsave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RecentsActivity returns the recipient list under "val".
		if (RECENTS == requestCode && RESULT_OK == resultCode && null != data
				&& null != data.getStringExtra("val"))
			DestView.setText(data.getStringExtra("val"));
	}

	@Override
	public void onPause() {
		super.onPause();
		stopall();
	}

	/**
	 * Starts a recording, or stops the one running.
	 */
	void record() {
		Rec.record(RecFile);
	}

	void play() {
		Rec.play(RecFile);
	}

	void stopall() {
		if (null != Rec) Rec.stopall();
	}

	/**
	 * Keeps the recording and puts the recipients on top of .vimrecents ("sent\rcontactlist"
	 * lines).
	 */
	void save() {
		stopall();
		String dest = DestView.getText().toString().trim();
		if (0 == dest.length()) {
			Toast.makeText(getApplicationContext(), R.string.vim_nodest, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!RecFile.exists() || 0 == RecFile.length()) {
			Toast.makeText(getApplicationContext(), R.string.rec_nofile, Toast.LENGTH_SHORT).show();
			return;
		}
		String recents = FileVMStore.readfile(".vimrecents");
		if (null == recents) recents = "";
		recents = UtilGenie.millstodatetime(System.currentTimeMillis(), false) + "\r" + dest + "\n" + recents;
		FileVMStore.writefile(".vimrecents", recents);
		Toast.makeText(getApplicationContext(), R.string.vim_kept, Toast.LENGTH_LONG).show();
		finish();
	}
}

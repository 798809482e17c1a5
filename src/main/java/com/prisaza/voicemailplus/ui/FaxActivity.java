/*
 * Fax form. From the dialer it gets the number ("dest") and the account ("DNIS") and returns the
 * number, as edited, under "val". From MyPrintService it gets the printed job's name ("print"),
 * its PDF copy ("file") and the size ("size"), and the first fax-capable account is used.
 * CoverPage edits the cover page fields, which are kept while the form is open. The app has no
 * request that sends a fax, so OK keeps the document on the phone and closes the form.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.util.AbstractList;

public final class FaxActivity extends Activity {
	/**
	 * Request code for CoverPage.
	 */
	private static final int COVER = 1;

	String Dnis;
	EditText DestView;
	/**
	 * The nine CoverPage fields; all keys are always present, since CoverPage looks the
	 * recipient up by "tofax".
	 */
	Bundle Cover = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faxactivity);
		Bundle e = getIntent().getExtras();
		String dest = "";
		String doc = getString(R.string.fax_nodoc);
		if (null != e) {
			Dnis = e.getString("DNIS");
			if (null != e.getString("dest")) dest = e.getString("dest");
			if (null != e.getString("file"))
				doc = e.getString("print") + " (" + e.getLong("size") + " bytes)";
		}
		if (null == Dnis) {
			AbstractList<AccountEntry> acts = FileVMStore.getAccountEntries(true);
			if (0 < acts.size()) Dnis = acts.get(0).accountnumber;
		}
		if (null == Dnis) {
			Toast.makeText(getApplicationContext(), R.string.no_account_config_check, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.faxfrom)).setText(getString(R.string.from) + " " + Dnis);
		((TextView) findViewById(R.id.faxdoc)).setText(doc);
		DestView = (EditText) findViewById(R.id.faxdest);
		DestView.setText(dest);

		for (String k : new String[]{"toname", "tophone", "tofax", "tocomp", "fromname", "fromphone", "fromcomp", "comments"})
			Cover.putString(k, "");
		Cover.putString("fromfax", Dnis);

		findViewById(R.id.faxcover).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Cover.putString("tofax", DestView.getText().toString());
				Intent i = new Intent(getApplicationContext(), CoverPage.class);
				i.putExtras(Cover);
				startActivityForResult(i, COVER);
			}
		});
		findViewById(R.id.faxok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent r = new Intent();
				r.putExtra("val", UtilGenie.rawPhone(DestView.getText().toString()));
				setResult(RESULT_OK, r);
				Toast.makeText(getApplicationContext(), R.string.fax_kept, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CoverPage returns all nine fields.
		if (COVER == requestCode && RESULT_OK == resultCode && null != data && null != data.getExtras())
			Cover = data.getExtras();
	}
}

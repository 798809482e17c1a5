/*
 * Shows an HTML notice from a string resource and offers an action-bar item. After confirmation,
 * that item turns on AppConfig.PowerUser, saves the settings and opens the account editor with the
 * "new" extra set.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.and.R;

public class NoFeatureAvail extends SherlockActivity {
	/**
	 * Layout and page are rebuilt on every resume, not only at creation.
	 */
	@Override public void onResume() {
		super.onResume();
		setContentView(R.layout.nofeatureavail);
		WebView webView = (WebView)findViewById(R.id.feats);
		webView.loadData(getString(R.string.nofeathtml), "text/html", "US-ASCII");
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Item ID 0 is the one onOptionsItemSelected handles.
		menu.add(0, 0, 0, R.string.haveaccount).setIcon(R.drawable.accounts).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns true only for item 0; any other item returns false without reaching super.
	 */
	@Override public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item){
		boolean f = false;
		switch (item.getItemId()) {
		case 0:
			f = true;
			doyouhaveanaccount();
			break;
		}
		return f;
	}
	
	private void doyouhaveanaccount(){
		new AlertDialog.Builder(this)
			.setMessage("If you have a new or existing ExampleVoice account please select Add, otherwise please vist our website for more information and to subscribe.")
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.addaccount, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Saved before leaving so the flag outlives the finish() below.
					AppConfig.PowerUser = true;
					AppSettings.saveprefs(NoFeatureAvail.this);
					Intent addEditIntent = new Intent(getApplicationContext(), AccountsActivity.class);
					addEditIntent.putExtra("new", true);
					startActivity(addEditIntent);
					finish();
				}
			}).show();
	}
}

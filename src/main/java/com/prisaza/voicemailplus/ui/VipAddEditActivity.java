/*
 * Shows a form for adding or editing one list entry: a number or text value, a comment, a match
 * type, an item chosen from the caller's pids/pdescs, and a noring flag. onCreate reads the
 * launching intent's extras into fields, copies the starting values into the p-prefixed fields and
 * fills the views. getVals reads the views back into the same fields. done checks the value in add
 * mode, then returns everything with RESULT_OK and an action code: 0 when adding, 2 when editing,
 * 1 from the del button. The back key compares current values with the p-prefixed snapshot and
 * asks before discarding changes.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;

public final class VipAddEditActivity extends Activity {

	/**
	 * Defaults to true, so with no extras the form opens in add mode with empty values.
	 */
	boolean AddMode = true;
	/**
	 * New mode is add mode prefilled with val, com and type, but without the snapshot, so the back
	 * key treats the prefilled values as unsaved changes.
	 */
	boolean NewMode;
	boolean noring;
	boolean textVal;
	boolean PFCOS;
	String pack = "";
	String val = "";
	String comment = "";
	/**
	 * Starting values that onKeyDown compares against; in plain add mode pval and pcom stay empty,
	 * so any typed value counts as a change.
	 */
	String ppack = "";
	String pval = "";
	String pcom = "";
	String account = "";
	int matchType;
	int pmatchType;
	/**
	 * Positions 0 to 3 match the constants below, and the type spinner's selected position is
	 * stored directly as matchType.
	 */
	String[] types;
	String[] pids;
	String[] pdescs;
	final int EQUALS = 3;
	final int STARTS = 1;
	final int ENDS = 2;
	final int CONTAINS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addeditvip);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		types = new String[] {getString(R.string.contains),getString(R.string.startswith),getString(R.string.endswith),getString(R.string.equals)};
		Bundle inu = this.getIntent().getExtras();

		if (null != inu) {
			PFCOS = inu.getBoolean("pfcos", false);
			AddMode = inu.getBoolean("add");
			NewMode = inu.getBoolean("new");
			noring = inu.getBoolean("noring",false);
			// Value, comment and type are read only when editing or prefilling; plain add mode
			// keeps the empty defaults.
			if (AddMode == false || NewMode){
				val = inu.getString("val");
				comment = inu.getString("com");
				matchType = inu.getInt("type", 0);
				if (!NewMode) {
					pval = val;
					pcom = comment;
					pmatchType = matchType;
				}
			}
			pack = inu.getString("pack");
			// The pack snapshot is taken in every mode, because the preselected item always comes
			// from the extras.
			ppack = pack;
			pids = inu.getStringArray("pids");
			pdescs = inu.getStringArray("pdescs");
			account = inu.getString("ai");
			if (account == null) {
				account = "";
			}
		}
		ImageView help = ((ImageView) findViewById(R.id.help));
		help.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				blockHelp();
				}
			}
		);		
	
		TextView ts = ((TextView) findViewById(R.id.comment));
		ts.setText(comment);
		final CheckBox c = ((CheckBox) findViewById(R.id.checkBox1));
		c.setChecked(noring);
		c.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	noring = ((Checkable) v).isChecked();
	        }
	    }
		);
		// Text mode switches the keyboard type and unchecks and disables noring, but the noring
		// field keeps its value, so unchecking restores the box.
		final CheckBox textentry = ((CheckBox) findViewById(R.id.txtentry));
		textentry.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
        		EditText nt = (EditText) findViewById(R.id.number);
	        	if (((Checkable) v).isChecked()){
		        	nt.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		        	c.setEnabled(false);
		        	c.setChecked(false);
		        	nt.setText(comment);
	        	}
	        	else{
	    	        nt.setInputType(InputType.TYPE_CLASS_PHONE);
	    	        c.setEnabled(true);
	    	        c.setChecked(noring);
	    	        nt.setText(val);
	        	}
	        }
	    }
		);
		int lt;
		if (PFCOS)
			lt = R.string.manageviplist;
		else
			lt = R.string.manageblocklist;
		
		this.setTitle(lt);
		TextView edit = ((TextView) findViewById(R.id.addedit));
		TextView t = ((TextView) findViewById(R.id.number));
		
		if (AddMode) {
			edit.setText(R.string.addvip);
			if (NewMode)
				t.setText(val);
		}
		else {
			edit.setText(R.string.editvip);
			t.setText(val);
			// When rawPhone alters the value, it is not a plain phone number, so noring is locked,
			// matching the reset done() applies.
			String unrawed = UtilGenie.rawPhone(val);
			if (!unrawed.equals(val)){
				c.setEnabled(false);
			}
			// In edit mode the value cannot change; only the comment, type, selection and noring
			// can.
			textentry.setEnabled(false);
			t.setEnabled(false);
			t.setFocusable(false);
			t.setClickable(false);
			t.setTextColor(0xffe05050);
			t.setBackgroundColor(0xffcccccc);
		}
		Spinner ts2 = (Spinner)findViewById(R.id.type);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(int index = 0 ; index < types.length; index++){  
		    CharSequence  schemeTitle  = types[index];  
		    adapter.add(schemeTitle);  
		}
		ts2.setAdapter(adapter);
		// This works only when matchType is 0 to 3, the size of types.
		ts2.setSelection(matchType, true);
		ts2 = (Spinner)findViewById(R.id.selection);
		CharSequence finito;
		adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Stays -1 if pack matches no pid, leaving the spinner on its first item; pdescs is
		// indexed in step with pids, so it must be at least as long.
		int hi = -1;
		if (null != pids) {
			for(int index = 0 ; index < pids.length; index++){  
			    finito  = pdescs[index];
			    adapter.add(finito);
			    if (pids[index].equals(pack))
			    	hi = index;
			}
		}
		ts2.setAdapter(adapter);
		if (-1 != hi)
			ts2.setSelection(hi, true);
        
		Button b = (Button) findViewById(R.id.done);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View view){
				if (AddMode)
					done(0);
				else
					done(2);
			}
		});
		b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View view){
				finish();
			}
		});

		b = (Button) findViewById(R.id.del);
		// Adding has nothing to delete, so done(1) can only be reached while editing.
		if(AddMode)
			b.setEnabled(false);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View view){
				done(1);
			}
		});
			
		ts = (TextView) (TextView) findViewById(R.id.account);
		ts.setText (account);
	}

	@Override
	public void onPause(){
		super.onPause();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	 
	/**
	 * Text entries lose quote, slash, backslash, percent and question-mark characters, and other
	 * values go through rawPhone. Both happen only in add mode, so in edit mode val is returned
	 * trimmed but otherwise as shown.
	 */
	private void getVals(){
		TextView t = ((TextView) findViewById(R.id.number));
		val = t.getText().toString().trim();
		if (AddMode){
			textVal = false;
			CheckBox s = ((CheckBox) findViewById(R.id.txtentry));
			if (s.isChecked()){
				if (val.length() > 0){
					val = val.replace("%","");
					val = val.replace("?","");
					val = val.replace("\"","");
					val = val.replace("\\","");
					val = val.replace("/","");
					val = val.replace("'","");
					val = val.replace("/","");
				}				
				textVal = true;
			}
			else
				val =  UtilGenie.rawPhone(val);
		}
		t = ((TextView) findViewById(R.id.comment));
		comment = t.getText().toString().trim();
		Spinner pass = (Spinner)findViewById(R.id.selection);
		int position = pass.getSelectedItemPosition();
		// The selection spinner was filled from pdescs in pids order, so its position indexes pids
		// directly.
		pack = pids[position];
		pass = (Spinner)findViewById(R.id.type);
		matchType = pass.getSelectedItemPosition();
	}

	/*
	 * do the work of adding a new Vip or updating existing Vip info
	 */
	void done(int action){
		getVals();
		if (AddMode){
			// Example: the phone entry "12345" has length 5, which is under 6, so it is rejected.
			// A 10-character number must also pass isValidNumber. Text entries skip this check,
			// but the next check rejects "ab" because its length 2 is under 3.
			if (textVal == false && (6 > val.length() || (10 == val.length() && !UtilGenie.isValidNumber(val, false)))){
				localtoast(R.string.invalid_phone);
				return;
			}
			if ((3 > val.length()) || val.length() == 0){
				localtoast(R.string.tooshort);
				return;
			}			
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("val", val);
		returnIntent.putExtra("com", comment);
		returnIntent.putExtra("pack", pack);
		returnIntent.putExtra("type", matchType);
		returnIntent.putExtra("action", action);
		// A value that rawPhone would change, such as a text entry, is always returned with noring
		// false, whatever the checkbox shows.
		String unrawed = UtilGenie.rawPhone(val);
		if (!unrawed.equals(val)){
			noring = false;
		}
		returnIntent.putExtra("noring", noring);
		setResult(RESULT_OK,returnIntent);        
		finish();
	}
	
	/*
	 * back key: if there are unsaved changes, ask what to do, otherwise just close
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean rval = true;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
			    {
		        	getVals();
		        	Log.e("VIPE",pack + "/"+ppack+"/"+val+"/"+pval+"/"+comment+"/"+pcom);
		        	// Example: editing only the comment from "work" to "home" makes comment differ
		        	// from pcom, so the dialog opens. With no differences the activity closes at
		        	// once.
		        	if (!(ppack.equals(pack)) || !(val.equals(pval)) || !(comment.equals(pcom)) || pmatchType != matchType){
		                new AlertDialog.Builder(this)
		                .setIcon(R.drawable.pflogo)
		                .setTitle(R.string.dischange)
		                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	finish();
		                    }
		                })
		                .setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
		                    // Saving from the dialog takes the same path as the done button,
		                    // including validation that may keep the form open.
		                    public void onClick(DialogInterface dialog, int whichButton) {
		    					if (AddMode)
		    						done(0);
		    					else
		    						done(2);
		                    }
		                })
		    			.setNegativeButton(R.string.cont, null)
		                .show();
		        	}
		        	else
		        		finish();
			        break;
			    }
			// Returning false for other keys leaves their normal handling in place.
			default: rval = false;
		}
		return rval;
	}
	/**
	 * Logs the message, then shows it as a long toast posted to the UI thread, so it can be called
	 * from any thread.
	 */
	void localtoast(final int id){
    	Log.e("VIPE",getString(id));
    	runOnUiThread(new Runnable(){
	        public void run(){
	    		Context context = getApplicationContext();
	    		int duration = Toast.LENGTH_LONG;
	    		Toast toast = Toast.makeText(context, id, duration);
	    		toast.show();
	       }
	}
);

	}

	/**
	 * Shows a cancelable help message with a single OK button.
	 */
	void blockHelp(){
		new AlertDialog.Builder(this)
    	.setMessage(R.string.blockentryhelp)
    	.setCancelable(true)
    	.setPositiveButton(R.string.ok,null)
    	.show();
	}
}

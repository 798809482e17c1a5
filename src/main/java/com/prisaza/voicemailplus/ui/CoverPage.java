/*
 * Edits the fields of a fax cover page. Initial values come from intent extras and are put into
 * the fields on the first resume. Back returns all nine current values as RESULT_OK extras under
 * the same keys and closes the screen. When no recipient name is given, a background thread looks
 * one up from the fax number, then the phone number, and writes it into the name field on the UI
 * thread.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;

/** 
 * Cover Page Fax Activity
 * 
 */
public final class CoverPage extends Activity {
	/**
	 * Starting values for the fields; each is null when its extra is absent from a non-null
	 * bundle.
	 */
	String toname="";
	String tophone="";
	String tofax="";
	String tocomp="";
	String fromname="";
	String fromphone="";
	String fromfax="";
	String fromcomp="";
	String comments="";
	private boolean fieldsShown=false;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.coverpage);
	    Bundle e = getIntent().getExtras();
        if (null != e) {	    
        	toname=e.getString("toname");
        	tophone=e.getString("tophone");
        	tofax=e.getString("tofax");
        	tocomp=e.getString("tocomp");
        	fromname=e.getString("fromname");
        	fromphone=e.getString("fromphone");
        	fromfax=e.getString("fromfax");
        	fromcomp=e.getString("fromcomp");
        	comments=e.getString("comments");
        }
        // The lookup also runs when there are no extras at all, using an empty fax number.
        if (toname==null || toname.length()==0) lookupname();
	}
	/**
	 * Fields are written from the stored values on the first resume only, so text typed in the
	 * fields is kept across later resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (fieldsShown) return;
		fieldsShown=true;
		EditText editText;
		editText = (EditText) findViewById(R.id.fromname);
		editText.setText(fromname);
		editText = (EditText) findViewById(R.id.fromphone);
		editText.setText(fromphone);
		editText = (EditText) findViewById(R.id.fromfax);
		editText.setText(fromfax);
		editText = (EditText) findViewById(R.id.fromcomp);
		editText.setText(fromcomp);
		editText = (EditText) findViewById(R.id.toname);
		editText.setText(toname);
		editText = (EditText) findViewById(R.id.tophone);
		editText.setText(tophone);
		editText = (EditText) findViewById(R.id.tofax);
		editText.setText(tofax);
		editText = (EditText) findViewById(R.id.tocomp);
		editText.setText(tocomp);
		editText = (EditText) findViewById(R.id.comments);
		editText.setText(comments);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Only Back is consumed and turned into done; other keys return false without calling super.
	 */
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean eventConsumed = false;
		switch (keyCode) { 
	    	case KeyEvent.KEYCODE_BACK:
		    	eventConsumed = true;
		    	done();
	    		break;
	    }
		return eventConsumed;
	}	

	/**
	 * Reads each field's current text and returns it under the same key used for the incoming
	 * extras, so the caller can pass the result back in unchanged.
	 */
	private void done() {
		Intent myIntent=new Intent();
		EditText ed;
		String val;
	    ed = (EditText) findViewById(R.id.fromname);
		val=ed.getText().toString();
		myIntent.putExtra("fromname",val);
		ed = (EditText) findViewById(R.id.fromphone);
		val=ed.getText().toString();
		myIntent.putExtra("fromphone",val);
		ed = (EditText) findViewById(R.id.fromfax);
		val=ed.getText().toString();
		myIntent.putExtra("fromfax",val);
		ed = (EditText) findViewById(R.id.fromcomp);
		val=ed.getText().toString();
		myIntent.putExtra("fromcomp",val);
		ed = (EditText) findViewById(R.id.toname);
		val=ed.getText().toString();
		myIntent.putExtra("toname",val);
		ed = (EditText) findViewById(R.id.tophone);
		val=ed.getText().toString();
		myIntent.putExtra("tophone",val);
		ed = (EditText) findViewById(R.id.tofax);
		val=ed.getText().toString();
		myIntent.putExtra("tofax",val);
		ed = (EditText) findViewById(R.id.tocomp);
		val=ed.getText().toString();
		myIntent.putExtra("tocomp",val);
		ed = (EditText) findViewById(R.id.comments);
		val=ed.getText().toString();
		myIntent.putExtra("comments",val);
		setResult(RESULT_OK,myIntent);
		finish();
	}	

	/**
	 * Builds a new ContactGenie on each call and returns the contact name it finds for the number.
	 */
	String getcontact(String phone) {
		ContactGenie ContactList = new ContactGenie(getContentResolver(),false);
		return ContactList.contactName(phone);
	}

	/**
	 * The fax number is tried first, and the phone number only if that gives no name. A name found
	 * is also saved in toname, so a first resume that runs after the lookup still shows it.
	 */
	private void lookupname() {
		Thread thd = new Thread(null, new Runnable() {
			public void run() {
				String n=getcontact(tofax);
				if ((n==null || n.length()==0) && tophone!=null && tophone.length()!=0) n=getcontact(tophone); 
				if (n!=null && n.length()>0) {
					toname=n;
        		    runOnUiThread(new Runnable() {
	                    public void run() {
	           	      	 EditText editText = (EditText)findViewById(R.id.toname);
	           	      	 if (editText!=null) editText.setText(toname);
	                    }
	                });
				}	
		    }
		}, "NameThread");
		thd.start();
	}
}

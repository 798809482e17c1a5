/*
 * Screen for adding or editing one contact on a remote contacts service. onCreate fills the fields
 * from intent extras. If an id is supplied, getContact loads the stored contact on a worker thread
 * and shows it through updateScreen. Saving reads the edit fields into a JSON body and posts a
 * CREATE_CONTACT request on another thread through ActComm, using the account found by DNIS. The
 * string fields are state shared between worker threads and the UI, and views are touched only
 * inside runOnUiThread.
 */
package com.prisaza.voicemailplus.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ActAddEdit extends Activity {
	final String TAG = "ACTA";
	/**
	 * Created and cleared only on the UI thread, by the runnables that progdialog and progdismiss
	 * post.
	 */
	ProgressDialog ProgDialog;
	String FirstName="";
	String LastName ="";
	String Company ="";
	String ID="";
	String DNIS="";
	String Email="";
	String Title ="";
	String Address1="";
	String Address2 ="";
	String City="";
	String State="";
	String Zip ="";
	String Business=""; 
	String Mobile="";
	String Home="";
	/**
	 * Sent only with the save request; getContact passes no token.
	 */
	String Token;
	/**
	 * Returns false and shows the no-network toast when there is no connection, so callers can
	 * skip network work.
	 */
	private boolean checknet()
	{
		if(NetInfo.checkInternetConnection(getApplicationContext()))
		{
			return true;
		}
		else
		{
			localtoast( R.string.nonet);
			return false;
		}		
	}
	/**
	 * Logs the message and posts the toast to the UI thread, so worker threads may call it.
	 */
	void localtoast(final int id)
	{
		Log.e(TAG, getString(id));
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), id, Toast.LENGTH_LONG).show();
			}
		});
	}
	void progdialog(final CharSequence msg)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				ProgDialog = ProgressDialog.show(ActAddEdit.this, getString(R.string.pleasewait), msg, true);	
			}
		});
	}
	void progdismiss()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if(ProgDialog != null)
				{
					// Any exception from dismiss is ignored, and the field is still cleared, so a
					// later call does nothing.
					try{
						ProgDialog.dismiss();
					}catch(Exception ex){}
					ProgDialog = null;
				}
			}
		});
	}
	/**
	 * Returns "" when the key is missing, the value is empty, or it reads as the literal "null".
	 * For example, {"company":null} gives "" and not "null".
	 */
	static String fixJSONval(JSONObject json, String val)
	{
		try{
			String ret = json.getString(val);
			if(null!=ret && ret.length()>0 && !"null".equals(ret))
			{
				return ret;
			}
		}catch(Exception ex){}
		return "";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_add_edit);
		final Button cancel=(Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v.getWindowToken()); 
				finish();
			}
		});
		final Button addedit=(Button) findViewById(R.id.addedit);
		addedit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v.getWindowToken()); 
				// dosave only starts its request thread, so the screen closes without waiting for
				// the server's answer.
				dosave();
				finish();
			}
		});
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String tmp = extras.getString("name","").trim();
			int i;
			// "Smith, John" splits at the comma into LastName "Smith" and FirstName " John", which
			// is trimmed below. Company is built before trimming, as " John Smith".
			if(tmp.contains(",")) {
				i = tmp.indexOf(',');
				LastName = tmp.substring(0, i);
				FirstName = tmp.substring(i+1);
				Company = FirstName+" "+LastName;
			} else {
				Company = tmp;
				// Without a comma, the first space splits the name: "Mary Ann Lee" gives FirstName
				// "Mary" and LastName "Ann Lee", while Company keeps the whole string.
				i = tmp.indexOf(' ');
				if(-1!=i){
					FirstName = tmp.substring(0, i);
					LastName = tmp.substring(i+1);
				} else {
					FirstName=tmp;
					LastName="";
				}
			}
			FirstName=FirstName.trim();
			LastName=LastName.trim();
			// DNIS is the key that dosave and getContact use to look up the stored account.
			DNIS = extras.getString("phone");
			ID = extras.getString("id", "");
			Business = extras.getString("ani");
			Token = extras.getString("token");
		}
		updateScreen();
		// A non-empty id means editing, so the existing contact is fetched and overwrites the
		// prefilled values.
		if(ID.length()>0){
			hideKeyboard(getWindow().getDecorView().getWindowToken());
			getContact(ID);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_act_add_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	void hideKeyboard(IBinder winToken)
	{
		try {
	      InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(winToken, 0);			
		} catch(Exception ex) {
		}
	}
	/**
	 * Collects the form into the JSON body in the service's field names, then posts it in the
	 * background.
	 */
	void dosave()
	{
		JSONObject jparams = new JSONObject();
		try{
			
			EditText e = null;
			e = (EditText) findViewById(R.id.first);
			FirstName = e.getText().toString().trim(); 
			e = (EditText) findViewById(R.id.last);
			LastName = e.getText().toString().trim(); 
				e = (EditText) findViewById(R.id.businessnum);
				Business = e.getText().toString().trim(); 
				e = (EditText) findViewById(R.id.mobilenum);
				Mobile = e.getText().toString().trim();
				e = (EditText) findViewById(R.id.homenum);
				Home = e.getText().toString().trim();
				e = (EditText) findViewById(R.id.company);
			Company = e.getText().toString().trim();
			e = (EditText) findViewById(R.id.email);
			Email = e.getText().toString().trim();
			jparams.put("firstName",FirstName);
			jparams.put("mobilePhone",Mobile);
			jparams.put("businessPhone",Business);
			jparams.put("homePhone",Home);
			jparams.put("lastName",LastName);
			jparams.put("company",Company);
			jparams.put("emailAddress",Email);
			e = (EditText) findViewById(R.id.title);
			jparams.put("jobTitle",(e.getText().toString().trim()));
			// The address fields are nested under businessAddress, not placed at the top level.
			JSONObject jaddr = new JSONObject();
			e = (EditText) findViewById(R.id.city);
			jaddr.put("city",(e.getText().toString().trim()));	
			e = (EditText) findViewById(R.id.zip);
			jaddr.put("postalCode",(e.getText().toString().trim()));	
			e = (EditText) findViewById(R.id.add1);
			jaddr.put("line1",(e.getText().toString().trim()));	
			e = (EditText) findViewById(R.id.add2);
			jaddr.put("line2",(e.getText().toString().trim()));	
			e = (EditText) findViewById(R.id.state);
			jaddr.put("state",(e.getText().toString().trim()));	
			jparams.put("businessAddress",jaddr);	
		} catch(Exception ex) {
			Log.trace(TAG, ex);
		}
		// ok, do we have an account?
		try{
			final AccountEntry ae = FileVMStore.getaccount(DNIS,"",false);
			// if a record for that user doesn't exit, complain
			if (ae == null)
			{
				// With no stored account for DNIS, nothing is sent; the failure is only logged.
				Log.e(TAG, "Account error");
			}
			else 
			{
				Log.e(TAG, jparams.toString());
				// The JSON body is URL-encoded as UTF-8 so it fits in the form parameter string.
				final String p="&output_format=JSON&op=CREATE_CONTACT&body="+URLEncoder.encode(jparams.toString(),"UTF-8");
				Thread t = new Thread(new Runnable() {
					public void run()
					{
						String url = "contacts-api.example/ESPpreAlpha/api/ACT/"+"actcontacts.phtml";
						ActComm.actPostRequest(DNIS, ae.password, url, p,Token);
					}
				});		
				t.start();
			}
		}catch(Exception ex){
			Log.trace(TAG, ex);
		}
	}
	void getContact(final String i)
	{
		if(checknet()){
			progdialog("Getting contact info...");
		Thread t = new Thread(new Runnable() {
		public void run()
		{
			Looper.prepare();
			try{
				final AccountEntry ae = FileVMStore.getaccount(DNIS,"",false);

				String p="&op=GET_CONTACT_BY_ID&id="+URLEncoder.encode(i, "UTF-8");
				Log.d(TAG,p);
				String url = "contacts-api.example/ESPpreAlpha/api/ACT/"+"actcontacts.phtml";
				// The lookup authenticates with the account number rather than DNIS, and sends no
				// access token.
				String response = ActComm.actPostRequest(ae.accountnumber, ae.password, url, p,null);
				Log.d(TAG,response);
				// ActComm returns "" on failure, so an empty response leaves every field as it
				// was.
				if(response.length()>0) {  
					JSONObject ro = new JSONObject(response);
					Log.i(TAG, ro.getString("httpStatus"));
					// httpBody arrives as a JSON string and is parsed a second time to reach the
					// contact fields.
					JSONObject jval = new JSONObject(ro.getString("httpBody")); 
					FirstName = fixJSONval(jval,"firstName"); 
					LastName = fixJSONval(jval,"lastName"); 
					Title = fixJSONval(jval,"jobTitle"); 
					Business = fixJSONval(jval,"businessPhone"); 
					Mobile = fixJSONval(jval,"mobilePhone"); 
					Home = fixJSONval(jval,"homePhone"); 
					Email = fixJSONval(jval,"emailAddress"); 
					Company = fixJSONval(jval,"company"); 
					City = fixJSONval(jval,"city"); 
					State = fixJSONval(jval,"state"); 
					Address1 = fixJSONval(jval,"address1"); 
					Address2 = fixJSONval(jval,"address2"); 
					Zip = fixJSONval(jval,"zip"); 
					// The fields were set on this worker thread; updateScreen copies them into the
					// views on the UI thread.
					updateScreen();
				}
			}catch(Exception ex){
				Log.trace(TAG, ex);
			}
			// Runs after both success and a caught exception, so the progress dialog always
			// closes.
			progdismiss();
		}});
		t.start();
	}
	}
	/**
	 * Writes every string field into its matching view, including ones dosave reads directly from
	 * the views.
	 */
	void updateScreen()
	{
		runOnUiThread(new Runnable() {public void run() {
			TextView e = null;
			e = (TextView) findViewById(R.id.first);
			e.setText(FirstName);
			e = (TextView) findViewById(R.id.last);
			e.setText(LastName);
				e = (TextView) findViewById(R.id.businessnum);
			e.setText(Business);
				e = (TextView) findViewById(R.id.mobilenum);
			e.setText(Mobile);
				e = (TextView) findViewById(R.id.homenum);
			e.setText(Home);
					e = (TextView) findViewById(R.id.company);
			e.setText(Company);
			e = (TextView) findViewById(R.id.email);
			e.setText(Email);
			e = (TextView) findViewById(R.id.title);
			e.setText(Title);
			e = (TextView) findViewById(R.id.city);
			e.setText(City);
			e = (TextView) findViewById(R.id.zip);
			e.setText(Zip);
			e = (TextView) findViewById(R.id.add1);
			e.setText(Address1);
			e = (TextView) findViewById(R.id.add2);
			e.setText(Address2);
			e = (TextView) findViewById(R.id.state);
			e.setText(State);
		}});
	}
}

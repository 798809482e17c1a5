/*
 * Shows a pick list of recent phone numbers, built from the newest inbox SMS of each conversation
 * and from the call log, and returns the chosen numbers, names and contact ids to the caller in a
 * result Intent. onCreate wires the buttons and adapter, then updateInfo starts a worker thread
 * running getlog. getlog fills the loading list, which threaddetails also appends to, and hands it
 * to the UI thread, where it becomes entries and is copied into the adapter. A progress dialog
 * covers the load and is dismissed when it ends or on pause. The multisel flag switches taps
 * between returning one row at once and toggling checkboxes until Done is pressed.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;

import java.util.AbstractList;
import java.util.ArrayList;

public final class CallLogActivity extends ListActivity
{

/**
 * The list on screen; after a load it is the worker's list, while the adapter keeps its own list
 * holding the same LogEntry objects in the same order, so positions match between the two.
 */
ArrayList<LogEntry> entries;
EntryAdapter v_adapter;
ContactGenie ContactList;
/**
 * When true, taps toggle a row's checkbox and Done returns every checked row; when false, a tap
 * returns that row straight away.
 */
boolean multisel;
/**
 * Set from the "name" extra; when true, each returned number in "val" is followed by its display
 * name.
 */
boolean name;

private void help()
{
  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  alertDialogBuilder.setMessage(R.string.calllog_help)
		  .setIcon(R.drawable.ic_help)
		  .setTitle(R.string.fvmp)
      		  .setPositiveButton(R.string.ok, null)
  		  .show();
}
@Override
protected void onDestroy()
{
  super.onDestroy();
  // Pairs with the ContactGenie made in onCreate, so its observer does not outlive the activity.
  ContactList.releaseObserver();
}
@Override public boolean onCreateOptionsMenu(Menu menu)
{ MenuItem menuitem;
  super.onCreateOptionsMenu(menu);
  // Item id 0 is the only menu item and is the one onOptionsItemSelected maps to help().
  menuitem= menu.add(0,0,0,R.string.help);
  menuitem.setIcon(getResources().getDrawable(R.drawable.ic_help));
  return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item)
{boolean retval;
  retval = false;
  switch (item.getItemId())
  {
    case 0:
      help();
      retval = true;
      break;
  }
  return retval;
}

LayoutInflater vi;
@Override public void onCreate(Bundle savedInstanceState)
{boolean singleSelMode;
	super.onCreate(savedInstanceState);
  vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  setContentView(R.layout.calllogmain);
  singleSelMode=false;
  ContactList = new ContactGenie(getContentResolver(),false);

  Bundle e = getIntent().getExtras();
  if(e!=null)
  { 
    // A caller asking for single selection gets the multi-select button disabled below, so
    // multisel stays false.
    singleSelMode=e.getBoolean("single");
    name=e.getBoolean("name");
  }
	Button b = (Button) findViewById(R.id.done);
	b.setOnClickListener(new View.OnClickListener()
	{ 	public void onClick(View v)
		{ 
			// With -1 in single mode no row is read, so the result carries empty strings and
			// noring 0; in multi mode the checked rows are returned.
			returnSelected(-1);
		}
	});
	Button c = (Button) findViewById(R.id.multisel);
	c.setOnClickListener(new View.OnClickListener()
	{ 	public void onClick(View v)
		{ 
                  multisel= !multisel;
                  // Redraw so getView shows or hides the checkboxes for the new mode.
                  v_adapter.notifyDataSetChanged();
		}
	});
  if (singleSelMode)c.setEnabled(false);

  entries = new ArrayList<LogEntry>();
  v_adapter = new EntryAdapter(this,R.layout.calllogrow1,entries);
  setListAdapter(v_adapter);
  ListView list = getListView();
  list.setOnItemLongClickListener(
    new ListView.OnItemLongClickListener()
    {public boolean onItemLongClick(AdapterView<?> av, View v, int i, long l)
     {
       if (multisel)
       {LogEntry le;
         // Toggles the same object in both lists, keeping the adapter list and entries in step.
         le = v_adapter.items.get(i);
         le.checked= !le.checked;
         v_adapter.items.set(i, le);
         entries.set(i, le);
         v_adapter.notifyDataSetChanged();
       }else
         returnSelected(i);
       return true;
     }});
  updateInfo();
}
@Override public void onPause()
{
  super.onPause();
  // The dialog may already be gone or detached, so any failure on dismiss is ignored.
  if (ProgDialog != null)try
  {
    ProgDialog.dismiss();
  }catch(Exception e){}
}

void returnSelected(int id)
{String v, cnam, names, ids;
  v= ""; cnam=""; names=""; ids="";
  long noring=0;
  if (!multisel)
  { if (-1 != id)
    { LogEntry r;
      r = entries.get(id);
      // An empty source means cnam holds the bare number, since no name was found for it, so the
      // number is taken from cnam and the returned name stays empty.
      if (r.source!=null && r.source.length()!=0){ v=r.source; cnam=r.cnam;}else{v=r.cnam; }
      noring=r.tovm;
      if (name)v=v+","+cnam.replace(",", " ");
      ids=String.valueOf(r.contactid);
      names=cnam.replace(",", " ");
    }
  }else
  { for (LogEntry r : entries)
    { if (r.checked)
    {
      // Example: rows {source "5551234567", cnam "Bob", id 12} and {source "", cnam "5559876543",
      // id 0} checked give val "5551234567,5559876543," and ids "12,0,", both trimmed below; names
      // keeps its trailing comma.
      if (r.source!=null && r.source.length()!=0){ v+=r.source+",";}else{v+=r.cnam+","; }

      if (name)v+=r.cnam.replace(",", " ")+",";
      ids+=String.valueOf(r.contactid)+",";
      names+=r.cnam.replace(",", " ")+",";
    }
    }
  }

  // The trim runs only in multi mode, when val ends with a comma, which needs at least one checked
  // entry.
  if (multisel && v!=null && v.length()>0)
  {if (',' == v.charAt(v.length()-1))
   {
     // ids ends with a comma whenever v does, because both get one per checked row.
     v=v.substring(0, v.length()-1);
     ids=ids.substring(0, ids.length()-1);
   }
	}

	Intent myIntent = new Intent();
	myIntent.putExtra("val", v);
	// In multi mode cnam is never set, so "nam" is always empty there.
	myIntent.putExtra("nam", cnam);

	myIntent.putExtra("names", names);
	myIntent.putExtra("ids", ids);
	myIntent.putExtra("noring", noring);
	// When hosted inside a parent activity, the result is set on the parent so the parent's caller
	// receives it.
	if (getParent()==null)
	  setResult(RESULT_OK,myIntent);
	else
	  getParent().setResult(RESULT_OK,myIntent);
  finish();

}

private void updateInfo()
{ Thread viewentries;
  if (entries != null)
  {
    // Before any load, entries and the adapter share one list, so both clears empty the same list.
    entries.clear();
    v_adapter.clear();
    v_adapter.notifyDataSetChanged();
  }
  // Runs with the list just cleared, so the empty-list text shows until the load ends.
  updateLogActivity();
  viewentries = new Thread(null, new Runnable() { public void run()
  {
  // Gives the worker thread a Looper before loading.
  Looper.prepare();
  getlog();
  }
  }, "GetEntB");
  viewentries.start();
  ProgDialog = ProgressDialog.show(this, getString(R.string.pleasewait),   
  getString(R.string.retrievedata), true);

}

private class EntryAdapter extends ArrayAdapter<LogEntry>
{
private View v;
public final AbstractList<LogEntry> items;
@Override public boolean areAllItemsEnabled()
{
  return false;
}

@Override public boolean isEnabled(int position)
{
  // Separator header rows are disabled, so a tap on them does not reach onListItemClick.
  return (!entries.get(position).seperator);
}

public EntryAdapter(Context context, int textViewResourceId,
		AbstractList<LogEntry> litems)
{
	super(context, textViewResourceId, litems);
  this.items = litems;
}
@Override public View getView(int position, View convertView, ViewGroup parent)
{
  // A fresh row is inflated for every position; convertView is not reused.
  v = vi.inflate(R.layout.calllogrow1, null);
  LogEntry o = items.get(position);
  if (o == null){
    return (v);
  }
  CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox1);
  // The position stored in the tag is how checkboxclick finds which entry to update.
  cb.setTag(Integer.valueOf(position));
  cb.setOnCheckedChangeListener(checkboxclick);
  if (!multisel || o.seperator)cb.setVisibility(View.GONE);
  else cb.setVisibility(View.VISIBLE);
  TextView ct = (TextView) v.findViewById(R.id.cnamtext);
  TextView tt = (TextView) v.findViewById(R.id.timetext);
  TextView nt = (TextView) v.findViewById(R.id.numbertext);
  if (ct != null )
  { if (0L==o.tovm)
    { ct.setText(o.cnam);
      if (0L!=o.contactid)
        ct.setTextColor(0xff339900);
    }else
    { ct.setTextColor(0xffe05050);
      ct.setText(o.cnam+" (Ignore Call)");
    }
  }  
  if (nt != null){nt.setText(o.source);}

  if (tt != null){tt.setText(o.dts);}
  if (o.seperator)
  { 
    v.setBackgroundColor(0xff707070);
    nt.setVisibility(View.GONE);
  }
  cb = (CheckBox) v.findViewById(R.id.checkBox1);
  // The listener is already attached, so this may call checkboxclick, which writes back the same
  // value.
  cb.setChecked(o.checked);

	return v;
}
}

final CompoundButton.OnCheckedChangeListener checkboxclick=new CompoundButton.OnCheckedChangeListener()
{
  public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
  { int id;
    LogEntry le;
    id = ((Integer)buttonView.getTag()).intValue();
    le = v_adapter.items.get(id);
    le.checked = isChecked;
    v_adapter.items.set(id,le);
    entries.set(id,le);
  }
};

ProgressDialog ProgDialog;
ArrayList<LogEntry> loading;

void getlog()
{ 
  // The worker builds into its own list, also kept in loading so threaddetails can add to it and
  // check it for duplicates.
  final ArrayList<LogEntry> entries = loading = new ArrayList<LogEntry>();
  try
  {
  // just get all the threads with max date, this gets the last message/Call
    String strUriInbox = "content://sms/conversations/";
    Uri uriSmsConversations;
    Cursor cConversation;
    uriSmsConversations = Uri.parse(strUriInbox);
    String strOrder = "date";
    cConversation = getContentResolver().query(uriSmsConversations,new String[]{"thread_id"}, null, null, strOrder);
    if (cConversation != null) 
    { Log.d("cLOG", "SMS get conv " + cConversation.getCount());
      // An "SMS" header row is added only when there is at least one conversation.
      if (cConversation.getCount() > 0)
      {LogEntry o1;
	      o1 = new LogEntry();
	      o1.seperator = true;
	      o1.checked = false;
	      o1.source = "";
	      o1.cnam = "SMS";
	      entries.add(o1);
      }
      while (cConversation.moveToNext())
      {
        try
        { long tid;
          int ndx = cConversation.getColumnIndex("thread_id");
          tid = cConversation.getLong(ndx);
          // Adds at most one row per thread: the sender of its newest inbox message, unless
          // already listed.
          threaddetails(tid);
        }catch (Exception e)
        { Log.trace("cLOG", e);
        }
      }
      cConversation.close();
    }
  }catch (Exception e)
  { Log.trace("cLOG", e);
  }
try
{
	String[] columns={"_id","name","number","date"};// Which columns to return
	Cursor c = getContentResolver().query( Uri.parse("content://call_log/calls"), columns, null, null, "_ID DESC");// ORder in Recrnt 1st
	if(c !=null)
	{
	  int colname = c.getColumnIndex("name");
	  int colnumb = c.getColumnIndex("number");
	  int coldate = c.getColumnIndex("date");
	  // A "Calls" header is needed only if rows are already present; with nothing above, the call
	  // rows start the list directly.
	  if (c.getCount() > 0 && !entries.isEmpty())
	  { LogEntry o1;
	    o1 = new LogEntry();
            o1.seperator = true;
	    o1.source = "";
	    o1.checked = false;
	    o1.cnam = "Calls";
	    entries.add(o1);
	  }
	  while ( c.moveToNext() )
	  { LogEntry o;
	    String cname, number, cleannum;
	    long dialed;
	    boolean exist;
	    cname = c.getString(colname);
	    number = c.getString(colnumb);
	    dialed = c.getLong(coldate);//Dialed Time
	    if (cname == null && number == null)continue;
	    if (number == null)continue;
	    number = number.trim();
	    // Numbers shorter than 7 characters or starting with '-' are dropped.
	    if ( 7 > number.length()) continue;
	    if ('-' == number.charAt(0))continue;
	    if ('+' == number.charAt(0))number = number.substring(1);
	    // Strips a leading '+' and then a leading '1': "+15551234567" becomes "5551234567".
	    if ('1' == number.charAt(0))number = number.substring(1);
	    exist = false;
	    for (LogEntry o1 : entries)
	    { 
	      // cnam is compared too, because rows with no name keep their number in cnam with an
	      // empty source.
	      if (number.equals(o1.source))
	      { exist = true;
		break;
	      }
	      if (number.equals(o1.cnam))
	      { exist = true;
		break;
	      }
	    }
	    if (exist)continue;
	    cleannum = UtilGenie.rawPhone(number);
	    String cnam;
	    cnam = ContactList.contactName(cleannum);
	    o = new LogEntry();
	    if (cnam != null && cnam.length() > 0) {
		    o.cnam = cnam;
		    // LastVM and LastID are read right after contactName, so they belong to this lookup.
		    o.tovm = ContactList.LastVM;
		    o.source = number;
		    o.contactid=ContactList.LastID;
	    }else
	    {
		    if (cname != null)cname = cname.trim();
		    if (MessageService.WidgetVMListvmlist != null)
		    {
			    int count = MessageService.WidgetVMListvmlist.size();
			    for(int i=0;i<count;i++){
				    // Entries with MsgType 4 are skipped; the first other entry whose ANI matches
				    // replaces the call log's own name.
				    if (4==MessageService.WidgetVMListvmlist.elementAt(i).MsgType)continue;
				    if (cleannum.equals(MessageService.WidgetVMListvmlist.elementAt(i).ANI)){
					    cname = MessageService.WidgetVMListvmlist.elementAt(i).CNAM;
					    break;
				    }
			    }
		    }
		    if (cname==null ||cname.length()<=0){
			    // No name found, so the number is shown as the name and source is left empty,
			    // which returnSelected relies on.
			    o.cnam = number;
			    o.source = "";
		    } else {
			    o.cnam = cname;
			    o.source = number;
		    }
	    }
	    o.seperator = false;
	    // java.sql.Date prints only the day, as yyyy-mm-dd.
	    o.dts = new java.sql.Date(dialed).toString();
	    o.checked = false;
	    entries.add(o);
	  }
	  c.close();
	}
}catch (Exception e)
{ Log.trace("cLOG", e);
}
  runOnUiThread(new Runnable()
  {
    public void run()
    {
      // From here entries is the worker's list; the adapter still holds its own list, filled by
      // add below.
      CallLogActivity.this.entries = entries;
      updateLogActivity();
      if ((entries != null) && (!entries.isEmpty()))
      {
        v_adapter.notifyDataSetChanged();
        for (LogEntry o : entries)
        {
          v_adapter.add(o);
        }
      }
      v_adapter.notifyDataSetChanged();
      if (ProgDialog != null)try
      {
        ProgDialog.dismiss();
      }catch(Exception e){}
    }
  });
}

static final class LogEntry
{ public boolean checked;
  public long tovm;
  public long contactid;
  public String source;
  public String cnam;
  public String dts;
  public boolean seperator;
}

private void threaddetails(long ignoreThreadId)
{
  Uri inbox = Uri.parse("content://sms/inbox");
  String WHERE_CONDITION = null;
  // A thread id of 0 or less leaves no filter, so the newest message of the whole inbox is used.
  if (0L<ignoreThreadId)WHERE_CONDITION = "thread_id = " + ignoreThreadId;
  String SORT_ORDER = "date" + " DESC";
  try
  {Cursor cursor = getContentResolver().query(inbox,
                new String[] { "address", "person",
                                "date"},
                WHERE_CONDITION, null, SORT_ORDER);
    if (cursor == null)
    { return;
    }
    try
    {
    if (cursor.getCount() > 0)
    { boolean exist;
      String number, cname, cnam, cleannum;
      cursor.moveToFirst();
      number = cursor.getString(0);
      long dialed = cursor.getLong(2);//Dialed Time
      if (number != null)
      {
        // Unlike the call log path, numbers of 7 characters or fewer are kept, only without prefix
        // stripping.
        if ( 7 < number.length())
        {if ('+'==number.charAt(0))number=number.substring(1);
          if ('1' == number.charAt(0))number = number.substring(1);
        }
      }
      // This lookup on the unstripped number is the fallback name when the lookup on the cleaned
      // number finds nothing and no voicemail entry matches.
      cname = ContactList.contactName(number);
      exist = false;
      for (LogEntry o : loading)
      { 
        if (number.equals(o.source))
        { exist = true;
          break;
        }
        if (number.equals(o.cnam))
        { exist = true;
          break;
        }
      }
      // A sender already listed is skipped.
      if (exist)return;
      LogEntry o;
      cleannum = UtilGenie.rawPhone(number);
      cnam = ContactList.contactName(cleannum);
      o = new LogEntry();
      if (cnam != null && cnam.length() > 0) {
        o.cnam = cnam;
        o.tovm = ContactList.LastVM;
        o.source = number;
        o.contactid=ContactList.LastID;
      }else
      {if (MessageService.WidgetVMListvmlist != null)
        {
          int count = MessageService.WidgetVMListvmlist.size();
          for(int i=0;i<count;i++){
            if (4==MessageService.WidgetVMListvmlist.elementAt(i).MsgType)continue;
            if (cleannum.equals(MessageService.WidgetVMListvmlist.elementAt(i).ANI)){
              cname = MessageService.WidgetVMListvmlist.elementAt(i).CNAM;
              break;
            }
          }
        }
        if (cname==null ||cname.length()<=0){
          o.cnam = number;
          o.source = "";
        } else {
          o.cnam = cname;
          o.source = number;
        }
      }
      o.seperator = false;
      o.dts = new java.sql.Date(dialed).toString();
      o.checked = false;
      loading.add(o);
    }
    }catch(Exception e)
    { Log.trace("cLOG", e);
    }finally
    {cursor.close();}
  }catch(Exception e){ Log.trace("cLOG", e);}
  
}

void updateLogActivity()
{
	TextView ni = (TextView) findViewById(R.id.empty);
	// Shows the empty-list text whenever entries is null or empty, hiding it otherwise.
	if ((entries != null) && (!entries.isEmpty()))
	{
		ni.setVisibility(View.GONE);
	} else
	{
		ni.setVisibility(View.VISIBLE);
	}
}
@Override protected void onListItemClick (ListView l, View v, int position, long id)
{
  super.onListItemClick (l, v, position, id);
  // Same toggle-or-return rule as the long-click listener set in onCreate.
  if (multisel)
  {LogEntry le;
    le = v_adapter.items.get(position);
    le.checked= !le.checked;
    v_adapter.items.set(position, le);
    entries.set(position, le);
    v_adapter.notifyDataSetChanged();
  }else
    returnSelected(position);
}
@Override public boolean onKeyDown(int keyCode, KeyEvent event)
{boolean retval=false;
  switch (keyCode)
  { 
    case KeyEvent.KEYCODE_BACK:
      // Back finishes without setting a result, so the caller gets RESULT_CANCELED.
      finish();
      retval=true;
      break;
  }   
  return retval;
} 
}

/*
 * Lets the user pick several destinations as tokens and forwards one voicemail message to them
 * through the server. The message is identified by the "domainid", "DNIS" and "info" intent
 * extras. Contacts load on a background thread into a filtered adapter, and recent callers can be
 * added from CallLogActivity. On send, tokens are split into e-mail addresses and cleaned numbers
 * and handed to a worker thread, and the screen closes at once. The worker posts a FORWARD request
 * with up to three tries and reports success, a server message or rejected destinations as toasts
 * through localtoast.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.multicontact.ContactsCompletionView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.prisaza.multicontact.MultiContact;
import com.tokenautocomplete.TokenCompleteTextView;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MiddleComm;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ForwardActivity extends SherlockActivity {
    /**
     * Token input that holds the chosen MultiContact.Person entries. Its dropdown is fed by
     * adapter.
     */
    ContactsCompletionView completionView;
    ArrayAdapter<MultiContact.Person> adapter;
    /**
     * Default to empty strings, but Bundle.getString returns null for a missing key, so they can
     * become null after onCreate.
     */
    String Domainid = "";
    String Dnis = "";
    /**
     * Descriptive text for the message, shown in the info view when present.
     */
    String MsgInfo;

    /**
     * Request code for the CallLogActivity picker, matched again in onActivityResult.
     */
    private static final int RECCONT = 2;

    /**
     * Item ids 0, 1 and 2 are the values switched on in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.calllog)
            .setIcon(R.drawable.log)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 1, R.string.help)
            .setIcon(R.drawable.ic_help)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 2, R.string.forward)
            .setIcon(R.drawable.ic_send)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;
        switch (item.getItemId()) {
            case 0:
                startActivityForResult(new Intent(getApplicationContext(), CallLogActivity.class), RECCONT);
                eventConsumed = true;
                break;
            case 1:
                ForwardHelpDialog();
                eventConsumed = true;
                break;
            case 2:
                // Asks the view to complete any pending typed text before the tokens are read, so
                // that text can count as a destination.
                completionView.performCompletion();
                List<MultiContact.Person> a = (List<MultiContact.Person>) completionView.getObjects();
                // Joins each token's getval with a trailing comma; for example, values "A" and "B"
                // give "A,B,". The string is empty only when there are no tokens. String.split
                // later drops the trailing empty piece.
                String savedlist = "";
                for (int i = 0; i < a.size(); i++) {
                    MultiContact.Person t = (MultiContact.Person) a.get(i);
                    savedlist += t.getval() + ",";
                }
                if (savedlist.length() == 0) {
                    localtoast(getString(R.string.forward_no_dest), Toast.LENGTH_LONG);
                } else {
                    DoForwardItem(savedlist, Domainid, Dnis);
                }
                eventConsumed = true;
                break;
        }
        return eventConsumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. It enables the title-bar spinner that setupadaper shows
        // while contacts load.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.forwardactivity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle e = getIntent().getExtras();
        if (e != null) {
            Domainid = e.getString("domainid");
            Dnis = e.getString("DNIS");
            MsgInfo = e.getString("info");
        }
        if (MsgInfo != null) {
            TextView ed = (TextView) findViewById(R.id.info);
            ed.setText(MsgInfo);
        }
        completionView = (ContactsCompletionView) findViewById(R.id.forwardloc);
        // Contacts load off the UI thread. Looper.prepare gives this thread a Looper so that code
        // run in setupadaper can create a Handler here.
        new Thread(null, new Runnable() {
            public void run() {
                Looper.prepare();
                setupadaper();
            }
        }, "adapter").start();

        completionView.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        // Duplicate tokens are not allowed in the view.
        completionView.allowDuplicates(false);
        if (savedInstanceState == null) {
            completionView.setPrefix("To: ");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the soft keyboard from popping up when the screen returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Closes the picker if it is still open before its result is used.
        finishActivity(requestCode);
        Log.w("FWD", "Activity res " + resultCode);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case RECCONT:
                    Bundle e = data.getExtras();
                    if (e != null) {
                        String val = e.getString("val");
                        String ids = e.getString("ids");
                        String names = e.getString("names");
                        Log.d("FWD", "recent: " + val + "/" + ids + "/" + names);

                        // "val", "names" and "ids" are parallel comma lists, and index x of each
                        // describes one person, so all three must have the same number of entries.
                        // For example, val "5551,5552", names "Ann,Bob" and ids "7,9" add tokens
                        // Ann (id 7) and Bob (id 9).
                        if (val.length() > 0) {
                            String[] v = val.split(",");
                            String[] n = names.split(",", -1);
                            String[] i = ids.split(",", -1);

                            for (int x = 0; x < v.length; x++) {
                                MultiContact.Person p = new MultiContact.Person();
                                p.id = i[x];
                                p.phone = v[x];
                                // A caller without a name is shown by its number instead.
                                if (n[x].length() > 0) {
                                    p.name = n[x];
                                } else {
                                    p.name = v[x];
                                }
                                p.cmask = p.name;
                                completionView.addObject(p);
                            }
                        }
                    }
                    break;
            }
        } else {
            Log.w("FWD", "act res not ok");
        }
    }

    /**
     * Static help notice. Its OK button only closes it.
     */
    private void ForwardHelpDialog() {
        new AlertDialog.Builder(this)
                         .setMessage(R.string.forward_help_msg)
                         .setTitle(R.string.forward_help)
                         .setPositiveButton(R.string.ok, null)
                         .show();
    }

    private void DoForwardItem(String dest, final String domainid, final String dnis) {
        String[] flist = dest.split(",");
        if (flist.length != 0) {
            String lemails;
            String lnumbers;
            String emails = "";
            String numbers = "";
            for (String aFlist : flist) {
                if (aFlist.indexOf('@') > 0) {
                    if (emails.length() > 0) {
                        emails += ",";
                    }
                    emails += aFlist.trim();
                } else {
                    String cleannumber = UtilGenie.rawPhone(aFlist);
                    if (cleannumber.length() > 0) {
                        if (numbers.length() > 0) {
                            numbers += ",";
                        }
                        numbers += cleannumber;
                    }
                }
            }
            Log.e("FWD", dest + "/" + numbers + "/" + emails);
            if (numbers.length() == 0 && emails.length() == 0) {
                localtoast(getString(R.string.forward_no_dest), Toast.LENGTH_LONG);
            } else {
                // Assigned exactly once so the Runnable below can capture them.
                lnumbers = numbers;
                lemails = emails;
                Thread FwdThd = new Thread(new Runnable() {
                    public void run() {
                        forwardItem(domainid, lnumbers, lemails, dnis);
                    }
                });
                // The worker keeps running after finish closes the screen and reports only through
                // localtoast.
                FwdThd.start();
                finish();
            }
        }
    }


    /**
     * Runs on the worker thread. It sends the FORWARD request, naming the message's DNIS as mdnis
     * and passing the number list, e-mail list and domainid as name/value pairs, then turns the
     * reply into toasts.
     */
    void forwardItem(final String domainid, final String numbers, final String emails, final String dnis) {
        localtoast(getString(R.string.forwarding), Toast.LENGTH_SHORT);

        MiddleComm mc = new MiddleComm();
        mc.NOSESSION = true;
        String[] dests = {"dnis_list", numbers, "email_list", emails, "domainid", domainid};
        String u = "action,FORWARD,mdnis," + dnis;
        int tries = 0;
        Document doc = null;
        // Each null reply uses up one try, with a 2-second pause only when another try remains; a
        // reply sets tries to 5 to leave the loop. For example, three null replies go 0 to 1
        // (pause), 1 to 2 (pause), 2 to 3 (no pause), and the loop ends with doc null.
        while (3 > tries) {
            Log.i("FWD", "Forward Try: " + tries);
            try {
                doc = mc.get(null, null, AppConfig.MFE, u, dests);
                if (doc != null) {
                    tries = 5;
                } else {
                    tries++;
                    if (3 > tries) {
                        try {
                            Thread.sleep(2000);
                        }
                        catch (Exception ex) {}
                    }
                    Log.i("FWD", "tomany tries");
                }
            }
            catch (Exception x) {
                // retry
                tries++;
            }
        }
        if (doc == null) {
            localtoast(getString(R.string.forward_error), Toast.LENGTH_LONG);
            return;
        }

        // Only the first result element is read. Its msg attribute equal to "OK" means the forward
        // succeeded.
        NodeList r = doc.getElementsByTagName("result");
        if (r.getLength() == 0) {
            localtoast(getString(R.string.forward_error), Toast.LENGTH_LONG);
            return;
        }
        NamedNodeMap n = r.item(0).getAttributes();
        if ("OK".equals(n.getNamedItem("msg").getNodeValue())) {
            // ok
            localtoast(getString(R.string.forward_ok), Toast.LENGTH_SHORT);
            return;
        }
        // bad results...
        Node ninfo = n.getNamedItem("info");
        if (ninfo != null) {
            String info = ninfo.getNodeValue();
            if (info.startsWith("Message")) {
                localtoast(getString(R.string.msg_not_found), Toast.LENGTH_LONG);
            } else {
                localtoast(info, Toast.LENGTH_LONG);
            }
        } else {
            // Without info, the rejected destinations come from bad_email_list and bad_dnis_list.
            // Each child's text is URL-decoded as UTF-8, and children with no text node or
            // undecodable text are skipped by the catch.
            String emailList = "";
            NodeList email = doc.getElementsByTagName("bad_email_list");
            if (email != null) {
                String[] list = new String[email.getLength()];
                for (int i = 0; i < email.getLength(); i++) {
                    Node nodeItem = email.item(i);
                    if (nodeItem.hasChildNodes()) {
                        NodeList nl = nodeItem.getChildNodes();
                        for (int c = 0; c < nl.getLength(); c++) {
                            String value;
                            try {
                                value = URLDecoder.decode(nl.item(c).getFirstChild().getNodeValue(), "UTF-8");
                            }
                            catch (Exception ex) {
                                continue;
                            }
                            if (value.length() > 0) {
                                for (int x = 0; x < i; x++) {
                                    if (value.equals(list[x])) {
                                    }
                                }
                                list[i] = (list[i] == null) ? value : list[i] + "," + value;
                            }
                        }
                        emailList = combine(list);
                    }
                }
            }
            NodeList numb = doc.getElementsByTagName("bad_dnis_list");
            String numbList = "";
            if (numb != null) {
                String[] list = new String[numb.getLength()];
                for (int i = 0; i < numb.getLength(); i++) {
                    Node nodeItem = numb.item(i);
                    if (nodeItem.hasChildNodes()) {
                        NodeList nl = nodeItem.getChildNodes();
                        for (int c = 0; c < nl.getLength(); c++) {
                            String value;
                            try {
                                value = URLDecoder.decode(nl.item(c).getFirstChild().getNodeValue(), "UTF-8");
                            }
                            catch (Exception ex) {
                                continue;
                            }
                            if (value.length() > 0) {
                                for (int x = 0; x < i; x++) {
                                    if (value.equals(list[x])) {
                                    }
                                }
                                list[i] = (list[i] == null) ? value : list[i] + "," + value;
                            }
                        }
                        numbList = combine(list);
                    }
                }
            }
            // The error toast lists the rejected numbers, then a space, then the rejected e-mails.
            // A second toast follows only when some numbers were rejected.
            localtoast(getString(R.string.forward_error_info) + numbList + " " + emailList, Toast.LENGTH_LONG);
            if (numbList.length() > 0) {
                localtoast(getString(R.string.fwdnumberror), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Joins the non-null entries with commas, for example {"a", null, "b"} gives "a,b". An array
     * of nulls or an empty array gives "".
     */
    private static String combine(String[] list) {
        String ret = "";
        for (String aList : list) {
            if (aList != null) {
                if (ret.length() > 0) {
                    ret += ("," + aList);
                } else {
                    ret = aList;
                }
            }
        }

        return ret;
    }

    /**
     * Callable from any thread, because the toast is always created on the UI thread.
     */
    private void localtoast(final CharSequence msg, final int len) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), msg, len).show();
            }
        });
    }

    /**
     * Runs on the "adapter" thread. It builds the dropdown adapter over an initially empty list
     * and attaches it on the UI thread with the spinner on. It then fills the list through
     * MultiContact.getpeople on this thread and, back on the UI thread, refreshes the adapter and
     * hides the spinner.
     */
    void setupadaper() {
        Log.e("GP", "START");
        final ArrayList<MultiContact.Person> people = new ArrayList<MultiContact.Person>();
        adapter = new FilteredArrayAdapter<MultiContact.Person>(this, R.layout.person_layout, people) {
            private final LayoutInflater l = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            private final ContentResolver cr = getContentResolver();
            private final ContactGenie cg = new ContactGenie(cr, false);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows that share a contact id with the row just above are drawn as sub-rows
                // without name or photo. This relies on a contact's entries sitting next to each
                // other; for example, if positions 3 and 4 both have id "42", row 4 uses
                // subperson_layout.
                MultiContact.Person p = getItem(position);
                String ppid = null;
                if (position != 0) {
                    ppid = getItem(position - 1).id;
                }
                View view;
                if (ppid != null && ppid.equals(getItem(position).id)) {
                    // further entry of the same contact
                    view = l.inflate(R.layout.subperson_layout, parent, false);
                } else {
                    // Cleared to mark a first row of a contact, so the photo step below runs only
                    // for such rows.
                    ppid = null;
                    view = l.inflate(R.layout.person_layout, parent, false);
                    TextView name = (TextView) view.findViewById(R.id.name);
                    name.setText(p.name);
                }

                // The email field shows the e-mail when present and otherwise the phone number.
                if (p.email != null) {
                    TextView email = (TextView) view.findViewById(R.id.email);
                    email.setText(p.email);
                } else {
                    TextView phone = (TextView) view.findViewById(R.id.email);
                    phone.setText(p.phone);
                }

                // Photos are looked up only for first rows with an id. A non-numeric id makes
                // Long.valueOf throw, which the catch logs and the row is returned without a
                // photo.
                if (p.id == null || ppid != null) {
                    return view;
                }
                // photos
                try {
                    Bitmap my_btmp = cg.newfindContactPic(cr, Long.valueOf(p.id));
                    if (my_btmp != null) {
                        ImageView img = (ImageView) view.findViewById(R.id.imageView1);
                        img.setImageBitmap(my_btmp);
                    }
                } catch (Exception e) {
                    Log.trace("TVFAEX", e);
                }
                return view;

            }

            @Override
            protected boolean keepObject(MultiContact.Person obj, String mask) {
                // A contact stays in the filtered list when its lcname, e-mail or phone contains
                // the mask. The e-mail and phone tests are case-sensitive.
                if (obj.name != null && obj.lcname.contains(mask)) {
                    return true;
                }
                if (obj.email != null && obj.email.contains(mask)) {
                    return true;
                }
                return (obj.phone != null && obj.phone.contains(mask));
            }

        };

        // The adapter is attached on the UI thread because views can only be changed there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(true);
                completionView.setAdapter(adapter);
            }
        });
        // Loads into a separate list here; the entries are added on the UI thread to the list that
        // the adapter already wraps, so the notify below is needed for the dropdown to see them.
        final ArrayList<MultiContact.Person> loaded = new ArrayList<MultiContact.Person>();
        MultiContact.getpeople(getContentResolver(), 15, loaded);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                people.addAll(loaded);
                adapter.notifyDataSetChanged();
                setProgressBarIndeterminateVisibility(false);
            }
        });
        Log.e("GP", "END");
    }

    /**
     * Back never closes the screen by itself because super is not called. Only the Discard button
     * of this confirmation calls finish, and the other button just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                         .setTitle(R.string.dischange)
                         .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 finish();
                             }
                         })
                         .setNegativeButton(R.string.cont, null).show();
    }
}

/*
 * Shows one SMS conversation between the user's service number (Ocn, or Dnis when no ocn extra is
 * given) and a remote party (Ani) as a chat-style list. The user can reply, dictate text, call
 * back, export the thread and delete it. Conversation data arrives as XML from PFsms on worker
 * threads. getsmsthread parses it into smsrecord entries in the shared messages list and into the
 * ConvInfo summary, then posts notifyDataSetChanged to the UI thread. Sending runs doreply, then
 * sendmessage, then a delayed refetch through getthreadwrapped; local "SMSUPDATE" broadcasts,
 * received only between onResume and onPause, trigger incremental refetches.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.CallThruSetup;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.sms.PFsms;
import com.prisaza.voicemailplus.uimenus.PopItem;
import com.prisaza.voicemailplus.uimenus.PopMenu;

import java.net.URLDecoder;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conversation state lives in instance fields that the UI thread and worker threads share. Sender
 * and receiver contact lookups are cached once per activity, in SID/SPIC/Sname and RID/RPIC/Rname.
 */
public class PF1SMSActivity extends SherlockListActivity implements OnClickListener {

    /**
     * The empty defaults survive only when the intent has no extras at all; otherwise a missing
     * key makes getString return null, and the code below tests for that.
     */
    String Ani = "";
    String Dnis = "";
    String Cnam = "";
    String Ocn = "";
    /**
     * DomainID and ConvID identify the thread on the server. When DomainID is null, onCreate
     * resolves the conversation through getExistingConv instead of fetching directly.
     */
    String DomainID;
    String ConvID;
    /**
     * Set to 1 while the activity is resumed and to 0 once it pauses. It is static and public so
     * it can be read without a reference to the activity, and volatile so writes made on the UI
     * thread are visible to other threads.
     */
    static public volatile int pfsmsactive = 0;
    /**
     * Summary of the displayed thread. A full fetch always replaces it; an incremental fetch
     * replaces it only when the conversation id matches.
     */
    convrecord ConvInfo;
    EntryAdapter v_adapter;
    TextView countTextView;
    /**
     * Backing list for v_adapter. Worker threads in getsmsthread parse new rows, and the UI thread
     * adds them to it and then redraws.
     */
    ArrayList<smsrecord> messages;
    PopMenu PopupMenu;
    /**
     * SelPos and SelID record the row last tapped. itemMenu and itemSelected read the message at
     * SelPos.
     */
    int SelPos;
    long SelID;
    ProgressDialog ProgDialog;
    /**
     * Mirrors the "nosmspics" preference. When true, the adapter hides contact badges and the menu
     * offers to show pictures again.
     */
    boolean nopics;
    /**
     * Sender (own side) contact cache. SID starts at -1, meaning not looked up yet. It becomes 0
     * when no contact or picture was found; otherwise it holds the contact id whose picture is in
     * SPIC.
     */
    Bitmap SPIC;
    String Sname;
    long SID = -1;
    /**
     * Receiver contact cache, with the same -1 / 0 / id rules as SID, filled from the msg_from of
     * the first received message.
     */
    Bitmap RPIC;
    String Rname;
    long RID = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set. Requesting this one
        // lets startprogress and stopprogress toggle the title-bar spinner later.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Ani = extras.getString("ani");
            Dnis = extras.getString("DNIS");
            Cnam = extras.getString("cnam");
            Ocn = extras.getString("ocn");
            DomainID = extras.getString("domainid");
            ConvID = extras.getString("convid");
        }

        // The number replies are sent from, and the one shown in the subtitle, is the ocn extra
        // when present and Dnis otherwise.
        if (Ocn == null || Ocn.length() == 0) {
            Ocn = Dnis;
        }

        setContentView(R.layout.pfsms);

        // Keeps the soft keyboard closed on entry so the conversation list is what the user sees
        // first.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        // Lets the window show above a non-secure keyguard without the user unlocking first.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setSplitBackgroundDrawable(getApplicationContext()
                .getResources().getDrawable(R.drawable.dkgray));
        mActionBar.setSubtitle(getString(R.string.from) + " " + Ocn);
        // With a caller name the title is "Name <number>". Otherwise the bare number is shown now,
        // and updateTitle may replace it after a background contact lookup.
        String to;
        if (Cnam != null && Cnam.length() != 0)
            to = Cnam + " <" + Ani + ">";
        else {
            to = Ani;
            updateTitle();
        }
        mActionBar.setTitle(to);

        countTextView = (TextView) findViewById(R.id.count);
        EditText ed = (EditText) findViewById(R.id.textmsg);
        ed.addTextChangedListener(mTextEditorWatcher);
        // actionId 4 is EditorInfo.IME_ACTION_SEND, so the keyboard's Send key posts the typed
        // draft. Returning false leaves the editor's default handling in place.
        ed.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                Log.d("PF1SEND", "ACTION :" + actionId);
                if (4 == actionId)
                    doreply(null);
                return false;
            }
        });
        ImageButton send = (ImageButton) findViewById(R.id.send_button);
        // The send button and the keyboard action share doreply(null), which reads the draft from
        // the text box.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doreply(null);
            }
        });
        // Check to see if a recognition activity is present
        ImageButton speakButton = (ImageButton) findViewById(R.id.btn_speak);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0
        );
        // The speak button is wired only when some activity resolves ACTION_RECOGNIZE_SPEECH;
        // otherwise startActivityForResult would have nothing to start, so the button is disabled.
        if (activities.size() != 0) {
            speakButton.setOnClickListener(this);
        } else {
            speakButton.setEnabled(false);
            Log.d("PF1SEND", "no recognizer...");
        }

        // The adapter keeps this same list object, so later inserts only need
        // notifyDataSetChanged.
        messages = new ArrayList<smsrecord>();
        v_adapter = new EntryAdapter(this, R.layout.blockrow1, messages);
        setListAdapter(v_adapter);

        // Stacking from the bottom with always-scroll transcript mode keeps the last rows of the
        // list in view as messages are added.
        getListView().setStackFromBottom(true);
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // With a DomainID the thread is fetched directly, and checkExisting true makes a FAIL
        // answer fall back to getExistingConv. Without one, the conversation is resolved first.
        if (DomainID != null)
            getsmsthread(DomainID, 0, "N", ConvID, true);
        else
            getExistingConv();

        // A tap and a long press both open the same per-message menu for the chosen row.
        getListView().setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                SelPos = position;
                SelID = id;
                itemMenu();
            }
        });

        getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                SelPos = position;
                SelID = id;
                itemMenu();
                // Returning true consumes the long press, so the ordinary click is not delivered
                // as well.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag and the receiver registration are undone in onPause, so SMSUPDATE broadcasts
        // are handled only while this screen is in the foreground.
        pfsmsactive = 1;
        IntentFilter intentFilter = new IntentFilter("SMSUPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(newmsgReceiver, intentFilter);

        SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Re-read on every resume; the adapter checks nopics on each getView, so the stored value
        // governs the next redraw.
        nopics = mPrefs.getBoolean("nosmspics", false);

    }

    @Override
    protected void onPause() {
        pfsmsactive = 0;
        super.onPause();
        // Closes any call-setup dialog left open by trymenow, including after trymenow calls
        // finish. Errors from dismissing are ignored.
        if (ProgDialog != null) {
            try {
                ProgDialog.dismiss();
                ProgDialog = null;
            } catch (Exception e) {

            }
        }

        // Any exception from unregistering is swallowed so onPause always completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newmsgReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Only onTextChanged does anything. It shows the total length of the draft, not the characters
     * remaining; typing "hi" shows 2.
     */
    final private TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            countTextView.setText(String.valueOf(s.length()));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Activity-level click handler. It is attached only to the speak button, and only when a
     * recognizer exists.
     */
    public void onClick(View v) {
        if (R.id.btn_speak == v.getId())
            startVoiceRecognitionActivity();
    }

    /**
     * Asks the recognizer for up to five free-form transcriptions. The literal request code 1234
     * must equal REQUEST_CODE, or onActivityResult ignores the result.
     */
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
                .getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your message");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        startActivityForResult(intent, 1234);
    }

    /**
     * Must stay equal to the literal passed to startActivityForResult in
     * startVoiceRecognitionActivity.
     */
    private final int REQUEST_CODE = 1234;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Append the best match of the recognizer to the message text
        finishActivity(requestCode);
        // -1 is Activity.RESULT_OK. A cancelled recognizer returns a different code and leaves the
        // draft untouched.
        if (REQUEST_CODE == requestCode && -1 == resultCode) {
            AbstractList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Only the best (first) match is used. A space is added first when the draft is
            // non-empty and does not already end in one, so "see you" plus "soon" becomes "see you
            // soon".
            if (matches.size() > 0) {
                TextView textView = (TextView) findViewById(R.id.textmsg);

                CharSequence txt = textView.getText();

                if (txt != null && txt.length() > 0
                        && ' ' != txt.charAt(txt.length() - 1))
                    txt = txt + " ";

                textView.setText(txt + matches.get(0));

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null msg sends the draft from the text box, and an empty draft does nothing. A non-null
     * msg is sent as given; the item menu uses this for resend. Stored credentials for Ocn/Dnis
     * are used when present; otherwise the user is prompted for them.
     */
    void doreply(String msg) {

        String message = null;
        if (msg == null) {
            EditText ed = (EditText) findViewById(R.id.textmsg);
            message = ed.getText().toString();
            if (message.length() == 0)
                return;
        } else {
            message = msg;
        }

        // The third argument true is passed straight to FileVMStore.getaccount. A null result
        // means no stored account matched Ocn or Dnis.
        AccountEntry ae = FileVMStore.getaccount(Ocn, Dnis, true);

        if (null != ae)
            sendmessage(ae.accountnumber, ae.password, DomainID, message);
        else
            getAccountDialog(message);

    }

    /**
     * Disables Send and hides the keyboard, then posts the message on a worker thread so the
     * network call stays off the UI thread. Every outcome re-enables Send through enablesend. The
     * draft is cleared only when the server did not return an error text.
     */
    void sendmessage(final String act, final String pw, final String domainid,
                     final String message) {
        final ImageButton send = (ImageButton) findViewById(R.id.send_button);
        send.setEnabled(false);

        InputMethodManager imm = (InputMethodManager) getBaseContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(send.getWindowToken(), 0);

        localtoast(getString(R.string.sending));
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The reply is treated as &-separated fields, for example "result=OK&msg=...".
                // Each field is checked in order.
                String r = PFsms.sendsms(act, pw, Ani, Ocn, domainid, message);
                String msg = "";
                if (null != r) {
                    String res[] = r.split("&");
                    for (String re : res) {
                        // An exact "result=OK" field ends parsing at once: toast, clear the draft,
                        // and refetch after 2000 ms so the sent message appears in the list.
                        if ("result=OK".equals(re)) {
                            localtoast("SMS Sent");
                            enablesend(true);
                            getthreadwrapped(2000);
                            return;
                        }
                        // An error text field. substring(4) drops the four-character "msg="
                        // prefix; when the text contains <BR>, everything from its first '<' on is
                        // cut; the rest is URL-decoded. "msg=Bad+number<BR>x" becomes "Bad
                        // number". If decoding fails, the undecoded text is kept.
                        if (re.contains("msg=")) {
                            msg = re.substring(4);
                            if (msg.contains("<BR>"))
                                msg = msg.substring(0, msg.indexOf('<', 0));
                            try {
                                msg = URLDecoder.decode(msg, "UTF-8");
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // Failure path: no response, or an error text was found. The draft is kept for
                // another try, and enablesend(false) only re-enables the button.
                if (null == r || msg.length() > 0) {
                    if (msg.length() == 0)
                        localtoast("SMS send failed!");
                    else
                        localtoast(msg);
                    enablesend(false);
                } else {
                    // The reply had neither result=OK nor an error text. It is shown raw, the
                    // draft is cleared, and the thread is refetched.
                    Log.d("PF1SEND", "SMS RES: " + r);
                    localtoast(r);
                    enablesend(true);
                    getthreadwrapped(2000); // add current message possibly with
                    // error
                }

            }
        }).start();
    }

    /**
     * Safe to call from worker threads because the UI work is posted with runOnUiThread. cleartext
     * empties the draft before Send is re-enabled.
     */
    void enablesend(final Boolean cleartext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cleartext) {
                    EditText ed = (EditText) findViewById(R.id.textmsg);
                    ed.setText("");
                }
                final ImageButton send = (ImageButton) findViewById(R.id.send_button);
                send.setEnabled(true);
            }

        });
    }

    /**
     * Prompts for an account number and password when no stored account matches, pre-filling the
     * number with Dnis. Input is accepted only when the rawPhone form of the number has at least
     * 10 characters and the password at least 3. Otherwise the dialog reopens itself, so it
     * repeats until valid input or Cancel. Valid input is sent with an empty domain id.
     */
    void getAccountDialog(final String message) {

        LayoutInflater factory = LayoutInflater.from(this);
        final View alertDialogView = factory.inflate(R.layout.accounts, null);
        final EditText accountInput = (EditText) alertDialogView
                .findViewById(R.id.setaccount);
        final EditText passwordInput = (EditText) alertDialogView
                .findViewById(R.id.setactpassword);
        accountInput.setHint(R.string.phonenumber);
        passwordInput.setHint(R.string.password);
        accountInput.setText(Dnis);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.badactinfo)
                .setView(alertDialogView)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                // get input and set result
                                String alist = UtilGenie
                                        .rawPhone(accountInput.getText()
                                                .toString());
                                String pw = passwordInput.getText().toString();
                                // A 9-character number or a 2-character password reopens the same
                                // dialog with the message still pending; Cancel drops the message.
                                if (null == alist || 10 > alist.length()
                                        || null == pw || 3 > pw.length())
                                    getAccountDialog(message);
                                else
                                    sendmessage(alist, pw, "", message);
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        null
                ).show();
    }

    /**
     * Callable from any thread. It logs the text, then shows a long toast on the UI thread.
     */
    void localtoast(final String msg) {
        Log.e("PF1SEND", "toast:" + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On SMSUPDATE, starts an incremental fetch: it waits 2000 ms and passes single "Y", the
     * broadcast's "id" extra as the domain id, and no conversation id. getsmsthread then merges
     * the result by message id.
     */
    private BroadcastReceiver newmsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String id = bundle.getString("id");
            getsmsthread(id, 2000, "Y", null, false);
        }
    };

    /**
     * One message parsed from an sms_thread element. type 0 means sent by this side (msg_type
     * "SENT" or absent) and 1 means received. deleted is 1 only when msg_deleted is "1". utime
     * holds epoch seconds as text. cid is 0 or the cached contact id that selects SPIC or RPIC.
     * domainid holds msg_id and is the key for merging updates.
     */
    static class smsrecord {
        public String utime;
        public String text;
        public String dts;
        public long cid;
        public int type;
        public int deleted;
        public String sender;
        public String from;
        public String source;
        public String domainid;
    }

    /**
     * Thread summary read from the sms_message_threads attributes. active stays -1 when that
     * attribute is missing or unread; only 0 shows the inactive banner.
     */
    static class convrecord {
        public String id;
        public String startdts;
        public String lastdts;
        public String dnis;
        public int recv;
        public int sent;
        public int active = -1;
    }

    /**
     * Fetches a thread on a worker thread and merges it into messages. A non-zero update is a
     * delay in ms and also marks the fetch as incremental: existing rows keep their place and only
     * their deleted flag is refreshed, and a result for another conversation is dropped. update 0
     * is a full load that always replaces ConvInfo and appends every row. single is passed to the
     * server. With checkExisting, a FAIL result falls back to getExistingConv.
     */
    void getsmsthread(final String domainid, final int update,
                      final String single, final String convid,
                      final Boolean checkExisting) {
        Log.e("PF1SEND", "getthread " + domainid + "/" + update + "/"
                + convid + "/" + checkExisting);
        if (null != domainid || (null != convid)) {
            // Without stored credentials nothing is fetched and the spinner is never started.
            final AccountEntry ae = FileVMStore.getaccount(Ocn, Dnis, true);
            if (ae == null)
                Log.e("PF1SEND", "Returned null for " + Ocn + "/" + Dnis);
            else {
                startprogress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sleeps update ms before the request; an interrupt just ends the wait
                        // early.
                        if (update != 0) {
                            try {
                                Thread.sleep(update);
                            } catch (InterruptedException e) {
                            }
                        }
                        Document r = null;
                        r = PFsms.getsmsthread(ae.accountnumber, ae.password,
                                single, domainid, convid);
                        // A null document is reported as a server error, and the list is left
                        // unchanged.
                        if (r == null) {
                            localtoast(getString(R.string.servererror));
                            stopprogress();
                        } else {
                            convrecord lConvInfo = new convrecord();
                            // New rows are collected here, each in front of the earlier new
                            // ones, and appended to the list on the UI thread. With 3 rows and
                            // new rows A then B, the list becomes [.., .., .., B, A], the
                            // reverse of document order.
                            final ArrayList<smsrecord> newrows = new ArrayList<smsrecord>();
                            // Only a "result" element whose text is exactly FAIL aborts, before
                            // anything is parsed. Other or missing values fall through to parsing.
                            NodeList rslt = r.getElementsByTagName("result");
                            if (rslt.getLength() > 0) {
                                if (null != rslt.item(0).getFirstChild()) {
                                    String res = rslt.item(0).getFirstChild()
                                            .getNodeValue();
                                    if ("FAIL".equals(res)) {
                                        Log.e("PF1SEND", "Failed");
                                        stopprogress();
                                        if (checkExisting)
                                            getExistingConv();
                                        return;
                                    }
                                }
                            }
                            NodeList sms = r
                                    .getElementsByTagName("sms_message_threads");
                            // Only the first sms_message_threads element is read. A missing
                            // attribute throws inside the try, and every field after it keeps its
                            // default; with no msgs_sent, sent stays 0 and active stays -1.
                            if (null != sms && 0 < sms.getLength()) {
                                NamedNodeMap smsinfo = sms.item(0)
                                        .getAttributes();
                                try {
                                    lConvInfo.id = smsinfo.getNamedItem(
                                            "conversation_id").getNodeValue();
                                    lConvInfo.dnis = smsinfo.getNamedItem(
                                            "conversation_dnis").getNodeValue();
                                    lConvInfo.startdts = smsinfo.getNamedItem(
                                            "start_dts").getNodeValue();
                                    lConvInfo.lastdts = smsinfo.getNamedItem(
                                            "last_dts").getNodeValue();
                                    String val = smsinfo.getNamedItem(
                                            "msgs_received").getNodeValue();
                                    if (null != val && val.length() > 0)
                                        lConvInfo.recv = Integer.parseInt(val);
                                    val = smsinfo.getNamedItem("msgs_sent")
                                            .getNodeValue();
                                    if (null != val && val.length() > 0)
                                        lConvInfo.sent = Integer.parseInt(val);
                                    val = smsinfo.getNamedItem(
                                            "conversation_active").getNodeValue();
                                    if (null != val && val.length() > 0)
                                        lConvInfo.active = Integer
                                                .parseInt(val);
                                } catch (Exception e) {
                                    Log.trace("PF1SEND", e);
                                }
                                Log.e("PF1SEND",
                                        "ID: " + lConvInfo.id + "/"
                                                + lConvInfo.dnis + "/"
                                                + lConvInfo.startdts + "/"
                                                + lConvInfo.lastdts + "/"
                                                + lConvInfo.recv + "/"
                                                + lConvInfo.sent + "/"
                                                + lConvInfo.active);
                            }
                            NodeList smsitem = r
                                    .getElementsByTagName("sms_thread");
                            // p is the number of sms_thread rows to merge. It is set to 0 below to
                            // ignore an incremental result for another conversation.
                            int p = smsitem.getLength();
                            if (update != 0) {
                                // A null ConvInfo or id also counts as non-matching, so an update
                                // that arrives before any full load merges nothing.
                                if (null != ConvInfo && null != lConvInfo
                                        && null != ConvInfo.id
                                        && ConvInfo.id.equals(lConvInfo.id)) {
                                    Log.e("PF1SEND", "Matching convid");
                                    ConvInfo = lConvInfo;
                                } else {
                                    Log.e("PF1SEND", "NON-Matching convid");
                                    p = 0;
                                }
                            } else
                                ConvInfo = lConvInfo;

                            // One lookup helper per fetch. Names and pictures are still resolved
                            // at most once per activity, through the -1 sentinels in RID and SID.
                            ContactGenie ContactList = new ContactGenie(
                                    getContentResolver(), false);

                            int i;
                            for (i = 0; i < p; i++) {

                                NodeList logNode = smsitem.item(i)
                                        .getChildNodes();
                                int x;
                                int nodes = logNode.getLength();
                                String name;
                                String value;
                                Node logItem;
                                smsrecord sms1 = new smsrecord();
                                // Each child element that has content is URL-decoded and mapped by
                                // tag name. Children that fail to decode are skipped, and unknown
                                // tags are ignored. Number fields pass through UtilGenie.rawPhone.
                                for (x = 0; x < nodes; ++x) {
                                    logItem = logNode.item(x);
                                    if (logItem.hasChildNodes()) {
                                        try {
                                            value = URLDecoder.decode(logItem
                                                    .getFirstChild()
                                                    .getNodeValue(), "UTF-8");
                                        } catch (Exception e) {
                                            continue;
                                        }
                                        name = logItem.getNodeName();
                                        if ("msg_text".equals(name))
                                            sms1.text = value;
                                        else if ("msg_dts".equals(name))
                                            sms1.dts = value;
                                        else if ("msg_utime".equals(name))
                                            sms1.utime = value;
                                        else if ("msg_id".equals(name))
                                            sms1.domainid = value;
                                        else if ("msg_deleted".equals(name)) {
                                            if ("1".equals(value))
                                                sms1.deleted = 1;
                                        } else if ("msg_type".equals(name)) {
                                            // Any msg_type other than exactly "SENT" marks the row
                                            // received (type 1). A missing msg_type leaves it 0,
                                            // shown as sent.
                                            if (!"SENT".equals(value))
                                                sms1.type = 1;
                                        } else if ("msg_source".equals(name))
                                            sms1.source = UtilGenie
                                                    .rawPhone(value);
                                        else if ("msg_from".equals(name))
                                            sms1.from = UtilGenie
                                                    .rawPhone(value);
                                        else if ("msg_sender".equals(name))
                                            sms1.sender = UtilGenie
                                                    .rawPhone(value);
                                    }
                                }
                                // In an incremental fetch, a row whose msg_id is already listed
                                // only copies its deleted flag and is not added again. A refetch
                                // after a message is deleted on the server turns that row red
                                // rather than duplicating it.
                                int found = 0;
                                if (update != 0) {
                                  synchronized (messages) {
                                    for (smsrecord message : messages) {
                                        if (sms1.domainid
                                                .equals(message.domainid)) {
                                            // this is actually an update - just
                                            // check if deleted changed
                                            message.deleted = sms1.deleted;
                                            found = 1;
                                            break;
                                        }
                                    }
                                  }
                                }
                                if (0 == found) {

                                    // The first received row resolves the name and picture from
                                    // msg_from. RID ends at 0 when there is no contact or no
                                    // picture, so later received rows show the placeholder badge.
                                    // Sent rows do the same from msg_sender into SID, SPIC and
                                    // Sname.
                                    if (1 == sms1.type) {
                                        if (-1 == RID) {
                                            Rname = ContactList.contactName(sms1.from);
                                            RID = ContactList.LastID;
                                            if (0 != RID) {
                                                RPIC = ContactList.newfindContactPic(
                                                        getContentResolver(),
                                                        RID);
                                            }
                                            if (null == RPIC) RID = 0;
                                        }
                                        sms1.cid = RID;
                                    } else {
                                        if (-1 == SID) {
                                            Sname = ContactList
                                                    .contactName(sms1.sender);
                                            SID = ContactList.LastID;
                                            if (0 != SID) {
                                                SPIC = ContactList
                                                        .newfindContactPic(
                                                                getContentResolver(),
                                                                SID);
                                            }
                                            if (null == SPIC) SID = 0;
                                        }
                                        sms1.cid = SID;
                                    }
                                    newrows.add(0, sms1);
                                }
                            }
                            // The list redraw and the banner change run on the UI thread. The
                            // banner appears only when the server reported conversation_active 0.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (messages) {
                                        messages.addAll(newrows);
                                    }
                                    v_adapter.notifyDataSetChanged();
                                    TextView t = (TextView) findViewById(R.id.toptext);
                                    if (null != ConvInfo && 0 == ConvInfo.active) {
                                        t.setVisibility(ListView.VISIBLE);
                                        t.setText("This thread is inactive.  Messages sent from here will show in a new thread once messages are received");
                                        t.setBackgroundColor(0xffececec);
                                    } else
                                        t.setVisibility(ListView.GONE);
                                }
                            });
                            stopprogress();
                        }
                    }

                }).start();
            }
        }
    }

    /**
     * Draws each smsrecord as a bubble. Sent rows (type 0) use the right-hand layout with blue
     * text; received rows use the left-hand layout. A new row is inflated on every call, and
     * convertView is not reused.
     */
    private class EntryAdapter extends ArrayAdapter<smsrecord> {
        /**
         * Holds the row built by the latest getView call, which is also what getView returns.
         */
        private View v;
        /**
         * Set to the activity's messages list rather than the msgs argument; onCreate passes that
         * same list, so both refer to one object.
         */
        public final AbstractList<smsrecord> items;

        public boolean isEnabled(int position) {
            return true;
        }

        public EntryAdapter(Context context, int textViewResourceId,
                            List<smsrecord> msgs) {
            super(context, textViewResourceId, msgs);
            this.items = messages;

        }

        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            smsrecord o = items.get(position);
            if (o != null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (o.type == 0)
                    v = vi.inflate(R.layout.smsrowright, null);
                else
                    v = vi.inflate(R.layout.smsrowleft, null);

                QuickContactBadge qc = (QuickContactBadge) v
                        .findViewById(R.id.quickcontact);
                // With pictures off, the badge is hidden. Otherwise it is bound to the row's own
                // number for quick-contact lookup and shows the cached bitmap, or the placeholder
                // when cid is 0.
                if (nopics)
                    qc.setVisibility(View.GONE);
                else {

                    if (o.type == 0)
                        qc.assignContactFromPhone(o.sender, false);
                    else
                        qc.assignContactFromPhone(o.from, false);

                    if (0 == o.cid)
                        qc.setImageResource(R.drawable.emptycontact);
                    else if (0 == o.type)
                        qc.setImageBitmap(SPIC);
                    else
                        qc.setImageBitmap(RPIC);
                }


                TextView ct = (TextView) v.findViewById(R.id.vtttext);
                // 0xFF33B5E5 is an opaque light blue for sent text. For deleted rows it is later
                // overridden by the reddish 0xffe05050.
                if (o.type == 0)
                    ct.setTextColor(0xFF33B5E5);
                TextView tt = (TextView) v.findViewById(R.id.timetext);
                if (ct != null) {
                    ct.setText(o.text);
                    if (o.deleted != 0)
                        ct.setTextColor(0xffe05050);
                }
                if (tt != null) {
                    // utime is in seconds, so "1000" becomes 1000000 ms. For messages from today,
                    // everything before the first space of the formatted text is dropped, and the
                    // result keeps that leading space.
                    long mills = (Long.valueOf(o.utime)) * 1000L;
                    String date = UtilGenie.millstodatetime(mills, false);
                    if (UtilGenie.istoday(mills))
                        date = date.substring(date.indexOf(' '));
                    tt.setText(date);

                }

            }
            return v;
        }
    }

    /**
     * Item ids are 1 call, 2 refresh, 3 export, 4 picture toggle, 5 details and 6 delete, and
     * onOptionsItemSelected switches on the same ids. Only Call is shown in the action bar when
     * there is room. The toggle's label depends on nopics, which is why the menu is rebuilt after
     * a change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1, 0, R.string.call)
                .setIcon(R.drawable.activate)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 1, R.string.refresh)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 2, R.string.export).setIcon(R.drawable.av_upload)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 5, 4, R.string.details).setIcon(R.drawable.log)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 6, 5, R.string.delete)
                .setIcon(R.drawable.ic_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if (nopics)
            menu.add(0, 4, 3, R.string.show_pics).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        else
            menu.add(0, 4, 3, R.string.nopics).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only call and refresh return true; the other handled items still return false.
        boolean eventConsumed = false;
        switch (item.getItemId()) {
            case 1:
                routeCall(Ani, Dnis, Ocn);
                eventConsumed = true;
                break;
            case 2:
                // A 1 ms delay still counts as an incremental fetch in getsmsthread, so a refresh
                // updates existing rows instead of duplicating them.
                getthreadwrapped(1);
                eventConsumed = true;
                break;
            case 3:
                exportlisttoemail();
                break;
            case 4:
                // Flips the setting and saves it synchronously with commit. Then the rows are
                // redrawn, and invalidateOptionsMenu makes onCreateOptionsMenu show the opposite
                // toggle label.
                nopics = nopics ? false : true;
                SharedPreferences mPrefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putBoolean("nosmspics", nopics);
                ed.commit();
                v_adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                break;
            case 5:
                conversationDetails();
                break;
            case 6:
                confirmDeleteThread();
                break;
            default:
                break;
        }
        return eventConsumed;

    }

    /**
     * Both spinner helpers post to the UI thread so worker threads can call them.
     */
    private void startprogress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(true);
            }
        });
    }

    void stopprogress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
            }

        });
    }

    /**
     * Dials convnumber directly after storing its rawPhone form in MessageService.IGNORENUMBER.
     * recents true also records Dnis and Ani through FileVMStore.updaterecents. DoCall is also
     * reached from trymenow's worker thread, and any failure while building the error dialog is
     * swallowed.
     */
    void DoCall(String convnumber, boolean recents) {
        MessageService.IGNORENUMBER = UtilGenie.rawPhone(convnumber);
        if (recents)
            FileVMStore.updaterecents(Dnis, Ani);
        Log.d("PF1SEND", "call: " + convnumber);

        try {
            startActivity(new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + convnumber)));
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(PF1SMSActivity.this)
                                .setMessage(R.string.callfailed_text)
                                .setCancelable(true)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(
                                        getString(R.string.callfailed_title)
                                                + Ani
                                )
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } catch (Exception e1) {
                    }
                }
            });
        }
    }

    /**
     * With internet access, looks for the first stored account whose number equals dnis or ocn and
     * routes the call through trymenow with that account's password. With no connection, or no
     * matching account, it dials number directly.
     */
    private void routeCall(final String number, String dnis, String ocn) {
        if (NetInfo.checkInternetConnection(getApplicationContext())) {
            AbstractList<AccountEntry> AccountList = FileVMStore
                    .getAccountEntries(true);
            int acts = AccountList.size(), i;
            if (acts != 0) {
                for (i = 0; i < acts; i++) {
                    if (AccountList.get(i).accountnumber.equals(dnis)||AccountList.get(i).accountnumber.equals(ocn)) {
                        trymenow(number, AccountList.get(i).accountnumber,
                                AccountList.get(i).password);
                        return;
                    }
                }
            }
        }
        DoCall(number, false);
        return;
    }

    private void trymenow(final String numb, final String dnis, final String pw) {
        String DeviceNumber = PreferenceManager
                .getDefaultSharedPreferences(this).getString("devicenumber", "");
        Log.d("PF1SEND", "DN: /" + DeviceNumber + "/"
                + AppConfig.PhoneNumber);
        // A non-empty "devicenumber" preference overwrites the shared AppConfig.PhoneNumber before
        // CallThru reads it.
        if (DeviceNumber.length() != 0)
            AppConfig.PhoneNumber = DeviceNumber;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgDialog = ProgressDialog.show(PF1SMSActivity.this,
                        getString(R.string.pleasewait),
                        getString(R.string.settingup), true);
            }
        });
        Thread call = new Thread(new Runnable() {
            public void run() {
                // CallThru receives the matched account number as its first argument, together
                // with that account's password.
                int res = CallThruSetup.CallThru(dnis, pw, AppConfig.PhoneNumber, numb,
                        false);
                Log.d("PF1SEND", "CT result = " + res);
                // Result 1 dials CallThruSetup.ConvDnis with recents recorded and closes the
                // activity; onPause then dismisses the progress dialog. Any other result dismisses
                // the dialog and shows a failure toast.
                if (1 == res) {
                    DoCall(CallThruSetup.ConvDnis, true);
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ProgDialog != null)
                                ProgDialog.dismiss();
                            ProgDialog = null;
                        }
                    });
                    localtoast(getString(R.string.callfailed_title) + " "
                            + numb);
                }
            }

        });
        call.start();
    }

    /**
     * Builds the popup for the row at SelPos. Action ids are 1 export, 2 copy, 3 resend (only for
     * sent rows, type 0), 4 delete and 9 details, and itemSelected maps the same ids. Dismissing
     * the popup clears PopupMenu.
     */
    void itemMenu() {
        smsrecord m = messages.get(SelPos);

        PopupMenu = new PopMenu(this, 1);

        PopItem ai = new PopItem(1, R.string.export, R.drawable.av_upload, 0);
        PopupMenu.addActionItem(ai);
        ai = new PopItem(2, R.string.copy, R.drawable.log, 0);
        PopupMenu.addActionItem(ai);
        if (0 == m.type) {
            ai = new PopItem(3, R.string.resend, R.drawable.ic_send, 0);
            PopupMenu.addActionItem(ai);
        }
        ai = new PopItem(4, R.string.delete, R.drawable.ic_action_delete, 0);
        PopupMenu.addActionItem(ai);
        ai = new PopItem(9, R.string.details, R.drawable.log, 0);
        PopupMenu.addActionItem(ai);

        PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener() {
            public void onItemClick(PopMenu source, int pos, int actionId) {
                itemSelected(actionId);
            }
        });

        // setup on dismiss listener
        PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener() {
            public void onDismiss() {
                PopupMenu = null;
            }
        });

        PopupMenu.showCentered(getListView());
    }

    /**
     * Export and details act on the whole thread. Copy puts this row's text on the clipboard, and
     * resend sends the same text again through doreply. Delete asks to remove the entire thread,
     * not just this row.
     */
    void itemSelected(int actionid) {
        smsrecord m = messages.get(SelPos);
        switch (actionid) {
            case 1:
                exportlisttoemail();
                break;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(m.text);
                break;
            case 3:
                doreply(m.text);
                break;
            case 4:
                confirmDeleteThread();
                break;
            case 9:
                conversationDetails();
                break;
            default:
                break;
        }
    }

    /**
     * Copies a plain-text transcript of the whole list to the clipboard. Each message adds a label
     * line, a time line, the text and a blank line. Each side's label is built once from the first
     * matching row and reused, such as "Sname<sender>" or the bare number when no name was found.
     */
    private void exportlisttoemail() {

        String email = "";
        String senderinfo = null;
        String recvinfo = null;
        for (smsrecord m : messages) {
            if (0 == m.type) {
                if (null == senderinfo) {
                    if (null == Sname || 0 == Sname.length())
                        senderinfo = m.sender;
                    else {
                        senderinfo = Sname + "<" + m.sender + ">";
                    }
                }
                email += senderinfo;
            } else {
                if (null == recvinfo) {
                    if (null == Rname || 0 == Rname.length())
                        recvinfo = m.from;
                    else {
                        recvinfo = Rname + "<" + m.from + ">";
                    }
                }
                email += recvinfo;
            }
            String date = UtilGenie.millstodatetime(Long.valueOf(m.utime)
                    * 1000, false);
            email = email + "\n" + date + "\n" + m.text + "\n\n";
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(email);
        localtoast("Thread exported to clipboard");
    }

    /**
     * Reached when onCreate has no DomainID, or when a direct fetch answers FAIL. It calls
     * CallThru with the account number as both account and device number, Ani as the target and
     * true as the last argument. On result 1 it fully loads CallThruSetup.ConvID with
     * checkExisting false, so a second FAIL does not come back here.
     */
    void getExistingConv() {
        Log.e("PF1SEND", "check existing");
        final AccountEntry ae = FileVMStore.getaccount(Ocn, Dnis, true);
        if (ae == null)
            Log.e("PF1SEND", "Returned null for " + Ocn + "/" + Dnis);
        else {
            startprogress();
            new Thread(new Runnable() {
                public void run() {
                    int res = CallThruSetup.CallThru(ae.accountnumber,
                            ae.password, ae.accountnumber, Ani, true);
                    if (1 == res)
                        getsmsthread(DomainID, 0, "N",
                                CallThruSetup.ConvID, false);
                    else
                        stopprogress();

                }

            }).start();
        }
    }

    /**
     * Refetches the current thread after delay ms as an incremental update. It uses ConvInfo.id
     * when known and an empty conversation id otherwise. The empty id still passes getsmsthread's
     * null check, so a fetch happens whenever DomainID or ConvInfo is set.
     */
    void getthreadwrapped(int delay) {
        if (null != DomainID || null != ConvInfo) {
            String cnv = "";
            if (null != ConvInfo && null != ConvInfo.id)
                cnv = ConvInfo.id;
            getsmsthread(DomainID, delay, "N", cnv, false);
        }
    }

    void confirmDeleteThread() {
        // Deletion runs only from the positive button; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Are you sure that you wish to permanently delete this thread's messages?")
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                deletesmsthread();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,null
                )
                .show();
    }

    /**
     * Deletes the thread on the server by DomainID, on a worker thread. A null response shows a
     * server error and then refreshes. A result element whose msg attribute is "ERROR" shows a
     * server error. Otherwise the spinner stops, and the displayed list is left as it was.
     */
    void deletesmsthread() {
        if (null != DomainID || (null != ConvID)) {
            final AccountEntry ae = FileVMStore.getaccount(Ocn, Dnis, true);
            if (ae == null)
                Log.e("PF1SEND", "Returned null for " + Ocn + "/" + Dnis);
            else {
                startprogress();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Document r = null;
                        r = PFsms.deletesmsthread(ae.accountnumber,
                                ae.password, DomainID);
                        if (r == null) {
                            localtoast(getString(R.string.servererror));
                            stopprogress();
                            getthreadwrapped(1);
                        } else {
                            NodeList rslt = r.getElementsByTagName("result");
                            if (rslt.getLength() > 0) {
                                NamedNodeMap smsinfo = rslt.item(0)
                                        .getAttributes();
                                String res = null;
                                try {
                                    res = smsinfo.getNamedItem("msg")
                                            .getNodeValue();
                                } catch (Exception e) {
                                    Log.trace("PF1SEND", e);
                                }

                                if ("ERROR".equals(res)) {
                                    localtoast(getString(R.string.servererror));
                                    stopprogress();
                                    return;
                                }
                            }
                            stopprogress();
                        }
                    }

                }).start();
            }
        }
    }

    /**
     * Looks up a contact name for Ani off the UI thread. When one is found, it is stored in Cnam
     * and the action bar title becomes "Name <number>". No match leaves the bare number.
     */
    void updateTitle() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
                String n = ContactList.contactName(Ani);
                if (null != n) {
                    Cnam = n;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            final ActionBar mActionBar = getSupportActionBar();
                            String to = Cnam + " <" + Ani + ">";
                            mActionBar.setTitle(to);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Shows the thread summary in a dialog. Before any fetch has set ConvInfo, building the text
     * throws; the exception is swallowed and no dialog appears.
     */
    void conversationDetails() {
        try {
            String info = "From: " + Ani + "\r\n" + "DNIS: " + Ocn + "\r\n"
                    + "Start: " + ConvInfo.startdts + "\r\n" + "Last: "
                    + ConvInfo.lastdts + "\r\n" + "Sent: " + ConvInfo.sent
                    + "\r\n" + "Rcvd: " + ConvInfo.recv + "\r\n";
            new AlertDialog.Builder(this)
                    .setTitle(R.string.details)
                    .setMessage(info)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (Exception e) {
        }
    }
}

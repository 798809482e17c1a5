/*
 * Shows a contact's label and lets the user add a text note to that contact through a remote
 * service. onCreate reads the contact's name, ani, phone, id and token from the fragment
 * arguments, then getnotes fetches the existing notes on a worker thread behind a progress dialog.
 * onResume wires the Cancel and Add buttons. The Add button calls dosave, which wraps the typed
 * text in RTF and JSON and posts it on another thread. ProgDialog is shared between progdialog and
 * progdismiss, and both change it only on the UI thread.
 */
package com.prisaza.voicemailplus.act;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONObject;

// Fragment for the Add Note
public class ActNoteFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Label shown in the info view: the trimmed name, plus " / " and the ani when the ani is not
     * empty. For example, name " Sales " and ani "1234" give "Sales / 1234".
     */
    private String INFO;

    /**
     * Set by progdialog and cleared by progdismiss, always on the UI thread, so a dismiss cannot
     * overlap the show.
     */
    ProgressDialog ProgDialog;

    String DNIS;
    String ID;

    String Token;

    void progdialog(final CharSequence message) {
        Activity a = getActivity();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgDialog = ProgressDialog.show(getActivity(),getString(R.string.pleasewait),message, true);
            }
        });
    }

    /**
     * Called from the getnotes worker after the request ends. It returns quietly if the fragment
     * has already been detached and getActivity() is null.
     */
    void progdismiss() {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ProgDialog != null) {
                    try {
                        ProgDialog.dismiss();
                    }catch(Exception e) {}
                    ProgDialog = null;
                }
            }
        });
    }

    void localtoast(final int id) {
        Activity a = getActivity();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Check with connectivity manager if there's a working attached data connection
    private boolean checknet() {
        if (NetInfo.checkInternetConnection(getActivity().getApplicationContext()) == false) {
            // refuse the request
            localtoast(R.string.nonet);
            return false;
        }
        return true;
    }

    // Parse args and retrieve the notes
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // The empty default keeps trim() from failing when "name" is missing.
            INFO = b.getString("name","").trim();
            String t = b.getString("ani");
            if (t != null) {
                if (t.length() > 0) {
                    INFO += " / " + t;
                }
            }
            DNIS = b.getString("phone");
            ID = b.getString("id");
            Token = b.getString("token");
            // Runs last because the request needs DNIS, ID and Token to be set first.
            getnotes(); // Retrieve notes
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.act_note_fragement, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are looked up in the host activity, and the listeners are attached again on
        // every resume.
        Button c = (Button)getActivity().findViewById(R.id.cancel);
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v.getWindowToken());
                getActivity().finish();
            }
        });

        Button a = (Button)getActivity().findViewById(R.id.addedit);
        a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v.getWindowToken());
                // dosave only starts the post thread, so the activity finishes without waiting for
                // the result. With a blank note it shows the toast and the activity still
                // finishes.
                dosave();
                getActivity().finish();
            }
        });

        TextView i = (TextView)getActivity().findViewById(R.id.info);
        i.setText(INFO);
    }

    void hideKeyboard(IBinder token) {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
        }catch(Exception e) {

        }
    }

    // Wrap the note in RTF and do the actual POST in a thread
    void dosave() {
        try {
            EditText t = (EditText)getActivity().findViewById(R.id.note);
            String note = t.getText().toString();
            if (note == null || note.length() == 0) {
                localtoast(R.string.blank);
                return;
            }

            // Backslashes are escaped first so the backslashes added for braces aren't doubled
            // again. For example, "a{b" becomes "a\{b".
            note = note.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
            // Each newline becomes an RTF paragraph break that reapplies language 1033, size 20
            // and colour 1, matching the header's formatting.
            note = note.replace("\n", "\\r\\n\\par\\lang1033\\fs20\\cf1 ");

            // Header with the font table and colour table, then the body in font f2, closed with a
            // final \par and brace.
            note =  "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fnil\\fcharset0 Times New Roman;}{\\f1\\fnil\\fcharset0 MS Sans Serif;}{\\f2\\fnil\\fcharset0 ARIAL;}}\r\n" +
            "{\\colortbl ;\\red0\\green0\\blue0;\\red255\\green0\\blue0;\\red0\\green255\\blue0;\\red0\\green0\\blue255;\\red255\\green255\\blue255;}\r\n" +
            "\\deflang1033\\pard\\plain\\tx0\\f2\\lang1033\\fs20\\cf1 " +
                           note + "\r\n\\par}";

            // Build a JSON object
            JSONObject object = new JSONObject();
            object.put("NoteText", note); // The note

            JSONObject c = new JSONObject(); // the contact
            c.put("ID", ID);

            JSONArray ja = new JSONArray(); // JSON array of contacts (1)
            ja.put(c);

            object.put("Contacts", ja); // Add to object

            // The account found by DNIS supplies the password sent with the post. Without an
            // account, nothing is sent.
            final AccountEntry a = FileVMStore.getaccount(DNIS, "", false);
            if (a == null) {
            // Error
                Log.e("ANF", "Account error");
                return;
            }

            Log.e("ANF", object.toString());

            // The JSON body is URL-encoded into a form string that names the CREATE_NOTE
            // operation.
            final String param = "&output_format=JSON&op=CREATE_NOTE&body=" + URLEncoder.encode(object.toString(),"UTF-8");

            Thread thd = new Thread(new Runnable() { // Start thread
                public void run() {
                    String url = "ec2-www2b.vmservice.example/ESPpreAlpha/api/ACT/actnotes.phtml"; // URL

                    // The response is not read, so a failed post leaves no trace beyond what
                    // ActComm itself does.
                    ActComm.actPostRequest(DNIS,a.password,url,param, Token); // Add note
                }
            });
            thd.start();// Go
        }catch(Exception e) {
            Log.trace("ANF", e);
        }
    }

    // Get any notes
    void getnotes() {
        // With no connection, only the toast appears and no progress dialog is shown.
        if (checknet() == false) {
            return;
        }
        progdialog(getString(R.string.retrievedata));

        Thread thd = new Thread(new Runnable() {
            public void run() {
                // Gives this worker thread its own Looper, so code run on it that needs one can
                // work.
                Looper.prepare();
                try {
                    AccountEntry a = FileVMStore.getaccount(DNIS, "", false);
                    String param = "&op=GET_CONTACT_NOTES&id=" + URLEncoder.encode(ID,"UTF-8"); // Build form encoded

                    String url = "ec2-www2b.vmservice.example/ESPpreAlpha/api/ACT/actcontacts.phtml";

                    // If the account lookup returned null, this throws, and the outer catch still
                    // lets progdismiss run.
                    String ret = ActComm.actPostRequest(a.accountnumber,a.password,url,param, Token);
                    Log.d("ANF", ret);
                    if (ret.length() > 0) {
                        try {
                            // The reply is a JSON wrapper. httpStatus is logged and httpBody
                            // replaces ret with the notes text.
                            JSONObject jo = new JSONObject(ret);
                            Log.i("ANF", jo.getString("httpStatus"));
                            ret = jo.getString("httpBody");

                            // At this point we have all the notes for this contact
                        }catch(Exception e) {
                            Log.trace("ANF", e);
                        }
                    }
                }catch(Exception e) {
                    Log.trace("ANF", e);
                }
                // Placed after both catch blocks so the dialog is dismissed whether the request
                // succeeds or fails.
                progdismiss();
            }
        });
        thd.start();
    }


    interface OnFragmentInteractionListener {

    }

}

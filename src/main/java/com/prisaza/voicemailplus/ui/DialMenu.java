/*
 * Lets the user choose how to reach one number: through one of the configured voicemail accounts,
 * directly through the phone, or by SMS. The launching intent's extras supply the destination, the
 * preferred account and MakeCall. onResume then either shows the choice popup (MakeCall zero) or
 * goes straight to routeCall. routeCall finds the matching account and hands it to trymenow, whose
 * worker thread runs the CallThruSetup request and then posts back to the UI thread to dial or
 * report. The fields hold the state these steps share, and localtoast and waitmsg let the worker
 * thread post UI work.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.CallThruSetup;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.DialerPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DialMenu extends Activity {
    /**
     * Accounts loaded by dopopup; the popup's buttons index into it with the spinner's selected
     * row id.
     */
    ArrayList<AccountEntry> AccountList;
    /**
     * Nonzero from the 'call' extra means route at once without the popup; routeCall resets it to
     * 0 when routing fails.
     */
    int MakeCall;
    /**
     * Number is the destination, Dnis the preferred account number, and DeviceNumber this phone's
     * number passed to call-through setup.
     */
    String Number, Dnis, DeviceNumber;
    /**
     * Created by waitmsg on the UI thread; dismissed after the setup request or in onPause.
     */
    ProgressDialog ProgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("DM", "DialMenu: onCreate");
        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        Bundle b = getIntent().getExtras();
        // Without extras there is no destination, so the activity closes at once.
        if (b == null) {
            Log.d("DM", "null bundle");
            finish();
            return;
        }

        MakeCall = b.getInt("call");
        Number = b.getString("number");
        Dnis = b.getString("act");

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialset preference is only logged here; parseInt throws if the stored value is not a
        // decimal string.
        int dial = Integer.parseInt(mPrefs.getString("dialset", "0"));
        DeviceNumber = mPrefs.getString("devicenumber", "");
        Log.d("DM", "DN: " + Number + "/" + DeviceNumber + "/" + AppConfig.PhoneNumber);

        // An empty stored device number falls back to AppConfig.PhoneNumber; routeCall still
        // rejects call-through if that is empty too.
        if (DeviceNumber.length() == 0) {
            DeviceNumber = AppConfig.PhoneNumber;
        }
        setContentView(R.layout.dialmenu);

        Log.d("DM", "d/c " + dial + "/" + MakeCall + "/" + Dnis);

    }


    /**
     * Builds the choice popup: it vibrates for 200 ms, reloads the layout and reads the accounts
     * fresh each time.
     */
    void dopopup() {
        Log.d("DM", "dp");
        Vibrator buzz;

        buzz = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        buzz.vibrate(200);
        setContentView(R.layout.dialmenu);

        AccountList = FileVMStore.getAccountEntries(true);

        int acts = AccountList.size();
        // With no accounts, the dial preferences are reset to dialset "0" and an empty dialact,
        // and the activity closes.
        if (acts == 0) {
            Log.d("DM", "No accounts?");
            Toast.makeText(getBaseContext(), R.string.no_account_config_check, Toast.LENGTH_LONG).show();
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("dialset", "0");
            ed.putString("dialact", "");
            ed.commit();
            finish();
            return;
        }

        int Account = 0;
        Spinner accountspin = (Spinner) findViewById(R.id.account);

        // The spinner appears only for two or more accounts. Each item reads like "  Home  (100)
        // ", and the entry whose number equals Dnis is preselected, otherwise index 0.
        if (1 < acts) {
            accountspin.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> aadapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            for (int i = 0; i < acts; i++) {
                String name = "  " + AccountList.get(i).accountname + "  (" + AccountList.get(i).accountnumber + ")  ";
                aadapter.insert(name, i);
                if (AccountList.get(i).accountnumber.equals(Dnis))
                    Account = i;
            }

            accountspin.setAdapter(aadapter);
            if (Account > acts)
                Account = 0;
            if (-1 != Account)
                accountspin.setSelection(Account, false);
        } else {    // hide account spinner when only one account
            accountspin.setVisibility(View.GONE);
            TextView t = (TextView) findViewById(R.id.textview1);
            t.setVisibility(View.GONE);
        }

        TextView t = (TextView) findViewById(R.id.destinfo);
        t.setText("Call: " + Number);

        View b1 = findViewById(R.id.button1);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner actspin = (Spinner) findViewById(R.id.account);
                // Call-through: routeCall with callthru true for the selected account.
                routeCall(Number, AccountList.get((int) actspin.getSelectedItemId()).accountnumber, "", true);
            }
        });

        b1 = findViewById(R.id.buttoncb);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner actspin = (Spinner) findViewById(R.id.account);
                // Same route with callthru false, so trymenow uses CallThruSetup.MakeCall instead.
                routeCall(Number, AccountList.get((int) actspin.getSelectedItemId()).accountnumber, "", false);
            }
        });

        b1 = findViewById(R.id.button2);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials straight through the phone, with no account and without updating recents.
                DoCall(Number, false);
            }
        });
        b1 = findViewById(R.id.settings);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), DialerPrefs.class));
            }
        });

        b1 = findViewById(R.id.buttonpfsms);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner aspin = (Spinner) findViewById(R.id.account);

                // An empty cnam is passed to the SMS screen.
                dopfsms(Number, AccountList.get((int) aspin.getSelectedItemId()).accountnumber, "");
            }
        });

        b1 = findViewById(R.id.buttonsms);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standardsms(Number);
            }
        });
        Log.d("DM", "End dp");
    }

    /**
     * Normalizes the number with UtilGenie.fixInternational and opens the SMS composer through an
     * smsto: URI; failures are only logged.
     */
    void standardsms(String innumber) {
        try {
            String number = UtilGenie.fixInternational(innumber);
            Intent sintent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            startActivity(sintent);

        } catch (Exception e) {
            Log.trace("DM", e);
        }
    }

    /**
     * Extras are keyed ani, DNIS and cnam.
     */
    void dopfsms(String number, String dnis, String cnam) {

        Intent fintent = new Intent(getApplicationContext(), PF1SMSActivity.class);
        fintent.putExtra("ani", number);
        fintent.putExtra("DNIS", dnis);
        fintent.putExtra("cnam", cnam);
        startActivity(fintent);

    }

    /**
     * Dismisses any progress dialog before the window goes away. In immediate-call mode the
     * activity also finishes once it leaves the foreground, for example when the dialer takes
     * over.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("DM", "Onpause " + MakeCall + "/" + isFinishing());
        if (ProgDialog != null)
            try {
                ProgDialog.dismiss();
            } catch (Exception ignore) {
            }
        if (0 != MakeCall) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the shared MessageService.TRUENUMBER each time this screen comes forward.
        MessageService.TRUENUMBER = "";
        Log.d("DM", "On res " + MakeCall);

        if (0 == MakeCall) {
            dopopup();
        } else
            routeCall(Number, Dnis, "", true);
    }

    /**
     * IGNORENUMBER is set to the raw form of the number before dialing, and recents are updated
     * only when recents is true. From API 23, TelecomManager.placeCall is used with no extras; the
     * loop over call-capable accounts only logs them. Older versions start ACTION_CALL as a new
     * task. On success the activity finishes; any exception shows a call-failed dialog instead.
     */
    void DoCall(String convnumber, boolean recents) {
        Log.d("DM", "call: " + convnumber + "/" + recents);
        MessageService.IGNORENUMBER = UtilGenie.rawPhone(convnumber);
        if (recents)
            FileVMStore.updaterecents(Dnis, Number);
        try {
            if (23 <= Build.VERSION.SDK_INT) {
                Uri uri;
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
                String id;
                Iterator<PhoneAccountHandle> it = accounts.listIterator();
                Log.e("DM", "PAS: " + it.toString());
                while (it.hasNext()) {
                    PhoneAccountHandle ph = it.next();
                    PhoneAccount acc = tm.getPhoneAccount(ph);
                    id = ph.getId();
                    Log.e("DM", "PA: " + acc.toString());
                }
                uri = Uri.fromParts("tel", convnumber, null);

                tm.placeCall(uri, null);
                Log.e("DM", "Using place call");
            } else {
                Intent callintent = new Intent(Intent.ACTION_CALL);
                callintent.setData(Uri.parse("tel:" + convnumber));
                callintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(callintent);
            }
            Log.e("DM", "OS CALL");
            finish();
        } catch (Exception ce) {
            try {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.callfailed_text)
                        .setCancelable(true)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getString(R.string.callfailed_title) + Number)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Needs an internet connection, and call-through also needs a device number, otherwise the
     * user is sent to DialerPrefs. The first account whose number equals dnis or ocn gets its
     * recents updated and goes to trymenow, which returns from here. No match or no connection
     * ends in a toast.
     */
    void routeCall(final String number, String dnis, String ocn, final boolean callthru) {
        Log.d("DM", "Route Call");
        if (NetInfo.checkInternetConnection(getApplicationContext())) {
            if (callthru) {
                if (DeviceNumber.length() == 0) {
                    {
                        localtoast(R.string.setdevicenumber);
                        startActivity(new Intent(getApplicationContext(), DialerPrefs.class));
                        return;
                    }
                }
            }
            List<AccountEntry> AList = FileVMStore.getAccountEntries(true);

            if (0 != AList.size()) {
                for (AccountEntry aAccountList : AList) {
                    if (aAccountList.accountnumber.equals(dnis) || aAccountList.accountnumber.equals(ocn)) {
                        FileVMStore.updaterecents(dnis, number);
                        trymenow(number, aAccountList.accountnumber, aAccountList.password, callthru);
                        return;
                    }
                }
            }
            localtoast(R.string.not_account_config);
        } else {
            localtoast(R.string.servererror);
        }
        // Only failures reach this point. In immediate mode the popup is shown instead, and
        // clearing MakeCall also stops onPause from finishing the activity.
        if (0 != MakeCall) {
            MakeCall = 0;
            runOnUiThread(new Runnable() {
                public void run() {
                    dopopup();
                }
            });
        }
    }

    /**
     * Shows the settingup dialog, then runs the CallThruSetup request on a new thread and reports
     * back through the UI thread.
     */
    private void trymenow(final String numb, final String dnis, final String pw, final boolean callthru) {
        waitmsg(R.string.settingup);
        Thread call = new Thread(new Runnable() {
            @Override
            public void run() {
                int res;
                if (callthru)
                    res = CallThruSetup.CallThru(dnis, pw, DeviceNumber, numb, false);
                else
                    res = CallThruSetup.MakeCall(dnis, pw, DeviceNumber, numb);

                Log.d("DM", "CT result = " + res);
                // The progress dialog is dismissed whatever the result; any error while dismissing
                // is ignored.
                DialMenu.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ProgDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                });

                // A result above zero counts as success and records the account in
                // MessageService.ACCOUNTNUM. Call-through then dials the number that
                // CallThruSetup.ConvDnis holds; the other mode shows the waitring dialog instead.
                // Zero or below gives the callerror toast.
                if (res > 0) {
                    MessageService.ACCOUNTNUM = dnis;
                    if (callthru) {
                        final String conv = CallThruSetup.ConvDnis;
                        DialMenu.this.runOnUiThread(new Runnable() {
                            public void run() {
                                DoCall(conv, false);
                            }
                        });
                    } else
                        waitmsg(R.string.waitring);
                } else
                    localtoast(R.string.callerror);
            }
        });
        call.start();
    }

    void localtoast(final int msg) {    // deliver toast from background thread
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts creation of an indeterminate progress dialog, so the worker thread can call it; each
     * call replaces the ProgDialog reference.
     */
    void waitmsg(final int msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                ProgDialog = ProgressDialog.show(DialMenu.this, getString(R.string.pleasewait), getString(msg), true);
            }
        });
    }

}

/*
 * Shows a checklist of device settings that can keep the app from running in the background: data
 * saver, battery optimization, background restriction, power saver and a vendor battery manager.
 * For each one it sends the user to the matching system screen. onCreate wires the buttons once
 * and hides rows the running API level cannot use. onResume then re-reads the device state every
 * time the activity comes to the front, so a row disappears once the user has changed that setting
 * and come back. Both methods keep a local actionVisible flag and show the 'nothing' text only
 * when no row is left visible.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceSettings extends Activity {
    /**
     * Snapshot from NetInfo.networkStatus, taken again in each onResume; only its powerSave and
     * dataSaver fields are read here.
     */
    NetInfo.NetStat netStat;
    /**
     * Explicit component intents for two possible package names of the vendor battery screen.
     * isCallable checks both before the vendor row is offered, and openBM tries them in this
     * order.
     */
    Intent samsungBatteryIntent = new Intent().setComponent(new ComponentName("com.samsung.android.sm",
            "com.samsung.android.sm.ui.battery.BatteryActivity"));
    Intent samsungLoolIntent = new Intent().setComponent(new ComponentName("com.samsung.android.lool",
            "com.samsung.android.sm.ui.battery.BatteryActivity"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesettings);

        boolean actionVisible = false; // used to see if there is any action so we can hide 'nothing' text

        // Data saver settings exist from API 24, so below that the row is removed with GONE and
        // takes no space.
        if (24 <= Build.VERSION.SDK_INT) {
            Button b = (Button) findViewById(R.id.datasaver);
            b.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         dataSaverAlert();
                                     }
                                 }
            );
            actionVisible = true;
        } else {
            View v = findViewById(R.id.datasaverset);
            v.setVisibility(View.GONE);
        }

        // The battery-optimization row is offered from API 23; onResume hides it again once the
        // app is already exempt.
        if (23 <= Build.VERSION.SDK_INT) {
            Button b;
            actionVisible = true;
            b = (Button) findViewById(R.id.batopt);
            b.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         try {
                                             // Asks the system directly to exempt this package.
                                             // resolveActivity is checked first, and when no
                                             // handler exists or anything throws, control falls
                                             // through to the toast below.
                                             Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                                     Uri.parse("package:" + getPackageName()));
                                             if (i.resolveActivity(getPackageManager()) != null) {
                                                 startActivityForResult(i, 2);
                                                 return;
                                             }
                                         } catch (Exception e) {
                                             Log.trace("DSET", e);
                                         }
                                         Toast.makeText(v.getContext(), "Can't set, please check under app settings", Toast.LENGTH_LONG).show();
                                     }
                                 }
            );
        } else {
            View v = findViewById(R.id.batset);
            v.setVisibility(View.GONE);
        }

        // The button is wired from API 23, but onResume shows this row only from API 26, where
        // backgroundCheck runs.
        if (23 <= Build.VERSION.SDK_INT) {
            Button b;
            actionVisible = true;
            b = (Button) findViewById(R.id.background);
            b.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         backgroundAlert();
                                     }
                                 }
            );
        } else {
            View v = findViewById(R.id.backgroundset);
            v.setVisibility(View.GONE);
        }

        // The power saver button is always wired; whether its row shows is decided only in
        // onResume from the powerSave flag.
        Button b;
        b = (Button) findViewById(R.id.pwrsave);
        b.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     pwrSaverAlert();
                                 }
                             }
        );
        // samsung doze
        if (23 <= android.os.Build.VERSION.SDK_INT &&
                "samsung".equals(android.os.Build.MANUFACTURER.toLowerCase()) &&
                (isCallable(samsungBatteryIntent) || isCallable(samsungLoolIntent))) {
            // Reached only on API 23 or later, when the lower-cased manufacturer string matches
            // and at least one of the two vendor intents resolves to an activity.
            Button s = (Button) findViewById(R.id.samset);
            s.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         samsungAlert();
                                     }
                                 }
            );
            actionVisible = true;
        } else {
            LinearLayout l = (LinearLayout) findViewById(R.id.samsung);
            // Here the row is made INVISIBLE, which keeps its space; onResume applies the same
            // test and uses GONE.
            l.setVisibility(View.INVISIBLE);
        }
        TextView t = (TextView) findViewById(R.id.nothing);

        if (actionVisible) {
            t.setVisibility(View.INVISIBLE);
        } else {
            t.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-cancelable, so it closes only through OK, which opens this app's system details page
     * where the background setting is changed.
     */
    void backgroundAlert() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.background_inst)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openAppSettings();
                    }
                })
                .show();
    }

    /**
     * OK leads to openBM, the same vendor battery screen that samsungAlert opens.
     */
    void pwrSaverAlert() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.pwr_inst)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openBM();
                    }
                })
                .show();
    }

    /**
     * Starts the per-app background data screen without a resolve check, so a missing handler
     * surfaces as an exception and ends in the toast.
     */
    void dataSaverAlert() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.data_inst)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent i = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS",
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(i, 2);
                        } catch (Exception e) {
                            Log.trace("DSET", e);
                            Toast.makeText(DeviceSettings.this, "Can't set, please check under app settings", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    /**
     * The message string takes the app name as its format argument, so the instructions name the
     * entry to look for.
     */
    void samsungAlert() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.sam_inst, getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openBM();
                    }
                })
                .show();
    }

    /**
     * Returns true when the package manager lists at least one activity for the intent; an empty
     * list means the component is not installed.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Starts the first vendor intent and, if that throws, the second; only when both throw is the
     * user told by toast. Below API 23 it does nothing.
     */
    void openBM() {
        if (23 <= android.os.Build.VERSION.SDK_INT) {
            try {
                startActivity(samsungBatteryIntent);
            } catch (Exception e) {
                try {
                    startActivity((samsungLoolIntent));
                } catch (Exception e2) {
                    Toast.makeText(this, "Samsung Smart manager not installed on this device", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on first show and on every return, for example after the user comes back from a
     * settings screen, and recomputes each row from live state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        boolean actionVisible = false;
        netStat = NetInfo.networkStatus(this, true);
        if (netStat.powerSave) {
            Log.e("DSET", "power save on");
        }
        // Codes 1, 2 and 3 are logged as disabled, whitelisted and restricted; only 3 makes the
        // data saver row visible below.
        switch (netStat.dataSaver) {
            case 1:
                Log.e("DSET", "datasaver disabled");
                break;
            case 2:
                Log.e("DSET", "whitelisted BG");
                break;
            case 3:
                Log.e("DSET", "restricted BG");
                break;
        }

        View v;

        v = findViewById(R.id.datasaverset);
        if (24 <= android.os.Build.VERSION.SDK_INT && 3 == netStat.dataSaver) {
            v.setVisibility(View.VISIBLE);
            actionVisible = true;
        } else {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.powersave);
        // The power saver row needs API 23 and the powerSave flag from the fresh snapshot.
        if (23 <= android.os.Build.VERSION.SDK_INT && netStat.powerSave) {
            v.setVisibility(View.VISIBLE);
            actionVisible = true;
        } else {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.batset);
        if (23 <= Build.VERSION.SDK_INT) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Shown while the system still applies battery optimization to this package; once the
            // package is exempt the row hides.
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                v.setVisibility(View.VISIBLE);
                actionVisible = true;
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.backgroundset);
        if (26 <= Build.VERSION.SDK_INT) {
            // backgroundCheck returns false on any reflection failure, so a state that cannot be
            // read also shows this row.
            if (!backgroundCheck()) {
                v.setVisibility(View.VISIBLE);
                actionVisible = true;
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            v.setVisibility(View.GONE);
        }

        // samsung doze
        if (23 <= android.os.Build.VERSION.SDK_INT &&
                "samsung".equals(android.os.Build.MANUFACTURER.toLowerCase()) &&
                (isCallable(samsungBatteryIntent) || isCallable(samsungLoolIntent))) {
            // The listener is set again on each resume, replacing the one set in onCreate.
            Button s = (Button) findViewById(R.id.samset);
            s.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         samsungAlert();
                                     }
                                 }
            );
            actionVisible = true;
        } else {
            LinearLayout l = (LinearLayout) findViewById(R.id.samsung);
            l.setVisibility(View.GONE);
        }

        TextView t = (TextView) findViewById(R.id.nothing);
        if (actionVisible) {
            t.setVisibility(View.INVISIBLE);
        } else {
            t.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the system app details page for this package, addressed by a package: URI, with
     * NEW_TASK added to the intent.
     */
    void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Reads the run-in-background app-op by reflection on AppOpsManager.checkOpNoThrow(int, int,
     * String), passing this app's uid and package name. Returns true only when the mode equals
     * MODE_ALLOWED; any other mode, and any exception such as the method not being found, gives
     * false.
     */
    boolean backgroundCheck() {
        boolean r = false;
        try {
            AppOpsManager appops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            Method method = appops.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int OP_RUN_IN_BACKGROUND = 63;
            int result = (Integer) method.invoke(appops, OP_RUN_IN_BACKGROUND,
                    android.os.Process.myUid(), this.getPackageName());
            r = (result == AppOpsManager.MODE_ALLOWED);
            Log.e("DSET", "BA Status = " + r);
        } catch (Exception e) {
            Log.trace("DSET", e);
        }
        return r ;
    }
}

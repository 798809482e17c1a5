/*
 * Shows a modal password prompt and reports the outcome to the VoicemailAppService through
 * passwordResult. It reports 1 when the typed text matches the stored ".Reg" option after
 * UtilGenie.ug, and -1 on Cancel or when a dialog can't be shown. A wrong entry opens a failure
 * notice, which can carry a hint from ".Reg2", and its OK button rebuilds the prompt. The Help
 * button opens a help notice that also rebuilds it. All three dialogs share one field, so dismiss
 * closes whichever was opened last. In portrait, when the stored value is all digits, the prompt
 * uses a keypad layout whose buttons type into a single EditText.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.persistence.FileVMStore;

public final class EnterAppPW {
    /**
     * Service that supplies the Context for every dialog and receives the final result code
     * through passwordResult.
     */
    final VoicemailAppService App;
    /**
     * Used for a short buzz on each keypad press (25 ms) and a longer one (50 ms) on the
     * long-press clear.
     */
    final Vibrator vibrator;
    /**
     * Holds the most recently built dialog: the prompt, the failure notice or the help notice.
     * Each builder method overwrites it.
     */
    private AlertDialog dialog;

    public EnterAppPW(VoicemailAppService app) {
        App = app;
        vibrator = (Vibrator) App.getContext()
                                 .getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Closes whichever dialog was opened last and forgets it. Any exception from dismiss is
     * swallowed, including the one from a null field, so calling this repeatedly or before any
     * dialog exists has no effect.
     */
    public void dismiss() {
        try {
            dialog.dismiss();
        }
        catch (Exception ex) {}
        dialog = null;
    }

    /**
     * Builds and shows the password prompt from scratch on every call. Text typed into an earlier
     * prompt is not carried over when the help or failure notice brings the user back here.
     */
    public void getPasswordDialog() {
        int or;
        or = App.getContext().getResources().getConfiguration().orientation;
        // Falls back to the non-keypad layout when the stored value is not all digits. For
        // example, a portrait device holding a value with letters gets or = 0, which fails the
        // ORIENTATION_PORTRAIT test below and loads enterpassword_land.
        if (!UtilGenie.isDigits(UtilGenie.ug(FileVMStore.getStringOption(
                ".Reg")))) {
            or = 0;
        }
        LayoutInflater factory = LayoutInflater.from(App.getContext());
        int lay_or;
        if (Configuration.ORIENTATION_PORTRAIT == or) {
            lay_or = R.layout.enterpass_digit;
        }
        else {
            lay_or = R.layout.enterpassword_land;
        }
        // Inflated with a null parent because the view is handed to the AlertDialog, which
        // attaches it itself.
        final View enterPasswordView = factory.inflate(lay_or, null);
        final EditText p1 = (EditText) enterPasswordView.findViewById(R.id.password1);

        // The keypad ids are looked up only for the digit layout. With the other layout no
        // listeners are attached and entry goes straight into the EditText.
        if (Configuration.ORIENTATION_PORTRAIT == or) {
            enterPasswordView.findViewById(R.id.pass1)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("1");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass2)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("2");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass3)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("3");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass4)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("4");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass5)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("5");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass6)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("6");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass7)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("7");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass8)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("8");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass9)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("9");
                                 }
                             });
            enterPasswordView.findViewById(R.id.pass0)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("0");
                                 }
                             });
            // The passback key appends "*" to the entry like the digit keys. Deleting is handled
            // by passclear below.
            enterPasswordView.findViewById(R.id.passback)
                             .setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     vibrator.vibrate(25);
                                     p1.append("*");
                                 }
                             });

            ImageView bclear = (ImageView) enterPasswordView.findViewById(R.id.passclear);
            bclear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrator.vibrate(25);
                    // Removes one character from the end, for example "123" becomes "12". Nothing
                    // happens when the field is already empty.
                    String t = p1.getText().toString();
                    if (t.length() > 0) {
                        p1.setText(t.substring(0, t.length() - 1));
                    }
                }
            });
            // Long press clears the whole entry. Returning true consumes the event, so the
            // single-character delete above does not also run.
            bclear.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    vibrator.vibrate(50);
                    p1.setText("");
                    return true;
                }
            });
        }

        // The prompt is not cancelable, so the back key can't close it and only its three buttons
        // end it. Each button closes the dialog before its listener runs the next step.
        dialog = new AlertDialog.Builder(App.getContext())
                .setIcon(R.drawable.pflogo)
                .setTitle(R.string.enter_password)
                .setView(enterPasswordView)
                .setCancelable(false)
                .setNeutralButton(R.string.help, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        helpDialog();
                    }
                })
                .setPositiveButton(R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           // The stored value is read when OK is pressed, not when
                                           // the dialog is built, so the comparison uses whatever
                                           // is stored at that moment.
                                           String ugpw = UtilGenie.ug(
                                                   FileVMStore.getStringOption(
                                                           ".Reg"));
                                           String eps = p1.getText().toString();
                                           // The comparison is an exact, case-sensitive string
                                           // match. Any mismatch leads to the failure notice, not
                                           // a result code, so the service hears nothing until a
                                           // match or a Cancel.
                                           if (!eps.equals(ugpw)) {
                                               failedPassword();
                                           } else {
                                               App.passwordResult(1);
                                           }
                                       }
                                   })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        App.passwordResult(-1);
                    }
                })
                .create();

        // The blur flag is set on the window before show so it applies when the dialog appears.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // If the window can't be shown the attempt counts as a cancel (-1), so the service still
        // gets exactly one answer.
        try {
            dialog.show();
        }
        catch (Exception ex) {
            App.passwordResult(-1);
        }
    }

    /**
     * Shows the wrong-password notice. Its text is bad_pass_msg, and when ".Reg2" yields a
     * non-empty value after UtilGenie.ug it adds a blank line, the hint label, a space and that
     * value. Its OK button reopens a fresh prompt.
     */
    void failedPassword() {
        String txt = App.getContext().getString(R.string.bad_pass_msg);
        String hint = FileVMStore.getStringOption(".Reg2");
        if (hint != null) {
            String ughint = UtilGenie.ug(hint);
            if (ughint != null && ughint.length() > 0) {
                txt += ("\n\n" + App.getContext().getString(R.string.hint) + " " + ughint);
            }
        }
        // Not cancelable either, so the only way on from here is OK back to the prompt.
        dialog = new AlertDialog.Builder(App.getContext())
                .setMessage(txt)
                .setTitle(R.string.fvmp)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getPasswordDialog();
                    }
                })
                .create();

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        try {
            dialog.show();
        }
        catch (Exception ex) {
            App.passwordResult(-1);
        }
    }

    /**
     * Shows the password help text. Its OK button returns to a fresh prompt.
     */
    void helpDialog() {
        // Builder.show() builds the dialog, displays it and returns it, so the field gets the
        // dialog only after it is on screen.
        try {
        dialog = new AlertDialog.Builder(App.getContext()).setMessage(R.string.pwhelptext)
                                                          .setTitle(R.string.pwhelp)
                                                          .setCancelable(false)
                                                          .setPositiveButton(R.string.ok,
                                                                             new DialogInterface
                                                                                     .OnClickListener() {

                                                                                 public void onClick(DialogInterface dialog, int whichButton) {
                                                                                     getPasswordDialog();
                                                                                 }
                                                                             })
                                                          .show();
        }
        catch (Exception ex) {
            App.passwordResult(-1);
            return;
        }
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }
}

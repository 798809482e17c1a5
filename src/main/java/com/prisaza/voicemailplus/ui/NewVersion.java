/*
 * Announces an available app version in a dialog built from the service's context. updateAvailable
 * stores the install URI and composes the message. newVersionDialog then shows either an optional
 * form with Update and Later, or a forced form where both buttons end the process. Either Update
 * button clears AppConfig.availVer and opens the install URI in a viewer. It falls back to the
 * default store page when no URI was given, and to a toast when the URI lacks "http" or no
 * activity can open it.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.and.R;

public class NewVersion {
	/**
	 * Supplies the context for resources, inflation, dialogs and activity launches.
	 */
	final	VoicemailAppService App;
	
	/**
	 * Install URI from the last updateAvailable call, read by the button handlers; null selects
	 * the built-in store page.
	 */
	String Install;
	
	public NewVersion(VoicemailAppService app) {
		App = app;
	}
	
	public void updateAvailable(String availVersion, boolean Force, String install) {
		Install = install;
		
		Resources Rsc = App.getContext().getResources();
		// For availVersion "2.1", the text is the app name, the word for version, "2.1" and the
		// explanation, joined by single spaces.
		newVersionDialog(Rsc.getString(R.string.fvmp) + " " + Rsc.getString(R.string.version) + " " + availVersion + " " + Rsc.getString(R.string.new_ver_text), Force);
	}
	
	private void newVersionDialog(CharSequence text, boolean force) {
		LayoutInflater factory = LayoutInflater.from(App.getContext());
		View textEntryView = factory.inflate(R.layout.newversion, null);
		TextView t1 = (TextView)textEntryView.findViewById(R.id.newversion);
		t1.setText(text);
		// Any failure building or showing the dialog is only logged, and the user sees nothing.
		try {
			if (!force) {
				new AlertDialog.Builder(App.getContext())
				.setIcon(R.drawable.fvmplus_icon)
				.setTitle(R.string.new_version)
				.setView(textEntryView)
				.setCancelable(false)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppConfig.availVer = null;
						String regURI = (null==Install) ? "http://market.android.com/details?id=com.prisaza.voicemailplus.and" : Install;
						// A plain substring test: a URI with "http" anywhere is opened, and any
						// other URI only gets the update toast.
						if (!regURI.contains("http")) {
							Toast.makeText(App.getContext(), R.string.marketupdate, Toast.LENGTH_LONG).show();
						} else {
							try {
								App.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(regURI)));
							} catch (Exception e) {
								Toast.makeText(App.getContext(), R.string.marketupdate, Toast.LENGTH_LONG).show();
							}
						}
					}
				}).setNegativeButton(R.string.later, null).show();
			} else {
				new AlertDialog.Builder(App.getContext())
				.setIcon(R.drawable.fvmplus_icon)
				.setTitle(R.string.expired_ver)
				.setView(textEntryView)
				.setCancelable(false)
				.setPositiveButton(R.string.update_required, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppConfig.availVer = null;
						String regURI = (null==Install) ? "http://market.android.com/details?id=com.prisaza.voicemailplus.and" : Install;
						if (!regURI.contains("http")) {
							Toast.makeText(App.getContext(), R.string.marketupdate, Toast.LENGTH_LONG).show();
						} else {
							try {
								App.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(regURI)));
							} catch (Exception e) {
								Toast.makeText(App.getContext(), R.string.marketupdate, Toast.LENGTH_LONG).show();
							}
						}
						// Killing the process after launching the store keeps the expired version
						// from running on; Exit does the same without opening anything.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
			}
		} catch (Exception e1) {
			Log.trace("NEWV", e1);
		}
	}
}

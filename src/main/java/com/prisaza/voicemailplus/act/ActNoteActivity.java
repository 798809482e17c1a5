/*
 * Hosts an ActNoteFragment in the act_note_activity layout, placing it in the actnote container
 * and passing it this activity's intent extras as its arguments.
 */
package com.prisaza.voicemailplus.act;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.prisaza.voicemailplus.and.R;

public class ActNoteActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_note_activity);
		
		FragmentManager fm = getFragmentManager();

		Fragment fr = new ActNoteFragment();
		fr.setArguments(getIntent().getExtras());
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.actnote, fr);
		ft.commit();
	}
}

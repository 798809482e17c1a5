package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.prisaza.voicemailplus.and.R;

/**
 * Colour picker dialog: a row of preset swatches, red/green/blue seek bars and a preview. OK
 * reports the chosen colour (opaque) to the listener.
 */
public class ColorSelector {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private static final int[] SWATCHES = { 0xff000000, 0xffffffff, 0xffe05050, 0xff33b5e5,
			0xff009898, 0xff50c050, 0xffffbb33, 0xffaa66cc };

	private final Context context;
	private final OnColorSelectedListener listener;
	private final SeekBar[] bars = new SeekBar[3];
	private final LinearLayout root;
	private final View preview;

	public ColorSelector(Context c, int rgb, OnColorSelectedListener l) {
		context = c;
		listener = l;
		int size = (int) (40 * c.getResources().getDisplayMetrics().density);
		root = new LinearLayout(c);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(size / 2, size / 2, size / 2, size / 2);

		preview = new View(c);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

		LinearLayout row = new LinearLayout(c);
		for (final int sw : SWATCHES) {
			View v = new View(c);
			v.setBackgroundColor(sw);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setColor(sw);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
			lp.setMargins(2, size / 4, 2, size / 4);
			row.addView(v, lp);
		}
		root.addView(row);

		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(c);
			bars[i].setMax(255);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar s, int p, boolean user) {
					preview.setBackgroundColor(getColor());
				}
				public void onStartTrackingTouch(SeekBar s) {
				}
				public void onStopTrackingTouch(SeekBar s) {
				}
			});
			root.addView(bars[i]);
		}
		setColor(rgb);
	}

	private void setColor(int rgb) {
		bars[0].setProgress((rgb >> 16) & 0xff);
		bars[1].setProgress((rgb >> 8) & 0xff);
		bars[2].setProgress(rgb & 0xff);
		preview.setBackgroundColor(getColor());
	}

	private int getColor() {
		return 0xff000000 | (bars[0].getProgress() << 16) | (bars[1].getProgress() << 8) | bars[2].getProgress();
	}

	public void show() {
		new AlertDialog.Builder(context).setView(root)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onColorSelected(getColor());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}

package com.prisaza.voicemailplus.ui;

import android.widget.Button;
import android.widget.Toast;

import com.prisaza.voicemailplus.Recorder;
import com.prisaza.voicemailplus.and.R;

import java.io.File;

/**
 * The record and play-back controls the greetings and voice instant message screens share: one
 * Recorder or PcmPlayer at a time, the record button reading Record or Stop.
 */
final class RecordPlay {
	final Button RecButton;
	Recorder recorder;
	PcmPlayer player;

	RecordPlay(Button recButton) {
		RecButton = recButton;
	}

	/**
	 * Starts recording into f, or stops the recording that runs.
	 */
	void record(File f) {
		if (null != recorder && recorder.isRecording()) {
			stopall();
			return;
		}
		stopall();
		recorder = new Recorder();
		recorder.setFileName(f);
		new Thread(recorder, "Rec").start();
		recorder.setRecording(true);
		RecButton.setText(R.string.rec_stop);
	}

	void play(File f) {
		stopall();
		if (!f.exists() || 0 == f.length()) {
			Toast.makeText(RecButton.getContext().getApplicationContext(), R.string.rec_nofile, Toast.LENGTH_SHORT).show();
			return;
		}
		player = new PcmPlayer(f);
		player.start();
	}

	void stopall() {
		if (null != recorder) recorder.setRecording(false);
		if (null != player) player.stop = true;
		RecButton.setText(R.string.rec_record);
	}
}

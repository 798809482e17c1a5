package com.prisaza.voicemailplus.ui;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prisaza.voicemailplus.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Plays a file as Recorder writes it: raw 8 kHz mono 16-bit little-endian PCM. Used by the
 * greetings and voice instant message screens; setting stop ends it early.
 */
final class PcmPlayer extends Thread {
	final File file;
	volatile boolean stop;

	PcmPlayer(File f) {
		super("PcmPlay");
		file = f;
	}

	@Override
	public void run() {
		AudioTrack at = null;
		try {
			int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (size < 4096) size = 4096;
			at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			at.play();
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[size];
			int n;
			while (!stop && (n = in.read(buf)) > 0)
				at.write(buf, 0, n);
			in.close();
			at.stop();
		} catch (Exception e) {
			Log.trace("PCMP", e);
		}
		if (null != at) at.release();
	}
}

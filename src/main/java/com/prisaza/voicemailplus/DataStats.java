package com.prisaza.voicemailplus;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;

import java.util.Locale;

/**
 * The app's own network traffic, from TrafficStats for its uid.
 */
public final class DataStats {

	private DataStats() {
	}

	/**
	 * "received,sent" in readable sizes, e.g. "1.2 MB,340 KB".
	 */
	public static String dumpdata(Context c) {
		int uid = c.getApplicationInfo().uid;
		return size(TrafficStats.getUidRxBytes(uid)) + "," + size(TrafficStats.getUidTxBytes(uid));
	}

	// Raw byte and packet counts for the status report.
	public static String dumpdataraw() {
		int uid = Process.myUid();
		return "rx " + TrafficStats.getUidRxBytes(uid) + "/" + TrafficStats.getUidRxPackets(uid)
				+ " tx " + TrafficStats.getUidTxBytes(uid) + "/" + TrafficStats.getUidTxPackets(uid);
	}

	private static String size(long b) {
		if (0 > b)
			return "n/a";
		if (1024 * 1024 <= b)
			return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024.0));
		return (b / 1024) + " KB";
	}
}

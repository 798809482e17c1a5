package com.prisaza.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers for phone numbers, dates and strings shared across the app.
 */
public final class UtilGenie {

	// CarrierID for each entry of the carrier picker "Verizon,Sprint,MetroPCS,Cricket,US Cellular,nTelos,Other".
	private static final int[] CARRIERS = { 1001, 1007, 1003, 1004, 1005, 1006, 2 };

	private UtilGenie() {
	}

	// Hidden strings are kept as written: nothing is decoded.
	public static String ug(String s) {
		return s;
	}

	// Counterpart of ug for stored values; identity as well.
	public static String gb(CharSequence s) {
		return s == null ? null : s.toString();
	}

	/**
	 * Only the digits of s; never null.
	 */
	public static String rawPhone(CharSequence s) {
		if (null == s)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
		}
		return sb.toString();
	}

	public static boolean isDigits(String s) {
		if (null == s || 0 == s.length())
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/**
	 * Stored international numbers start with "011"; the device dials them as "+".
	 */
	public static String fixInternational(String n) {
		if (null != n && n.startsWith("011"))
			return "+" + rawPhone(n).substring(3);
		return n;
	}

	/**
	 * mode 1 gives the display form of a North American number, "(212) 555-0100"; mode 0 and
	 * anything that is not such a number are returned as given.
	 */
	public static String fmtPhone(String n, int mode) {
		if (null == n)
			return "";
		if (1 != mode || !isDigits(n))
			return n;
		if (11 == n.length() && n.startsWith("1"))
			return "1 " + fmtPhone(n.substring(1), 1);
		if (10 == n.length())
			return "(" + n.substring(0, 3) + ") " + n.substring(3, 6) + "-" + n.substring(6);
		if (7 == n.length())
			return n.substring(0, 3) + "-" + n.substring(3);
		return n;
	}

	/**
	 * A callable number: 7 to 15 digits, not all zeros, and a 10-digit number must have an area
	 * code that does not start with 0 or 1. opt is false at every call site and changes nothing.
	 */
	public static boolean isValidNumber(String n, boolean opt) {
		String d = rawPhone(n);
		if (7 > d.length() || 15 < d.length())
			return false;
		if (0 == d.replace("0", "").length())
			return false;
		if (10 == d.length() && (d.charAt(0) == '0' || d.charAt(0) == '1'))
			return false;
		return true;
	}

	// True when n is one of the service's own numbers in AppConfig.VMNUMBER.
	public static boolean isOurNumber(String n) {
		String d = rawPhone(n);
		if (0 == d.length())
			return false;
		for (String v : AppConfig.VMNUMBER.split(",")) {
			String r = rawPhone(v);
			if (r.length() > 0 && (d.equals(r) || d.equals("1" + r)))
				return true;
		}
		return false;
	}

	/**
	 * index is the position in the carrier picker; "Other" leaves CarrierID at 2, which callers
	 * treat as no carrier codes known.
	 */
	public static void setCarrierInfo(int index) {
		if (0 > index || CARRIERS.length <= index)
			index = CARRIERS.length - 1;
		AppConfig.CarrierID = CARRIERS[index];
		if (2 != AppConfig.CarrierID) {
			// the listed carriers forward with *71<number> and cancel with *73
			AppConfig.ActivateDigits = "*71";
			AppConfig.activateCode = AppConfig.ActivateDigits + AppConfig.VMNUMBER.split(",")[0];
			AppConfig.deactivateCode = "*73";
		}
	}

	/**
	 * flag false: "MM/dd/yyyy h:mm a" (no space inside the date part); flag true: the compact log
	 * form "MM/dd HH:mm:ss".
	 */
	public static String millstodatetime(long ms, boolean flag) {
		SimpleDateFormat f = new SimpleDateFormat(flag ? "MM/dd HH:mm:ss" : "MM/dd/yyyy h:mm a", Locale.US);
		return f.format(new Date(ms));
	}

	public static String datetime(boolean flag) {
		return millstodatetime(System.currentTimeMillis(), flag);
	}

	public static boolean istoday(long ms) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Parses a yyyyMMddHHmmss local time, shifted by hours; 0 when it cannot be read.
	 */
	public static long DTStomills(String dts, int hours) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			f.setLenient(false);
			return f.parse(dts.substring(0, 14)).getTime() + hours * 3600000L;
		} catch (Exception e) {
			Log.e("UG", "DTS: " + dts);
			return 0;
		}
	}

	/**
	 * Formats a yyyyMMdd[HHmmss] value with the device's date format. mode 1 gives the date only,
	 * others add the time; longfmt picks the medium (month name) date format.
	 */
	public static String makeDTS(String dts, int mode, boolean longfmt, Context c) {
		try {
			String p = 14 <= dts.length() ? "yyyyMMddHHmmss" : "yyyyMMdd";
			Date d = new SimpleDateFormat(p, Locale.US).parse(dts.substring(0, p.length()));
			String s = (longfmt ? android.text.format.DateFormat.getMediumDateFormat(c)
					: android.text.format.DateFormat.getDateFormat(c)).format(d);
			if (1 != mode)
				s += " " + android.text.format.DateFormat.getTimeFormat(c).format(d);
			return s;
		} catch (Exception e) {
			return dts;
		}
	}

	/**
	 * clock true: "mm:ss" as on the player; false: words such as "2 min 5 sec".
	 */
	public static String millsToMinSec(long ms, boolean clock) {
		String sign = 0 > ms ? "-" : "";
		long sec = Math.abs(ms / 1000);
		long min = sec / 60;
		sec = sec % 60;
		if (clock)
			return String.format(Locale.US, "%s%02d:%02d", sign, min, sec);
		if (0 == min)
			return sign + sec + " sec";
		return sign + min + " min " + sec + " sec";
	}

	public static void appendNum99(StringBuilder sb, int n) {
		if (10 > n)
			sb.append('0');
		sb.append(n);
	}

	public static String joinArray(String[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (0 < i)
				sb.append(',');
			if (null != a[i])
				sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * left padded with spaces so that right ends at column width; a long left is cut to fit.
	 */
	public static String joinfixed(String left, String right, int width) {
		String l = null == left ? "" : left;
		int room = width - right.length() - 1;
		if (room < 1)
			return l + " " + right;
		if (l.length() > room)
			l = l.substring(0, room);
		StringBuilder sb = new StringBuilder(l);
		while (sb.length() + right.length() < width)
			sb.append(' ');
		return sb.append(right).toString();
	}

	public static void dumpintent(Intent i) {
		if (null == i) {
			Log.d("UG", "Intent: null");
			return;
		}
		try {
			Log.d("UG", "Intent: " + i.getAction() + " data=" + i.getDataString()
					+ " flags=0x" + Integer.toHexString(i.getFlags()));
			Bundle b = i.getExtras();
			if (null != b)
				for (String k : b.keySet())
					Log.d("UG", "  " + k + "=" + b.get(k));
		} catch (Exception e) {
			Log.trace("UG", e);
		}
	}
}

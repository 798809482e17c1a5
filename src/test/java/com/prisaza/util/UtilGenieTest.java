/*
 * Checks UtilGenie's phone-number, date and duration helpers under a fixed America/New_York
 * default zone, which the @Before method sets and the @After method puts back. Each test asserts
 * concrete inputs and outputs, including round trips: digits taken from a formatted number come
 * back unchanged, and a date text parsed to milliseconds matches a Calendar set to the same local
 * fields.
 */
package com.prisaza.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The number and date rules other code builds on: what it cuts, compares, dials or parses back.
 * Robolectric only because AppConfig (VMNUMBER) reads Android's build properties.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilGenieTest {
	/**
	 * Holds the default zone from before each test, because TimeZone.setDefault changes it for the
	 * whole JVM and restore() must put it back.
	 */
	TimeZone tz;

	@Before
	public void newYork() {
		tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(tz);
	}

	@Test
	public void rawAndDisplayFormsKeepEveryDigit() {
		assertEquals("2125550199", UtilGenie.rawPhone("(212) 555-0199"));
		assertEquals("12125550199", UtilGenie.rawPhone(new StringBuilder("+1 212.555.0199 ext")));
		assertEquals("", UtilGenie.rawPhone(null));
		assertEquals("(212) 555-0199", UtilGenie.fmtPhone("2125550199", 1));
		assertEquals("2125550199", UtilGenie.fmtPhone("2125550199", 0));
		assertEquals("Restricted", UtilGenie.fmtPhone("Restricted", 1));
		assertEquals("", UtilGenie.fmtPhone(null, 1));
		// Round trip for 10, 11, 7, 15 and 3 digit inputs: formatting for display and then
		// stripping back to digits must give the input unchanged.
		for (String n : new String[] { "2125550199", "12125550199", "5550199", "011442071234567", "123" })
			assertEquals(n, UtilGenie.rawPhone(UtilGenie.fmtPhone(n, 1)));
	}

	@Test
	public void dialableNumbersAndTheServiceOwn() {
		// A leading 011 becomes + and spaces are dropped; a number without 011 comes back exactly
		// as given, formatting included.
		assertEquals("+442071234567", UtilGenie.fixInternational("011442071234567"));
		assertEquals("+442071234567", UtilGenie.fixInternational("011 44 20 7123 4567"));
		assertEquals("2125550199", UtilGenie.fixInternational("2125550199"));
		assertEquals("(212) 555-0199", UtilGenie.fixInternational("(212) 555-0199"));

		assertTrue(UtilGenie.isValidNumber("2125550199", false));
		assertTrue(UtilGenie.isValidNumber("(212) 555-0199", false));
		assertTrue(UtilGenie.isValidNumber(UtilGenie.fixInternational("011442071234567"), false));
		// All zeros, six digits, an area code starting with 1 and plain text are all refused.
		assertFalse(UtilGenie.isValidNumber("0000000000", false));
		assertFalse(UtilGenie.isValidNumber("555019", false));
		assertFalse(UtilGenie.isValidNumber("1235550199", false));
		assertFalse(UtilGenie.isValidNumber("Anonymous", false));

		// Takes the second comma-separated entry of AppConfig.VMNUMBER; a leading 1 or display
		// formatting must still match it, while an empty text must not.
		String own = com.prisaza.voicemailplus.AppConfig.VMNUMBER.split(",")[1];
		assertTrue(UtilGenie.isOurNumber(own));
		assertTrue(UtilGenie.isOurNumber("1" + own));
		assertTrue(UtilGenie.isOurNumber(UtilGenie.fmtPhone(own, 1)));
		assertFalse(UtilGenie.isOurNumber("3105550142"));
		assertFalse(UtilGenie.isOurNumber(""));
	}

	@Test
	public void dateTextsCutAndParseBack() {
		// With 0 as the second argument the fourteen digits are read as local time in the default
		// zone; with 1 the result is one hour later, 3600000 ms.
		long ms = UtilGenie.DTStomills("20240131235959", 0);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JANUARY, 31, 23, 59, 59);
		assertEquals(c.getTimeInMillis(), ms);
		assertEquals(ms + 3600000L, UtilGenie.DTStomills("20240131235959", 1));
		// ServiceChecks strips "- :" from the server's time, messages carry extra digits after it
		assertEquals(ms, UtilGenie.DTStomills("2024-01-31 23:59:59".replaceAll("[- :]", ""), 0));
		// Digits past the fourteenth are ignored; a month of 13, a text shorter than fourteen
		// digits or null gives 0.
		assertEquals(ms, UtilGenie.DTStomills("20240131235959000123", 0));
		assertEquals(0, UtilGenie.DTStomills("20241331000000", 0));
		assertEquals(0, UtilGenie.DTStomills("2024013", 0));
		assertEquals(0, UtilGenie.DTStomills(null, 0));

		// callers keep what follows the first space as the time of day
		String s = UtilGenie.millstodatetime(ms, false);
		assertEquals("01/31/2024", s.substring(0, s.indexOf(' ')));
		assertEquals("11:59 PM", s.substring(s.indexOf(' ') + 1));
		// Time 0 must still give a non-empty date part before the first space.
		s = UtilGenie.millstodatetime(0, false);
		assertFalse(s.substring(0, s.indexOf(' ')).isEmpty());
		assertTrue(UtilGenie.istoday(System.currentTimeMillis()));
		assertFalse(UtilGenie.istoday(ms));
	}

	@Test
	public void durations() {
		// With true the result is minutes and seconds, each padded to two digits. Leftover
		// milliseconds are dropped, so 999 gives 00:00. Minutes are not capped at 59, so 7500000
		// gives 125:00, and a negative value keeps its sign in front. With false the result is in
		// words, with the minute part only when it is non-zero, so 5000 gives 5 sec.
		assertEquals("00:00", UtilGenie.millsToMinSec(0, true));
		assertEquals("00:00", UtilGenie.millsToMinSec(999, true));
		assertEquals("01:05", UtilGenie.millsToMinSec(65000, true));
		assertEquals("59:59", UtilGenie.millsToMinSec(3599999, true));
		assertEquals("125:00", UtilGenie.millsToMinSec(7500000, true));
		assertEquals("-01:05", UtilGenie.millsToMinSec(-65000, true));
		assertEquals("5 sec", UtilGenie.millsToMinSec(5000, false));
		assertEquals("2 min 5 sec", UtilGenie.millsToMinSec(125000, false));
		assertEquals("-2 min 5 sec", UtilGenie.millsToMinSec(-125000, false));
	}
}

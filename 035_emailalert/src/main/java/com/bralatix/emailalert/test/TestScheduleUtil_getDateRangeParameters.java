/*
 * Runs three console checks of ScheduleUtil.getDateRangeParameters: each case parses optional
 * start and end strings into dates, calls the method with the Los Angeles zone, and compares the
 * returned query string with an expected one. Results are printed rather than thrown, so every
 * case runs and the numbered OK or FAILED lines show which ones passed.
 */
package com.bralatix.emailalert.test;

import com.bralatix.emailalert.schedule.ScheduleUtil;
import com.bralatix.sdk.util.DateFormats;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import test.TractionTestCase;

public class TestScheduleUtil_getDateRangeParameters {
	private int    testNum = 1;

	public final static void main(String[] args) {
		TractionTestCase.initAll();
		TestScheduleUtil_getDateRangeParameters t = new TestScheduleUtil_getDateRangeParameters();
		t.test1();
		t.test2();
		t.test3();
	}
	private final void assertEquals(String expect, String actual) {
		assertEquals_(expect, actual);
		// The counter advances after printing, so the first assertion reports as Test 1 and each
		// later one gets the next number.
		++testNum;
	}
	private final void assertEquals_(String expect, String actual) {
		if (equalsOrBothNull(expect, actual)) {
			System.out.println("Test " + testNum + ": OK");
			System.out.flush();
		} else {
			System.err.println("Test " + testNum + ": FAILED!");
			System.err.println("Expect: " + expect);
			System.err.println("Actual: " + actual);
			System.err.flush();
		}
	}
	private final boolean equalsOrBothNull(String expect, String actual) {
		if (expect == null) {
			// A null expectation matches only a null result; otherwise String.equals decides, and
			// it returns false for a null actual.
			if (actual == null) { return true; }
			else { return false; }
		}
		return expect.equals(actual);
	}
	private final static TimeZone testTz() {
		return TimeZone.getTimeZone("America/Los_Angeles");
	}
	public void test1() {
		// With no start date the expected string holds only edate; the next cases expect sdate
		// first, then edate, joined by an ampersand.
		test(null, "20131122005000-0800", testTz(), "edate=20131122005000-0800");
	}
	public void test2() {
		test("20131121005000-0800", "20131122005000-0800", testTz(), "sdate=20131121005000-0800&edate=20131122005000-0800");
	}
	public void test3() {
		test("20131118073000-0800", "20131122005000-0800", testTz(), "sdate=20131118073000-0800&edate=20131122005000-0800");
	}
	private final static Date parseDate(String dateStr) {
		if (dateStr == null) { return null; }
		try {
			return DateFormats.getUrlDateTimeFormat().parse(dateStr);
		} catch (ParseException e) {
			// A malformed fixture string stops the whole run with an unchecked exception instead
			// of being reported as a failed test.
			throw new RuntimeException(e);
		}
	}
	private final void test(String sdateStr, String edateStr, TimeZone timezone, String expectStr) {
		Date sdate = parseDate(sdateStr);
		Date edate = parseDate(edateStr);
		assertEquals(expectStr, ScheduleUtil.getDateRangeParameters(sdate, edate, timezone));
	}
}
